/*
 * Builds a text summary of the employee's day from the transfer database and a bold list of
 * prompts from a conduit table, and places both in a scroll view above the inherited pad and
 * buttons. The summary and the pad share the spare height equally, each with weight 1.
 */
package com.alnorel.powertrack.Views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnorel.powertrack.BizObjects.ConduitFields;
import com.alnorel.powertrack.BizObjects.ConduitHeader;
import com.alnorel.powertrack.BizObjects.Record;
import com.alnorel.powertrack.DbObjects.DbConduit;
import com.alnorel.powertrack.DbObjects.DbTransfer;
import com.alnorel.powertrack.R;
import com.alnorel.powertrack.SignatureActivity;

import java.util.ArrayList;
import java.util.Date;

/**
 * Clock-out signature screen: above the pad of SignatureLayout it shows the employee, the
 * clock-out time, the employee's clock records of the day with the time since the first
 * clock-in, and the prompt texts of the "ClockOutPrompts" conduit (first field of each row).
 */
public class SignatureWithSummaryLayout extends SignatureLayout {

    private static final String TIME_FORMAT = "MM/dd/yyyy hh:mm aa";

    public SignatureWithSummaryLayout(Context ctx, SignatureActivity activity, String employeeID, long transDateTime) {
        super(ctx, activity);

        Date clockOut = new Date(transDateTime);
        StringBuilder text = new StringBuilder();
        text.append(ctx.getString(R.string.signature_employee, employeeID)).append('\n');
        text.append(ctx.getString(R.string.signature_clock_out, DateFormat.format(TIME_FORMAT, clockOut))).append('\n');

        // The day as ButtonActivity's details popup finds it: first clock-in after midnight, then
        // the clock records from that clock-in on.
        DbTransfer dbTransfer = new DbTransfer(ctx);
        // Midnight of the clock-out's local day, built from the deprecated Date fields (year
        // counted from 1900, month from 0), which this constructor takes back as they are.
        Date dayStart = new Date(clockOut.getYear(), clockOut.getMonth(), clockOut.getDate(), 0, 0, 0);
        ArrayList<Date> datesIn = dbTransfer.GetEmployeeClockIns(ctx, employeeID, dayStart);
        // With no clock-in that day, the missing-clock-in text replaces both the record list and
        // the total.
        if (datesIn.size() == 0) {
            text.append(ctx.getString(R.string.missing_clockin));
        } else {
            for (Record record : dbTransfer.GetEmployeeSortedRecords(ctx, employeeID, datesIn.get(0)))
                text.append(record.recordName).append(": ").append(DateFormat.format(TIME_FORMAT, record.recordTime)).append('\n');
            // Whole minutes from the first clock-in to the clock-out, e.g. 8:00 to 16:45 is 525
            // minutes, formatted as 8:45 (hours unpadded, minutes padded to two digits).
            long minutes = (transDateTime - datesIn.get(0).getTime()) / 60000;
            text.append(ctx.getString(R.string.signature_total, String.format("%d:%02d", minutes / 60, minutes % 60)));
        }

        TextView summary = new TextView(ctx);
        summary.setText(text);
        TextView prompts = new TextView(ctx);
        prompts.setTypeface(null, Typeface.BOLD);
        prompts.setText(getPrompts(ctx));

        LinearLayout top = new LinearLayout(ctx);
        top.setOrientation(VERTICAL);
        top.setPadding(16, 16, 16, 16);
        top.addView(summary);
        top.addView(prompts);
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(top);
        // Index 0 puts the summary above the pad and buttons that the base constructor added.
        addView(scroll, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    private String getPrompts(Context ctx) {
        DbConduit dbConduit = new DbConduit(ctx);
        ConduitHeader header = dbConduit.getConduitHeaderByName("ClockOutPrompts");
        if (header == null)
            return "";
        ConduitFields[] fields = dbConduit.getConduitConfig(header.ConduitID);
        if (fields == null)
            return "";
        Cursor c = dbConduit.getConduitData(fields, "cdt_" + header.ConduitName, "", false);
        if (c == null)
            return "";

        StringBuilder text = new StringBuilder();
        // moveToNext on a fresh cursor moves to the first row, so no row is skipped; only column 0
        // is read.
        while (c.moveToNext())
            text.append(c.getString(0)).append('\n');
        c.close();
        // trim drops the final newline; a missing header, configuration or cursor yields an empty
        // prompt text instead.
        return text.toString().trim();
    }
}
