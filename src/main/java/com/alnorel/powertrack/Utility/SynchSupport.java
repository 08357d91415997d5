/*
 * Builds the XML request bodies posted to the server as strings. Each builder starts with the XML
 * header and the device id, then writes its values through element and escape. BuildTransferXml
 * walks a cursor of transfer rows and, for each row, pulls in its memo, GPS row and attachments
 * through further queries keyed by RecordID. Read failures are logged and the builder still closes
 * its root element and returns a string.
 */
package com.alnorel.powertrack.Utility;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.alnorel.powertrack.BizObjects.ImageCompressRetval;
import com.alnorel.powertrack.BizObjects.TransGPS;
import com.alnorel.powertrack.DbObjects.DbTransAttach;
import com.alnorel.powertrack.DbObjects.DbTransGps;
import com.alnorel.powertrack.PTSingleton;
import com.alnorel.powertrack.PowerTrackApplication;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the XML bodies the app posts to PTService: Login, ChangePassword, PostTrans, PostTags and
 * the diagnostics copy. Every value is XML-escaped; the builders never return null.
 */
public final class SynchSupport {

    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    private SynchSupport() {
    }

    public static String BuildLoginXml(String user, String password, Context ctx) {
        // The user and password go into the body in plain text, escaped only for XML.
        return XML_HEADER + "<Login>" + element("DeviceID", getDeviceId(ctx)) + element("UserID", user)
                + element("Password", password) + "</Login>";
    }

    public static String BuildPasswordXml(String user, String password, String newPassword, Context ctx) {
        return XML_HEADER + "<ChangePassword>" + element("DeviceID", getDeviceId(ctx)) + element("UserID", user)
                + element("Password", password) + element("NewPassword", newPassword) + "</ChangePassword>";
    }

    /**
     * Every row of the cursor (Transfer rows, RecordID as _id) with its Transfer columns, its memo,
     * its GPS row and its attachments (signature bytes and photo files, Base64). The local columns
     * Transd and errorMessage are not sent.
     */
    public static String BuildTransferXml(Cursor c, Context ctx) {
        StringBuilder sb = new StringBuilder(XML_HEADER).append("<Transactions>");
        sb.append(element("DeviceID", getDeviceId(ctx)));
        try {
            // A null or empty cursor still gives a valid document with only the DeviceID in it.
            if (c != null && c.moveToFirst()) {
                do {
                    // Column 0 is the RecordID (selected as _id); its value is the key for the
                    // memo, GPS and attachment lookups below.
                    String recordId = c.getString(0);
                    sb.append("<Transaction>");
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String name = c.getColumnName(i);
                        // Columns are sent by their cursor names, so any column added to the query
                        // is sent too unless it is skipped here.
                        if (name.equals("Transd") || name.equals("errorMessage"))
                            continue;
                        // Column 0 is renamed from _id to RecordID. A NULL column comes back from
                        // getString as null, which escape turns into an empty element.
                        sb.append(element(i == 0 ? "RecordID" : name, c.getString(i)));
                    }
                    appendMemo(sb, recordId);
                    appendGps(sb, recordId, ctx);
                    appendAttachments(sb, recordId, ctx);
                    sb.append("</Transaction>");
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.Write(e.getMessage(), "SynchSupport.BuildTransferXml", Logger.LogType.ERROR);
        }
        // The root element is closed even after an exception, so the result is never null, though
        // a row may be cut short inside it.
        return sb.append("</Transactions>").toString();
    }

    /**
     * Every TagSelect row of the cursor (TagID, UserID, ConduitID, DateTimeAdded, Transd, PermTag,
     * cdtRecID, DefaultTag); Transd -1 marks a tag taken off the list. The cursor stays open.
     */
    public static String BuildTaglistXml(Cursor c, Context ctx) {
        // The cursor is left open and positioned on its last row; the caller still owns it.
        StringBuilder sb = new StringBuilder(XML_HEADER).append("<TagList>");
        sb.append(element("DeviceID", getDeviceId(ctx)));
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    sb.append("<Tag>");
                    for (int i = 0; i < c.getColumnCount(); i++)
                        sb.append(element(c.getColumnName(i), c.getString(i)));
                    sb.append("</Tag>");
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.Write(e.getMessage(), "SynchSupport.BuildTaglistXml", Logger.LogType.ERROR);
        }
        return sb.append("</TagList>").toString();
    }

    /** data: the URL, the request body and the reply (or "No Response: ..."). */
    public static String BuildDiagnosticXml(ArrayList<String> data, Context ctx) {
        StringBuilder sb = new StringBuilder(XML_HEADER).append("<Diagnostic>");
        sb.append(element("DeviceID", getDeviceId(ctx)));
        sb.append(element("DateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
        String[] names = {"URL", "Request", "Response"};
        // Items are named by position (URL, Request, Response), and any fourth or later item is
        // sent as "Data"; a null list sends only the DeviceID and time.
        for (int i = 0; data != null && i < data.size(); i++)
            sb.append(element(i < names.length ? names[i] : "Data", data.get(i)));
        return sb.append("</Diagnostic>").toString();
    }

    private static void appendMemo(StringBuilder sb, String recordId) {
        Cursor m = null;
        try {
            // Only the first memo row for the record is sent, and a record with no memo adds
            // nothing.
            m = PTSingleton.getDatabase().rawQuery("SELECT MemoText, DateTimeStamp FROM TransMemo WHERE RecordID = ?",
                    new String[]{recordId});
            if (m.moveToFirst())
                sb.append("<Memo DateTimeStamp=\"").append(escape(m.getString(1))).append("\">")
                        .append(escape(m.getString(0))).append("</Memo>");
        } catch (Exception e) {
            Logger.Write(e.getMessage(), "SynchSupport.appendMemo", Logger.LogType.ERROR);
        } finally {
            if (m != null)
                m.close();
        }
    }

    private static void appendGps(StringBuilder sb, String recordId, Context ctx) {
        TransGPS gps = new DbTransGps(ctx).GetTransGps(recordId);
        if (gps == null)
            return;
        // A missing GPS time is sent as an empty attribute.
        String when = gps.GPSDateTime == null ? ""
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(gps.GPSDateTime);
        sb.append("<GPS Enabled=\"").append(gps.GPSEnabled).append("\" DateTime=\"").append(when)
                .append("\" Accuracy=\"").append(escape(gps.GPSAccuracy)).append("\">")
                .append(escape(gps.GPSData)).append("</GPS>");
    }

    /** FileType 1 carries its bytes in FileData (the signature); FileType 2 names a photo file. */
    private static void appendAttachments(StringBuilder sb, String recordId, Context ctx) {
        // A null cursor from DbTransAttach means no attachments are written for the record.
        Cursor a = new DbTransAttach(ctx).GetTransAttach(recordId);
        if (a == null)
            return;
        try {
            // moveToNext from the new cursor's starting position visits every row, the first
            // included.
            while (a.moveToNext()) {
                // Attachment columns are read by position: 0 id, 2 file name or path, 3 extension,
                // 4 file type, 7 time stamp, 9 stored bytes.
                int fileType = a.getInt(4);
                ImageCompressRetval file = new ImageCompressRetval();
                // For type 2 column 2 is a path on the device, and the file at that path is read
                // and encoded.
                if (fileType == 2) {
                    file = readFile(a.getString(2));
                } else if (!a.isNull(9)) {
                    byte[] bytes = a.getBlob(9);
                    file.fileData = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    file.fileSize = bytes.length;
                }
                sb.append("<Attachment Id=\"").append(a.getInt(0)).append("\" FileName=\"").append(escape(a.getString(2)))
                        .append("\" Extension=\"").append(escape(a.getString(3))).append("\" FileType=\"").append(fileType)
                        .append("\" FileLength=\"").append(file.fileSize).append("\" DateTimeStamp=\"")
                        .append(escape(a.getString(7))).append("\">").append(file.fileData == null ? "" : file.fileData)
                        .append("</Attachment>");
            }
        } finally {
            // The attachment cursor is closed even when building the XML throws.
            a.close();
        }
    }

    /** The file's contents as Base64 with their size; empty when the file can't be read. */
    private static ImageCompressRetval readFile(String path) {
        ImageCompressRetval retval = new ImageCompressRetval();
        if (path == null)
            return retval;
        File file = new File(path);
        // The buffer is sized from the file's length; a missing file has length 0, and opening it
        // throws FileNotFoundException, caught below, so the result stays empty.
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            // A single read may return fewer bytes than asked, so reading repeats until the buffer
            // is full or the stream ends.
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            // Only the bytes actually read are encoded, so a file that got shorter after its
            // length was taken gives no trailing zeros.
            retval.fileData = Base64.encodeToString(bytes, 0, read, Base64.NO_WRAP);
            retval.fileSize = read;
        } catch (IOException e) {
            Logger.Write(e.getMessage(), "SynchSupport.readFile", Logger.LogType.ERROR);
        }
        return retval;
    }

    private static String getDeviceId(Context ctx) {
        // The id comes from the application object only when it is a PowerTrackApplication;
        // otherwise an empty DeviceID is sent.
        if (ctx != null && ctx.getApplicationContext() instanceof PowerTrackApplication)
            return ((PowerTrackApplication) ctx.getApplicationContext()).getDeviceId_2();
        return "";
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String value) {
        if (value == null)
            return "";
        // The ampersand is replaced first; replacing it later would turn the "&lt;" produced for
        // "<" into "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
