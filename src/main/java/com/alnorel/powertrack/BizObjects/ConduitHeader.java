/*
 * Holds a conduit's header row: name, type, status, record count, remote table and the connection
 * settings for its data source, with ints used as flags.
 */
package com.alnorel.powertrack.BizObjects;

public class ConduitHeader {

    public float cdtRecID;
    public int ConduitID;
    public String ConduitName;
    public int ConduitType;
    public String LastStatus;
    public int Active;
    public int RecordCount;
    public int System;
    public String RemoteTable;
    public int DBType;
    public String DSNServer;
    public String DSNUser;
    public String DSNPass;
    public String DSNName;
    public String DSNCatalogue;
    public int FilterDistinct;
}
