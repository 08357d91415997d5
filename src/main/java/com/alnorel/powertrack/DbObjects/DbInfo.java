/*
 * Plain holder pairing a file name with its record count.
 */
package com.alnorel.powertrack.DbObjects;

public class DbInfo {
    public int recordCount;
    public String fileName;
}
