package com.alnorel.powertrack.Utility;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alnorel.powertrack.DbObjects.DbInfo;
import com.alnorel.powertrack.DbObjects.DbSystems;
import com.alnorel.powertrack.DbObjects.DbUtil;
import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.R;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ServerCommunications {

    /**
     * ProcessSqlArray sets this to true when a statement or a whole batch fails; nothing in this
     * class sets it back to false.
     */
    public static boolean sqlError = false;
    /**
     * GetChangeLevel refreshes this from PTSingleton.getRegisteredURL() on every call and compares
     * it with the server argument to choose its error message and return value.
     */
    private static String registerURL ;

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private ServerCommunications() {
    }

    /**
     * GetDatabaseInfo
     * Get the current site database name and number of records.
     *
     * @return DbInfo of database record count and name
     * @throws Exception
     */
    public static DbInfo GetDatabaseInfo(Context ctx, String deviceID, String server) throws Exception {
        // Stays null when deviceID is null, so in that case the caller gets null rather than an
        // empty DbInfo.
        DbInfo dbInfo = null;
        String oUri = null;

        if (deviceID != null) {
            dbInfo = new DbInfo();

            try {
                // The URL takes the form server/PTService/databasesize/deviceID?apiKey=key, and
                // the device id and key are appended as given, without encoding.
                oUri = server;
                oUri += "/PTService/databasesize";
                oUri += "/" + deviceID;

                // add apikey to url
                oUri += "?apiKey=" + PTSingleton.getInstance().keyValue;


                //Check if well formed URL, if not add http
                if (!oUri.startsWith("http://") && !oUri.startsWith("https://")) {
                    oUri = "http://" + oUri;
                }

                URL url = new URL(oUri);
                XmlPullParserFactory factory = null;
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                // openStream issues a plain GET, and a null encoding lets the parser detect the
                // encoding from the XML itself.
                xpp.setInput(url.openStream(), null);

                int eventType = xpp.getEventType();

                // Each flag records that the last start tag was a wanted element, so the next TEXT
                // event is taken as that element's value; the flag is cleared after one read.
                boolean bRecordCount = false;
                boolean bFileName = false;

                // The loop runs until END_DOCUMENT or the break below, and elements other than the
                // two wanted ones are passed over.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_TAG) {
                        String sName = xpp.getName();
                        if(sName.equalsIgnoreCase("RecordCount")){
                            bRecordCount = true;
                        }
                        if(sName.equalsIgnoreCase("FileName")){
                            bFileName = true;
                        }
                    } else if(eventType == XmlPullParser.TEXT) {
                        if (bRecordCount) {
                            // Integer.parseInt throws NumberFormatException on non-numeric text;
                            // none of the catches below handles it, so it reaches the caller
                            // without a log line.
                            dbInfo.recordCount = Integer.parseInt(xpp.getText());
                            bRecordCount = false;
                        }
                        if (bFileName) {
                            dbInfo.fileName = xpp.getText();
                            bFileName = false;
                            // Parsing stops at the FileName text, so RecordCount is read only when
                            // it comes earlier in the reply; otherwise recordCount keeps whatever
                            // DbInfo starts with.
                            break;
                        }
                    }
                    eventType = xpp.next();
                }

                Logger.Write("DB Records: " + dbInfo.recordCount, "", Logger.LogType.COMM_STATUS);
            } catch (MalformedURLException mx) {
                // MalformedURLException extends IOException, so its catch must come first; each
                // branch logs and then rethrows, so the caller still sees the failure.
                Logger.Write("Bad URL: " + mx.getMessage(), "", Logger.LogType.COMM_STATUS);
                throw mx;
            } catch (IOException iox) {
                Logger.Write("Bad URL IO Error: " + iox.getMessage(), "", Logger.LogType.COMM_STATUS);
                throw iox;
            } catch (XmlPullParserException xppe) {
                Logger.Write("Parser Error: " + xppe.getMessage(), "", Logger.LogType.COMM_STATUS);
                throw xppe;
            }
        } else {
            // A null device id is reported to the user with a Toast instead of an exception.
            Toast.makeText(ctx, ctx.getResources().getString(R.string.device_id_not_found), Toast.LENGTH_LONG).show();
        }
        return dbInfo;
    }

    /**
     * LoadDatabase
     * Connects to the host server and Loads the SQL database from it's current state
     *
     * @throws Exception
     */
    public static void LoadDatabase(Context ctx, String deviceID, String server, String filename, int startRecord, int recordCount) throws Exception {
        String oUri = null;

        if (deviceID != null) {

            try {
                oUri = server;

                // filename, startRecord and recordCount go in as path segments after the device
                // id, in that order.
                oUri += "/PTService/RequestDatabase";
                oUri += "/" + deviceID;
                oUri += "/" + filename;
                oUri += "/" + startRecord;
                oUri += "/" + recordCount;

                // add apikey to url
                oUri += "?apiKey=" + PTSingleton.getInstance().keyValue;


                //Check if well formed URL, if not add http
                if (!oUri.startsWith("http://") && !oUri.startsWith("https://")) {
                    oUri = "http://" + oUri;
                }

                URL url = new URL(oUri);
                XmlPullParserFactory factory = null;
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                InputStream iStream = url.openStream();
                xpp.setInput(iStream, null);

                int eventType = xpp.getEventType();

                // commandIndex ends as the index of the last command that starts with CREATE, or
                // -1 when none does, and it decides whether the batch is split in two.
                boolean bCount = false;
                boolean bCommand = false;
                int commandIndex = -1;

                int lineCount = 0;
                String[] sql = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_TAG) {
                        String sName = xpp.getName();
                        if(sName.equalsIgnoreCase("count")){
                            bCount = true;
                        }
                        if(sName.equalsIgnoreCase("command")){
                            bCommand = true;
                        }
                    } else if(eventType == XmlPullParser.TEXT) {
                        if (bCount) {
                            String commandCount = xpp.getText();
                            // A count of 0 ends parsing with sql still null, which the empty check
                            // after the loop turns into an early return with nothing applied.
                            if (Integer.parseInt(commandCount) == 0) {
                                break;
                            }
                            // The array is sized from count: a command that arrives before count
                            // is dropped, commands beyond the size are dropped by the overflow
                            // check, and slots never filled stay null.
                            sql = new String[Integer.parseInt(commandCount)];
                            bCount = false;
                        }

                        if (bCommand){
                            //check for overflow
                            if (((sql == null) ? 0 : sql.length) > lineCount) {
                                if (sql != null) {
                                    sql[lineCount++] = xpp.getText();
                                }

                                // mark where tables types complete and inserts begin
                                if (sql != null) {
                                    // Every CREATE moves commandIndex forward, so for CREATE,
                                    // CREATE, INSERT, CREATE, INSERT it ends at 3, the first
                                    // INSERT joins the table batch and only the last one is in the
                                    // later batch.
                                    if (sql[lineCount - 1].startsWith("CREATE")) {
                                        commandIndex = lineCount - 1;
                                    }
                                }
                            }
                            bCommand = false;
                        }
                    }
                    eventType = xpp.next();
                }

                // A reply with no count element and a reply with count 0 both leave sql null and
                // end here.
                if (((sql==null)?0:sql.length) == 0) {
                    Logger.Write("No records", "", Logger.LogType.COMM_STATUS);
                    return;
                }

                Logger.Write("SQL Lines Read: " + lineCount, "", Logger.LogType.COMM_STATUS);

                // a batch that was not applied fails the load, as a failed request does
                if (commandIndex == -1) {
                    //No table creates, process as transaction
                    if (!ProcessSqlArray(sql, ctx, 0, sql.length, true)) {
                        // android.database.SQLException is unchecked and matches none of the
                        // catches below, so it leaves the method without a log line.
                        throw new SQLException("SQL batch not applied");
                    }
                } else {
                    //We have Table creates, process these first, then SQL inserts in a transaction
                    int lastTableIndex = commandIndex + 1;      // +1 to get number of lines in table creates
                    // Example: six commands with CREATE at 0 and 1 give commandIndex 1 and
                    // lastTableIndex 2, so indices 0–1 run in one transaction and 2–5 in a second.
                    // If the first fails, || skips the inserts; if only the second fails, the
                    // created tables remain. Ranges end at sql.length, and unfilled null slots are
                    // skipped inside ProcessSqlArray.
                    if (!ProcessSqlArray(sql, ctx, 0, lastTableIndex, true)        // tables
                            || !ProcessSqlArray(sql, ctx, lastTableIndex, sql.length, true)) {    // inserts
                        throw new SQLException("SQL batch not applied");
                    }
                }
            } catch (MalformedURLException mx) {
                Logger.Write("Bad URL: " + mx.getMessage(), "", Logger.LogType.COMM_STATUS);
                throw mx;
            } catch (IOException iox) {
                Logger.Write("Bad URL IO Error: " + iox.getMessage(), "", Logger.LogType.COMM_STATUS);
                throw iox;
            } catch (XmlPullParserException xppe) {
                Logger.Write("Parser Error: " + xppe.getMessage(), "", Logger.LogType.COMM_STATUS);
                throw xppe;
            }
        } else {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.device_id_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * LoadChanges
     * Connect to Server and get all the changes from lastChange to current
     *
     * @return 1 if system changes were received, 0 if not, -1 on error
     */
    public static final int LoadChanges(Context ctx, String deviceID, String server, int lastChange, int currentID) {
        String oUri = null;
        // Becomes true only when a System element holds 1, and on success it is the only thing the
        // return value reports.
        boolean sysChanges = false;
        // Stays 0 unless a ChangeId element is read, and it replaces lastChange only when SQL
        // lines were read.
        int changeID = 0;

        if (deviceID != null) {
            try {
                oUri = server;

                // The path is RequestChanges/deviceID/lastChange/currentID, followed by the API
                // key query.
                oUri += "/PTService/RequestChanges";
                oUri += "/" + deviceID;
                oUri += "/" + lastChange;
                oUri += "/" + currentID;

                // add apikey to url
                oUri += "?apiKey=" + PTSingleton.getInstance().keyValue;

                //Check if well formed URL, if not add http
                if (!oUri.startsWith("http://") && !oUri.startsWith("https://")) {
                    oUri = "http://" + oUri;
                }

                URL url = new URL(oUri);
                XmlPullParserFactory factory = null;
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                InputStream iStream = url.openStream();
                xpp.setInput(iStream, null);

                int eventType = xpp.getEventType();

                boolean bCount = false;
                boolean bSQL = false;
                boolean bSystem = false;
                boolean bChangeID = false;

                int lineCount = 0;
                String[] sql = null;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_TAG) {
                        String sName = xpp.getName();
                        if(sName.equalsIgnoreCase("count")){
                            bCount = true;
                        }
                        if(sName.equalsIgnoreCase("SQL")){
                            bSQL = true;
                        }
                        if(sName.equalsIgnoreCase("System")){
                            bSystem = true;
                        }
                        if(sName.equalsIgnoreCase("ChangeId")){
                            bChangeID = true;
                        }
                    } else if(eventType == XmlPullParser.TEXT) {
                        if (bCount) {

                            String returnCount = xpp.getText();
                            if (Integer.parseInt(returnCount) == 0) {
                                // A count of 0 stops parsing, so System and ChangeId elements that
                                // follow it are never read.
                                break;
                            }
                            sql = new String[Integer.parseInt(returnCount)];
                            bCount = false;
                        }
                        if (bSystem) {
                            // A non-numeric System, ChangeId or count value throws
                            // NumberFormatException, which none of the catches handles, so it
                            // propagates instead of producing -1.
                            int iSystemChange = Integer.parseInt(xpp.getText());
                            bSystem = false;
                            if (iSystemChange == 1) {
                                sysChanges = true;
                            }
                        }
                        if (bChangeID) {
                            changeID = Integer.parseInt(xpp.getText());
                            bChangeID = false;
                        }
                        if (bSQL) {
                            //check for overflow
                            if (sql != null && sql.length > lineCount) {
                                sql[lineCount++] = xpp.getText();

                                // stop at the first table create
                                if (sql[lineCount - 1].startsWith("CREATE")) {
                                    // The CREATE statement itself is kept and counted, but parsing
                                    // ends here, so any later SQL, System and ChangeId elements
                                    // are ignored.
                                    break;
                                }
                            }
                            bSQL = false;
                        }
                    }
                    eventType = xpp.next();
                }

                // Example: with lastChange 10, a reply with count 2, two SQL lines and ChangeId 14
                // stores 14; with count 0, lastChange stays 10 and 10 is written back.
                if (sql == null || lineCount == 0) {
                    Logger.Write("No records", "", Logger.LogType.COMM_STATUS);
                } else {
                    lastChange = changeID;
                }

                Logger.Write("SQL Lines Read: " + lineCount, "", Logger.LogType.COMM_STATUS);

                // a block that was not applied is an error, and the change level stays where it was
                if (sql != null && lineCount != 0 && !ProcessSqlArray(sql, ctx, 0, lineCount, false)) {
                    // Only the lineCount filled entries are passed. With startTransaction false,
                    // each statement commits on its own, so statements run before a general
                    // failure stay applied.
                    return -1;
                }

                // store last change id
                DbSystems dbSystems = new DbSystems();
                // The stored level and the in-memory currentSystem copy are updated together, even
                // when nothing was applied.
                dbSystems.UpdateLastChange(lastChange);
                PTSingleton.getInstance().currentSystem.LastChange = lastChange;

            } catch (MalformedURLException mx) {
                Logger.Write("Bad URL: " + mx.getMessage(), "", Logger.LogType.COMM_STATUS);
                // Unlike in LoadDatabase, errors here are logged and reported as -1 rather than
                // thrown.
                return -1;
            } catch (IOException iox) {
                Logger.Write("Bad URL IO Error: " + iox.getMessage(), "", Logger.LogType.COMM_STATUS);
                return -1;
            } catch (XmlPullParserException xppe) {
                Logger.Write("Parser Error: " + xppe.getMessage(), "", Logger.LogType.COMM_STATUS);
                return -1;
            }

        } else {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.device_id_not_found), Toast.LENGTH_LONG).show();
            return -1;
        }
        return (sysChanges) ? 1 : 0;
    }

    /**
     * @return false if a general error stopped the batch (in a transaction, nothing of it is kept)
     */
    private static boolean ProcessSqlArray(String[] sql, Context ctx, int startIndex, int endIndex, boolean startTransaction) {

        // Uses the single database from PTSingleton, and with startTransaction true the whole
        // index range runs as one transaction.
        SQLiteDatabase sqlDb = PTSingleton.getDatabase();

        if (startTransaction) {
            sqlDb.beginTransaction();
        }

        try {

            // endIndex is exclusive, so entries from startIndex to endIndex-1 are visited.
            for (int i = startIndex; i < endIndex; i++) {
                // Nulls are unfilled slots from the callers' arrays, and strings under 20
                // characters are skipped without running.
                if (sql[i] == null || sql[i].length() < 20) {
                    continue;
                }

                if (sql[i].startsWith("DELETE FROM [Systems]")){
                    // Systems rows are never deleted
                    continue;
                }

                try {
                    // outside a transaction, Systems inserts are applied as updates
                    if (!startTransaction && sql[i].startsWith("INSERT INTO [Systems]")) {
                        ProcessSystemUpdate(sql[i], sqlDb);
                    } else {
                        Logger.Write("SQL: " + sql[i], "Process SQL", Logger.LogType.DEBUG);
                        // Every cdt_sys_ occurrence is removed before running, so an insert into
                        // [cdt_sys_TagSelect] runs against [TagSelect], while the prefix checks
                        // below still test the original text.
                        sqlDb.execSQL(sql[i].replace("cdt_sys_", ""));
                    }
                } catch (SQLException sx) {
                    // Each SQLException is handled per statement, so one failing statement never
                    // stops the rest of the range; failures on statements that mention
                    // cdt_sys_OnsiteData are neither logged nor flagged.
                    if (!sql[i].contains("cdt_sys_OnsiteData")){
                        Logger.Write("SQL Error: " + sx.getMessage(), "Process SQL", Logger.LogType.COMM_STATUS);
                        sqlError = true;
                    }

                    // a failed insert into TagSelect or Systems is retried as an update
                    // (the batch's transaction is marked successful once, after the loop)
                    if (sql[i].startsWith("INSERT INTO [cdt_sys_TagSelect")) {
                        ProcessTagSelectUpdate(sql[i], sqlDb);
                    }
                    // Reached for Systems inserts only when startTransaction is true, because the
                    // other path sent them to ProcessSystemUpdate without running the insert.
                    if (sql[i].startsWith("INSERT INTO [Systems]")) {
                        ProcessSystemUpdate(sql[i], sqlDb);
                    }

                }
            }

            if (startTransaction) {
                // This is marked even when some statements failed and were caught above, so
                // endTransaction commits every statement that did run.
                sqlDb.setTransactionSuccessful();
            }
            Logger.Write("SQL Lines Processed: " + sql.length, "", Logger.LogType.COMM_STATUS);
        } catch(Exception ex) {
            // Any exception other than a per-statement SQLException lands here and skips
            // setTransactionSuccessful, so endTransaction in finally rolls back the whole range.
            Logger.Write("General Error: " + ex.getMessage(), "Process SQL", Logger.LogType.ERROR);
            sqlError = true;
            return false;
        } finally {
            // The finally block runs on every path, including the return false above, so a
            // transaction that was begun is always ended.
            if (startTransaction) {
                sqlDb.endTransaction();
            }
        }
        return true;
    }

    /**
     * ProcessSystemUpdate
     * Converts an INSERT into [Systems] to an UPDATE of the existing row.
     * @return true if the update was executed
     */
    private static boolean ProcessSystemUpdate(String sql, SQLiteDatabase db) {
        Logger.Write("System INSERT processing as UPDATE", "ProcessSystemUpdate", Logger.LogType.COMM_STATUS);
        // Example: for INSERT INTO [Systems] ([ID],[Name],...) VALUES (7,'A',...), valIndex points
        // at VALUES, and adding 8 skips the eight characters of "VALUES (".
        int valIndex = sql.indexOf("VALUES (");
        if (valIndex < 0) {
            return false;
        }

        // Splits on every comma, so fields and values are paired purely by position; the last
        // value keeps its closing ')' until the replace below removes it.
        String[] values = sql.substring(valIndex + 8).split(",");
        // With fewer than 26 values or fields, the insert is left unapplied and false is returned.
        if (values.length < 26) {
            return false;
        }

        int fieldIndex = sql.indexOf("([ID]");
        if (fieldIndex < 0) {
            return false;
        }

        // Takes the text from just after '(' up to one character before VALUES, so fields[0] is
        // [ID] and the last field ends in ')'.
        String[] fields = sql.substring(fieldIndex + 1, valIndex - 1).split(",");
        if (fields.length < 26) {
            return false;
        }

        // Building Update SQL
        String updSql = "UPDATE [Systems] SET ";
        // Starting at 1 keeps the key column out of the SET list; the key is used only in the
        // WHERE clause.
        for (int i = 1; i < fields.length; i++){
            // Check if the field exists in the current version of a table
            if (DbUtil.columnExistsInTable("Systems", fields[i].replace(")", ""))) {
                if (i > 1) {
                    updSql += ", ";
                }
                updSql += fields[i].replace(")", "") + " = " + values[i].replace(")", "");
            }
        }

        // Example: fields[0] [ID] and values[0] 7 give WHERE [ID] = 7.
        updSql += " WHERE " + fields[0] + " = " + values[0];

        Logger.Write("SQL: " + updSql, "ProcessSystemUpdate", Logger.LogType.DEBUG);
        try {
            // Any exception from execSQL is swallowed and reported only as false.
            db.execSQL(updSql);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * ProcessTagSelectUpdate
     * Converts an INSERT into TagSelect to an UPDATE of the existing row.
     * @return true if the update was executed
     */
    private static boolean ProcessTagSelectUpdate(String sql, SQLiteDatabase db) {
        Logger.Write("TagSelect INSERT processing as UPDATE", "ProcessTagSelectUpdate", Logger.LogType.COMM_STATUS);
        int valIndex = sql.indexOf("VALUES (");
        if (valIndex < 0) {
            return false;
        }

        String[] values = sql.substring(valIndex + 8).split(",");
        // Exactly seven values are required; any other count returns false without running
        // anything.
        if (values.length != 7) {
            return false;
        }

        // Building Update SQL
        String updSql = "UPDATE TagSelect SET ";
        // The table is named without the cdt_sys_ prefix, matching the name ProcessSqlArray ran
        // the original insert against; only positions 4 and 6 are written, and positions 3 and 5
        // are not used.
        updSql += "[Transd] = " + values[4] + ", ";
        // values[6] is the last value, so its closing ')' is stripped.
        updSql += "[cdtRecID] = " + values[6].replace(")", "") + " ";
        // Example: VALUES (3,12,40,x,1,y,99) gives SET [Transd] = 1, [cdtRecID] = 99 WHERE [TagID]
        // = 3 AND [UserID] = 12 AND [ConduitID] = 40.
        updSql += "WHERE [TagID] = " + values[0] + " AND ";
        updSql += "[UserID] = " + values[1] + " AND ";
        updSql += "[ConduitID] = " + values[2];

        Logger.Write("SQL: " + updSql, "ProcessTagSelectUpdate", Logger.LogType.DEBUG);
        try {
            db.execSQL(updSql);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * GetChangeLevel
     * Get the current change level from the server
     * @return the server change id, 0 if the mobile site seems down, -1 on other errors
     */
    public static final int GetChangeLevel(Context ctx, String deviceID, String server) {
        // Read on every call, so the comparisons in the IOException handler use the current
        // registered URL.
        registerURL = PTSingleton.getRegisteredURL();
        if (deviceID != null) {
            try {
                String oUri ;
                oUri = server;
                oUri += "/PTService/LastChange";
                oUri += "/" + deviceID;

                // Add API Key to URL
                oUri += "?apiKey=" + PTSingleton.getInstance().keyValue;
                //Check if well formed URL, if not add http
                if (!oUri.startsWith("http://") && !oUri.startsWith("https://")) {
                    oUri = "http://" + oUri;
                }

                URL url = new URL(oUri);
                XmlPullParserFactory factory =  XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(url.openStream(), null);
                int eventType = xpp.getEventType();

                boolean bChangeID = false;
                // The first ChangeID text is parsed and returned at once, and a reply without one
                // falls through to -1.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_TAG) {
                        String sName = xpp.getName();
                        if(sName.equalsIgnoreCase("ChangeID")){
                            bChangeID = true;
                        }
                    } else if(eventType == XmlPullParser.TEXT) {
                        if (bChangeID) {
                            // NumberFormatException from non-numeric text is not among the caught
                            // types and propagates to the caller.
                            int changeID = Integer.parseInt(xpp.getText());
                            Logger.Write("Server Change ID: " + changeID, "", Logger.LogType.COMM_STATUS);
                            return changeID;
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (MalformedURLException mx) {
                Logger.Write("Bad URL: " + mx.getMessage(), "", Logger.LogType.COMM_STATUS);
            } catch (IOException iox) {
                // Failures are sorted by message text: "Failed to connect to" or "Connection
                // refused" against the registered server fall through to return 0, while an
                // unresolved host, any other message, or a server that differs from registerURL
                // returns -1.
                if(iox.getMessage().contains("Failed to connect to") && registerURL.toString().equalsIgnoreCase(server.toString())){
                    Logger.Write("Mobile Site could be down, check with your IT Dept. IO Error:" + iox.getMessage(), "", Logger.LogType.COMM_STATUS);
                }
                else if(iox.getMessage().contains("Connection refused") && registerURL.toString().equalsIgnoreCase(server.toString())){
                    Logger.Write("Mobile Site could be down, check with your IT Dept. IO Error:" + iox.getMessage(), "", Logger.LogType.COMM_STATUS);
                }
                else if(iox.getMessage().contains("Unable to resolve host") && server.equalsIgnoreCase(registerURL)){
                    Logger.Write("Check your internet-(WiFi or Mobile), IO Error: " + iox.getMessage(), "", Logger.LogType.COMM_STATUS);
                    return -1;
                }
                else{
                    Logger.Write("Check your server connection settings, IO Error: " + iox.getMessage(), "", Logger.LogType.COMM_STATUS);
                    return -1;
                }
                // 0 marks that the registered site itself refused or could not be reached, as
                // distinct from -1 for every other failure.
                return 0;
            } catch (XmlPullParserException xppe) {
                Logger.Write("Parser Error: " + xppe.getMessage(), "", Logger.LogType.COMM_STATUS);
            }
            // Reached after a malformed URL, a parser error or a reply with no ChangeID.
            return -1;
        } else {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.device_id_not_found), Toast.LENGTH_LONG).show();
        }

        return -1;
    }

    /**
     * Probes the Version endpoint without a device id or API key: it returns 5 once the reply
     * opens and parsing starts, and -1 on any URL, IO or parser error.
     */
    public static final int GetVersion(String server){
        //checking the mobile version
        String oUri ;

        try{
            oUri = server;
            oUri += "/PTService/Version";
            if (!oUri.startsWith("http://") && !oUri.startsWith("https://")) {
                oUri = "http://" + oUri;
            }

            URL url = new URL(oUri);
            XmlPullParserFactory factory = null;
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(url.openStream(), null);
            xpp.getEventType();

            // the service answered; its version text is not read
            return 5;

        }catch (MalformedURLException mx){
            Logger.Write("Bad URL: " + mx.getMessage(), "", Logger.LogType.COMM_STATUS);
            Logger.Write("Check your server connection settings, IO Error: " + mx.getMessage(), "", Logger.LogType.COMM_STATUS);
        }catch (XmlPullParserException xppe) {
            Logger.Write("Parser Error: " + xppe.getMessage(), "", Logger.LogType.COMM_STATUS);
        }
        catch (IOException io){
            io.printStackTrace();
            Logger.Write("Parser Error: " + io.getMessage(), "", Logger.LogType.COMM_STATUS);
        }

        return -1;
    }

    /**
     * Receives the API key that GetDeviceCodeAsyncTask found, or null when none was found or a
     * request failed.
     */
    public interface IDeviceCodeFetchedListener {
        void  onDeviceCodeFetched(String deviceCode);
    }

    /**
     * doInBackground runs on a worker thread, queries the service version, logs on through the
     * route that version selects and returns the key; onPostExecute then passes the key to the
     * listener on the main thread.
     */
    public static class GetDeviceCodeAsyncTask  extends AsyncTask<Void, Void, String> {

        private String ip;
        private String device;
        private String usr;
        private String pw;
        private Context ctx;
        /**
         * Set from the constructor but replaced in doInBackground by the level that checkVersion
         * computes.
         */
        private int version;
        private IDeviceCodeFetchedListener deviceCodeFetchedListener;
        public GetDeviceCodeAsyncTask(String ip, String deviceID, String userName, String pw,
                                      int version, IDeviceCodeFetchedListener deviceCodeFetchedListener, final Context ctx){
            this.ip = ip;
            this.device = deviceID;
            this.usr = userName;
            this.pw = pw;
            this.version = version;
            this.deviceCodeFetchedListener = deviceCodeFetchedListener;
            this.ctx = ctx;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                    // The ip field is the server base for the version query and for the version-5
                    // Logon.
                    String oUri = ip;
                    oUri += "/PTService/Version";

                    //Check if well formed URL, if not add http
                    if (!oUri.startsWith("http://") && !oUri.startsWith("https://")) {
                        oUri = "http://" + oUri;
                    }

                    URL url = new URL(oUri);
                    XmlPullParserFactory factory = null;
                    factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(url.openStream(), null);
                    int eventType = xpp.getEventType();

                    boolean bReturn = false;
                    // Defaults to 5 when no return element arrives; when several arrive, the last
                    // one wins because the loop does not stop early.
                    String serviceVersion = "5";
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if(eventType == XmlPullParser.START_TAG) {
                            String sName = xpp.getName();
                            if(sName.equalsIgnoreCase("return")){
                                bReturn = true;
                            }
                        } else if(eventType == XmlPullParser.TEXT) {
                            if (bReturn) {
                                serviceVersion = xpp.getText();
                                bReturn = false;
                                Logger.Write("Version Number of Mobile Service: "
                                        + serviceVersion.toString(), "", Logger.LogType.COMM_STATUS);
                            }
                        }
                        eventType = xpp.next();
                    }

                    version = 5;

                    // Keeps only digits and dots, so text such as v5.5.40 becomes 5.5.40 and maps
                    // to 6, while the default 5 maps to 5.
                    String buildVersion = serviceVersion.replaceAll("[^\\d.]", "");

                    version =  checkVersion(buildVersion);

                    // Version-5 services take the device, user and password as path segments, and
                    // Uri.encode escapes characters such as / and spaces in the user name and
                    // password.
                    if (version<6){
                        oUri = ip;
                        oUri += "/PTService/Logon";
                        oUri += "/" + device;
                        oUri += "/" + Uri.encode(usr);
                        oUri += "/" + Uri.encode(pw);

                        //Check if well formed URL, if not add http
                        if (!oUri.startsWith("http://") && !oUri.startsWith("https://")) {
                            oUri = "http://" + oUri;
                        }

                        url = new URL(oUri);
                        factory = null;
                        factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        xpp = factory.newPullParser();
                        xpp.setInput(url.openStream(), null);
                        eventType = xpp.getEventType();

                        boolean bAPIKey = false;
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if(eventType == XmlPullParser.START_TAG) {
                                String sName = xpp.getName();
                                if(sName.equalsIgnoreCase("APIKEY")){
                                    bAPIKey = true;
                                }
                            } else if(eventType == XmlPullParser.TEXT) {
                                if (bAPIKey) {
                                    // The first APIKEY text is returned as the key; a reply
                                    // without one leaves this branch and ends in null.
                                    return xpp.getText();
                                }
                            }
                            eventType = xpp.next();
                        }   }
                        else {
                        // newer services log in with a posted XML body
                        String loginURL=  PTSingleton.getServer().concat("/PTService/Login");

                        //Check if well formed URL, if not add http
                        if (!loginURL.startsWith("http://") && !loginURL.startsWith("https://")) {
                            loginURL = "http://" + loginURL;
                        }

                        URI uri = new URI(loginURL);

                        String loginXML = null;
                        // BuildLoginXml supplies the body, which is sent as UTF-8 bytes with a
                        // matching Content-Type header.
                        loginXML = SynchSupport.BuildLoginXml(usr, pw, ctx);

                        byte[] xmlbyte = loginXML.getBytes("UTF-8");
                        ByteArrayEntity entity = new ByteArrayEntity(xmlbyte);
                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        HttpPost post = new HttpPost(uri);
                        post.setHeader("Content-Type","text/xml; charset=utf-8");
                        post.setEntity(entity);
                        HttpResponse response = httpClient.execute(post);
                        StatusLine HttpResult = response.getStatusLine();
                        // toString() here is the task's own toString, used as the log source.
                        Logger.Write(HttpResult.getStatusCode() + ":" + HttpResult.getReasonPhrase(), toString(), Logger.LogType.COMM_STATUS );
                        final String loginResult = EntityUtils.toString( response.getEntity() );
                        // The reply body is read into a string before the connection manager shuts
                        // down.
                        httpClient.getConnectionManager().shutdown();

                        // a short reply is an error message; show it on the UI thread
                        if (loginResult.length() < 12) {
                            // doInBackground runs off the main thread, so the Toast is posted to
                            // the main looper, and the method still goes on to look for a key.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ctx, "Error: " + loginResult, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        // the key is the 36 characters before the closing APIKEY tag
                        int r = loginResult.indexOf("</APIKEY>");
                        // Example: with </APIKEY> at index 50, the key is characters 14 to 49; r
                        // below 36, including -1 when the tag is missing, yields no key and the
                        // method returns null.
                        if (r >= 36) {
                            String access_token = loginResult.substring(r - 36, r);

                            // A 36-character slice that contains FAILED in any letter case is not
                            // treated as a key.
                            if(access_token.length() == 36 && !access_token.toUpperCase().contains("FAILED")) {
                                return access_token;
                            }
                        }
                    }
            } catch (XmlPullParserException xppe) {
                Logger.Write("Parser Error: " + xppe.getMessage(), "", Logger.LogType.COMM_STATUS);
            } catch (MalformedURLException mx) {
                Logger.Write("Bad URL: " + mx.getMessage(), "", Logger.LogType.COMM_STATUS);
            } catch (IOException iox) {
                Logger.Write("Bad URL IO Error: " + iox.getMessage(), "", Logger.LogType.COMM_STATUS);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return null;
        }

        /* Maps a dotted version number to the service API level:
         * 6 for versions above 5.5.34, otherwise 5 (also when it can't be parsed).
         * */
        protected int checkVersion(String version){
            // Example: 5.5.34 sets major 5, minor 5 and build 34, and reaches 6 on the third part;
            // 5.5.33 stays 5, 5.6 gives 6 after two parts, and 7 gives 6 after one part. Parts
            // after the third are not parsed.
            try{
                if (version.contains(".")){
                    Logger.Write("test", "", Logger.LogType.COMM_STATUS);
                }
                // An empty string splits into one empty part, and parseInt on it throws, so the
                // catch returns 5; any non-numeric part also ends in 5.
                String[] versionArray = version.split("\\.");
                int major=0;
                int minor=0;
                int build=0;
                int result = 5;
                for (int i = 0; i < versionArray.length; i ++) {
                    if (i == 0){
                        major = Integer.parseInt(versionArray[i]);
                    }
                    else if (i == 1){
                        minor = Integer.parseInt(versionArray[i]);
                    }
                    else if (i == 2){
                        build = Integer.parseInt(versionArray[i]);
                    }
                    System.out.println("item = " + versionArray[i]);
                    // The checks run after each part, using zeros for parts not yet read, and
                    // never lower result once it is 6.
                    if (major> 5){
                        result = 6;
                    }
                    if (major==5 && minor>5){
                        result = 6;
                    }
                    if (major==5 && minor==5 && build>=34){
                        result = 6;
                    }
                }

                return result;
            }
            catch (Exception e){
                return 5;
            }
        }

        /**
         * Sends the GET Logon request with the device, user and password in the path, and returns
         * the first APIKEY text, or null on failure or when no key is found.
         */
        protected String OldLoginAPI(String device, String usr, String pw ){
            try {
                String oUri = ip;
                oUri += "/PTService/Logon";
                oUri += "/" + device;
                oUri += "/" + Uri.encode(this.usr);
                oUri += "/" + Uri.encode(pw);

                //Check if well formed URL, if not add http
                if (!oUri.startsWith("http://") && !oUri.startsWith("https://")) {
                    oUri = "http://" + oUri;
                }

                URL url = new URL(oUri);
                XmlPullParserFactory factory = null;
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(url.openStream(), null);
                int eventType = xpp.getEventType();

                boolean bAPIKey = false;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_TAG) {
                        String sName = xpp.getName();
                        if(sName.equalsIgnoreCase("APIKEY")){
                            bAPIKey = true;
                        }
                    } else if(eventType == XmlPullParser.TEXT) {
                        if (bAPIKey) {
                            return xpp.getText();
                        }
                    }
                    eventType = xpp.next();
                }
            }catch (MalformedURLException mx) {
                Logger.Write("Bad URL: " + mx.getMessage(), "", Logger.LogType.COMM_STATUS);
            } catch (IOException iox) {
                Logger.Write("Bad URL IO Error: " + iox.getMessage(), "", Logger.LogType.COMM_STATUS);
            } catch (XmlPullParserException xppe) {
                Logger.Write("Parser Error: " + xppe.getMessage(), "", Logger.LogType.COMM_STATUS);
            }
            return  null;
        }
        /**
         * Builds the Logon request from the task's own fields only, with the same parsing and the
         * same null result as OldLoginAPI.
         */
        protected String doInBackgroundOLD() {
            try {
                String oUri = ip;
                oUri += "/PTService/Logon";
                oUri += "/" + device;
                oUri += "/" + Uri.encode(usr);
                oUri += "/" + Uri.encode(pw);

                //Check if well formed URL, if not add http
                if (!oUri.startsWith("http://") && !oUri.startsWith("https://")) {
                    oUri = "http://" + oUri;
                }

                URL url = new URL(oUri);
                XmlPullParserFactory factory = null;
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(url.openStream(), null);
                int eventType = xpp.getEventType();

                boolean bAPIKey = false;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_TAG) {
                        String sName = xpp.getName();
                        if(sName.equalsIgnoreCase("APIKEY")){
                            bAPIKey = true;
                        }
                    } else if(eventType == XmlPullParser.TEXT) {
                        if (bAPIKey) {
                            return xpp.getText();
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (MalformedURLException mx) {
                Logger.Write("Bad URL: " + mx.getMessage(), "", Logger.LogType.COMM_STATUS);
            } catch (IOException iox) {
                Logger.Write("Bad URL IO Error: " + iox.getMessage(), "", Logger.LogType.COMM_STATUS);
            } catch (XmlPullParserException xppe) {
                Logger.Write("Parser Error: " + xppe.getMessage(), "", Logger.LogType.COMM_STATUS);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String deviceCode) {
            // Receives doInBackground's result on the main thread; a null key is passed on as
            // well, so the listener must accept null, and nothing is called when no listener was
            // given.
            super.onPostExecute(deviceCode);
            if(deviceCodeFetchedListener != null)
                deviceCodeFetchedListener.onDeviceCodeFetched(deviceCode);
        }
    }
}
