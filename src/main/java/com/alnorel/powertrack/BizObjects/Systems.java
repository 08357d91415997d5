/*
 * Holds the system-wide settings row: clock type, transfer and retention modes, feature flags
 * stored as ints, archive connection settings and the exit password. There is no logic here, so
 * each value means only what the code that reads it makes of it.
 */
package com.alnorel.powertrack.BizObjects;

public class Systems {
    public float cdtRecID;
    public int ID;
    public int ClockType;
    public String TransferMode;
    public int RetentionDays;
    public int RetentionHours;
    public int RetentionMode;
    public int LastChange;
    public int GlobalFiltering;
    public int AllowUnknowns;
    public int UseAutoPost;
    public int DisplayTotalHours;
    public int ReviewTimeOut;
    public int DefaultShiftType;
    public int AutoStart;
    public int AdvancedExport;
    public String ArchiveDSN;
    public String ArchiveUser;
    public String ArchivePass;
    public int BatchSubmit;
    public int EnableTrims;
    public int FullScreen;
    public int StartOfWeek;
    public String ExitPassword;
    public int AutoCabDownload;
}
