/*
 * Holds one report parameter: its conduit source, display and data columns, current value and id,
 * and a Changed flag that callers set.
 */
package com.alnorel.powertrack.BizObjects;

public class ServerReportParam
{
    public int ReportId;
    public int ParameterId;
    public int AllowAll;
    public String ParameterName;
    public String ParameterType;
    public int DisplayColumn;
    public int DataColumn;
    public String ConduitName;
    public String CurrentValue;
    public String CurrentId;
    public int ParamIndex;
    public boolean Changed;
}
