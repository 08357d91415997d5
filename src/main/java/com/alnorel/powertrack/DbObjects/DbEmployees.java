/*
 * Looks up an employee's display name in cdt_Employees by matching the trimmed ID, through a bound
 * parameter and LIKE, against the trimmed EmployeeId column.
 */
package com.alnorel.powertrack.DbObjects;

import android.database.Cursor;

import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

public class DbEmployees {
    /**
     * Returns "Unknown Employee" for a null ID, no matching row, a NULL FullName or a query
     * failure. Otherwise returns the first match's FullName, which may be an empty string.
     */
    public String getEmployeeName(String _employeeID) {
        if (_employeeID == null) return "Unknown Employee";

        String FullName = "";

        String SQL = "";
        Cursor mCursor = null;

        SQL = "SELECT FullName ";
        SQL += "FROM cdt_Employees ";
        SQL += "WHERE trim(EmployeeId) LIKE ?";

        try {
            mCursor = PTSingleton.getDatabase().rawQuery(SQL, new String[]{_employeeID.trim()});

            if (mCursor.moveToFirst() == true) {
                FullName = (mCursor.isNull(0)) ? "Unknown Employee" : mCursor.getString(0);

                mCursor.close();
                mCursor = null;

                return FullName;
            }
            mCursor.close();
            mCursor = null;

        } catch (Exception e) {
        	// Log the exception
        	Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        } finally {
            if (mCursor != null && mCursor.isClosed() != true) {
                mCursor.close();
                mCursor = null;            	
            }
        }
        return "Unknown Employee";
    }
}
