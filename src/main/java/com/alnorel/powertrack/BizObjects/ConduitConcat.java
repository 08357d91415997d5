/*
 * Holds one concatenation entry of a conduit: which field it uses, its length, its separator and
 * its position.
 */
package com.alnorel.powertrack.BizObjects;

public class ConduitConcat {

    public float cdtRecID;
    public int ConcatID;
    public int ConduitID;
    public int FieldID;
    public int CFieldLen;
    public String FieldName;
    public String Separator;
    public int Position;
}
