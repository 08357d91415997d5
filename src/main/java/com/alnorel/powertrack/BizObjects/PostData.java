/*
 * Pairs a button index with the text shown for it.
 */
package com.alnorel.powertrack.BizObjects;

public class PostData {
    public int btnIndex;
    public String btnDisplay;
}
