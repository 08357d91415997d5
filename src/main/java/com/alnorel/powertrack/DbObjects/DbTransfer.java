/*
 * Reads and writes the Transfer table of the app's SQLite database, fetching the handle from
 * PTSingleton.getDatabase() inside each query method, and answers clock, allocation and report
 * questions with help from the Types, TypesButtons and Users tables. Each row's send state is a
 * TransferData.TransStatus ordinal stored in Transd, and the Update and Resubmit methods move the
 * current user's rows between those states. Times are stored as "yyyy-MM-dd kk:mm:ss" text,
 * compared with SQLite Datetime(), and parsed back with a locale taken from the static _context,
 * so an instance must be constructed before any parsing path runs. Caught exceptions are logged
 * and replaced by null, -1, 0, false or a partial list rather than rethrown.
 */
package com.alnorel.powertrack.DbObjects;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Log;

import com.alnorel.powertrack.BizObjects.JobData;
import com.alnorel.powertrack.BizObjects.Record;
import com.alnorel.powertrack.BizObjects.TransferData;
import com.alnorel.powertrack.BizObjects.TypeRecord;
import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.StartTimeModel;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * The static getTransferDataFromDb and setToMidnite can be called without an instance, though
 * getTransferDataFromDb still depends on _context having been set by a constructor.
 */
public class DbTransfer {
    private static final String TAG = "DbTransfer";

    /**
     * Static, so every instance shares it and the last constructor call wins. It supplies the
     * locale for every SimpleDateFormat here and the context for DbTypes in the break-button
     * check. Until some instance has been built it is null, and those paths throw
     * NullPointerException; inside getTransferDataFromDb that exception escapes, since only
     * ParseException is caught there.
     */
    private static Context _context;
    /**
     * Prefix added to the Log.d messages that the report methods write when their queries fail.
     */
    private static final String TAGG = "DDDDDDDDDDDDDDDDD ";

    /**
     * Replaces the shared static context for all instances, including ones created earlier.
     */
    public DbTransfer(Context context) {
        _context = context;
    }

    /**
     * Maps the row the cursor currently points at by column position, so the cursor must already
     * be on a row and its first 30 columns must follow the order built in GetTransferData:
     * RecordID, UserID, TransType, the Field1 to Field6 Data/Display pairs, StartTime, EndTime,
     * Duration, DateTimeStamp, Transd, DuplicateOK, Signature, the Field7 to Field9 pairs,
     * Submitted, cdtRecID. The joined queries that place UserName third shift every later column
     * and do not fit this layout. A null cursor gives null.
     */
    public static TransferData getTransferDataFromDb(Cursor itemCursor) {
        if (itemCursor == null) return null;
        TransferData data = new TransferData();
        try {
            // Built on each call with the application's configured locale and the same pattern
            // string the writers use for StartTime, EndTime and DateTimeStamp.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", _context.getApplicationContext().getResources().getConfiguration().locale);
            // Null text columns become "" and null numeric columns (Transd, DuplicateOK,
            // Submitted, cdtRecID) become -1, so callers test for an empty string or a negative
            // value instead of null.
            data.RecordID = itemCursor.isNull(0) ? "" : itemCursor.getString(0);
            data.UserID = itemCursor.isNull(1) ? "" : itemCursor.getString(1);
            data.TransType = itemCursor.isNull(2) ? "" : itemCursor.getString(2);
            data.Field1Data = itemCursor.isNull(3) ? "" : itemCursor.getString(3);
            data.Field1Display = itemCursor.isNull(4) ? "" : itemCursor.getString(4);
            data.Field2Data = itemCursor.isNull(5) ? "" : itemCursor.getString(5);
            data.Field2Display = itemCursor.isNull(6) ? "" : itemCursor.getString(6);
            data.Field3Data = itemCursor.isNull(7) ? "" : itemCursor.getString(7);
            data.Field3Display = itemCursor.isNull(8) ? "" : itemCursor.getString(8);
            data.Field4Data = itemCursor.isNull(9) ? "" : itemCursor.getString(9);
            data.Field4Display = itemCursor.isNull(10) ? "" : itemCursor.getString(10);
            data.Field5Data = itemCursor.isNull(11) ? "" : itemCursor.getString(11);
            data.Field5Display = itemCursor.isNull(12) ? "" : itemCursor.getString(12);
            data.Field6Data = itemCursor.isNull(13) ? "" : itemCursor.getString(13);
            data.Field6Display = itemCursor.isNull(14) ? "" : itemCursor.getString(14);
            // The three timestamps are parsed without a null check. When one fails to parse, the
            // ParseException jumps to the catch, the fields after it keep whatever TransferData
            // starts with, and the partly filled object is still returned.
            data.StartTime = parser.parse(itemCursor.getString(15));
            data.EndTime = parser.parse(itemCursor.getString(16));
            data.Duration = itemCursor.isNull(17) ? "" : itemCursor.getString(17);
            data.DateTimeStamp = parser.parse(itemCursor.getString(18));
            // Transd holds a TransStatus ordinal, which the other methods compare against
            // TransStatus.ordinal().
            data.Transd = itemCursor.isNull(19) ? -1 : itemCursor.getInt(19);
            data.DuplicateOK = itemCursor.isNull(20) ? -1 : itemCursor.getInt(20);
            data.Signature = itemCursor.isNull(21) ? "" : itemCursor.getString(21);
            data.Field7Data = itemCursor.isNull(22) ? "" : itemCursor.getString(22);
            data.Field7Display = itemCursor.isNull(23) ? "" : itemCursor.getString(23);
            data.Field8Data = itemCursor.isNull(24) ? "" : itemCursor.getString(24);
            data.Field8Display = itemCursor.isNull(25) ? "" : itemCursor.getString(25);
            data.Field9Data = itemCursor.isNull(26) ? "" : itemCursor.getString(26);
            data.Field9Display = itemCursor.isNull(27) ? "" : itemCursor.getString(27);
            data.Submitted = itemCursor.isNull(28) ? -1 : itemCursor.getInt(28);
            // Read as a float; the insert and update methods write it back as an unquoted number.
            data.cdtRecID = itemCursor.isNull(29) ? -1 : itemCursor.getFloat(29);
        } catch (ParseException pe) {
            Logger.Write(pe.getMessage(), "getTransferDataFromDb", Logger.LogType.ERROR);
        }
        return data;
    }

    /**
     * Sets Transd to Confirmed for the row with this RecordID. The ordinal is concatenated because
     * it is an int constant, while the id is bound as a parameter. An unknown id updates nothing
     * and raises no error.
     */
    public void UpdateAsConfirmed(String RecId) {
        String strSQL = "UPDATE Transfer SET transd = " + TransferData.TransStatus.Confirmed.ordinal();
        strSQL += " WHERE RecordID = ?";

        try {
            PTSingleton.getDatabase().execSQL(strSQL, new Object[]{RecId});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    public void UpdateAsError(String RecId, String errorMessage) {
        // The column is ensured on every call because the UPDATE below names errorMessage and
        // would fail without it. With a null RecId nothing is updated, though the ALTER attempt
        // still runs.
        createErrorColumnIfNotExists();
        if (RecId != null) {
            String strSQL = "UPDATE Transfer SET Transd = " + TransferData.TransStatus.Error.ordinal();
            strSQL += ", errorMessage = ?";
            strSQL += " WHERE RecordID = ?";
            try {
                PTSingleton.getDatabase().execSQL(strSQL, new Object[]{errorMessage, RecId});
            } catch (Exception e) {
                Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            }
        }
    }

    /**
     * Adds errorMessage to Transfer. Once the column exists, SQLite rejects the ALTER with a
     * duplicate-column error, which is caught and printed, so the method can be called any number
     * of times and only the first successful call changes the schema. Every select here that lists
     * errorMessage fails and returns null until that has happened.
     */
    public void createErrorColumnIfNotExists() {
        try {
            String strSQL = "ALTER TABLE Transfer ADD COLUMN errorMessage nvarchar";
            PTSingleton.getDatabase().execSQL(strSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves every Unsent or Error row of the current user to Sent. transType is matched against
     * TransType. An empty transType removes that filter, and a null one throws before the query
     * runs.
     */
    public void UpdateAllUnsentAsSent(boolean limitToday, String transType) {
        // Both Unsent and Error rows move to Sent. The ordinals are concatenated, and only the
        // user and type values are bound.
        String strSQL = "UPDATE Transfer SET Transd = " + TransferData.TransStatus.Sent.ordinal();
        strSQL += " WHERE Transd IN(" + TransferData.TransStatus.Unsent.ordinal();
        strSQL += ", " + TransferData.TransStatus.Error.ordinal() + ") ";
        // Trimming both the column and the bound value lets ids that differ only in surrounding
        // spaces match. SQLite LIKE also ignores ASCII case and treats % and _ in the id as
        // wildcards.
        strSQL += "AND trim(UserID) LIKE ? ";
        List<Object> args = new ArrayList<Object>();
        // currentUser is read without a null check, so with no user set this throws
        // NullPointerException before the try block is reached.
        args.add(PTSingleton.getInstance().currentUser.UserID.trim());

        // Limits rows to today's local day by StartTime: from today's midnight, inclusive, to that
        // instant plus 24 hours, exclusive. At 15:40 the bounds are today 00:00:00 and tomorrow
        // 00:00:00, so a row started at 23:59:59 is kept and one started at tomorrow's 00:00:00 is
        // not.
        if (limitToday) {
            Date currentDate = setToMidnite(new Date());
            Date tomorrowDate = new Date();
            tomorrowDate.setTime(currentDate.getTime() + (1000 * 60 * 60 * 24));
            strSQL += " AND Datetime([StartTime]) >= ";
            strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", currentDate) + "') AND ";
            strSQL += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", tomorrowDate) + "') ";
        }

        if (transType.length() > 0) {
            strSQL += "AND trim(TransType) LIKE ?";
            args.add(transType);
        }

        // args holds the user id and, when given, the type, in the same order as their ? marks in
        // the statement.
        try {
            PTSingleton.getDatabase().execSQL(strSQL, args.toArray());
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Reverses UpdateAllUnsentAsSent for rows still in Sent: they go back to Unsent under the same
     * user, today and type filters. A row that was Error before being sent comes back as Unsent,
     * because Transd alone does not record which state it came from.
     */
    public void UpdateAllSendingAsUnSent(boolean limitToday, String transType) {
        String strSQL = "UPDATE Transfer SET Transd = " + TransferData.TransStatus.Unsent.ordinal();
        strSQL += " WHERE Transd IN(" + TransferData.TransStatus.Sent.ordinal();
        strSQL += ") ";
        strSQL += "AND trim(UserID) LIKE ? ";
        List<Object> args = new ArrayList<Object>();
        args.add(PTSingleton.getInstance().currentUser.UserID.trim());

        if (limitToday) {
            Date currentDate = setToMidnite(new Date());
            Date tomorrowDate = new Date();
            tomorrowDate.setTime(currentDate.getTime() + (1000 * 60 * 60 * 24));
            strSQL += " AND Datetime([StartTime]) >= ";
            strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", currentDate) + "') AND ";
            strSQL += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", tomorrowDate) + "') ";
        }

        // transType must be non-null here, or the call throws before the query runs; an empty
        // string drops the type filter.
        if (transType.length() > 0) {
            strSQL += "AND trim(TransType) LIKE ?";
            args.add(transType);
        }

        try {
            PTSingleton.getDatabase().execSQL(strSQL, args.toArray());
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Queues every Confirmed or Error row of the current user to be sent again by setting it to
     * Sent, with no date limit.
     */
    public void ResubmitAllForUser() {
        String strSQL = "UPDATE Transfer SET Transd = " + TransferData.TransStatus.Sent.ordinal();
        strSQL += " WHERE Transd IN(" + TransferData.TransStatus.Confirmed.ordinal();
        strSQL += ", " + TransferData.TransStatus.Error.ordinal() + ") ";
        strSQL += "AND trim(UserID) LIKE ?";

        try {
            PTSingleton.getDatabase().execSQL(strSQL, new Object[]{PTSingleton.getInstance().currentUser.UserID.trim()});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Works like ResubmitAllForUser, but only on rows whose StartTime is on or after midnight
     * numDays days back. At 10:00 with numDays 3 the cutoff is 00:00:00 three days earlier;
     * numDays 0 gives today's midnight.
     */
    public void ResubmitSelectedForUser(int numDays) {
        Date repostDate = new Date();
        // The 1000L makes the product a long, so a large numDays cannot overflow int before the
        // subtraction.
        repostDate.setTime(repostDate.getTime() - ((1000L * 60 * 60 * 24) * numDays));
        // The time part is a literal in the pattern, so any time of day on repostDate collapses to
        // that day's midnight.
        String DateAsMidnite = DateFormat.format("yyyy-MM-dd 00:00:00", repostDate).toString();

        String strSQL = "UPDATE Transfer SET Transd = " + TransferData.TransStatus.Sent.ordinal();
        strSQL += " WHERE Transd IN(" + TransferData.TransStatus.Confirmed.ordinal();
        strSQL += ", " + TransferData.TransStatus.Error.ordinal() + ") ";
        strSQL += "AND trim(UserID) LIKE ? ";
        strSQL += "AND DateTime([StartTime]) >= DateTime('" + DateAsMidnite + "')";

        try {
            PTSingleton.getDatabase().execSQL(strSQL, new Object[]{PTSingleton.getInstance().currentUser.UserID.trim()});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Deletes one record and its TransMemo rows by RecordID. The two statements run separately, so
     * if the second throws, the Transfer row is already gone and the error is only logged.
     */
    public void DeleteTransferData(String RecordId) {
        String strSQL = "DELETE FROM Transfer  WHERE RecordID = ?";
        String strMemoSQL = "DELETE FROM TransMemo  WHERE RecordID = ?";

        try {
            SQLiteDatabase database = PTSingleton.getDatabase();
            database.execSQL(strSQL, new Object[]{RecordId});
            database.execSQL(strMemoSQL, new Object[]{RecordId});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Builds a quoted, comma-separated id list with sqlEscapeString, so ids A1 and B'2 give
     * 'A1','B''2'. It then deletes those Transfer rows first and their TransMemo rows second.
     */
    public void deleteMultipleRecords(List<String> ids) {
        String strRecordIds = "";
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0)
                strRecordIds = strRecordIds + ",";
            strRecordIds = strRecordIds + DatabaseUtils.sqlEscapeString(ids.get(i));
        }

        String strTransferRecords = "DELETE FROM Transfer WHERE RecordID IN(" + strRecordIds;
        strTransferRecords = strTransferRecords + ")";

        String strTransMemo = "DELETE FROM TransMemo WHERE RecordID IN(" + strRecordIds;
        strTransMemo = strTransMemo + ")";


        try {
            SQLiteDatabase database = PTSingleton.getDatabase();
            database.execSQL(strTransferRecords);
            database.execSQL(strTransMemo);
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Purges only Confirmed rows whose StartTime is older than the retention window in
     * currentSystem, together with their GPS and memo rows.
     */
    public void DeleteByDate() {
        Date retDate = new Date();
        // The cutoff is now minus RetentionDays days, then minus RetentionHours hours, all in long
        // arithmetic. With 7 days and 12 hours at 18:00, the cutoff is 06:00 on the day seven days
        // earlier.
        retDate.setTime(retDate.getTime() - (1000L * 60 * 60 * 24 * PTSingleton.getInstance().currentSystem.RetentionDays));
        retDate.setTime(retDate.getTime() - (1000L * 60 * 60 * PTSingleton.getInstance().currentSystem.RetentionHours));
        String strRetDate = DateFormat.format("yyyy-MM-dd kk:mm:ss", retDate).toString();

        // The GPS and memo deletes find their RecordIDs by selecting from Transfer with the same
        // status and cutoff test as the final delete.
        String strGPS = "DELETE FROM TransGPS WHERE RecordID IN(SELECT RecordID FROM Transfer WHERE ";
        strGPS = strGPS + "transd = " + TransferData.TransStatus.Confirmed.ordinal() + " AND ";
        strGPS = strGPS + "DateTime([StartTime]) < DateTime('" + strRetDate + "'))";

        String strMemo = "DELETE FROM TransMemo WHERE RecordID IN(SELECT RecordID FROM Transfer WHERE ";
        strMemo = strMemo + "transd = " + TransferData.TransStatus.Confirmed.ordinal() + " AND ";
        strMemo = strMemo + "DateTime([StartTime]) < DateTime('" + strRetDate + "'))";

        String strSQL = "DELETE FROM Transfer WHERE transd = " + TransferData.TransStatus.Confirmed.ordinal();
        strSQL = strSQL + " AND DateTime([StartTime]) < DateTime('" + strRetDate + "')";

        // The child rows must go first. Their subqueries read Transfer, so deleting the Transfer
        // rows first would leave those subqueries empty and the GPS and memo rows behind.
        try {
            SQLiteDatabase database = PTSingleton.getDatabase();
            database.execSQL(strGPS);
            database.execSQL(strMemo);
            database.execSQL(strSQL);
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }

    }

    /**
     * Returns every Transfer row of every user, in the column order getTransferDataFromDb expects.
     * RecordID is aliased as _id, the column name Android's CursorAdapter requires. The caller
     * owns and must close the cursor; null means the query threw.
     */
    public Cursor GetAllTransferData() {
        String strSQL = "SELECT RecordID as _id, ";
        strSQL += "UserID, ";
        strSQL += "TransType, ";
        strSQL += "Field1Data, ";
        strSQL += "Field1Display, ";
        strSQL += "Field2Data, ";
        strSQL += "Field2Display, ";
        strSQL += "Field3Data, ";
        strSQL += "Field3Display, ";
        strSQL += "Field4Data, ";
        strSQL += "Field4Display, ";
        strSQL += "Field5Data, ";
        strSQL += "Field5Display, ";
        strSQL += "Field6Data, ";
        strSQL += "Field6Display,";
        strSQL += "StartTime, ";
        strSQL += "EndTime, ";
        strSQL += "Duration, ";
        strSQL += "DateTimeStamp, ";
        strSQL += "Transd, ";
        strSQL += "DuplicateOK, ";
        strSQL += "Signature, ";
        strSQL += "Field7Data, ";
        strSQL += "Field7Display, ";
        strSQL += "Field8Data, ";
        strSQL += "Field8Display, ";
        strSQL += "Field9Data, ";
        strSQL += "Field9Display, ";
        strSQL += "Submitted, ";
        strSQL += "cdtRecID ";
        strSQL += "FROM Transfer";

        try {
            return PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * One row per distinct raw UserID, so ids that differ only by spaces come back as separate
     * rows.
     */
    public Cursor GetAllTransferDataUsers() {
        String strSQL = "SELECT DISTINCT UserID FROM Transfer";

        try {
            return PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Returns rows for one user, matched on the trimmed id; clockOnly narrows them to the 'Clock
     * In' and 'Clock Out' types. strUser is trimmed outside the try block, so a null strUser
     * throws NullPointerException to the caller.
     */
    public Cursor GetTransferDataByUser(String strUser, boolean clockOnly) {
        String strSQL = "SELECT RecordID as _id, ";
        strSQL += "UserID, ";
        strSQL += "TransType, ";
        strSQL += "Field1Data, ";
        strSQL += "Field1Display, ";
        strSQL += "Field2Data, ";
        strSQL += "Field2Display, ";
        strSQL += "Field3Data, ";
        strSQL += "Field3Display, ";
        strSQL += "Field4Data, ";
        strSQL += "Field4Display, ";
        strSQL += "Field5Data, ";
        strSQL += "Field5Display, ";
        strSQL += "Field6Data, ";
        strSQL += "Field6Display,";
        strSQL += "StartTime, ";
        strSQL += "EndTime, ";
        strSQL += "Duration, ";
        strSQL += "DateTimeStamp, ";
        strSQL += "Transd, ";
        strSQL += "DuplicateOK, ";
        strSQL += "Signature, ";
        strSQL += "Field7Data, ";
        strSQL += "Field7Display, ";
        strSQL += "Field8Data, ";
        strSQL += "Field8Display, ";
        strSQL += "Field9Data, ";
        strSQL += "Field9Display, ";
        strSQL += "Submitted, ";
        strSQL += "cdtRecID ";
        strSQL += "FROM Transfer ";
        // The value is escaped inline instead of bound: sqlEscapeString doubles any quote and
        // wraps the value, so a b'c becomes 'a b''c'.
        strSQL += "WHERE trim(UserID) LIKE " + DatabaseUtils.sqlEscapeString(strUser.trim());
        if (clockOnly)
            strSQL += " AND (TransType LIKE 'Clock In' OR TransType LIKE 'Clock Out')";
        try {
            return PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Shortcut with no row limit, no Error rows and no date filter.
     */
    public Cursor GetTransferDataPerTransStatus(TransferData.TransStatus transStatus) {
        return GetTransferDataPerTransStatus(transStatus, 0, false, false);
    }


    /**
     * Lists the current user's rows with errorMessage added as the 31st column, and applies
     * PTSingleton's TransFilter when one is set.
     */
    public Cursor GetAllTransferDataFiltered() {
        String strSQL = "SELECT RecordID as _id, ";
        strSQL += "UserID, ";
        strSQL += "TransType, ";
        strSQL += "Field1Data, ";
        strSQL += "Field1Display, ";
        strSQL += "Field2Data, ";
        strSQL += "Field2Display, ";
        strSQL += "Field3Data, ";
        strSQL += "Field3Display, ";
        strSQL += "Field4Data, ";
        strSQL += "Field4Display, ";
        strSQL += "Field5Data, ";
        strSQL += "Field5Display, ";
        strSQL += "Field6Data, ";
        strSQL += "Field6Display,";
        strSQL += "StartTime, ";
        strSQL += "EndTime, ";
        strSQL += "Duration, ";
        strSQL += "DateTimeStamp, ";
        strSQL += "Transd, ";
        strSQL += "DuplicateOK, ";
        strSQL += "Signature, ";
        strSQL += "Field7Data, ";
        strSQL += "Field7Display, ";
        strSQL += "Field8Data, ";
        strSQL += "Field8Display, ";
        strSQL += "Field9Data, ";
        strSQL += "Field9Display, ";
        strSQL += "Submitted, ";
        strSQL += "cdtRecID, ";
        strSQL += "errorMessage ";
        strSQL += "FROM Transfer";

        // A TransFilter longer than 10 characters is appended raw right after FROM Transfer and
        // followed by AND, so it must be a complete clause starting with its own WHERE. For
        // example, " WHERE Transd = 2" yields "FROM Transfer WHERE Transd = 2 AND trim(UserID)
        // LIKE 'u1'". A null filter, or one of 10 characters or fewer, falls back to the plain
        // user filter. The user id is not trimmed here, unlike in the Update methods.
        if (PTSingleton.getInstance().TransFilter != null) {
            if (PTSingleton.getInstance().TransFilter.length() > 10) {
                strSQL += PTSingleton.getInstance().TransFilter;
                strSQL += " AND trim(UserID) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID);
            } else
                strSQL += " WHERE trim(UserID) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID);
        } else
            strSQL += " WHERE trim(UserID) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID);

        try {
            return PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Fetches one row of the current user by id, with both values bound and the user id left
     * untrimmed. _id is the name RecordID is given in this select list.
     */
    public Cursor GetAllTransferDataFilteredByRecordId(String RecordId) {
        String strSQL = "SELECT RecordID as _id, ";
        strSQL += "UserID, ";
        strSQL += "TransType, ";
        strSQL += "Field1Data, ";
        strSQL += "Field1Display, ";
        strSQL += "Field2Data, ";
        strSQL += "Field2Display, ";
        strSQL += "Field3Data, ";
        strSQL += "Field3Display, ";
        strSQL += "Field4Data, ";
        strSQL += "Field4Display, ";
        strSQL += "Field5Data, ";
        strSQL += "Field5Display, ";
        strSQL += "Field6Data, ";
        strSQL += "Field6Display,";
        strSQL += "StartTime, ";
        strSQL += "EndTime, ";
        strSQL += "Duration, ";
        strSQL += "DateTimeStamp, ";
        strSQL += "Transd, ";
        strSQL += "DuplicateOK, ";
        strSQL += "Signature, ";
        strSQL += "Field7Data, ";
        strSQL += "Field7Display, ";
        strSQL += "Field8Data, ";
        strSQL += "Field8Display, ";
        strSQL += "Field9Data, ";
        strSQL += "Field9Display, ";
        strSQL += "Submitted, ";
        strSQL += "cdtRecID, ";
        strSQL += "errorMessage ";
        strSQL += "FROM Transfer";

        strSQL += " WHERE trim(UserID) LIKE ?";
        strSQL += " AND _id = ?";

        try {
            return PTSingleton.getDatabase().rawQuery(strSQL, new String[]{PTSingleton.getInstance().currentUser.UserID, RecordId});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }


    /**
     * Works like GetAllTransferDataFiltered but inner-joins Users to add UserName as the third
     * column, which shifts every later column by one compared with getTransferDataFromDb. Rows
     * whose UserID has no Users row are dropped by the join. The three branches build the same
     * select and differ only in how the WHERE clause starts, under the same 10-character
     * TransFilter rule.
     */
    public Cursor GetAllTransferDataByType(TransferData.TransStatus[] arrStatus) {
        String strSQL = "";
        if (PTSingleton.getInstance().TransFilter != null) {
            if (PTSingleton.getInstance().TransFilter.length() > 10) {
                strSQL = "SELECT RecordID as _id, t.UserID, UserName, ";
                strSQL += "TransType, ";
                strSQL += "Field1Data, ";
                strSQL += "Field1Display, ";
                strSQL += "Field2Data, ";
                strSQL += "Field2Display, ";
                strSQL += "Field3Data, ";
                strSQL += "Field3Display, ";
                strSQL += "Field4Data, ";
                strSQL += "Field4Display, ";
                strSQL += "Field5Data, ";
                strSQL += "Field5Display, ";
                strSQL += "Field6Data, ";
                strSQL += "Field6Display,";
                strSQL += "StartTime, ";
                strSQL += "EndTime, ";
                strSQL += "Duration, ";
                strSQL += "DateTimeStamp, ";
                strSQL += "Transd, ";
                strSQL += "DuplicateOK, ";
                strSQL += "Signature, ";
                strSQL += "Field7Data, ";
                strSQL += "Field7Display, ";
                strSQL += "Field8Data, ";
                strSQL += "Field8Display, ";
                strSQL += "Field9Data, ";
                strSQL += "Field9Display, ";
                strSQL += "Submitted, ";
                strSQL += "t.cdtRecID, ";
                strSQL += "errorMessage ";
                // UserID exists in both joined tables, so it is qualified with t here, and a
                // TransFilter used with this query has to qualify it too.
                strSQL += "FROM Transfer t INNER JOIN Users u ON t.UserID = u.UserID";

                strSQL += PTSingleton.getInstance().TransFilter;
                strSQL += " AND trim(t.UserID) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID);
            } else {
                strSQL = "SELECT RecordID as _id, t.UserID, UserName, ";
                strSQL += "TransType, ";
                strSQL += "Field1Data, ";
                strSQL += "Field1Display, ";
                strSQL += "Field2Data, ";
                strSQL += "Field2Display, ";
                strSQL += "Field3Data, ";
                strSQL += "Field3Display, ";
                strSQL += "Field4Data, ";
                strSQL += "Field4Display, ";
                strSQL += "Field5Data, ";
                strSQL += "Field5Display, ";
                strSQL += "Field6Data, ";
                strSQL += "Field6Display,";
                strSQL += "StartTime, ";
                strSQL += "EndTime, ";
                strSQL += "Duration, ";
                strSQL += "DateTimeStamp, ";
                strSQL += "Transd, ";
                strSQL += "DuplicateOK, ";
                strSQL += "Signature, ";
                strSQL += "Field7Data, ";
                strSQL += "Field7Display, ";
                strSQL += "Field8Data, ";
                strSQL += "Field8Display, ";
                strSQL += "Field9Data, ";
                strSQL += "Field9Display, ";
                strSQL += "Submitted, ";
                strSQL += "t.cdtRecID, ";
                strSQL += "errorMessage ";
                strSQL += "FROM Transfer t INNER JOIN Users u ON t.UserID = u.UserID";

                strSQL += " WHERE trim(t.UserID) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID);
            }
        } else {
            strSQL = "SELECT RecordID as _id, t.UserID, UserName, ";
            strSQL += "TransType, ";
            strSQL += "Field1Data, ";
            strSQL += "Field1Display, ";
            strSQL += "Field2Data, ";
            strSQL += "Field2Display, ";
            strSQL += "Field3Data, ";
            strSQL += "Field3Display, ";
            strSQL += "Field4Data, ";
            strSQL += "Field4Display, ";
            strSQL += "Field5Data, ";
            strSQL += "Field5Display, ";
            strSQL += "Field6Data, ";
            strSQL += "Field6Display,";
            strSQL += "StartTime, ";
            strSQL += "EndTime, ";
            strSQL += "Duration, ";
            strSQL += "DateTimeStamp, ";
            strSQL += "Transd, ";
            strSQL += "DuplicateOK, ";
            strSQL += "Signature, ";
            strSQL += "Field7Data, ";
            strSQL += "Field7Display, ";
            strSQL += "Field8Data, ";
            strSQL += "Field8Display, ";
            strSQL += "Field9Data, ";
            strSQL += "Field9Display, ";
            strSQL += "Submitted, ";
            strSQL += "t.cdtRecID, ";
            strSQL += "errorMessage ";
            strSQL += "FROM Transfer t INNER JOIN Users u ON t.UserID = u.UserID";

            strSQL += " WHERE trim(t.UserID) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID);
        }

        // Appends a status list built from the enum ordinals: {Unsent, Error} adds AND Transd IN(
        // with those two ordinals separated by a comma. The empty-string test puts commas only
        // between items. A null or empty array adds no status filter.
        if (arrStatus != null && arrStatus.length > 0) {
            strSQL += " AND Transd IN(";
            String strTemp = "";
            for (TransferData.TransStatus t : arrStatus) {
                if (!strTemp.equals(""))
                    strTemp += ", ";
                strTemp += t.ordinal();
            }
            strSQL += strTemp + ")";
        }

        try {
            return PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Same as GetAllTransferDataByType, plus a StartTime window of one day that begins at
     * startDate itself.
     */
    public Cursor GetAllTransferDataByTypeWithDate(TransferData.TransStatus[] arrStatus, Date startDate) {
        String strSQL = "";
        if (PTSingleton.getInstance().TransFilter != null) {
            if (PTSingleton.getInstance().TransFilter.length() > 10) {
                strSQL = "SELECT RecordID as _id, t.UserID, UserName, ";
                strSQL += "TransType, ";
                strSQL += "Field1Data, ";
                strSQL += "Field1Display, ";
                strSQL += "Field2Data, ";
                strSQL += "Field2Display, ";
                strSQL += "Field3Data, ";
                strSQL += "Field3Display, ";
                strSQL += "Field4Data, ";
                strSQL += "Field4Display, ";
                strSQL += "Field5Data, ";
                strSQL += "Field5Display, ";
                strSQL += "Field6Data, ";
                strSQL += "Field6Display,";
                strSQL += "StartTime, ";
                strSQL += "EndTime, ";
                strSQL += "Duration, ";
                strSQL += "DateTimeStamp, ";
                strSQL += "Transd, ";
                strSQL += "DuplicateOK, ";
                strSQL += "Signature, ";
                strSQL += "Field7Data, ";
                strSQL += "Field7Display, ";
                strSQL += "Field8Data, ";
                strSQL += "Field8Display, ";
                strSQL += "Field9Data, ";
                strSQL += "Field9Display, ";
                strSQL += "Submitted, ";
                strSQL += "t.cdtRecID, ";
                strSQL += "errorMessage ";
                strSQL += "FROM Transfer t INNER JOIN Users u ON t.UserID = u.UserID";

                strSQL += PTSingleton.getInstance().TransFilter;
                strSQL += " AND trim(t.UserID) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID);
            } else {
                strSQL = "SELECT RecordID as _id, t.UserID, UserName, ";
                strSQL += "TransType, ";
                strSQL += "Field1Data, ";
                strSQL += "Field1Display, ";
                strSQL += "Field2Data, ";
                strSQL += "Field2Display, ";
                strSQL += "Field3Data, ";
                strSQL += "Field3Display, ";
                strSQL += "Field4Data, ";
                strSQL += "Field4Display, ";
                strSQL += "Field5Data, ";
                strSQL += "Field5Display, ";
                strSQL += "Field6Data, ";
                strSQL += "Field6Display,";
                strSQL += "StartTime, ";
                strSQL += "EndTime, ";
                strSQL += "Duration, ";
                strSQL += "DateTimeStamp, ";
                strSQL += "Transd, ";
                strSQL += "DuplicateOK, ";
                strSQL += "Signature, ";
                strSQL += "Field7Data, ";
                strSQL += "Field7Display, ";
                strSQL += "Field8Data, ";
                strSQL += "Field8Display, ";
                strSQL += "Field9Data, ";
                strSQL += "Field9Display, ";
                strSQL += "Submitted, ";
                strSQL += "t.cdtRecID, ";
                strSQL += "errorMessage ";
                strSQL += "FROM Transfer t INNER JOIN Users u ON t.UserID = u.UserID";

                strSQL += " WHERE trim(t.UserID) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID);
            }
        } else {
            strSQL = "SELECT RecordID as _id, t.UserID, UserName, ";
            strSQL += "TransType, ";
            strSQL += "Field1Data, ";
            strSQL += "Field1Display, ";
            strSQL += "Field2Data, ";
            strSQL += "Field2Display, ";
            strSQL += "Field3Data, ";
            strSQL += "Field3Display, ";
            strSQL += "Field4Data, ";
            strSQL += "Field4Display, ";
            strSQL += "Field5Data, ";
            strSQL += "Field5Display, ";
            strSQL += "Field6Data, ";
            strSQL += "Field6Display,";
            strSQL += "StartTime, ";
            strSQL += "EndTime, ";
            strSQL += "Duration, ";
            strSQL += "DateTimeStamp, ";
            strSQL += "Transd, ";
            strSQL += "DuplicateOK, ";
            strSQL += "Signature, ";
            strSQL += "Field7Data, ";
            strSQL += "Field7Display, ";
            strSQL += "Field8Data, ";
            strSQL += "Field8Display, ";
            strSQL += "Field9Data, ";
            strSQL += "Field9Display, ";
            strSQL += "Submitted, ";
            strSQL += "t.cdtRecID, ";
            strSQL += "errorMessage ";
            strSQL += "FROM Transfer t INNER JOIN Users u ON t.UserID = u.UserID";

            strSQL += " WHERE trim(t.UserID) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID);
        }

        // The window runs from startDate's exact time to 23:59:59 of the same day, both ends
        // inclusive. A startDate at 08:15 keeps rows from 08:15:00 to 23:59:59, and a midnight
        // startDate covers the whole day.
        String strDate = DateFormat.format("yyyy-MM-dd kk:mm:ss", startDate).toString();
        String endDate = DateFormat.format("yyyy-MM-dd 23:59:59", startDate).toString();
        strSQL += " AND DateTime([StartTime]) >= DateTime('" + strDate + "')";
        strSQL += " AND DateTime([StartTime]) <= DateTime('" + endDate + "')";

        if (arrStatus != null && arrStatus.length > 0) {
            strSQL += " AND Transd IN(";
            String strTemp = "";
            for (TransferData.TransStatus t : arrStatus) {
                if (!strTemp.equals(""))
                    strTemp += ", ";
                strTemp += t.ordinal();
            }
            strSQL += strTemp + ")";
        }

        try {
            return PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Works like GetAllTransferDataByType but ignores TransFilter and binds the user id instead of
     * escaping it inline.
     */
    public Cursor GetTransferDataAllType(TransferData.TransStatus[] arrStatus) {
        String strSQL = "SELECT RecordID as _id, t.UserID, UserName, ";
        strSQL += "TransType, ";
        strSQL += "Field1Data, ";
        strSQL += "Field1Display, ";
        strSQL += "Field2Data, ";
        strSQL += "Field2Display, ";
        strSQL += "Field3Data, ";
        strSQL += "Field3Display, ";
        strSQL += "Field4Data, ";
        strSQL += "Field4Display, ";
        strSQL += "Field5Data, ";
        strSQL += "Field5Display, ";
        strSQL += "Field6Data, ";
        strSQL += "Field6Display,";
        strSQL += "StartTime, ";
        strSQL += "EndTime, ";
        strSQL += "Duration, ";
        strSQL += "DateTimeStamp, ";
        strSQL += "Transd, ";
        strSQL += "DuplicateOK, ";
        strSQL += "Signature, ";
        strSQL += "Field7Data, ";
        strSQL += "Field7Display, ";
        strSQL += "Field8Data, ";
        strSQL += "Field8Display, ";
        strSQL += "Field9Data, ";
        strSQL += "Field9Display, ";
        strSQL += "Submitted, ";
        strSQL += "t.cdtRecID, ";
        strSQL += "errorMessage ";
        strSQL += "FROM Transfer t INNER JOIN Users u ON t.UserID = u.UserID";

        strSQL += " WHERE trim(t.UserID) LIKE ?";

        if (arrStatus != null && arrStatus.length > 0) {
            strSQL += " AND Transd IN(";
            String strTemp = "";
            for (TransferData.TransStatus t : arrStatus) {
                if (!strTemp.equals(""))
                    strTemp += ", ";
                strTemp += t.ordinal();
            }
            strSQL += strTemp + ")";
        }

        try {
            return PTSingleton.getDatabase().rawQuery(strSQL, new String[]{PTSingleton.getInstance().currentUser.UserID});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Same as GetTransferDataAllType, with the startDate-to-23:59:59 window of
     * GetAllTransferDataByTypeWithDate. Here the date clauses are appended inside the try, after
     * the status list.
     */
    public Cursor GetTransferDataAllTypeWithDate(TransferData.TransStatus[] arrStatus, Date startDate) {
        String strSQL = "SELECT RecordID as _id, t.UserID, UserName, ";
        strSQL += "TransType, ";
        strSQL += "Field1Data, ";
        strSQL += "Field1Display, ";
        strSQL += "Field2Data, ";
        strSQL += "Field2Display, ";
        strSQL += "Field3Data, ";
        strSQL += "Field3Display, ";
        strSQL += "Field4Data, ";
        strSQL += "Field4Display, ";
        strSQL += "Field5Data, ";
        strSQL += "Field5Display, ";
        strSQL += "Field6Data, ";
        strSQL += "Field6Display,";
        strSQL += "StartTime, ";
        strSQL += "EndTime, ";
        strSQL += "Duration, ";
        strSQL += "DateTimeStamp, ";
        strSQL += "Transd, ";
        strSQL += "DuplicateOK, ";
        strSQL += "Signature, ";
        strSQL += "Field7Data, ";
        strSQL += "Field7Display, ";
        strSQL += "Field8Data, ";
        strSQL += "Field8Display, ";
        strSQL += "Field9Data, ";
        strSQL += "Field9Display, ";
        strSQL += "Submitted, ";
        strSQL += "t.cdtRecID, ";
        strSQL += "errorMessage ";
        strSQL += "FROM Transfer t INNER JOIN Users u ON t.UserID = u.UserID";

        strSQL += " WHERE trim(t.UserID) LIKE ?";

        if (arrStatus != null && arrStatus.length > 0) {
            strSQL += " AND Transd IN(";
            String strTemp = "";
            for (TransferData.TransStatus t : arrStatus) {
                if (!strTemp.equals(""))
                    strTemp += ", ";
                strTemp += t.ordinal();
            }
            strSQL += strTemp + ")";
        }

        try {
            SQLiteDatabase db = PTSingleton.getDatabase();

            String strDate = DateFormat.format("yyyy-MM-dd kk:mm:ss", startDate).toString();
            String endDate = DateFormat.format("yyyy-MM-dd 23:59:59", startDate).toString();
            strSQL += " AND DateTime([StartTime]) >= DateTime('" + strDate + "')";
            strSQL += " AND DateTime([StartTime]) <= DateTime('" + endDate + "')";
            return db.rawQuery(strSQL, new String[]{PTSingleton.getInstance().currentUser.UserID});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Overload with no row limit.
     */
    public Cursor GetTransferDataPerTransStatus(TransferData.TransStatus transStatus, boolean includeErrors, boolean limitToday) {
        return GetTransferDataPerTransStatus(transStatus, 0, includeErrors, limitToday);
    }

    /**
     * Returns the current user's rows in one status, optionally widened with Error rows and
     * narrowed to today, with errorMessage as the 31st column. There is no ORDER BY, so which rows
     * an intLimit keeps is left to SQLite.
     */
    public Cursor GetTransferDataPerTransStatus(TransferData.TransStatus transStatus, int intLimit, boolean includeErrors, boolean limitToday) {
        String strSQL = "SELECT RecordID as _id, ";
        strSQL += "UserID, ";
        strSQL += "TransType, ";
        strSQL += "Field1Data, ";
        strSQL += "Field1Display, ";
        strSQL += "Field2Data, ";
        strSQL += "Field2Display, ";
        strSQL += "Field3Data, ";
        strSQL += "Field3Display, ";
        strSQL += "Field4Data, ";
        strSQL += "Field4Display, ";
        strSQL += "Field5Data, ";
        strSQL += "Field5Display, ";
        strSQL += "Field6Data, ";
        strSQL += "Field6Display,";
        strSQL += "StartTime, ";
        strSQL += "EndTime, ";
        strSQL += "Duration, ";
        strSQL += "DateTimeStamp, ";
        strSQL += "Transd, ";
        strSQL += "DuplicateOK, ";
        strSQL += "Signature, ";
        strSQL += "Field7Data, ";
        strSQL += "Field7Display, ";
        strSQL += "Field8Data, ";
        strSQL += "Field8Display, ";
        strSQL += "Field9Data, ";
        strSQL += "Field9Display, ";
        strSQL += "Submitted, ";
        strSQL += "cdtRecID, ";
        strSQL += "errorMessage ";
        // includeErrors turns the single status test into IN(status, Error); passing Error itself
        // with includeErrors just lists it twice.
        if (!includeErrors) {
            strSQL += "FROM Transfer WHERE Transd = " + transStatus.ordinal();
        } else {
            strSQL += "FROM Transfer WHERE Transd IN(" + transStatus.ordinal();
            strSQL += ", " + TransferData.TransStatus.Error.ordinal() + ")";
        }
        strSQL += " AND trim(UserID) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID);

        if (limitToday) {
            Date currentDate = setToMidnite(new Date());
            Date tomorrowDate = new Date();
            tomorrowDate.setTime(currentDate.getTime() + (1000 * 60 * 60 * 24));
            strSQL += " AND Datetime([StartTime]) >= ";
            strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", currentDate) + "') AND ";
            strSQL += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", tomorrowDate) + "') ";
        }

        // A zero or negative intLimit adds no LIMIT clause.
        if (intLimit > 0)
            strSQL += " LIMIT " + intLimit;
        try {
            return PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Returns a new Date at 00:00:00.000 of the same day in the default Calendar's time zone, so
     * 15:42:07.123 becomes 00:00:00.000 that day. The argument itself is not changed.
     */
    public static Date setToMidnite(Date interval) {
        Calendar c = Calendar.getInstance();
        c.setTime(interval);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Loads one record by RecordID in the column order getTransferDataFromDb reads. Null means no
     * row, a failed query, or an exception while mapping, and the cursor is closed on each of
     * those paths.
     */
    public TransferData GetTransferData(String RecordId) {
        String strSQL = "SELECT RecordID as _id, ";
        strSQL += "UserID, ";
        strSQL += "TransType, ";
        strSQL += "Field1Data, ";
        strSQL += "Field1Display, ";
        strSQL += "Field2Data, ";
        strSQL += "Field2Display, ";
        strSQL += "Field3Data, ";
        strSQL += "Field3Display, ";
        strSQL += "Field4Data, ";
        strSQL += "Field4Display, ";
        strSQL += "Field5Data, ";
        strSQL += "Field5Display, ";
        strSQL += "Field6Data, ";
        strSQL += "Field6Display,";
        strSQL += "StartTime, ";
        strSQL += "EndTime, ";
        strSQL += "Duration, ";
        strSQL += "DateTimeStamp, ";
        strSQL += "Transd, ";
        strSQL += "DuplicateOK, ";
        strSQL += "Signature, ";
        strSQL += "Field7Data, ";
        strSQL += "Field7Display, ";
        strSQL += "Field8Data, ";
        strSQL += "Field8Display, ";
        strSQL += "Field9Data, ";
        strSQL += "Field9Display, ";
        strSQL += "Submitted, ";
        strSQL += "cdtRecID ";
        strSQL += "FROM Transfer WHERE RecordID = ?";

        Cursor c = null;
        try {
            c = PTSingleton.getDatabase().rawQuery(strSQL, new String[]{RecordId});
            // Only the first row is used; RecordID is expected to identify a single record.
            if (!c.moveToFirst()) {
                c.close();
                return null;
            }

            TransferData data = getTransferDataFromDb(c);
            c.close();

            return data;

        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            if (c != null && !c.isClosed())
                c.close();

            return null;
        }
    }

    /**
     * Chooses insert or update with a lookup. A failed lookup also returns null, which sends the
     * record down the insert path. The check and the write are two separate statements with no
     * transaction around them.
     */
    public void SaveTransferData(TransferData data) {
        if (GetTransferData(data.RecordID) == null) {
            InsertTransferData(data);
        } else {
            UpdateTransferData(data);
        }
    }

    /**
     * Builds a literal INSERT. Field data and display values that are null or the text "null" are
     * stored as ''. RecordID, UserID, TransType, Duration and Signature pass through
     * String.valueOf, so a null in any of them is stored as the text 'null'. Transd, DuplicateOK,
     * Submitted and cdtRecID are appended unquoted as numbers.
     */
    public void InsertTransferData(TransferData data) {

        String strSQL = "INSERT INTO Transfer (";
        strSQL += "RecordID, ";

        strSQL += "UserID, ";
        strSQL += "TransType, ";
        strSQL += "Field1Data, ";
        strSQL += "Field1Display, ";
        strSQL += "Field2Data, ";
        strSQL += "Field2Display, ";
        strSQL += "Field3Data, ";
        strSQL += "Field3Display, ";
        strSQL += "Field4Data, ";
        strSQL += "Field4Display, ";
        strSQL += "Field5Data, ";
        strSQL += "Field5Display, ";
        strSQL += "Field6Data, ";
        strSQL += "Field6Display,";
        strSQL += "StartTime, ";
        strSQL += "EndTime, ";
        strSQL += "Duration, ";
        strSQL += "DateTimeStamp, ";
        strSQL += "Transd, ";
        strSQL += "DuplicateOK, ";
        strSQL += "Signature, ";
        strSQL += "Field7Data, ";
        strSQL += "Field7Display, ";
        strSQL += "Field8Data, ";
        strSQL += "Field8Display, ";
        strSQL += "Field9Data, ";
        strSQL += "Field9Display, ";
        strSQL += "Submitted, ";
        strSQL += "cdtRecID) ";
        strSQL += "VALUES (";
        strSQL += DatabaseUtils.sqlEscapeString(String.valueOf(data.RecordID)) + ",";
        strSQL += DatabaseUtils.sqlEscapeString(String.valueOf(data.UserID)) + ",";
        strSQL += DatabaseUtils.sqlEscapeString(String.valueOf(data.TransType)) + ",";
        strSQL += (data.Field1Data == null || data.Field1Data.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field1Data) + ",";
        strSQL += (data.Field1Display == null || data.Field1Display.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field1Display) + ",";
        strSQL += (data.Field2Data == null || data.Field2Data.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field2Data) + ",";
        strSQL += (data.Field2Display == null || data.Field2Display.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field2Display) + ",";
        strSQL += (data.Field3Data == null || data.Field3Data.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field3Data) + ",";
        strSQL += (data.Field3Display == null || data.Field3Display.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field3Display) + ",";
        strSQL += (data.Field4Data == null || data.Field4Data.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field4Data) + ",";
        strSQL += (data.Field4Display == null || data.Field4Display.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field4Display) + ",";
        strSQL += (data.Field5Data == null || data.Field5Data.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field5Data) + ",";
        strSQL += (data.Field5Display == null || data.Field5Display.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field5Display) + ",";
        strSQL += (data.Field6Data == null || data.Field6Data.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field6Data) + ",";
        strSQL += (data.Field6Display == null || data.Field6Display.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field6Display) + ",";
        // Times are written with the same pattern string the parsers in this class use, a form
        // SQLite Datetime() accepts in the range queries.
        strSQL += "'" + DateFormat.format("yyyy-MM-dd kk:mm:ss", data.StartTime) + "',";
        strSQL += "'" + DateFormat.format("yyyy-MM-dd kk:mm:ss", data.EndTime) + "',";
        strSQL += DatabaseUtils.sqlEscapeString(String.valueOf(data.Duration)) + ",";
        strSQL += "'" + DateFormat.format("yyyy-MM-dd kk:mm:ss", data.DateTimeStamp) + "',";
        strSQL += data.Transd + ", ";
        strSQL += data.DuplicateOK + ", ";
        strSQL += DatabaseUtils.sqlEscapeString(String.valueOf(data.Signature)) + ",";
        strSQL += (data.Field7Data == null || data.Field7Data.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field7Data) + ",";
        strSQL += (data.Field7Display == null || data.Field7Display.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field7Display) + ",";
        strSQL += (data.Field8Data == null || data.Field8Data.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field8Data) + ",";
        strSQL += (data.Field8Display == null || data.Field8Display.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field8Display) + ",";
        strSQL += (data.Field9Data == null || data.Field9Data.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field9Data) + ",";
        strSQL += (data.Field9Display == null || data.Field9Display.equals("null")) ? "''," : DatabaseUtils.sqlEscapeString(data.Field9Display) + ",";
        strSQL += data.Submitted + ", ";
        strSQL += data.cdtRecID;
        strSQL += ")";

        // A failed insert is only logged; the void method gives the caller no signal.
        try {
            PTSingleton.getDatabase().execSQL(strSQL);
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Rewrites every column except RecordID for the row whose id matches data.RecordID, applying
     * the same null and "null" rules as InsertTransferData. RecordId in the WHERE clause still
     * matches the RecordID column because SQLite column names are case-insensitive.
     */
    public void UpdateTransferData(TransferData data) {
        String strSQL = "UPDATE Transfer SET ";
        strSQL += "UserID = " + DatabaseUtils.sqlEscapeString(String.valueOf(data.UserID)) + ",";
        strSQL += "TransType = " + DatabaseUtils.sqlEscapeString(String.valueOf(data.TransType)) + ",";
        strSQL += (data.Field1Data == null || data.Field1Data.equals("null")) ? "Field1Data = '', " : "Field1Data = " + DatabaseUtils.sqlEscapeString(data.Field1Data) + ", ";
        strSQL += (data.Field1Display == null || data.Field1Display.equals("null")) ? "Field1Display = '', " : "Field1Display = " + DatabaseUtils.sqlEscapeString(data.Field1Display) + ", ";
        strSQL += (data.Field2Data == null || data.Field2Data.equals("null")) ? "Field2Data = '', " : "Field2Data = " + DatabaseUtils.sqlEscapeString(data.Field2Data) + ", ";
        strSQL += (data.Field2Display == null || data.Field2Display.equals("null")) ? "Field2Display = '', " : "Field2Display = " + DatabaseUtils.sqlEscapeString(data.Field2Display) + ", ";
        strSQL += (data.Field3Data == null || data.Field3Data.equals("null")) ? "Field3Data = '', " : "Field3Data = " + DatabaseUtils.sqlEscapeString(data.Field3Data) + ", ";
        strSQL += (data.Field3Display == null || data.Field3Display.equals("null")) ? "Field3Display = '', " : "Field3Display = " + DatabaseUtils.sqlEscapeString(data.Field3Display) + ", ";
        strSQL += (data.Field4Data == null || data.Field4Data.equals("null")) ? "Field4Data = '', " : "Field4Data = " + DatabaseUtils.sqlEscapeString(data.Field4Data) + ", ";
        strSQL += (data.Field4Display == null || data.Field4Display.equals("null")) ? "Field4Display = '', " : "Field4Display = " + DatabaseUtils.sqlEscapeString(data.Field4Display) + ", ";
        strSQL += (data.Field5Data == null || data.Field5Data.equals("null")) ? "Field5Data = '', " : "Field5Data = " + DatabaseUtils.sqlEscapeString(data.Field5Data) + ", ";
        strSQL += (data.Field5Display == null || data.Field5Display.equals("null")) ? "Field5Display = '', " : "Field5Display = " + DatabaseUtils.sqlEscapeString(data.Field5Display) + ", ";
        strSQL += (data.Field6Data == null || data.Field6Data.equals("null")) ? "Field6Data = '', " : "Field6Data = " + DatabaseUtils.sqlEscapeString(data.Field6Data) + ", ";
        strSQL += (data.Field6Display == null || data.Field6Display.equals("null")) ? "Field6Display = '', " : "Field6Display = " + DatabaseUtils.sqlEscapeString(data.Field6Display) + ", ";
        strSQL += "StartTime = '" + DateFormat.format("yyyy-MM-dd kk:mm:ss", data.StartTime) + "', ";
        strSQL += "EndTime = '" + DateFormat.format("yyyy-MM-dd kk:mm:ss", data.EndTime) + "', ";
        strSQL += "Duration = " + DatabaseUtils.sqlEscapeString(String.valueOf(data.Duration)) + ", ";
        strSQL += "DateTimeStamp = '" + DateFormat.format("yyyy-MM-dd kk:mm:ss", data.DateTimeStamp) + "', ";
        strSQL += "Transd = " + data.Transd + ", ";
        strSQL += "DuplicateOK = " + data.DuplicateOK + ", ";
        strSQL += "Signature = " + DatabaseUtils.sqlEscapeString(String.valueOf(data.Signature)) + ", ";
        strSQL += (data.Field7Data == null || data.Field7Data.equals("null")) ? "Field7Data = '', " : "Field7Data = " + DatabaseUtils.sqlEscapeString(data.Field7Data) + ", ";
        strSQL += (data.Field7Display == null || data.Field7Display.equals("null")) ? "Field7Display = '', " : "Field7Display = " + DatabaseUtils.sqlEscapeString(data.Field7Display) + ", ";
        strSQL += (data.Field8Data == null || data.Field8Data.equals("null")) ? "Field8Data = '', " : "Field8Data = " + DatabaseUtils.sqlEscapeString(data.Field8Data) + ", ";
        strSQL += (data.Field8Display == null || data.Field8Display.equals("null")) ? "Field8Display = '', " : "Field8Display = " + DatabaseUtils.sqlEscapeString(data.Field8Display) + ", ";
        strSQL += (data.Field9Data == null || data.Field9Data.equals("null")) ? "Field9Data = '', " : "Field9Data = " + DatabaseUtils.sqlEscapeString(data.Field9Data) + ", ";
        strSQL += (data.Field9Display == null || data.Field9Display.equals("null")) ? "Field9Display = '', " : "Field9Display = " + DatabaseUtils.sqlEscapeString(data.Field9Display) + ", ";
        strSQL += "Submitted = " + data.Submitted + ", ";
        strSQL += "cdtRecID = " + data.cdtRecID + " ";

        strSQL += "WHERE RecordId = " + DatabaseUtils.sqlEscapeString(String.valueOf(data.RecordID));

        try {
            PTSingleton.getDatabase().execSQL(strSQL);
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Counts rows per (TransType, Transd) pair among Unsent and Error rows. For example, three
     * Unsent rows and one Error row of the same type give two rows, with RecQty 3 and 1. The user
     * filter is added only when currentUser is set; otherwise every user's rows are counted.
     */
    public Cursor GetSummaryData(boolean limitToday) {
        String strSQL = "SELECT TransType, Count(*) AS RecQty, Transd ";
        strSQL += "FROM Transfer ";
        strSQL += "WHERE (Transd = " + TransferData.TransStatus.Unsent.ordinal() + " ";
        strSQL += "OR Transd = " + TransferData.TransStatus.Error.ordinal() + ") ";

        if (PTSingleton.getInstance().currentUser != null) {
            strSQL += "AND trim(UserID) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID) + " ";
        }

        if (limitToday) {
            Date currentDate = setToMidnite(new Date());
            Date tomorrowDate = new Date();
            tomorrowDate.setTime(currentDate.getTime() + (1000 * 60 * 60 * 24));
            strSQL += " AND Datetime([StartTime]) >= ";
            strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", currentDate) + "') AND ";
            strSQL += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", tomorrowDate) + "') ";
        }

        strSQL += " GROUP BY TransType, Transd";

        try {
            return PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Counts only Unsent rows. COUNT(*) without GROUP BY returns one row even when nothing
     * matches, so -1 in practice signals a failed query.
     */
    public int GetUnpostedCount(boolean limitToday) {
        String strSQL = "SELECT Count(*) AS RecQty ";
        strSQL += "FROM Transfer ";
        strSQL += "WHERE Transd = " + TransferData.TransStatus.Unsent.ordinal() + " ";

        if (PTSingleton.getInstance().currentUser != null) {
            strSQL += "AND trim(UserID) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID) + " ";
        }

        if (limitToday) {
            Date currentDate = setToMidnite(new Date());
            Date tomorrowDate = new Date();
            tomorrowDate.setTime(currentDate.getTime() + (1000 * 60 * 60 * 24));
            strSQL += " AND Datetime([StartTime]) >= ";
            strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", currentDate) + "') AND ";
            strSQL += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", tomorrowDate) + "') ";
        }

        try {
            Cursor c = PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
            if (!c.moveToFirst()) {
                c.close();
                return -1;
            }

            int i = c.getInt(0);

            c.close();

            return i;
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return -1;
        }
    }

    /**
     * Same as GetUnpostedCount, for Sent rows.
     */
    public int GetSentCount(boolean limitToday) {
        String strSQL = "SELECT Count(*) AS RecQty ";
        strSQL += "FROM Transfer ";
        strSQL += "WHERE Transd = " + TransferData.TransStatus.Sent.ordinal() + " ";

        if (PTSingleton.getInstance().currentUser != null) {
            strSQL += "AND trim(UserID) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID) + " ";
        }

        if (limitToday) {
            Date currentDate = setToMidnite(new Date());
            Date tomorrowDate = new Date();
            tomorrowDate.setTime(currentDate.getTime() + (1000 * 60 * 60 * 24));
            strSQL += " AND Datetime([StartTime]) >= ";
            strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", currentDate) + "') AND ";
            strSQL += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", tomorrowDate) + "') ";
        }

        try {
            Cursor c = PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
            if (!c.moveToFirst()) {
                c.close();
                return -1;
            }

            int i = c.getInt(0);

            c.close();

            return i;
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return -1;
        }
    }

    /**
     * Same as GetUnpostedCount, for Error rows.
     */
    public int GetErrorCount(boolean limitToday) {
        String strSQL = "SELECT Count(*) AS RecQty ";
        strSQL += "FROM Transfer ";
        strSQL += "WHERE Transd = " + TransferData.TransStatus.Error.ordinal() + " ";

        if (PTSingleton.getInstance().currentUser != null) {
            strSQL += "AND trim(UserID) LIKE " + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentUser.UserID) + " ";
        }

        if (limitToday) {
            Date currentDate = setToMidnite(new Date());
            Date tomorrowDate = new Date();
            tomorrowDate.setTime(currentDate.getTime() + (1000 * 60 * 60 * 24));
            strSQL += " AND Datetime([StartTime]) >= ";
            strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", currentDate) + "') AND ";
            strSQL += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", tomorrowDate) + "') ";
        }

        try {
            Cursor c = PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
            if (!c.moveToFirst()) {
                c.close();
                return -1;
            }

            int i = c.getInt(0);

            c.close();

            return i;
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return -1;
        }
    }

    /**
     * Looks back 18 hours from dblRecordTime, with the start included and dblRecordTime excluded,
     * newest first; from 14:00 the window opens at 20:00 the previous day. When
     * strRecordTypes is not null, it is a pre-quoted SQL list used as the types to match,
     * such as 'Clock In', 'Clock Out'. Null means 'Clock In' alone.
     */
    public Date GetEmployeeClockIn(String employeeId, Date dblRecordTime, String strRecordTypes, String logicTypes) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(dblRecordTime);

        cal.add(Calendar.HOUR, -18);

        Date beforeDate = cal.getTime();

        String strSQL = "";
        if (strRecordTypes == null)
            strSQL = "SELECT StartTime, TransType FROM Transfer WHERE TransType = 'Clock In' AND ";
        else
            strSQL = "SELECT StartTime, TransType FROM Transfer WHERE TransType IN(" + strRecordTypes + ") AND ";

        // The employee must sit in Field1Data and is compared with = against the trimmed id,
        // unlike the LIKE-based user filters above.
        strSQL += "Field1Data = " + DatabaseUtils.sqlEscapeString(employeeId.trim()) + " AND Datetime([StartTime]) < ";
        strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", dblRecordTime) + "') AND ";
        strSQL += "Datetime([StartTime]) >= Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", beforeDate) + "') ";
        strSQL += "ORDER BY StartTime DESC";
        // Writes the full query to the verbose log on every call.
        Log.v("Query", strSQL + "");
        try {
            Cursor c = PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
            // Only the newest row in the window is examined; older rows never affect the result.
            if (!c.moveToFirst()) {
                c.close();
                return null;
            }

            String strNew = null;

            if (!c.isNull(0))
                strNew = c.getString(0);
            else {
                c.close();
                return null;
            }

            // A StartTime shorter than 6 characters counts as no time at all and gives null.
            if (strNew.trim().length() < 6) {
                c.close();
                return null;
            }

            // If the newest row's TransType appears anywhere inside logicTypes, the method returns
            // null instead of looking at older rows. contains is a plain substring test, so a type
            // named Out would match inside "Clock Out". A null logicTypes throws inside the try
            // and also ends as null.
            if (logicTypes.contains(c.getString(1))) {
                c.close();
                return null;
            }

            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", _context.getApplicationContext().getResources().getConfiguration().locale);

            c.close();

            Date dblNew = parser.parse(strNew);

            return dblNew;
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Works in two passes. The first finds the earliest clock-in-type row for the employee
     * strictly after dblRecordTime and strictly before 24 hours later; if there is none, the
     * result is empty. The second collects every clock-in-type row from that first time,
     * inclusive, to 18 hours after it, inclusive, in ascending order. With dblRecordTime 06:00 and
     * clock-ins at 07:00, 12:30 and 02:00 next day, the first is 07:00, the window ends at 01:00
     * next day, and the result is 07:00 and 12:30.
     */
    public ArrayList<Date> GetEmployeeClockIns(Context context, String employeeId, Date dblRecordTime) {
        // A null type list falls back to the literal 'Clock In'. Otherwise the string goes
        // straight into IN(...), so it must already be a quoted SQL list.
        String types = new DbTypes(context).GetClockInTypesForUser();
        Date afterDate = new Date();
        afterDate.setTime(dblRecordTime.getTime() + (1000 * 60 * 60 * 24));

        String strSQL = "";
        if (types == null)
            strSQL = "SELECT StartTime FROM Transfer WHERE TransType = 'Clock In' AND ";
        else
            strSQL = "SELECT StartTime FROM Transfer WHERE TransType IN(" + types + ") AND ";

        strSQL += "Field1Data = " + DatabaseUtils.sqlEscapeString(employeeId.trim()) + " AND Datetime([StartTime]) > ";
        strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", dblRecordTime) + "') AND ";
        strSQL += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", afterDate) + "') ";
        strSQL += "ORDER BY StartTime ASC";

        ArrayList<Date> dblArr = new ArrayList<Date>();

        Cursor c = null;
        try {
            c = PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
            if (!c.moveToFirst()) {
                c.close();
                return dblArr;
            }

            // Only the first row matters in this pass. A null or short StartTime leaves the list
            // empty, and the method returns it once the cursor is closed.
            if (!c.isNull(0) && c.getString(0).trim().length() >= 6) {
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", _context.getApplicationContext().getResources().getConfiguration().locale);
                Date dblNew = parser.parse(c.getString(0));

                dblArr.add(dblNew);
            }
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }

        if (c != null && !c.isClosed())
            c.close();

        if (dblArr.size() == 0)
            return dblArr;

        // afterDate is reused as the end of the 18-hour window that starts at the first clock-in
        // found.
        afterDate.setTime(dblArr.get(0).getTime() + (1000 * 60 * 60 * 18));

        strSQL = "";
        if (types == null)
            strSQL = "SELECT StartTime FROM Transfer WHERE TransType = 'Clock In' AND ";
        else
            strSQL = "SELECT StartTime FROM Transfer WHERE TransType IN(" + types + ") AND ";

        strSQL += "Field1Data = " + DatabaseUtils.sqlEscapeString(employeeId.trim()) + " AND Datetime([StartTime]) >= ";
        strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", dblArr.get(0)) + "') AND ";
        strSQL += "Datetime([StartTime]) <= Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", afterDate) + "') ";
        strSQL += "ORDER BY StartTime ASC";

        try {
            c = PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
            if (!c.moveToFirst()) {
                c.close();
                return dblArr;
            }

            // The list is rebuilt from the second query. The first pass's time lies inside this
            // window, so it normally reappears first. A parse error partway through is caught, and
            // the dates gathered so far are returned.
            if (c.getCount() > 0)
                dblArr.clear();

            for (int i = 0; i < c.getCount(); i++) {
                if (!c.isNull(0) && c.getString(0).trim().length() >= 6) {
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", _context.getApplicationContext().getResources().getConfiguration().locale);
                    Date dblNew = parser.parse(c.getString(0));

                    dblArr.add(dblNew);
                }

                if (!c.moveToNext()) {
                    break;
                }
            }

            c.close();

            return dblArr;
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return dblArr;
        }
    }

    /**
     * Finds the earliest row of the literal type 'Clock Out' for the employee, strictly after
     * dblRecordTime and before 24 hours later. It returns null when there is none, when that row's
     * StartTime is null or shorter than 6 characters, or on error.
     */
    public Date GetEmployeeClockOut(String employeeId, Date dblRecordTime) {
        Date afterDate = new Date();
        afterDate.setTime(dblRecordTime.getTime() + (1000 * 60 * 60 * 24));

        String strSQL = "SELECT StartTime FROM Transfer WHERE TransType = 'Clock Out' AND ";
        strSQL += "Field1Data = " + DatabaseUtils.sqlEscapeString(employeeId.trim()) + " AND Datetime([StartTime]) > ";
        strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", dblRecordTime) + "') AND ";
        strSQL += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", afterDate) + "') ";
        strSQL += "ORDER BY StartTime ASC";

        try {
            Cursor c = PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
            if (!c.moveToFirst()) {
                c.close();
                return null;
            }

            String strNew = null;
            if (!c.isNull(0))
                strNew = c.getString(0);
            else
                return null;

            if (strNew.trim().length() < 6)
                return null;

            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", _context.getApplicationContext().getResources().getConfiguration().locale);
            Date dblNew = parser.parse(strNew);

            c.close();

            return dblNew;
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Returns the employee's clock-in and clock-out rows from dblRecordTime, inclusive, to 18
     * hours later, inclusive, oldest first, each as a Record of type name and time. The two
     * DbTypes lists are joined with ", " into one IN(...) list, so each must be a quoted SQL list.
     */
    public ArrayList<Record> GetEmployeeSortedRecords(Context context, String employeeId, Date dblRecordTime) {

        DbTypes DBTypes = new DbTypes(context);
        String types = DBTypes.GetClockInTypesForUser();
        types = types+", "+DBTypes.GetClockOutTypesForUser();

        Date afterDate = new Date();
        afterDate.setTime(dblRecordTime.getTime() + (1000 * 60 * 60 * 18));

        String strSQL = "SELECT StartTime, TransType FROM Transfer WHERE TransType IN(" + types + ") AND ";

        strSQL += "Field1Data = " + DatabaseUtils.sqlEscapeString(employeeId.trim()) + " AND Datetime([StartTime]) >= ";
        strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", dblRecordTime) + "') AND ";
        strSQL += "Datetime([StartTime]) <= Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", afterDate) + "') ";
        strSQL += "ORDER BY StartTime ASC";
        ArrayList<Record> dblArr = new ArrayList<Record>();
        try {
            Cursor c = PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
            if (!c.moveToFirst()) {
                c.close();
                return dblArr;
            }

            for (int i = 0; i < c.getCount(); i++) {
                // Rows with a null or short StartTime are skipped, but the loop still steps past
                // them, so each row is visited once.
                if (!c.isNull(0) && c.getString(0).trim().length() >= 6) {
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", _context.getApplicationContext().getResources().getConfiguration().locale);
                    Date dblNew = parser.parse(c.getString(0));
                    String type = c.getString(1);
                    Record record = new Record();
                    record.recordName = type;
                    record.recordTime = dblNew;

                    dblArr.add(record);
                }

                if (!c.moveToNext())
                    break;
            }

            c.close();

            return dblArr;
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return dblArr;
        }
    }

    /**
     * Returns the clock-out-type rows of the employee in the inclusive window from dblRecordTime
     * to 18 hours later, oldest first. A null type list falls back to 'Clock Out', and a parse
     * failure returns the dates read before it.
     */
    public ArrayList<Date> GetEmployeeClockOuts(Context context, String employeeId, Date dblRecordTime) {
        String strClockOuts = new DbTypes(context).GetClockOutTypesForUser();

        Date afterDate = new Date();
        afterDate.setTime(dblRecordTime.getTime() + (1000 * 60 * 60 * 18));

        String strSQL = "";
        if (strClockOuts == null)
            strSQL = "SELECT StartTime FROM Transfer WHERE TransType = 'Clock Out' AND ";
        else
            strSQL = "SELECT StartTime FROM Transfer WHERE TransType IN(" + strClockOuts + ") AND ";

        strSQL += "Field1Data = " + DatabaseUtils.sqlEscapeString(employeeId.trim()) + " AND Datetime([StartTime]) >= ";
        strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", dblRecordTime) + "') AND ";
        strSQL += "Datetime([StartTime]) <= Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", afterDate) + "') ";
        strSQL += "ORDER BY StartTime ASC";

        ArrayList<Date> dblArr = new ArrayList<Date>();

        try {
            Cursor c = PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
            if (!c.moveToFirst()) {
                c.close();
                return dblArr;
            }

            for (int i = 0; i < c.getCount(); i++) {
                if (!c.isNull(0) && c.getString(0).trim().length() >= 6) {
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", _context.getApplicationContext().getResources().getConfiguration().locale);
                    Date dblNew = parser.parse(c.getString(0));

                    dblArr.add(dblNew);
                }

                if (!c.moveToNext())
                    break;
            }

            c.close();

            return dblArr;
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return dblArr;
        }
    }



    /**
     * True when DbTypes reports at least one break-type time button for the user.
     * GetTimeAllocated, GetJobDataAllocation and GetTypesNameForAllocation switch their date
     * filters on this result, and the check builds DbTypes from the static _context.
     */
    public boolean isMeruelo() {
        DbTypes DBTypes = new DbTypes(_context.getApplicationContext());
        return DBTypes.getBreakTypesTimeButtonForUser().size() > 0;
    }

    /**
     * Returns null on every call.
     */
    public String getClockOutBreakStartName() {
        return null;
    }

    /**
     * Sums Duration, read as a float, over the employee's allocation rows. The employee columns
     * come from Types rows with TimeLogic 2, 9, 10 or 12 (plus 6 when filterSixTypes is set) that
     * have an EmployeeButton. The summed rows come only from types with TimeLogic 2 or 9, plus 6
     * when filterSixTypes is set. Returns 0 when no such type exists, no row matches, or a query
     * throws.
     */
    public float GetTimeAllocated(String employeeId, Date startDate, Date endDate, boolean filterSixTypes, int clockOutTimeForTimeButtons) {

        Date currentEndDate = new Date();
        // currentEndDate is startDate plus clockOutTimeForTimeButtons hours; it also stands in for
        // a null endDate.
        currentEndDate.setTime(startDate.getTime() + (clockOutTimeForTimeButtons * 60 * 60 * 1000));

        if (endDate == null)
            endDate = currentEndDate;

        String strSQL = "SELECT TypeName, EmployeeButton FROM Types WHERE (TimeLogic = 2 OR TimeLogic = 9 OR TimeLogic = 10 OR TimeLogic = 12";
        if (filterSixTypes)
            strSQL += " OR TimeLogic = 6";

        strSQL += ") AND EmployeeButton > 0";

        try {
            SQLiteDatabase db = PTSingleton.getDatabase();
            Cursor c = db.rawQuery(strSQL, new String[]{});
            if (!c.moveToFirst()) {
                c.close();
                return 0f;
            }

            // Builds an OR of the employee's Field columns, one per type. Types with
            // EmployeeButton 1 and 3 and employee " E7 " give " AND ((Field1Data = 'E7') OR
            // (Field3Data = 'E7'))". A button shared by several types is repeated, which does not
            // change the result.
            String arrEmployeeFields = " AND (";

            for (int i = 0; i < c.getCount(); i++) {
                if (i > 0)
                    arrEmployeeFields += " OR ";

                arrEmployeeFields += "(Field" + c.getInt(1) + "Data = " + DatabaseUtils.sqlEscapeString(employeeId.trim()) + ")";

                if (!c.moveToNext())
                    break;
            }
            arrEmployeeFields += ")";
            c.close();

            String strDurations;
            // Without break buttons, the range runs from midnight of startDate's day to midnight
            // of currentEndDate's day, half-open, because both dates are formatted without a time.
            // A startDate at 07:00 with 24 hours covers exactly that day.
            if (!isMeruelo()) {
                strDurations = "SELECT Duration FROM Transfer inner join Types ON Types.TypeName = Transfer.TransType WHERE (Datetime([StartTime]) >= Datetime('" + DateFormat.format("yyyy-MM-dd", startDate) + "') AND Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd", currentEndDate) + "') AND (TimeLogic = '2' OR TimeLogic = '9'";
                if (filterSixTypes)
                    strDurations += " OR TimeLogic = '6'";
                strDurations += "))";
            } else {
                if (filterSixTypes)
                    strDurations = "SELECT Duration FROM Transfer inner join Types ON Types.TypeName = Transfer.TransType WHERE ((Datetime([StartTime]) >= Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", startDate) + "')  AND Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", endDate) + "') AND TimeLogic = '6') OR ";
                else
                    strDurations = "SELECT Duration FROM Transfer inner join Types ON Types.TypeName = Transfer.TransType WHERE (";

                strDurations += "(Datetime([StartTime]) == Datetime('" + DateFormat.format("yyyy-MM-dd", startDate) + "') AND (TimeLogic = '2' OR TimeLogic = '9')))";
            }
            // Appended after the closing parenthesis so the employee test applies to every branch
            // above.
            strDurations += arrEmployeeFields;

            try {
                Cursor cd = db.rawQuery(strDurations, new String[]{});
                if (!cd.moveToFirst()) {
                    cd.close();
                    return 0f;
                }

                float dblTotal = 0f;
                for (int i = 0; i < cd.getCount(); i++) {
                    dblTotal += cd.getFloat(0);

                    if (!cd.moveToNext())
                        break;
                }

                cd.close();

                return dblTotal;
            } catch (Exception e) {
                Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
                return 0f;
            }
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }

        return 0f;
    }

    /**
     * Lists Duration, Field3Data, StartTime and the job and phase display values of one type's
     * rows for an employee. It returns null when the type has no employee button, when no row
     * matches, or on error, so a returned list is never empty.
     */
    public ArrayList<JobData> GetJobDataAllocation(String employeeId, Date startDate, Date endDate, int timeLogicType, int typeId) {
        ArrayList<JobData> jobData = new ArrayList<JobData>();

        SQLiteDatabase db = PTSingleton.getDatabase();

        // The job button number comes from Types.JobButton. When that is below 1, a TypesButtons
        // row captioned "Job" is used instead, and its ButtonID plus one names the Field column,
        // so ButtonID 2 gives Field3Display. If neither is found, the job column is left out.
        int iJobButton = getButtonEmpJobPhase(typeId, 1);

        if (iJobButton < 1) {
            String Caption = "Job";

            int i = getButtonIndex(typeId, Caption);

            if (i > -1)
                iJobButton = i + 1;
        }

        // Same lookup for the phase button, using PhaseButton and the caption "Phase".
        int iPhaseButton = getButtonEmpJobPhase(typeId, 2);

        if (iPhaseButton < 1) {
            String Caption = "Phase";

            int i = getButtonIndex(typeId, Caption);

            if (i > -1)
                iPhaseButton = i + 1;
        }

        // The optional job and phase columns go first. Every column is read by name below, so
        // their presence or absence shifts nothing.
        String strSQL = "SELECT ";
        if (iJobButton > 0)
            strSQL = "SELECT Field" + iJobButton + "Display, ";

        if (iPhaseButton > 0)
            strSQL += "Field" + iPhaseButton + "Display, ";

        strSQL += "Duration, Field3Data " + ", StartTime ";

        try {
            // Only the employee button of type typeId is used. If no such type exists, or it has
            // no employee button, the method returns null.
            Cursor cRT = db.rawQuery("SELECT TypeName, EmployeeButton FROM Types WHERE (TypeID = " + typeId + ") AND EmployeeButton > 0", new String[]{});
            if (!cRT.moveToFirst()) {
                cRT.close();
                return null;
            }

            String arrEmployeeFields = " AND (";

            for (int i = 0; i < cRT.getCount(); i++) {
                if (i > 0)
                    arrEmployeeFields += " OR ";

                arrEmployeeFields += "(Field" + cRT.getInt(1) + "Data = " + DatabaseUtils.sqlEscapeString(employeeId.trim()) + ")";

                if (!cRT.moveToNext())
                    break;
            }
            arrEmployeeFields += ")";
            cRT.close();

            Date currdate = new Date();
            // currdate is a full 24 hours after startDate and also replaces a null endDate.
            currdate.setTime(startDate.getTime() + (1000 * 60 * 60 * 24));

            if (endDate == null)
                endDate = currdate;

            strSQL += "FROM Transfer inner join Types ON Types.TypeName = Transfer.TransType WHERE ";

            // Without break buttons, the range runs from midnight of startDate's day to midnight
            // of the next day. With them, timeLogicType 6 uses startDate to endDate with full
            // times, and any other value keeps only rows whose StartTime equals midnight of
            // startDate's day.
            if (!isMeruelo()) {
                strSQL += "(Datetime([StartTime]) >= Datetime('" + DateFormat.format("yyyy-MM-dd", startDate) + "') AND Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd", currdate) + "') AND TypeID = '" + typeId + "')" + arrEmployeeFields;
            } else if (timeLogicType == 6) {
                strSQL += "((Datetime([StartTime]) >= Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", startDate) + "')  AND Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", endDate) + "') AND TypeID = '" + typeId + "'))" + arrEmployeeFields;
            } else {
                strSQL += "((Datetime([StartTime]) = Datetime('" + DateFormat.format("yyyy-MM-dd", startDate) + "') AND Types.TypeID = '" + typeId + "'))" + arrEmployeeFields;
            }
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }

        try {
            Cursor c = db.rawQuery(strSQL, new String[]{});
            if (!c.moveToFirst()) {
                c.close();
                return null;
            }

            // The leading columns are looked up by name because their positions depend on which
            // buttons exist.
            for (int i = 0; i < c.getCount(); i++) {
                JobData jdr = new JobData();
                if (iJobButton > 0)
                    jdr.jobDisplayValue = c.getString(c.getColumnIndex("Field" + iJobButton + "Display"));

                if (iPhaseButton > 0)
                    jdr.phaseDisplayValue = c.getString(c.getColumnIndex("Field" + iPhaseButton + "Display"));

                jdr.duration = c.getFloat(c.getColumnIndex("Duration"));
                jdr.fieldData = c.getString(c.getColumnIndex("Field3Data"));
                jdr.setStartTime(c.getString(c.getColumnIndex("StartTime")));
                jobData.add(jdr);

                if (!c.moveToNext())
                    break;
            }

            c.close();
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }

        return jobData;
    }

    /**
     * Returns the ButtonID of the first TypesButtons row of this type with exactly this caption,
     * or -1 when there is none or the query throws.
     */
    public int getButtonIndex(int typeId, String Caption) {

        int iButton = -1;

        SQLiteDatabase db = PTSingleton.getDatabase();

        String strSQL = "select ButtonID from TypesButtons where TypeID = '" + typeId + "' AND Caption = ?";

        try {
            Cursor c = db.rawQuery(strSQL, new String[]{Caption});
            if (c.moveToFirst())
                iButton = c.getInt(0);

            c.close();
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }

        return iButton;
    }

    /**
     * Reads one button number from the type's Types row: 0 selects EmployeeButton, 1 selects
     * JobButton, and any other value selects PhaseButton. Returns -1 when the type is missing or
     * the query throws.
     */
    public int getButtonEmpJobPhase(int typeId, int EmpJobPhase) {
        int iButton = -1;

        SQLiteDatabase db = PTSingleton.getDatabase();

        String strSQL = "select EmployeeButton, JobButton, PhaseButton from Types where TypeID = '" + typeId + "'";

        try {
            Cursor c = db.rawQuery(strSQL, new String[]{});
            if (c.moveToFirst()) {
                switch (EmpJobPhase) {
                    case 0:
                        iButton = c.getInt(0);
                        break;
                    case 1:
                        iButton = c.getInt(1);
                        break;
                    default:
                        iButton = c.getInt(2);
                }
            }

            c.close();
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }

        return iButton;
    }


    /**
     * columnName is inserted raw after SELECT, and rows are read by position as name (0), time
     * logic (1) and type id (2). It must therefore produce at least those three columns in that
     * order, such as "TypeName, TimeLogic, TypeID". Rows from the main TimeLogic 2/9 query come
     * first, ordered by TimeLogic descending, followed by the TimeLogic 6 rows when filterSixTypes
     * is set. isDistinct adds DISTINCT to both queries.
     */
    public ArrayList<TypeRecord> GetTypesNameForAllocation(String columnName, String employeeId, Date startDate, Date endDate, boolean isDistinct, boolean filterSixTypes, int clockOutTimeForTimeButtons) {

        SQLiteDatabase db = PTSingleton.getDatabase();

        String strSQL = "SELECT ";
        String strSixTypes = "SELECT ";

        if (isDistinct) {
            strSQL = "SELECT " + "DISTINCT ";
            strSixTypes = "SELECT " + "DISTINCT ";
        }

        strSQL = strSQL + columnName + " ";
        strSixTypes = strSixTypes + columnName + " ";


        try {

            String strRecordTypes = "SELECT TypeName, EmployeeButton, TypeID FROM Types WHERE (TimeLogic = 2 OR TimeLogic = 9 OR TimeLogic = 10 OR TimeLogic = 12";
            if (filterSixTypes) {
                strRecordTypes += " OR TimeLogic = 6";
            }

            strRecordTypes += ") AND EmployeeButton > 0";


            // This cursor only supplies the employee Field columns; an empty result ends the
            // method with null.
            Cursor cRT = db.rawQuery(strRecordTypes, new String[]{});
            if (!cRT.moveToFirst()) {
                cRT.close();
                return null;
            }

            String arrEmployeeFields = " AND (";

            for (int i = 0; i < cRT.getCount(); i++) {

                if (i > 0)
                    arrEmployeeFields += " OR ";

                arrEmployeeFields += "(Field" + cRT.getInt(1) + "Data = " + DatabaseUtils.sqlEscapeString(employeeId.trim()) + ")";

                if (!cRT.moveToNext())
                    break;
            }
            arrEmployeeFields += ")";

            Date currentEndDate = new Date();
            // currentEndDate is startDate plus clockOutTimeForTimeButtons hours and replaces a
            // null endDate.
            currentEndDate.setTime(startDate.getTime() + (clockOutTimeForTimeButtons * 60 * 60 * 1000));

            if (endDate == null)
                endDate = currentEndDate;

            // With break buttons, the 2/9 rows must start exactly at midnight of startDate's day,
            // and the 6 rows fall between startDate and endDate using full times. Without break
            // buttons, both queries use the date-only range from startDate's day to
            // currentEndDate's day, half-open.
            if (isMeruelo()) {
                strSQL += "FROM Transfer inner join Types ON Types.TypeName = Transfer.TransType WHERE ((Datetime([StartTime]) == Datetime('" + DateFormat.format("yyyy-MM-dd", startDate) + "') AND (TimeLogic = '2' OR TimeLogic = '9')))" + arrEmployeeFields + " ORDER BY TimeLogic DESC";
                if (filterSixTypes)
                    strSixTypes += "FROM Transfer inner join Types ON Types.TypeName = Transfer.TransType WHERE ((Datetime([StartTime]) >= Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", startDate) + "')  AND Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", endDate) + "') AND TimeLogic = '6')) " + arrEmployeeFields;
            } else {
                strSQL += "FROM Transfer inner join Types ON Types.TypeName = Transfer.TransType WHERE (Datetime([StartTime]) >= Datetime('" + DateFormat.format("yyyy-MM-dd", startDate) + "') AND Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd", currentEndDate) + "') AND (TimeLogic = '2' OR TimeLogic = '9'))" + arrEmployeeFields + " ORDER BY TimeLogic DESC";
                if (filterSixTypes)
                    strSixTypes += "FROM Transfer inner join Types ON Types.TypeName = Transfer.TransType WHERE (Datetime([StartTime]) >= Datetime('" + DateFormat.format("yyyy-MM-dd", startDate) + "') AND Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd", currentEndDate) + "') AND (TimeLogic = '6'))" + arrEmployeeFields;

            }
            cRT.close();
        } catch (Exception e) {
            // A failure above leaves strSQL holding only the SELECT list, so the query below
            // throws and null is returned.
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }

        try {
            Cursor c = db.rawQuery(strSQL, new String[]{});

            Cursor c1 = null;
            if (filterSixTypes) {
                c1 = db.rawQuery(strSixTypes, new String[]{});
            }

            ArrayList<TypeRecord> typeRecords = new ArrayList<TypeRecord>();

            if (c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    TypeRecord r = new TypeRecord();
                    r.typeID = c.getInt(2);
                    r.typeName = c.getString(0);
                    r.timeLogic = c.getInt(1);
                    typeRecords.add(r);
                    if (!c.moveToNext())
                        break;
                }
            }
            c.close();

            if (c1 != null) {
                if (c1.moveToFirst()) {
                    for (int i = 0; i < c1.getCount(); i++) {
                        TypeRecord r = new TypeRecord();
                        r.typeID = c1.getInt(2);
                        r.typeName = c1.getString(0);
                        r.timeLogic = c1.getInt(1);
                        typeRecords.add(r);
                        if (!c1.moveToNext())
                            break;
                    }
                }
                c1.close();
            }

            return typeRecords;
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Collects distinct employee ids from every row of a report type, meaning TimeLogic 2, 3, 4,
     * 6, 9, 10 or 12 with an employee button. Each row contributes the Field column named by its
     * own type's EmployeeButton. Ids keep first-seen order; the list is empty when there are no
     * report types, no rows, or an error.
     */
    public ArrayList<String> GetReportEmployees() {
        ArrayList<String> arrString = new ArrayList<String>();

        String strReportTypes = "SELECT TypeName, EmployeeButton, TypeID FROM Types WHERE ";
        strReportTypes += "(TimeLogic = 2 OR TimeLogic = 6 OR TimeLogic = 9 OR TimeLogic = 3 OR TimeLogic = 4 OR TimeLogic = 10 OR TimeLogic = 12) AND ";
        strReportTypes += "EmployeeButton > 0";

        try {
            SQLiteDatabase db = PTSingleton.getDatabase();
            Cursor crt = db.rawQuery(strReportTypes, new String[]{});
            if (!crt.moveToFirst()) {
                crt.close();
                return arrString;
            }

            String strEmployees = "SELECT Transfer.Field1Data, Transfer.Field2Data, ";
            strEmployees += "Transfer.Field3Data, Transfer.Field4Data, Transfer.Field5Data, ";
            strEmployees += "Transfer.Field6Data, Transfer.Field7Data, Transfer.Field8Data, Transfer.Field9Data, ";
            strEmployees += "Types.EmployeeButton ";
            strEmployees += "FROM Transfer INNER JOIN Types ON Transfer.TransType = Types.TypeName ";
            // Datetime() yields NULL for text it cannot read, so this fixed lower bound also keeps
            // out rows whose StartTime is unreadable.
            strEmployees += "WHERE Datetime([StartTime]) >= Datetime('1999-01-01 00:00:00') ";
            strEmployees += "AND (";

            for (int i = 0; i < crt.getCount(); i++) {
                if (i > 0)
                    strEmployees += " OR ";

                strEmployees += "(TransType = " + DatabaseUtils.sqlEscapeString(crt.getString(0)) + ")";

                if (!crt.moveToNext())
                    break;
            }
            strEmployees += ")";

            crt.close();

            Cursor ce = db.rawQuery(strEmployees, new String[]{});
            if (!ce.moveToFirst()) {
                ce.close();
                return arrString;
            }

            for (int i = 0; i < ce.getCount(); i++) {
                // The nine Field*Data columns occupy positions 0 to 8, so EmployeeButton minus one
                // is the column index: EmployeeButton 3 reads position 2, which is Field3Data.
                int num = ce.getInt(9) - 1;
                if (num >= 0) {
                    String strName = ce.getString(num);
                    if (!arrString.contains(strName))
                        arrString.add(strName);
                }

                if (!ce.moveToNext())
                    break;
            }

            ce.close();
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }

        return arrString;
    }

    /**
     * Returns the distinct calendar days, as Dates at midnight, on which any report-type row
     * started, oldest first, with no employee filter.
     */
    public ArrayList<Date> GetReportDates() {
        ArrayList<Date> arrDates = new ArrayList<Date>();

        String strReportTypes = "SELECT TypeName, EmployeeButton FROM Types WHERE ";
        strReportTypes += "(TimeLogic = 2 OR TimeLogic = 6 OR TimeLogic = 9 OR TimeLogic = 3 OR TimeLogic = 4 OR TimeLogic = 10 OR TimeLogic = 12) AND ";
        strReportTypes += "EmployeeButton > 0";

        try {
            SQLiteDatabase db = PTSingleton.getDatabase();
            Cursor crt = db.rawQuery(strReportTypes, new String[]{});
            if (!crt.moveToFirst()) {
                crt.close();
                return arrDates;
            }

            String strDates = "SELECT StartTime FROM Transfer ";
            strDates += "WHERE Datetime([StartTime]) >= Datetime('1999-01-01 00:00:00') ";
            strDates += "AND (";

            for (int i = 0; i < crt.getCount(); i++) {
                if (i > 0)
                    strDates += " OR ";

                strDates += "(TransType = " + DatabaseUtils.sqlEscapeString(crt.getString(0)) + ")";

                if (!crt.moveToNext())
                    break;
            }
            strDates += ") ORDER BY StartTime ASC";

            crt.close();

            Cursor cd = db.rawQuery(strDates, new String[]{});
            if (!cd.moveToFirst()) {
                cd.close();
                return arrDates;
            }

            for (int i = 0; i < cd.getCount(); i++) {
                // getDatePart cuts each StartTime down to its day, so Date.equals, which compares
                // milliseconds, merges rows from the same day. A ParseException there ends the
                // loop through the catch, and the days found so far are returned.
                Date datNew = getDatePart(cd.getString(0));
                if (!arrDates.contains(datNew))
                    arrDates.add(datNew);

                if (!cd.moveToNext())
                    break;
            }

            cd.close();
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }

        return arrDates;
    }


    /**
     * Returns one StartTimeModel per distinct (Field1Display, Field1Data, day) among rows of
     * report types, a type set that here also includes TimeLogic 1 and 5, newest first. Field1 is
     * used whatever the type's EmployeeButton is, and Date holds SQLite's DATE() text in
     * yyyy-MM-dd form.
     */
    public ArrayList<StartTimeModel> GetReportDatesNew() {
        ArrayList<StartTimeModel> arrDates = new ArrayList<StartTimeModel>();

        String strReportTypes = "SELECT TypeName, EmployeeButton FROM Types WHERE ";
        strReportTypes += "(TimeLogic = 2 OR TimeLogic = 1 OR TimeLogic = 5 OR TimeLogic = 6 OR TimeLogic = 9 OR TimeLogic = 3 OR TimeLogic = 4 OR TimeLogic = 10 OR TimeLogic = 12) AND ";
        strReportTypes += "EmployeeButton > 0";

        try {
            SQLiteDatabase db = PTSingleton.getDatabase();
            Cursor crt = db.rawQuery(strReportTypes, new String[]{});
            if (!crt.moveToFirst()) {
                crt.close();
                return arrDates;
            }

            String strDates = "SELECT DISTINCT Field1Display , Field1Data , DATE(StartTime) as 'Datee' FROM Transfer ";
            strDates += "WHERE Datetime([StartTime]) >= Datetime('1999-01-01 00:00:00') ";
            strDates += "AND (";

            for (int i = 0; i < crt.getCount(); i++) {
                if (i > 0)
                    strDates += " OR ";

                strDates += "(TransType = " + DatabaseUtils.sqlEscapeString(crt.getString(0)) + ")";

                if (!crt.moveToNext())
                    break;
            }
            strDates += ") ORDER BY StartTime DESC";

            crt.close();

            Cursor cd = db.rawQuery(strDates, new String[]{});
            if (!cd.moveToFirst()) {
                cd.close();
                return arrDates;
            }
            if (cd.moveToFirst()) {
                while (!cd.isAfterLast()) {
                    StartTimeModel Model = new StartTimeModel();
                    Model.Name = cd.getString(cd.getColumnIndex("Field1Display"));
                    Model.ID = cd.getString(cd.getColumnIndex("Field1Data"));
                    Model.Date = cd.getString(cd.getColumnIndex("Datee"));
                    arrDates.add(Model);
                    cd.moveToNext();
                }
            }
            cd.close();


        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            Log.d(TAG, "GetReportDatesNew: " + TAGG + e.getMessage());
        }

        return arrDates;
    }

    /**
     * Returns only the distinct days, as DATE() text, over the same nine TimeLogic values, newest
     * first. Unlike GetReportDatesNew, it has no fixed lower bound on StartTime.
     */
    public ArrayList<StartTimeModel> GetReportDatesUpdate() {
        ArrayList<StartTimeModel> arrDates = new ArrayList<StartTimeModel>();

        String strReportTypes = "SELECT TypeName, EmployeeButton FROM Types WHERE ";
        strReportTypes += "(TimeLogic = 2 OR TimeLogic = 1 OR TimeLogic = 5 OR TimeLogic = 6 OR TimeLogic = 9 OR TimeLogic = 3 OR TimeLogic = 4 OR TimeLogic = 10 OR TimeLogic = 12) AND ";
        strReportTypes += "EmployeeButton > 0";

        try {
            SQLiteDatabase db = PTSingleton.getDatabase();
            Cursor crt = db.rawQuery(strReportTypes, new String[]{});
            if (!crt.moveToFirst()) {
                crt.close();
                return arrDates;
            }

            String strDates = "SELECT DISTINCT  DATE(StartTime) as 'Date'  FROM Transfer ";
            strDates += "WHERE (";

            for (int i = 0; i < crt.getCount(); i++) {
                if (i > 0)
                    strDates += " OR ";

                strDates += "(TransType = " + DatabaseUtils.sqlEscapeString(crt.getString(0)) + ")";

                if (!crt.moveToNext())
                    break;
            }
            strDates += ") ORDER BY StartTime DESC";

            crt.close();

            Cursor cd = db.rawQuery(strDates, new String[]{});
            if (!cd.moveToFirst()) {
                cd.close();
                return arrDates;
            }
            if (cd.moveToFirst()) {
                while (!cd.isAfterLast()) {
                    StartTimeModel Model = new StartTimeModel();
                    Model.Date = cd.getString(cd.getColumnIndex("Date"));
                    arrDates.add(Model);
                    cd.moveToNext();
                }
            }
            cd.close();


        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            Log.d(TAG, "GetReportDatesNew: " + TAGG + e.getMessage());
        }

        return arrDates;
    }

    /**
     * Turns "D T" text into D at 00:00:00 with the shared-locale parser. Text that does not split
     * into exactly two parts on a single space, or whose date part is shorter than 8 characters,
     * yields the fixed fallback day that the report queries also use as their lower bound. A date
     * part that does not parse throws ParseException.
     */
    private Date getDatePart(String dateTimeAsString) throws ParseException {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", _context.getApplicationContext().getResources().getConfiguration().locale);

        String[] strArr = dateTimeAsString.split(" ");
        if (strArr.length != 2)
            return parser.parse("1999-01-01" + " " + "00:00:00");

        if (strArr[0].length() < 8)
            return parser.parse("1999-01-01" + " " + "00:00:00");

        return parser.parse(strArr[0] + " " + "00:00:00");
    }

    /**
     * Returns a cursor of one employee's report-type rows, oldest first, with Duration, TransType,
     * StartTime and Field1 to Field9 Display. Each type adds its own pair test: a type Labor on
     * button 2 and Clock In on button 1 give (Field2Data = 'E7' AND TransType = 'Labor') OR
     * (Field1Data = 'E7' AND TransType = 'Clock In'). Null means no report types or an error; the
     * caller closes the cursor.
     */
    public Cursor GetReportData(String employeeId) {
        String strReportTypes = "SELECT TypeName, EmployeeButton FROM Types WHERE ";
        strReportTypes += "(TimeLogic = 2 OR TimeLogic = 6 OR TimeLogic = 9 OR TimeLogic = 3 OR TimeLogic = 4 OR TimeLogic = 10 OR TimeLogic = 12 ) AND ";
        strReportTypes += "EmployeeButton > 0";

        try {
            SQLiteDatabase db = PTSingleton.getDatabase();
            Cursor crt = db.rawQuery(strReportTypes, new String[]{});
            if (!crt.moveToFirst()) {
                crt.close();
                return null;
            }

            String strRecords = "SELECT Duration, TransType, StartTime,  Field1Display, Field2Display, ";
            strRecords += "Field3Display, Field4Display, Field5Display, Field6Display, ";
            strRecords += "Field7Display, Field8Display, Field9Display ";
            strRecords += "FROM Transfer ";
            strRecords += "WHERE Datetime([StartTime]) >= Datetime('1999-01-01 00:00:00') ";
            strRecords += "AND (";

            for (int i = 0; i < crt.getCount(); i++) {
                if (i > 0)
                    strRecords += " OR ";

                strRecords += "(Field" + crt.getInt(1) + "Data = " + DatabaseUtils.sqlEscapeString(employeeId.trim()) + " AND TransType = " + DatabaseUtils.sqlEscapeString(crt.getString(0)) + ")";

                if (!crt.moveToNext())
                    break;
            }
            strRecords += ") ORDER BY StartTime ASC";

            crt.close();

            return db.rawQuery(strRecords, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * strTimeLogic is pasted raw after WHERE and followed at once by AND, so it must be a complete
     * condition ending in a space or a closing parenthesis. The employee id is escaped but not
     * trimmed, and the employee must sit in Field1Data.
     */
    public Cursor GetReportDataByTimeLogic(String employeeId, String strTimeLogic) {
        String strRecords = "SELECT Duration, TransType, StartTime,  Field1Display, Field2Display, ";
        strRecords += "Field3Display, Field4Display, Field5Display, Field6Display, ";
        strRecords += "Field7Display, Field8Display, Field9Display ";
        strRecords += "FROM Transfer WHERE ";
        strRecords += strTimeLogic;
        strRecords += "AND Field1Data =";
        strRecords += DatabaseUtils.sqlEscapeString(employeeId);
        strRecords += " ORDER BY StartTime ASC";

        try {
            return PTSingleton.getDatabase().rawQuery(strRecords, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Uses the same columns and per-type employee test as GetReportData, limited to a window from
     * midnight of date's day to date plus 24 hours, exclusive. For a date at 00:00, that window is
     * exactly one day.
     */
    public Cursor GetReportDataByDate(String employeeId, Date date) {
        Date afterDate = new Date();
        afterDate.setTime(date.getTime() + (1000 * 60 * 60 * 24));
        String strReportTypes = "SELECT TypeName, EmployeeButton FROM Types WHERE ";
        strReportTypes += "(TimeLogic = 2 OR TimeLogic = 6 OR TimeLogic = 9 OR TimeLogic = 3 OR TimeLogic = 4 OR TimeLogic = 10 OR TimeLogic = 12) AND ";
        strReportTypes += "EmployeeButton > 0";

        try {
            SQLiteDatabase db = PTSingleton.getDatabase();
            Cursor crt = db.rawQuery(strReportTypes, new String[]{});
            if (!crt.moveToFirst()) {
                crt.close();
                return null;
            }

            String strRecords = "SELECT Duration, TransType, StartTime, Field1Display, Field2Display, ";
            strRecords += "Field3Display, Field4Display, Field5Display, Field6Display, ";
            strRecords += "Field7Display, Field8Display, Field9Display FROM Transfer ";
            strRecords += "WHERE Datetime([StartTime]) >= Datetime('";
            strRecords += DateFormat.format("yyyy-MM-dd 00:00:00", date) + "') AND ";
            strRecords += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", afterDate) + "') ";
            strRecords += "AND ";
            strRecords += "(";

            for (int i = 0; i < crt.getCount(); i++) {
                if (i > 0)
                    strRecords += " OR ";

                strRecords += "(Field" + crt.getInt(1) + "Data = " + DatabaseUtils.sqlEscapeString(employeeId.trim()) + " AND TransType = " + DatabaseUtils.sqlEscapeString(crt.getString(0)) + ")";

                if (!crt.moveToNext())
                    break;
            }
            strRecords += ") ORDER BY StartTime ASC";

            crt.close();

            return db.rawQuery(strRecords, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Returns distinct employee id and name pairs from Field1 of rows typed '1 Labor' or 'End of
     * Day', matched on the trimmed type with LIKE so ASCII case is ignored. Only rows between
     * midnight of currentDate's day and afterDate, exclusive, count, and results are sorted by
     * name.
     */
    public Cursor GetHunterReportEmployees(Date currentDate, Date afterDate) {
        String strRecords = "SELECT DISTINCT ";
        strRecords += "Field1Data, ";
        strRecords += "Field1Display ";
        strRecords += "FROM Transfer ";
        strRecords += "WHERE (trim(TransType) LIKE '1 Labor' OR trim(TransType) LIKE 'End of Day') ";
        strRecords += "AND Datetime([StartTime]) >= Datetime('";
        strRecords += DateFormat.format("yyyy-MM-dd 00:00:00", currentDate) + "') AND ";
        strRecords += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", afterDate) + "') ";
        strRecords += "ORDER BY Field1Display ASC";

        try {
            return PTSingleton.getDatabase().rawQuery(strRecords, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Returns full-layout rows, readable with getTransferDataFromDb, of one employee's '1 Labor'
     * records in the same window, oldest first. The employee is matched on trimmed Field1Data with
     * LIKE.
     */
    public Cursor getHunterLabor(String employeeId, Date currentDate, Date afterDate) {
        String strRecords = "SELECT RecordID as _id, ";
        strRecords += "UserID, ";
        strRecords += "TransType, ";
        strRecords += "Field1Data, ";
        strRecords += "Field1Display, ";
        strRecords += "Field2Data, ";
        strRecords += "Field2Display, ";
        strRecords += "Field3Data, ";
        strRecords += "Field3Display, ";
        strRecords += "Field4Data, ";
        strRecords += "Field4Display, ";
        strRecords += "Field5Data, ";
        strRecords += "Field5Display, ";
        strRecords += "Field6Data, ";
        strRecords += "Field6Display,";
        strRecords += "StartTime, ";
        strRecords += "EndTime, ";
        strRecords += "Duration, ";
        strRecords += "DateTimeStamp, ";
        strRecords += "Transd, ";
        strRecords += "DuplicateOK, ";
        strRecords += "Signature, ";
        strRecords += "Field7Data, ";
        strRecords += "Field7Display, ";
        strRecords += "Field8Data, ";
        strRecords += "Field8Display, ";
        strRecords += "Field9Data, ";
        strRecords += "Field9Display, ";
        strRecords += "Submitted, ";
        strRecords += "cdtRecID ";
        strRecords += "FROM Transfer ";
        strRecords += "WHERE trim(TransType) LIKE '1 Labor' ";
        strRecords += "AND Datetime([StartTime]) >= Datetime('";
        strRecords += DateFormat.format("yyyy-MM-dd 00:00:00", currentDate) + "') AND ";
        strRecords += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", afterDate) + "') ";
        strRecords += "AND trim(Field1Data) LIKE " + DatabaseUtils.sqlEscapeString(employeeId.trim()) + " ";
        strRecords += "ORDER BY StartTime ASC";

        try {
            return PTSingleton.getDatabase().rawQuery(strRecords, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Same as the labor query above, for 'End of Day' rows.
     */
    public Cursor getHunterEndOfDay(String employeeId, Date currentDate, Date afterDate) {
        String strRecords = "SELECT RecordID as _id, ";
        strRecords += "UserID, ";
        strRecords += "TransType, ";
        strRecords += "Field1Data, ";
        strRecords += "Field1Display, ";
        strRecords += "Field2Data, ";
        strRecords += "Field2Display, ";
        strRecords += "Field3Data, ";
        strRecords += "Field3Display, ";
        strRecords += "Field4Data, ";
        strRecords += "Field4Display, ";
        strRecords += "Field5Data, ";
        strRecords += "Field5Display, ";
        strRecords += "Field6Data, ";
        strRecords += "Field6Display,";
        strRecords += "StartTime, ";
        strRecords += "EndTime, ";
        strRecords += "Duration, ";
        strRecords += "DateTimeStamp, ";
        strRecords += "Transd, ";
        strRecords += "DuplicateOK, ";
        strRecords += "Signature, ";
        strRecords += "Field7Data, ";
        strRecords += "Field7Display, ";
        strRecords += "Field8Data, ";
        strRecords += "Field8Display, ";
        strRecords += "Field9Data, ";
        strRecords += "Field9Display, ";
        strRecords += "Submitted, ";
        strRecords += "cdtRecID ";
        strRecords += "FROM Transfer ";
        strRecords += "WHERE trim(TransType) LIKE 'End of Day' ";
        strRecords += "AND Datetime([StartTime]) >= Datetime('";
        strRecords += DateFormat.format("yyyy-MM-dd 00:00:00", currentDate) + "') AND ";
        strRecords += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", afterDate) + "') ";
        strRecords += "AND trim(Field1Data) LIKE " + DatabaseUtils.sqlEscapeString(employeeId.trim()) + " ";
        strRecords += "ORDER BY StartTime ASC";

        try {
            return PTSingleton.getDatabase().rawQuery(strRecords, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Returns labor rows as above, narrowed to those with a non-empty Field5Data; a NULL
     * Field5Data also fails the <> test and is left out.
     */
    public Cursor getHunterEquipment(String employeeId, Date currentDate, Date afterDate) {
        String strRecords = "SELECT RecordID as _id, ";
        strRecords += "UserID, ";
        strRecords += "TransType, ";
        strRecords += "Field1Data, ";
        strRecords += "Field1Display, ";
        strRecords += "Field2Data, ";
        strRecords += "Field2Display, ";
        strRecords += "Field3Data, ";
        strRecords += "Field3Display, ";
        strRecords += "Field4Data, ";
        strRecords += "Field4Display, ";
        strRecords += "Field5Data, ";
        strRecords += "Field5Display, ";
        strRecords += "Field6Data, ";
        strRecords += "Field6Display,";
        strRecords += "StartTime, ";
        strRecords += "EndTime, ";
        strRecords += "Duration, ";
        strRecords += "DateTimeStamp, ";
        strRecords += "Transd, ";
        strRecords += "DuplicateOK, ";
        strRecords += "Signature, ";
        strRecords += "Field7Data, ";
        strRecords += "Field7Display, ";
        strRecords += "Field8Data, ";
        strRecords += "Field8Display, ";
        strRecords += "Field9Data, ";
        strRecords += "Field9Display, ";
        strRecords += "Submitted, ";
        strRecords += "cdtRecID ";
        strRecords += "FROM Transfer ";
        strRecords += "WHERE trim(TransType) LIKE '1 Labor' ";
        strRecords += "AND Datetime([StartTime]) >= Datetime('";
        strRecords += DateFormat.format("yyyy-MM-dd 00:00:00", currentDate) + "') AND ";
        strRecords += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", afterDate) + "') ";
        strRecords += "AND trim(Field1Data) LIKE " + DatabaseUtils.sqlEscapeString(employeeId.trim()) + " AND Field5Data <> '' ";
        strRecords += "ORDER BY StartTime ASC";

        try {
            return PTSingleton.getDatabase().rawQuery(strRecords, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Reads the job and drill Field columns of the latest 'Clock In' row of any employee, strictly
     * after dblRecordTime and before 24 hours later. Button numbers are zero-based here, so
     * jobButton 1 reads Field2Data. Returns up to two trimmed values. A null column is skipped, so
     * if one is null the other sits at index 0 and its position alone does not say which it is.
     */
    public ArrayList<String> GetClockInJobAndDrill(Date dblRecordTime, int jobButton, int drillButton) {
        ArrayList<String> jobAndDrill = new ArrayList<String>();

        Date afterDate = new Date();
        afterDate.setTime(dblRecordTime.getTime() + (1000 * 60 * 60 * 24));

        String strSQL = "SELECT ";
        strSQL += "Field" + (jobButton + 1) + "Data AS JobData, ";
        strSQL += "Field" + (drillButton + 1) + "Data AS DrillData ";
        strSQL += " FROM Transfer WHERE TransType = 'Clock In' AND ";
        strSQL += "Datetime([StartTime]) > ";
        strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", dblRecordTime) + "') AND ";
        strSQL += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", afterDate) + "') ";
        strSQL += "ORDER BY StartTime DESC";

        try {
            Cursor c = PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
            if (!c.moveToFirst()) {
                c.close();
                return jobAndDrill;
            }

            if (!c.isNull(0))
                jobAndDrill.add(c.getString(0).trim());

            if (!c.isNull(1))
                jobAndDrill.add(c.getString(1).trim());

            c.close();

            return jobAndDrill;
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return jobAndDrill;
        }
    }

    /**
     * Same as GetClockInJobAndDrill, restricted to the employee in Field1Data.
     */
    public ArrayList<String> GetEmployeeClockInJobAndDrill(String empId, Date dblRecordTime, int jobButton, int drillButton) {
        ArrayList<String> jobAndDrill = new ArrayList<String>();

        Date afterDate = new Date();
        afterDate.setTime(dblRecordTime.getTime() + (1000 * 60 * 60 * 24));

        String strSQL = "SELECT ";
        strSQL += "Field" + (jobButton + 1) + "Data AS JobData, ";
        strSQL += "Field" + (drillButton + 1) + "Data AS DrillData ";
        strSQL += " FROM Transfer WHERE TransType = 'Clock In' AND ";
        strSQL += "Field1Data = " + DatabaseUtils.sqlEscapeString(empId.trim()) + " AND ";
        strSQL += "Datetime([StartTime]) > ";
        strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", dblRecordTime) + "') AND ";
        strSQL += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", afterDate) + "') ";
        strSQL += "ORDER BY StartTime DESC";

        try {
            Cursor c = PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
            if (!c.moveToFirst()) {
                c.close();
                return jobAndDrill;
            }

            if (!c.isNull(0))
                jobAndDrill.add(c.getString(0).trim());

            if (!c.isNull(1))
                jobAndDrill.add(c.getString(1).trim());

            c.close();

            return jobAndDrill;
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return jobAndDrill;
        }
    }

    /**
     * Parses the lunch Field column (button plus one) of the employee's earliest 'Clock Out' row
     * after dblRecordTime, within 24 hours, as a float. No row, a null value, or text
     * Float.parseFloat rejects, such as "" or "abc", gives 0.
     */
    public float GetEmployeeClockOutLunch(String empId, Date dblRecordTime, int lunchButton) {
        float duration = 0;

        Date afterDate = new Date();
        afterDate.setTime(dblRecordTime.getTime() + (1000 * 60 * 60 * 24));

        String strSQL = "SELECT ";
        strSQL += "Field" + (lunchButton + 1) + "Data AS LunchData ";
        strSQL += " FROM Transfer WHERE TransType = 'Clock Out' AND ";
        strSQL += "Field1Data = " + DatabaseUtils.sqlEscapeString(empId.trim()) + " AND ";
        strSQL += "Datetime([StartTime]) > ";
        strSQL += "Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", dblRecordTime) + "') AND ";
        strSQL += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", afterDate) + "') ";
        strSQL += "ORDER BY StartTime ASC";

        try {
            Cursor c = PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});
            if (!c.moveToFirst()) {
                c.close();
                return duration;
            }

            if (!c.isNull(0))
                duration = Float.parseFloat(c.getString(0).trim());

            c.close();

            return duration;
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return duration;
        }
    }

   /**
    * True when at least one row matches condition, which is pasted raw inside parentheses after
    * WHERE. Any exception, including one from malformed condition text, is swallowed and gives
    * false.
    */
   public boolean getIfAnyOne1And5LogicDataPersentInDatabase(String condition) {

        String strSQL = "select Duration, TransType, StartTime,  Field1Display, Field2Display, Field3Display, Field4Display, Field5Display, Field6Display, Field7Display, Field8Display, Field9Display  from Transfer where ( "+condition+" )";

        try {
            Cursor c = PTSingleton.getDatabase().rawQuery(strSQL, new String[]{});

            if (c==null)return false;

            if (c.moveToFirst()) {
                if (c.getCount()>0)
                {
                    c.close();
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }
   /**
    * True only when the first Types row whose lowercased name equals the lowercased typeName has
    * TimeLogic 3. A missing type, a null typeName or any error gives false.
    */
   public boolean isClockInLogicType (String typeName) {

        String strSQL = "Select TimeLogic From  Types where  lower(TypeName) = ?";

        try {
            Cursor c = PTSingleton.getDatabase().rawQuery(strSQL, new String[]{typeName.toLowerCase()});

            if (c==null)return false;

            if (c.moveToFirst()) {
                if (c.getCount()>0)
                {
                    int value= c.getInt(0);
                    c.close();
                    if (value==3)
                        return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }


    /**
     * Returns rows in the same day window as GetReportDataByDate in which the bound id equals any
     * of Field1Data to Field6Data. Field7 to Field9 are not checked, and no type filter is
     * applied.
     */
    public Cursor GetReportDataByDateAndEmpId(String employeeId, Date date) {
        Date afterDate = new Date();
        afterDate.setTime(date.getTime() + (1000 * 60 * 60 * 24));


        String strRecords = "SELECT Duration, TransType, StartTime, Field1Display, Field2Display, ";
        strRecords += "Field3Display, Field4Display, Field5Display, Field6Display, ";
        strRecords += "Field7Display, Field8Display, Field9Display FROM Transfer ";
        strRecords += "WHERE Datetime([StartTime]) >= Datetime('";
        strRecords += DateFormat.format("yyyy-MM-dd 00:00:00", date) + "') AND ";
        strRecords += "Datetime([StartTime]) < Datetime('" + DateFormat.format("yyyy-MM-dd kk:mm:ss", afterDate) + "') ";
        strRecords += "AND ";
        strRecords += "? IN (Field1Data, Field2Data, Field3Data, Field4Data, Field5Data, Field6Data) ORDER BY StartTime ASC";

        try {
            return PTSingleton.getDatabase().rawQuery(strRecords, new String[]{employeeId});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Returns the distinct DATE() days, newest first, on which the employee appears in the
     * EmployeeButton column of a row of that button's type, across the nine report TimeLogic
     * values. The list is empty when there are no types, no rows, or an error.
     */
    public ArrayList<String> GetReportDatesByEmpId(String empId) {
        ArrayList<String> datesList = new ArrayList<String>();

        String strReportTypes = "SELECT TypeName, EmployeeButton FROM Types WHERE ";
        strReportTypes += "(TimeLogic = 2 OR TimeLogic = 6 OR TimeLogic = 1 OR TimeLogic = 5 OR TimeLogic = 9 OR TimeLogic = 3 OR TimeLogic = 4 OR TimeLogic = 10 OR TimeLogic = 12) AND ";
        strReportTypes += "EmployeeButton > 0";

        try {
            SQLiteDatabase db = PTSingleton.getDatabase();
            Cursor crt = db.rawQuery(strReportTypes, new String[]{});
            if (!crt.moveToFirst()) {
                crt.close();
                return datesList;
            }
            String strDates = "SELECT DISTINCT  DATE(StartTime) as 'Date' FROM Transfer ";
            strDates += " WHERE ";

            for (int i = 0; i < crt.getCount(); i++) {
                if (i > 0)
                    strDates += " OR ";
                // The button number is read as text and spliced into the column name, so 4 gives
                // Field4Data.
                String colomName0= "Field"+crt.getString(1)+"Data";

                strDates += "(TransType = " + DatabaseUtils.sqlEscapeString(crt.getString(0)) +" AND " + colomName0 + " = " + DatabaseUtils.sqlEscapeString(empId) + ")";

                if (!crt.moveToNext())
                    break;
            }
            strDates += " ORDER BY StartTime DESC";

            crt.close();

            Cursor cd = db.rawQuery(strDates, new String[]{});
            if (!cd.moveToFirst()) {
                cd.close();
                return datesList;
            }
            if (cd.moveToFirst()) {
                while (!cd.isAfterLast()) {

                    datesList.add(cd.getString(cd.getColumnIndex("Date")));
                    cd.moveToNext();
                }
            }
            cd.close();


        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            Log.d(TAG, "GetReportDatesNew: " + TAGG + e.getMessage());
        }

        return datesList;
    }


    /**
     * strTimeLogic opens right after "WHERE (" and is followed by AND, so it must end in a space
     * or a closing parenthesis; the opening parenthesis closes after the employee test.
     * selectedDate must be in DATE() form, yyyy-MM-dd, to compare equal. The employee may appear
     * in any of Field1Data to Field6Data.
     */
    public Cursor GetReportDataByTimeLogicEmpIdAndDate(String employeeId, String strTimeLogic, String selectedDate) {
        String strRecords = "SELECT Duration, TransType, StartTime,  Field1Display, Field2Display, ";
        strRecords += "Field3Display, Field4Display, Field5Display, Field6Display, ";
        strRecords += "Field7Display, Field8Display, Field9Display ";
        strRecords += "FROM Transfer WHERE (";
        strRecords += strTimeLogic;

        strRecords += "AND Date(StartTime) = ";
        strRecords += DatabaseUtils.sqlEscapeString(selectedDate) + " AND ";

        String quotedEmployeeId = DatabaseUtils.sqlEscapeString(employeeId);
        strRecords += "( Field1Data =" + quotedEmployeeId + " OR ";
        strRecords += " Field2Data =" + quotedEmployeeId + " OR ";
        strRecords += " Field3Data =" + quotedEmployeeId + " OR ";
        strRecords += " Field4Data =" + quotedEmployeeId + " OR ";
        strRecords += " Field5Data =" + quotedEmployeeId + " OR ";
        strRecords += " Field6Data =" + quotedEmployeeId + "))";

        strRecords += " ORDER BY StartTime ASC";

        try {
            return PTSingleton.getDatabase().rawQuery(strRecords, new String[]{});
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * Returns distinct Field1 id and name pairs of report-type rows whose DATE(StartTime) equals
     * the given day text. Field1 is used whatever each type's EmployeeButton is.
     */
    public ArrayList<StartTimeModel> GetReportEmployeesByDate( String date) {
        ArrayList<StartTimeModel> arrDates = new ArrayList<StartTimeModel>();

        String strReportTypes = "SELECT TypeName, EmployeeButton FROM Types WHERE ";
        strReportTypes += "(TimeLogic = 2 OR TimeLogic = 6 OR TimeLogic = 1 OR TimeLogic = 5 OR TimeLogic = 9 OR TimeLogic = 3 OR TimeLogic = 4 OR TimeLogic = 10 OR TimeLogic = 12) AND ";
        strReportTypes += "EmployeeButton > 0";

        try {
            SQLiteDatabase db = PTSingleton.getDatabase();
            Cursor crt = db.rawQuery(strReportTypes, new String[]{});
            if (!crt.moveToFirst()) {
                crt.close();
                return arrDates;
            }

            StringBuilder strDates = new StringBuilder().append("SELECT DISTINCT  Field1Data,Field1Display FROM Transfer ");
            strDates.append("WHERE Date(StartTime) = ");
            strDates.append(DatabaseUtils.sqlEscapeString(date));
            strDates.append(" AND (");

            for (int i = 0; i < crt.getCount(); i++) {
                if (i > 0)
                    strDates.append(" OR ");

                strDates.append("(TransType = ").append(DatabaseUtils.sqlEscapeString(crt.getString(0))).append(")");

                if (!crt.moveToNext())
                    break;
            }
            strDates.append(") ");

            crt.close();

            Cursor cd = db.rawQuery(strDates.toString(), new String[]{});
            if (!cd.moveToFirst()) {
                cd.close();
                return arrDates;
            }
            if (cd.moveToFirst()) {
                while (!cd.isAfterLast()) {
                    StartTimeModel Model = new StartTimeModel();
                    Model.ID = cd.getString(cd.getColumnIndex("Field1Data"));
                    Model.Name = cd.getString(cd.getColumnIndex("Field1Display"));
                    arrDates.add(Model);
                    cd.moveToNext();
                }
            }
            cd.close();


        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            Log.d(TAG, "GetReportDatesNew: " + TAGG + e.getMessage());
        }

        return arrDates;
    }

    /**
     * Runs one query per report type, reading that type's own EmployeeButton Data and Display
     * columns, and keeps the first name seen for each id through the HashSet. A null date drops
     * the day filter, so every row of each type is scanned.
     */
    public ArrayList<StartTimeModel> GetAllReportEmployees(String date) {
        ArrayList<StartTimeModel> arrNames = new ArrayList<>();
        HashSet<String> uniqueIds = new HashSet<>();

        String strReportTypes = "SELECT TypeName, EmployeeButton FROM Types WHERE ";
        strReportTypes += "(TimeLogic = 2 OR TimeLogic = 6 OR TimeLogic = 1 OR TimeLogic = 5 OR TimeLogic = 9 OR TimeLogic = 3 OR TimeLogic = 4 OR TimeLogic = 10 OR TimeLogic = 12) AND ";
        strReportTypes += "EmployeeButton > 0";

        try {
            SQLiteDatabase db = PTSingleton.getDatabase();
            Cursor crt = db.rawQuery(strReportTypes, new String[]{});
            if (!crt.moveToFirst()) {
                crt.close();
                return arrNames;
            }

            for (int i = 0; i < crt.getCount(); i++) {
                String IdField = "Field" + crt.getString(1) + "Data";
                String NameField = "Field" + crt.getString(1) + "Display";
                StringBuilder strDates = new StringBuilder().append("SELECT " + NameField + " , " + IdField + " FROM Transfer WHERE (TransType = ").append(DatabaseUtils.sqlEscapeString(crt.getString(0)));
                if (date != null) {
                    strDates.append(" AND Date(StartTime) = ");
                    strDates.append(DatabaseUtils.sqlEscapeString(date));
                }
                strDates.append(")");
                Cursor cd = db.rawQuery(strDates.toString(), new String[]{});
                if (!cd.moveToFirst()) {
                    cd.close();
                } else {
                    if (cd.moveToFirst()) {
                        while (!cd.isAfterLast()) {
                            StartTimeModel Model = new StartTimeModel();
                            Model.ID = cd.getString(cd.getColumnIndex(IdField));
                            Model.Name = cd.getString(cd.getColumnIndex(NameField));
                            if (uniqueIds.add(Model.ID))
                                arrNames.add(Model);
                            cd.moveToNext();
                        }
                    }
                }
                // The type cursor advances at the end of each pass; getCount bounds the loop, so
                // stepping past the last row cannot repeat a type.
                crt.moveToNext();

            }
            crt.close();


        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
            Log.d(TAG, "GetReportDatesNew: " + TAGG + e.getMessage());
        }

        return arrNames;
    }

    /**
     * Exact name match. Returns the first match's TypeID, or -1 when there is no match or the
     * query throws.
     */
    public int getTypeIdFromTypeName(String typeName) {

        int typeId = -1;

        SQLiteDatabase db = PTSingleton.getDatabase();

        String strSQL = "select TypeID from Types where TypeName = ?";

        try {
            Cursor c = db.rawQuery(strSQL, new String[]{typeName});
            if (c.moveToFirst())
                typeId = c.getInt(0);

            c.close();
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }

        return typeId;

    }
}
