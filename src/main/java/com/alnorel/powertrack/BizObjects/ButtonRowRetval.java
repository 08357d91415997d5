package com.alnorel.powertrack.BizObjects;

/* For returning position and status of an updated button row */
public class ButtonRowRetval{
    // Class constructor
    public ButtonRowRetval(){
        DataString = "";
        DisplayString = "";
        SuppFilter1 = "";
        SuppFilter2 = "";
        // Position -1 means no row position has been set. The strings start empty rather than
        // null.
        Position = -1;
    }

    public String DataString;
    public String DisplayString;
    public String SuppFilter1;
    public String SuppFilter2;
    public int Position;
}
