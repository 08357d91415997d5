/*
 * Holds one field definition of a conduit: name, position, length, source, default value, key
 * flag, conversion, and trim flags stored as ints.
 */
package com.alnorel.powertrack.BizObjects;

public class ConduitFields {
    public float cdtRecID;
    public int FieldID;
    public int ConduitID;
    public String FieldName;
    public int FieldPosition;
    public int FieldLength;
    public String FieldSource;
    public String DefaultValue;
    public int KeyField;
    public String FieldConvert;
    public int FieldRTrim;
    public int FieldLTrim;
}
