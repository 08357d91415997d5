/*
 * Holds the GPS reading for a record, with data and accuracy kept as text.
 */
package com.alnorel.powertrack.BizObjects;

import java.util.Date;

public class TransGPS {
    public float cdtRecID;
    public String RecordID;
    public int GPSEnabled;
    public String GPSData;
    public String GPSAccuracy;
    public Date GPSDateTime;
}
