/*
 * Stores tag selections per user and conduit in the TagSelect table and tracks their transfer
 * state in the Transd column. Reads return one of three things: a single TagSelect, an open Cursor
 * that the caller must close, or a map that GetMapFromCursor builds from such a cursor. All of
 * them use the same eight-column order that GetTagSelectFromDb reads by position. Writes mark rows
 * Sent, flag them with -1 through UpdateAsDeleted, restore them to Unsent, or remove them
 * outright. GetUnsent picks up both Unsent and -1 rows, while the per-user queries hide -1 rows.
 */
package com.alnorel.powertrack.DbObjects;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alnorel.powertrack.BizObjects.TagSelect;
import com.alnorel.powertrack.BizObjects.TransferData;
import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DbTagSelect
{
    private Context _context;

    public DbTagSelect(Context context)
    {
        _context = context;
    }

    /**
     * Maps the cursor's current row by column positions 0 to 7, matching the SELECT lists below.
     * NULLs become "" for text, 0 for most numbers and -1 for cdtRecID; a NULL DateTimeAdded
     * becomes the text 1/1/1999, which Date(String) then parses. A null or closed cursor yields
     * null.
     */
    public static TagSelect GetTagSelectFromDb(Cursor cursor)
    {
        if (cursor == null) return null;
        if (cursor.isClosed()) return null;

        TagSelect tagSelect = new TagSelect();
        tagSelect.TagID = cursor.isNull(0) ? "": cursor.getString(0);
        tagSelect.UserID = cursor.isNull(1) ? "": cursor.getString(1);
        tagSelect.ConduitID = cursor.isNull(2) ? 0 : cursor.getInt(2);
        // Date(String) throws IllegalArgumentException for text it cannot parse, and this method
        // does not catch it.
        tagSelect.DateTimeAdded = new Date(cursor.isNull(3) ? "1/1/1999": cursor.getString(3));
        tagSelect.Transd = cursor.isNull(4) ? 0 : cursor.getInt(4);
        tagSelect.PermTag = cursor.isNull(5) ? 0 : cursor.getInt(5);
        tagSelect.cdtRecID = cursor.isNull(6) ? -1 : cursor.getFloat(6);
        tagSelect.DefaultTag = cursor.isNull(7) ? 0 : cursor.getInt(7);

        return tagSelect;
    }

    /**
     * Walks every row from the first and keys each one by TagID, so a later row with the same
     * TagID replaces an earlier one. A null or closed cursor gives an empty map, but an open
     * cursor with no rows gives null. The cursor is left open, past its last row.
     */
    public static Map<String,TagSelect> GetMapFromCursor(Cursor cursor)
    {
        Map<String,TagSelect> tagSelectList = new HashMap<String,TagSelect>(cursor != null ? cursor.getCount(): 1);

        if (cursor == null) return tagSelectList;
        if (cursor.isClosed()) return tagSelectList;
        if (!cursor.moveToFirst()) return null;

        // The loop is bounded by the row count and also stops when moveToNext fails. For example,
        // 3 rows give three puts, and the third moveToNext returns false.
        for (int i = 0; i <  cursor.getCount(); i++)
        {
            TagSelect ts = DbTagSelect.GetTagSelectFromDb(cursor);
            tagSelectList.put(ts.TagID, ts);
            if (!cursor.moveToNext()) break;
        }

        return tagSelectList;
    }

    /**
     * TagID and UserID are bound as parameters, while the conduit number is written into the SQL
     * text. Rows with Transd 2 are excluded. Returns the first match, read the same way as in
     * GetTagSelectFromDb, or null when nothing matches or the query fails.
     */
    public TagSelect GetByTagUserConduit(String tagId, String userId, int conduitId)
    {
        String s = "";

        s = "SELECT TagID, ";
        s += "UserID, ";
        s += "ConduitID, ";
        s += "DateTimeAdded, ";
        s += "Transd, ";
        s += "PermTag, ";
        s += "cdtRecID, ";
        s += "DefaultTag ";
        s += "FROM TagSelect ";
        s += "WHERE TagID = ? ";
        s += "AND UserID = ? ";
        s += "AND ConduitID = " + conduitId + " ";
        s += "AND Transd != 2";

        TagSelect tagSelect = new TagSelect();
        Cursor cursor = null;

        try
        {
            SQLiteDatabase PTDB = PTSingleton.getDatabase();
            // String.valueOf turns a null id into the text "null", so a null argument searches for
            // that literal rather than for SQL NULL.
            cursor = PTDB.rawQuery(s, new String[] { String.valueOf(tagId), String.valueOf(userId) });
            if (cursor.moveToFirst())
            {
                tagSelect.TagID = cursor.isNull(0) ? "": cursor.getString(0);
                tagSelect.UserID = cursor.isNull(1) ? "": cursor.getString(1);
                tagSelect.ConduitID = cursor.isNull(2) ? 0 : cursor.getInt(2);
                tagSelect.DateTimeAdded = new Date(cursor.isNull(3) ? "1/1/1999": cursor.getString(3));
                tagSelect.Transd = cursor.isNull(4) ? 0 : cursor.getInt(4);
                tagSelect.PermTag = cursor.isNull(5) ? 0 : cursor.getInt(5);
                tagSelect.cdtRecID = cursor.isNull(6) ? -1 : cursor.getFloat(6);
                tagSelect.DefaultTag = cursor.isNull(7) ? 0 : cursor.getInt(7);

                cursor.close();
                return tagSelect;
            }
            else
            {
                cursor.close();
                return null;
            }
        }
        catch (Exception ex)
        {
            Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
            if (cursor != null)
                cursor.close();
            return null;
        }
    }

    /**
     * Returns an open cursor, in GetTagSelectFromDb column order, for the user and conduit. It
     * skips rows flagged -1 by UpdateAsDeleted and rows with Transd 2. The caller must close it,
     * and gets null on error.
     */
    public Cursor GetByUserConduit(String userId, int conduitId)
    {
        String s = "";

        s = "SELECT TagID, ";
        s += "UserID, ";
        s += "ConduitID, ";
        s += "DateTimeAdded, ";
        s += "Transd, ";
        s += "PermTag, ";
        s += "cdtRecID, ";
        s += "DefaultTag ";
        s += "FROM TagSelect ";
        s += "WHERE UserID = ? ";
        s += "AND ConduitID = " + conduitId + " ";
        s += "AND Transd != -1 AND Transd != 2";

        try
        {
            return PTSingleton.getDatabase().rawQuery(s, new String[] { String.valueOf(userId) });
        }
        catch (Exception ex)
        {
            Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Applies the same filter as GetByUserConduit but only checks the row count, so a query error
     * and an empty result both give false.
     */
    public boolean hasRecordsUserConduit(String userId, int conduitId)
    {
        String s = "";

        s = "SELECT TagID, ";
        s += "UserID, ";
        s += "ConduitID, ";
        s += "DateTimeAdded, ";
        s += "Transd, ";
        s += "PermTag, ";
        s += "cdtRecID, ";
        s += "DefaultTag ";
        s += "FROM TagSelect ";
        s += "WHERE UserID = ? ";
        s += "AND ConduitID = " + conduitId + " ";
        s += "AND Transd != -1 AND Transd != 2";

        try
        {
            Cursor cur = PTSingleton.getDatabase().rawQuery(s, new String[] { String.valueOf(userId) });

            if (cur.getCount() > 0)
            {
                cur.close();
                return true;
            }
            else
            {
                cur.close();
                return false;
            }
        }
        catch (Exception ex)
        {
            Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
            return false;
        }
    }

    /**
     * Selects every row still waiting to be sent, across all users and conduits: those with the
     * Unsent status and those flagged -1 by UpdateAsDeleted. The cursor is open and owned by the
     * caller.
     */
    public Cursor GetUnsent()
    {
        String s = "";

        s = "SELECT TagID, ";
        s += "UserID, ";
        s += "ConduitID, ";
        s += "DateTimeAdded, ";
        s += "Transd, ";
        s += "PermTag, ";
        s += "cdtRecID, ";
        s += "DefaultTag ";
        s += "FROM TagSelect ";
        s += "WHERE Transd = " + TransferData.TransStatus.Unsent.ordinal() + " OR ";
        s += "Transd = -1";

        try
        {
            return PTSingleton.getDatabase().rawQuery(s, new String[] {});
        }
        catch (Exception ex)
        {
            Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * DateTimeAdded is stored as text in the US medium date and time format, in every locale.
     * GetTagSelectFromDb reads it back with Date(String). Errors are logged and not thrown.
     */
    public void Save(TagSelect tsel)
    {
        String s = "";

        s = "INSERT INTO TagSelect (";
        s += "TagID, ";
        s += "UserID, ";
        s += "ConduitID, ";
        s += "DateTimeAdded, ";
        s += "Transd, ";
        s += "PermTag, ";
        s += "cdtRecID, DefaultTag) ";
        s += "VALUES (";
        s += "?, ";
        s += "?, ";
        s += tsel.ConduitID + ", ";
        s += "'" + DbUtil.stampText(tsel.DateTimeAdded) + "', ";
        s += tsel.Transd + ", ";
        s += tsel.PermTag + ", ";
        s += tsel.cdtRecID + ", ";
        s += tsel.DefaultTag;
        s += ")";


        try
        {
            PTSingleton.getDatabase().execSQL(s, new Object[] { String.valueOf(tsel.TagID), String.valueOf(tsel.UserID) });
        }
        catch (Exception ex)
        {
            Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Sets one row's Transd to the Sent status ordinal, matched by tag, user and conduit. A call
     * that changes no rows is not reported.
     */
    public void UpdateAsSent(String tagId, String userId, int conduitId)
    {
        String s = "";

        s = "UPDATE TagSelect SET Transd = " + TransferData.TransStatus.Sent.ordinal() + " ";
        s += "WHERE TagID = ? ";
        s += "AND UserID = ? ";
        s += "AND ConduitID = " + conduitId;


        try
        {
            PTSingleton.getDatabase().execSQL(s, new Object[] { String.valueOf(tagId), String.valueOf(userId) });
        }
        catch (Exception ex)
        {
            Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Flags every tag of the user on that conduit with Transd -1 instead of deleting the rows.
     * GetUnsent still returns these rows, while GetByUserConduit and hasRecordsUserConduit hide
     * them.
     */
    public void UpdateAsDeleted(String userId, int conduitId)
    {
        String s = "";

        s = "UPDATE TagSelect SET Transd = -1 ";
        s += "WHERE UserID = ? ";
        s += "AND ConduitID = " + conduitId;

        try
        {
            PTSingleton.getDatabase().execSQL(s, new Object[] { String.valueOf(userId) });
        }
        catch (Exception ex)
        {
            Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Clears the -1 flag for a single tag by setting it back to Unsent, and sets its DefaultTag in
     * the same statement.
     */
    public void UpdateAsNotDeleted(String tagId, String userId, int conduitId, int defaultTag)
    {
        String s = "";

        s = "UPDATE TagSelect SET Transd = " + TransferData.TransStatus.Unsent.ordinal() + ", ";
        s += "DefaultTag = " + defaultTag + " ";
        s += "WHERE TagID = ? ";
        s += "AND UserID = ? ";
        s += "AND ConduitID = " + conduitId;

        try
        {
            PTSingleton.getDatabase().execSQL(s, new Object[] { String.valueOf(tagId), String.valueOf(userId) });
        }
        catch (Exception ex)
        {
            Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Removes the matching row outright, unlike UpdateAsDeleted, so GetUnsent no longer sees it.
     */
    public void Delete(String tagId, String userID, int conduitId)
    {
        String s = "";

        s = "DELETE FROM TagSelect ";
        s += "WHERE TagID = ? ";
        s += "AND UserID = ? ";
        s += "AND ConduitID = " + conduitId;

        try
        {
            PTSingleton.getDatabase().execSQL(s, new Object[] { String.valueOf(tagId), String.valueOf(userID) });
        }
        catch (Exception ex)
        {
            Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }
}
