/*
 * Builds a read-only report for a chosen day: the date text in _textDate sets a query window, and
 * initReport fills a TableLayout with one block of rows for each employee returned by DbTransfer.
 * Each block holds a header row, then labor rows, end-of-day rows (or a "not found" row),
 * equipment rows and a blank separator. onCreate sets the date text to today before the first
 * build, because initReport reads that text. Choosing a date in the dialog rewrites the text and
 * rebuilds the whole table. Exceptions from a build are logged, not shown to the user.
 */
package com.alnorel.powertrack;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TextView;

import com.alnorel.powertrack.DbObjects.DbTransfer;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// ####################################################################################
public class HunterReportActivity extends BaseActivity
{
    private TextView _textDate;
    private Button _buttonExit;
    private Button _buttonDate;
    /**
     * Table that initReport clears and refills; every report row, including the "No Data" and
     * separator rows, is added here in query order.
     */
    TableLayout _lvReport;

    // ================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hunter_report_view);
        _lvReport = (TableLayout) findViewById(R.id.list_report);
        init_buttonExit();
        init_buttonDate();
        // Must run before initReport, which parses _textDate; otherwise the field would still be
        // null and the first build would fail into the catch below.
        init_textDate();

        try
        {
            // Any runtime failure, such as a bad cursor column read, lands in the catch; rows
            // added before the failure stay visible.
            initReport();
        }
        catch ( Exception e )
        {
            Logger.Write( e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
    }

    /**
     * Computes the window from four days before the selected day at 00:00:00 to the selected day
     * at 23:59:59, queries the employees in it, then runs three more queries per employee over the
     * same window. It always clears the table first, so calling it again replaces the rows rather
     * than appending to them.
     */
    private void initReport() {
        _lvReport.removeAllViews();
        LayoutInflater factory = LayoutInflater.from(this.getApplicationContext());
        // The first pattern yields the selected day at local midnight; simpleDate2 parses stored
        // timestamps, where kk is an hour from 1 to 24.
        SimpleDateFormat simpleDate = new SimpleDateFormat("MM-dd-yyyy");
        SimpleDateFormat simpleDate2 = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

        Date dateObj;
        try { dateObj = simpleDate.parse(_textDate.getText().toString());
        }
        catch(ParseException ex) { dateObj = new Date();
        }

        // Report range starts four days before the selected date
        Date newdateObj = new Date();
        // 1000*60*60*24*4 = 345,600,000 ms, which fits in an int; a selected day D at 00:00 gives
        // a start of D-4 at 00:00.
        newdateObj.setTime(dateObj.getTime() - (1000 * 60 * 60 * 24 * 4));

        SimpleDateFormat simpleDate3 = new SimpleDateFormat("MM-dd-yyyy kk:mm:ss");
        // Appending 23:59:59 makes the window end at the last second of the selected day, so rows
        // from any time that day fall inside it.
        String tDatex = _textDate.getText().toString() + " 23:59:59";
        Date dateObj2;
        try { dateObj2 = simpleDate3.parse(tDatex);
        }
        catch(ParseException ex) { dateObj2 = new Date();
        }
        DbTransfer dXfr = new DbTransfer(getBaseContext());
        // Column 0 of this cursor is shown in the header's textViewParam and passed to each
        // per-employee query; column 1 is shown in textImages.
        Cursor c = dXfr.GetHunterReportEmployees( newdateObj, dateObj2);
        // A null cursor and an empty one both produce the same single "No Data" row; only the
        // empty cursor has something to close.
        if(c == null)
        {
            ViewGroup newView = (ViewGroup) factory.inflate(R.layout.report_level2, null);
            TextView sView = (TextView)newView.findViewById(R.id.textImages);
            sView.setText("No Data for Specified Date");
            sView = (TextView)newView.findViewById(R.id.textViewParam);
            sView.setText(" ");
            _lvReport.addView(newView);
            return;
        }
        if (c.getCount() <= 0 )
        {
            ViewGroup newView = (ViewGroup) factory.inflate(R.layout.report_level2, null);
            TextView sView = (TextView)newView.findViewById(R.id.textImages);
            sView.setText("No Data for Specified Date");
            sView = (TextView)newView.findViewById(R.id.textViewParam);
            sView.setText(" ");
            _lvReport.addView(newView);
            c.close();
            return;
        }

        // The loop below is bounded both by the row count and by moveToNext, so it stops at
        // whichever ends first.
        if(c.moveToFirst() == false) return;
        for(int x = 0; x < c.getCount(); x++)
        {
            ViewGroup newView = (ViewGroup) factory.inflate(R.layout.report_level1, null);
            TextView sView = (TextView)newView.findViewById(R.id.textImages);
            sView.setText(c.getString(1));
            sView = (TextView)newView.findViewById(R.id.textViewParam);
            sView.setText(c.getString(0));
            _lvReport.addView(newView);
            // All three detail cursors are opened up front for this employee, and each non-null
            // one is closed at the end of its own section.
            Cursor lc = dXfr.getHunterLabor(c.getString(0), newdateObj, dateObj2);
            Cursor ec = dXfr.getHunterEndOfDay(c.getString(0), newdateObj, dateObj2);
            Cursor ee = dXfr.getHunterEquipment(c.getString(0), newdateObj, dateObj2);
            // A null or empty labor cursor adds no rows; unlike end of day, labor has no "not
            // found" row.
            if(lc != null) {
                if (lc.moveToFirst() != false) {
                    for (int y = 0; y < lc.getCount(); y++) {
                        ViewGroup nView = (ViewGroup) factory.inflate(R.layout.report_row5, null);
                        TextView csView = (TextView) nView.findViewById(R.id.textImages);
                        // Columns 6, 8 and 10 fill the first three cells and column 24 the fifth;
                        // the fourth cell is a time taken from column 15.
                        String tLine = lc.getString(6);
                        csView.setText(tLine);
                        csView = (TextView) nView.findViewById(R.id.textViewParam);
                        tLine = lc.getString(8);
                        csView.setText(tLine);
                        csView = (TextView) nView.findViewById(R.id.textView3);
                        tLine = lc.getString(10);
                        csView.setText(tLine);
                        csView = (TextView) nView.findViewById(R.id.textView4);
                        Date dateObj3;
                        try {
                            // A null column 15 becomes "", which fails to parse, so the row shows
                            // the current time; any other unparseable value does the same.
                            dateObj3 = simpleDate2.parse(lc.isNull(15) ? "" : lc.getString(15));
                        } catch (ParseException ex) {
                            dateObj3 = new Date();
                        }
                        // hh:mm aaa gives a 12-hour time with an AM/PM marker, so a stored
                        // 13:05:00 shows as 01:05 PM.
                        tLine = DateFormat.format("hh:mm aaa", dateObj3).toString();
                        csView.setText(tLine);
                        csView = (TextView) nView.findViewById(R.id.textView5);
                        tLine = lc.getString(24);
                        csView.setText(tLine);

                        _lvReport.addView(nView);
                        if (lc.moveToNext() == false) break;
                    }
                }
                lc.close();
            }
            // -------------------- EOD --------------------------
            if(ec != null)
            {
                // End of day always adds at least one row per employee: one "End of Day" row for
                // each record, or a single "not found" row when the cursor is null or empty.
                if (ec.moveToFirst() != false) {
                    for (int w = 0; w < ec.getCount(); w++) {
                        ViewGroup eView = (ViewGroup) factory.inflate(R.layout.report_level2, null);
                        TextView eodView = (TextView) eView.findViewById(R.id.textImages);
                        eodView.setText("End of Day");
                        eodView = (TextView) eView.findViewById(R.id.textViewParam);
                        Date dateObj3;
                        try {
                            // Same column-15 timestamp handling as the labor rows, including the
                            // fallback to the current time.
                            dateObj3 = simpleDate2.parse(ec.isNull(15) ? "" : ec.getString(15));
                        } catch (ParseException ex) {
                            dateObj3 = new Date();
                        }
                        String tLine = DateFormat.format("hh:mm aaa", dateObj3).toString();
                        eodView.setText(tLine);

                        _lvReport.addView(eView);
                        if (ec.moveToNext() == false) break;
                    }
                } else {
                    ViewGroup eView = (ViewGroup) factory.inflate(R.layout.report_level2, null);
                    TextView eodView = (TextView) eView.findViewById(R.id.textImages);
                    eodView.setText("End of Day not found");
                    eodView = (TextView) eView.findViewById(R.id.textViewParam);
                    eodView.setText("  ");
                    _lvReport.addView(eView);
                }
                ec.close();
            }
            else
            {
                ViewGroup eView = (ViewGroup) factory.inflate(R.layout.report_level2, null);
                TextView eodView = (TextView) eView.findViewById(R.id.textImages);
                eodView.setText("End of Day not found");
                eodView = (TextView) eView.findViewById(R.id.textViewParam);
                eodView.setText("  ");
                _lvReport.addView(eView);
            }
            // -------------------- Equipment --------------------------
            if(ee != null)
            {
                // Equipment rows reuse the five-cell layout: columns 6, 8, 12 and 14 fill four
                // cells, the fifth is blank, and a null or empty cursor adds nothing.
                if (ee.moveToFirst() != false) {
                    for (int v = 0; v < ee.getCount(); v++) {
                        ViewGroup nView = (ViewGroup) factory.inflate(R.layout.report_row5, null);

                        TextView csView = (TextView) nView.findViewById(R.id.textImages);
                        String tLine;
                        tLine = ee.getString(6);
                        csView.setText(tLine);
                        csView = (TextView) nView.findViewById(R.id.textViewParam);
                        tLine = ee.getString(8);
                        csView.setText(tLine);
                        csView = (TextView) nView.findViewById(R.id.textView3);
                        tLine = ee.getString(12);
                        csView.setText(tLine);
                        csView = (TextView) nView.findViewById(R.id.textView4);
                        tLine = ee.getString(14);
                        csView.setText(tLine);
                        csView = (TextView) nView.findViewById(R.id.textView5);
                        tLine = "   ";
                        csView.setText(tLine);

                        _lvReport.addView(nView);

                        if (ee.moveToNext() == false) break;
                    }
                }
                ee.close();
            }
            // Blank separator row between employees
            ViewGroup nView = (ViewGroup) factory.inflate(R.layout.report_level2, null);

            TextView csView = (TextView) nView.findViewById(R.id.textImages);
            String tLine;
            tLine = "     ";
            csView.setText(tLine);
            csView = (TextView) nView.findViewById(R.id.textViewParam);
            tLine = " ";
            csView.setText(tLine);
            _lvReport.addView(nView);
            // Moving the outer cursor starts the next employee; the detail cursors of the current
            // one have already been closed above.
            if(c.moveToNext() == false) break;
        }
        c.close();
    }

    // ================================================================================
    private void init_textDate()
    {
        _textDate = (TextView) findViewById(R.id.textDate);
        // Today's date, in the same MM-dd-yyyy pattern that initReport and the dialog parse, so
        // the first report covers the four days before today through the end of today.
        String formattedDate = DateFormat.format("MM-dd-yyyy", new Date()).toString();
        _textDate.setText( formattedDate);
    }

    // ================================================================================
    private void init_buttonDate()
    {
        _buttonDate = (Button) findViewById( R.id.buttonDate);
        // Each click builds a fresh dialog; the picker, caption and done button are wired per
        // dialog and not kept in fields.
        _buttonDate.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view)
            {
                LayoutInflater factory = LayoutInflater.from( HunterReportActivity.this.getApplicationContext() );
                View newView = factory.inflate(R.layout.date_picker_layout, null);
                final Dialog dialog = new Dialog( HunterReportActivity.this);
                dialog.setContentView(newView);
                dialog.setTitle("Select Date");
                dialog.setCancelable(true);
                final TextView txt = (TextView) dialog.findViewById(R.id.textDate);
                final DatePicker dp = (DatePicker) dialog.findViewById(R.id.datePicker1);
                final Date dateObj = new Date();
                // Date counts years from 1900 and months from 0, so getYear()+1900 gives the
                // calendar year, and the month passes straight to the picker, which also counts
                // from 0.
                dp.init(dateObj.getYear() + 1900, dateObj.getMonth(), dateObj.getDate(), new DatePicker.OnDateChangedListener()
                {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        // Reverses that conversion; the caption shows the full weekday and month
                        // names.
                        Date newDate = new Date(year - 1900, monthOfYear, dayOfMonth);
                        CharSequence s = DateFormat.format("EEEE, MMMM dd, yyyy", newDate);
                        txt.setText(s);
                    }
                });

                // When the dialog appears, the picker is re-initialised to the date in _textDate,
                // replacing the start at today set above, so reopening the dialog shows the last
                // chosen date.
                dialog.setOnShowListener( new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        SimpleDateFormat simpleDate = new SimpleDateFormat("MM-dd-yyyy");
                        Date dateObj;
                        try
                        {
                            dateObj = simpleDate.parse( _textDate.getText().toString());
                            CharSequence s = DateFormat.format("EEEE, MMMM dd, yyyy", dateObj);
                            txt.setText(s);
                            int y, m, d;
                            y = dateObj.getYear() + 1900;
                            m = dateObj.getMonth();
                            d = dateObj.getDate();
                            dp.init( y, m, d, new DatePicker.OnDateChangedListener() {
                                @Override
                                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    Date newDate = new Date(year - 1900, monthOfYear, dayOfMonth);
                                    CharSequence s = DateFormat.format("EEEE, MMMM dd, yyyy", newDate);
                                    txt.setText(s);
                                }
                            });
                        }
                        catch( ParseException e)
                        {
                            // If _textDate cannot be parsed, the caption reads "Unknown" and the
                            // picker keeps today's date.
                            txt.setText("Unknown");
                        }
                    }
                });
                Button b = (Button)dialog.findViewById(R.id.button_done);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Writes the picked date back in MM-dd-yyyy so initReport can parse it;
                        // the dialog is dismissed before the rebuild.
                        String s = DateFormat.format("MM-dd-yyyy", new Date(dp.getYear() - 1900, dp.getMonth(), dp.getDayOfMonth())).toString();
                        _textDate.setText(s);
                        dialog.dismiss();
                        // As in onCreate: a failure is logged and the rows added before it stay.
                        try
                        {
                            initReport();
                        }
                        catch ( Exception e )
                        {
                            Logger.Write( e.getMessage(), HunterReportActivity.this.toString(), Logger.LogType.ERROR);
                        }
                    }
                });
                dialog.show();


            }
        } );

    }

    // ================================================================================
    private void init_buttonExit()
    {
        _buttonExit = (Button) findViewById(R.id.buttonExit);
        _buttonExit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                HunterReportActivity.this.finish();
            }
        });
    }

    // ================================================================================
    @Override
    public void onBackPressed()
    {
        // Back behaves like the exit button; the report keeps no state to save.
        finish();
    }
}
