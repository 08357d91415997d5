package com.alnorel.powertrack;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.alnorel.powertrack";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.0.20.175";
    public static final int VERSION_CODE = 220;
}
