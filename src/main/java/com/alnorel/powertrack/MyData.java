/*
 * Plain holder of public string fields and one boolean flag, with no behaviour beyond toString and
 * compareTo.
 */
package com.alnorel.powertrack;

public class MyData implements Comparable<MyData>
{
    public String Duration;
    public String TransType;
    public String StartTime;
    public String StartTimeCount;
    public String Employee;
    public String jobValue;
    public String Field3Display;
    public String Field4Display;
    public String Field5Display;
    public String Field6Display;
    public String Field7Display;
    public String Field8Display;
    public String Field9Display;
    public boolean isTimeLogic1OR5;

    // -----------------------------------------------------------------------------------------
    @Override
    public String toString()
    {
        // Lists every string field except StartTimeCount and leaves out isTimeLogic1OR5.
        return "MyData{" +
                "Duration='" + Duration + '\'' +
                ", TransType='" + TransType + '\'' +
                ", StartTime='" + StartTime + '\'' +
                ", Employee='" + Employee + '\'' +
                ", jobValue='" + jobValue + '\'' +
                ", Field3Display='" + Field3Display + '\'' +
                ", Field4Display='" + Field4Display + '\'' +
                ", Field5Display='" + Field5Display + '\'' +
                ", Field6Display='" + Field6Display + '\'' +
                ", Field7Display='" + Field7Display + '\'' +
                ", Field8Display='" + Field8Display + '\'' +
                ", Field9Display='" + Field9Display + '\'' +
                '}';
    }

    @Override
    public int compareTo(MyData myData) {
        // Every pair compares equal, so a stable sort such as Collections.sort leaves a list of
        // these in its existing order.
        return 0;
    }
}
