/*
 * Holds one timestamped memo text linked to a record.
 */
package com.alnorel.powertrack.BizObjects;

import java.util.Date;

public class TransMemo {
    public float cdtRecID;
    public String RecordID;
    public Date DateTimeStamp;
    public String MemoText;
}
