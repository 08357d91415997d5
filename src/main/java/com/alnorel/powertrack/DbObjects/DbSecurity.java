/*
 * Reads a function's security string from tblSecurity by matching FunctionName with LIKE through a
 * bound parameter.
 */
package com.alnorel.powertrack.DbObjects;

import android.database.Cursor;

import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

public class DbSecurity {

    /**
     * Returns the first matching FunctionSec. Returns null when no row matches, the value is NULL
     * or empty, or the query fails, so callers cannot tell these cases apart.
     */
    public String GetFunctionSec(String functionName) {
        String _funcSec = null;

        Cursor c = null;

        try {
            c = PTSingleton.getDatabase().rawQuery("SELECT FunctionSec FROM tblSecurity WHERE FunctionName LIKE ?", new String[] { functionName });

            if (c.moveToFirst() == true) {
                _funcSec = (c.isNull(0)) ? "" : c.getString(0);
                
                c.close();
                c = null;                

                return (_funcSec.length() > 0) ? _funcSec : null;
            }
            c.close();
            c = null;
        } catch (Exception e) {
        	Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);            
        }
        return null;
    }

}
