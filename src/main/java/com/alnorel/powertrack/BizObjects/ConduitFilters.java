/*
 * Holds one filter clause of a conduit as text pieces: parentheses, field, operator, value and the
 * and/or joiner.
 */
package com.alnorel.powertrack.BizObjects;

public class ConduitFilters{
    public float cdtRecID;
    public int FilterID;
    public int ConduitID;
    public String FieldName;
    public String OpenParen;
    public String Operator;
    public String Value;
    public String CloseParen;
    public String AndOr;
}
