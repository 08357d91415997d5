/*
 * Stores file attachments for a record in the TransAttach table, with the file contents in the
 * FileData column, and converts bitmaps to and from byte arrays for that column. Lookups return an
 * open cursor by RecordID, optionally limited to FileType 2. Inserts and updates write every
 * column through ContentValues, with DateTimeStamp formatted as text. GetNextId derives the next
 * Id from the current maximum, and database errors are logged rather than thrown.
 */
package com.alnorel.powertrack.DbObjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;

import com.alnorel.powertrack.BizObjects.TransAttach;
import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

import java.io.ByteArrayOutputStream;

public class DbTransAttach
{
    private Context _context;

    public DbTransAttach(Context context)
    {
        _context = context;
    }

    /**
     * Same as the two-argument form, with no FileType filter.
     */
    public Cursor GetTransAttach(String recordId)
    {
        return GetTransAttach(recordId, false);
    }

    /**
     * Columns come back in the listed order, with FileData last. The cursor is open and the caller
     * must close it; on error the caller gets null.
     */
    public Cursor GetTransAttach(String recordId, boolean fileType2Only)
    {
        String s = "";

        s = "SELECT Id, ";
        s += "RecordID, ";
        s += "FileName, ";
        s += "Extension, ";
        s += "FileType, ";
        s += "FileLength, ";
        s += "GuidFile, ";
        s += "DateTimeStamp, ";
        s += "cdtRecID, ";
        s += "FileData ";
        s += "FROM TransAttach WHERE RecordID = ?";
        if (fileType2Only) s += " AND FileType = 2";

        try
        {
            return PTSingleton.getDatabase().rawQuery(s, new String[] { String.valueOf(recordId) });
        }
        catch (Exception ex)
        {
            Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Saving only inserts, so it does not update an attachment that already exists;
     * UpdateTransAttach does that.
     */
    public void SaveTransAttach(TransAttach attach)
    {

        InsertTransAttach(attach);
    }

    public void InsertTransAttach(TransAttach transAttach)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put("Id", transAttach.Id);
            values.put("RecordID", transAttach.RecordID);
            values.put("FileName", transAttach.FileName);
            values.put("Extension", transAttach.Extension);
            values.put("FileType", transAttach.FileType);
            values.put("FileLength", transAttach.FileLength);
            values.put("FileData", transAttach.FileData);
            values.put("GuidFile", transAttach.GuidFile);
            // DateFormat.format returns a CharSequence, which is cast to String here so
            // ContentValues can take it.
            values.put("DateTimeStamp", (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", transAttach.DateTimeStamp));
            values.put("cdtRecID", transAttach.cdtRecID);

            PTSingleton.getDatabase().insert("TransAttach", null, values);
        }
        catch (Exception ex)
        {
            Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    public void UpdateTransAttach(TransAttach transAttach)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put("Id", transAttach.Id);
            values.put("RecordID", transAttach.RecordID);
            values.put("FileName", transAttach.FileName);
            values.put("Extension", transAttach.Extension);
            values.put("FileType", transAttach.FileType);
            values.put("FileLength", transAttach.FileLength);
            values.put("FileData", transAttach.FileData);
            values.put("GuidFile", transAttach.GuidFile);
            values.put("DateTimeStamp", (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", transAttach.DateTimeStamp));
            values.put("cdtRecID", transAttach.cdtRecID);

            // SQLite column names are case-insensitive, so RecordId matches RecordID. Every
            // attachment of the record, of any FileType, receives these same values, Id included.
            PTSingleton.getDatabase().update("TransAttach", values, "RecordId = ?", new String[] { transAttach.RecordID });
        }
        catch (Exception ex)
        {
            Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Removes only the record's attachments of the given FileType and leaves other types in place.
     */
    public void DeleteTransAttach(String recordID, int fileType)
    {
        String s = "DELETE FROM TransAttach ";
        s += " WHERE RecordID = ?";
        s += " AND FileType = " + fileType;

        try
        {
            PTSingleton.getDatabase().execSQL(s, new Object[] { String.valueOf(recordID) });
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Returns MAX(Id) plus one, so a maximum of 41 gives 42. On an empty table MAX is NULL, which
     * is read as 0, giving 1. If the query fails the result stays 0. The long is narrowed to int.
     */
    public int GetNextId()
    {
        long rValue = 0L;

        try
        {
            SQLiteStatement s = PTSingleton.getDatabase().compileStatement("SELECT MAX(Id) FROM TransAttach");
            rValue = s.simpleQueryForLong();
            s.close();
            rValue++;
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }

        return (int)rValue;
    }

    /**
     * Encodes the bitmap as PNG. The quality argument 0 has no effect for this lossless format.
     */
    public static byte[] getBytes(Bitmap bitmap)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    /**
     * Decodes the whole array. BitmapFactory returns null when the bytes are not a decodable
     * image.
     */
    public static Bitmap getImage(byte[] image)
    {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }
}
