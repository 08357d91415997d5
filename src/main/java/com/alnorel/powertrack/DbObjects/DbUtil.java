package com.alnorel.powertrack.DbObjects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility functions for handling DB records and cursors
 */
public class DbUtil {

    /**
     * A time stamp as the US medium date and time text ("Jan 2, 2024 8:00 AM") that Date(String)
     * reads back, whatever the device's locale.
     */
    public static String stampText(Date date) {
        return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(date);
    }

    /**
     * Get a cursor object for the given SQL statement
     *
     * @param SQL The SQL statement from which to get data
     * @return A cursor object if successful or null
     */
    public static Cursor getCursor(String SQL) {
        try {

            SQLiteDatabase db = PTSingleton.getDatabase();
            // The empty argument array means SQL must contain no placeholders. The caller owns the
            // cursor and must close it.
            return db.rawQuery(SQL, new String[]{});

        } catch (Exception e) {
            Logger.Write(e.getMessage(), "DbUtil.GetCursor()", Logger.LogType.ERROR);
            // Callers must check for null, which is returned on any failure.
            return null;
        }
    }

    /**
     * Check if a column exists in a table
     *
     * @param tableName the name of the table to check
     * @param columnToCheckFor the name of the column to check for
     * @return true if the column exists in the table
     */
    public static boolean columnExistsInTable(String tableName, String columnToCheckFor) {
        Cursor cursor = null;
        try {
            // query no rows, only the column names are needed
            cursor =
                    PTSingleton
                            .getDatabase()
                            .rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);

            // getColumnIndex gives us the index (0 to ...) of the column - otherwise we get a -1
            int columnIndex = cursor.getColumnIndex(columnToCheckFor);

            // getColumnIndex returns -1 when the column is absent.
            if (columnIndex != -1)
                return true;

            return false;

        } catch (SQLiteException e) {
            // A missing table raises SQLiteException and is reported as "column absent". Other
            // exceptions are not caught.
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
