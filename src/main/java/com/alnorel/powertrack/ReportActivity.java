/*
 * Builds an on-screen time-card report in a TableLayout, grouped either by employee and then date
 * or by date and then employee, with a radio group to switch between them. onCreate first loads
 * the SQL condition strings for several time-logic groups and checks whether time logic 1 or 5
 * data exists. The two model builders then query the database for each employee and date with
 * those conditions, turn each cursor row into a MyData through parseRecordsFromCursor, and return
 * lists of headings, groups and records. initDateListUpdate draws any such list as heading, group,
 * record and total rows, and the radio listener keeps each list after its first build. Other
 * builders in the class read cursors and add rows directly, using the same row layouts and the
 * same cursor parsing.
 */
package com.alnorel.powertrack;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.alnorel.powertrack.BizObjects.ConduitHeader;
import com.alnorel.powertrack.BizObjects.TypeData;
import com.alnorel.powertrack.DbObjects.DataById;
import com.alnorel.powertrack.DbObjects.DbConduit;
import com.alnorel.powertrack.DbObjects.DbTransfer;
import com.alnorel.powertrack.DbObjects.DbTypes;
import com.alnorel.powertrack.DbObjects.EmployeeAndDateReportModel;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This is the report view with exit button.
 *
 */
public class ReportActivity extends BaseActivity {
    /**
     * Tag passed to Log.d for the debug lines written while start times are paired into durations.
     */
    private static final String TAG = "ReportActivity";
    /**
     * Fixed prefix placed inside the debug messages of the duration-pairing loops; it carries no
     * report data.
     */
    private static final String TAGG = "DDDDDDDDDDDDDDDDD ";
    // to show list reports
    TableLayout _lvReport;
    /**
     * Looked up in onCreate, but the report switch reads only the checked id that the radio group
     * passes to its listener.
     */
    RadioButton radioEmployee, radioDate;
    private Button _buttonExit;
    /**
     * Enabled only under the conditions checked in init_buttonServerReports.
     */
    private Button _buttonServerReports;
    private RadioGroup _reportType;
    /**
     * Cached model lists for the two groupings. Each is built on first use and reused when the
     * user switches back, so it shows data as it stood at that first build. A list that is still
     * null is built again on the next switch.
     */
    private ArrayList<EmployeeAndDateReportModel> employeeReportModels, DateReportModels;
    // SQL column conditions for the time logic groups
    private String all1345ColumnNames = "";
    /**
     * SQL condition strings from DbTypes, set in onCreate before any builder runs, and passed by
     * the builders to GetReportDataByTimeLogicEmpIdAndDate. all1345ColumnNames may be widened with
     * the 1/5 condition and is then wrapped in parentheses.
     */
    private String all2910And11ColumnNames = "";
    private String all6ColumnNames = "";

    /**
     * True only when time logic 1 or 5 columns exist and DbTransfer reports data for them. It
     * turns on the OR join, the backward flagging and duration pairing in the builders, the ??
     * display and the StartTime label.
     */
    private boolean isTimeLogic1Or5Persent;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report_view);

        // Every builder clears this table with removeAllViews before adding rows, so only one
        // report is on screen at a time.
        _lvReport = (TableLayout) findViewById(R.id.list_report);
        radioEmployee = (RadioButton) findViewById(R.id.radioEmployee);
        radioDate = (RadioButton) findViewById(R.id.radioDate);

        // The condition strings must be loaded before the first build at the end of this method,
        // because both model builders read these fields.
        DbTypes db = new DbTypes(this);

        all1345ColumnNames = db.getColumnNamesOf3And4TimeLogic();
        // Kept local because it is only used to test for 1/5 data and, when that data exists, to
        // be OR-joined into the 1/3/4/5 condition.
        String all1And5ColumnNames = db.getColumnNamesOf1And5TimeLogic();

        all2910And11ColumnNames = db.getColumnNamesOf2910And11TimeLogic();
        all6ColumnNames = db.getColumnNamesOf6TimeLogic();
        TextView textViewTypeName = (TextView) findViewById(R.id.typeName);


        // A null 1/5 condition means there are no such columns, so the database is not asked at
        // all.
        if (all1And5ColumnNames == null) {
            isTimeLogic1Or5Persent = false;
        } else {
            final DbTransfer dbTransfer = new DbTransfer(this);
            isTimeLogic1Or5Persent = dbTransfer.getIfAnyOne1And5LogicDataPersentInDatabase(all1And5ColumnNames);
            if (isTimeLogic1Or5Persent) {
                // The OR join lets one query return 1, 3, 4 and 5 records together, so the pairing
                // loops in the builders see all of them in a single list.
                all1345ColumnNames = all1345ColumnNames + " OR " + all1And5ColumnNames;
            }
        }

        // The typeName label depends on the flag set above, so this step must come after the 1/5
        // check.
        if (!isTimeLogic1Or5Persent) {
            textViewTypeName.setText("Duration");
        } else {
            textViewTypeName.setText("StartTime");
        }


        // The parentheses keep the OR-joined parts together as one condition if it sits beside
        // other terms in a query. The 6 and 2/9/10/11 strings are passed without them.
        all1345ColumnNames = " ( " + all1345ColumnNames + " ) ";

        // The employee grouping is built and shown first, which matches the radio button checked
        // in init_reportType. Any exception is logged and leaves employeeReportModels null, so the
        // radio listener builds it again on the next switch to employees. The buttons below are
        // wired either way.
        try {
            employeeReportModels = initEmployeeListUpdateMain();
            initDateListUpdate(employeeReportModels, false);
        } catch (Exception e) {
            Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
        }
        init_buttonExit();
        init_buttonServerReports();
        init_reportType();

    }

    /**
     * Closes the activity directly instead of passing the event to the superclass.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Populate the entire ListView for this report.
     * GetReportEmployees() returns an array of employees represented as
     * strings.
     * GetReportData(Employee) returns a Cursor for each employee.  We scroll
     * through the cursors and create a hashmap with all of the data
     * indexed by the employee string.  We then populate the ListView
     * First with the employee as a header string, then
     * the MyData into the indentation list below the header.
     *
     * @throws ParseException
     */
    private void initEmployeeList() throws ParseException {
        // Builds its rows straight from per-employee cursors rather than from prepared models.
        _lvReport.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());

        // data object for the database
        DbTransfer dataBase = new DbTransfer(getBaseContext());

        // array list to hold all of the report employees
        ArrayList<String> reportEmployees = dataBase.GetReportEmployees();

        // type data access
        DbTypes dbtypes = new DbTypes(getBaseContext());

        // if we have employee data continue
        if (reportEmployees.size() > 0) {

            // hashmap to hold all of the employees report data
            HashMap<String, ArrayList<MyData>> reportData = new HashMap<String, ArrayList<MyData>>();

            // loop through employees creating complete report data map
            for (int i = 0; i < reportEmployees.size(); i++) {

                // Each employee string gets its own cursor. A null cursor, or one with no rows
                // (closed first), is skipped, so an employee with no data never reaches the map.
                Cursor cursorReportData = dataBase.GetReportData(reportEmployees.get(i));

                // validate the employee has data
                if (cursorReportData != null) {
                    if (cursorReportData.moveToFirst() == false) {
                        cursorReportData.close();
                        continue;
                    }
                } else {
                    continue;
                }

                // Add all the records to the arraylist
                ArrayList<MyData> records = new ArrayList<MyData>();
                // Every row becomes a MyData through parseRecordsFromCursor, in cursor order.
                if (cursorReportData.moveToFirst()) {
                    while (cursorReportData.isAfterLast() == false) {

                        MyData mydata = parseRecordsFromCursor(cursorReportData);

                        // add the report data to the hashmap
                        records.add(mydata);

                        cursorReportData.moveToNext();
                    }
                }
                // Keyed by the employee string, so a repeated string replaces the records stored
                // under it earlier.
                reportData.put(reportEmployees.get(i), records);

                // The cursor was shown to be non-empty above, so this branch closes it.
                if (cursorReportData.moveToFirst() == false) {
                    return;
                }
                else {
                    cursorReportData.close();
                }
            }
            // loop through the report data and write the list
            for (Map.Entry<String, ArrayList<MyData>> entry : reportData.entrySet()) {
                // Inflate report level 1 view

                View view = mInflater.inflate(R.layout.report_level1, null);
                // Entries come from a HashMap, so the employee sections appear in no defined
                // order.
                TextView images = (TextView) view.findViewById(R.id.textImages);
                TextView param = (TextView) view.findViewById(R.id.textViewParam);
                view.setBackgroundColor(Color.parseColor("#50c2ec"));
                ArrayList<MyData> myDatas = entry.getValue();
                // The heading uses the first record's Employee, which parseRecordsFromCursor
                // leaves null when the type or the employee button is not found.
                String strEmployee = myDatas.get(0).Employee;

                images.setText(strEmployee);
                param.setText(" ");
                _lvReport.addView(view);
                String StartTime = myDatas.get(0).StartTime;
                // The first ten characters of StartTime, the yyyy-MM-dd part when it is stored
                // that way, act as the day key. A shorter StartTime throws
                // StringIndexOutOfBoundsException.
                String date = StartTime.substring(0, 10);    // get date first

                // The first day's date heading is written right after the employee heading. Later
                // days get theirs when the day key changes.
                View dateView = mInflater.inflate(R.layout.report_level2, null);
                TextView dateImages = (TextView) dateView.findViewById(R.id.textImages);
                TextView dateText = (TextView) dateView.findViewById(R.id.textViewParam);
                dateImages.setText("Date: " + date);
                dateText.setText("");
                _lvReport.addView(dateView);

                // dateTotal sums the current day and empTotal the finished days. With day one at
                // 2.0 and 1.5 and day two at 3.0, the day change shows 3.5 and moves it into
                // empTotal. The closing pass then shows a day total of 3.0 and an Emp Total of
                // 6.5.
                float dateTotal;
                float empTotal;
                dateTotal = 0;
                empTotal = 0;
                // The loop runs one step past the end. That extra pass, where i equals the size,
                // writes the last day total, the employee total and a blank spacer, then breaks
                // before get(i) could go out of range.
                for (int i = 0; i <= myDatas.size(); i++) {
                    if (i == myDatas.size()) {
                        View child1 = mInflater.inflate(R.layout.report_level2, null);
                        TextView childImages1 = (TextView) child1.findViewById(R.id.textImages);
                        TextView childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                        childImages1.setText("DayTotal -----------");
                        childText1.setText(dateTotal + "");
                        _lvReport.addView(child1);


                        child1 = mInflater.inflate(R.layout.report_level1, null);
                        child1.setBackgroundColor(Color.parseColor("#50c2ec"));
                        childImages1 = (TextView) child1.findViewById(R.id.textImages);
                        childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                        childImages1.setText("Emp Total:---- ");
                        // The last day's total was never moved into empTotal, so it is added here.
                        childText1.setText((empTotal + dateTotal) + "");
                        _lvReport.addView(child1);

                        child1 = mInflater.inflate(R.layout.report_level2, null);
                        childImages1 = (TextView) child1.findViewById(R.id.textImages);
                        childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                        childImages1.setText("");
                        childText1.setText("");
                        _lvReport.addView(child1);
                        break;
                    }
                    MyData myData = myDatas.get(i);
                    // A null record ends the whole method and keeps the rows already added.
                    if (myData == null) return;


                    // On a new day key, the previous day's total row is written and added to
                    // empTotal before the new date heading, and dateTotal restarts at zero.
                    if (!date.equals(myData.StartTime.substring(0, 10))) {
                        date = myData.StartTime.substring(0, 10);
                        View child1 = mInflater.inflate(R.layout.report_level2, null);
                        TextView childImages1 = (TextView) child1.findViewById(R.id.textImages);
                        TextView childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                        childImages1.setText("DayTotal -----------");
                        childText1.setText(dateTotal + "\n");
                        empTotal += dateTotal;
                        _lvReport.addView(child1);

                        child1 = mInflater.inflate(R.layout.report_level2, null);
                        childImages1 = (TextView) child1.findViewById(R.id.textImages);
                        childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                        childImages1.setText("Date: " + date);
                        childText1.setText("");
                        _lvReport.addView(child1);
                        dateTotal = 0;

                    }

                    View child1 = mInflater.inflate(R.layout.report_level4, null);
                    TextView childImages1 = (TextView) child1.findViewById(R.id.typeName);
                    TextView childTime = (TextView) child1.findViewById(R.id.time);
                    TextView childText1 = (TextView) child1.findViewById(R.id.duration);


                    String childTxt = myData.TransType;

                    // Clock entries show their type and hide the duration. Other entries show the
                    // job value when there is one, otherwise the type, together with the duration.
                    if (childTxt.contains("Clock")) {
                        childImages1.setText(myData.TransType);
                        childText1.setVisibility(View.GONE);
                    } else {
                        if (myData.jobValue != null && myData.jobValue.length() > 0) {
                            childImages1.setText(myData.jobValue);
                        } else {
                            childImages1.setText(myData.TransType);
                        }
                        childText1.setText(myData.Duration);
                        childText1.setVisibility(View.VISIBLE);
                    }
                    // Runs after the branch above, so break entries always show their type name
                    // even when a job value exists.
                    if (childTxt.contains("Break")) {
                        childImages1.setText(myData.TransType);
                    }

                    // The time column shows PTSingleton.getTime of the raw StartTime for every
                    // record, clock entries included.
                    String time = PTSingleton.getTime(myData.StartTime);
                    childTime.setText(time);
                    // Clock rows are summed too, so every Duration must parse. A non-numeric value
                    // throws NumberFormatException out of this method.
                    dateTotal += Float.parseFloat(myData.Duration);
                    _lvReport.addView(child1);
                }
            }

        }

    }

    /**
     * Reads the row at the cursor's current position into a new MyData. The cursor must have
     * Duration, TransType, StartTime and Field3Display to Field9Display columns, plus whichever
     * FieldnDisplay columns the employee and job buttons point to.
     */
    private MyData parseRecordsFromCursor(Cursor cursorReportData) {

        // A new DbTransfer is created for every row parsed.
        DbTransfer dataBase = new DbTransfer(getApplicationContext());
        MyData mydata = new MyData();
        mydata.Duration = cursorReportData.getString(cursorReportData.getColumnIndex("Duration"));
        mydata.TransType = cursorReportData.getString(cursorReportData.getColumnIndex("TransType"));
        mydata.StartTime = cursorReportData.getString(cursorReportData.getColumnIndex("StartTime"));

        // The type id is looked up by type name. A result of -1 means the type is unknown, and
        // Employee and jobValue then stay null.
        int typeId = dataBase.getTypeIdFromTypeName(mydata.TransType);

        if (typeId > -1) {
            // Button indexes start at zero while the column names count from one, so an employee
            // button of 2 reads Field3Display.
            int employeeButton = dataBase.getButtonEmpJobPhase(typeId, 0);
            if (employeeButton > -1) {
                mydata.Employee = cursorReportData.getString(cursorReportData.getColumnIndex("Field" + (employeeButton + 1) + "Display"));
            }
            int PhaseButton = dataBase.getButtonEmpJobPhase(typeId, 1);
            // The job index gets the same plus-one shift. A result of -1 stays -1, and no job
            // value is set.
            int JobButton = dataBase.getButtonIndex(typeId, "Job");
            if (JobButton > -1) {
                JobButton++;
            }
            if (JobButton > -1) {
                // Under isISNB the job value is Field2Display's text, a space, then the job
                // column's text.
                if (PTSingleton.isISNB()) {
                    mydata.jobValue = (cursorReportData.getString(cursorReportData.getColumnIndex("Field2Display")) + " " + cursorReportData.getString(cursorReportData.getColumnIndex("Field" + JobButton + "Display")));
                } else {
                    mydata.jobValue = cursorReportData.getString(cursorReportData.getColumnIndex("Field" + JobButton + "Display"));
                }
            }
        }
        // These display fields are copied for every row, whatever its type.
        mydata.Field3Display = cursorReportData.getString(cursorReportData.getColumnIndex("Field3Display"));
        mydata.Field4Display = cursorReportData.getString(cursorReportData.getColumnIndex("Field4Display"));
        mydata.Field5Display = cursorReportData.getString(cursorReportData.getColumnIndex("Field5Display"));
        mydata.Field6Display = cursorReportData.getString(cursorReportData.getColumnIndex("Field6Display"));
        mydata.Field7Display = cursorReportData.getString(cursorReportData.getColumnIndex("Field7Display"));
        mydata.Field8Display = cursorReportData.getString(cursorReportData.getColumnIndex("Field8Display"));
        mydata.Field9Display = cursorReportData.getString(cursorReportData.getColumnIndex("Field9Display"));

        return mydata;
    }

    /**
     * Builds only models; initDateListUpdate draws them later. There is one model per employee
     * with the name as MainTitle, one DataById per date with the date as ID, and that date's
     * records inside. Returns null when there are no employees, which initDateListUpdate shows as
     * an empty table.
     */
    private ArrayList<EmployeeAndDateReportModel> initEmployeeListUpdateMain() {
        _lvReport.removeAllViews();


        // data object for the database
        DbTransfer dataBase = new DbTransfer(getBaseContext());

        // array list to hold all of the report employees
        ArrayList<StartTimeModel> reportEmployees = dataBase.GetAllReportEmployees(null);

        if (reportEmployees.size() <= 0)
            return null;
        ArrayList<EmployeeAndDateReportModel> employeeReportModels1 = new ArrayList<>();
        // loop through employees creating complete report data map
        for (int i = 0; i < reportEmployees.size(); i++) {    // for each employee function
            // Entries with a null or blank ID are skipped and get no model.
            String employeeId = reportEmployees.get(i).ID;
            if (employeeId == null || employeeId.trim().length() < 1) {
                continue;
            }
            EmployeeAndDateReportModel model = new EmployeeAndDateReportModel();
            model.MainTitle = reportEmployees.get(i).Name;
            // Dates are fetched for each employee, and null or blank dates are skipped.
            ArrayList<String> reportDates = dataBase.GetReportDatesByEmpId(employeeId);
            ArrayList<DataById> dataByIds = new ArrayList<>();

            for (int j = 0; j < reportDates.size(); j++) {    // for each date function

                String date = reportDates.get(j);
                if(date == null || date.trim().length() < 1){
                    continue;
                }

                DataById dataById = new DataById();

                // First query: time logic 1, 3, 4 and, when present, 5 records for this employee
                // and date. Only these records go through the flagging and pairing below, because
                // the other groups are appended afterwards.
                Cursor cursorReportData = dataBase.GetReportDataByTimeLogicEmpIdAndDate(employeeId, all1345ColumnNames, date);
                ArrayList<MyData> records = new ArrayList<>();
                if (cursorReportData != null) {
                    if (cursorReportData.moveToFirst()) {
                        while (!cursorReportData.isAfterLast()) {
                            MyData mydata = parseRecordsFromCursor(cursorReportData);
                            records.add(mydata);
                            cursorReportData.moveToNext();
                        }
                    }
                    cursorReportData.close();
                }


                // for time logic 1 and 5


                if (isTimeLogic1Or5Persent) {
                    // Walks back from the last record. The last one is flagged when it is not a
                    // Clock out, clock-in records are passed over, and the walk stops at the first
                    // other record. With Clock in then Job A, Job A is flagged. With Clock in, Job
                    // A, Clock out, the walk stops at once and flags nothing.
                    if (records.size() > 0) {
                        for (int k = records.size() - 1; k >= 0; k--) {
                            MyData myData = records.get(k);

                            if (myData != null) {

                                if (k == records.size() - 1) {

                                    if (!myData.TransType.contains("Clock out")) {
                                        records.get(k).isTimeLogic1OR5 = true;
                                        continue;
                                    }
                                }

                                if (!myData.TransType.contains("Clock in")) {
                                    break;
                                }
                                if (!myData.TransType.contains("Clock")) {
                                    records.get(k).isTimeLogic1OR5 = true;
                                }
                            }
                        }
                    }

                    // Pairs each non-clock record with the first later non-null record that
                    // DbTransfer does not class as a clock-in type. The record's Duration becomes
                    // the gap between their start times. A record with no such later record keeps
                    // its queried Duration.
                    if (records.size() > 1) {
                        for (int k = 0; k < records.size(); k++) {
                            MyData myDataK = records.get(k);
                            if (myDataK != null) {
                                if (myDataK.TransType.contains("Clock"))
                                    continue;
                                if (records.size() > k + 1) {
                                    for (int l = k + 1; l < records.size(); l++) {
                                        Log.d(TAG, "initEmployeeListUpdateMain: " + TAGG + k + " " + l);
                                        MyData myDataL = records.get(l);
                                        if (myDataL != null) {
                                            Log.d(TAG, "initEmployeeListUpdateMain: " + TAGG + myDataK.StartTime + " " + k + " " + l);
                                            Log.d(TAG, "initEmployeeListUpdateMain: 222222 " + TAGG + myDataL.StartTime);
                                            final boolean clockInLogicType = dataBase.isClockInLogicType(myDataL.TransType.toLowerCase().trim());
                                            if (!clockInLogicType) {
                                                String time1 = myDataK.StartTime;
                                                String time2 = myDataL.StartTime;
                                                final Date date1 = PTSingleton.getDate(time2);
                                                final Date date2 = PTSingleton.getDate(time1);

                                                // The later record's start minus the earlier one's,
                                                // in milliseconds; date1 belongs to the later record
                                                // l.
                                                long duration = date1.getTime() - date2.getTime();

                                                // hours, then the remaining minutes as thousandths of an hour
                                                String diff = TimeUnit.MILLISECONDS.toHours(duration) + "." + String.format("%03d", Math.round((TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration))) / 60f * 1000));
                                                // For a gap of 1 h 30 min, toHours gives 1 and the
                                                // remaining 30 minutes become 30 / 60 * 1000 = 500,
                                                // so Duration is 1.500. A gap of 1 h 5 min gives
                                                // 83.33, which rounds to 083, so 1.083. The text
                                                // replaces the queried Duration and is parsed as a
                                                // float again for totals.
                                                myDataK.Duration = diff;
                                                Log.d(TAG, "initEmployeeListUpdateMain: " + TAGG + k + " " + l);
                                                // Only the first matching later record is used.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // end

                // Logic menu time logic 6
                Cursor cursorReportData6 = dataBase.GetReportDataByTimeLogicEmpIdAndDate(employeeId, all6ColumnNames, date);

                // Second query: time logic 6 records. They are appended after the paired group, so
                // they are never paired. A null cursor adds nothing.
                if (cursorReportData6 != null) {
                    if (cursorReportData6.moveToFirst()) {
                        while (!cursorReportData6.isAfterLast()) {
                            MyData mydata = parseRecordsFromCursor(cursorReportData6);


                            // hide a 12:00 AM start time
                            if (mydata.StartTime != null && mydata.StartTime.length() > 0) {
                                mydata.StartTime = mydata.StartTime.trim();
                                // The text is trimmed first. A start time whose formatted time
                                // reads 12:00 AM, or a missing one, becomes blank, so
                                // initDateListUpdate shows no time for it.
                                if (PTSingleton.getTime(mydata.StartTime).contains("12:00 AM")) {
                                    mydata.StartTime = "";
                                }
                            } else {
                                mydata.StartTime = "";
                            }
                            // end
                            // add the report data to the myData records arraylist
                            records.add(mydata);

                            cursorReportData6.moveToNext();
                        }
                    }
                    cursorReportData6.close();
                }
                // end

                // Logic menu time logic 2,10 11
                Cursor cursorReportData2910And11 = dataBase.GetReportDataByTimeLogicEmpIdAndDate(employeeId, all2910And11ColumnNames, date);

                // Third query: time logic 2, 9, 10 and 11 records, handled like the time logic 6
                // group and appended last.
                if (cursorReportData2910And11 != null) {
                    if (cursorReportData2910And11.moveToFirst()) {
                        while (!cursorReportData2910And11.isAfterLast()) {
                            MyData mydata = parseRecordsFromCursor(cursorReportData2910And11);


                            // hide a 12:00 AM start time
                            if (mydata.StartTime != null && mydata.StartTime.length() > 0) {
                                mydata.StartTime = mydata.StartTime.trim();
                                if (PTSingleton.getTime(mydata.StartTime).contains("12:00 AM")) {
                                    mydata.StartTime = "";
                                }
                            } else {
                                mydata.StartTime = "";
                            }
                            // end
                            // add the report data to the myData records arraylist
                            records.add(mydata);

                            cursorReportData2910And11.moveToNext();
                        }
                    }
                    cursorReportData2910And11.close();
                }
                // end


                dataById.ID = date;
                // The group is added even when it has no records; initDateListUpdate then shows
                // only its heading.
                dataById.datas = records;
                dataByIds.add(dataById);
            }
            model.hashMaps = dataByIds;
            employeeReportModels1.add(model);
        }

        return employeeReportModels1;

    }


    /**
     * The same build as initEmployeeListUpdateMain with the grouping turned around: one model per
     * report date with the date as MainTitle, and one DataById per employee on that date with the
     * employee name as ID. Returns null when there are no report dates.
     */
    private ArrayList<EmployeeAndDateReportModel> initDateListUpdateMain() {
        _lvReport.removeAllViews();


        // data object for the database
        DbTransfer dataBase = new DbTransfer(getBaseContext());

        // array list to hold all of the report dates
        ArrayList<StartTimeModel> reportDates = dataBase.GetReportDatesUpdate();

        if (reportDates.size() <= 0)
            return null;
        ArrayList<EmployeeAndDateReportModel> dateReportModels1 = new ArrayList<>();
        // loop through dates creating complete report data map
        for (int i = 0; i < reportDates.size(); i++) {    // for each date function
            // Null or blank dates are skipped.
            String reoportDate = reportDates.get(i).Date;

            if (reoportDate == null || reoportDate.trim().length() < 1)
                continue;
            EmployeeAndDateReportModel model = new EmployeeAndDateReportModel();
            model.MainTitle = reportDates.get(i).Date;
            // Only the employees for this date are fetched.
            ArrayList<StartTimeModel> reportEmployees = dataBase.GetAllReportEmployees(reoportDate);
            ArrayList<DataById> dataByIds = new ArrayList<>();

            for (int j = 0; j < reportEmployees.size(); j++) {    // for each employee function

                String employeeId = reportEmployees.get(j).ID;
                if(employeeId == null || employeeId.trim().length() < 1){
                    continue;
                }

                DataById dataById = new DataById();

                // The same three queries, flagging and pairing as in the employee build, filtered
                // by this employee and date.
                Cursor cursorReportData = dataBase.GetReportDataByTimeLogicEmpIdAndDate(employeeId, all1345ColumnNames, reoportDate);
                ArrayList<MyData> records = new ArrayList<>();
                if (cursorReportData != null) {
                    if (cursorReportData.moveToFirst()) {
                        while (!cursorReportData.isAfterLast()) {
                            MyData mydata = parseRecordsFromCursor(cursorReportData);
                            records.add(mydata);
                            cursorReportData.moveToNext();
                        }
                    }
                    cursorReportData.close();
                }


                // for time logic 1 and 5


                if (isTimeLogic1Or5Persent) {
                    if (records.size() > 0) {
                        for (int k = records.size() - 1; k >= 0; k--) {
                            MyData myData = records.get(k);

                            if (myData != null) {

                                if (k == records.size() - 1) {

                                    if (!myData.TransType.contains("Clock out")) {
                                        records.get(k).isTimeLogic1OR5 = true;
                                        continue;
                                    }
                                }

                                if (!myData.TransType.contains("Clock in")) {
                                    break;
                                }
                                if (!myData.TransType.contains("Clock")) {

                                    records.get(k).isTimeLogic1OR5 = true;
                                }
                            }
                        }
                    }

                    if (records.size() > 1) {
                        for (int k = 0; k < records.size(); k++) {
                            MyData myDataK = records.get(k);
                            if (myDataK != null) {
                                if (myDataK.TransType.contains("Clock"))
                                    continue;
                                if (records.size() > k + 1) {
                                    for (int l = k + 1; l < records.size(); l++) {
                                        Log.d(TAG, "initEmployeeListUpdateMain: " + TAGG + k + " " + l);
                                        MyData myDataL = records.get(l);
                                        if (myDataL != null) {
                                            Log.d(TAG, "initEmployeeListUpdateMain: " + TAGG + myDataK.StartTime + " " + k + " " + l);
                                            Log.d(TAG, "initEmployeeListUpdateMain: 222222 " + TAGG + myDataL.StartTime);
                                            // Unlike the employee build, a clock-in is recognised
                                            // by clock in appearing in the lower-cased type name,
                                            // not by a DbTransfer lookup. The two groupings can
                                            // therefore pair records differently.
                                            final boolean clockInLogicType = myDataL.TransType.toLowerCase().trim().contains("clock in");
                                            if (!clockInLogicType) {
                                                String time1 = myDataK.StartTime;
                                                String time2 = myDataL.StartTime;
                                                final Date date1 = PTSingleton.getDate(time2);
                                                final Date date2 = PTSingleton.getDate(time1);

                                                long duration = date1.getTime() - date2.getTime();

                                                // hours, then the remaining minutes as thousandths of an hour
                                                String diff = TimeUnit.MILLISECONDS.toHours(duration) + "." + String.format("%03d", Math.round((TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration))) / 60f * 1000));
                                                myDataK.Duration = diff;
                                                Log.d(TAG, "initEmployeeListUpdateMain: " + TAGG + k + " " + l);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // end

                // Logic menu time logic 6
                Cursor cursorReportData6 = dataBase.GetReportDataByTimeLogicEmpIdAndDate(employeeId, all6ColumnNames, reoportDate);

                if (cursorReportData6 != null) {
                    if (cursorReportData6.moveToFirst()) {
                        while (!cursorReportData6.isAfterLast()) {
                            MyData mydata = parseRecordsFromCursor(cursorReportData6);


                            // hide a 12:00 AM start time
                            if (mydata.StartTime != null && mydata.StartTime.length() > 0) {
                                mydata.StartTime = mydata.StartTime.trim();
                                if (PTSingleton.getTime(mydata.StartTime).contains("12:00 AM")) {
                                    mydata.StartTime = "";
                                }
                            } else {
                                mydata.StartTime = "";
                            }
                            // end
                            // add the report data to the myData records arraylist
                            records.add(mydata);

                            cursorReportData6.moveToNext();
                        }
                    }
                    cursorReportData6.close();
                }
                // end

                // Logic menu time logic 2,10 11
                Cursor cursorReportData2910And11 = dataBase.GetReportDataByTimeLogicEmpIdAndDate(employeeId, all2910And11ColumnNames, reoportDate);

                if (cursorReportData2910And11 != null) {
                    if (cursorReportData2910And11.moveToFirst()) {
                        while (!cursorReportData2910And11.isAfterLast()) {
                            MyData mydata = parseRecordsFromCursor(cursorReportData2910And11);


                            // hide a 12:00 AM start time
                            if (mydata.StartTime != null && mydata.StartTime.length() > 0) {
                                mydata.StartTime = mydata.StartTime.trim();
                                if (PTSingleton.getTime(mydata.StartTime).contains("12:00 AM")) {
                                    mydata.StartTime = "";
                                }
                            } else {
                                mydata.StartTime = "";
                            }
                            // end
                            // add the report data to the myData records arraylist
                            records.add(mydata);

                            cursorReportData2910And11.moveToNext();
                        }
                    }
                    cursorReportData2910And11.close();
                }
                // end


                dataById.ID = reportEmployees.get(j).Name;
                // The group is labelled with the employee name, not the ID, so two employees with
                // the same name show as two groups with the same heading.
                dataById.datas = records;
                dataByIds.add(dataById);
            }
            model.hashMaps = dataByIds;
            dateReportModels1.add(model);
        }

        return dateReportModels1;

    }


    /**
     * Returns midnight of the date in a date-and-time string, parsed with the device locale. A
     * fixed fallback timestamp is returned instead when the string does not split into exactly two
     * parts on spaces or its date part is under eight characters. A date part that cannot be
     * parsed throws ParseException.
     */
    private Date getDatePart(String date) throws ParseException {

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", getApplicationContext().getResources().getConfiguration().locale);

        String dateparts[] = date.split(" ");
        if (dateparts.length != 2) {
            date = "1999-01-01 00:00:00";
            return dateTimeFormat.parse(date);
        } else {
            if (dateparts[0].length() < 8) {
                date = "1999-01-01 00:00:00";
                return dateTimeFormat.parse(date);
            } else {
                date = dateparts[0] + " 00:00:00";
                return dateTimeFormat.parse(date);
            }
        }
    }

    /**
     * Returns the text before the single space, or the localized unknown string under the same two
     * checks as getDatePart. It parses nothing.
     */
    private String getDateString(String date) {

        String dateparts[] = date.split(" ");
        if (dateparts.length != 2) {
            return getResources().getString(R.string.unknown);
        } else {
            if (dateparts[0].length() < 8) {
                return getResources().getString(R.string.unknown);
            } else {
                return dateparts[0];
            }
        }
    }

    /**
     * Formats the Date with the Android DateFormat pattern, whose output always holds one space,
     * and returns the yyyy-MM-dd part.
     */
    private String getDateString(Date date) {

        String dateparts[] = DateFormat.format("yyyy-MM-dd kk:mm:ss", date).toString().split(" ");
        if (dateparts.length != 2) {
            return getResources().getString(R.string.unknown);
        } else {
            if (dateparts[0].length() < 8) {
                return getResources().getString(R.string.unknown);
            } else {
                return dateparts[0];
            }
        }
    }

    /**
     * Scans the whole cursor for a row whose type in column 1 is exactly Clock In and whose column
     * 2 timestamp falls on the given date. Returns that time as hh:mm with an am/pm marker, or an
     * empty string if none is found. The given Date must equal getDatePart's midnight exactly.
     */
    private String clockInExists(Cursor c, Date date) throws ParseException {

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", getApplicationContext().getResources().getConfiguration().locale);

        int pos = c.getPosition();
        // An empty cursor returns at once; its position does not matter then.
        if (!c.moveToFirst())
            return "";
        // getCount bounds the loop, and a failed moveToNext also ends it. Both exits put the
        // cursor back where it was, which initDateList relies on.
        for (int i = 0; i < c.getCount(); i++) {
            if (getDatePart(c.getString(2)).equals(date) && c.getString(1).equals("Clock In")) {
                String time = DateFormat.format("hh:mm aaa", dateTimeFormat.parse(c.getString(2))).toString();
                c.moveToPosition(pos);
                return time;
            }
            if (!c.moveToNext())
                break;
        }
        c.moveToPosition(pos);
        return "";
    }

    /**
     * The same scan as clockInExists, matching Clock Out instead, and it also restores the cursor
     * position.
     */
    private String clockOutExists(Cursor c, Date date) throws ParseException {

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", getApplicationContext().getResources().getConfiguration().locale);

        int pos = c.getPosition();
        if (!c.moveToFirst())
            return "";
        for (int i = 0; i < c.getCount(); i++) {
            if (getDatePart(c.getString(2)).equals(date) && c.getString(1).equals("Clock Out")) {
                String time = DateFormat.format("hh:mm aaa", dateTimeFormat.parse(c.getString(2))).toString();
                c.moveToPosition(pos);
                return time;
            }
            if (!c.moveToNext())
                break;
        }
        c.moveToPosition(pos);
        return "";
    }

    // Builds the report grouped by date, then by employee.
    private void initDateList() throws ParseException {
        // Every report date is crossed with every employee, and columns are read by position: 0 is
        // the duration, 1 the type name, 2 the timestamp, and button n is at column n + 2. Each
        // date ends with a grand total in hours.
        _lvReport.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());

        // data object for the database
        DbTransfer dataBase = new DbTransfer(getBaseContext());

        // array list to hold all of the report dates
        ArrayList<Date> reportDates = dataBase.GetReportDates();

        // type data access
        DbTypes dbtypes = new DbTypes(getBaseContext());

        // array list to hold all of the report employees
        ArrayList<String> reportEmployees = dataBase.GetReportEmployees();

        // if we have time card data continue
        if (reportDates.size() > 0 && reportEmployees.size() > 0) {

            // loop through each time card date first
            for (int i = 0; i < reportDates.size(); i++) {
                // Inflate report level 1 view
                float dateTotal = 0;

                // The date heading comes from getDateString(Date), which gives the yyyy-MM-dd
                // part.
                View view = mInflater.inflate(R.layout.report_level1, null);
                TextView images = (TextView) view.findViewById(R.id.textImages);
                TextView param = (TextView) view.findViewById(R.id.textViewParam);
                images.setText(getDateString(reportDates.get(i)));
                param.setText(" ");
                _lvReport.addView(view);

                // loop through each time card employee
                for (int j = 0; j < reportEmployees.size(); j++) {
                    Cursor cReportDataByDate = dataBase.GetReportDataByDate(reportEmployees.get(j), reportDates.get(i));

                    // Null or empty cursors are skipped, and no employee heading is written for
                    // them.
                    if (cReportDataByDate == null)
                        continue;
                    if (cReportDataByDate.getCount() == 0)
                        continue;

                    if (cReportDataByDate.moveToFirst() != false) {

                        // The employee heading comes from the first row's type. Its EmployeeButton
                        // selects the column, shifted by two for the duration and type columns in
                        // front.
                        TypeData td = dbtypes.GetTypeDataByName(cReportDataByDate.getString(1));
                        View child1 = mInflater.inflate(R.layout.report_level2, null);
                        TextView childImages1 = (TextView) child1.findViewById(R.id.textImages);
                        TextView childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                        childImages1.setText(cReportDataByDate.getString(td.EmployeeButton + 2));
                        childText1.setText(" ");
                        _lvReport.addView(child1);

                        // Both lookups put the cursor back on row 0, so the loop below starts at
                        // the first row.
                        String cin = clockInExists(cReportDataByDate, reportDates.get(i));
                        if (cin.length() > 0) {
                            child1 = mInflater.inflate(R.layout.report_level3, null);
                            childImages1 = (TextView) child1.findViewById(R.id.textImages);
                            childImages1.setText("Clock In");
                            childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                            childText1.setText(cin);
                            _lvReport.addView(child1);
                        }

                        String cout = clockOutExists(cReportDataByDate, reportDates.get(i));
                        if (cout.length() > 0) {
                            child1 = mInflater.inflate(R.layout.report_level3, null);
                            childImages1 = (TextView) child1.findViewById(R.id.textImages);
                            childImages1.setText("Clock Out");
                            childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                            childText1.setText(cout);
                            _lvReport.addView(child1);
                        }

                        float employeeTotal = 0;

                        // Clock In and Clock Out rows are left out here because they were shown
                        // above. Every other row adds its duration to both the employee total and
                        // the date total.
                        for (int k = 0; k < cReportDataByDate.getCount(); k++) {
                            if (!cReportDataByDate.getString(1).equals("Clock In")) {
                                if (!cReportDataByDate.getString(1).equals("Clock Out")) {
                                    TypeData typeData = dbtypes.GetTypeDataByName(cReportDataByDate.getString(1));
                                    child1 = mInflater.inflate(R.layout.report_level3, null);
                                    childImages1 = (TextView) child1.findViewById(R.id.textImages);
                                    if (typeData == null) {
                                        childImages1.setText(getResources().getString(R.string.unknown));
                                    } else {
                                        // An unknown type, or a job button of zero or less, labels
                                        // the row with the unknown string.
                                        if (typeData.JobButton <= 0) {
                                            childImages1.setText(getResources().getString(R.string.unknown));
                                        } else {
                                            childImages1.setText(cReportDataByDate.getString(typeData.JobButton + 2));
                                        }
                                    }
                                    childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                                    childText1.setText(Float.toString(cReportDataByDate.getFloat(0)));
                                    _lvReport.addView(child1);
                                    employeeTotal += cReportDataByDate.getFloat(0);
                                    dateTotal += cReportDataByDate.getFloat(0);
                                }
                            }

                            // On the last pass moveToNext fails, so the cursor is always closed
                            // here after getCount steps.
                            if (!cReportDataByDate.moveToNext()) {
                                cReportDataByDate.close();
                                break;
                            }
                        }

                        child1 = mInflater.inflate(R.layout.report_level2, null);
                        childImages1 = (TextView) child1.findViewById(R.id.textImages);
                        childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                        childImages1.setText("Employee Total --------- ");
                        childText1.setText(Float.toString(employeeTotal));
                        _lvReport.addView(child1);

                        // blank space
                        child1 = mInflater.inflate(R.layout.report_level2, null);
                        childImages1 = (TextView) child1.findViewById(R.id.textImages);
                        childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                        childImages1.setText("     ");
                        childText1.setText(" ");
                        _lvReport.addView(child1);

                    } else {
                        // moveToFirst failed despite a nonzero count, so the cursor is closed and
                        // the employee skipped.
                        cReportDataByDate.close();
                        continue;
                    }
                }

                // Inflate report level 1 view
                view = mInflater.inflate(R.layout.report_level1, null);
                images = (TextView) view.findViewById(R.id.textImages);
                param = (TextView) view.findViewById(R.id.textViewParam);
                // Written after all employees of the date, even when none had rows, in which case
                // it reads 0.0 hrs.
                images.setText("Date Grand Total");
                param.setText(Float.toString(dateTotal) + " hrs");
                _lvReport.addView(view);

                // blank space
                view = mInflater.inflate(R.layout.report_level2, null);
                images = (TextView) view.findViewById(R.id.textImages);
                param = (TextView) view.findViewById(R.id.textViewParam);
                images.setText("     ");
                param.setText(" ");
                _lvReport.addView(view);
            }
        }
    }

    /**
     * The exit button finishes the activity, like the back key.
     */
    private void init_buttonExit() {
        // button exit
        _buttonExit = (Button) findViewById(R.id.buttonExit);
        _buttonExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The button is enabled only when the sys_ReportsHeader lookup returns a header and the
     * lower-cased report server address is non-empty and does not contain .com:. The click
     * listener is set either way, but a disabled button delivers no clicks.
     */
    private void init_buttonServerReports() {
        // button server reports
        _buttonServerReports = (Button) findViewById(R.id.btnServerReports);
        DbConduit db = new DbConduit(
                getApplicationContext());
        ConduitHeader ch = db.getConduitHeaderByName("sys_ReportsHeader");
        _buttonServerReports.setEnabled(ch != null);
        final String ss = PTSingleton.getReportServer().toLowerCase();
        if (ss.toLowerCase().contains(".com:") || ss.length() < 1) {
            _buttonServerReports.setEnabled(false);
        }
        _buttonServerReports.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i1 = new Intent(getApplicationContext(), ServerReportsActivity.class);
                startActivity(i1);
            }
        });
    }

    /**
     * reporttype radio button structure
     */
    private void init_reportType() {
        // Report Type structure start
        _reportType = (RadioGroup) findViewById(R.id.radio_report_type);

        // Checked before the listener is attached, so this does not trigger a rebuild; onCreate
        // has already drawn the employee report.
        _reportType.check(R.id.radioEmployee);
        _reportType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Each grouping is built once and cached, and later switches only redraw from the
                // cached models. isDate is false for employees and true for dates, which chooses
                // the total labels.
                if (checkedId == R.id.radioEmployee) {
                    if (employeeReportModels == null)
                        employeeReportModels = initEmployeeListUpdateMain();
                    initDateListUpdate(employeeReportModels, false);
                } else {

                    // A build that returned null because there were no dates is tried again on
                    // every switch to dates.
                    if (DateReportModels == null)
                        DateReportModels = initDateListUpdateMain();
                    initDateListUpdate(DateReportModels, true);

                }
            }
        });
    }


    /**
     * Builds the date-grouped report from the per-date employee rows.
     */
    private void initDateListNew() {
        // Walks a flat list of date and employee entries. It writes a date heading whenever Date
        // differs from the previous entry, then the entry's employee name, its rows and an
        // employee total. Only consecutive equal dates share a section, so a date that appears
        // again later starts a new section with its own total.
        _lvReport.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());

        // data object for the database
        DbTransfer dataBase = new DbTransfer(getBaseContext());

        // array list to hold all of the report dates
        ArrayList<StartTimeModel> reportDatess = dataBase.GetReportDatesNew();

        String date = "";
        float dateGrandTotal = 0;
        // Runs one step past the end so the final pass writes the last date's grand total and a
        // spacer. With an empty list only that total, 0.0, is written.
        for (int i = 0; i <= reportDatess.size(); i++) {
            if (i == reportDatess.size()) {
                View child1 = mInflater.inflate(R.layout.report_level1, null);
                TextView childImages1 = (TextView) child1.findViewById(R.id.textImages);
                TextView childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                child1.setBackgroundColor(Color.parseColor("#50c2ec"));
                childImages1.setText("Date Grand Total");
                childText1.setText(dateGrandTotal + "");
                _lvReport.addView(child1);

                child1 = mInflater.inflate(R.layout.report_level2, null);
                childImages1 = (TextView) child1.findViewById(R.id.textImages);
                childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                childImages1.setText("");
                childText1.setText("");
                _lvReport.addView(child1);
                break;
            }
            StartTimeModel reportDate = reportDatess.get(i);
            // Null entries are skipped without changing the current date.
            if (reportDate == null) continue;

            // When the date changes after the first entry, the previous date's grand total is
            // written and reset before the new heading. With entries D1 A, D1 B and D2 A totalling
            // 4, 3 and 5, the change writes 7.0 and the final pass writes 5.0.
            if (!date.equals(reportDate.Date)) {
                date = reportDate.Date;
                if (i > 0) {
                    View child1 = mInflater.inflate(R.layout.report_level1, null);
                    TextView childImages1 = (TextView) child1.findViewById(R.id.textImages);
                    TextView childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                    child1.setBackgroundColor(Color.parseColor("#50c2ec"));
                    childImages1.setText("Date Grand Total");
                    childText1.setText(dateGrandTotal + "");
                    _lvReport.addView(child1);

                    child1 = mInflater.inflate(R.layout.report_level2, null);
                    childImages1 = (TextView) child1.findViewById(R.id.textImages);
                    childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                    childImages1.setText("");
                    childText1.setText("");
                    _lvReport.addView(child1);
                    dateGrandTotal = 0;
                }

                // Date heading row, written for the first entry and for every date change.
                View child1 = mInflater.inflate(R.layout.report_level1, null);
                TextView childImages1 = (TextView) child1.findViewById(R.id.textImages);
                TextView childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                child1.setBackgroundColor(Color.parseColor("#50c2ec"));
                childImages1.setText(reportDate.Date);
                childText1.setText(" ");
                _lvReport.addView(child1);
            }

            // One name row per entry, followed by that employee's rows for the date.
            View child1 = mInflater.inflate(R.layout.report_level2, null);
            TextView childImages1 = (TextView) child1.findViewById(R.id.textImages);
            TextView childText1 = (TextView) child1.findViewById(R.id.textViewParam);
            childImages1.setText(reportDate.Name);
            childText1.setText("");
            _lvReport.addView(child1);

            // Rows are fetched by employee ID and the midnight of the entry's date, made by
            // appending a zero time to Date before PTSingleton.getDate.
            Cursor cursorReportData = dataBase.GetReportDataByDate(reportDate.ID, PTSingleton.getDate(reportDate.Date + " 00:00:00"));
            if (cursorReportData != null) {
                // Add all the records to the arraylist
                float empTotal = 0;
                if (cursorReportData.moveToFirst()) {
                    while (cursorReportData.isAfterLast() == false) {
                        MyData mydata = parseRecordsFromCursor(cursorReportData);

                        // inflate the child Row containing employee info
                        child1 = mInflater.inflate(R.layout.report_level4, null);

                        // get the employee info (list view row)
                        childImages1 = (TextView) child1.findViewById(R.id.typeName);
                        TextView childTime = (TextView) child1.findViewById(R.id.time);
                        childText1 = (TextView) child1.findViewById(R.id.duration);


                        String childTxt = mydata.TransType;

                        // The same labelling as the other builders: clock rows hide the duration,
                        // and break rows show their type name.
                        if (childTxt.contains("Clock")) {
                            childImages1.setText(mydata.TransType);
                            childText1.setVisibility(View.GONE);
                        } else {
                            if (mydata.jobValue != null && mydata.jobValue.length() > 0) {
                                childImages1.setText(mydata.jobValue);
                            } else {
                                childImages1.setText(mydata.TransType);
                            }

                            // The same Duration text is added to empTotal with Float.parseFloat,
                            // clock rows included, so a non-numeric value throws out of the
                            // method.
                            childText1.setText(mydata.Duration);
                            childText1.setVisibility(View.VISIBLE);
                        }

                        // add employee total data
                        empTotal += Float.parseFloat(mydata.Duration);

                        String time = PTSingleton.getTime(mydata.StartTime);
                        childTime.setText(time);

                        if (childTxt.contains("Break")) {
                            childImages1.setText(mydata.TransType);
                        }

                        // add the new child view
                        _lvReport.addView(child1);

                        cursorReportData.moveToNext();
                    }
                }
                // The employee total is written only for a non-null cursor and is added to the
                // date grand total.
                child1 = mInflater.inflate(R.layout.report_level2, null);
                childImages1 = (TextView) child1.findViewById(R.id.textImages);
                childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                childImages1.setText("Employee Total:");
                childText1.setText(empTotal + "");
                dateGrandTotal += empTotal;

                _lvReport.addView(child1);
                cursorReportData.close();
            }
        }
    }

    /**
     * Populate the entire ListView from the prepared report models.
     * Each model's MainTitle is the header (a date or an employee name),
     * followed by its DataById groups with their records and totals.
     * isDate selects the totals labels for the date-grouped report.
     */
    private void initDateListUpdate(ArrayList<EmployeeAndDateReportModel> reportModels, boolean isDate) {
        _lvReport.removeAllViews();

        // A null list, which the builders return when they find nothing, leaves the table empty.
        if (reportModels == null)
            return;

        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());

        int i = 0;
        for (i = 0; i < reportModels.size(); i++) {
            // the header is either a date or an employee name
            EmployeeAndDateReportModel model = reportModels.get(i);
            // Null models are skipped.
            if (model == null) continue;

            String date = model.MainTitle;
            // A model with an empty title is skipped entirely, while a null title still gets a
            // heading row.
            if (date != null && date.length() < 1)
                continue;

            // Level 1 rows hold the coloured model heading, level 2 rows the group heading, totals
            // and spacers, and level 4 rows the records with type, time and duration.
            View child1 = mInflater.inflate(R.layout.report_level1, null);
            TextView childImages1 = (TextView) child1.findViewById(R.id.textImages);
            TextView childText1 = (TextView) child1.findViewById(R.id.textViewParam);
            child1.setBackgroundColor(Color.parseColor("#50c2ec"));
            childImages1.setText(date);
            childText1.setText("");
            _lvReport.addView(child1);
            ArrayList<DataById> byIds = model.hashMaps;
            // A model with no groups shows only its heading, with no grand total.
            if (byIds == null || byIds.size() <= 0)
                continue;
            // Adds up the subtotals of every group in this model for the grand total row at the
            // end.
            float empTotal = 0;

            for (int j = 0; j < byIds.size(); j++) {
                DataById byId = byIds.get(j);
                if (byId == null)
                    continue;

                child1 = mInflater.inflate(R.layout.report_level2, null);
                childImages1 = (TextView) child1.findViewById(R.id.textImages);
                childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                String empName = byId.ID;
                childImages1.setText(empName);
                childText1.setText("");
                _lvReport.addView(child1);
                ArrayList<MyData> dataArrayList = byId.datas;
                // An empty group shows only its heading; no subtotal or spacer follows it.
                if (dataArrayList == null || dataArrayList.size() <= 0)
                    continue;

                float subTotal = 0;
                for (int k = 0; k < dataArrayList.size(); k++) {
                    MyData myData = dataArrayList.get(k);
                    if (myData == null)
                        continue;
                    // inflate the child Row containing employee info
                    child1 = mInflater.inflate(R.layout.report_level4, null);

                    // get the employee info (list view row)
                    childImages1 = (TextView) child1.findViewById(R.id.typeName);
                    TextView childTime = (TextView) child1.findViewById(R.id.time);
                    childText1 = (TextView) child1.findViewById(R.id.duration);


                    String childTxt = myData.TransType;

                    // Clock rows show their type with the duration hidden. Other rows show the job
                    // value when it is non-empty, otherwise the type name.
                    if (childTxt.contains("Clock")) {
                        childImages1.setText(myData.TransType);
                        childText1.setVisibility(View.GONE);
                    } else {
                        if (myData.jobValue != null && myData.jobValue.length() > 0) {
                            childImages1.setText(myData.jobValue);
                        } else {
                            childImages1.setText(myData.TransType);
                        }

                        // When 1/5 data exists, a StartTimeCount longer than one character
                        // replaces the label.
                        if (isTimeLogic1Or5Persent) {
                            if (myData.StartTimeCount != null && myData.StartTimeCount.length() > 1) {
                                childImages1.setText(myData.StartTimeCount);
                            }
                        }

                        childText1.setText(myData.Duration);
                        // Records flagged by the backward walk in the builders show ?? instead of
                        // a duration.
                        if (myData.isTimeLogic1OR5 && isTimeLogic1Or5Persent)
                            childText1.setText("??");
                        childText1.setVisibility(View.VISIBLE);
                    }

                    // Start times that are blank or one character long show no time, which is how
                    // the blanked 12:00 AM entries end up without one.
                    if (myData.StartTime != null && myData.StartTime.length() > 1) {
                        String time = PTSingleton.getTime(myData.StartTime);
                        childTime.setText(time);
                    }

                    // add employee total data
                    if (!myData.isTimeLogic1OR5) {
                        // Flagged records are left out of the subtotal. A Duration that does not
                        // parse is logged and skipped, while its row is still shown. With 1.500,
                        // 2.250 and a flagged last record, the subtotal is 3.75.
                        try {
                            subTotal += Float.parseFloat(myData.Duration);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    // add the new child view
                    _lvReport.addView(child1);
                }

                child1 = mInflater.inflate(R.layout.report_level2, null);
                childImages1 = (TextView) child1.findViewById(R.id.textImages);
                childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                // Under date grouping each group is an employee, so the subtotal is an employee
                // total; under employee grouping it is a date total.
                if (isDate)
                    childImages1.setText("Employee Total: ");
                else
                    childImages1.setText("Date Total: ");

                childText1.setText(subTotal + "");
                _lvReport.addView(child1);
                empTotal += subTotal;

                child1 = mInflater.inflate(R.layout.report_level2, null);
                childImages1 = (TextView) child1.findViewById(R.id.textImages);
                childText1 = (TextView) child1.findViewById(R.id.textViewParam);
                childImages1.setText("");
                childText1.setText("");
                _lvReport.addView(child1);
            }

            // Closing rows for the model: the grand total and a blank spacer.
            child1 = mInflater.inflate(R.layout.report_level1, null);
            childImages1 = (TextView) child1.findViewById(R.id.textImages);
            childText1 = (TextView) child1.findViewById(R.id.textViewParam);
            child1.setBackgroundColor(Color.parseColor("#50c2ec"));
            // The grand total label follows the same isDate choice as the subtotal label.
            if (isDate)
                childImages1.setText("Date Grand Total");
            else
                childImages1.setText("Emp Grand Total");
            childText1.setText(empTotal + "");
            _lvReport.addView(child1);

            child1 = mInflater.inflate(R.layout.report_level2, null);
            childImages1 = (TextView) child1.findViewById(R.id.textImages);
            childText1 = (TextView) child1.findViewById(R.id.textViewParam);
            childImages1.setText("");
            childText1.setText("");
            _lvReport.addView(child1);
        }
    }


    // Option Menu started
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is shown only when the sys_ReportsHeader lookup returns a header; returning
        // false keeps it hidden.
        DbConduit db = new DbConduit(
                getApplicationContext());
        ConduitHeader ch = db.getConduitHeaderByName("sys_ReportsHeader");
        if (ch == null) {
            return false;
        }
        getMenuInflater().inflate(R.menu.report_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The server reports item starts ServerReportsActivity and then falls into default, which
        // only breaks. Every item is reported as handled.
        switch (item.getItemId()) {

            case R.id.server_reports:
                Intent i1 = new Intent(getApplicationContext(), ServerReportsActivity.class);
                startActivity(i1);
            default:
                break;
        }

        return true;
    }


}
