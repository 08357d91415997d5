/*
 * Holds a job entry for display and converts its start time text from one format to another.
 * setStartTime is the only method shown that rewrites StartTime, and toString prints the display
 * fields.
 */
package com.alnorel.powertrack.BizObjects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JobData {

    public String jobDisplayValue;
    public String phaseDisplayValue;
    public float duration;
    String pattern = "yyyy-MM-dd HH:mm:ss";
    String update = "MM/dd/yyyy hh:mm a";
    /**
     * Both formatters are built from pattern and update at construction. This works because those
     * two fields are declared, and so initialised, before these lines.
     */
    private SimpleDateFormat getDateFormat = new SimpleDateFormat(pattern);
    private SimpleDateFormat convertDateFormat = new SimpleDateFormat(update);
    public String StartTime;
    public String fieldData;

    /**
     * Parses text in the first pattern and stores it in the second, so a time part of 14:05:00
     * becomes 02:05 PM. On a ParseException only a stack trace is printed, and StartTime keeps its
     * previous value.
     */
    public void setStartTime(String time) {
        try {
            Date date = getDateFormat.parse(time);
            this.StartTime = convertDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "JobData{" +
                "jobDisplayValue='" + jobDisplayValue + '\'' +
                ", StartTime='" + StartTime + '\'' +
                ", phaseDisplayValue='" + phaseDisplayValue + '\'' +
                ", duration=" + duration +
                ", fieldData='" + fieldData + '\'' +
                '}';
    }
}
