/*
 * Plain holder for one report: a main title plus a list of DataById entries, both rendered by
 * toString.
 */
package com.alnorel.powertrack.DbObjects;

import java.util.ArrayList;

public class EmployeeAndDateReportModel {
    public String MainTitle;
    public ArrayList<DataById> hashMaps;

    @Override
    public String toString() {
        return "EmployeeAndDateReportModel{" +
                "MainTitle='" + MainTitle + '\'' +
                ", hashMaps=" + hashMaps +
                '}';
    }
}
