/*
 * Runs the screen that manages the device's link to the server: it switches between WAN and LAN,
 * edits server addresses and flags in shared preferences, clears the local database and downloads
 * it again. A download runs in two background passes. ProgressThread fetches the full database in
 * blocks of REC_COUNT records; when its handler sees 100 percent, it opens the second dialog,
 * whose UpdateProgressThread pulls change ranges until the local LastChange reaches the server's
 * change level. Both threads report percentages to UI-thread Handlers through Message.arg1, and
 * onPrepareDialog starts each thread and points the shared progressDialog field at the dialog
 * being shown. A self-reposting task refreshes the status list every three seconds, and the result
 * code tells the caller whether any update pass loaded data.
 */
package com.alnorel.powertrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import com.alnorel.powertrack.DbObjects.DbInfo;
import com.alnorel.powertrack.DbObjects.DbSystems;
import com.alnorel.powertrack.DbObjects.DbTransfer;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger.LogType;
import com.alnorel.powertrack.Utility.ServerCommunications;

/**
 * Uses the managed dialog calls showDialog, onCreateDialog, onPrepareDialog and dismissDialog.
 * Each progress dialog is built once per id and prepared again, which starts a new worker thread,
 * every time it is shown.
 */
public class ServerActivity extends BaseActivity {

    /**
     * Records per block for both the full load and the change ranges. For example, 1200 records
     * give 1200 / 500 = 2 full blocks, plus one for the remaining 200, so 3 blocks.
     */
    private final int REC_COUNT = 500;

    ListView _listStatus;
    Button _buttonEditServer;
    Button _buttonGetDb;
    /**
     * Each field holds the most recently started worker. A fresh thread is made on every show
     * because a Java Thread cannot be started twice.
     */
    ProgressThread progressThread;
    UpdateProgressThread updateProgressThread;
    /**
     * Shared by both progress dialogs. It always refers to whichever one onPrepareDialog handled
     * last, and both handlers write progress into it.
     */
    ProgressDialog progressDialog;
    Button mButtonClearDatabase;
    RadioButton _radioWan;
    RadioButton _radioLan;
    RadioGroup _radioGroupMode;

    /**
     * Ids passed to showDialog and dismissDialog. onCreateDialog and onPrepareDialog switch on
     * them to pick the message and the worker thread.
     */
    static final int PROGRESS_DIALOG = 0;
    static final int UPDATE_PROGRESS_DIALOG = 1;
    /**
     * Written by checkForDbChanges and read by loadDbChanges on the update worker thread, so each
     * loop pass must call checkForDbChanges first.
     */
    private int _serverChangeId;
    Button _buttonExit;
    Button _buttonOptionsMenu;

    // Need handler for callbacks to the UI queue
    private Handler _handler = new Handler();

    /**
     * Toggled by the auto_state menu item. While false, the timer keeps firing but leaves the list
     * as it is.
     */
    private boolean _auto_update = true;
    /**
     * Once true, the status timer stops posting itself again after its current or next run.
     */
    private boolean _timeToDie = false;
    /**
     * Set on the update worker thread when at least one pass loaded data. Read on the UI thread
     * when the screen closes to pick the result code.
     */
    private boolean _systemUpdated = false;

    // Create runnable for posting
    private Runnable _updateTimeTask = new Runnable()
    {
        // Builds a new adapter over the singleton's listStatus on each tick instead of notifying
        // the old one, so whatever the list holds now is what gets shown.
        public void run()
        {
            if (_auto_update)
            {
                _listStatus.setAdapter(new ArrayAdapter(ServerActivity.this, R.layout.comm_status_row, PTSingleton.getInstance().listStatus));
            }
            // Re-run in three seconds
            if (!_timeToDie)
            {
                // Posting itself again gives a three-second loop. Only _timeToDie or
                // removeCallbacks breaks it.
                _handler.postDelayed(_updateTimeTask, 3000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.comm_layout);

        // get GUI references
        _radioWan = (RadioButton)findViewById(R.id.radio_wan);
        _radioLan = (RadioButton)findViewById(R.id.radio_lan);
        _radioGroupMode = (RadioGroup)findViewById(R.id.radioGroupMode);

        // initialize radio group
        _radioWan.setText(getResources().getString(R.string.wan_communications_msg, PTSingleton.getInstance().ipWAN));
        _radioLan.setText(getResources().getString(R.string.lan_communications_msg, PTSingleton.getInstance().ipLAN));

        // The initial selection is applied before the listener is attached, so restoring the saved
        // mode does not write preferences again.
        boolean isWan = PTSingleton.getInstance().modeWAN;
        _radioGroupMode.check(isWan ? R.id.radio_wan : R.id.radio_lan);

        // Add listener to change between WAN/LAN
        _radioGroupMode.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean isWan = checkedId == R.id.radio_wan ? true : false;
                // The choice goes both into the singleton and into the private preferences file
                // under WAN_MODE.
                PTSingleton.getInstance().modeWAN = isWan;

                SharedPreferences app_preferences = getSharedPreferences(PreferenceUtils.PREFERENCES_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = app_preferences.edit();
                editor.putBoolean(PreferenceUtils.WAN_MODE, isWan);
                // commit changes
                editor.commit();
            }
        });

        _listStatus = (ListView)findViewById(R.id.list_status);
        // The first adapter is set here so the list is filled before the first timer tick, three
        // seconds later.
        _listStatus.setAdapter(new ArrayAdapter(this, R.layout.comm_status_row, PTSingleton.getInstance().listStatus));

        _buttonExit = (Button) findViewById(R.id.btnDone);
        _buttonExit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Removing the pending post stops a queued tick. Setting the flag also covers a
                // tick that is already running, so it will not post again.
                _handler.removeCallbacks(_updateTimeTask);
                _timeToDie = true;

                // tell the calling activity whether the system was updated
                if (_systemUpdated)
                {
                    // RESULT_OK is returned only when an update pass set _systemUpdated. A bare
                    // full load without a successful change block still returns RESULT_CANCELED.
                    setResult(Activity.RESULT_OK);
                }
                else
                {
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
            }
        });

        _buttonGetDb = (Button)findViewById(R.id.buttonGetDatabase);
        _buttonGetDb.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // before clearing DB check to see if there is data that needs to be uploaded before clearing.
                DbTransfer dbTransfer = new DbTransfer(getApplicationContext());
                // The local data is wiped before reloading only when there are no unposted and no
                // sent records. Otherwise the download goes ahead over the existing database,
                // keeping those records.
                int unposted = dbTransfer.GetUnpostedCount(false);
                int sent = dbTransfer.GetSentCount(false);
                if(unposted < 1 && sent < 1) {
                    Logger.Write("Smart Clearing Started", "", LogType.COMM_STATUS);
                    PTSingleton.clearDatabase();
                }

                // On first use this builds the dialog in onCreateDialog. onPrepareDialog then
                // starts ProgressThread each time, which later chains into the update pass.
                showDialog(PROGRESS_DIALOG);

            }
        });

        mButtonClearDatabase = (Button) findViewById(R.id.buttonClearDatabase);
        mButtonClearDatabase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmClearDBDialog();
            }
        });


        _buttonOptionsMenu = (Button)findViewById(R.id.btnOptionMenu);

        _buttonOptionsMenu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Calls the override below, which adjusts the reported screen size on very large
                // screens.
                openOptionsMenu();
            }
        });

        initEditServer();

        _handler.removeCallbacks(_updateTimeTask);
        // Add to execution queue. Can be delayed if desired.
        _handler.postDelayed(_updateTimeTask, 3000);
    }

    @Override
    public void openOptionsMenu() {
        // on screens larger than "large" the menu is only shown while the layout reports "large"

        Configuration config = getResources().getConfiguration();

        // Masking keeps only the size bits. XLARGE is numerically above LARGE, so only extra-large
        // screens take this branch.
        if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE){

            // The Configuration object from getResources is changed in place. The whole
            // screenLayout value is saved and put back right after the call so other code sees the
            // real value again.
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;

        } else {
            super.openOptionsMenu();
        }
    }




    /**
     * Asks before a manual clear. The boolean from PTSingleton.clearDatabase picks the success or
     * failure dialog, and Cancel leaves the data untouched.
     */
    private void confirmClearDBDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.confirm_clear_db_title));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(getResources().getString(R.string.confirm_clear_db_message));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.Write("SQL: Clearing DB", "Process SQL", LogType.DEBUG);
                if(PTSingleton.clearDatabase()) {
                    showClearDBSuccessDialog();
                } else {
                    showClearDBFailureDialog();
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        builder.create().show();
    }

    private void showClearDBFailureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.clear_db_success_title));
        builder.setMessage(getResources().getString(R.string.clear_db_failure_message));
        builder.setNeutralButton(android.R.string.ok, null);

        builder.create().show();
    }

    private void showClearDBSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.clear_db_success_title));
        builder.setMessage(getResources().getString(R.string.clear_db_success_message));
        builder.setNeutralButton(android.R.string.ok, null);

        builder.create().show();
    }

    /**
     * Pressing OK starts the same PROGRESS_DIALOG full load as the Get Database button, so it goes
     * through the same two-pass chain.
     */
    private void confirmDbLoad() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.confirm_db_load_title));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage((getResources().getString(R.string.db_update_local_changes)));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDialog(PROGRESS_DIALOG);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel dialog, do nothing
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each click inflates a new edit dialog and fills it from preferences, so it always shows the
     * last saved values rather than unsaved edits from an earlier dialog.
     */
    private void initEditServer()
    {
        _buttonEditServer = (Button)findViewById(R.id.buttonEditServer);
        _buttonEditServer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                View editLayout = inflater.inflate(R.layout.edit_server, null);
                final Dialog dialog = new Dialog(ServerActivity.this);
                dialog.setContentView(editLayout);
                dialog.setTitle(getResources().getString(R.string.edit_server_addresses));
                dialog.setCancelable(true);
                final Button buttonSave = (Button)dialog.findViewById(R.id.buttonSave);
                final Button buttonCancel = (Button)dialog.findViewById(R.id.buttonCancel);
                final Button buttonGps = (Button)dialog.findViewById(R.id.buttonGPS);
                final CheckBox cbLocation = (CheckBox)dialog.findViewById(R.id.cbLocationSvcs);
                final CheckBox cbDiagnostics = (CheckBox)dialog.findViewById(R.id.cbDiagnostics);

                final EditText editWan = (EditText)dialog.findViewById(R.id.editWAN);
                final EditText editLan = (EditText)dialog.findViewById(R.id.editLAN);
                final EditText editRpt = (EditText)dialog.findViewById(R.id.editRptServer);

                // populate editboxes
                final SharedPreferences app_preferences = getSharedPreferences(PreferenceUtils.PREFERENCES_NAME, MODE_PRIVATE);
                // Defaults apply when a key has never been saved: WAN falls back to the
                // singleton's serverDefault, LAN to DEFAULT_LAN_IP, and the report server to an
                // empty string.
                editWan.setText(app_preferences.getString(PreferenceUtils.WAN_IP, PTSingleton.getInstance().serverDefault));
                editLan.setText(app_preferences.getString(PreferenceUtils.LAN_IP, PreferenceUtils.DEFAULT_LAN_IP));
                editRpt.setText(app_preferences.getString(PreferenceUtils.RPT_SERVER, ""));
                cbLocation.setChecked(app_preferences.getBoolean(PreferenceUtils.USE_LBS, PreferenceUtils.DEFAULT_USE_LBS));
                cbDiagnostics.setChecked(app_preferences.getBoolean(PreferenceUtils.DIAGNOSTICS, PreferenceUtils.DEFAULT_DIAGNOSTICS));

                buttonSave.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Text is trimmed before it is stored, and the same trimmed text is copied
                        // into the singleton, so both hold identical values.
                        SharedPreferences.Editor editor = app_preferences.edit();
                        editor.putString(PreferenceUtils.WAN_IP, editWan.getText().toString().trim());
                        editor.commit();
                        editor.putString(PreferenceUtils.LAN_IP, editLan.getText().toString().trim());
                        editor.commit();

                        editor.putString(PreferenceUtils.RPT_SERVER, editRpt.getText().toString().trim());
                        editor.commit();

                        editor.putBoolean(PreferenceUtils.USE_LBS, cbLocation.isChecked());
                        editor.commit();
                        editor.putBoolean(PreferenceUtils.DIAGNOSTICS, cbDiagnostics.isChecked());
                        editor.commit();

                        // refresh singleton
                        PTSingleton.getInstance().ipWAN = editWan.getText().toString().trim();
                        PTSingleton.getInstance().ipLAN = editLan.getText().toString().trim();
                        PTSingleton.getInstance().reportServer = editRpt.getText().toString().trim();
                        // The location flag goes through a setter, while the other values are
                        // plain field writes.
                        PTSingleton.getInstance().setUseLocationServices(cbLocation.isChecked());
                        PTSingleton.getInstance().sendDiagnostics = cbDiagnostics.isChecked();

                        // refresh GUI
                        _radioWan.setText(getResources().getString(R.string.wan_communications_msg, PTSingleton.getInstance().ipWAN));
                        _radioLan.setText(getResources().getString(R.string.lan_communications_msg, PTSingleton.getInstance().ipLAN));

                        // show updated message
                        ShowRegistrationWarning();

                        // The warning dialog is created before this one is dismissed, so it is
                        // left on screen after the edit dialog closes.
                        dialog.dismiss();

                    }
                });

                // cancel new server
                buttonCancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                    }
                });

                buttonGps.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // go to sattelite settings
                        Intent intentSettings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intentSettings);
                    }
                });
                dialog.show();

            }
        });
    }

    /**
     * Informational alert shown after the server settings are saved. Its OK button only closes it.
     */
    private void ShowRegistrationWarning()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.server_updated_title));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(getResources().getString(R.string.server_updated_message));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.server_option_menu, menu);

        // The resubmit item is dropped from the inflated menu when the singleton has no current
        // user.
        if(PTSingleton.getInstance().currentUser == null) {
            menu.removeItem(R.id.resubmit_data);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including unknown ids, so the selection is always treated
        // as handled.
        switch(item.getItemId()) {
            case R.id.resubmit_data:
                processResubmitData();
                break;
            case R.id.device_reg:
                startActivity(new Intent(getApplicationContext(), DeviceRegisterActivity.class));
                break;
            case R.id.auto_state:
                // Flips the flag and swaps the icon and title so the item shows the new
                // auto-refresh state.
                if(_auto_update) {
                    _auto_update = false;
                    item.setIcon(getResources().getDrawable(R.drawable.clock_pause));
                    item.setTitle(getResources().getString(R.string.auto_refresh_off));
                } else {
                    _auto_update = true;
                    item.setIcon(getResources().getDrawable(R.drawable.clock_refresh));
                    item.setTitle(getResources().getString(R.string.auto_refresh_on));
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Positive and neutral get null listeners at build time and are replaced in onShow. A click
     * that fails validation then keeps the dialog open, where AlertDialog's own handling would
     * dismiss it.
     */
    public void processResubmitData() {

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(getResources().getString(R.string.no_of_days_resubmit));

        final AlertDialog d = new AlertDialog.Builder(this)
                .setView(input)
                .setTitle(getResources().getString(R.string.resubmit))
                .setPositiveButton(getResources().getString(R.string.resubmit_all_data), null)
                .setNeutralButton(getResources().getString(R.string.resubmit_days), null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // Override positive button.
                Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Resubmit all data for user
                        new DbTransfer(getBaseContext()).ResubmitAllForUser();
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.data_resubmitted), Toast.LENGTH_SHORT).show();
                        d.dismiss();
                    }
                });

                // Override neutral button.
                Button button2 = d.getButton(AlertDialog.BUTTON_NEUTRAL);
                button2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // EditText normally returns non-null text, so empty input usually reaches
                        // the parse below.
                        if(input.getText() == null) {
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.empty_no_of_days_error), Toast.LENGTH_SHORT).show();
                        } else {
                            int noOfDays = 0;

                            // Empty or non-numeric text throws NumberFormatException and leaves
                            // noOfDays at 0. The range check below then rejects it.
                            try {
                                noOfDays = Integer.parseInt(input.getText().toString());
                            } catch(NumberFormatException ex)  {
                                // do nothing
                            }
                            // Only 1 to 99 is accepted. For example, "7" passes 7 to
                            // ResubmitSelectedForUser and closes the dialog, while "0" or "100"
                            // shows the error and keeps it open.
                            if(noOfDays < 1 || noOfDays > 99) {
                                Toast.makeText(getBaseContext(), getResources().getString(R.string.empty_no_of_days_error), Toast.LENGTH_SHORT).show();
                            } else {
                                new DbTransfer(getBaseContext()).ResubmitSelectedForUser(noOfDays);
                                Toast.makeText(getBaseContext(), getResources().getString(R.string.data_resubmitted), Toast.LENGTH_SHORT).show();
                                d.dismiss();
                            }
                        }
                    }
                });
            }
        });
        d.show();
    }

    /**
     * Called once per id. Later showDialog calls reuse the returned dialog and only call
     * onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case PROGRESS_DIALOG:
                // Both ids assign the same progressDialog field; onPrepareDialog points it at the
                // dialog being shown, and the handlers use that field.
                progressDialog =  new ProgressDialog(ServerActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getResources().getString(R.string.loading_db));
                // Not cancelable, so the user cannot dismiss it with Back. Only the handlers or
                // the worker failure paths close it.
                progressDialog.setCancelable(false);
                return progressDialog;
            case UPDATE_PROGRESS_DIALOG:
                progressDialog =  new ProgressDialog(ServerActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getResources().getString(R.string.loading_updates));
                progressDialog.setCancelable(false);
                return progressDialog;
            default:
                return null;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The cast holds because both ids create a ProgressDialog. Reassigning the field here
        // makes the handlers update the dialog now showing.
        progressDialog = (ProgressDialog) dialog;
        switch(id) {
            case PROGRESS_DIALOG:
                // The flag stays true across both passes. It is cleared by a failure in
                // ProgressThread, by handlerUpdates at 100, or by the update pass's exception
                // path.
                PTSingleton.getInstance().updatingDatabase = true;
                progressDialog.setProgress(0);
                progressThread = new ProgressThread(handler);
                progressThread.start();
                break;
            case UPDATE_PROGRESS_DIALOG:
                progressDialog.setProgress(0);
                // The update pass does not set updatingDatabase itself, because it is normally
                // reached only from the full load, which has already set it.
                updateProgressThread = new UpdateProgressThread(handlerUpdates);
                updateProgressThread.start();
                break;
        }
    }

    // Define the Handler that receives messages from the thread and update the progress
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int total = msg.arg1 ;
            progressDialog.setProgress(total);
            // At 100 the full load is done. currentSystem is reloaded from the local database so
            // its LastChange reflects the new data before the update pass compares it with the
            // server.
            if (total >= 100){
                dismissDialog(PROGRESS_DIALOG);
                // refresh system data
                DbSystems db = new DbSystems();
                PTSingleton.getInstance().currentSystem = db.GetSystemsData();
                // for now show all updates so we know if something didn't load
                showDialog(UPDATE_PROGRESS_DIALOG);
            }
        }
    };

    final Handler handlerUpdates = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int total = msg.arg1 ;
            progressDialog.setProgress(total);
            // The final 100 comes only from UpdateProgressThread after its loop ends. The 25 and
            // 50 sent by loadDbChanges only move the bar.
            if (total >= 100){
                dismissDialog(UPDATE_PROGRESS_DIALOG);
                // refresh system data again
                DbSystems db = new DbSystems();
                PTSingleton.getInstance().currentSystem = db.GetSystemsData();
                PTSingleton.getInstance().updatingDatabase = false;
            }
        }
    };

    /**
     * Downloads the full database in REC_COUNT-sized blocks, reporting progress to the given
     * handler. Every failure path clears updatingDatabase and closes the dialog without starting
     * the update pass.
     */
    private class ProgressThread extends Thread {

        // Class constructor
        ProgressThread(Handler h) {
            mHandler = h;
        }
        Handler mHandler;
        @Override
        public void run() {
            // Set total progress to 0
            Message msg = mHandler.obtainMessage();
            // Starts the bar at zero, since a reused dialog may still hold the last value.
            msg.arg1 = 0;
            mHandler.sendMessage(msg);
            String _onlyDeviceId = ((PowerTrackApplication) getApplication()).getDeviceId_2();

            Logger.Write("Load Database Starting", "", Logger.LogType.COMM_STATUS);
            // Without a device id nothing is requested from the server.
            if (_onlyDeviceId != null)
            {
                DbInfo db = null;
                try {
                    // The returned info supplies the record count and the file name used by every
                    // block request. Any exception ends the load at once.
                    db = ServerCommunications.GetDatabaseInfo(getApplicationContext(), _onlyDeviceId, PTSingleton.getServer());
                }
                catch(final Exception e) {
                    Logger.Write("Database NOT Loaded: " + e.getMessage(), "", Logger.LogType.COMM_STATUS);
                    PTSingleton.getInstance().updatingDatabase = false;
                    dismissDialog(PROGRESS_DIALOG);
                    return;
                }

                if (db != null)
                {
                    int recCount = db.recordCount;
                    // Ceiling division. 1000 records give exactly 2 blocks, and 1001 give 3.
                    int totalBlocks = recCount / REC_COUNT;
                    if ((recCount % REC_COUNT) != 0)
                        totalBlocks++;

                    for (int i=0; i<totalBlocks; i++){
                        Logger.Write("Loading DB Block: " + (i + 1), "", LogType.COMM_STATUS);

                        try {
                            // Block i asks for REC_COUNT records starting at i * REC_COUNT. Block
                            // 2, for example, starts at offset 1000. One failing block stops the
                            // whole load.
                            ServerCommunications.LoadDatabase(getApplicationContext(), _onlyDeviceId, PTSingleton.getServer(), db.fileName, i * REC_COUNT, REC_COUNT);
                        }
                        catch(final Exception e) {
                            Logger.Write("Database NOT Loaded: " + e.getMessage(), "", Logger.LogType.COMM_STATUS);
                            PTSingleton.getInstance().updatingDatabase = false;
                            dismissDialog(PROGRESS_DIALOG);
                            return;
                        }

                        msg = mHandler.obtainMessage();
                        // With 3 blocks the messages are 33, 66 and 100. The last block always
                        // gives exactly 100 because (totalBlocks * 100) / totalBlocks is 100, and
                        // that is what triggers the chain into the update pass.
                        msg.arg1 = ((i +1) * 100) / totalBlocks;
                        mHandler.sendMessage(msg);
                    }

                    // with no blocks the load is done at once: 100 still moves on to the update pass
                    if (totalBlocks == 0) {
                        msg = mHandler.obtainMessage();
                        msg.arg1 = 100;
                        mHandler.sendMessage(msg);
                    }

                    Logger.Write("Database Loaded...", "", Logger.LogType.COMM_STATUS);
                }
                else
                {
                    // A null info object counts as a failed load, handled like the exception path.
                    Logger.Write("Database NOT Loaded...", "", Logger.LogType.COMM_STATUS);
                    PTSingleton.getInstance().updatingDatabase = false;
                    dismissDialog(PROGRESS_DIALOG);
                }
            } else {
                Logger.Write("Database NOT Loaded, Device ID not found", "",
                        Logger.LogType.COMM_STATUS);
                PTSingleton.getInstance().updatingDatabase = false;
                dismissDialog(PROGRESS_DIALOG);
            }
        }
    }

    /**
     * Repeats change checks and block loads until the server has nothing newer, a pass makes no
     * progress, or the pass limit is hit. It records whether any pass loaded data.
     */
    private class UpdateProgressThread extends Thread {

        // Class constructor
        UpdateProgressThread(Handler h) {
            mHandler = h;
        }
        Handler mHandler;

        public void run() {

            // attempt counts passes that found updates. successCount counts passes where
            // loadDbChanges reported at least one block with response 1.
            int attempt = 0;
            int successCount = 0;
            boolean loaded = false;
            // Set total progress to 0
            Message msg = mHandler.obtainMessage();
            msg.arg1 = 0;
            mHandler.sendMessage(msg);
            Logger.Write("Checking for updates", "", Logger.LogType.COMM_STATUS);

            try
            {
                // Ends when checkForDbChanges returns false, which covers no newer changes, a
                // negative change level and a missing device id. It also ends when a pass leaves
                // LastChange unchanged, or after 20 passes.
                do {
                    if (checkForDbChanges())
                    {
                        // reset exit monitors
                        loaded = false;
                        // loadDbChanges reloads currentSystem when it finishes and after a failure
                        // past the first block. Comparing LastChange before and after shows
                        // whether the pass moved anything.
                        int beforeId = PTSingleton.getInstance().currentSystem.LastChange;
                        // update changes. if updates are loaded, local changeId will now match serverID.
                        // there are no guarantees that the data actually loaded though. errors in one block
                        // must not stop other blocks form loading if possible
                        if (loadDbChanges(mHandler)) {
                            successCount++;
                        }
                        int afterId = PTSingleton.getInstance().currentSystem.LastChange;
                        // increment attempt counter
                        attempt++;
                        // ensure data actually changed, exit if we aren't getting anywhere
                        if (beforeId == afterId) {
                            // there are updates but none of them got applied
                            loaded = true;
                            Logger.Write("Updates failed to load - exiting...", "", Logger.LogType.COMM_STATUS);
                        } else {
                            // there were updates so check again
                            if (attempt == 20) {
                                loaded = true;
                                Logger.Write("Update max retries exceeded - exiting...", "", LogType.COMM_STATUS);
                            }
                        }
                    } else {
                        // no updates loaded
                        Logger.Write("No updates available", "", Logger.LogType.COMM_STATUS);
                        loaded = true;
                    }

                } while(!loaded);

                // One successful pass is enough to report RESULT_OK when the screen closes.
                if (successCount > 0) {
                    _systemUpdated = true;
                }

            }
            catch(Exception ex)
            {
                // Returning here skips the final 100 message, so handlerUpdates' completion step
                // is done here.
                Logger.Write("Updates NOT loaded: " + ex.getMessage(), "", Logger.LogType.COMM_STATUS);
                // Reloads system data so LastChange matches whatever blocks were applied before
                // the exception.
                PTSingleton.getInstance().currentSystem = new DbSystems().GetSystemsData();
                PTSingleton.getInstance().updatingDatabase = false;
                dismissDialog(UPDATE_PROGRESS_DIALOG);
                return;
            }

            // Sends the message using the handler
            msg = mHandler.obtainMessage();
            msg.arg1 = 100;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Stores the server's change level in _serverChangeId. Returns true only when a device id
     * exists, the level is not negative, and it is above the local LastChange.
     */
    private boolean checkForDbChanges() {
        // check to see if database needs updating
        String _onlyDeviceId = ((PowerTrackApplication) getApplication()).getDeviceId_2();

        if (_onlyDeviceId != null) {
            // get changeID from server
            _serverChangeId = ServerCommunications.GetChangeLevel(getApplicationContext(), _onlyDeviceId,
                    PTSingleton.getServer());
            // A negative level is treated as a failed read and reported as "no changes", which
            // ends the update loop.
            if (_serverChangeId < 0) {
                Logger.Write("Error reading updates", "", Logger.LogType.COMM_STATUS);
                return false;
            }
            // is there new data to add, If so loadChanges and update changeId's
            if (_serverChangeId > PTSingleton.getInstance().currentSystem.LastChange) {
                return true;
            } else {
                Logger.Write("Local DB is current", "", Logger.LogType.COMM_STATUS);
                return false;
            }
        }
        return false;
    }

    /**
     * Splits the gap between the server level and the local LastChange into ranges and loads each
     * one. Returns true when at least one block answered 1. Returns false on the first -1
     * response, and also when no block answered 1 or the device id is missing.
     */
    private boolean loadDbChanges(Handler h) {

        Logger.Write("Loading updates", "", Logger.LogType.COMM_STATUS);


        // For example, server level 2200 and LastChange 1000 give 1200 new changes, which is 3
        // blocks.
        int newRecords = _serverChangeId - PTSingleton.getInstance().currentSystem.LastChange;
        int totalBlocks = newRecords/ REC_COUNT;
        if ((newRecords % REC_COUNT) != 0)
            totalBlocks++;
        // update progress bar
        Message msg = h.obtainMessage();
        // Sends 25 before any block and 50 after all blocks. Each pass repeats these values, so
        // the bar can move back from 50 to 25 on a later pass.
        msg.arg1 = 25;
        h.sendMessage(msg);

        boolean partialUpdateLoaded = false;
        String _onlyDeviceId = ((PowerTrackApplication) getApplication()).getDeviceId_2();
        if (_onlyDeviceId != null) {
            // The starting point is captured once, because LoadChanges moves LastChange after each
            // block.
            final int firstChange = PTSingleton.getInstance().currentSystem.LastChange;

            // load each block
            for(int i = 0; i < totalBlocks; i ++) {
                // Each block requests ids from LastChange + i*REC_COUNT + i + 1 to LastChange +
                // REC_COUNT + i*REC_COUNT + i + 1. With LastChange 1000, block 0 is 1001 to 1501
                // and block 1 is 1502 to 2002, so consecutive ranges meet without sharing an id.
                // LastChange is read once, before the loop: LoadChanges moves it after each block.
                Logger.Write("Loading Update Block: " + (i + 1) + ", Change ID's: " + (firstChange + (i * REC_COUNT) + i+1) + " - " + (firstChange + (REC_COUNT) + (i * REC_COUNT) + i+1),
                        "", LogType.COMM_STATUS);

                // update data
                int responseCode = ServerCommunications.LoadChanges(getApplicationContext(), _onlyDeviceId, PTSingleton.getServer(),
                        (firstChange + (i * REC_COUNT) + i+1), (firstChange + (REC_COUNT) + (i * REC_COUNT) + i+1 )
                        );

                // A -1 response stops the remaining blocks of this pass at once.
                if (responseCode == -1)
                {
                    // error
                    Logger.Write("Error Loading Update Block: " + (i + 1), "", Logger.LogType.COMM_STATUS);
                    // Blocks before this one may already have changed the data, so currentSystem
                    // is reloaded to let the caller see any movement in LastChange. On the first
                    // block nothing has loaded, so no reload is done.
                    if (i > 0)
                    {
                        Logger.Write("Partial Update loaded", "",  Logger.LogType.COMM_STATUS);
                        // refresh system data
                        DbSystems db = new DbSystems();
                        PTSingleton.getInstance().currentSystem = db.GetSystemsData();
                    }

                    return false;
                }
                // Codes other than -1 and 1 neither stop the loop nor count as loaded data.
                if (responseCode == 1)
                {
                    // successfully loaded data, keep track so we know to reload system data
                    partialUpdateLoaded = true;
                }
            }
            msg = h.obtainMessage();
            msg.arg1 = 50;
            h.sendMessage(msg);

            Logger.Write("Updates loaded", "", Logger.LogType.COMM_STATUS);
            // refresh system data
            DbSystems db = new DbSystems();
            // Reloading here gives the caller the new LastChange, which it compares with the value
            // read before the pass.
            PTSingleton.getInstance().currentSystem = db.GetSystemsData();

        } else {
            // device id not found
            Logger.Write("Updates NOT loaded, Device Id not found.", "", Logger.LogType.COMM_STATUS);
        }
        return partialUpdateLoaded;
    }

    @Override
    public void onBackPressed() {

        // tell the parent activity whether the system was updated
        if (_systemUpdated)
        {
            setResult(Activity.RESULT_OK);
        }
        else
        {
            setResult(Activity.RESULT_CANCELED);
        }
        _timeToDie = true;
        finish();
    }
}
