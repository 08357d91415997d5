/*
 * Plain holder pairing an ID string with a list of MyData records, both printed together by
 * toString.
 */
package com.alnorel.powertrack.DbObjects;

import com.alnorel.powertrack.MyData;

import java.util.ArrayList;

public class DataById {
    public String ID;
    public ArrayList<MyData> datas;

    @Override
    public String toString() {
        return "DataById{" +
                "ID='" + ID + '\'' +
                ", datas=" + datas +
                '}';
    }
}
