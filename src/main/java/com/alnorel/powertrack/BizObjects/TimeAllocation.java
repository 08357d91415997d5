/*
 * Holds an employee's clock-in and clock-out span with total, allocated and remaining time, each
 * set by callers.
 */
package com.alnorel.powertrack.BizObjects;

import java.util.Date;

public class TimeAllocation {

    public Date clockIn;
    public Date clockOut;
    public float totalTime;
    public float allocatedTime;
    public float remainingTime;
    public int employee_button;
    public String employee;
}
