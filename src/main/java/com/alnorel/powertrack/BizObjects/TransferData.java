/*
 * Holds one transaction row: type, times, user, signature, status ints and nine data/display field
 * pairs filled from buttons. setButtonData maps a zero-based button position onto those pairs, so
 * callers pass positions from 0 to 8.
 */
package com.alnorel.powertrack.BizObjects;

import java.util.Date;

public class TransferData {
    public float cdtRecID;
    public String TransType;
    public Date DateTimeStamp;
    public String RecordID;
    public String UserID;
    public String Field1Data;
    public String Field1Display;
    public String Field2Data;
    public String Field2Display;
    public String Field3Data;
    public String Field3Display;
    public String Field4Data;
    public String Field4Display;
    public String Field5Data;
    public String Field5Display;
    public String Field6Data;
    public String Field6Display;
    public String Field7Data;
    public String Field7Display;
    public String Field8Data;
    public String Field8Display;
    public String Field9Data;
    public String Field9Display;
    public Date StartTime;
    public Date EndTime;
    public String Duration;
    public String Signature;
    public int Submitted;
    public int Transd;
    public int DuplicateOK;

    /**
     * Status values for a transaction. The row itself keeps its status in the Submitted and Transd
     * ints, not in this enum.
     */
    public enum TransStatus {Unsent, Sent, Confirmed, Error}

    /**
     * Writes the data and display text into the pair numbered one higher than position, so
     * position 2 fills Field3Data and Field3Display. A position outside 0 to 8 matches no case, so
     * nothing changes and no error is raised. Null values are stored as given, overwriting earlier
     * text.
     */
    public void setButtonData(String data, String displayValue, int position) {
        switch (position) {
            case 0:
                this.Field1Data = data;
                this.Field1Display = displayValue;
                break;

            case 1:
                this.Field2Data = data;
                this.Field2Display = displayValue;
                break;

            case 2:
                this.Field3Data = data;
                this.Field3Display = displayValue;
                break;

            case 3:
                this.Field4Data = data;
                this.Field4Display = displayValue;
                break;

            case 4:
                this.Field5Data = data;
                this.Field5Display = displayValue;
                break;

            case 5:
                this.Field6Data = data;
                this.Field6Display = displayValue;
                break;

            case 6:
                this.Field7Data = data;
                this.Field7Display = displayValue;
                break;

            case 7:
                this.Field8Data = data;
                this.Field8Display = displayValue;
                break;

            case 8:
                this.Field9Data = data;
                this.Field9Display = displayValue;
                break;
        }

    }
}
