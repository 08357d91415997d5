/*
 * Holds one tag chosen for a user and conduit, with the time it was added and its default and
 * permanent flags.
 */
package com.alnorel.powertrack.BizObjects;

import java.util.Date;

public class TagSelect {

    public float cdtRecID;
    public String UserID;
    public int ConduitID;
    public Date DateTimeAdded;
    public int Transd;
    public String TagID;
    public int DefaultTag;
    public int PermTag;
}
