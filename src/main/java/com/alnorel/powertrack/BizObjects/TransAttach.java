/*
 * Holds one file attached to a record: type, name, extension, raw bytes, a separate length field
 * and a file id string.
 */
package com.alnorel.powertrack.BizObjects;

import java.util.Date;

public class TransAttach {
    public float cdtRecID;
    public int Id;
    public String RecordID;
    public Date DateTimeStamp;
    public int FileType;
    public String Extension;
    public String FileName;
    public byte[] FileData;
    public int FileLength;
    public String GuidFile;
}
