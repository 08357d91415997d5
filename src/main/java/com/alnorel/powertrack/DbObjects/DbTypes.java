/*
 * Reads the Types table from the database held by PTSingleton and hands rows back as live cursors,
 * TypeData objects, lists of names, or SQL text fragments. Most queries select the same columns 0
 * to 18 in one fixed order, because GetTypeDataFromDb reads those columns by position and finds
 * the optional columns by name. The per-user methods join Types to the distinct
 * FunctionName/FunctionSec pairs in tblSecurity on TypeName. They then call
 * PTSecurity.checkPermission on each row with the current user's SecID, so PTSingleton must
 * already hold a current user. Failures are logged through Logger and become null, "NONE", false,
 * 0 or an empty list. Returned cursors belong to the caller, who must close them.
 */
package com.alnorel.powertrack.DbObjects;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.alnorel.powertrack.BizObjects.TypeData;
import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;
import com.alnorel.powertrack.Utility.PTSecurity;

import java.util.ArrayList;
import java.util.List;

public class DbTypes
{
    private static final String TAGG = "DDDDDDDDDDDDDDDDD ";

    /**
     * Keeps the Context in _context. No query in this class reads it; they all reach the database
     * through PTSingleton.getDatabase().
     */
    public DbTypes(Context context)
    {
        _context = context;
    }

    /**
     * Builds a new TypeData from the row the cursor is already positioned on; a null cursor gives
     * null. Columns 0 to 18 are read by position, so any query feeding this method must list them
     * in the same order as the select builders below. A NULL number becomes -1 and a NULL text
     * becomes "". For example, a row with TimeDefault NULL and SigReq 1 gives TimeDefault "" and
     * SigReq 1.
     */
    public static TypeData GetTypeDataFromDb(Cursor cursor){

        if (cursor == null){
            return null;
        } else {
            TypeData returnValue = new TypeData();
            // Every query here aliases TypeID as _id, so the column is read by its position rather
            // than by its original name.
            returnValue.TypeID = (cursor.isNull(0)) ? -1 : cursor.getInt(0);
            returnValue.TypeName = (cursor.isNull(1)) ? "" : cursor.getString(1);
            returnValue.AllowPost = (cursor.isNull(2)) ? -1 : cursor.getInt(2);
            returnValue.AllowPrint = (cursor.isNull(3)) ? -1 : cursor.getInt(3);
            returnValue.ReportLabelID = (cursor.isNull(4)) ? -1 : cursor.getInt(4);
            returnValue.TimeLogic = (cursor.isNull(5)) ? -1 : cursor.getInt(5);
            returnValue.TimeDefault = (cursor.isNull(6)) ? "" : cursor.getString(6);
            returnValue.SigReq = (cursor.isNull(7)) ? -1 : cursor.getInt(7);
            returnValue.AllowMemo = (cursor.isNull(8)) ? -1 : cursor.getInt(8);
            returnValue.ApproveReq = (cursor.isNull(9)) ? -1 : cursor.getInt(9);
            returnValue.Reviewable = (cursor.isNull(10)) ? -1 : cursor.getInt(10);
            returnValue.EmployeeButton = (cursor.isNull(11)) ? -1 : cursor.getInt(11);
            returnValue.JobButton = (cursor.isNull(12)) ? -1 : cursor.getInt(12);
            returnValue.MultiSelect = (cursor.isNull(13)) ? -1 : cursor.getInt(13);
            returnValue.TimeInterval = (cursor.isNull(14)) ? -1 : cursor.getInt(14);
            returnValue.TimeAutoTrack = (cursor.isNull(15)) ? -1 : cursor.getInt(15);
            returnValue.Visible = (cursor.isNull(16)) ? -1 : cursor.getInt(16);
            returnValue.Position = (cursor.isNull(17)) ? -1 : cursor.getInt(17);
            // cdtRecID is read with getFloat, so a stored 12 comes back as 12.0, and a NULL
            // becomes -1.0.
            returnValue.cdtRecID = (cursor.isNull(18)) ? -1 : cursor.getFloat(18);
            // The optional columns are looked up by name because the selects add them only when
            // the table has them. getColumnIndex gives -1 for a missing column, which skips the
            // assignment and leaves TypeData's own starting value for MaxDuration and
            // MandatoryMemo.
            int columnIndex = cursor.getColumnIndex("MaxDuration");
            if (columnIndex >= 0)
                returnValue.MaxDuration = cursor.isNull(columnIndex) ? -1 : cursor.getFloat(columnIndex);
            columnIndex = cursor.getColumnIndex("MandatoryMemo");
            if (columnIndex >= 0)
                returnValue.MandatoryMemo = cursor.isNull(columnIndex) ? -1 : cursor.getInt(columnIndex);
            // Unlike the two fields above, BatchMode is set to -1 before the lookup. Queries that
            // never select it, such as GetTypeDataByName, therefore yield -1. GetTypeById selects
            // it when present, so a stored 1 there yields 1.
            returnValue.BatchMode = -1;
            columnIndex = cursor.getColumnIndex("BatchMode");
            if (columnIndex >= 0)
                returnValue.BatchMode = cursor.isNull(columnIndex) ? -1 : cursor.getInt(columnIndex);

            return returnValue;
        }
    }

    /**
     * Returns a live cursor over the visible types, in ascending Position order, or null on
     * failure; the caller must close it. The _id alias is the column name Android's CursorAdapter
     * requires. This cursor never carries BatchMode.
     */
    public Cursor GetVisibleTypes()
    {
        String selectStatement = "";

        selectStatement += "SELECT TypeID as _id, "; //0
        selectStatement += "TypeName, ";  //1
        selectStatement += "AllowPost, "; //2
        selectStatement += "AllowPrint, "; //3
        selectStatement += "ReportLabelID, "; //4
        selectStatement += "TimeLogic, "; //5
        selectStatement += "TimeDefault, "; //6
        selectStatement += "SigReq, "; //7
        selectStatement += "AllowMemo, "; //8
        selectStatement += "ApproveReq, "; //9
        selectStatement += "Reviewable, "; //10
        selectStatement += "EmployeeButton,"; //11
        selectStatement += "JobButton, "; //12
        selectStatement += "MultiSelect, ";	 //13
        selectStatement += "TimeInterval, "; //14
        selectStatement += "TimeAutoTrack, "; //15
        selectStatement += "Visible, "; //16
        selectStatement += "Position, ";  //17
        selectStatement += "cdtRecID "; //18
        // Each optional column is added only when DbUtil reports it exists, so the statement still
        // runs against a Types table without it. Each one starts with its own comma after cdtRecID
        // and lands after column 18, which leaves the positional reads in GetTypeDataFromDb
        // unchanged.
        if (DbUtil.columnExistsInTable("Types", "MaxDuration"))
            selectStatement += ", MaxDuration ";
        if (DbUtil.columnExistsInTable("Types", "MandatoryMemo"))
            selectStatement += ", MandatoryMemo ";
        // Rows that share a Position value have no set order among themselves.
        selectStatement += "FROM Types WHERE Visible = 1 ORDER BY Position ASC";

        try
        {
            return PTSingleton.getDatabase().rawQuery(selectStatement, new String[]{});
        }
        catch (Exception e)
        {
            // Logs the message with this object's toString() as the source. Callers get null and
            // must check for it before use.
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Returns a live cursor over every type, hidden ones included, or null on failure. There is no
     * ORDER BY, so rows come in whatever order SQLite produces.
     */
    public Cursor GetAllTypes()
    {
        String selectStatement = "";

        selectStatement += "SELECT TypeID AS _ID, "; //0
        selectStatement += "TypeName, ";  //1
        selectStatement += "AllowPost, "; //2
        selectStatement += "AllowPrint, "; //3
        selectStatement += "ReportLabelID, "; //4
        selectStatement += "TimeLogic, "; //5
        selectStatement += "TimeDefault, "; //6
        selectStatement += "SigReq, "; //7
        selectStatement += "AllowMemo, "; //8
        selectStatement += "ApproveReq, "; //9
        selectStatement += "Reviewable, "; //10
        selectStatement += "EmployeeButton,"; //11
        selectStatement += "JobButton, "; //12
        selectStatement += "MultiSelect, ";	 //13
        selectStatement += "TimeInterval, "; //14
        selectStatement += "TimeAutoTrack, "; //15
        selectStatement += "Visible, "; //16
        selectStatement += "Position, ";  //17
        selectStatement += "cdtRecID "; //18
        if (DbUtil.columnExistsInTable("Types", "MaxDuration"))
            selectStatement += ", MaxDuration ";
        if (DbUtil.columnExistsInTable("Types", "MandatoryMemo"))
            selectStatement += ", MandatoryMemo ";
        selectStatement += "FROM Types";

        try
        {
            return PTSingleton.getDatabase().rawQuery(selectStatement, null);
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Runs two queries. The first finds visible types with a matching security function and
     * TimeLogic other than 7. The loop keeps the TypeIDs the current user is permitted. The second
     * query returns those types as a new cursor ordered by Position. The result is null when the
     * first query finds no rows or anything throws.
     */
    public Cursor GetTypesForUser()
    {
        String itemsStatement = "";
        // Column 19 (FunctionSec) exists only in this first query and feeds the permission check.
        // The join condition sits in the WHERE clause: Types.TypeName = SecTable.FunctionName.
        itemsStatement += "SELECT DISTINCT Types.TypeID as _id, "; //0
        itemsStatement += "Types.TypeName, ";  //1
        itemsStatement += "Types.AllowPost, "; //2
        itemsStatement += "Types.AllowPrint, "; //3
        itemsStatement += "Types.ReportLabelID, "; //4
        itemsStatement += "Types.TimeLogic, "; //5
        itemsStatement += "Types.TimeDefault, "; //6
        itemsStatement += "Types.SigReq, "; //7
        itemsStatement += "Types.AllowMemo, "; //8
        itemsStatement += "Types.ApproveReq, "; //9
        itemsStatement += "Types.Reviewable, "; //10
        itemsStatement += "Types.EmployeeButton,"; //11
        itemsStatement += "Types.JobButton, "; //12
        itemsStatement += "Types.MultiSelect, ";	 //13
        itemsStatement += "Types.TimeInterval, "; //14
        itemsStatement += "Types.TimeAutoTrack, "; //15
        itemsStatement += "Types.Visible, "; //16
        itemsStatement += "Types.Position, ";  //17
        itemsStatement += "Types.cdtRecID, ";  //18
        itemsStatement += "SecTable.FunctionSec ";  //19
        itemsStatement += "FROM Types INNER JOIN (SELECT DISTINCT FunctionName, FunctionSec FROM tblSecurity) AS SecTable ";
        itemsStatement += "WHERE Types.Visible = 1 AND Types.TypeName = SecTable.FunctionName AND Types.TimeLogic != 7 ";
        itemsStatement += "ORDER BY Types.Position ASC ";

        // This second statement adds BatchMode when the column exists. It ends with an open "IN("
        // that the loop fills with permitted TypeIDs and that the return line closes.
        String selectStatement = "SELECT DISTINCT ";

        selectStatement += "TypeID as _id, "; //0
        selectStatement += "TypeName, ";  //1
        selectStatement += "AllowPost, "; //2
        selectStatement += "AllowPrint, "; //3
        selectStatement += "ReportLabelID, "; //4
        selectStatement += "TimeLogic, "; //5
        selectStatement += "TimeDefault, "; //6
        selectStatement += "SigReq, "; //7
        selectStatement += "AllowMemo, "; //8
        selectStatement += "ApproveReq, "; //9
        selectStatement += "Reviewable, "; //10
        selectStatement += "EmployeeButton,"; //11
        selectStatement += "JobButton, "; //12
        selectStatement += "MultiSelect, ";	 //13
        selectStatement += "TimeInterval, "; //14
        selectStatement += "TimeAutoTrack, "; //15
        selectStatement += "Visible, "; //16
        selectStatement += "Position, ";  //17
        selectStatement += "cdtRecID "; //18
        if (DbUtil.columnExistsInTable("Types", "MaxDuration"))
            selectStatement += ", MaxDuration ";
        if (DbUtil.columnExistsInTable("Types", "MandatoryMemo"))
            selectStatement += ", MandatoryMemo ";
        if (DbUtil.columnExistsInTable("Types", "BatchMode"))
            selectStatement += ", BatchMode ";
        selectStatement += "FROM Types WHERE TypeID IN(";

        Cursor cs = null;
        try
        {
            SQLiteDatabase db = PTSingleton.getDatabase();
            cs = db.rawQuery(itemsStatement, new String[]{});
            // With no rows from the first query, control skips to return null and the second query
            // never runs.
            if (cs.moveToFirst())
            {
                boolean appended = false;
                // Each row is visited once: the count bounds the loop, and the break stops it as
                // soon as moveToNext reports no further row.
                for (int i = 0; i < cs.getCount(); i++)
                {
                    cs.getString(0);
                    cs.getString(1);

                    // Only rows whose FunctionSec passes checkPermission for the current user's
                    // SecID add their TypeID. A type name paired with two different FunctionSec
                    // values yields two rows, so its ID can be added twice; the IN test is
                    // unaffected by the repeat.
                    if (PTSecurity.checkPermission(PTSingleton.getInstance().currentUser.SecID, cs.getString(19)))
                    {
                        // The appended flag puts ", " before every ID except the first. For IDs 4,
                        // 7 and 9 with 7 denied, the statement ends "IN(4, 9) ORDER BY Position
                        // ASC".
                        if (!appended)
                        {
                            selectStatement += cs.getInt(0);
                            appended = true;
                        }
                        else
                            selectStatement += ", " + cs.getInt(0);
                    }
                    if (!cs.moveToNext())
                        break;
                }
                // The cursor returned here is new and belongs to the caller. The finally block
                // closes only cs, the cursor from the first query.
                return db.rawQuery(selectStatement + ") ORDER BY Position ASC", new String[]{});
            }
            return null;
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            return null;
        }
        finally
        {
            // The finally block runs after the return expression has produced the second cursor,
            // so closing cs does not affect what the caller receives.
            if (cs != null)
                cs.close();
        }
    }

    /**
     * Collects the names of visible TimeLogic 3 types the current user may use, as one
     * comma-separated string. There are three outcomes: "NONE" when the query finds no rows or
     * throws, "" when rows exist but none pass the permission check, and otherwise the names.
     */
    public String GetClockInTypesForUser()
    {
        String selectStatement = "SELECT DISTINCT Types.TypeID as _id, "; //0
        selectStatement += "Types.TypeName, ";  //1
        selectStatement += "Types.AllowPost, "; //2
        selectStatement += "Types.AllowPrint, "; //3
        selectStatement += "Types.ReportLabelID, "; //4
        selectStatement += "Types.TimeLogic, "; //5
        selectStatement += "Types.TimeDefault, "; //6
        selectStatement += "Types.SigReq, "; //7
        selectStatement += "Types.AllowMemo, "; //8
        selectStatement += "Types.ApproveReq, "; //9
        selectStatement += "Types.Reviewable, "; //10
        selectStatement += "Types.EmployeeButton,"; //11
        selectStatement += "Types.JobButton, "; //12
        selectStatement += "Types.MultiSelect, ";	 //13
        selectStatement += "Types.TimeInterval, "; //14
        selectStatement += "Types.TimeAutoTrack, "; //15
        selectStatement += "Types.Visible, "; //16
        selectStatement += "Types.Position, ";  //17
        selectStatement += "Types.cdtRecID, ";  //18
        selectStatement += "SecTable.FunctionSec ";  //19
        selectStatement += "FROM Types INNER JOIN (SELECT DISTINCT FunctionName, FunctionSec FROM tblSecurity) AS SecTable ";
        selectStatement += "WHERE Types.Visible = 1 AND Types.TypeName = SecTable.FunctionName AND Types.TimeLogic = 3 ";
        selectStatement += "ORDER BY Types.Position ASC ";

        Cursor cs = null;
        String typesString = "";
        try
        {
            SQLiteDatabase db = PTSingleton.getDatabase();
            cs = db.rawQuery(selectStatement, new String[]{});
            if (cs.moveToFirst())
            {
                boolean appended = false;
                for (int i = 0; i < cs.getCount(); i++)
                {
                    if (PTSecurity.checkPermission(PTSingleton.getInstance().currentUser.SecID, cs.getString(19)))
                    {
                        if (!appended)
                        {
                            // sqlEscapeString wraps each name in single quotes and doubles any
                            // quote inside it, so it's becomes 'it''s'. Two permitted names give
                            // "'Alpha', 'Beta'".
                            typesString += DatabaseUtils.sqlEscapeString(cs.getString(1));
                            appended = true;
                        }
                        else
                            typesString += ", " + DatabaseUtils.sqlEscapeString(cs.getString(1));
                    }
                    if (!cs.moveToNext())
                        break;
                }
            }
            else
            {
                // "NONE" marks an empty query result, as distinct from the "" left when every row
                // is denied.
                typesString = "NONE";
            }
            // On the normal path the cursor is closed here. The catch block closes it only when it
            // was opened and is still open.
            cs.close();
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            if(cs != null && !cs.isClosed())
                    cs.close();
                // Any exception discards what was built so far and yields "NONE".
                typesString = "NONE";
        }
        return typesString;
    }


    /**
     * Same steps and the same three outcomes as GetClockInTypesForUser, but for visible types with
     * TimeLogic 4.
     */
    public String GetClockOutTypesForUser()
    {
        String selectStatement = "SELECT DISTINCT Types.TypeID as _id, "; //0
        selectStatement += "Types.TypeName, ";  //1
        selectStatement += "Types.AllowPost, "; //2
        selectStatement += "Types.AllowPrint, "; //3
        selectStatement += "Types.ReportLabelID, "; //4
        selectStatement += "Types.TimeLogic, "; //5
        selectStatement += "Types.TimeDefault, "; //6
        selectStatement += "Types.SigReq, "; //7
        selectStatement += "Types.AllowMemo, "; //8
        selectStatement += "Types.ApproveReq, "; //9
        selectStatement += "Types.Reviewable, "; //10
        selectStatement += "Types.EmployeeButton,"; //11
        selectStatement += "Types.JobButton, "; //12
        selectStatement += "Types.MultiSelect, ";	 //13
        selectStatement += "Types.TimeInterval, "; //14
        selectStatement += "Types.TimeAutoTrack, "; //15
        selectStatement += "Types.Visible, "; //16
        selectStatement += "Types.Position, ";  //17
        selectStatement += "Types.cdtRecID, ";  //18
        selectStatement += "SecTable.FunctionSec ";  //19
        selectStatement += "FROM Types INNER JOIN (SELECT DISTINCT FunctionName, FunctionSec FROM tblSecurity) AS SecTable ";
        selectStatement += "WHERE Types.Visible = 1 AND Types.TypeName = SecTable.FunctionName AND Types.TimeLogic = 4 ";
        selectStatement += "ORDER BY Types.Position ASC ";

        Cursor cs = null;
        String typesString = "";
        try
        {
            SQLiteDatabase db = PTSingleton.getDatabase();
            cs = db.rawQuery(selectStatement, new String[]{});
            if (cs.moveToFirst())
            {
                boolean appended = false;
                for (int i = 0; i < cs.getCount(); i++)
                {
                    // Only rows whose FunctionSec passes for the current user's SecID add their
                    // quoted name; the first name needs no leading ", ".
                    if (PTSecurity.checkPermission(PTSingleton.getInstance().currentUser.SecID, cs.getString(19)))
                    {
                        if (!appended)
                        {
                            typesString += DatabaseUtils.sqlEscapeString(cs.getString(1));
                            appended = true;
                        }
                        else
                            typesString += ", " + DatabaseUtils.sqlEscapeString(cs.getString(1));
                    }
                    if (!cs.moveToNext())
                        break;
                }
            }
            else
            {
                typesString = "NONE";
            }
            cs.close();
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            if(cs != null && !cs.isClosed())
                cs.close();
            typesString = "NONE";
        }
        return typesString;
    }

    /**
     * Same steps and the same three outcomes as GetClockInTypesForUser, but for visible types with
     * TimeLogic 6.
     */
    public String GetBreakTypesForUser()
    {
        String selectStatement = "SELECT DISTINCT Types.TypeID as _id, "; //0
        selectStatement += "Types.TypeName, ";  //1
        selectStatement += "Types.AllowPost, "; //2
        selectStatement += "Types.AllowPrint, "; //3
        selectStatement += "Types.ReportLabelID, "; //4
        selectStatement += "Types.TimeLogic, "; //5
        selectStatement += "Types.TimeDefault, "; //6
        selectStatement += "Types.SigReq, "; //7
        selectStatement += "Types.AllowMemo, "; //8
        selectStatement += "Types.ApproveReq, "; //9
        selectStatement += "Types.Reviewable, "; //10
        selectStatement += "Types.EmployeeButton,"; //11
        selectStatement += "Types.JobButton, "; //12
        selectStatement += "Types.MultiSelect, ";	 //13
        selectStatement += "Types.TimeInterval, "; //14
        selectStatement += "Types.TimeAutoTrack, "; //15
        selectStatement += "Types.Visible, "; //16
        selectStatement += "Types.Position, ";  //17
        selectStatement += "Types.cdtRecID, ";  //18
        selectStatement += "SecTable.FunctionSec ";  //19
        selectStatement += "FROM Types INNER JOIN (SELECT DISTINCT FunctionName, FunctionSec FROM tblSecurity) AS SecTable ";
        selectStatement += "WHERE Types.Visible = 1 AND Types.TypeName = SecTable.FunctionName AND Types.TimeLogic = 6 ";
        selectStatement += "ORDER BY Types.Position ASC ";

        Cursor cs = null;
        String typesString = "";
        try
        {
            SQLiteDatabase db = PTSingleton.getDatabase();
            cs = db.rawQuery(selectStatement, new String[]{});
            if (cs.moveToFirst())
            {
                boolean appended = false;
                for (int i = 0; i < cs.getCount(); i++)
                {
                    // Same per-row permission filter as above; each quoted name is joined with ",
                    // ".
                    if (PTSecurity.checkPermission(PTSingleton.getInstance().currentUser.SecID, cs.getString(19)))
                    {
                        if (!appended)
                        {
                            typesString += DatabaseUtils.sqlEscapeString(cs.getString(1));
                            appended = true;
                        }
                        else
                            typesString += ", " + DatabaseUtils.sqlEscapeString(cs.getString(1));
                    }
                    if (!cs.moveToNext())
                        break;
                }
            }
            else
            {
                typesString = "NONE";
            }
            cs.close();
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            if(cs != null && !cs.isClosed())
                cs.close();
            typesString = "NONE";
        }
        return typesString;
    }
    
    /**
     * Returns a live cursor over the visible types whose TypeName equals typeName exactly, or null
     * on failure; the caller must close it. The name is bound to the ? placeholder, so quotes in
     * it need no escaping. A null typeName becomes the text "null" through String.valueOf. Several
     * rows with the same name all appear in the cursor.
     */
    public Cursor GetTypeByName(String typeName)
    {
        String selectStatement = "";

        selectStatement += "SELECT TypeID as _id, "; //0
        selectStatement += "TypeName, ";  //1
        selectStatement += "AllowPost, "; //2
        selectStatement += "AllowPrint, "; //3
        selectStatement += "ReportLabelID, "; //4
        selectStatement += "TimeLogic, "; //5
        selectStatement += "TimeDefault, "; //6
        selectStatement += "SigReq, "; //7
        selectStatement += "AllowMemo, "; //8
        selectStatement += "ApproveReq, "; //9
        selectStatement += "Reviewable, "; //10
        selectStatement += "EmployeeButton,"; //11
        selectStatement += "JobButton, "; //12
        selectStatement += "MultiSelect, ";	 //13
        selectStatement += "TimeInterval, "; //14
        selectStatement += "TimeAutoTrack, "; //15
        selectStatement += "Visible, "; //16
        selectStatement += "Position, ";  //17
        selectStatement += "cdtRecID "; //18
        if (DbUtil.columnExistsInTable("Types", "MaxDuration"))
            selectStatement += ", MaxDuration ";
        if (DbUtil.columnExistsInTable("Types", "MandatoryMemo"))
            selectStatement += ", MandatoryMemo ";
        selectStatement += "FROM Types WHERE Visible = 1 AND TypeName = ?";

        try
        {
            return PTSingleton.getDatabase().rawQuery(selectStatement, new String[]{String.valueOf(typeName)});
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Runs the same query as GetTypeByName and maps only the first matching row. It returns null
     * when nothing matches or the query fails. BatchMode is never selected here, so the returned
     * TypeData always has BatchMode -1.
     */
    public TypeData GetTypeDataByName(String typeName)
    {
        String selectStatement = "";

        selectStatement += "SELECT TypeID as _id, "; //0
        selectStatement += "TypeName, ";  //1
        selectStatement += "AllowPost, "; //2
        selectStatement += "AllowPrint, "; //3
        selectStatement += "ReportLabelID, "; //4
        selectStatement += "TimeLogic, "; //5
        selectStatement += "TimeDefault, "; //6
        selectStatement += "SigReq, "; //7
        selectStatement += "AllowMemo, "; //8
        selectStatement += "ApproveReq, "; //9
        selectStatement += "Reviewable, "; //10
        selectStatement += "EmployeeButton,"; //11
        selectStatement += "JobButton, "; //12
        selectStatement += "MultiSelect, ";	 //13
        selectStatement += "TimeInterval, "; //14
        selectStatement += "TimeAutoTrack, "; //15
        selectStatement += "Visible, "; //16
        selectStatement += "Position, ";  //17
        selectStatement += "cdtRecID "; //18
        if (DbUtil.columnExistsInTable("Types", "MaxDuration"))
            selectStatement += ", MaxDuration ";
        if (DbUtil.columnExistsInTable("Types", "MandatoryMemo"))
            selectStatement += ", MandatoryMemo ";
        selectStatement += "FROM Types WHERE Visible = 1 AND TypeName = ?";

        try
        {
            Cursor cs = PTSingleton.getDatabase().rawQuery(selectStatement, new String[]{String.valueOf(typeName)});
            // moveToFirst both tests for a match and positions the cursor for GetTypeDataFromDb;
            // any later rows with the same name are ignored.
            if (cs.moveToFirst())
            {
                TypeData typeData = GetTypeDataFromDb(cs);

                cs.close();
                return typeData;
            } else
            {
                cs.close();
                return null;
            }
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Fetches one visible type by ID as a TypeData, or null when it is missing, hidden or the
     * query fails. This query is the only one that selects BatchMode without a join. The int is
     * written straight into the text, so a typeId of 5 gives "... AND TypeID = 5".
     */
    public TypeData GetTypeById(int typeId){

        String selectStatement = "";

        selectStatement += "SELECT TypeID as _id, "; //0
        selectStatement += "TypeName, ";  //1
        selectStatement += "AllowPost, "; //2
        selectStatement += "AllowPrint, "; //3
        selectStatement += "ReportLabelID, "; //4
        selectStatement += "TimeLogic, "; //5
        selectStatement += "TimeDefault, "; //6
        selectStatement += "SigReq, "; //7
        selectStatement += "AllowMemo, "; //8
        selectStatement += "ApproveReq, "; //9
        selectStatement += "Reviewable, "; //10
        selectStatement += "EmployeeButton,"; //11
        selectStatement += "JobButton, "; //12
        selectStatement += "MultiSelect, ";	 //13
        selectStatement += "TimeInterval, "; //14
        selectStatement += "TimeAutoTrack, "; //15
        selectStatement += "Visible, "; //16
        selectStatement += "Position, ";  //17
        selectStatement += "cdtRecID "; //18
        if (DbUtil.columnExistsInTable("Types", "MaxDuration"))
            selectStatement += ", MaxDuration ";
        if (DbUtil.columnExistsInTable("Types", "MandatoryMemo"))
            selectStatement += ", MandatoryMemo ";
        if (DbUtil.columnExistsInTable("Types", "BatchMode"))
            selectStatement += ", BatchMode ";
        selectStatement += "FROM Types WHERE Visible = 1 AND TypeID = " + typeId;
        Cursor cs = null;
        try
        {
            cs = PTSingleton.getDatabase().rawQuery(selectStatement, new String[]{});
            if (cs.moveToFirst())
            {
                TypeData typeData = GetTypeDataFromDb(cs);
                cs.close();
                return typeData;
            } else
            {
                cs.close();
                return null;
            }
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            // Closes the cursor when the exception came after the query had opened it.
            if(cs != null && !cs.isClosed())
                cs.close();
            return null;
        }
    }

    /**
     * Returns true when Types holds at least two rows, visible or not, whose trimmed name matches
     * '1 Labor' or 'End of Day'. With no wildcards, LIKE acts as an equality test that SQLite by
     * default makes case-insensitive for ASCII letters. Rows are counted, not distinct names, so
     * two rows both named 'End of Day' also give true.
     */
    public boolean isHunter(){
        String selectStatement = "";

        selectStatement += "SELECT TypeID as _id, "; //0
        selectStatement += "TypeName, ";  //1
        selectStatement += "AllowPost, "; //2
        selectStatement += "AllowPrint, "; //3
        selectStatement += "ReportLabelID, "; //4
        selectStatement += "TimeLogic, "; //5
        selectStatement += "TimeDefault, "; //6
        selectStatement += "SigReq, "; //7
        selectStatement += "AllowMemo, "; //8
        selectStatement += "ApproveReq, "; //9
        selectStatement += "Reviewable, "; //10
        selectStatement += "EmployeeButton,"; //11
        selectStatement += "JobButton, "; //12
        selectStatement += "MultiSelect, ";	 //13
        selectStatement += "TimeInterval, "; //14
        selectStatement += "TimeAutoTrack, "; //15
        selectStatement += "Visible, "; //16
        selectStatement += "Position, ";  //17
        selectStatement += "cdtRecID "; //18
        selectStatement += "FROM Types WHERE trim(TypeName) LIKE '1 Labor' OR trim(TypeName) LIKE 'End of Day'";

        try
        {
            Cursor cs = PTSingleton.getDatabase().rawQuery(selectStatement, new String[]{});
            // This guard runs before moveToFirst, so a null cursor gives false rather than an
            // exception.
            if (cs == null)
            {
                return false;
            } else if(cs.moveToFirst()){
                // getCount covers every matching row. One match gives false; two or more give
                // true.
                if(cs.getCount() >= 2)
                {
                    cs.close();
                    return true;
                }
                else
                {
                    cs.close();
                    return false;
                }
            }
            else
            {
                cs.close();
                return false;
            }

        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            return false;
        }
    }

    /**
     * Counts the joined Types and TypesButtons rows for TimeLogic 6 with Active = 1 and Visible =
     * 1 whose FunctionSec the current user passes. A type with two matching button rows counts
     * twice. Returns 0 when nothing matches, and on error returns whatever count was reached.
     */
    public int getSizeOfBreakTypesForUser()
    {
        Cursor cs = null;
        int size = 0;
        try
        {
            SQLiteDatabase db = PTSingleton.getDatabase();
            // The tblSecurity subquery has no alias and no ON clause; the WHERE condition
            // Types.TypeName = FunctionName links it. SELECT * means columns are found by name
            // below, not by position.
            String breakTypeSql = "SELECT * FROM Types INNER JOIN TypesButtons ON Types.TypeID = TypesButtons.TypeID " +
                    "INNER JOIN (SELECT DISTINCT FunctionName, FunctionSec FROM tblSecurity) " +
                    "WHERE TimeLogic = 6 AND Active = 1 AND Visible = 1 AND Types.TypeName = FunctionName";
            cs = db.rawQuery(breakTypeSql, new String[]{});
            if(cs.moveToFirst())
            {
                // The update clause advances the cursor, and the count bound stops the loop after
                // the last row.
                for(int i = 0; i < cs.getCount(); i++, cs.moveToNext())
                {
                    String secCode = cs.getString(cs.getColumnIndex("FunctionSec"));
                    if(PTSecurity.checkPermission(PTSingleton.getInstance().currentUser.SecID, secCode))
                    {
                        size++;
                    }
                }
            }
            cs.close();
        } catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
        }
        // On success the cursor is already closed. This check closes it only when an exception
        // skipped the close inside the try block.
        if(cs != null && !cs.isClosed())
            cs.close();
        return size;
    }

    /**
     * Returns the TypeNames of permitted TimeLogic 6 types whose joined button row has Caption
     * 'Time'. There is one entry per matching button row, so a name can repeat. The list is empty
     * when nothing matches or the query fails.
     */
    public List<String> getBreakTypesTimeButtonForUser(){
        List<String> breakTypeList = new ArrayList<>();
        Cursor cs = null;
        try
        {
            SQLiteDatabase db = PTSingleton.getDatabase();
            String breakTypeSql = "SELECT * FROM Types INNER JOIN TypesButtons ON Types.TypeID = TypesButtons.TypeID " +
                    "INNER JOIN (SELECT DISTINCT FunctionName, FunctionSec FROM tblSecurity) " +
                    "WHERE TimeLogic = 6 AND Active = 1 AND Visible = 1 AND Caption = 'Time' AND Types.TypeName = FunctionName";
            cs = db.rawQuery(breakTypeSql, new String[]{});
            if(cs.moveToFirst())
            {
                for(int i = 0; i < cs.getCount(); i++, cs.moveToNext())
                {
                    // The permission check uses the row's FunctionSec from the unnamed tblSecurity
                    // subquery, looked up by column name.
                    String secCode = cs.getString(cs.getColumnIndex("FunctionSec"));
                    if(PTSecurity.checkPermission(PTSingleton.getInstance().currentUser.SecID, secCode))
                    {
                        breakTypeList.add(cs.getString(cs.getColumnIndex("TypeName")));
                    }
                }
                cs.close();
            }
            cs.close();
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
        }
        if(cs != null && !cs.isClosed())
            cs.close();
        return breakTypeList;
    }

    /**
     * Same as getBreakTypesTimeButtonForUser, but keeps button rows whose Caption is not 'Time'. A
     * NULL Caption makes the != test NULL, so such rows appear in neither list.
     */
    public List<String> getBreakTypesWithoutTimeButtonForUser(){
        List<String> breakTypeList = new ArrayList<>();
        Cursor cs = null;
        try
        {
            SQLiteDatabase db = PTSingleton.getDatabase();
            String breakTypeSql = "SELECT * FROM Types INNER JOIN TypesButtons ON Types.TypeID = TypesButtons.TypeID " +
                    "INNER JOIN (SELECT DISTINCT FunctionName, FunctionSec FROM tblSecurity) " +
                    "WHERE TimeLogic = 6 AND Active = 1 AND Visible = 1 AND Caption != 'Time' AND Types.TypeName = FunctionName";
            cs = db.rawQuery(breakTypeSql, new String[]{});
            if(cs.moveToFirst())
            {
                for(int i = 0; i < cs.getCount(); i++, cs.moveToNext())
                {
                    String secCode = cs.getString(cs.getColumnIndex("FunctionSec"));
                    if(PTSecurity.checkPermission(PTSingleton.getInstance().currentUser.SecID, secCode))
                    {
                        breakTypeList.add(cs.getString(cs.getColumnIndex("TypeName")));
                    }
                }
                cs.close();
            }
            if(!cs.isClosed())
                cs.close();
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
        }
        if(cs != null && !cs.isClosed())
            cs.close();
        return breakTypeList;
    }
    
    /**
     * Builds an OR chain of TransType tests over the distinct type names with TimeLogic 1 or 5 and
     * employeebutton above 0. Names A and B give " TransType = 'A' OR  TransType = 'B'". Returns
     * null when no row matches or the query fails. The chain has no parentheses, so a caller
     * joining it with AND must add them, because AND binds tighter than OR.
     */
    public String getColumnNamesOf1And5TimeLogic(){
        try
        {
            SQLiteDatabase db = PTSingleton.getDatabase();
            String sql = "select distinct typeName from Types where (timelogic = 1 or timelogic = 5) and employeebutton > 0";
            Cursor c1;
            c1 = db.rawQuery(sql, new String[]{});
            if(c1 == null){
                return null;
            }
            if(c1.moveToFirst()){
                StringBuilder typeNames = new StringBuilder();
                int size = c1.getCount();
                for(int i = 0; i < size; i++){
                    typeNames.append(" TransType = '").append(c1.getString(c1.getColumnIndex("TypeName"))).append("'");
                    // " OR " goes only between terms, never after the last one.
                    if(i != size - 1)
                        typeNames.append(" OR ");
                    c1.moveToNext();
                }
                c1.close();
                return typeNames.toString();
            } else {
                c1.close();
                return null;
            }
        } catch (Exception e){
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Same OR chain as getColumnNamesOf1And5TimeLogic, built from types with TimeLogic 3 or 4 and
     * employeebutton above 0, with no surrounding parentheses; null when nothing matches.
     */
    public String getColumnNamesOf3And4TimeLogic(){
        try
        {
            SQLiteDatabase db = PTSingleton.getDatabase();
            String sql = "select distinct typeName from Types where (timelogic = 3 or timelogic = 4) and employeebutton > 0";
            Cursor c1;
            c1 = db.rawQuery(sql, new String[]{});
            if(c1 == null){
                return null;
            }
            if(c1.moveToFirst()){
                StringBuilder typeNames = new StringBuilder();
                int size = c1.getCount();
                for(int i = 0; i < size; i++){
                    typeNames.append(" TransType = '").append(c1.getString(c1.getColumnIndex("TypeName"))).append("'");
                    if(i != size - 1)
                        typeNames.append(" OR ");
                    c1.moveToNext();
                }
                c1.close();
                return typeNames.toString();
            } else {
                c1.close();
                return null;
            }
        } catch (Exception e){
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Builds the OR chain for types with TimeLogic 2, 9, 10 or 12 and employeebutton above 0,
     * wrapped in parentheses. Names A and B give "( TransType = 'A' OR  TransType = 'B' ) ".
     * Returns null when no row matches or the query fails.
     */
    public String getColumnNamesOf2910And11TimeLogic(){
        try
        {
            SQLiteDatabase db = PTSingleton.getDatabase();
            String sql = "select distinct typeName from Types where (timelogic = 2 or timelogic = 9 or timelogic = 10 or timelogic = 12) and employeebutton > 0";
            Cursor c1;
            c1 = db.rawQuery(sql, new String[]{});
            if(c1 == null){
                return null;
            }
            if(c1.moveToFirst()){
                StringBuilder typeNames = new StringBuilder();
                int size = c1.getCount();
                for(int i = 0; i < size; i++){
                    // The opening parenthesis is added on the first pass and the closing one on
                    // the last. With a single name both land in the same pass, giving "( TransType
                    // = 'A' ) ".
                    if(i == 0)
                        typeNames.append("(");
                    typeNames.append(" TransType = '").append(c1.getString(c1.getColumnIndex("TypeName"))).append("'");
                    if(i != size - 1)
                        typeNames.append(" OR ");
                    if(i == size - 1)
                        typeNames.append(" ) ");
                    c1.moveToNext();
                }
                c1.close();
                return typeNames.toString();
            } else {
                c1.close();
                return null;
            }
        } catch (Exception e){
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Builds the same parenthesised OR chain from types with TimeLogic 6 and employeebutton above
     * 0; null when nothing matches or the query fails.
     */
    public String getColumnNamesOf6TimeLogic(){
        try
        {
            SQLiteDatabase db = PTSingleton.getDatabase();
            String sql = "select distinct typeName from Types where timelogic = 6 and employeebutton > 0";
            Cursor c1;
            c1 = db.rawQuery(sql, new String[]{});
            if(c1 == null){
                return null;
            }
            if(c1.moveToFirst()){
                StringBuilder typeNames = new StringBuilder();
                int size = c1.getCount();
                for(int i = 0; i < size; i++){
                    // As in getColumnNamesOf2910And11TimeLogic, "(" is added on the first pass and
                    // " ) " on the last, so the fragment is safe to join with AND.
                    if(i == 0)
                        typeNames.append("(");
                    typeNames.append(" TransType = '").append(c1.getString(c1.getColumnIndex("TypeName"))).append("'");
                    if(i != size - 1)
                        typeNames.append(" OR ");
                    if(i == size - 1)
                        typeNames.append(" ) ");
                    c1.moveToNext();
                }
                c1.close();
                return typeNames.toString();
            } else {
                c1.close();
                return null;
            }
        } catch (Exception e){
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Set once by the constructor.
     */
    private Context _context;
    private static final String TAG = "DbTypes";
}
