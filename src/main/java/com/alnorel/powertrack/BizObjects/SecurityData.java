/*
 * Holds one function's security settings; cdtRecID has package access only.
 */
package com.alnorel.powertrack.BizObjects;

public class SecurityData {
    public String FunctionName;
    public int FuncID;
    public String FunctionSec;
    public String SecValidation;
    float cdtRecID;
}
