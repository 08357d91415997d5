/*
 * Checks a user's login against the local Users table and changes a password locally. VerifyUser
 * matches the typed id (trimmed, ignoring case) and the exact password, and builds a User from the
 * single matching row. getUserId finds the stored UserID and UserName for a typed name.
 * updateUserPassword then writes the new password and its entry time to the row with exactly that
 * stored key, so it relies on getUserId having been called first. Every method logs its exceptions
 * and returns null or nothing instead of throwing.
 */
package com.alnorel.powertrack.DbObjects;

import android.content.Context;
import android.database.Cursor;

import com.alnorel.powertrack.BizObjects.User;
import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Data access for the Users table: login check and local password change. The user id is matched
 * trimmed and without regard to case; the password must match exactly.
 */
public class DbUser
{
    public DbUser(Context context)
    {
        _context = context;
    }

    /**
     * Returns the Users row whose UserID matches and whose Password equals the one typed, or null
     * (also when the table does not exist yet). NULL text columns become "" and NULL numbers -1.
     */
    public User VerifyUser(String userId, String password)
    {
        String selectStatement = "";

        // The trailing numbers are the cursor indexes read below; the list and the reads must
        // change together.
        selectStatement += "SELECT UserID, "; //0
        selectStatement += "UserName, "; //1
        selectStatement += "Password, "; //2
        selectStatement += "SecID, "; //3
        selectStatement += "FullName, "; //4
        selectStatement += "Company, "; //5
        selectStatement += "SecValidation, "; //6
        selectStatement += "Department, "; //7
        selectStatement += "ApprovalLevel, "; //8
        selectStatement += "PostingLevel, "; //9
        selectStatement += "PassEntry, "; //10
        selectStatement += "cdtRecID "; //11
        // COLLATE NOCASE applies only to the UserID comparison, and trim() removes the stored
        // value's surrounding spaces. Password uses the default binary collation, so case and
        // spaces must match exactly.
        selectStatement += "FROM Users WHERE trim(UserID) = ? COLLATE NOCASE AND Password = ?";

        Cursor cs = null;
        try
        {
            // String.valueOf turns a null argument into the text "null" instead of throwing, so a
            // null id or password simply finds no row (unless the stored value is that text).
            cs = PTSingleton.getDatabase().rawQuery(selectStatement,
                    new String[]{String.valueOf(userId).trim(), String.valueOf(password)});
            // No matching row closes the cursor and returns null; if several rows match, only the
            // first is used.
            if (!cs.moveToFirst())
            {
                cs.close();
                return null;
            }

            User user = new User();
            // The stored UserID is trimmed, matching the trimmed form used in the WHERE clause.
            user.UserID = (cs.isNull(0)) ? "" : cs.getString(0).trim();
            user.UserName = (cs.isNull(1)) ? "" : cs.getString(1);
            user.Password = (cs.isNull(2)) ? "" : cs.getString(2);
            user.SecID = (cs.isNull(3)) ? "" : cs.getString(3);
            user.FullName = (cs.isNull(4)) ? "" : cs.getString(4);
            user.Company = (cs.isNull(5)) ? "" : cs.getString(5);
            user.SecValidation = (cs.isNull(6)) ? "" : cs.getString(6);
            user.Department = (cs.isNull(7)) ? "" : cs.getString(7);
            user.ApprovalLevel = (cs.isNull(8)) ? -1 : cs.getInt(8);
            user.PostingLevel = (cs.isNull(9)) ? -1 : cs.getInt(9);
            // Parsing with a ParsePosition gives null instead of throwing when the stored text
            // does not fit DATE_FORMAT, so a malformed PassEntry leaves the field null rather than
            // failing the login.
            user.PassEntry = (cs.isNull(10)) ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(cs.getString(10), new ParsePosition(0));
            user.cdtRecId = (cs.isNull(11)) ? -1 : cs.getFloat(11);
            cs.close();
            return user;
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            // Closes the cursor if the failure came after the query returned it.
            if (cs != null && !cs.isClosed())
                cs.close();
            return null;
        }
    }

    /**
     * The UserID and UserName of the row whose UserID or UserName matches the text typed, or null
     * when there is none. They are the key updateUserPassword takes.
     */
    public ArrayList<String> getUserId(String user)
    {
        // The same typed text is tested against both UserID and UserName. ifnull returns a NULL
        // UserName as "", matching the ifnull test in updateUserPassword so that the key
        // round-trips.
        String selectStatement = "SELECT UserID, ifnull(UserName, '') FROM Users "
                + "WHERE trim(UserID) = ? COLLATE NOCASE OR trim(UserName) = ? COLLATE NOCASE";

        Cursor cs = null;
        try
        {
            String typed = String.valueOf(user).trim();
            cs = PTSingleton.getDatabase().rawQuery(selectStatement, new String[]{typed, typed});
            // Stays null when no row matches; when several match, only the first row's values are
            // returned.
            ArrayList<String> ids = null;
            if (cs.moveToFirst())
            {
                ids = new ArrayList<String>();
                // The stored, untrimmed UserID is returned because updateUserPassword compares it
                // exactly.
                ids.add(cs.getString(0));
                ids.add(cs.getString(1));
            }
            cs.close();
            return ids;
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            if (cs != null && !cs.isClosed())
                cs.close();
            return null;
        }
    }

    /**
     * Stores the new password (and the time it was entered) in the row getUserId identified.
     */
    public void updateUserPassword(String userId, String userName, String newPassword)
    {
        // Plain equality is used here, not trim or NOCASE, so the key must be the exact stored
        // values from getUserId; any other text updates no row and gives no error.
        String updateStatement = "UPDATE Users SET Password = ?, PassEntry = ? WHERE UserID = ? AND ifnull(UserName, '') = ?";

        try
        {
            // PassEntry is written in DATE_FORMAT, the same pattern VerifyUser parses it back
            // with.
            PTSingleton.getDatabase().execSQL(updateStatement, new Object[]{newPassword,
                    new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date()), userId, userName});
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * One pattern for both writing and reading PassEntry; changing it makes rows stored earlier
     * unreadable, leaving PassEntry null.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private Context _context;
}
