-- Data of the PTService stand-in (stubs/ptservice): the schema of every table the app reads or writes and a small
-- sample company. The server serves the CREATE TABLEs first, then one INSERT per row with its column list, then
-- its change log. Tables named cdt_sys_X arrive on the device as X. One statement per line, ending with ';'.
-- Systems.LastChange is the change level the server starts at.

CREATE TABLE [Systems] ([ID] INTEGER PRIMARY KEY, [DisplayTotalHours] INTEGER, [ClockType] INTEGER, [UseAutoPost] INTEGER, [LastChange] INTEGER, [AllowUnknowns] INTEGER, [TransferMode] TEXT, [RetentionMode] INTEGER, [RetentionDays] INTEGER, [RetentionHours] INTEGER, [ReviewTimeOut] INTEGER, [StartOfWeek] INTEGER, [BatchSubmit] INTEGER, [FullScreen] INTEGER, [ExitPassword] TEXT, [AutoStart] INTEGER, [AutoCabDownload] INTEGER, [DefaultShiftType] INTEGER, [EnableTrims] INTEGER, [AdvancedExport] INTEGER, [ArchiveDSN] TEXT, [ArchiveUser] TEXT, [ArchivePass] TEXT, [cdtRecID] REAL, [GlobalFiltering] INTEGER, [CompanyName] TEXT);
CREATE TABLE [Users] ([UserID] TEXT PRIMARY KEY, [UserName] TEXT, [Password] TEXT, [SecID] TEXT, [FullName] TEXT, [Company] TEXT, [SecValidation] TEXT, [Department] TEXT, [ApprovalLevel] INTEGER, [PostingLevel] INTEGER, [PassEntry] TEXT, [cdtRecID] REAL);
CREATE TABLE [tblSecurity] ([FuncID] INTEGER PRIMARY KEY, [FunctionName] TEXT, [FunctionSec] TEXT, [SecValidation] TEXT, [cdtRecID] REAL);
CREATE TABLE [Types] ([TypeID] INTEGER PRIMARY KEY, [TypeName] TEXT, [AllowPost] INTEGER, [AllowPrint] INTEGER, [ReportLabelID] INTEGER, [TimeLogic] INTEGER, [TimeDefault] TEXT, [SigReq] INTEGER, [AllowMemo] INTEGER, [ApproveReq] INTEGER, [Reviewable] INTEGER, [EmployeeButton] INTEGER, [JobButton] INTEGER, [PhaseButton] INTEGER, [EquipmentButton] INTEGER, [PayTypeButton] INTEGER, [MultiSelect] INTEGER, [TimeInterval] INTEGER, [TimeAutoTrack] INTEGER, [Visible] INTEGER, [Position] INTEGER, [MaxDuration] REAL, [MandatoryMemo] INTEGER, [BatchMode] INTEGER, [cdtRecID] REAL);
CREATE TABLE [TypesButtons] ([ID] INTEGER PRIMARY KEY, [TypeID] INTEGER, [ButtonID] INTEGER, [ConduitID] INTEGER, [Caption] TEXT, [Active] INTEGER, [DisplayFields] TEXT, [DisplayReturn] INTEGER, [AllowSelect] INTEGER, [MultiSelect] INTEGER, [DataReturn] INTEGER, [InputMethod] INTEGER, [InputMask] INTEGER, [InputLengthMin] INTEGER, [InputLengthMax] INTEGER, [MaintainLastValue] INTEGER, [ValidateInput] INTEGER, [Required] INTEGER, [FilterField1] INTEGER, [FilterSource1] INTEGER, [FilterDetail1] INTEGER, [FilterField2] INTEGER, [FilterSource2] INTEGER, [FilterDetail2] INTEGER, [FilterField3] INTEGER, [FilterSource3] INTEGER, [FilterDetail3] INTEGER, [FilterDuplicates] INTEGER, [ShowTotalInApproval] INTEGER, [AutoFillField] INTEGER, [AutoFillSource] INTEGER, [FilterDataSource1] INTEGER, [FilterDataSource2] INTEGER, [FilterTagList] INTEGER, [cdtRecID] REAL, [FilterTagListTTL] INTEGER, [FilterTagListClockIn] INTEGER, [FilterTagListMandatory] INTEGER);
CREATE TABLE [ConduitHeader] ([ConduitID] INTEGER PRIMARY KEY, [ConduitName] TEXT, [DSNName] TEXT, [DSNUser] TEXT, [DSNPass] TEXT, [DSNServer] TEXT, [DSNCatalogue] TEXT, [DBType] INTEGER, [RemoteTable] TEXT, [FilterDistinct] INTEGER, [ConduitType] INTEGER, [Active] INTEGER, [RecordCount] INTEGER, [System] INTEGER, [LastStatus] TEXT, [cdtRecID] REAL);
CREATE TABLE [ConduitFields] ([FieldID] INTEGER PRIMARY KEY, [ConduitID] INTEGER, [FieldPosition] INTEGER, [FieldSource] TEXT, [FieldName] TEXT, [KeyField] INTEGER, [FieldLength] INTEGER, [FieldLTrim] INTEGER, [FieldRTrim] INTEGER, [FieldConvert] TEXT, [DefaultValue] TEXT, [cdtRecID] REAL);
CREATE TABLE [cdt_Employees] ([EmployeeId] TEXT, [FullName] TEXT, [Crew] TEXT, [TagKey] TEXT, [cdtRecID] REAL PRIMARY KEY);
CREATE TABLE [cdt_Jobs] ([JobNumber] TEXT, [JobName] TEXT, [Customer] TEXT, [TagKey] TEXT, [cdtRecID] REAL PRIMARY KEY);
CREATE TABLE [cdt_Phases] ([PhaseCode] TEXT, [PhaseName] TEXT, [TagKey] TEXT, [cdtRecID] REAL PRIMARY KEY);
CREATE TABLE [cdt_ClockOutPrompts] ([Prompt] TEXT, [TagKey] TEXT, [cdtRecID] REAL PRIMARY KEY);
CREATE TABLE [cdt_sys_ReportsHeader] ([ReportID] INTEGER, [ReportName] TEXT, [cdtRecID] REAL PRIMARY KEY);
CREATE TABLE [cdt_sys_ReportsDetail] ([ReportID] INTEGER, [ParameterID] INTEGER, [ParameterName] TEXT, [ParameterType] TEXT, [ConduitName] TEXT, [DisplayColumn] INTEGER, [DataColumn] INTEGER, [AllowALL] INTEGER, [cdtRecID] REAL PRIMARY KEY);
CREATE TABLE [cdt_sys_TagSelect] ([TagID] TEXT, [UserID] TEXT, [ConduitID] INTEGER, [DateTimeAdded] TEXT, [Transd] INTEGER, [PermTag] INTEGER, [cdtRecID] REAL, [DefaultTag] INTEGER DEFAULT 0, UNIQUE ([TagID], [UserID], [ConduitID]));
CREATE TABLE [Transfer] ([RecordID] TEXT PRIMARY KEY, [UserID] TEXT, [TransType] TEXT, [Field1Data] TEXT, [Field1Display] TEXT, [Field2Data] TEXT, [Field2Display] TEXT, [Field3Data] TEXT, [Field3Display] TEXT, [Field4Data] TEXT, [Field4Display] TEXT, [Field5Data] TEXT, [Field5Display] TEXT, [Field6Data] TEXT, [Field6Display] TEXT, [StartTime] TEXT, [EndTime] TEXT, [Duration] TEXT, [DateTimeStamp] TEXT, [Transd] INTEGER, [DuplicateOK] INTEGER, [Signature] TEXT, [Field7Data] TEXT, [Field7Display] TEXT, [Field8Data] TEXT, [Field8Display] TEXT, [Field9Data] TEXT, [Field9Display] TEXT, [Submitted] INTEGER, [cdtRecID] REAL);
CREATE TABLE [TransMemo] ([RecordID] TEXT, [MemoText] TEXT, [DateTimeStamp] TEXT, [cdtRecID] REAL);
CREATE TABLE [TransGPS] ([RecordID] TEXT, [GPSData] TEXT, [cdtRecID] REAL, [GPSDateTime] TEXT, [GPSEnabled] INTEGER, [GPSAccuracy] TEXT);
CREATE TABLE [TransAttach] ([Id] INTEGER, [RecordID] TEXT, [FileName] TEXT, [Extension] TEXT, [FileType] INTEGER, [FileLength] INTEGER, [GuidFile] TEXT, [DateTimeStamp] TEXT, [cdtRecID] REAL, [FileData] BLOB);

-- Company settings: auto-post offered, send at once (no batch), confirmed rows kept 7 days, no global filter.
INSERT INTO [Systems] VALUES (1, 1, 0, 1, 100, 0, 'WAN', 1, 7, 0, 0, 1, 0, 0, '', 0, 0, 0, 0, 0, '', '', '', 1, 0, 'Alder Field Services');

-- SecID / FunctionSec: two-digit length, then the flag value (PTSecurity.checkPermission).
-- jsmith has flags 1+2; mbrown has 1+2+4, 4 being "Deny Next Day Submittals".
INSERT INTO [Users] VALUES ('jsmith', 'JSmith', 'field123', '0203', 'John Smith', 'ALDER', '', 'FIELD', 1, 1, '2024-01-02 08:00:00', 1);
INSERT INTO [Users] VALUES ('mbrown', 'MBrown', 'crew456', '0207', 'Maria Brown', 'ALDER', '', 'OFFICE', 2, 2, '2024-01-02 08:00:00', 2);

INSERT INTO [tblSecurity] VALUES (1, 'Clock In', '011', '', 1);
INSERT INTO [tblSecurity] VALUES (2, 'Clock Out', '011', '', 2);
INSERT INTO [tblSecurity] VALUES (3, 'Job Time', '011', '', 3);
INSERT INTO [tblSecurity] VALUES (4, 'Crew Time', '012', '', 4);
INSERT INTO [tblSecurity] VALUES (5, 'Job Allocation', '012', '', 5);
INSERT INTO [tblSecurity] VALUES (6, 'Deny Next Day Submittals', '014', '', 6);

-- TimeLogic: 3 clock in, 4 clock out, 2 duration, 9 time allocation. TimeDefault of a duration type is in minutes.
-- TypeID, TypeName, AllowPost, AllowPrint, ReportLabelID, TimeLogic, TimeDefault, SigReq, AllowMemo, ApproveReq, Reviewable,
-- EmployeeButton, JobButton, PhaseButton, EquipmentButton, PayTypeButton, MultiSelect, TimeInterval, TimeAutoTrack, Visible,
-- Position, MaxDuration, MandatoryMemo, BatchMode, cdtRecID
INSERT INTO [Types] VALUES (1, 'Clock In', 1, 0, 0, 3, '', 0, 0, 0, 1, 1, 2, 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1);
INSERT INTO [Types] VALUES (2, 'Clock Out', 1, 0, 0, 4, '', 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 0, 1, 2, 0, 0, 0, 2);
INSERT INTO [Types] VALUES (3, 'Job Time', 1, 0, 0, 2, '60', 0, 1, 0, 1, 1, 2, 3, 0, 0, 0, 15, 0, 1, 3, 12, 0, 0, 3);
INSERT INTO [Types] VALUES (4, 'Crew Time', 1, 0, 0, 2, '30', 0, 1, 0, 1, 1, 2, 0, 0, 0, 1, 15, 0, 1, 4, 12, 0, 0, 4);
INSERT INTO [Types] VALUES (5, 'Job Allocation', 1, 0, 0, 9, '0', 0, 0, 0, 1, 1, 2, 3, 0, 0, 0, 15, 0, 1, 5, 12, 0, 0, 5);

-- ButtonID is the 0-based field slot; DisplayFields flags the conduit fields shown; DataReturn/DisplayReturn are
-- 0-based conduit field indexes; FilterSource/AutoFillSource/FilterDataSource -1 = none; AutoFillField is 1-based.
-- ID, TypeID, ButtonID, ConduitID, Caption, Active, DisplayFields, DisplayReturn, AllowSelect, MultiSelect, DataReturn,
-- InputMethod, InputMask, InputLengthMin, InputLengthMax, MaintainLastValue, ValidateInput, Required,
-- FilterField1, FilterSource1, FilterDetail1, FilterField2, FilterSource2, FilterDetail2, FilterField3, FilterSource3,
-- FilterDetail3, FilterDuplicates, ShowTotalInApproval, AutoFillField, AutoFillSource, FilterDataSource1,
-- FilterDataSource2, FilterTagList, cdtRecID, FilterTagListTTL, FilterTagListClockIn, FilterTagListMandatory
INSERT INTO [TypesButtons] VALUES (1, 1, 0, 1, 'Employee', 1, '110', 1, 1, 0, 0, 0, 0, 0, 50, 0, 1, 1, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, 0, 1, 0, 0, 0);
INSERT INTO [TypesButtons] VALUES (2, 1, 1, 2, 'Job', 1, '110', 1, 1, 0, 0, 0, 0, 0, 50, 0, 1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, 1, 2, 0, 0, 0);
INSERT INTO [TypesButtons] VALUES (3, 2, 0, 1, 'Employee', 1, '110', 1, 1, 0, 0, 0, 0, 0, 50, 0, 1, 1, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, 0, 3, 0, 0, 0);
INSERT INTO [TypesButtons] VALUES (4, 2, 1, 0, 'Lunch', 1, '', 0, 0, 0, 0, 1, 1, 0, 3, 0, 0, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, 0, 4, 0, 0, 0);
INSERT INTO [TypesButtons] VALUES (5, 3, 0, 1, 'Employee', 1, '110', 1, 1, 0, 0, 0, 0, 0, 50, 1, 1, 1, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, 0, 5, 0, 0, 0);
INSERT INTO [TypesButtons] VALUES (6, 3, 1, 2, 'Job', 1, '110', 1, 1, 0, 0, 0, 0, 0, 50, 0, 1, 1, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, 1, 6, 0, 0, 0);
INSERT INTO [TypesButtons] VALUES (7, 3, 2, 3, 'Phase', 1, '11', 1, 1, 0, 0, 0, 0, 0, 50, 0, 1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, 0, 7, 0, 0, 0);
INSERT INTO [TypesButtons] VALUES (8, 3, 3, 0, 'Customer', 1, '', 0, 0, 0, 0, 1, 0, 0, 50, 0, 0, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 3, 1, -1, -1, 0, 8, 0, 0, 0);
INSERT INTO [TypesButtons] VALUES (9, 4, 0, 1, 'Employees', 1, '110', 1, 1, 1, 0, 0, 0, 0, 50, 0, 1, 1, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, 0, 9, 0, 0, 0);
INSERT INTO [TypesButtons] VALUES (10, 4, 1, 2, 'Job', 1, '110', 1, 1, 0, 0, 0, 0, 0, 50, 0, 1, 1, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, 1, 10, 0, 0, 0);
INSERT INTO [TypesButtons] VALUES (11, 5, 0, 1, 'Employee', 1, '110', 1, 1, 0, 0, 0, 0, 0, 50, 1, 1, 1, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, 0, 11, 0, 0, 0);
INSERT INTO [TypesButtons] VALUES (12, 5, 1, 2, 'Job', 1, '110', 1, 1, 0, 0, 0, 0, 0, 50, 0, 1, 1, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, 1, 12, 0, 0, 0);
INSERT INTO [TypesButtons] VALUES (13, 5, 2, 3, 'Phase', 1, '11', 1, 1, 0, 0, 0, 0, 0, 50, 0, 1, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, 0, 13, 0, 0, 0);

-- Conduits: lookup lists (cdt_<ConduitName>), the clock-out prompts and the report definitions (System = 1).
INSERT INTO [ConduitHeader] VALUES (1, 'Employees', '', '', '', '', '', 0, 'Employees', 1, 0, 1, 3, 0, 'OK', 1);
INSERT INTO [ConduitHeader] VALUES (2, 'Jobs', '', '', '', '', '', 0, 'Jobs', 1, 0, 1, 3, 0, 'OK', 2);
INSERT INTO [ConduitHeader] VALUES (3, 'Phases', '', '', '', '', '', 0, 'Phases', 1, 0, 1, 3, 0, 'OK', 3);
INSERT INTO [ConduitHeader] VALUES (4, 'ClockOutPrompts', '', '', '', '', '', 0, 'ClockOutPrompts', 1, 0, 1, 2, 0, 'OK', 4);
INSERT INTO [ConduitHeader] VALUES (10, 'sys_ReportsHeader', '', '', '', '', '', 0, 'ReportsHeader', 1, 0, 1, 2, 1, 'OK', 10);
INSERT INTO [ConduitHeader] VALUES (11, 'sys_ReportsDetail', '', '', '', '', '', 0, 'ReportsDetail', 1, 0, 1, 6, 1, 'OK', 11);

-- FieldID, ConduitID, FieldPosition, FieldSource, FieldName, KeyField, FieldLength, FieldLTrim, FieldRTrim, FieldConvert, DefaultValue, cdtRecID
INSERT INTO [ConduitFields] VALUES (1, 1, 0, 'EmployeeId', 'EmployeeId', 1, 10, 1, 1, '', '', 1);
INSERT INTO [ConduitFields] VALUES (2, 1, 1, 'FullName', 'FullName', 0, 40, 1, 1, '', '', 2);
INSERT INTO [ConduitFields] VALUES (3, 1, 2, 'Crew', 'Crew', 0, 20, 1, 1, '', '', 3);
INSERT INTO [ConduitFields] VALUES (4, 2, 0, 'JobNumber', 'JobNumber', 1, 10, 1, 1, '', '', 4);
INSERT INTO [ConduitFields] VALUES (5, 2, 1, 'JobName', 'JobName', 0, 40, 1, 1, '', '', 5);
INSERT INTO [ConduitFields] VALUES (6, 2, 2, 'Customer', 'Customer', 0, 40, 1, 1, '', '', 6);
INSERT INTO [ConduitFields] VALUES (7, 3, 0, 'PhaseCode', 'PhaseCode', 1, 10, 1, 1, '', '', 7);
INSERT INTO [ConduitFields] VALUES (8, 3, 1, 'PhaseName', 'PhaseName', 0, 40, 1, 1, '', '', 8);
INSERT INTO [ConduitFields] VALUES (9, 4, 0, 'Prompt', 'Prompt', 1, 80, 1, 1, '', '', 9);
INSERT INTO [ConduitFields] VALUES (10, 10, 0, 'ReportID', 'ReportID', 1, 10, 1, 1, '', '', 10);
INSERT INTO [ConduitFields] VALUES (11, 10, 1, 'ReportName', 'ReportName', 0, 60, 1, 1, '', '', 11);
INSERT INTO [ConduitFields] VALUES (12, 11, 0, 'ParameterID', 'ParameterID', 1, 10, 1, 1, '', '', 12);
INSERT INTO [ConduitFields] VALUES (13, 11, 1, 'ReportID', 'ReportID', 0, 10, 1, 1, '', '', 13);
INSERT INTO [ConduitFields] VALUES (14, 11, 2, 'ParameterName', 'ParameterName', 0, 40, 1, 1, '', '', 14);
INSERT INTO [ConduitFields] VALUES (15, 11, 3, 'ParameterType', 'ParameterType', 0, 20, 1, 1, '', '', 15);
INSERT INTO [ConduitFields] VALUES (16, 11, 4, 'ConduitName', 'ConduitName', 0, 40, 1, 1, '', '', 16);
INSERT INTO [ConduitFields] VALUES (17, 11, 5, 'DisplayColumn', 'DisplayColumn', 0, 10, 1, 1, '', '', 17);
INSERT INTO [ConduitFields] VALUES (18, 11, 6, 'DataColumn', 'DataColumn', 0, 10, 1, 1, '', '', 18);

INSERT INTO [cdt_Employees] VALUES ('E100', 'Ann Lee', 'North', 'E100', 1);
INSERT INTO [cdt_Employees] VALUES ('E200', 'Bob Diaz', 'North', 'E200', 2);
INSERT INTO [cdt_Employees] VALUES ('E300', 'Cara Kim', 'South', 'E300', 3);
INSERT INTO [cdt_Jobs] VALUES ('J100', 'Main Street Repair', 'City of Alder', 'J100', 1);
INSERT INTO [cdt_Jobs] VALUES ('J200', 'Pump Station', 'Alder Water', 'J200', 2);
INSERT INTO [cdt_Jobs] VALUES ('J300', 'Bridge Deck', 'County Roads', 'J300', 3);
INSERT INTO [cdt_Phases] VALUES ('P10', 'Setup', 'P10', 1);
INSERT INTO [cdt_Phases] VALUES ('P20', 'Install', 'P20', 2);
INSERT INTO [cdt_Phases] VALUES ('P30', 'Cleanup', 'P30', 3);
INSERT INTO [cdt_ClockOutPrompts] VALUES ('I took my meal break today.', 'P1', 1);
INSERT INTO [cdt_ClockOutPrompts] VALUES ('I was not injured at work today.', 'P2', 2);

-- Reports: ParameterType BOOLEAN / DATE / STRING with ConduitName 'NONE'; a list parameter names its conduit and
-- the 0-based columns shown (DisplayColumn) and sent (DataColumn).
INSERT INTO [cdt_sys_ReportsHeader] VALUES (1, 'Employee Timesheet', 1);
INSERT INTO [cdt_sys_ReportsHeader] VALUES (2, 'Job Summary', 2);
INSERT INTO [cdt_sys_ReportsDetail] VALUES (1, 1, 'Start Date', 'DATE', 'NONE', 0, 0, 0, 1);
INSERT INTO [cdt_sys_ReportsDetail] VALUES (1, 2, 'Employee', 'STRING', 'Employees', 1, 0, 1, 2);
INSERT INTO [cdt_sys_ReportsDetail] VALUES (1, 3, 'Include Breaks', 'BOOLEAN', 'NONE', 0, 0, 0, 3);
INSERT INTO [cdt_sys_ReportsDetail] VALUES (2, 1, 'Job', 'STRING', 'Jobs', 1, 0, 0, 4);
INSERT INTO [cdt_sys_ReportsDetail] VALUES (2, 2, 'Comment', 'STRING', 'NONE', 0, 0, 0, 5);
INSERT INTO [cdt_sys_ReportsDetail] VALUES (2, 3, 'Through Date', 'DATE', 'NONE', 0, 0, 0, 6);

-- jsmith's tag list of jobs (conduit 2), J100 being the default tag.
INSERT INTO [cdt_sys_TagSelect] VALUES ('J100', 'jsmith', 2, '1/2/2024 8:00:00 AM', 1, 1, 1, 1);
INSERT INTO [cdt_sys_TagSelect] VALUES ('J200', 'jsmith', 2, '1/2/2024 8:00:00 AM', 1, 1, 2, 0);
