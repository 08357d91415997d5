/*
 * Lets the user pick a report from a locally stored list, fill in that report's parameters, and
 * fetch the report as a PDF from a report server. Tapping a report row loads its parameter rows
 * and builds one parameter view per row in the table. The view button checks that every parameter
 * was changed, builds a query URL from the selected report and each parameter's CurrentId, and
 * starts a background download. When the download returns a positive result, pdfLoaded opens the
 * saved file in an external PDF viewer through a content URI. Both cursors are closed when the
 * user leaves through back or Done.
 */
package com.alnorel.powertrack;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.Toast;

import com.alnorel.powertrack.BizObjects.ConduitFields;
import com.alnorel.powertrack.BizObjects.ConduitHeader;
import com.alnorel.powertrack.BizObjects.ServerReportParam;
import com.alnorel.powertrack.DbObjects.DbConduit;
import com.alnorel.powertrack.Utility.FileDownloader;
import com.alnorel.powertrack.Views.ServerReportParamView;
import com.alnorel.powertrack.Views.ServerReportParamViewBool;
import com.alnorel.powertrack.Views.ServerReportParamViewDate;
import com.alnorel.powertrack.Views.ServerReportParamViewList;
import com.alnorel.powertrack.Views.ServerReportParamViewText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ServerReportsActivity extends BaseActivity {

    ListView _listReports;
    TableLayout _tblParams;
    Button _btnViewRpt;
    Button _btnDone;
    /**
     * Position of the selected row in _cdtRpt; -1 means nothing is selected yet, and the view
     * button refuses to build a URL in that state.
     */
    private int _indexRpt = -1;
    private ConduitHeader _cdtHeaderRpt;
    private ConduitHeader _cdtHeaderParam;
    /**
     * Field 0 is read as the report ID column and field 1 as the report name column, which is both
     * shown in the list and sent as the report query value.
     */
    private ConduitFields[] _cdtFieldsRpt;
    private ConduitFields[] _cdtFieldsParam;
    /**
     * Stays open as the list adapter's data source and is repositioned both on click and in
     * buildReportUrl, so it must not be closed while the screen is in use.
     */
    private Cursor _cdtRpt;
    /**
     * Parameter rows for the currently selected report; the earlier cursor is closed each time a
     * different report is chosen.
     */
    private Cursor _cdtParam;
    private WebViewActivity _webviewactivity;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_reports_layout);
        this._listReports = (ListView) findViewById(R.id.ListViewRpt);
        this._tblParams = (TableLayout) findViewById(R.id.TableLayoutParam);

        /* load report data */
        initReportList();

        /* view report button handler */
        initViewReportButton();

        /* done button click handler */
        initDoneButton();

        // Runs at startup so report files left in Downloads by an earlier visit are removed.
        cleanUpDownloads();
    }
    private void initReportList() {
        DbConduit dbCon = new DbConduit(getBaseContext());
        this._cdtHeaderRpt = dbCon.getConduitHeaderByName("sys_ReportsHeader");
        // Without the header the list stays empty and no click listener is set, so _indexRpt stays
        // -1 and the view button only shows the "specify report" toast.
        if (this._cdtHeaderRpt == null)
            return;

        this._cdtFieldsRpt = dbCon.getConduitConfig(this._cdtHeaderRpt.ConduitID);
        // No filter is applied, and rows are sorted by ReportName, so list positions and cursor
        // rows share the same order.
        this._cdtRpt = dbCon.getSystemConduitData(
                this._cdtFieldsRpt, this._cdtHeaderRpt.ConduitName, "",
                " ORDER BY [ReportName] ASC ");

        String[] columns = new String[] {this._cdtFieldsRpt[1].FieldName };
        int[] to = new int[] { android.R.id.text1 };

        SimpleCursorAdapter reportAdapter = new SimpleCursorAdapter(getApplicationContext(),
                R.layout.ms_row1_layout, this._cdtRpt, columns, to, Integer.MIN_VALUE);

        this._listReports.setAdapter(reportAdapter);
        this._listReports.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this._listReports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The adapter wraps this same cursor, so the clicked position is also the cursor
                // row; if the move fails, the previous selection is kept.
                if(!_cdtRpt.moveToPosition(position))
                    return;

                _indexRpt = position;
                // The report ID taken from the field-0 column is the key used to filter the detail
                // rows.
                int rptID = _cdtRpt.getInt(_cdtRpt.getColumnIndex(_cdtFieldsRpt[0].FieldName));
                _listReports.setItemChecked(position, true);

                // Rebuilding replaces any views from a previously chosen report, so values entered
                // for that report are discarded.
                initParameterList(rptID);
            }
        });
    }

    private void initParameterList(int reportID) {

        // The list and the table are cleared together so the views that get validated and sent
        // always match the rows on screen.
        this._arrayParamViews.clear();
        this._tblParams.removeAllViews();
        DbConduit dbCon = new DbConduit(getBaseContext());
        this._cdtHeaderParam = dbCon.getConduitHeaderByName("sys_ReportsDetail");
        // With no detail header the report has no parameters, and the view button goes straight to
        // a URL carrying only report, companyid and departmentid.
        if (this._cdtHeaderParam == null)
            return;

        this._cdtFieldsParam = dbCon.getConduitConfig(this._cdtHeaderParam.ConduitID);
        // reportID is an int, so only a number is placed in the WHERE clause. The previous
        // report's parameter rows are closed first.
        if (this._cdtParam != null)
            this._cdtParam.close();
        this._cdtParam = dbCon.getSystemConduitData(this._cdtFieldsParam, this._cdtHeaderParam.ConduitName, " WHERE ReportID = " + reportID + " ");

        // An empty result leaves the table empty, and the report can be requested without
        // parameters.
        if (!this._cdtParam.moveToFirst())
            return;

        int i = 0, cnt = 0;
        // moveToFirst already made row 0 current, so only later passes advance the cursor; an
        // early failure of moveToNext ends the loop.
        for (i = 0; i < this._cdtParam.getCount(); i++) {
            if (i != 0) {
                if (!this._cdtParam.moveToNext()) {
                    break;
                }
            }

            ServerReportParam param = new ServerReportParam();
            param.ReportId = this._cdtParam.getInt(this._cdtParam.getColumnIndex("ReportID"));
            param.ParameterId = this._cdtParam.getInt(this._cdtParam.getColumnIndex("ParameterID"));
            param.ParameterName = this._cdtParam.getString(this._cdtParam.getColumnIndex("ParameterName"));
            param.ParameterType = this._cdtParam.getString(this._cdtParam.getColumnIndex("ParameterType"));
            param.ConduitName = this._cdtParam.getString(this._cdtParam.getColumnIndex("ConduitName"));
            param.DisplayColumn = this._cdtParam.getInt(this._cdtParam.getColumnIndex("DisplayColumn"));
            param.DataColumn = this._cdtParam.getInt(this._cdtParam.getColumnIndex("DataColumn"));
            param.AllowAll = this._cdtParam.getInt(this._cdtParam.getColumnIndex("AllowALL"));
            param.CurrentId = "";
            // The counter advances for every row read, including a row whose type gets no view
            // below; for rows BOOLEAN, an unmatched type, then DATE, the indexes are 0, 1 and 2,
            // but only two views are added.
            param.ParamIndex = cnt++;
            param.Changed = false;

            // A conduit name of "NONE" means the value is typed or picked directly and gets a
            // placeholder by type; any other name means the value comes from a list and starts as
            // "Not Specified". A type outside the listed ones keeps the default CurrentValue of
            // ServerReportParam.
            if (param.ConduitName.equalsIgnoreCase("NONE")) {
                if (param.ParameterType.equalsIgnoreCase("BOOLEAN"))
                    param.CurrentValue = "NO";
                else if (param.ParameterType.equalsIgnoreCase("CURRENCY"))
                    param.CurrentValue = "0.00";
                else if (param.ParameterType.equalsIgnoreCase("NUMBER"))
                    param.CurrentValue = "";
                else if (param.ParameterType.equalsIgnoreCase("STRING"))
                    param.CurrentValue = "";
                else if (param.ParameterType.equalsIgnoreCase("DATE"))
                    param.CurrentValue = "Select Date";
                else if (param.ParameterType.equalsIgnoreCase("TIME"))
                    param.CurrentValue = "Select Time";
                else if (param.ParameterType.equalsIgnoreCase("DATETIME") ||
                        param.ParameterType.equalsIgnoreCase("DATE TIME"))
                    param.CurrentValue = "Select Date/Time";
            } else {
                param.CurrentValue = "Not Specified";
            }

            // The view class is chosen by type. A "NONE" row with an unlisted type gets no view,
            // so it is neither checked by the view button nor sent in the URL.
            if (param.ConduitName.equalsIgnoreCase("NONE")) {
                if (param.ParameterType.equalsIgnoreCase("BOOLEAN")) {
                    ServerReportParamViewBool pv = new ServerReportParamViewBool(this, param);
                    _arrayParamViews.add(pv);
                    this._tblParams.addView(pv.getView());
                } else if (param.ParameterType.equalsIgnoreCase("CURRENCY") ||
                        param.ParameterType.equalsIgnoreCase("NUMBER") ||
                        param.ParameterType.equalsIgnoreCase("STRING")) {
                    ServerReportParamViewText pv = new ServerReportParamViewText(this, param);
                    _arrayParamViews.add(pv);
                    this._tblParams.addView(pv.getView());
                } else if (param.ParameterType.equalsIgnoreCase("DATE") ||
                        param.ParameterType.equalsIgnoreCase("TIME") ||
                        param.ParameterType.equalsIgnoreCase("DATETIME") ||
                        param.ParameterType.equalsIgnoreCase("DATE TIME")) {
                    ServerReportParamViewDate pv = new ServerReportParamViewDate(this, param);
                    _arrayParamViews.add(pv);
                    this._tblParams.addView(pv.getView());
                }
            } else {
                // Every non-"NONE" conduit uses the list view, whatever its ParameterType.
                ServerReportParamViewList pv = new ServerReportParamViewList(this, param);
                _arrayParamViews.add(pv);
                this._tblParams.addView(pv.getView());
            }
        }
    }

    /*
     * View Report
     */

    private void initViewReportButton() {
        this._btnViewRpt = (Button) findViewById(R.id.buttonViewReport);
        this._btnViewRpt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                /* check if any report is specified */
                if (_indexRpt == -1) {
                    Toast.makeText(ServerReportsActivity.this,
                            getResources().getString(R.string.specify_report_to_view),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                /* check if each parameter has value defined */
                for (int index = 0; index < _arrayParamViews.size(); index++) {
                    ServerReportParamView child = _arrayParamViews.get(index);
                    if (!child.getParam().Changed) {
                        Toast.makeText(ServerReportsActivity.this, getResources().getString(
                                R.string.specify_message, child.getParam().ParameterName),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                String url = buildReportUrl();

                // The URL and Constants.TEMP_REPORT_FILE arrive in doInBackground as strings[0]
                // and strings[1].
                DownloadFile pdfLoadTask = new DownloadFile();
                pdfLoadTask.execute(url, Constants.TEMP_REPORT_FILE);
            }
        });
    }

    private String buildReportUrl() {
        String rptServer = PTSingleton.getReportServer().toLowerCase();

        if (rptServer.toLowerCase().contains("/pt_mobile")) {
            rptServer = rptServer.replace("/pt_mobile", "");
        }
        if (!rptServer.endsWith("/")) {
            rptServer += "/Rpt/WebReport?";
        } else {
            rptServer += "Rpt/WebReport?";
        }
        if (!rptServer.startsWith("http://") && !rptServer.startsWith("https://")) {
            rptServer = "http://" + rptServer;
        }
        Uri.Builder parseUri = Uri.parse(rptServer).buildUpon();

        // The shared report cursor is moved back to the selected row before the name is read,
        // because other code also moves it.
        this._cdtRpt.moveToPosition(this._indexRpt);

        parseUri.appendQueryParameter("report", this._cdtRpt.getString(this._cdtRpt.getColumnIndex(this._cdtFieldsRpt[1].FieldName)));

        // Parameters are numbered from 1 in the order of _arrayParamViews, which is the detail
        // cursor's row order. The value sent is CurrentId, not the displayed CurrentValue.
        int nCount = 1;
        for(ServerReportParamView child : this._arrayParamViews) {
            parseUri.appendQueryParameter("param" + nCount, child.getParam().CurrentId);
            nCount += 1;
        }

        parseUri.appendQueryParameter("companyid", PTSingleton.getInstance().currentUser.Company);
        parseUri.appendQueryParameter("departmentid", PTSingleton.getInstance().currentUser.Department);

        return parseUri.build().toString();
    }

    /*
     * Done
     */

    private void initDoneButton() {
        this._btnDone =  (Button) findViewById(R.id.buttonDone);
        this._btnDone.setOnClickListener(new View.OnClickListener() {
            // Done reuses the back handling, so the cursors are closed and the result is
            // RESULT_CANCELED.
            public void onClick(View v) { onBackPressed(); }
        });
    }

    /**
     * Opens the report URL inside WebViewActivity, passing it both as the "REPORT" extra and as
     * the intent data. Before that, it clears earlier downloads and deletes the file at
     * TEMP_REPORT_FILE_PATH_1. If external storage is not mounted, it shows a toast and opens
     * nothing.
     */
    public void ShowWebViewURLReports(String... strings) {

        String urlString = strings[0];  // URL to call
        String fileName = strings[1];  // File name to save


        /* clean up the previous downloads if any */
        cleanUpDownloads();

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "Cannot access external storage.  Report load failed.", Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.TEMP_REPORT_FILE_PATH_1);
        Uri path = Uri.fromFile(file);
        if (file.exists()) {
            file.delete();
        }

        final Intent ip = new Intent(this.getApplicationContext(), com.alnorel.powertrack.WebViewActivity.class );
        ip.putExtra("REPORT", urlString);
        ip.setData(Uri.parse(urlString));
        startActivity(ip);

    }

    /**
     * Returns true only when the external storage state equals MEDIA_MOUNTED.
     */
    private boolean isMediaAvailable() {
        boolean isWritable = false;
        String state = Environment.getExternalStorageState();

            /* return true if media is mounted */
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isWritable = true;
        }

        return isWritable;
    }
    /**
     * Collects every Downloads entry whose name contains "crReport" anywhere, then deletes each
     * one by rebuilding its path from the directory and the name. Nothing is done when storage is
     * not mounted.
     */
    private void cleanUpDownloads() {
        // 1. Check to see if there are external storage
        if (isMediaAvailable()) {

            // /mnt/sdcard/Download
            // /storage/emulated/0/Download
            String path = Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOWNLOADS;
            File mSourceFile = new File(path);
            String sSourceFile = mSourceFile.getAbsoluteFile().getPath();

            ArrayList<String> files = new ArrayList<String>();

            // Contains all the files of the source folder (including the folders)
            File[] fileList = mSourceFile.listFiles();

            // Get all the files name of the source folder excluding the folder names
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i].getName().contains("crReport")) {
                        files.add(fileList[i].getName());
                    }

                }
                for (int i = 0; i < files.size(); i++) {
                    // Each matched name is printed to standard output before the entry is deleted.
                    System.out.println(files.get(i));
                    File fDelete = new File(path + "/" + files.get(i));
                    if (fDelete.exists()) {
                        fDelete.delete();
                    }
                }
            }
        }
    }
    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it, after clearing old downloads and
     * checking that storage is mounted. When no app can take it, startActivity throws
     * ActivityNotFoundException and a toast is shown instead.
     */
    public void ShowURLReports(String... strings) {

        /* clean up the previous downloads if any */
        cleanUpDownloads();

        String urlString = strings[0];  // URL to call
        String fileName = strings[1];  // File name to save

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "Cannot access external storage.  Report load failed.", Toast.LENGTH_SHORT).show();
            return;
        }

         try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlString));
            startActivity(intent);

            if (intent.resolveActivity(getPackageManager()) == null) {
                Toast.makeText(this, "Package manager successful", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Package manager not available", Toast.LENGTH_SHORT).show();
            }

        }


        catch (ActivityNotFoundException ex) {

            Toast.makeText(this, "No Application available to view PDF", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {

            Toast.makeText(this, "Some error occurred while opening PDF", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Opens the system chooser for picking an openable PDF; the arguments are not read, and the
     * pick comes back under request code 99.
     */
    public void ShowStorage(String... strings) {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(Intent.createChooser(intent, "Select PDF"), 99);

    }

    /**
     * A null or non-positive result does nothing. Otherwise it wraps the file at
     * TEMP_REPORT_FILE_PATH in a FileProvider content URI under authority "com.alnorel.powertrack"
     * and grants the viewer read access. That path must name the file DownloadFile wrote into
     * pdftemp for the viewer to get the new report.
     */
    public void pdfLoaded(Long result)
    {
        if (result == null)
            return;

        if (result <= 0) {
            return;
        }

        Uri path;

        File mPath = new File(Environment.getExternalStorageDirectory() + Constants.TEMP_REPORT_FILE_PATH);
        path =FileProvider.getUriForFile(getApplicationContext(), "com.alnorel.powertrack", mPath);
        Intent objIntent = new Intent(Intent.ACTION_VIEW);
        objIntent.setDataAndType(path, "application/pdf");
        objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        objIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(objIntent);
        }
        catch (ActivityNotFoundException ex) {

            Toast.makeText(this, "No Application available to view PDF", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {

            Toast.makeText(this, "Some error occurred while opening PDF", Toast.LENGTH_SHORT).show();
        }
    }
    public void pdfLoaded28below(Long result)
    {
        if (result == null)
            return;

        if (result <= 0) {
            return;
        }

        Uri path= null;
        path = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + Constants.TEMP_REPORT_FILE_PATH));
        Intent objIntent = new Intent(Intent.ACTION_VIEW);
        objIntent.setDataAndType(path, "application/pdf");
        objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        objIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(objIntent);
        }
        catch (ActivityNotFoundException ex) {

            Toast.makeText(this, "No Application available to view PDF", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {

            Toast.makeText(this, "Some error occurred while opening PDF", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ignores the result and shows the same PDF picker as ShowStorage, with request code 99.
     */
    public void pdfLoadedBrowser(Long result)
    {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(Intent.createChooser(intent, "Select PDF"), 99);

        return;
    }

    public void pdfLoadedCopy(Long result)
    {
        if (result == null)
            return;

        if (result < 1) {
            return;
        }

        Uri path= null;
        path = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + Constants.TEMP_REPORT_FILE_PATH));
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No Application available to view PDF", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            Toast.makeText(this, "Some error occurred while opening PDF", Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * PDF Download Support
     */

    private class DownloadFile extends AsyncTask<String, Void, Long> {
        ProgressDialog progressDialog;
        protected Long doInBackground(String... strings) {
            String urlString = strings[0];  // URL to call
            String fileName = strings[1];  // File name to save

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // toasts must be shown on the UI thread
                ServerReportsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ServerReportsActivity.this, "Cannot access external storage.  Report load failed.", Toast.LENGTH_SHORT).show();
                    }
                });
                return Long.valueOf(-1);
            }

            String sdCardDir = Environment.getExternalStorageDirectory().toString();
            //Create folder name
            File folderForPdf = new File(sdCardDir, "pdftemp");
            folderForPdf.mkdir();
            //Create pdf file
            File file = new File(folderForPdf, fileName);
            try {
                // A failure to create the file is only logged, and the download is still attempted
                // into it.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return FileDownloader.downloadFile(urlString, file);
        }

        @Override
        protected void onPreExecute() {
            // A new task is created for each click, so each request gets its own dialog.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ServerReportsActivity.this);
                progressDialog.setMessage("Loading, please wait...");
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            /* handle the display of pdf report */
            if (result > 0)
            {
                pdfLoaded(result);
            }
            else
            {
                if (result == -2)
                    Toast.makeText(ServerReportsActivity.this, "Error loading report.  Check Report Server settings.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Views in detail-row order. initParameterList fills this list, the view button validates it,
     * and buildReportUrl reads it to number param1..N. The initializer makes it ready before
     * onCreate runs.
     */
    private ArrayList<ServerReportParamView> _arrayParamViews = new ArrayList<ServerReportParamView>();

    @Override
    public void onBackPressed() {
        // Both cursors are closed only if they were opened and are still open, since either may be
        // null when no header was found or no report was picked.
        if (this._cdtRpt != null && !this._cdtRpt.isClosed())
            this._cdtRpt.close();
        if (this._cdtParam != null && !this._cdtParam.isClosed())
            this._cdtParam.close();
        setResult(RESULT_CANCELED);
        finish();
    }
}
