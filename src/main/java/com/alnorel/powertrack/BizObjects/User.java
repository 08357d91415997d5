/*
 * Holds one user row: ids, login name and password text, names, company, department, approval and
 * posting levels, and a password entry date.
 */
package com.alnorel.powertrack.BizObjects;

import java.util.Date;

public class User {

    public float cdtRecId;
    public String SecID;
    public String UserID;
    public String Password;
    public String UserName;
    public String FullName;
    public String Company;
    public String SecValidation;
    public String Department;
    public int ApprovalLevel;
    public int PostingLevel;
    public Date PassEntry;
}
