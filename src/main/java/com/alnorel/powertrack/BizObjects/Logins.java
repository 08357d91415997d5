/*
 * Holds one login session: user, client machine names, address, port and last activity time.
 */
package com.alnorel.powertrack.BizObjects;

import java.util.Date;

public class Logins {
    public float cdtRecID;
    public int LoginID;
    public String UserName;
    public String ComputerUserName;
    public String ComputerMachineName;
    public String LoginIP;
    public int lPort;
    public Date LastActivity;
}
