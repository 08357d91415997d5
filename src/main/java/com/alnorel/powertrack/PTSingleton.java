/*
 * Holds process-wide state that activities share: the logged-in user, the current system and type,
 * server addresses and mode, and assorted UI flags. It also keeps one SQLite connection and the
 * application context in static fields. initInstance must run before anything else, because
 * getInstance returns null until then and the static helpers use the instance or the stored
 * context. Database access goes through getDatabase, which reopens the connection if a caller
 * closed it. Static helpers choose the server from the WAN/LAN mode, look for named record types
 * in the local database, and parse database date strings.
 */
package com.alnorel.powertrack;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.text.format.DateFormat;

import com.alnorel.powertrack.BizObjects.Systems;
import com.alnorel.powertrack.BizObjects.TransferData;
import com.alnorel.powertrack.BizObjects.TypeData;
import com.alnorel.powertrack.BizObjects.User;
import com.alnorel.powertrack.DbObjects.DbTypes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton global data holder
 * this is the root of passing variables from One activity to another
 */
public class PTSingleton{
	/**
	 * Null until initInstance runs; after that it is set once and never replaced.
	 */
	private static PTSingleton instance;

	public User currentUser;
	public Systems currentSystem;
	public ArrayList<String> listStatus = new ArrayList<String>(100);
	public TypeData currentType;
	/**
	 * Holds the stored preference only; useLocationServices can still report true while this is
	 * false.
	 */
	private boolean _useLocationServices = true;
	public Bitmap singatureImage;
	public TransferData transferData;
	public String ipWAN;
	public String ipLAN;
	public boolean modeWAN;
	public boolean useBarcoding = true;
	public boolean updatingDatabase = false;
	public boolean ignoreLostFocus = false;
	public int retryCounter = 0;
	public String reportServer;
	public String registeredURL;
	public ArrayList<String> listImages = new ArrayList<String>();
	public boolean TransNoType;
	public String TransFilter;
	public String serverDefault = "";
	public String keyValue;
	
	/**
	 * Private Constructor preventing use of it.
	 */
	private PTSingleton(){	
	}
	
	/**
	 * Initializing PTSingleton object if it is not initialized yet.
	 * @param context Activity's context
	 */
	public static void initInstance(Context context){
		// Only the first call creates the instance and captures the context; later calls change
		// nothing, even when they pass a different context.
		if (instance == null){
			instance = new PTSingleton();
			_context = context;
			// Opens the private database, creating it if absent, so getDatabase normally hands
			// back this same connection.
			_db = _context.openOrCreateDatabase(Constants.DB_NAME, Context.MODE_PRIVATE, null);
		}
	}
	
	public static PTSingleton getInstance(){
		return instance;
	}
	
	private static SQLiteDatabase _db;
	private static Context _context;

	/**
	 * This method should be used to get Database reference
	 * @return Database reference
	 */
	public static SQLiteDatabase getDatabase(){
		// Reopens the connection when it was closed elsewhere, for example by the login activity's
		// onDestroy, so callers get an open handle. This needs _context, which initInstance
		// stores.
		if (_db == null || !_db.isOpen())
			_db = _context.openOrCreateDatabase(Constants.DB_NAME, Context.MODE_PRIVATE, null);
		
		return _db;
	}
	
	/**
	 * Closes the connection to the Database and deletes it if it exists
	 * @return boolean Success of operation
	 */
	public static boolean clearDatabase(){
		
		if (_db.isOpen())
			_db.close();
		
		// The connection is closed first so the file can be probed and deleted. When no file can
		// be opened there is nothing to delete, and the call still reports success.
		if (checkDataBase(_db.getPath()))
			return _context.deleteDatabase(Constants.DB_NAME);
		else
			return true;
	}
	
	/**
	 * Tests whether the file exists by opening it read-only and closing it at once. An
	 * SQLiteException leaves checkDB null, so the result is false.
	 */
	private static boolean checkDataBase(String destPath) {  
	    SQLiteDatabase checkDB = null;  
	    try {  
	        checkDB = SQLiteDatabase.openDatabase(destPath, null,  
	                SQLiteDatabase.OPEN_READONLY);  
	        checkDB.close();  
	    } catch (SQLiteException e) {  
	    }  
	    return checkDB != null ? true : false;  
	}  
	
	public static String getServer(){
		
		// modeWAN decides which stored address is the server; both addresses are loaded from
		// preferences when the application starts.
		if (instance.modeWAN)
			return instance.ipWAN;
		else
			return instance.ipLAN;
	}
	
	public static String getReportServer(){
		
		// A missing report server, or one shorter than 5 characters (for example "abcd", length
		// 4), falls back to the main server address.
		if (instance.reportServer == null)
			return getServer();
		else if (instance.reportServer.length() < 5)
			return getServer();
		
		return instance.reportServer;
	}
	
	public static String getRegisteredURL(){
		
		return instance.registeredURL;
	}
	
	/**
	 * Static method to check to see if an Intent is available
	 * @param context Activity's context
	 * @param action String of action to check
	 * @return True if an activity can handle the action
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		    final PackageManager packageManager = context.getPackageManager();
		    final Intent intent = new Intent(action);
		    List resolveInfo =
		            packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		    // True when at least one activity resolves the action under MATCH_DEFAULT_ONLY.
		    if (resolveInfo.size() > 0)
		        return true;
		    else return false;
	}
	
	/**
	 * Check if the Device has a Camera
	 * @param context
	 * @return True if yes
	 */
	public static boolean hasCamera(Context context){
		PackageManager manager = context.getPackageManager();
		return manager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	/**
	 * Checks to see if the currently loaded Company is with MDB
	 * @return True if Yes
	 */
	public static boolean isMDB(){
		
		// True only when both named types exist in the local type table. A null cursor or an empty
		// result for either lookup makes it false, and the second lookup is skipped once the first
		// has failed.
		boolean isMDB = true;
		
		DbTypes types = new DbTypes(_context);
		Cursor mycursor = types.GetTypeByName("Drill Usage");
		
		if (mycursor == null){			
			isMDB = false;
		}
		else{
			if (mycursor.moveToFirst())
				isMDB =  true;
			else
				isMDB =  false;
			mycursor.close();
		}
		
		if (isMDB){
			
			mycursor = types.GetTypeByName("Drill Metrics");
			
			if (mycursor == null){			
				isMDB = false;
			}
			else{
				if (mycursor.moveToFirst())
					isMDB =  true;
				else
					isMDB =  false;
				
				mycursor.close();
			}
				
		}
		
		return isMDB;
	}
	
	/**
	 * Checks to see if the currently loaded Company is with ISNB
	 * @return True if Yes
	 */
	public static boolean isISNB(){
		
		// Same two-step check as isMDB, using the TIMESHEET and FLG Time types.
		boolean isISNB = true;
		
		DbTypes types = new DbTypes(_context);
		Cursor mycursor = types.GetTypeByName("TIMESHEET");
		
		if (mycursor == null){			
			isISNB = false;
		}
		else{
			if (mycursor.moveToFirst())
				isISNB =  true;
			else
				isISNB =  false;
			mycursor.close();
		}
		
		if (isISNB){
			
			mycursor = types.GetTypeByName("FLG Time");
			
			if (mycursor == null){			
				isISNB = false;
			}
			else{
				if (mycursor.moveToFirst())
					isISNB =  true;
				else
					isISNB =  false;
				
				mycursor.close();
			}
				
		}
		
		return isISNB;
	}
	
	/**
	 * Location services are used when enabled or when the Company is with MDB
	 * @return True if enabled
	 */
	public boolean useLocationServices(){
		// Queries the database through isMDB on every call, so an MDB company gets location
		// services even when the preference is off.
		return (_useLocationServices || isMDB());
	}
	
	/**
	 * Sets use of LocationService by the application
	 * @param useLocationServices Set true to enable
	 */
	public void setUseLocationServices(boolean useLocationServices){
		_useLocationServices = useLocationServices;
	}

	/**
	 * Only callers change this flag, by setting and clearing it around a transfer.
	 */
	private boolean _transferring = false;
	
	/**
	 * Lets us know if a transfer is in progress
	 * @return True if Yes
	 */
	public boolean getTransferring(){
		return _transferring;
	}
	
	/**
	 * Sets the status of that flag
	 * @param value Value to set
	 */
	public void setTransferring(boolean value){
		_transferring = value;
	}

	/**
	 * Method to format date time string to time format
	 * @param dateString Date as String we get from database
	 * @return Time in string
	 */
	public static String getTime(String dateString) {
		
		// kk is the 1-24 hour field. The parsed time is reformatted in the device's 12- or 24-hour
		// style. Any failure, including a null string, is caught and yields "N/A".
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		try {
			Date dt=format.parse(dateString);			
			java.text.DateFormat df = DateFormat.getTimeFormat(_context);
			return df.format(dt);
			
		} catch (Exception e) {
			return "N/A";
		}
	}
	
	private static String pattern = "yyyy-MM-dd hh:mm:ss";
	private static String update = "hh:mm a";
	private static SimpleDateFormat getDateFormat = new SimpleDateFormat(pattern);
	private static SimpleDateFormat convertDateFormat = new SimpleDateFormat(update);

	/**
	 * Parses a date string from the database
	 * @param dateString Date as String
	 * @return Parsed date, or the current date if it can't be parsed
	 */
	public static Date getDate(String dateString) {
		Date dt;
		try {
			// Text that cannot be parsed returns the current date and time instead of throwing.
			SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
			dt = dtFormat.parse(dateString);
			return dt;
		} catch (ParseException e) {
			dt = new Date();
			return dt;
		}
	}
	
	public boolean sendDiagnostics = false;
}
