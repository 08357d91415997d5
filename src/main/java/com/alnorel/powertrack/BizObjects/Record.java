/*
 * Holds a named record with a timestamp; toString prints both on one line.
 */
package com.alnorel.powertrack.BizObjects;

import java.util.Date;

public class Record {
    public String recordName;
    public Date recordTime;

    @Override
    public String toString() {
        return "Record{" +
                "recordName='" + recordName + '\'' +
                ", recordTime=" + recordTime +
                '}';
    }
}
