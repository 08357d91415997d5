/*
 * Reads conduit definitions from the local database and builds SQL over the tables those
 * definitions describe. A conduit is a ConduitHeader row plus ordered ConduitFields rows. The
 * field array returned by getConduitConfig is the input that getConduitData, getSystemConduitData,
 * getConduitDataCount and getDefaultValue take, together with a table name. Those builders select
 * the listed field names and can join TagSelect for the current user. They also splice in
 * getGlobalFilter, which reads the current system's filtering mode and the current user's company
 * and department from PTSingleton. Header and field readers close their own cursors, while the
 * data builders hand an open Cursor to the caller.
 */
package com.alnorel.powertrack.DbObjects;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.alnorel.powertrack.BizObjects.ConduitFields;
import com.alnorel.powertrack.BizObjects.ConduitHeader;
import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

public class DbConduit {
    private Context _context = null;

    public DbConduit(Context context) {
        this._context = context;
    }

    /**
     * Loads the active header with the given ConduitID, or returns null when no active row matches
     * or the query throws, in which case the error is logged. Column NULLs become -1 for numbers
     * and "" for text, so a returned header never carries null fields.
     */
    public ConduitHeader getConduitHeader(int _conduitHeaderID) {
        String SQL = "";
        ConduitHeader conduitHeader = null;
        Cursor c = null;

        // ConduitID is aliased as _id, the column name Android's CursorAdapter expects. The cursor
        // reads below go by position, so this column order must stay in step with indexes 0 to 15.
        SQL = "SELECT ConduitID as _id, " + "ConduitName, " + "DSNName, " + "DSNUser, " + "DSNPass, " + "DSNServer, "
                + "DSNCatalogue, " + "DBType, " + "RemoteTable, " + "FilterDistinct, "
                + "ConduitType, " + "Active, " + "RecordCount, " + "System, " + "LastStatus, " + "cdtRecID ";
        SQL += "FROM ConduitHeader ";                               
        // The int is formatted straight into the SQL and, being an integer, needs no quoting; for
        // example, 12 gives WHERE ConduitID = 12.
        SQL += "WHERE ConduitID = " + String.format("%d", _conduitHeaderID) + " ";
        // An existing row whose Active is anything other than 1 is treated as missing and yields
        // null.
        SQL += "AND Active = 1";

        try {
            c = PTSingleton.getDatabase().rawQuery(SQL, new String[]{});

            // Only the first matching row is read; any further rows with the same ID are ignored.
            if (c.moveToFirst() == true) {
                conduitHeader = new ConduitHeader();

                conduitHeader.ConduitID = (c.isNull(0)) ? -1 : c.getInt(0);
                conduitHeader.ConduitName = (c.isNull(1)) ? "" : c.getString(1);
                conduitHeader.DSNName = (c.isNull(2)) ? "" : c.getString(2);
                conduitHeader.DSNUser = (c.isNull(3)) ? "" : c.getString(3);
                conduitHeader.DSNPass = (c.isNull(4)) ? "" : c.getString(4);
                conduitHeader.DSNServer = (c.isNull(5)) ? "" : c.getString(5);
                conduitHeader.DSNCatalogue = (c.isNull(6)) ? "" : c.getString(6);
                conduitHeader.DBType = (c.isNull(7)) ? -1 : c.getInt(7);
                conduitHeader.RemoteTable = (c.isNull(8)) ? "" : c.getString(8);
                conduitHeader.FilterDistinct = (c.isNull(9)) ? -1 : c.getInt(9);
                conduitHeader.ConduitType = (c.isNull(10)) ? -1 : c.getInt(10);
                conduitHeader.Active = (c.isNull(11)) ? -1 : c.getInt(11);
                conduitHeader.RecordCount = (c.isNull(12)) ? -1 : c.getInt(12);
                conduitHeader.System = (c.isNull(13)) ? -1 : c.getInt(13);
                conduitHeader.LastStatus = (c.isNull(14)) ? "" : c.getString(14);
                // cdtRecID is read as a float, unlike the integer ID columns, and a NULL becomes
                // -1.
                conduitHeader.cdtRecID = (c.isNull(15)) ? -1 : c.getFloat(15);

                c.close();
                c = null;

                return conduitHeader;
            }
            c.close();
            c = null;
        } catch (Exception e) {
        	// Log the exception
        	Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);            
        } finally {
            // Runs after both returns and after a caught exception. Closing only when the cursor
            // is still open covers the exception path, where the close calls inside the try were
            // skipped.
            if (c != null && c.isClosed() != true) {
                c.close();
                c = null;             
            }
        }
        return null;
    }

    /**
     * Uses the same column mapping as getConduitHeader but matches ConduitName exactly through a
     * bound parameter, so the name needs no escaping. Returns the first active match or null.
     */
    public ConduitHeader getConduitHeaderByName(String _name) {
        String SQL = "";
        ConduitHeader conduitHeader = null;
        Cursor c = null;      
        SQL = "SELECT ConduitID as _id, " + "ConduitName, " + "DSNName, " + "DSNUser, " + "DSNPass, " + "DSNServer, "
                + "DSNCatalogue, " + "DBType, " + "RemoteTable, " + "FilterDistinct, "
                + "ConduitType, " + "Active, " + "RecordCount, " + "System, " + "LastStatus, " + "cdtRecID ";
        SQL += "FROM ConduitHeader ";                               
        SQL += "WHERE ConduitName = ? ";
        SQL += "AND Active = 1";

        try {
            c = PTSingleton.getDatabase().rawQuery(SQL, new String[]{_name});

            // If several active headers share the name, whichever row the query returns first is
            // used.
            if (c.moveToFirst() == true) {
                conduitHeader = new ConduitHeader();

                conduitHeader.ConduitID = (c.isNull(0)) ? -1 : c.getInt(0);
                conduitHeader.ConduitName = (c.isNull(1)) ? "" : c.getString(1);
                conduitHeader.DSNName = (c.isNull(2)) ? "" : c.getString(2);
                conduitHeader.DSNUser = (c.isNull(3)) ? "" : c.getString(3);
                conduitHeader.DSNPass = (c.isNull(4)) ? "" : c.getString(4);
                conduitHeader.DSNServer = (c.isNull(5)) ? "" : c.getString(5);
                conduitHeader.DSNCatalogue = (c.isNull(6)) ? "" : c.getString(6);
                conduitHeader.DBType = (c.isNull(7)) ? -1 : c.getInt(7);
                conduitHeader.RemoteTable = (c.isNull(8)) ? "" : c.getString(8);
                conduitHeader.FilterDistinct = (c.isNull(9)) ? -1 : c.getInt(9);
                conduitHeader.ConduitType = (c.isNull(10)) ? -1 : c.getInt(10);
                conduitHeader.Active = (c.isNull(11)) ? -1 : c.getInt(11);
                conduitHeader.RecordCount = (c.isNull(12)) ? -1 : c.getInt(12);
                conduitHeader.System = (c.isNull(13)) ? -1 : c.getInt(13);
                conduitHeader.LastStatus = (c.isNull(14)) ? "" : c.getString(14);
                conduitHeader.cdtRecID = (c.isNull(15)) ? -1 : c.getFloat(15);                

                c.close();
                c = null;

                return conduitHeader;
            }
            c.close();
            c = null;            
        }  catch (Exception e) {
        	// Log the exception
        	Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);            
        } finally {
            if (c != null && c.isClosed() != true) {
                c.close();
                c = null;            	
            }
        }
        return null;
    }

    /**
     * Returns the conduit's field definitions in ascending FieldPosition order. Returns null when
     * the conduit has no fields or the query fails. No Active filter is applied here, so fields of
     * an inactive header are still returned.
     */
    public ConduitFields[] getConduitConfig(int _conduitHeaderID) {
        String SQL = "";
        ConduitFields[] arrConduitFields = null;

        Cursor c = null;

        SQL = "SELECT FieldID as _id, " + "ConduitID, " + "FieldPosition, " + "FieldSource, " + "FieldName, "
                + "KeyField, " + "FieldLength, " + "FieldLTrim, " + "FieldRTrim, " + "FieldConvert, " + "DefaultValue, "
                + "cdtRecID ";
        SQL += "FROM ConduitFields ";
        SQL += "WHERE ConduitID = " + String.format("%d", _conduitHeaderID) + " ";
        SQL += "ORDER BY FieldPosition ASC";

        try {
            c = PTSingleton.getDatabase().rawQuery(SQL, new String[]{});

            if (c.moveToFirst() == true) {
                // The array is sized from the row count before reading, so slot i holds the i-th
                // row in FieldPosition order.
                arrConduitFields = new ConduitFields[c.getCount()];

                for (int i = 0; i < c.getCount(); i++) {
                    // moveToFirst already placed the cursor on row 0, so the cursor only advances
                    // from the second pass on. A failed advance ends the loop early.
                    if (i != 0 && !c.moveToNext()) {
                        break;
                    }

                    ConduitFields cFields = new ConduitFields();

                    cFields.FieldID =  (c.isNull(0)) ? -1 : c.getInt(0);
                    cFields.ConduitID = (c.isNull(1)) ? -1 : c.getInt(1);
                    cFields.FieldPosition = (c.isNull(2)) ? -1 : c.getInt(2);
                    cFields.FieldSource = (c.isNull(3)) ? "" : c.getString(3);
                    cFields.FieldName = (c.isNull(4)) ? "" : c.getString(4);
                    cFields.KeyField = (c.isNull(5)) ? -1 : c.getInt(5);
                    cFields.FieldLength = (c.isNull(6)) ? -1 : c.getInt(6);
                    cFields.FieldLTrim = (c.isNull(7)) ? -1 : c.getInt(7);
                    cFields.FieldRTrim = (c.isNull(8)) ? -1 : c.getInt(8);                    
                    cFields.FieldConvert = (c.isNull(9)) ? "" : c.getString(9);
                    cFields.DefaultValue = (c.isNull(10)) ? "" : c.getString(10);
                    cFields.cdtRecID = (c.isNull(11)) ? -1 : c.getFloat(11);

                    arrConduitFields[i] = cFields;
                }

                c.close();
                c = null;

                return arrConduitFields;
            }
            c.close();
            c = null;
        } catch (Exception e) {
        	// Log the exception
        	Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        } finally {
            if (c != null && c.isClosed() != true) {
                c.close();
                c = null;
            }
        }
        return null;
    }

    /**
     * Runs a DISTINCT select of the given fields plus TagKey and the table's cdtRecID as _id,
     * ordered by the first field, and returns the open Cursor, which the caller must close.
     * Returns null for an empty field array or a failed query. Example: fields Name and Code,
     * table tbl, no where clause, tag select on, no global filter and user 7 give SELECT DISTINCT
     * [Name], [Code], TagKey, tbl.cdtRecID as _id FROM tbl INNER JOIN TagSelect ON tbl.TagKey =
     * TagSelect.TagID WHERE TagSelect.UserId = '7' AND TagSelect.Transd != -1 AND TagSelect.Transd
     * != 2 ORDER BY [Name] ASC.
     */
    public Cursor getConduitData(ConduitFields[] conduitFields, String _fileName, String _whereClause, boolean _useTagSelect) {
        // The guard also protects the ORDER BY at the end, which reads conduitFields[0].
        if (conduitFields.length == 0) return null;

        String SQL = "SELECT DISTINCT ";
        
        for (int i = 0; i < conduitFields.length; i++) {
            if (i == 0)
            {
                // Names are trimmed and bracket-quoted so that stored names with padding or spaces
                // still resolve as columns.
                SQL += "[" + conduitFields[i].FieldName.trim() + "]";
            }
            else
            {
                SQL += ", [" + conduitFields[i].FieldName.trim() + "]";
            }
        }

        SQL += ", TagKey, " + _fileName + ".cdtRecID as _id ";
        SQL += " FROM " + _fileName;

        if (_useTagSelect) {
            // The inner join keeps only rows whose TagKey has a TagSelect entry; the user and
            // Transd conditions are added further down.
            SQL += " INNER JOIN TagSelect ON " + _fileName + ".TagKey  = TagSelect.TagID ";
        }

        String _where = (_whereClause == null) ? "" : _whereClause;
        // A non-empty _whereClause is appended verbatim right after the FROM or JOIN text, so it
        // must carry its own leading space and WHERE keyword. The global filter and tag conditions
        // are then attached to it with AND.
        if (_where.length() > 0) {
            if (getGlobalFilter(conduitFields, _fileName).length() > 0)
            {
                SQL += _whereClause + " AND " + getGlobalFilter(conduitFields, _fileName);
            }
            else
            {
                SQL += _whereClause;
            }

            if (_useTagSelect) {
                // The user ID is converted to text and quoted by sqlEscapeString, so it is
                // compared as a string literal.
                SQL += " AND TagSelect.UserId = " + DatabaseUtils.sqlEscapeString(String.valueOf(PTSingleton.getInstance().currentUser.UserID)) + " ";
                SQL += " AND TagSelect.Transd != -1 AND TagSelect.Transd != 2";
            }
        } else {
            // With no caller clause, this branch supplies the WHERE keyword itself, before either
            // the global filter or the first TagSelect condition.
            if (getGlobalFilter(conduitFields, _fileName).length() > 0)
            {
                SQL += " WHERE " + getGlobalFilter(conduitFields, _fileName);

                if (_useTagSelect) {
                    SQL += " AND TagSelect.UserId = " + DatabaseUtils.sqlEscapeString(String.valueOf(PTSingleton.getInstance().currentUser.UserID)) + " ";
                    SQL += " AND TagSelect.Transd != -1 AND TagSelect.Transd != 2";
                }
            }
            else
            {
                if (_useTagSelect) {
                    SQL += " WHERE TagSelect.UserId = " + DatabaseUtils.sqlEscapeString(String.valueOf(PTSingleton.getInstance().currentUser.UserID)) + " ";
                    SQL += " AND TagSelect.Transd != -1 AND TagSelect.Transd != 2";
                }
            }
        }

        SQL += " ORDER BY " + "[" + conduitFields[0].FieldName.trim() + "] ASC";

        try {
            Cursor c = PTSingleton.getDatabase().rawQuery(SQL, new String[]{});

            return c;
        } catch (Exception e) {
        	// Log the exception
        	Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);            
        }
        return null;
    }

    /**
     * Overload with no custom ordering, so results sort by the first field.
     */
    public Cursor getSystemConduitData(ConduitFields[] conduitFields, String _fileName, String _whereClause) {
        return getSystemConduitData(conduitFields, _fileName, _whereClause, null);
    }
    
    /**
     * Works like getConduitData but for system tables: there is no TagKey column and no TagSelect
     * join, and a caller-supplied _orderBy replaces the default sort. Returns an open Cursor that
     * the caller must close, or null for an empty field array or a failed query.
     */
    public Cursor getSystemConduitData(ConduitFields[] conduitFields, String _fileName, String _whereClause, String _orderBy) {
        if (conduitFields.length == 0) return null;

        String SQL = "SELECT DISTINCT ";

        for (int i = 0; i < conduitFields.length; i++) {
            if (i == 0)
            {
                SQL += "[" + conduitFields[i].FieldName.trim() + "]";
            }
            else
            {
            	SQL += ", [" + conduitFields[i].FieldName.trim() + "]";
            }
        }

        SQL += ", [cdtRecID] AS _id";
        
        // The check runs before the prefix is stripped and ignores case, so only sys_reportsDetail
        // gains the AllowAll column.
        if (_fileName.equalsIgnoreCase("sys_reportsDetail")){
            SQL += ", [AllowAll] ";        	
        }
        
        // Every occurrence of sys_ is removed; for example, sys_reportsDetail queries table
        // reportsDetail. The stripped name is also the table qualifier that getGlobalFilter uses.
        _fileName = _fileName.replace("sys_", "");
        SQL += " FROM " + _fileName;        
        
        String _where = (_whereClause == null) ? "" : _whereClause;
        // As in getConduitData, a non-empty clause is appended verbatim and must include its own
        // WHERE keyword.
        if (_where.length() > 0) {
            if (getGlobalFilter(conduitFields, _fileName).length() > 0)
            {
                SQL += _whereClause + " AND " + getGlobalFilter(conduitFields, _fileName);
            }
            else
            {
                SQL += _whereClause;
            }

        } else {
            if (getGlobalFilter(conduitFields, _fileName).length() > 0)
            {
                SQL += " WHERE " + getGlobalFilter(conduitFields, _fileName);
            }
        }
        
        String orderBy = (_orderBy == null) ? "" : _orderBy;
        // A non-empty _orderBy is inserted as written, so it must contain the ORDER BY keyword
        // itself.
        if (orderBy.length() > 0){
        	SQL += " " + _orderBy + " ";
        }
        else {
        	SQL += " ORDER BY " + "[" + conduitFields[0].FieldName.trim() + "] ASC";
        }
        
        try {
            Cursor c = PTSingleton.getDatabase().rawQuery(SQL, new String[]{});

            return c;
        } catch (Exception e) {
        	// Log the exception
        	Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);            
        }
        return null;
    }    
    
    /**
     * Counts non-null cdtRecID values in the table under _whereClause. Returns 0 for an empty
     * field array, a missing result row or a failed query, so a failure reads the same as an empty
     * table. The field array is only checked for length, and no global filter is applied.
     */
    public int getConduitDataCount(ConduitFields[] conduitFields, String _fileName, String _whereClause) {
        if (conduitFields.length == 0) return 0;

        String SQL = "";
        int recQTY = 0;

        Cursor c = null;

        SQL = "SELECT Count(cdtRecID) AS RecQty ";     
        SQL += "FROM " + _fileName + " ";

        // Appended directly after the table name and a space, so the clause must be empty or begin
        // with WHERE.
        SQL += _whereClause;

        try {
            c = PTSingleton.getDatabase().rawQuery(SQL, new String[]{});

            if (c.moveToFirst() == true) {
                recQTY = (c.isNull(0)) ? 0 : c.getInt(0);

                c.close();
                c = null;

                return recQTY;
            }
            c.close();
            c = null;
        } catch (Exception e) {
        	// Log the exception
        	Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        } finally {
            if (c != null && c.isClosed() != true) {
                c.close();
                c = null;
            }
        }
        return 0;
    }

    //gets default values
    public Cursor getDefaultValue(ConduitFields[] conduitFields, String _fileName, String _whereClause, boolean _useTagSelect) {
        
    	// Builds the same DISTINCT select as getConduitData. With tag select it also returns
    	// TagSelect.DefaultTag and keeps only rows whose DefaultTag is 1. Returns an open Cursor
    	// for the caller to close, or null for an empty field array or a failed query; no global
    	// filter is added.
    	if (conduitFields.length == 0) return null;

        String SQL = "SELECT DISTINCT ";

        for (int i = 0; i < conduitFields.length; i++) {
            if (i == 0)
            {
                SQL += "[" + conduitFields[i].FieldName.trim() + "]";
            }
            else
            {
                SQL += ", [" + conduitFields[i].FieldName.trim() + "]";
            }
        }

        if (_useTagSelect){
            SQL += ", TagKey, " + _fileName + ".cdtRecID as _id, TagSelect.DefaultTag ";        	
        }
        else {
        	SQL += ", TagKey, " + _fileName + ".cdtRecID as _id ";     	
        }
        SQL += " FROM " + _fileName;

        if (_useTagSelect) {
            SQL += " INNER JOIN TagSelect ON " + _fileName + ".TagKey  = TagSelect.TagID ";
        }

        // The clause is appended without a length check, and with tag select the conditions that
        // follow start with AND, so callers must pass a clause that already opens with WHERE.
        SQL += _whereClause;
        
        if (_useTagSelect) {
            SQL += " AND TagSelect.UserId = " + DatabaseUtils.sqlEscapeString(String.valueOf(PTSingleton.getInstance().currentUser.UserID)) + " ";
            SQL += " AND TagSelect.Transd != -1 AND TagSelect.Transd != 2 ";
            // This narrows the join to tags marked as default for the current user.
            SQL += "AND TagSelect.DefaultTag = 1";
        }

        SQL += " ORDER BY " + "[" + conduitFields[0].FieldName.trim() + "] ASC";

        try {
            Cursor c = PTSingleton.getDatabase().rawQuery(SQL, new String[]{});

            return c;
        } catch (Exception e) {
        	//Log the exception
        	Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);           
        }
        return null;
    }

    /**
     * Case-insensitive check for a CompanyID field; getGlobalFilter filters by company only when
     * the conduit lists this column.
     */
    public static boolean containsCompanyId(ConduitFields[] fields) {
        for (ConduitFields field : fields) {
            if (field.FieldName.equalsIgnoreCase("CompanyID")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Department counterpart of containsCompanyId, used the same way by getGlobalFilter.
     */
    public static boolean containsDepartmentId(ConduitFields[] fields) {
        for (ConduitFields field : fields) {
            if (field.FieldName.equalsIgnoreCase("DepartmentID")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a condition without the WHERE keyword that restricts _fileName rows to the current
     * user's company, department or both. Returns "" when filtering is off, the mode is unknown,
     * the fields lack the column, or the user's value is null or empty. Values are quoted with
     * sqlEscapeString and compared with LIKE against the trimmed column.
     */
    public String getGlobalFilter(ConduitFields[] conduitFields, String _fileName) {

        //-- 0: Do not apply global filtering
        //-- 1: Apply global filtering to Company
        //-- 2: Apply global filtering to Department
        //-- 3: Apply global filtering to Company and Department

        //If we don't need to filter then just return an empty string
        if (PTSingleton.getInstance().currentSystem.GlobalFiltering <= 0)
        {
                // Zero and negative modes both land here and disable filtering.
                return "";
        }
        else if (PTSingleton.getInstance().currentSystem.GlobalFiltering == 1) //Filter to Company only
        {
                String _filter = "";
                
                if (containsCompanyId(conduitFields) == true)
                {
                        String _companyID = (PTSingleton.getInstance().currentUser.Company == null) ? "" : PTSingleton.getInstance().currentUser.Company;
                        
                        if (_companyID.length() > 0)
                        {
                                // Example: table tbl and company C1 give trim(tbl.CompanyID) LIKE
                                // 'C1'.
                                _filter = " trim(" + _fileName + ".CompanyID) LIKE " + DatabaseUtils.sqlEscapeString(_companyID) + " ";
                        }
                }
                return _filter;
        }
        else if (PTSingleton.getInstance().currentSystem.GlobalFiltering == 2) //Filter to Department only
        {
                String _filter = "";
                
                if (containsDepartmentId(conduitFields) == true)
                {
                        String _departmentID = (PTSingleton.getInstance().currentUser.Department == null) ? "" : PTSingleton.getInstance().currentUser.Department;
                        
                        if (_departmentID.length() > 0)
                        {
                                _filter = " trim(" + _fileName + ".DepartmentID) LIKE " + DatabaseUtils.sqlEscapeString(_departmentID) + " ";
                        }
                }
                return _filter;
        }
        else if (PTSingleton.getInstance().currentSystem.GlobalFiltering == 3) //Filter to Company and Department
        {
                String _filter = "";
                
                if (containsCompanyId(conduitFields) == true)
                {
                        String _companyID = (PTSingleton.getInstance().currentUser.Company == null) ? "" : PTSingleton.getInstance().currentUser.Company;
                        
                        if (_companyID.length() > 0)
                        {
                                _filter = " trim(" + _fileName + ".CompanyID) LIKE " + DatabaseUtils.sqlEscapeString(_companyID) + " ";
                        }
                }

                if (containsDepartmentId(conduitFields) == true)
                {
                        String _departmentID = (PTSingleton.getInstance().currentUser.Department == null) ? "" : PTSingleton.getInstance().currentUser.Department;
                        
                        if (_departmentID.length() > 0)
                        {
                                // The department test is joined with AND only when a company test
                                // was built. So mode 3 with a blank company yields just the
                                // department test, while company C1 and department D2 give
                                // trim(tbl.CompanyID) LIKE 'C1' AND trim(tbl.DepartmentID) LIKE
                                // 'D2'.
                                if (_filter.length() == 0)
                                {
                                        _filter = " trim(" + _fileName + ".DepartmentID) LIKE " + DatabaseUtils.sqlEscapeString(_departmentID) + " ";
                                }
                                else
                                {
                                        _filter += " AND trim(" + _fileName + ".DepartmentID) LIKE " + DatabaseUtils.sqlEscapeString(_departmentID) + " ";
                                }
                        }
                }

                return _filter;
        }
        else
        {
                // Modes above 3 are treated like 0.
                return "";
        }
    }

}
