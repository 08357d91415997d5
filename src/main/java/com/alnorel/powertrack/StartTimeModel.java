/*
 * Holds a name, an ID and a date string. Instances are ordered by comparing Date as plain text, so
 * sorting is chronological only when dates are written year first in a fixed width.
 */
package com.alnorel.powertrack;

public class StartTimeModel implements Comparable<StartTimeModel> {

    public String Name;
    public String ID;
    public String Date;

    @Override
    public String toString() {
        return "StartTimeModel{" +
                "Name='" + Name + '\'' +
                ", ID='" + ID + '\'' +
                ", Date='" + Date + '\'' +
                '}';
    }

    @Override
    public int compareTo(StartTimeModel startTimeModel) {

        return this.Date.compareTo(startTimeModel.Date);
    }
}
