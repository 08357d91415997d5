/*
 * Reads the button definitions of a type from the TypesButtons table on the shared PTSingleton
 * database. GetVisibleButtons builds a SELECT with 35 fixed-position columns, followed by up to
 * three tag-list columns only when the table has them, and returns the open cursor.
 * GetButtonDataFromDb turns the current row of such a cursor into a ButtonData, reading fixed
 * columns by index and the optional ones by name. GetTaglistNamesPerType is a narrower query over
 * the same table. Both queries log and return null instead of throwing, so callers must check for
 * null before moving the cursor.
 */
package com.alnorel.powertrack.DbObjects;

import android.content.Context;
import android.database.Cursor;

import com.alnorel.powertrack.BizObjects.ButtonData;
import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

/**
 * Data access for the TypesButtons table: the buttons (entry rows) of a type. ButtonID is the
 * 0-based field slot (Transfer.Field<ButtonID+1>). GetButtonDataFromDb reads the select list of
 * GetVisibleButtons by position, so columns 0 (_id) through 34 (cdtRecID) keep their order;
 * TransViewActivity also reads column 2 as ButtonID and column 4 as Caption.
 */
public class DbTypesButtons
{
    public DbTypesButtons(Context context)
    {
        _context = context;
    }

    /**
     * Builds a ButtonData from the cursor's current row. A NULL text column becomes "", a NULL
     * 0/1 flag becomes 0 and any other NULL number -1 (so an unused FilterSource or
     * AutoFillSource points at no button). btnIndex, cdtHeader and cdtFields are left to the
     * caller. A null cursor gives null.
     */
    public static ButtonData GetButtonDataFromDb(Cursor cursor)
    {
        // Only a null cursor is guarded; a cursor that is not on a row still throws from the
        // isNull or get calls below.
        if (cursor == null)
            return null;

        ButtonData returnValue = new ButtonData();
        // Each index here must equal the position of the same column in GetVisibleButtons; moving
        // a column there without changing the index here silently fills the wrong field.
        returnValue.ID = (cursor.isNull(0)) ? -1 : cursor.getInt(0);
        returnValue.TypeID = (cursor.isNull(1)) ? -1 : cursor.getInt(1);
        returnValue.ButtonID = (cursor.isNull(2)) ? -1 : cursor.getInt(2);
        returnValue.ConduitID = (cursor.isNull(3)) ? -1 : cursor.getInt(3);
        returnValue.Caption = (cursor.isNull(4)) ? "" : cursor.getString(4);
        returnValue.Active = (cursor.isNull(5)) ? -1 : cursor.getInt(5);
        returnValue.DisplayFields = (cursor.isNull(6)) ? "" : cursor.getString(6);
        returnValue.DisplayReturn = (cursor.isNull(7)) ? -1 : cursor.getInt(7);
        // The on/off flags (AllowSelect, MultiSelect, MaintainLastValue, ValidateInput, Required,
        // FilterTagList) default to 0 rather than -1, so a NULL reads as "off" in a plain
        // comparison with 1.
        returnValue.AllowSelect = (cursor.isNull(8)) ? 0 : cursor.getInt(8);
        returnValue.MultiSelect = (cursor.isNull(9)) ? 0 : cursor.getInt(9);
        returnValue.DataReturn = (cursor.isNull(10)) ? -1 : cursor.getInt(10);
        returnValue.InputMethod = (cursor.isNull(11)) ? -1 : cursor.getInt(11);
        returnValue.InputMask = (cursor.isNull(12)) ? -1 : cursor.getInt(12);
        returnValue.InputLengthMin = (cursor.isNull(13)) ? -1 : cursor.getInt(13);
        returnValue.InputLengthMax = (cursor.isNull(14)) ? -1 : cursor.getInt(14);
        returnValue.MaintainLastValue = (cursor.isNull(15)) ? 0 : cursor.getInt(15);
        returnValue.ValidateInput = (cursor.isNull(16)) ? 0 : cursor.getInt(16);
        returnValue.Required = (cursor.isNull(17)) ? 0 : cursor.getInt(17);
        returnValue.FilterField1 = (cursor.isNull(18)) ? -1 : cursor.getInt(18);
        returnValue.FilterSource1 = (cursor.isNull(19)) ? -1 : cursor.getInt(19);
        returnValue.FilterDetail1 = (cursor.isNull(20)) ? -1 : cursor.getInt(20);
        returnValue.FilterField2 = (cursor.isNull(21)) ? -1 : cursor.getInt(21);
        returnValue.FilterSource2 = (cursor.isNull(22)) ? -1 : cursor.getInt(22);
        returnValue.FilterDetail2 = (cursor.isNull(23)) ? -1 : cursor.getInt(23);
        returnValue.FilterField3 = (cursor.isNull(24)) ? -1 : cursor.getInt(24);
        returnValue.FilterSource3 = (cursor.isNull(25)) ? -1 : cursor.getInt(25);
        returnValue.FilterDetail3 = (cursor.isNull(26)) ? -1 : cursor.getInt(26);
        returnValue.FilterDuplicates = (cursor.isNull(27)) ? -1 : cursor.getInt(27);
        returnValue.ShowTotalInApproval = (cursor.isNull(28)) ? -1 : cursor.getInt(28);
        returnValue.AutoFillField = (cursor.isNull(29)) ? -1 : cursor.getInt(29);
        returnValue.AutoFillSource = (cursor.isNull(30)) ? -1 : cursor.getInt(30);
        returnValue.FilterDataSource1 = (cursor.isNull(31)) ? -1 : cursor.getInt(31);
        returnValue.FilterDataSource2 = (cursor.isNull(32)) ? -1 : cursor.getInt(32);
        returnValue.FilterTagList = (cursor.isNull(33)) ? 0 : cursor.getInt(33);
        // cdtRecID is read as a float, not an int, and a NULL becomes -1.
        returnValue.cdtRecID = (cursor.isNull(34)) ? -1 : cursor.getFloat(34);
        // Optional columns are appended only when the table has them, so they are found by name.
        returnValue.FilterTagListTTL = GetOptionalInt(cursor, "FilterTagListTTL");
        returnValue.FilterTagListClockIn = GetOptionalInt(cursor, "FilterTagListClockIn");
        returnValue.FilterTagListMandatory = GetOptionalInt(cursor, "FilterTagListMandatory");

        return returnValue;
    }

    /**
     * getColumnIndex gives -1 for a column the select list lacks, so a missing column and a NULL
     * value both end as -1, the same default the fixed numeric columns use.
     */
    private static int GetOptionalInt(Cursor cursor, String columnName)
    {
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex < 0 || cursor.isNull(columnIndex))
            return -1;
        return cursor.getInt(columnIndex);
    }

    /**
     * The type's active buttons in ButtonID order. The caller owns the cursor; null when the
     * query throws.
     */
    public Cursor GetVisibleButtons(int typeId)
    {
        // The statement is built piece by piece so the optional columns can be appended between
        // the fixed list and the FROM clause.
        String selectStatement = "";

        // The alias _id is needed because Android's CursorAdapter requires a column with that
        // name; it must stay at index 0, which GetButtonDataFromDb reads as the ID.
        selectStatement += "SELECT ID AS _id, "; //0
        selectStatement += "TypeID, "; //1
        selectStatement += "ButtonID AS ButtonID, "; //2
        selectStatement += "ConduitID, "; //3
        selectStatement += "Caption AS Caption, "; //4
        selectStatement += "Active, "; //5
        selectStatement += "DisplayFields, "; //6
        selectStatement += "DisplayReturn, "; //7
        selectStatement += "AllowSelect, "; //8
        selectStatement += "MultiSelect, "; //9
        selectStatement += "DataReturn, "; //10
        selectStatement += "InputMethod, "; //11
        selectStatement += "InputMask, "; //12
        selectStatement += "InputLengthMin, "; //13
        selectStatement += "InputLengthMax, "; //14
        selectStatement += "MaintainLastValue, "; //15
        selectStatement += "ValidateInput, "; //16
        selectStatement += "Required, "; //17
        selectStatement += "FilterField1, FilterSource1, FilterDetail1, "; //18-20
        selectStatement += "FilterField2, FilterSource2, FilterDetail2, "; //21-23
        selectStatement += "FilterField3, FilterSource3, FilterDetail3, "; //24-26
        selectStatement += "FilterDuplicates, "; //27
        selectStatement += "ShowTotalInApproval, "; //28
        selectStatement += "AutoFillField, "; //29
        selectStatement += "AutoFillSource, "; //30
        selectStatement += "FilterDataSource1, "; //31
        selectStatement += "FilterDataSource2, "; //32
        selectStatement += "FilterTagList, "; //33
        // No trailing comma here, since each optional column below brings its own leading comma;
        // the trailing space keeps the FROM clause apart when no optional column is added.
        selectStatement += "cdtRecID "; //34
        // The optional columns are added only when DbUtil reports them in TypesButtons, so the
        // query still runs on a table without them. They come after index 34, which is why
        // GetButtonDataFromDb finds them by name.
        if (DbUtil.columnExistsInTable("TypesButtons", "FilterTagListTTL"))
            selectStatement += ", FilterTagListTTL ";
        if (DbUtil.columnExistsInTable("TypesButtons", "FilterTagListClockIn"))
            selectStatement += ", FilterTagListClockIn ";
        if (DbUtil.columnExistsInTable("TypesButtons", "FilterTagListMandatory"))
            selectStatement += ", FilterTagListMandatory ";
        // Only rows with Active exactly 1 are returned, so a NULL Active excludes the button. The
        // ButtonID order gives the field-slot order the screens expect.
        selectStatement += "FROM TypesButtons WHERE TypeID = ? AND Active = 1 ORDER BY ButtonID ASC";

        try
        {
            // typeId is bound as a string argument instead of being concatenated into the SQL.
            return PTSingleton.getDatabase().rawQuery(selectStatement, new String[]{String.valueOf(typeId)});
        }
        catch (Exception e)
        {
            // toString() is the class's default object string, used here as the log source.
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    /**
     * The type's active tag-list buttons (a conduit and FilterTagList set): 0 = ConduitID as
     * _id, 1 = Caption, 2 = DisplayFields, 3 = DataReturn, 4 = DisplayReturn. The caller owns the
     * cursor; null when the query throws.
     */
    public Cursor GetTaglistNamesPerType(int typeId)
    {
        // ConduitID is returned as _id for CursorAdapter use. Rows without a positive ConduitID or
        // with FilterTagList NULL or not above 0 fail the WHERE test and are left out.
        String selectStatement = "SELECT ConduitID AS _id, Caption AS Caption, DisplayFields, DataReturn, DisplayReturn "
                + "FROM TypesButtons WHERE TypeID = ? AND Active = 1 AND ConduitID > 0 AND FilterTagList > 0 "
                + "ORDER BY ButtonID ASC";

        try
        {
            return PTSingleton.getDatabase().rawQuery(selectStatement, new String[]{String.valueOf(typeId)});
        }
        catch (Exception e)
        {
            Logger.Write(e.getMessage(), toString(), Logger.LogType.ERROR);
            return null;
        }
    }

    private Context _context;
}
