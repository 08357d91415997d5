package com.alnorel.powertrack.DbObjects;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.alnorel.powertrack.BizObjects.TransGPS;
import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

import java.text.SimpleDateFormat;

/**
 * Allows for the manipulation of a single TransGPS
 * database record.
 */
public class DbTransGps {

    /**
     * Shared by every instance, so each new DbTransGps replaces the context whose locale
     * GetTransGps uses.
     */
    private static Context _context;

    /**
     * Constructor
     */
    public DbTransGps(Context CallingContext) {
        _context = CallingContext;
    }

    /**
     * Retrieve a single TransGPS database record
     *
     * @param RecordID The RecordID of the record to be returned
     *
     * @return TransGPS object with the record's data
     */
    public TransGPS GetTransGps(String RecordID) {

        TransGPS t = null;

        // build the sql statement to get the record
        String sql = "SELECT RecordID as _id, ";
        sql += "GPSData, ";
        sql += "cdtRecID, GPSDateTime, GPSEnabled, GPSAccuracy ";
        sql += "FROM TransGPS WHERE RecordID = ?";

        t = new TransGPS();	// instantiate the return object


        try {
            // load the data into the object attributes
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", _context.getApplicationContext().getResources().getConfiguration().locale);

            SQLiteDatabase db = PTSingleton.getDatabase();

            // get the record from the table
            Cursor c;
            // RecordID is bound as a parameter, so its text is never part of the SQL string.
            c = db.rawQuery(sql, new String[]{RecordID});

            // if a record was returned, populate the TransGPS attributes
            if (c.moveToFirst()) {

                //associate the attributes with the columns from the table
                t.RecordID = (c.isNull(0)?"":c.getString(0));
                t.GPSData = (c.isNull(1)?"":c.getString(1));
                // A null cdtRecID is read as -1, and a null GPSEnabled as 0.
                t.cdtRecID = (c.isNull(2)?-1:c.getFloat(2));
                // A null or unreadable GPSDateTime throws here, and the method then returns null
                // exactly as it does for a missing record.
                t.GPSDateTime = f.parse(c.getString(3));
                t.GPSEnabled = (c.isNull(4)?0:c.getInt(4));
                t.GPSAccuracy = (c.isNull(5)?"":c.getString(5));
            } else {
                t = null;
            }

            c.close();

            //return the populated object
            return t;

        } catch(Exception ex) {
            // Any failure is logged and null returned, so callers cannot tell an error apart from
            // no record.
            Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Insert when the lookup returns null, otherwise update. A failed lookup also returns null, so
     * it leads to an insert.
     */
    public void SaveTransGps(TransGPS t) {
        if (GetTransGps(t.RecordID) == null) {
            InsertTransGps(t);
        } else {
            UpdateTransGps(t);
        }
    }

    /**
     * Used to add a TransGPS record to the database
     * @param t The TransGPS object to be added to the database
     */
    public void InsertTransGps(TransGPS t) {

        //formulate the INSERT string
        String sql = "INSERT INTO TransGPS (";
        sql += "RecordID, ";
        sql += "GPSData, ";
        sql += "cdtRecID, GPSDateTime, GPSEnabled, GPSAccuracy ) ";
        sql += "VALUES (";
        sql += "?,";
        sql += "?,";
        sql += "?,";
        sql += "?,";
        sql += "?,";
        sql += "?";
        sql += ")";
        // Values are in the same order as the columns and placeholders above.
        Object[] args = new Object[]{
                t.RecordID,
                t.GPSData,
                t.cdtRecID,
                DateFormat.format("yyyy-MM-dd kk:mm:ss", t.GPSDateTime).toString(),
                t.GPSEnabled,
                t.GPSAccuracy
        };


        //execute the INSERT statement
        try {
            PTSingleton.getDatabase().execSQL(sql, args);
        } catch (Exception e) {

            // Failures are only logged. The caller gets no signal that nothing was written.
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Used to update a TransGPS record in the database
     * @param t The TransGPS object to be updated in the database
     */
    public void UpdateTransGps(TransGPS t) {

        //formulate the UPDATE SQL statement
        String sql = "UPDATE TransGPS SET ";
        sql += "RecordID = ?, ";
        sql += "GPSData = ?,";
        sql += "cdtRecID = ?, ";
        sql += "GPSDateTime = ?,";
        sql += "GPSEnabled = ?,";
        sql += "GPSAccuracy = ? ";
        // The last argument repeats RecordID, so the row is matched and rewritten with the same
        // key.
        sql += "WHERE RecordId = ?";
        Object[] args = new Object[]{
                t.RecordID,
                t.GPSData,
                t.cdtRecID,
                DateFormat.format("yyyy-MM-dd kk:mm:ss", t.GPSDateTime).toString(),
                t.GPSEnabled,
                t.GPSAccuracy,
                t.RecordID
        };


        //execute the UPDATE statement
        try {
            PTSingleton.getDatabase().execSQL(sql, args);
        } catch (Exception e) {

            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }

    }
}
