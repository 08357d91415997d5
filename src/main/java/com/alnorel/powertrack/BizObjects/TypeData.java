/*
 * Holds one button type row: name, flags stored as ints for posting, printing, memo, signature and
 * approval, which kinds of button it serves, timing settings, display position and a float maximum
 * duration. It carries no behavior beyond a text dump for logging.
 */
package com.alnorel.powertrack.BizObjects;

/* TypeData class to hold button type data */
public class TypeData{
    // Others
    public float cdtRecID;

    public int TypeID;
    public String TypeName;
    public int AllowPost;
    public int AllowPrint;
    public int ReportLabelID;
    public int TimeLogic;
    public String TimeDefault;
    public int SigReq;
    public int AllowMemo;
    public int ApproveReq;
    public int Reviewable;
    public int EmployeeButton;
    public int JobButton;
    public int PhaseButton;
    public int EquipmentButton;
    public int PayTypeButton;
    public int MultiSelect;
    public int TimeInterval;
    public int TimeAutoTrack;
    public int Visible;
    public int Position;
    public float MaxDuration;
    public int BatchMode;
    public int MandatoryMemo;

    /**
     * Builds a one-line dump of the fields in declaration order, except that cdtRecID comes last.
     * PhaseButton, EquipmentButton, PayTypeButton and BatchMode do not appear in the output, so
     * values read from a log line cannot show them.
     */
    @Override
    public String toString() {
        return "TypeData{" +
                "TypeID=" + TypeID +
                ", TypeName='" + TypeName + '\'' +
                ", AllowPost=" + AllowPost +
                ", AllowPrint=" + AllowPrint +
                ", ReportLabelID=" + ReportLabelID +
                ", TimeLogic=" + TimeLogic +
                ", TimeDefault='" + TimeDefault + '\'' +
                ", SigReq=" + SigReq +
                ", AllowMemo=" + AllowMemo +
                ", ApproveReq=" + ApproveReq +
                ", Reviewable=" + Reviewable +
                ", EmployeeButton=" + EmployeeButton +
                ", JobButton=" + JobButton +
                ", MultiSelect=" + MultiSelect +
                ", TimeInterval=" + TimeInterval +
                ", TimeAutoTrack=" + TimeAutoTrack +
                ", Visible=" + Visible +
                ", Position=" + Position +
                ", MaxDuration=" + MaxDuration +
                ", MandatoryMemo=" + MandatoryMemo +
                ", cdtRecID=" + cdtRecID +
                '}';
    }
}
