/*
 * Plain public-field holder for one button's settings, read as a single row, with the conduit
 * header and conduit field list attached to it in the Extras group. It has no behavior, so callers
 * set and read every field directly.
 */
package com.alnorel.powertrack.BizObjects;

/* ButtonData class to hold ButtonHeader data */
public class ButtonData {
    // Others
    public int btnIndex;

    public float cdtRecID;
    public int ButtonID;
    public int ID;
    public int ConduitID;
    public String Caption;
    public int Active;
    public int TypeID;
    public String DisplayFields;
    public int DisplayReturn;
    public int AllowSelect;
    public int MultiSelect;
    public int DataReturn;
    public int InputMethod;
    public int InputMask;
    public int InputLengthMin;
    public int InputLengthMax;
    public int MaintainLastValue;
    public int ValidateInput;
    public int Required;
    public int FilterField1;
    public int FilterSource1;
    public int FilterDetail1;
    public int FilterField2;
    public int FilterSource2;
    public int FilterDetail2;
    public int FilterField3;
    public int FilterSource3;
    public int FilterDetail3;
    public int FilterDuplicates;
    public int ShowTotalInApproval;
    public int AutoFillField;
    public int AutoFillSource;
    public int FilterDataSource1;
    public int FilterDataSource2;
    public int FilterTagList;
    public int FilterTagListTTL;
    public int FilterTagListClockIn;
    public int FilterTagListMandatory;

    // Extras
    public ConduitHeader cdtHeader;
    /**
     * Holds the field definitions of the attached conduit. No constructor sets it, so it stays
     * null until a caller assigns it.
     */
    public ConduitFields[] cdtFields;
}
