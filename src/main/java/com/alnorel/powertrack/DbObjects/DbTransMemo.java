package com.alnorel.powertrack.DbObjects;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.alnorel.powertrack.BizObjects.TransMemo;
import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

import java.util.Date;

public class DbTransMemo {
	
	private Context _context;
	
	/**
	 * Constructor
	 */
	public DbTransMemo(Context CallingContext) {
		this._context = CallingContext;
	}
	
	/**
	 * Retrieve a single TransMemo database record
	 * @param RecordID The RecordID of the record to be returned
	 * @return TransMemo object with the record's data
	 */
	public TransMemo GetTransMemo(String RecordID) {
		
		TransMemo m = null;
		
        //build the sql statement to get the record
        String sql = "SELECT RecordID as _id, ";
        sql += "MemoText, ";
        sql += "DateTimeStamp, ";
        sql += "cdtRecID ";
        sql += "FROM TransMemo WHERE RecordID = ?";
        
        m = new TransMemo();
        Cursor c = null;
        try {
        
        	//get the record from the table
        	c = PTSingleton.getDatabase().rawQuery(sql, new String[] {RecordID});
        	
        	//if a record was returned, populate the TransMemo attributes
        	if (c.moveToFirst()) {
        		
        		m.RecordID = (c.isNull(0)?"":c.getString(0));
        		m.MemoText = (c.isNull(1)?"":c.getString(1));
        		// Date(String) parses the stored text, and a null value is replaced by a fixed
        		// date string. Text it cannot read throws, so the method returns null.
        		m.DateTimeStamp = new Date((c.isNull(2)?"1/1/1999":c.getString(2)));
        		m.cdtRecID = (c.isNull(3)?-1:c.getFloat(3));
        		
        	} else m = null;
            
        	c.close();
        	
            return m;
        	
        }
        catch(Exception ex) {
        	Logger.Write(ex.getMessage(), this.toString(), Logger.LogType.ERROR);
        	if (c != null)
        		c.close();
        	return null;
        }
	}
	
	/**
	 * Used to add or update TransMemo record to the database
	 * @param t The TransMemo object to be saved to the database
	 */
	public void SaveTransMemo(TransMemo t) {
		// Chooses insert or update from the lookup result. A lookup error also yields null and
		// leads to an insert.
		if (GetTransMemo(t.RecordID)==null) {
			InsertTransMemo(t);
		} else {
			UpdateTransMemo(t);
		}
	}
	/**
	 * Used to add a TransMemo record to the database
	 * @param t The TransMemo object to be added to the database
	 */
	public void InsertTransMemo(TransMemo t) {
		
        //formulate the INSERT string
        String sql = "INSERT INTO TransMemo (";
        sql += "RecordID, ";
        sql += "MemoText, ";
        sql += "DateTimeStamp, ";
        sql += "cdtRecID) ";
        sql += "VALUES (";
        sql += "?,";
        // Only RecordID is bound. MemoText is escaped and quoted into the SQL text, and cdtRecID
        // is appended as its float text.
        sql += DatabaseUtils.sqlEscapeString(t.MemoText) + ",";
        // The stored timestamp is the US medium date plus time, in every locale, so that
        // GetTransMemo's Date(String) reads it back.
        sql += "'" + DbUtil.stampText(t.DateTimeStamp) + "',";
        sql += t.cdtRecID;
        sql += ")";
        
        
        //execute the INSERT statement
        try {
        	
        	PTSingleton.getDatabase().execSQL(sql, new Object[] {t.RecordID});
        	
        } catch (Exception e) {
        	
        	Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
	}
	
	/**
	 * Used to update a TransMemo record in the database
	 * @param t The TransMemo object to be updated in the database
	 */
	public void UpdateTransMemo(TransMemo t) {
		

		//formulate the UPDATE SQL statement
        String sql = "UPDATE TransMemo SET ";
        sql += "RecordID = ?, ";
        sql += "MemoText = " + DatabaseUtils.sqlEscapeString(t.MemoText) + ",";
        sql += "DateTimeStamp = '" + DbUtil.stampText(t.DateTimeStamp) + "', ";
        sql += "cdtRecID = " + t.cdtRecID + " ";
        sql += "WHERE RecordId = ?";
        
        
        //execute the UPDATE statement
        try {
        	// RecordID appears twice: the first binds SET RecordID and the second binds the WHERE
        	// match.
        	PTSingleton.getDatabase().execSQL(sql, new Object[] {t.RecordID, t.RecordID});
        } catch (Exception e) {
        	
        	Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
        
	}

}
