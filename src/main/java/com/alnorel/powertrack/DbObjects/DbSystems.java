/*
 * Loads the app-wide settings kept in the Systems table into a Systems object, and rewrites their
 * LastChange value. GetSystemsData builds a SELECT whose column order matches the fixed indexes
 * that GetSystemsFromDb reads, adding GlobalFiltering only when DbUtil reports that the column
 * exists, and then maps the first row. Database errors are logged through Logger and give a null
 * result instead of an exception.
 */
package com.alnorel.powertrack.DbObjects;

import android.database.Cursor;

import com.alnorel.powertrack.BizObjects.Systems;
import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

public class DbSystems
{
    /**
     * Reads the cursor's current row by position, so the cursor must come from a query that
     * selects columns 0 to 23 in GetSystemsData's order. SQL NULL becomes -1 for numbers and an
     * empty string for text.
     */
    public static Systems GetSystemsFromDb(Cursor cur)
    {
        if (cur == null) return null;

        Systems tempSystems = new Systems();

        tempSystems.ID = cur.isNull(0) ? -1: cur.getInt(0);
        tempSystems.DisplayTotalHours = cur.isNull(1) ? -1: cur.getInt(1);
        tempSystems.ClockType = cur.isNull(2) ? -1: cur.getInt(2);
        tempSystems.UseAutoPost = cur.isNull(3) ? -1: cur.getInt(3);
        tempSystems.LastChange = cur.isNull(4) ? -1: cur.getInt(4);
        tempSystems.AllowUnknowns = cur.isNull(5) ? -1: cur.getInt(5);
        tempSystems.TransferMode = cur.isNull(6) ? "": cur.getString(6);
        tempSystems.RetentionMode = cur.isNull(7) ? -1: cur.getInt(7);
        tempSystems.RetentionDays = cur.isNull(8) ? -1: cur.getInt(8);
        tempSystems.RetentionHours = cur.isNull(9) ? -1: cur.getInt(9);
        tempSystems.ReviewTimeOut = cur.isNull(10) ? -1: cur.getInt(10);
        tempSystems.StartOfWeek = cur.isNull(11) ? -1: cur.getInt(11);
        tempSystems.BatchSubmit = cur.isNull(12) ? -1: cur.getInt(12);
        tempSystems.FullScreen = cur.isNull(13) ? -1: cur.getInt(13);
        tempSystems.ExitPassword = cur.isNull(14) ? "": cur.getString(14);
        tempSystems.AutoStart = cur.isNull(15) ? -1: cur.getInt(15);
        tempSystems.AutoCabDownload = cur.isNull(16) ? -1: cur.getInt(16);
        tempSystems.DefaultShiftType = cur.isNull(17) ? -1: cur.getInt(17);
        tempSystems.EnableTrims = cur.isNull(18) ? -1: cur.getInt(18);
        tempSystems.AdvancedExport = cur.isNull(19) ? -1: cur.getInt(19);
        tempSystems.ArchiveDSN = cur.isNull(20) ? "": cur.getString(20);
        tempSystems.ArchiveUser = cur.isNull(21) ? "": cur.getString(21);
        tempSystems.ArchivePass = cur.isNull(22) ? "": cur.getString(22);
        // cdtRecID is read as a float, so a NULL here is stored as -1.0.
        tempSystems.cdtRecID = cur.isNull(23) ? -1: cur.getFloat(23);

        // GlobalFiltering is looked up by name because the query includes it only when the column
        // is present. getColumnIndex gives -1 when it is absent, and that case falls to the -1
        // default.
        int globalIndex = cur.getColumnIndex("GlobalFiltering");
        if (globalIndex >= 0)
            tempSystems.GlobalFiltering = cur.isNull(globalIndex) ? -1: cur.getInt(globalIndex);
        else
            tempSystems.GlobalFiltering = -1;

        return tempSystems;
    }

    /**
     * The statement has no WHERE clause, so every row in Systems gets the new LastChange value.
     * Failures are only logged.
     */
    public void UpdateLastChange(int lastChange)
    {
        String s;

        s = "UPDATE Systems SET LastChange = " + lastChange;
        try { PTSingleton.getDatabase().execSQL(s); }
        catch (Exception ex) { Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR); }


    }

    public Systems GetSystemsData()
    {
        String s;
        Cursor sysCursor;

        s = "SELECT ID, ";
        s += "DisplayTotalHours, ";
        s += "ClockType, ";
        s += "UseAutoPost, ";
        s += "LastChange, ";
        s += "AllowUnknowns, ";
        s += "TransferMode, ";
        s += "RetentionMode, ";
        s += "RetentionDays, ";
        s += "RetentionHours, ";
        s += "ReviewTimeOut, ";
        s += "StartOfWeek,";
        s += "BatchSubmit, ";
        s += "FullScreen, ";
        s += "ExitPassword, ";
        s += "AutoStart, ";
        s += "AutoCabDownload, ";
        s += "DefaultShiftType, ";
        s += "EnableTrims, ";
        s += "AdvancedExport, ";
        s += "ArchiveDSN, ";
        s += "ArchiveUser, ";
        s += "ArchivePass, ";
        s += "cdtRecID ";

        // The optional column goes last, after cdtRecID, which keeps indexes 0 to 23 stable for
        // GetSystemsFromDb.
        if (DbUtil.columnExistsInTable("Systems","GlobalFiltering"))
            s += ", GlobalFiltering ";
        s += "FROM Systems";

        try
        {
            sysCursor = PTSingleton.getDatabase().rawQuery(s, new String[] {});

            // Only the first row is mapped. An empty table returns null, and so does any
            // exception.
            if (sysCursor.moveToFirst())
            {
                Systems returnSys = GetSystemsFromDb(sysCursor);
                sysCursor.close();
                return returnSys;
            }
            else
            {
                sysCursor.close();
                return null;
            }
        }
        catch(Exception ex)
        {
            Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }
}
