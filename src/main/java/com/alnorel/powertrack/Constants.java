/*
 * Package-wide static settings: a URL scheme prefix, a diagnostics endpoint, the database name, a
 * fallback device id, a password minimum, the barcode scan intent action, service endpoint paths,
 * and names and folders for report PDF files.
 */
package com.alnorel.powertrack;

class Constants {
    static String SECURE_URL_STARTING = "https://";
    static String DIAGNOSTICS_URL = "http://203.0.113.10:85/PT_Diagnostics/diagnostic";
    static String DB_NAME = "PowerTrack.db";
    static String DEFAULT_DEVICE_ID = "123456789";
    static int PASSWORD_MIN_LENGTH = 6;
    static String ZXING_SCAN_INTENT = "com.google.zxing.client.android.SCAN";

    static class Endpoints{
        //change password
        static String ENDPOINT_CHANGE_PASSWORD = "/PTService/ChangePassword";

        //login
        static String ENDPOINT_LOGIN = "/PTService/Login";
    }

    static String TEMP_REPORT_FILE = "tempReport.pdf";

    static String TEMP_REPORT_FILE_1 = "crReport.pdf";
    static String TEMP_REPORT_FILE_2 = "crReport(1).pdf";
    static String TEMP_REPORT_FILE_3 = "crReport(2).pdf";
    static String TEMP_REPORT_FILE_4 = "crReport(3).pdf";
    /**
     * Built once from TEMP_REPORT_FILE when the class initialises, giving
     * "/pdftemp/tempReport.pdf"; reassigning TEMP_REPORT_FILE later does not change it.
     */
    static String TEMP_REPORT_FILE_PATH = "/pdftemp/" + TEMP_REPORT_FILE;
    static String TEMP_REPORT_FILE_PATH_1 = "/Download/";
    static String IMAGE_PATH = "path";
}
