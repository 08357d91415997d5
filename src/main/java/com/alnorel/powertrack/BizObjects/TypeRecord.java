/*
 * Holds a short view of a button type: its id, its name and its time logic value, with a toString
 * for logging.
 */
package com.alnorel.powertrack.BizObjects;

/**
 * Type data class
 */
public class TypeRecord {

    public String typeName;
    public int timeLogic;
    public int typeID;

    @Override
    public String toString() {
        return "TypeRecord{" +
                "typeID='" + typeID + '\'' +
                "typeName='" + typeName + '\'' +
                ", timeLogic=" + timeLogic +
                '}';
    }
}
