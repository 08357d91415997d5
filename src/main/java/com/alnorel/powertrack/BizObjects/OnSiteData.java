/*
 * Holds one on-site employee entry with clock-in time, shift and department.
 */
package com.alnorel.powertrack.BizObjects;

import java.util.Date;

public class OnSiteData {

    public float cdtRecID;
    public String EmployeeID;
    public String EmployeeName;
    public Date ClockIn;
    public String Shift;
    public String Dept;
}
