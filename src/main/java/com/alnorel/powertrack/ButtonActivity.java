/*
 * Drives the main data-entry screen. It loads the user's transaction types and builds one
 * ButtonRowView per visible button of the chosen type, followed by a footer with date, time,
 * notes, image and post controls. It turns the entered values into TransferData rows and stores
 * memo, GPS, image and signature records with them in the local database. Posting hands queued
 * rows to SynchPost, an AsyncTask that sends XML to the server and marks each row confirmed or
 * errored from the reply, then chains further sends until none are left. A one-minute TimerTask
 * refreshes the pickers, pulls server configuration changes in blocks of REC_COUNT, retries
 * sending and purges old rows, and it reaches the UI only through the shared handler's message
 * codes. Location fixes and hardware scanner reads feed the same fields and button rows that
 * postTransaction reads.
 */
package com.alnorel.powertrack;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnorel.powertrack.BizObjects.ButtonData;
import com.alnorel.powertrack.BizObjects.ButtonRowRetval;
import com.alnorel.powertrack.BizObjects.JobData;
import com.alnorel.powertrack.BizObjects.Record;
import com.alnorel.powertrack.BizObjects.TagSelect;
import com.alnorel.powertrack.BizObjects.TimeAllocation;
import com.alnorel.powertrack.BizObjects.TransAttach;
import com.alnorel.powertrack.BizObjects.TransGPS;
import com.alnorel.powertrack.BizObjects.TransMemo;
import com.alnorel.powertrack.BizObjects.TransferData;
import com.alnorel.powertrack.BizObjects.TypeData;
import com.alnorel.powertrack.BizObjects.TypeRecord;
import com.alnorel.powertrack.DbObjects.DbConduit;
import com.alnorel.powertrack.DbObjects.DbSecurity;
import com.alnorel.powertrack.DbObjects.DbSystems;
import com.alnorel.powertrack.DbObjects.DbTagSelect;
import com.alnorel.powertrack.DbObjects.DbTransAttach;
import com.alnorel.powertrack.DbObjects.DbTransGps;
import com.alnorel.powertrack.DbObjects.DbTransMemo;
import com.alnorel.powertrack.DbObjects.DbTransfer;
import com.alnorel.powertrack.DbObjects.DbTypes;
import com.alnorel.powertrack.DbObjects.DbTypesButtons;
import com.alnorel.powertrack.Utility.Controls.NumberPicker;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;
import com.alnorel.powertrack.Utility.DeviceInterface.Sound;
import com.alnorel.powertrack.Utility.PTSecurity;
import com.alnorel.powertrack.Utility.PT_RoundedTime;
import com.alnorel.powertrack.Utility.ServerCommunications;
import com.alnorel.powertrack.Utility.SynchSupport;
import com.alnorel.powertrack.Utility.TimeSupport;
import com.alnorel.powertrack.Views.ButtonRowView;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import java.io.StringReader;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as its own LocationListener, so provider fixes land in the _lastLocation, _lastGPSDateTime
 * and _lastGPSAccuracy fields that every posted record copies into a TransGPS row. It is also the
 * EMDK manager, status and data listener, so a hardware scanner can push a barcode into whichever
 * button row's edit box has focus. Most state lives either in these fields or in PTSingleton,
 * which the other screens started from here also read and write.
 */
public class ButtonActivity extends BaseActivity implements
        LocationListener, EMDKManager.EMDKListener, Scanner.StatusListener, Scanner.DataListener {
    private static final String TAG = "ButtonActivity";
    private static final String TAGG = "DDDDDDDDDDDDDDDDD ";
    Button mDetailsButton;
    Button _ampm;
    NumberPicker _hours;
    NumberPicker _minutes;
    CheckBox _cbDate;
    /**
     * Visible only when currentSystem.UseAutoPost is 1. While it is checked, runAutoPost posts as
     * soon as every required row holds a value. addFooter reassigns it each time a footer is
     * built, and initPerType always resets it to unchecked, so switching types turns auto-post
     * off.
     */
    public CheckBox _cbAutoPost;
    CheckBox _cbTime;
    Button _btnDate;
    ViewGroup _viewFooter;
    private Button _btnPost;
    private Button _btnCommunications;
    private Button _btnNotes;
    private Button _btnMenu;
    private Button _btnPostData;

    Button _btnType;
    Button _btnRemaining;
    ScrollView _scrollView;

    private ImageView _btnImages;
    private ImageView mButtonGallery;
    private TextView _textImages;

    TableLayout _tblButtons;

    TextView _textTimeIn;
    TextView _textTimeOut;
    TextView _textTimeTotal;
    TextView _textTimeAllocated;

    /**
     * Created once in onCreate. The timer's first run is aligned to the next whole minute and then
     * repeats every 60 s. Both onBackPressed and onDestroy cancel it, and cancelling a
     * java.util.Timer twice has no further effect.
     */
    private checkForUpdates _checker;
    private Timer _timerUpdates;
    /**
     * Localized AM/PM labels. The _ampm button text is compared against am with equals in
     * postTransaction and in the signature path, so the button must only show one of these two
     * strings for the 12-hour to 24-hour conversion to pick the right half of the day.
     */
    private String am;
    private String pm;
    /**
     * Block size for loadDbChanges. The gap between the server's change level and the local
     * LastChange is fetched in ceil(gap / REC_COUNT) requests, each covering one block of change
     * ids.
     */
    private final int REC_COUNT = 500;
    private int _transError = 0;
    /**
     * Keeps the configuration-changed dialog to a single instance while further code-0 messages
     * arrive. It is cleared only when the user presses OK.
     */
    private boolean _dlgChangeShowing = false;
    /**
     * Created on the UI thread in onCreate. startTransfer can run on the timer thread or inside
     * SynchPost's background work, and it posts its "Transmit Started" toast through this handler
     * so the toast is shown on the main thread.
     */
    private Handler handlerToast;

    /**
     * Location state shared by the listener callbacks and postTransaction. _lastLocation holds
     * "lat, lon" or an empty string. _lastGPSAccuracy holds meters as text, and "-1.0" marks that
     * there is no usable fix. _lastGPSDateTime holds the fix time, or the time the fix was reset.
     */
    private LocationManager _locationManager;
    private Date _lastGPSDateTime;
    private String _lastGPSAccuracy;
    private String _lastLocation;

    /**
     * Tag-list rows captured by startTaglistTransfer just before the upload.
     * UpdateTagListPostStatus deletes or marks these rows once the server reply contains OK, and
     * then empties the list.
     */
    private ArrayList<TagSelect> _arrayTagList = new ArrayList<TagSelect>();

    /**
     * The transaction date chosen in the footer. postTransaction assigns this same Date object to
     * StartTime and sets its hours and minutes there, so those changes also show up in _lastDate
     * until it is replaced again.
     */
    public Date _lastDate = new Date();
    /**
     * Time-allocation figures in hours for the employee shown in the footer. calcTimeAllocation
     * fills them. The Remaining button, the details popup and the over-allocation check on Post
     * read them.
     */
    private TimeAllocation _taData = new TimeAllocation();

    /**
     * Counts timer ticks. Every fifth tick resets it and calls onProviderEnabled(null), which
     * retries location setup while no LocationManager is held.
     */
    private int _ctrGpsTimer = 0;

    /**
     * Row views for the current type. addButtons writes them by index, so a type can have at most
     * nine visible buttons. Only the first _btnCount entries belong to the current type; entries
     * left over from a type with more rows stay in the array but no loop bounded by _btnCount
     * reaches them.
     */
    public ButtonRowView[] _buttons = new ButtonRowView[9];
    public int _btnCount = 0;
    /**
     * Row index that receives ZXing scan results and the Post button's LoadCurrent call. It is -1
     * until the type dialog, buttonUpdated or the first-empty handler sets it.
     */
    public int activeButton = -1;
    /**
     * Counts server-unavailable messages for the life of the activity. Only the first three show a
     * toast, so a server that stays down does not toast every minute.
     */
    private int _connectCheck = 0;
    /**
     * Server change level last read by checkForDbChanges. loadDbChanges compares it with the local
     * LastChange to work out how many blocks to request.
     */
    private int _serverChangeId;

    private static boolean isMeruelo;

    /**
     * Memo text from the notes dialog. It is saved as a TransMemo with every record of the next
     * post, checked when MandatoryMemo is 1 and by processDrillScanMDB, then reset to empty after
     * each post.
     */
    private String _notesString = "";

    /**
     * Set in onStop and consumed in onResume, so allocation totals are recomputed each time the
     * screen comes back from another activity.
     */
    private static boolean isGoOtherActivity;

    /**
     * Employee for whom an ordering overlap has already been counted. While it differs from the
     * employee being checked, an out-before-in or overlapping pair counts as an overlap and stores
     * that employee here. After that, later passes for the same employee ignore ordering problems.
     * It is cleared when an allocation footer is built and when the details button is pressed.
     */
    String _lastAllocationEmp = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.button_list);

        _transError = 0;
        isOutSideofPowerTrack = false;
        isGoOtherActivity = false;
        am = getResources().getString(R.string.am);
        pm = getResources().getString(R.string.pm);
        DbTransfer trans = new DbTransfer(getApplicationContext());
        // Runs before updatePostCount, whose error-count query is the first count query this
        // screen makes.
        trans.createErrorColumnIfNotExists();
        handlerToast = new Handler();

        // View Data in the post-data dialog sets this to false before opening TransViewActivity,
        // and the data menu items set it back to true.
        PTSingleton.getInstance().TransNoType = true;

        _scrollView = (ScrollView) findViewById(R.id.scrollView1);
        _tblButtons = (TableLayout) findViewById(R.id.tableButtons);

        // Set up Top buttons.
        initTypeButton();
        initCommsButton();
        initMenuButton();
        // Must precede updatePostCount below, which writes the queue counts onto _btnPostData.
        initPostDataButton();

        // Load the first type available to the user.
        loadDefaultType();

        if (PTSingleton.getInstance().currentType == null) {
            Toast.makeText(getBaseContext(), "The user has no Types configured.",
                    Toast.LENGTH_LONG).show();
            _btnMenu.setEnabled(false);
            _btnType.setEnabled(false);
        } else {
            // Relies on the footer that loadDefaultType already built. initPerType only sets the
            // state of the controls addFooter found.
            initPerType();
            updatePostCount();
            _btnMenu.setEnabled(true);
            _btnType.setEnabled(true);
        }

        // Set up updates timer, aligned to the start of the next minute.
        if (_checker == null) {
            _checker = new checkForUpdates();
            _timerUpdates = new Timer();
            Date date = new Date();
            // The first run waits until the next whole minute, for example (60 - 42) * 1000 =
            // 18000 ms when started at second 42, and later runs follow every 60000 ms.
            // Date.getSeconds is in the range 0 to 61, so the delay is never negative.
            _timerUpdates.scheduleAtFixedRate(_checker, (60 - date.getSeconds()) * 1000, 60000);
        }

        if (PTSingleton.getInstance().useLocationServices()) {
            try {
                _locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (_locationManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Both fine and coarse permission must be missing to take this path. The
                        // thrown exception is caught below, which gives the no-fix values and an
                        // error toast.
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestRequiredPermissions();
                            // No location until it is granted (onResume asks again); the rest of the setup still runs
                            throw new SecurityException("Location permission not granted");
                        }
                    }
                    // The passive provider's cached fix is only a fallback when the network
                    // provider has none.
                    Location lastProviderNet = _locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (lastProviderNet == null) {
                        lastProviderNet = _locationManager
                                .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }
                    Location lastProviderGPS = _locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    // Figure out what to use as initial location, if you can use either...
                    Location tempLocation = null;
                    if (lastProviderNet == null && lastProviderGPS != null) {
                        tempLocation = lastProviderGPS;
                    } else if (lastProviderGPS == null && lastProviderNet != null) {
                        tempLocation = lastProviderNet;
                    } else if (lastProviderNet != null && lastProviderGPS != null) {
                        // Has the time changed and accuracy increased?
                        long timeDev = lastProviderNet.getTime() - lastProviderGPS.getTime();
                        float accuDev = lastProviderNet.getAccuracy()
                                - lastProviderGPS.getAccuracy();
                        if (timeDev > 0 && accuDev < 0) {
                            tempLocation = lastProviderNet;
                        } else {
                            // The GPS fix is at least as new and at least as accurate, because a
                            // smaller accuracy value means a tighter radius.
                            if (timeDev <= 0 && accuDev >= 0) {
                                tempLocation = lastProviderGPS;
                            } else {
                                // The network fix is newer but less accurate, and it is still
                                // taken when its radius is 50 m or less.
                                if (timeDev > 0 && lastProviderNet.getAccuracy() <= 50.0) {
                                    tempLocation = lastProviderNet;
                                } else {
                                    if (timeDev <= 0 && lastProviderGPS.getAccuracy() <= 50.0) {
                                        tempLocation = lastProviderGPS;
                                    } else {
                                        // Neither fix is within 50 m, so whichever is more recent
                                        // wins.
                                        if (timeDev <= 0) {
                                            tempLocation = lastProviderGPS;
                                        } else {
                                            tempLocation = lastProviderNet;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A cached fix is only used while the network or GPS provider is enabled.
                    // Otherwise the fields get the no-fix values (empty location, now, "-1.0")
                    // that postTransaction stores and that the Post button's isMDB() check
                    // rejects.
                    if (tempLocation != null
                        && (_locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER) || _locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                        _lastLocation = tempLocation.getLatitude() + ", "
                                + tempLocation.getLongitude();
                        _lastGPSDateTime = new Date(tempLocation.getTime());
                        _lastGPSAccuracy = Float.toString(tempLocation.getAccuracy());
                    } else {
                        _lastLocation = "";
                        _lastGPSDateTime = new Date();
                        _lastGPSAccuracy = "-1.0";
                        Toast.makeText(getBaseContext(),
                                getResources().getString(R.string.location_providers_unavailable),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    _lastLocation = "";
                    _lastGPSDateTime = new Date();
                    _lastGPSAccuracy = "-1.0";
                    Toast.makeText(getBaseContext(),
                            getResources().getString(R.string.location_services_unavailable),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                _lastLocation = "";
                _lastGPSDateTime = new Date();
                _lastGPSAccuracy = "-1.0";
                Toast.makeText(getBaseContext(),
                        getResources().getString(R.string.location_services_error),
                        Toast.LENGTH_SHORT).show();
            }
        }

        // Barcoding is turned off when no app answers the ZXing scan intent. ZXing results come
        // back through onActivityResult with request code 0.
        if (!PTSingleton.isIntentAvailable(getBaseContext(), Constants.ZXING_SCAN_INTENT)) {
            PTSingleton.getInstance().useBarcoding = false;
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Log.d(TAG, "onCreate: "+TAGG + Build.HARDWARE+" "+Build.DEVICE+" "+Build.MANUFACTURER+" "+Build.BRAND);
        // Only devices whose manufacturer or brand contains this literal request the EMDK manager.
        // When the request succeeds, onOpened is called later and sets up the hardware scanner.
        if (Build.MANUFACTURER.contains("Zebra1") || Build.BRAND.contains("Zebra1")) {
            EMDKResults results = EMDKManager.getEMDKManager(getApplicationContext(),this);
            if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
                Log.d(TAG, "onCreate: " + TAGG + "EMDKManager Request Failed");
            }
        }

        // Cached in a static field for the allocation popup, where it decides what the phase
        // column shows for TimeLogic 6 rows.
        isMeruelo = trans.isMeruelo();

        final View decorView = getWindow().getDecorView();
        // Watches the visible window height to detect the soft keyboard. A shrink or growth of
        // more than 150 px between layouts counts as the keyboard opening or closing. Example: a
        // height going from 1100 to 1800 means the keyboard was hidden, and the focused row's
        // typed text is then loaded as if it had been scanned.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect windowVisibleDisplayFrame = new Rect();
            private int lastVisibleDecorViewHeight;

            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                // The first layout has nothing to compare against, so it only records the height.
                if (lastVisibleDecorViewHeight != 0) {
                    int currentFocusIndex = -1;
                    if (lastVisibleDecorViewHeight > visibleDecorViewHeight + 150) {
                        final int decorViewHeight = decorView.getHeight();
                        final int visibleBottom = windowVisibleDisplayFrame.bottom;
                    } else if (lastVisibleDecorViewHeight + 150  < visibleDecorViewHeight && getCurrentFocus() instanceof EditText) {
                        // Keyboard was hidden: commit the text typed into the focused button.
                        for (int i = 0; i < _buttons.length - 1; i++) {
                            if (_buttons[i] != null && _buttons[i]._editText != null && getCurrentFocus() == _buttons[i]._editText) {
                                currentFocusIndex = i;
                                break;
                            }
                        }
                        if (currentFocusIndex != -1) {
                            // Text needs at least two non-space characters before LoadBarcodeData
                            // is called, so a single stray character is not loaded.
                            if (_buttons[currentFocusIndex]._editText.getText() != null && _buttons[currentFocusIndex]._editText.getText().toString().trim().length() > 1) {
                                _buttons[currentFocusIndex].LoadBarcodeData(_buttons[currentFocusIndex]._editText.getText().toString().trim());
                            }
                        }
                    }
                }
                lastVisibleDecorViewHeight = visibleDecorViewHeight;
            }
        });
    }

    /**
     * Stops the update timer before finishing, so no further ticks post work for a closing screen.
     */
    @Override
    public void onBackPressed() {
        _timerUpdates.cancel();
        _timerUpdates.purge();
        this.finish();
    }

    /**
     * Sets the footer controls for currentType's TimeLogic. Time logic gets a 1 to 12 hour picker
     * with AM/PM, and other logics get 0 to 24. Durations and times start from TimeDefault or from
     * the clock. Auto-tracking locks the pickers, and the date and auto-post controls are reset
     * before default fills run. addFooter must already have built the controls for this type.
     */
    private void initPerType() {
        PTSingleton.getInstance().listImages.clear();

        if (TimeSupport.isTimeLogic(PTSingleton.getInstance().currentType.TimeLogic)) {
            _ampm.setVisibility(View.VISIBLE);
            _cbTime.setVisibility(View.VISIBLE);
            _hours.setRange(1, 12);
        } else {
            _ampm.setVisibility(View.INVISIBLE);
            _cbTime.setVisibility(View.INVISIBLE);
            _hours.setRange(0, 24);
        }

        if (TimeSupport.isTimeLogic(PTSingleton.getInstance().currentType.TimeLogic) ||
                TimeSupport.isDurationLogic(PTSingleton.getInstance().currentType.TimeLogic)) {
            _hours.setVisibility(View.VISIBLE);
            _minutes.setVisibility(View.VISIBLE);
            // A TimeInterval of zero or less falls back to 1, so the minute picker always steps by
            // at least one.
            int interval = PTSingleton.getInstance().currentType.TimeInterval > 0 ? PTSingleton.getInstance().currentType.TimeInterval : 1;
            _minutes.setInterval(interval);

            // If default time is set, set it.
            if (PTSingleton.getInstance().currentType.TimeDefault.trim().length() > 0
                    && PTSingleton.getInstance().currentType.TimeAutoTrack == 0) {
                if (TimeSupport.isDurationLogic(PTSingleton.getInstance().currentType.TimeLogic)) {
                    // For duration logic, TimeDefault holds a minute count. Example: "150" becomes
                    // 2 hours and 30 minutes.
                    final int minutes = Integer
                            .parseInt(PTSingleton.getInstance().currentType.TimeDefault.trim());
                    _hours.setCurrent(minutes / 60);
                    _minutes.setCurrent(minutes % 60);
                } else if (TimeSupport.isTimeLogic(PTSingleton.getInstance().currentType.TimeLogic)) {
                    // For time logic, TimeDefault is split on colons and spaces. Example: "8:30
                    // AM" gives ["8", "30", "AM"]. The AM/PM button takes the last piece exactly
                    // as written, so it matches am or pm only when the default uses the same text.
                    String[] pieces = PTSingleton.getInstance().currentType.TimeDefault.trim()
                            .split("[: ]");
                    if (pieces.length >= 3) {
                        _hours.setCurrent(Integer.parseInt(pieces[0]));
                        _minutes.setCurrent(Integer.parseInt(pieces[1]));
                        _ampm.setText(pieces[pieces.length - 1]);
                    }
                }
            } else { // If no default time is set, load current time.
                // Converts the clock to 12-hour form. Hour 0 shows as 12 AM, 12 shows as 12 PM and
                // 15 shows as 3 PM.
                Date date = new Date();
                if (date.getHours() <= 11) {
                    _hours.setCurrent((date.getHours() == 0 ? 12 : date.getHours()));
                    _ampm.setText(am);
                } else {
                    _hours.setCurrent((date.getHours() == 12 ? 12 : date.getHours() - 12));
                    _ampm.setText(pm);
                }
                _minutes.setCurrent(date.getMinutes());
            }

            // If Auto-tracking, set CB and disable time controls.
            if (PTSingleton.getInstance().currentType.TimeAutoTrack == 1) {
                _hours.setEnabled(false);
                _minutes.setEnabled(false);
                _ampm.setEnabled(false);
                _cbTime.setEnabled(false);
                _cbTime.setChecked(true);
            } else if (PTSingleton.getInstance().currentType.TimeDefault.trim().length() == 0) {
                _cbTime.setEnabled(true);
                _cbTime.setChecked(true);
            }
        } else {
            _hours.setVisibility(View.INVISIBLE);
            _minutes.setVisibility(View.INVISIBLE);
        }

        // The date box is enabled and checked first, then disabled again while the time checkbox
        // is checked, because following the clock also implies today's date.
        _cbDate.setEnabled(true);
        _btnDate.setEnabled(true);
        _cbDate.setChecked(true);
        if (_cbTime.isChecked()) {
            _cbDate.setEnabled(false);
            _btnDate.setEnabled(false);
        }

        if (PTSingleton.getInstance().currentSystem.UseAutoPost == 1) {
            _cbAutoPost.setVisibility(View.VISIBLE);
            _cbAutoPost.setChecked(false);
        } else {
            _cbAutoPost.setVisibility(View.INVISIBLE);
            _cbAutoPost.setChecked(false);
        }
        // Runs after the controls are set, because default fills can call RunTimeAllocation, which
        // reads the allocation fields of this footer.
        runDefaultFill();
    }

    /**
     * Reads the visible buttons of typeID into ButtonData, numbering btnIndex by cursor position
     * and attaching each button's conduit header and field configuration. It also sets _btnCount,
     * which bounds every loop over _buttons. An empty cursor gives a zero-length array and
     * _btnCount 0.
     */
    private ButtonData[] getButtons(int typeID) {
        DbTypesButtons dbTypesBtns = new DbTypesButtons(getBaseContext());
        Cursor cursor = dbTypesBtns.GetVisibleButtons(typeID);

        int count = cursor.getCount();
        ButtonData[] btnData = new ButtonData[count];

        if (cursor.moveToFirst()) {
            for (int ndx = 0; ndx < count; ndx++) {
                btnData[ndx] = DbTypesButtons.GetButtonDataFromDb(cursor);
                btnData[ndx].btnIndex = ndx;

                // Load Conduit Data per Button (For Field Level Conduits)
                DbConduit dbConduit = new DbConduit(getBaseContext());
                btnData[ndx].cdtHeader = dbConduit.getConduitHeader(btnData[ndx].ConduitID);
                btnData[ndx].cdtFields = dbConduit.getConduitConfig(btnData[ndx].ConduitID);

                // Stops early if the cursor has fewer rows than getCount reported, so no entry
                // reads past the last row.
                if (!cursor.moveToNext()) break;
            }
        }

        _btnCount = count;
        cursor.close();
        return btnData;
    }

    /**
     * removeAllViews also removes the previous footer, so addFooter must follow to put the time
     * and post controls back. Rows are added in index order, which keeps table child i matched to
     * _buttons[i] for scrollToPosition.
     */
    private void addButtons(ButtonData[] buttons) {
        _tblButtons.removeAllViews();

        for (int i = 0; i < buttons.length; i++) {
            _buttons[i] = new ButtonRowView(this, buttons[i]);
            _tblButtons.addView(_buttons[i].getView());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isOutSideofPowerTrack is false while this screen is visible. startTransfer's offline
        // branch only shows its automatic no-internet toast while this flag is false.
        isOutSideofPowerTrack = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        isOutSideofPowerTrack = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks the app as in the background for startTransfer's toast rule, and flags onResume to
        // recompute allocation when the screen returns.
        isOutSideofPowerTrack = true;
        isGoOtherActivity = true;
    }

    /**
     * Inflates the allocation footer when currentType uses time allocation and the plain footer
     * otherwise. It then re-finds every footer control, so the fields point into the new view.
     * initPerType must run afterwards to set their state.
     */
    private void addFooter() {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        if (TimeSupport.isTimeAllocation(PTSingleton.getInstance().currentType.TimeLogic)) {
            _viewFooter = (ViewGroup) inflater.inflate(R.layout.button_footer_time_allocation, null);
            initTimeAllocation();
        } else {
            _viewFooter = (ViewGroup) inflater.inflate(R.layout.button_footer, null);
        }
        initNotesButton();
        initPostButton();
        initDateButton();
        initTimeControls();
        initImagesButton();

        _cbAutoPost = (CheckBox) _viewFooter.findViewById(R.id.cbAutoPost);

        _tblButtons.addView(_viewFooter);
    }

    /**
     * Finds the allocation labels in the new footer and resets them with _taData.allocatedTime to
     * zero. The Remaining button starts disabled until calcTimeAllocation finds a positive
     * remainder.
     */
    private void initTimeAllocation() {
        _textTimeIn = (TextView) _viewFooter.findViewById(R.id.textTimeIn);
        _textTimeOut = (TextView) _viewFooter.findViewById(R.id.textTimeOut);
        _textTimeTotal = (TextView) _viewFooter.findViewById(R.id.textTimeTotal);
        _textTimeAllocated = (TextView) _viewFooter.findViewById(R.id.textTimeAllocated);
        _btnRemaining = (Button) _viewFooter.findViewById(R.id.btnTimeRemaining);
        mDetailsButton = (Button) _viewFooter.findViewById(R.id.detailsButton);

        _textTimeIn.setText("In: N/A");
        _textTimeOut.setText("Out: N/A");
        _textTimeTotal.setText("Total: 0.0 hrs");
        _textTimeAllocated.setText("Allocated: 0.0 hrs");
        _taData.allocatedTime = 0.0f;
        _btnRemaining.setText("Remaining: 0.0 hrs");
        _btnRemaining.setEnabled(false);

        _lastAllocationEmp = "";

        // To handle a click on _btnRemaining
        // and set up the hours/minutes overwriting what is there with the remaining time.
        _btnRemaining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Splits hours into pickers. Example: a remainder of 2.75 gives 2 hours, and 0.75
                // * 60 = 45 minutes.
                _hours.setCurrent((int) Math.floor(_taData.remainingTime));
                float rem_min_test = _taData.remainingTime
                        - (float) Math.floor(_taData.remainingTime);
                rem_min_test = rem_min_test * 60.0f;
                _minutes.setCurrent(Math.round(rem_min_test));
            }
        });

        // Rebuilds the allocation popup from the database. It shows the employee's name and id,
        // totals, sorted clock records, an error line for a missing clock-in or a clock-in/out
        // mismatch or overlap, and one block per transaction type with its jobs and durations. The
        // type query's date window depends on the site flag and on how the clock-ins and
        // clock-outs line up.
        mDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared so the calcTimeAllocation call below and the checks in this handler
                // count an ordering overlap again for this employee.
                _lastAllocationEmp = "";
                Logger.Write("Details...abc/sam:", this.toString(), Logger.LogType.COMM_STATUS);
                // Refreshes _taData first, because the totals shown in the popup are read from it.
                calcTimeAllocation(_taData.employee); // Check for overlap...
                DbTransfer dbTransfer = new DbTransfer(getBaseContext());
                String EmployeeID = _taData.employee;
                // Midnight of the chosen date, built from the Date fields. It is the start of the
                // clock-in search.
                Date tempDate = new Date(_lastDate.getYear(), _lastDate.getMonth(), _lastDate.getDate(), 0, 0, 0);
                final ArrayList<Date> datesIn = dbTransfer.GetEmployeeClockIns(ButtonActivity.this, EmployeeID, tempDate);
                ButtonRowRetval employeeValue = _buttons[PTSingleton.getInstance().currentType.EmployeeButton - 1].getValue(false);
                final Dialog allocationDetailsPopup = new Dialog(ButtonActivity.this);
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.allocation_detail, null);
                allocationDetailsPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                allocationDetailsPopup.setContentView(view);
                allocationDetailsPopup.setCancelable(true);
                TextView errorView = (TextView) allocationDetailsPopup.findViewById(R.id.errorMessage);

                allocationDetailsPopup.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        allocationDetailsPopup.dismiss();
                    }
                });
                String errorMessage;
                // With no employee value in the employee row, the popup only shows the no-employee
                // message.
                if (employeeValue.DataString.length() > 0) {
                    ArrayList<TypeRecord> typesArray;
                    ArrayList<Date> datesOut;
                    boolean OverLap = false;
                    Date endDate = null;
                    // When the site flag is false, types are listed for the whole day starting at
                    // tempDate.
                    if (!dbTransfer.isMeruelo()) {
                        typesArray = dbTransfer.GetTypesNameForAllocation("TransType, TimeLogic, TypeID", EmployeeID, tempDate, null, true, true, 24);
                    } else if (datesIn.size() == 0) {
                        typesArray = dbTransfer.GetTypesNameForAllocation("TransType, TimeLogic, TypeID", EmployeeID, tempDate, null, true, false, 24);
                    } else {
                        datesOut = dbTransfer.GetEmployeeClockOuts(ButtonActivity.this, EmployeeID, datesIn.get(0));
                        // Clock-in without any clock-out: the window starts at the first clock-in
                        // and passes 18 as the last argument instead of 24.
                        if (datesOut.size() == 0) {
                            tempDate = datesIn.get(0);
                            typesArray = dbTransfer.GetTypesNameForAllocation("TransType, TimeLogic, TypeID", EmployeeID, tempDate, null, true, true, 18);
                        } else {
                            tempDate = datesIn.get(0);
                            // A different number of clock-ins and clock-outs is always an overlap.
                            // _lastAllocationEmp is only updated when either list has more than
                            // one entry.
                            if (datesIn.size() != datesOut.size()) {
                                OverLap = true;
                                if (!EmployeeID.equalsIgnoreCase(_lastAllocationEmp) && (datesIn.size() > 1 || datesOut.size() > 1)) {
                                    _lastAllocationEmp = EmployeeID;
                                }
                            }
                            if (!OverLap) {
                                // An overlap only counts here when not yet recorded for this employee.
                                for (int index = 0; index < datesIn.size(); index++) {
                                    int compareResult = datesIn.get(index).compareTo(datesOut.get(index));
                                    if (compareResult > 0) {
                                        if (!EmployeeID.equalsIgnoreCase(_lastAllocationEmp) && datesIn.size() > 1) {
                                            OverLap = true;
                                            _lastAllocationEmp = EmployeeID;
                                        }
                                        break;
                                    } else if ((index > 0 && datesOut.get(index - 1).compareTo(datesIn.get(index)) > 0)) {
                                        if (!EmployeeID.equalsIgnoreCase(_lastAllocationEmp) && datesIn.size() > 1) {
                                            OverLap = true;
                                            _lastAllocationEmp = EmployeeID;
                                        }
                                        break;
                                    }
                                }
                            }
                            if (!OverLap) {
                                // Clean pairs: the job window runs from the first clock-in to the
                                // last clock-out.
                                endDate = datesOut.get(datesOut.size() - 1);
                                typesArray = dbTransfer.GetTypesNameForAllocation("TransType, TimeLogic, TypeID", EmployeeID, datesIn.get(0), endDate, true, true, 24);
                            } else {
                                endDate = new Date();
                                // With an overlap, the job window ends 64800000 ms (18 hours)
                                // after the first clock-in, while the type query gets no end date.
                                endDate.setTime(datesIn.get(0).getTime() + 64800000);
                                typesArray = dbTransfer.GetTypesNameForAllocation("TransType, TimeLogic, TypeID", EmployeeID, new Date(datesIn.get(0).getTime()), null, true, true, 24);
                            }
                        }
                    }
                    ((TextView) allocationDetailsPopup.findViewById(R.id.employee_name))
                            .setText(employeeValue.DisplayString);
                    ((TextView) allocationDetailsPopup.findViewById(R.id.employee_id))
                            .setText(employeeValue.DataString);
                    ((TextView) allocationDetailsPopup.findViewById(R.id.totalTime)).setText("Total Time " + getTimeFormatted(_taData.totalTime));
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    ((TextView) allocationDetailsPopup.findViewById(R.id.allocatedTime)).setText("Allocated: " + getTimeFormatted(_taData.allocatedTime));
                    ((TextView) allocationDetailsPopup.findViewById(R.id.remainingTime)).setText("Remaining: " + getTimeFormatted(_taData.remainingTime));
                    if (datesIn != null && datesIn.size() > 0) {
                        // The clock-out list is refetched here, because the branches above only
                        // filled it for some paths.
                        datesOut = dbTransfer.GetEmployeeClockOuts(ButtonActivity.this, EmployeeID, datesIn.get(0));
                        ArrayList<Record> list = dbTransfer.GetEmployeeSortedRecords(ButtonActivity.this, EmployeeID, datesIn.get(0));
                        if (list != null) {
                            for (Record record : list) {
                                if (inflater != null && record != null) {
                                    View viewRecord = inflater.inflate(R.layout.allocation_detail_record_row, null);
                                    ((TextView) viewRecord.findViewById(R.id.recordName)).setText(record.recordName + ": ");
                                    ((TextView) viewRecord.findViewById(R.id.recordTime)).setText(DateFormat.format("MM/dd/yyyy hh:mm aa", record.recordTime));
                                    // Each sorted record becomes one row with its name and time,
                                    // appended to the popup's records list.
                                    LinearLayout linearLayout = (LinearLayout) allocationDetailsPopup.findViewById(R.id.recordsLayout);
                                    linearLayout.addView(viewRecord);
                                }
                            }
                        }
                        // Recomputed for the error line. Here an ordering overlap always counts,
                        // whatever _lastAllocationEmp holds.
                        OverLap = false;
                        if (datesIn.size() != datesOut.size()) {
                            OverLap = true;
                            if (!EmployeeID.equalsIgnoreCase(_lastAllocationEmp) && (datesIn.size() > 1 || datesOut.size() > 1)) {
                                _lastAllocationEmp = EmployeeID;
                            }
                        }
                        if (!OverLap) {
                            for (int index = 0; index < datesIn.size(); index++) {
                                int compareResult = datesIn.get(index).compareTo(datesOut.get(index));
                                if (compareResult > 0) {
                                    OverLap = true;
                                    _lastAllocationEmp = EmployeeID;
                                    break;
                                } else if ((index > 0 && datesOut.get(index - 1).compareTo(datesIn.get(index)) > 0)) {
                                    OverLap = true;
                                    _lastAllocationEmp = EmployeeID;
                                    break;
                                }
                            }
                        }
                        // A count mismatch shows both counts, an ordering overlap shows the
                        // overlap text, and clean pairs leave the message empty so the error view
                        // is hidden.
                        if (OverLap && datesIn.size() != datesOut.size())
                            errorMessage = getResources().getString(R.string.clock_in_clock_out_mismatch, datesIn.size(), datesOut.size());
                        else if (OverLap)
                            errorMessage = getResources().getString(R.string.clock_in_clock_out_overlap);
                        else
                            errorMessage = "";
                    } else {
                        errorMessage = getResources().getString(R.string.missing_clockin);
                    }
                    if (typesArray != null && typesArray.size() > 0) {
                        for (TypeRecord record : typesArray) {
                            if (inflater != null && record != null) {
                                View viewRecord = inflater.inflate(R.layout.allocation_list_row, null);
                                ((TextView) viewRecord.findViewById(R.id.typeName)).setText(record.typeName);
                                LinearLayout layout = (LinearLayout) viewRecord.findViewById(R.id.jobsListLayout);
                                ((LinearLayout) allocationDetailsPopup.findViewById(R.id.allocationsListLayout)).addView(viewRecord);
                                // Jobs are fetched per type with the window chosen above. tempDate
                                // and endDate stay as set by the branch that ran, and endDate is
                                // null in the whole-day and no-clock-out branches.
                                ArrayList<JobData> jobsForType = dbTransfer.GetJobDataAllocation(EmployeeID, tempDate, endDate, record.timeLogic, record.typeID);
                                if (jobsForType != null && jobsForType.size() > 0) {
                                    for (JobData jobData : jobsForType) {
                                        View jobFrame = inflater.inflate(R.layout.jobs_detail_row, null);
                                        TextView jobId = ((TextView) jobFrame.findViewById(R.id.jobValue));
                                        jobId.setText(jobData.jobDisplayValue);
                                        // TimeLogic 6 rows hide the job column.
                                        jobId.setVisibility(record.timeLogic == 6 ? View.GONE : View.VISIBLE);
                                        TextView phaseId = ((TextView) jobFrame.findViewById(R.id.phaseValue));
                                        // For TimeLogic 6, the phase column shows the job's
                                        // StartTime only when the static site flag is set. Other
                                        // logics show phaseDisplayValue. An empty phase hides the
                                        // column.
                                        String phase = record.timeLogic == 6 ? (isMeruelo ? jobData.StartTime : "") : (jobData.phaseDisplayValue != null ? jobData.phaseDisplayValue : "");
                                        phaseId.setText(phase);
                                        phaseId.setVisibility(phase.equals("") ? View.GONE : View.VISIBLE);
                                        ((TextView) jobFrame.findViewById(R.id.jobTime)).setText(getTimeFormatted(jobData.duration));
                                        layout.addView(jobFrame);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    errorMessage = getResources().getString(R.string.no_employee_selected);
                }
                errorView.setText(errorMessage);
                errorView.setVisibility(errorMessage.length() != 0 ? View.VISIBLE : View.GONE);

                allocationDetailsPopup.show();
                final LinearLayout scrollLayout = (LinearLayout) allocationDetailsPopup.findViewById(R.id.scrollLayout);
                final ScrollView scrollView = (ScrollView) allocationDetailsPopup.findViewById(R.id.scrollView);
                // Posted to the message queue so it runs after the shown dialog has been measured.
                // Only content taller than its scroll view gets the extra top and bottom margins.
                new Handler().post(new Runnable() {
                    public void run() {
                        if (scrollView.getMeasuredHeight() < scrollLayout.getMeasuredHeight()) {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollLayout.getLayoutParams();
                            params.setMargins(0, 150, 0, 50);
                            scrollLayout.setLayoutParams(params);
                        }
                    }
                });
            }
        });
    }

    /**
     * Refreshes the allocation footer for one employee. A null or blank value hides the labels and
     * zeroes the totals. Otherwise it queries hours already allocated for the chosen day, then
     * sums the clock-in/out pairs minus lunch into total and remaining. Missing clock-outs,
     * mismatched counts and overlapping pairs show "??" and zero totals instead of a sum.
     */
    public void calcTimeAllocation(String _EmployeeValue) {
        if (_EmployeeValue == null) {
            // A plain footer has no allocation labels, so a null value returns here without
            // touching them.
            if (_textTimeIn == null)
                return;
            _textTimeIn.setVisibility(View.INVISIBLE);
            _textTimeOut.setVisibility(View.INVISIBLE);
            _textTimeTotal.setVisibility(View.INVISIBLE);
            _textTimeAllocated.setVisibility(View.INVISIBLE);
            _btnRemaining.setVisibility(View.INVISIBLE);
            mDetailsButton.setVisibility(View.INVISIBLE);

            _taData.remainingTime = 0.0f;
            _taData.totalTime = 0.0f;

            return;
        }

        if (_EmployeeValue.trim().length() == 0) {
            _textTimeIn.setVisibility(View.INVISIBLE);
            _textTimeOut.setVisibility(View.INVISIBLE);
            _textTimeTotal.setVisibility(View.INVISIBLE);
            _textTimeAllocated.setVisibility(View.INVISIBLE);
            _btnRemaining.setVisibility(View.INVISIBLE);
            mDetailsButton.setVisibility(View.INVISIBLE);

            _taData.remainingTime = 0.0f;
            _taData.totalTime = 0.0f;

            return;
        }

        _textTimeIn.setVisibility(View.VISIBLE);
        _textTimeOut.setVisibility(View.VISIBLE);
        _textTimeTotal.setVisibility(View.VISIBLE);
        _textTimeAllocated.setVisibility(View.VISIBLE);
        _btnRemaining.setVisibility(View.VISIBLE);
        mDetailsButton.setVisibility(View.VISIBLE);

        float allocated = 0.0f;
        float duration = 0.0f;
        // The stored employee and row index let checkTimeAllocation and onResume repeat this
        // calculation later.
        _taData.employee = _EmployeeValue;
        _taData.employee_button = PTSingleton.getInstance().currentType.EmployeeButton - 1;

        // Get Allocation Data
        DbTransfer db = new DbTransfer(getBaseContext());
        Date tempDate = new Date(_lastDate.getYear(), _lastDate.getMonth(), _lastDate.getDate(), 0, 0, 0);
        final ArrayList<Date> datesIn = db.GetEmployeeClockIns(this, _EmployeeValue, tempDate);
        boolean OverLap = false;
        // When the site flag is false, allocation is summed over the whole chosen day.
        if (!db.isMeruelo()) {
            allocated = db.GetTimeAllocated(_EmployeeValue, tempDate, null, true, 24);
            _textTimeAllocated.setText("Allocated: " + getTimeFormatted(allocated));
            _taData.allocatedTime = allocated;
        } else if (datesIn.size() == 0) {
            allocated = db.GetTimeAllocated(_EmployeeValue, tempDate, null, false, 24);
            _textTimeAllocated.setText("Allocated: " + getTimeFormatted(allocated));
            _taData.allocatedTime = allocated;
        } else {
            ArrayList<Date> datesOut = db.GetEmployeeClockOuts(this, _EmployeeValue, datesIn.get(0));
            if (datesOut.size() == 0) {
                // Clock-in without clock-out: allocation is counted from the first clock-in,
                // passing 18 instead of 24 as the last argument.
                allocated = db.GetTimeAllocated(_EmployeeValue, datesIn.get(0), null, true, 18);
                _textTimeAllocated.setText("Allocated: " + getTimeFormatted(allocated));
                _taData.allocatedTime = allocated;
            } else {
                if (datesIn.size() != datesOut.size()) {
                    OverLap = true;
                    if (!_EmployeeValue.equalsIgnoreCase(_lastAllocationEmp) && (datesIn.size() > 1 || datesOut.size() > 1)) {
                        _lastAllocationEmp = _EmployeeValue;
                    }
                }
                if (!OverLap) {
                    // An overlap only counts here when not yet recorded for this employee.
                    for (int index = 0; index < datesIn.size(); index++) {
                        int compareResult = datesIn.get(index).compareTo(datesOut.get(index));
                        if (compareResult > 0) {
                            if (!_EmployeeValue.equalsIgnoreCase(_lastAllocationEmp) && datesIn.size() > 1) {
                                OverLap = true;
                                _lastAllocationEmp = _EmployeeValue;
                            }
                            break;
                        } else if ((index > 0 && datesOut.get(index - 1).compareTo(datesIn.get(index)) > 0)) {
                            if (!_EmployeeValue.equalsIgnoreCase(_lastAllocationEmp) && datesIn.size() > 1) {
                                OverLap = true;
                                _lastAllocationEmp = _EmployeeValue;
                            }
                            break;
                        }
                    }
                }
                if (!OverLap) {
                    // Clean pairs bound allocation by the first clock-in and the last clock-out.
                    Date endDate = datesOut.get(datesOut.size() - 1);
                    allocated = db.GetTimeAllocated(_EmployeeValue, datesIn.get(0), endDate, true, 24);
                } else {
                    Date endDate = new Date();
                    // With an overlap, the end is 64800000 ms (18 hours) after the first clock-in.
                    endDate.setTime(datesIn.get(0).getTime() + 64800000);
                    allocated = db.GetTimeAllocated(_EmployeeValue, datesIn.get(0), endDate, true, 24);
                }
                _textTimeAllocated.setText("Allocated: " + getTimeFormatted(allocated));
                _taData.allocatedTime = allocated;
            }
        }

        // Get Clock-in Data
        if (datesIn.size() == 0) {
            _textTimeIn.setText("In: ??");
            _textTimeOut.setText("Out: ??");
            _textTimeTotal.setText("Total: 0:00");
            _btnRemaining.setText("Remaining: 0:00");
            _btnRemaining.setEnabled(false);
            _taData.remainingTime = 0.0f;
            _taData.totalTime = 0.0f;
            return;
        } else {
            ArrayList<Date> datesOut = db.GetEmployeeClockOuts(this, _EmployeeValue, datesIn.get(0));
            // Clocked in but not out: the In time is shown while the totals stay zero.
            if (datesOut.size() == 0) {
                _textTimeIn.setText("In: " + DateFormat.format("hh:mm aaa", datesIn.get(0)));
                _textTimeOut.setText("Out: ??");
                _textTimeTotal.setText("Total: 0:00");
                _btnRemaining.setText("Remaining: 0:00");
                _btnRemaining.setEnabled(false);
                _taData.remainingTime = 0.0f;
                _taData.totalTime = 0.0f;
                return;
            } else {
                // This check ignores _lastAllocationEmp, so any count mismatch or ordering problem
                // blocks the total.
                OverLap = false;
                if (datesIn.size() != datesOut.size()) {
                    OverLap = true;
                }
                if (!OverLap) {
                    for (int index = 0; index < datesIn.size(); index++) {
                        int compareResult = datesIn.get(index).compareTo(datesOut.get(index));
                        if (compareResult > 0) {
                            OverLap = true;
                            break;
                        } else if ((index > 0 && datesOut.get(index - 1).compareTo(datesIn.get(index)) > 0)) {
                            OverLap = true;
                            break;
                        }
                        // Adds each pair in hours. Example: 7:00 to 11:00 and 11:30 to 15:30 give
                        // 4.0 + 4.0 = 8.0. A pair that fails the checks breaks out before it is
                        // added.
                        duration += (datesOut.get(index).getTime() - datesIn.get(index).getTime()) / 1000f / 60f / 60f;
                    }
                }
                if (!OverLap) {
                    // Lunch recorded on the clock-out type is subtracted. Example: 8.0 hours with
                    // a 30-minute lunch gives 7.5.
                    duration -= getClockOutLunch(_EmployeeValue, tempDate);
                    _textTimeIn.setText("In: " + DateFormat.format("hh:mm aaa", datesIn.get(0)));
                    _textTimeOut.setText("Out: " + DateFormat.format("hh:mm aaa", datesOut.get(datesOut.size() - 1)));
                    _textTimeTotal.setText("Total: " + getTimeFormatted(duration));
                    // Remaining is total minus allocated, so 7.5 with 6.0 allocated shows "01:30".
                    // It can go negative, and getTimeFormatted then shows a leading minus.
                    _btnRemaining.setText("Remaining: " + getTimeFormatted(duration - _taData.allocatedTime));
                    // Only a positive remainder enables the button that copies it into the
                    // pickers.
                    if (duration > _taData.allocatedTime)
                        _btnRemaining.setEnabled(true);
                    else
                        _btnRemaining.setEnabled(false);
                    _taData.remainingTime = duration - _taData.allocatedTime;
                    _taData.totalTime = duration;
                } else {
                    _textTimeIn.setText("In: " + DateFormat.format("hh:mm aaa", datesIn.get(0)));
                    _textTimeOut.setText("Out: ??");
                    _textTimeTotal.setText("Total: ??");
                    _btnRemaining.setText("Remaining: ??");
                    _btnRemaining.setEnabled(false);
                    _taData.remainingTime = 0.0f;
                    _taData.totalTime = 0.0f;
                }
            }
        }
    }

    /**
     * Formats fractional hours as hh:mm, working from the absolute value and adding the sign back.
     * Examples: 7.75 gives "07:45", -1.5 gives "-01:30", and 2.999 rounds to 60 minutes, which the
     * carry turns into "03:00".
     */
    private String getTimeFormatted(float hoursAndMinutes) {
        float asAbs = Math.abs(hoursAndMinutes);
        int hours = (int) asAbs;
        int minutes = Math.round((asAbs - hours) * 60);
        if (minutes >= 60) { // Carry rounded minutes into the hours
            hours += 1;
            minutes -= 60;
        }
        String paddedTime = String.format("%02d:%02d", hours, minutes);
        if (hoursAndMinutes < 0 && hoursAndMinutes != -0f)
            return "-" + paddedTime;
        return paddedTime;
    }

    /**
     * Finds the button captioned "Lunch" on the "Clock Out" type and returns the employee's lunch
     * value for that button divided by 60, so it can be subtracted from an hour total. A missing
     * type, button or empty cursor gives 0.
     */
    private float getClockOutLunch(String EmployeeId, Date tempDate) {
        DbTypes dbTypes = new DbTypes(getBaseContext());
        TypeData typeData = dbTypes.GetTypeDataByName("Clock Out");
        if (typeData == null) return 0.0f;
        DbTypesButtons dbButtons = new DbTypesButtons(getBaseContext());
        Cursor cursor = dbButtons.GetVisibleButtons(typeData.TypeID);
        if (cursor == null) return 0.0f;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0.0f;
        } else {
            int buttonId = -1;
            while (true) {
                // The caption match ignores case, and the first matching button wins.
                if (cursor.getString(cursor.getColumnIndex("Caption")).equalsIgnoreCase("Lunch")) {
                    buttonId = cursor.getInt(cursor.getColumnIndex("ButtonID"));
                    break;
                }
                if (!cursor.moveToNext()) break;
            }
            cursor.close();
            if (buttonId < 0) return 0.0f;
            DbTransfer dbTransfer = new DbTransfer(getBaseContext());
            return dbTransfer.GetEmployeeClockOutLunch(EmployeeId, tempDate, buttonId) / 60.0f;
        }
    }

    /**
     * Finds the pickers in the new footer and wires them. Any manual change to hours, minutes or
     * AM/PM unchecks the time checkbox, which stops the timer from overwriting the chosen time.
     * Minutes snap to the type's interval on every change.
     */
    private void initTimeControls() {
        _hours = (NumberPicker) _viewFooter.findViewById(R.id.duration_hours);
        _minutes = (NumberPicker) _viewFooter.findViewById(R.id.duration_minutes);
        _ampm = (Button) _viewFooter.findViewById(R.id.buttonAmPm);
        _cbTime = (CheckBox) _viewFooter.findViewById(R.id.cbTime);

        // Hours reinitialized on setup
        _hours.setRange(0, 24);
        _minutes.setRange(0, 59);
        _hours.setCurrent(0);
        _minutes.setCurrent(0);
        _minutes.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);

        // Perform processing when Minutes changes to correct to the interval
        _minutes.setOnChangeListener(new NumberPicker.OnChangedListener() {
            @Override
            public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                // roundToInterval snaps the picked minute to TimeInterval. Only its minutes are
                // used here; the hour is not bumped when rounding carries over.
                _minutes.setCurrent(TimeSupport.roundToInterval(newVal,
                        PTSingleton.getInstance().currentType.TimeInterval).minutes);
                _cbTime.setChecked(false);
            }
        });
        _hours.setOnChangeListener(new NumberPicker.OnChangedListener() {
            @Override
            public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                _cbTime.setChecked(false);
            }
        });

        // Set up toggle on AM/PM button
        _ampm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between the two localized strings, keeping the button text one of am or
                // pm.
                _ampm.setText(
                        _ampm.getText().toString().equals(am) ? pm : am);
                _cbTime.setChecked(false);
            }
        });

        // Set up checkbox for current-time selection
        _cbTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    _cbDate.setEnabled(true);
                    _btnDate.setEnabled(true);
                    return;
                }

                _cbDate.setEnabled(false);
                _cbDate.setChecked(true);
                _btnDate.setEnabled(false);
                Date tempDate = new Date();
                // Under isMDB(), an auto-tracked "Clock Out" with interval 1 shows a time 240000
                // ms (4 minutes) ahead of the clock.
                if (PTSingleton.isMDB()) {
                    if (PTSingleton.getInstance().currentType.TypeName.equalsIgnoreCase("Clock Out")
                            && PTSingleton.getInstance().currentType.TimeAutoTrack == 1
                            && PTSingleton.getInstance().currentType.TimeInterval == 1)
                        tempDate.setTime(tempDate.getTime() + 240000);
                }
                setTimeOnTimeSelectors(tempDate);
            }
        });
    }

    /**
     * Shows the given day on the date checkbox. The checkbox is enabled just for the text update
     * and left disabled afterwards.
     */
    private void setDateOnTimeSelectors(Date tempDate) {
        _cbDate.setEnabled(true);
        // Update date on checkbox.
        _cbDate.setText(" "
                + DateFormat.getMediumDateFormat(getBaseContext()).format(tempDate));
        _cbDate.setEnabled(false);
    }

    /**
     * Fills the 12-hour pickers from a Date, with minutes rounded to the type's interval and
     * incrementInHours applied to the hour. Examples: 0:10 shows 12 AM. If rounding carries 11:58
     * to 12:00, the result shows 12 PM. 23:58 carried shows 12 AM.
     */
    private void setTimeOnTimeSelectors(Date tempDate) {
        PT_RoundedTime timeData = TimeSupport.roundToInterval(tempDate.getMinutes(),
                PTSingleton.getInstance().currentType.TimeInterval);
        if (tempDate.getHours() <= 11) {
            int hours = (tempDate.getHours() + timeData.incrementInHours == 0 ? 12
                    : tempDate.getHours() + timeData.incrementInHours);
            _hours.setCurrent(hours);
            _ampm.setText(am);
            // Rolling past 11 into 12 crosses from AM to PM.
            if (tempDate.getHours() == 11 && hours == 12)
                _ampm.setText(pm);
        } else {
            int hours = (tempDate.getHours() + timeData.incrementInHours == 12 ? 12
                    : tempDate.getHours() + timeData.incrementInHours - 12);
            _hours.setCurrent(hours);
            _ampm.setText(pm);
            // Rolling 23 into 24 gives 24 - 12 = 12, which is midnight, so AM.
            if (tempDate.getHours() == 23 && hours == 12)
                _ampm.setText(am);
        }
        _minutes.setCurrent(timeData.minutes);
    }

    private void initCommsButton() {
        _btnCommunications = (Button) findViewById(R.id.buttonServer);
        _btnCommunications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request 9819. onActivityResult sends handler code 0 on RESULT_OK, which offers
                // to reload the type, and it refreshes the queue counts in every case.
                ButtonActivity.this.startActivityForResult(new Intent(getApplicationContext(), ServerActivity.class), 9819);
            }
        });
    }

    private void initMenuButton() {
        _btnMenu = (Button) findViewById(R.id.btnMenu);
        _btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonActivity.this.openOptionsMenu();
            }
        });
    }

    /**
     * On screens larger than LARGE, the configuration is briefly reported as LARGE so
     * super.openOptionsMenu shows the menu. The original layout value is restored right after the
     * call.
     */
    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    /**
     * Wires the date checkbox and calendar. The day captured in date is taken when the footer is
     * built and never updated afterwards. Checking the box sets _lastDate to midnight of that day.
     * The calendar sets _lastDate to any picked day. Both recompute allocation when the type uses
     * it and has an employee button.
     */
    private void initDateButton() {
        _cbDate = (CheckBox) _viewFooter.findViewById(R.id.checkBoxDate);
        final Date date = new Date();
        _cbDate.setText(" " + DateFormat.getMediumDateFormat(getBaseContext()).format(date));
        _cbDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    _cbDate.setText(" "
                            + DateFormat.getMediumDateFormat(getBaseContext()).format(date));
                    // _lastDate is set to midnight of the footer's day, not the current moment.
                    _lastDate = new Date(date.getYear(), date.getMonth(), date.getDate());
                } else return;
                // Allocation is recalculated only for allocation types with an employee button.
                // EmployeeButton is one-based, and 0 means none.
                if (!TimeSupport.isTimeAllocation(PTSingleton.getInstance().currentType.TimeLogic)) return;
                if (PTSingleton.getInstance().currentType.EmployeeButton == 0) return;
                ButtonRowRetval value = _buttons[PTSingleton.getInstance().currentType.EmployeeButton - 1].getValue(false);
                calcTimeAllocation(value.DataString);
            }
        });

        _btnDate = (Button) _viewFooter.findViewById(R.id.button_calendar);
        _btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog;
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.date_picker_layout, null);
                dialog = new Dialog(ButtonActivity.this);
                dialog.setContentView(view);
                dialog.setTitle(getResources().getString(R.string.select_date));
                dialog.setCancelable(true);
                final TextView txt = (TextView) dialog.findViewById(R.id.textDate);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        CharSequence s = DateFormat.format("EEEE, MMMM dd, yyyy", date);
                        txt.setText(s);
                    }
                });

                // The picker opens on today, while the header text shows the footer's captured day
                // until the user changes the date.
                final DatePicker dp = (DatePicker) dialog.findViewById(R.id.datePicker1);
                Date tempDate = new Date();
                dp.init(tempDate.getYear() + 1900, tempDate.getMonth(), tempDate.getDate(),
                        new DatePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DatePicker view, int year, int month,
                                                      int day) {
                                Date temp = new Date(year - 1900, month, day);
                                CharSequence s = DateFormat.format("EEEE, MMMM dd, yyyy", temp);
                                txt.setText(s);
                            }
                        });

                Button b = (Button) dialog.findViewById(R.id.button_done);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Date temp = new Date(dp.getYear() - 1900, dp.getMonth(),
                                dp.getDayOfMonth());
                        _cbDate.setText(" "
                                + DateFormat.getMediumDateFormat(getBaseContext()).format(temp));
                        _lastDate = temp;
                        dialog.dismiss();
                        // The box ends up checked only when the picked day equals the footer's
                        // day. Checking it then runs its listener, which sets _lastDate to the
                        // same midnight.
                        _cbDate.setChecked(temp.equals(new Date(date.getYear(), date.getMonth(), date.getDate())));
                        if (!TimeSupport.isTimeAllocation(PTSingleton.getInstance().currentType.TimeLogic)) return;
                        if (PTSingleton.getInstance().currentType.EmployeeButton == 0) return;
                        ButtonRowRetval value = _buttons[PTSingleton.getInstance().currentType.EmployeeButton - 1].getValue(false);
                        calcTimeAllocation(value.DataString);
                    }
                });
                dialog.show();

            }
        });

    }

    /**
     * Post runs its checks in order: commit the typed picker values, the location and drill rules
     * under isMDB(), the mandatory memo, then over-allocation for TimeLogic 9. It then either asks
     * for a signature (request 4321, posting later in onActivityResult) or posts directly, and
     * finally refreshes allocation. Any failed check returns before anything is saved.
     */
    private void initPostButton() {
        _btnPost = (Button) _viewFooter.findViewById(R.id.buttonPost);
        _btnPost.setEnabled(PTSingleton.getInstance().currentType.AllowPost == 1);
        _btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // activeButton must already point at a row, because Post first commits that row's
                // current input.
                _buttons[activeButton].LoadCurrent();
                // Commit typed picker values so they are rounded to the interval
                // (minutes the screen set itself, as the Remaining button does, stay as they are;
                // an emptied field keeps the picker's value, as leaving it does)
                String typed = _minutes.mText.getText().toString().trim();
                int typedMinutes = typed.length() > 0 ? Integer.parseInt(typed) : _minutes.getCurrent();
                if (typedMinutes != _minutes.getCurrent())
                    _minutes.setCurrent(TimeSupport.roundToInterval(typedMinutes,
                            PTSingleton.getInstance().currentType.TimeInterval).minutes);
                // A typed hour is taken as is, without rounding.
                if (_hours.mText.getText().toString().trim().length() > 0)
                    _hours.setCurrent(Integer.parseInt(_hours.mText.getText().toString().trim()));
                if (PTSingleton.isMDB()) {
                    // Under isMDB(), posting needs a LocationManager and a usable fix. Without
                    // them the dialog offers the system location settings and nothing is posted.
                    if (_locationManager == null || _lastGPSAccuracy.equalsIgnoreCase("-1.0")) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(ButtonActivity.this);
                        alert.setTitle(getResources().getString(R.string.no_location_services));
                        alert.setIcon(android.R.drawable.ic_dialog_alert);
                        alert.setMessage(getResources().getString(R.string.enable_location_message));
                        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alert.setNegativeButton(getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(myIntent);
                            }
                        });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                        return;
                    }
                    // Clock In and Clock Out under isMDB() also need the drill rule from
                    // processDrillScanMDB.
                    if (PTSingleton.getInstance().currentType.TypeName.equalsIgnoreCase("Clock In") || PTSingleton.getInstance().currentType.TypeName.equalsIgnoreCase("Clock Out")) {
                        if (!processDrillScanMDB()) return;
                    }
                }

                // A memo of only spaces counts as empty.
                if (PTSingleton.getInstance().currentType.MandatoryMemo == 1) {
                    if (_notesString.trim().length() < 1) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.enter_notes_before_posting), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (userHasDenyNextDaySubmittal()) {
                    Date curDate = setToMidnite(new Date());
                    if (curDate.compareTo(_lastDate) > 0) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.transaction_tranfer_failed_permissions), Toast.LENGTH_SHORT).show();
                    }
                }

                // Entered time in minutes. Example: 2 hours 15 minutes gives 135.
                final float enteredDurationInInt = _hours.getCurrent() * 60 + _minutes.getCurrent();
                if (PTSingleton.getInstance().currentType.TimeLogic == 9) {
                    if (_taData.totalTime > 0) {
                        // Over-allocation when more minutes are entered than remain, with 0.01
                        // slack for float error. Example: 1.5 hours remaining is 90 minutes, and
                        // 120 entered gives -30, so the dialog reports "30.0". OK still posts, and
                        // Cancel returns without posting.
                        if (_taData.remainingTime * 60 - (enteredDurationInInt) < -0.01f) {
                            final String Remaining = new DecimalFormat("0.0#").format(Math.abs(_taData.remainingTime * 60 - (enteredDurationInInt)));
                            AlertDialog.Builder alert = new AlertDialog.Builder(ButtonActivity.this);
                            alert.setTitle(getResources().getString(R.string.over_allocation_title));
                            alert.setIcon(android.R.drawable.ic_dialog_alert);
                            alert.setMessage(getResources().getString(R.string.over_allocation_message, Remaining));
                            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Mirrors the normal path below, so confirming over-allocation
                                    // still asks for a signature when SigReq is 1.
                                    if (PTSingleton.getInstance().currentType.SigReq == 1) {
                                        Intent signatureIntent = new Intent(getApplicationContext(), SignatureActivity.class);
                                        if (PTSingleton.getInstance().currentType.TimeLogic == 4) {
                                            DbConduit dbConduit = new DbConduit(getApplicationContext());
                                            if (dbConduit.getConduitHeaderByName("ClockOutPrompts") != null) {
                                                Bundle bundle = new Bundle();
                                                // Guards the one-based EmployeeButton index against
                                                // the nine-entry row array before reading the
                                                // employee value for the signature screen.
                                                if (_buttons.length <= PTSingleton.getInstance().currentType.EmployeeButton - 1) {
                                                    Toast.makeText(getBaseContext(), "Clock-Out does not have an Employee Button.", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                String EmployeeValue = _buttons[PTSingleton.getInstance().currentType.EmployeeButton - 1].getValue(false).DataString;
                                                bundle.putString("Employee", EmployeeValue);
                                                Date date = _lastDate;
                                                // Converts the 12-hour pickers onto the chosen day.
                                                // 12 AM becomes hour 0, 12 PM stays 12, and 3 PM
                                                // becomes 15. Because date is the _lastDate object
                                                // itself, _lastDate is changed as well.
                                                if (am.equals(_ampm.getText().toString())) {
                                                    date.setHours(_hours.getCurrent() == 12 ? 0 : _hours.getCurrent());
                                                    date.setMinutes(_minutes.getCurrent());
                                                    date.setSeconds(0);
                                                } else {
                                                    date.setHours(_hours.getCurrent() != 12 ? 12 + _hours.getCurrent() : 12);
                                                    date.setMinutes(_minutes.getCurrent());
                                                    date.setSeconds(0);
                                                }
                                                bundle.putLong("TransDateTime", date.getTime());
                                                signatureIntent.putExtras(bundle);
                                            }
                                        }
                                        // Request 4321. SignatureActivity's result leads to
                                        // postTransaction with PTSingleton.singatureImage in
                                        // onActivityResult.
                                        ButtonActivity.this.startActivityForResult(signatureIntent, 4321);
                                    } else {
                                        postTransaction();
                                    }
                                }
                            });
                            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            AlertDialog alertDialog = alert.create();
                            alertDialog.show();
                            return;
                        }
                    }
                }

                if (PTSingleton.getInstance().currentType.SigReq == 1) {
                    Intent signatureIntent = new Intent(getApplicationContext(), SignatureActivity.class);
                    if (PTSingleton.getInstance().currentType.TimeLogic == 4) {
                        DbConduit dbConduit = new DbConduit(getApplicationContext());
                        // Only when a conduit named "ClockOutPrompts" exists does the signature
                        // screen get the employee and transaction time as extras.
                        if (dbConduit.getConduitHeaderByName("ClockOutPrompts") != null) {
                            Bundle bundle = new Bundle();
                            if (_buttons.length <= PTSingleton.getInstance().currentType.EmployeeButton - 1) {
                                Toast.makeText(getBaseContext(), "Clock-Out does not have an Employee Button.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            String EmployeeValue = _buttons[PTSingleton.getInstance().currentType.EmployeeButton - 1].getValue(false).DataString;
                            bundle.putString("Employee", EmployeeValue);
                            Date date = _lastDate;
                            if (am.equals(_ampm.getText().toString())) {
                                date.setHours(_hours.getCurrent() == 12 ? 0 : _hours.getCurrent());
                                date.setMinutes(_minutes.getCurrent());
                                date.setSeconds(0);
                            } else {
                                date.setHours(_hours.getCurrent() != 12 ? 12 + _hours.getCurrent() : 12);
                                date.setMinutes(_minutes.getCurrent());
                                date.setSeconds(0);
                            }
                            bundle.putLong("TransDateTime", date.getTime());
                            signatureIntent.putExtras(bundle);
                        }
                    }
                    ButtonActivity.this.startActivityForResult(signatureIntent, 4321);
                } else {
                    postTransaction();
                }
                // Runs right after posting or after starting the signature screen, so on the
                // signature path the totals are refreshed before the record is saved.
                if (TimeSupport.isTimeAllocation(PTSingleton.getInstance().currentType.TimeLogic)) {
                    checkTimeAllocation();
                }
            }
        });
    }

    /**
     * Keeps the employee's totals shown only when the stored employee row keeps its value after
     * posting (MaintainLastValue 1). Otherwise the row is cleared by the post, so the allocation
     * labels are hidden.
     */
    public void checkTimeAllocation() {
        boolean useMaintain = false;
        for (int f = 0; f < _btnCount; f++) {
            if (_buttons[f]._bd.MaintainLastValue == 1 && _taData.employee_button == f) {
                useMaintain = true;
            }
        }
        if (useMaintain) {
            calcTimeAllocation(_taData.employee);
        } else {
            calcTimeAllocation(null);
        }
    }

    /**
     * Returns the same day at 00:00:00.000 in the default time zone.
     */
    public static Date setToMidnite(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Returns false to block posting. A blank employee in row 0, a missing conduit, or an employee
     * not found all allow the post. For certified classes "12" and "17", row 4 must hold a scanned
     * value, or the notes must have at least five characters.
     */
    public boolean processDrillScanMDB() {
        // Employees of class "12" or "17" must scan the drill or enter notes before posting.
        String empValue = _buttons[0].getValue(false).DataString;
        if (empValue.length() == 0) {
            return true;
        }
        DbConduit emp = new DbConduit(getBaseContext());
        _buttons[0]._bd.cdtHeader = emp.getConduitHeader(_buttons[0]._bd.ConduitID);
        _buttons[0]._bd.cdtFields = emp.getConduitConfig(_buttons[0]._bd.ConduitID);
        if (_buttons[0]._bd.cdtHeader == null) return true;
        if (_buttons[0]._bd.cdtFields == null) return true;
        // The employee value goes through sqlEscapeString and is matched with LIKE, so the match
        // follows SQLite LIKE rules, which ignore ASCII case.
        Cursor cur = emp.getConduitData(_buttons[0]._bd.cdtFields, "cdt_" + _buttons[0]._bd.cdtHeader.ConduitName,
                " WHERE [Employee] LIKE " + DatabaseUtils.sqlEscapeString(empValue.trim()) + " ", false);
        if (cur == null) return true;
        if (!cur.moveToFirst()) {
            cur.close();
            return true;
        }
        String flagValue = cur.getString(cur.getColumnIndex("Certified_Class"));
        flagValue = flagValue.trim();
        cur.close();
        if (!flagValue.equalsIgnoreCase("12") && !flagValue.equalsIgnoreCase("17"))
            return true;
        // An empty drill row, or a typed rather than scanned value, needs notes of five characters
        // or more.
        if (_buttons[4].getValue(false).DataString.length() == 0) {
            if (_notesString.length() < 5) {
                Toast.makeText(getBaseContext(), "Drill was not scanned.  You must enter notes to post the record.", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            if (!_buttons[4].isScanned() && _notesString.length() < 5) {
                Toast.makeText(getBaseContext(), "Drill was not scanned.  You must enter notes to post the record.", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Called when a row's value changes. Auto-post gets the first chance. Otherwise focus moves to
     * the first row still empty, with both data and display text checked for single rows, or with
     * no selections for multi-select rows.
     */
    public void buttonUpdated(int ndx) {
        if (runAutoPost(ndx)) return;

        for (int i = 0; i < _btnCount; i++) {
            if (_buttons[i]._bd.MultiSelect == 0) {
                ButtonRowRetval value = _buttons[i].getValue(false);
                if (value.DataString.length() == 0
                        && value.DisplayString.length() == 0) {
                    _buttons[i].setFocus();
                    activeButton = i;
                    return;
                }
            } else {
                ArrayList<ButtonRowRetval> values = _buttons[i].getValueArray(false);
                if (values.size() < 1) {
                    _buttons[i].setFocus();
                    activeButton = i;
                    return;
                }
            }
        }
    }

    /**
     * True while postTransaction reloads the rows, so buttonUpdated calls made during that reload
     * cannot start a second post through runAutoPost.
     */
    private boolean _posting = false;

    /**
     * Posts and returns true only when auto-post is enabled in the system, the checkbox is
     * checked, and no required row is empty. Returning false lets buttonUpdated move focus
     * instead.
     */
    public boolean runAutoPost(int ndx) {
        if (_posting) return false;
        if (PTSingleton.getInstance().currentSystem.UseAutoPost != 1) return false;
        if (!_cbAutoPost.isChecked()) return false;

        for (int i = 0; i < _btnCount; i++) {
            if (_buttons[i]._bd.MultiSelect == 0) {
                ButtonRowRetval value = _buttons[i].getValue(false);
                if (value.DataString.length() == 0 && _buttons[i]._bd.Required == 1)
                    return false;
            } else {
                ArrayList<ButtonRowRetval> values = _buttons[i].getValueArray(false);
                if (values.size() < 1 && _buttons[i]._bd.Required == 1)
                    return false;
            }
        }
        postTransaction();
        return true;
    }

    /**
     * For each empty row backed by a conduit with a tag-list filter, loads the first default value
     * that matches the row's three filters. It then runs the row's auto-fill from the same cursor,
     * refocuses the first empty row and refreshes allocation. Rows with data, or with no default
     * found, are skipped. It finishes with the isMDB() fills.
     */
    private void runDefaultFill() {
        for (ButtonRowView btn : _buttons) {
            if (btn==null || btn.getValue(false)==null || btn.getValue(false).DataString.length() > 0) continue;
            if (btn._bd.ConduitID > 0 && btn._bd.FilterTagList > 0) {
                DbConduit dbConduit = new DbConduit(getBaseContext());
                if (btn._bd.cdtHeader == null)
                    btn._bd.cdtHeader = dbConduit.getConduitHeader(btn._bd.ConduitID);
                if (btn._bd.cdtHeader == null) continue;
                if (btn._bd.cdtFields == null && btn._bd.cdtHeader != null)
                    btn._bd.cdtFields = dbConduit.getConduitConfig(btn._bd.ConduitID);
                Cursor ct = dbConduit.getDefaultValue(btn._bd.cdtFields, "cdt_" + btn._bd.cdtHeader.ConduitName,
                        btn.GetFilter(1) + btn.GetFilter(2) + btn.GetFilter(3), true);
                if (ct == null) continue;
                if (!ct.moveToFirst()) {
                    ct.close();
                    continue;
                } else {
                    // DataReturn is used as the cursor column index for the value to load.
                    String data = ct.getString(btn._bd.DataReturn);
                    data = (data != null ? data.trim() : "");
                    if (data.length() == 0) {
                        continue;
                    }
                    btn.LoadValue(data, false, false);
                    btn.RunAutoFill(ct, false);
                    ct.close();
                    setFocusToFirstEmpty();
                    btn.RunTimeAllocation();
                }
            }
        }
        runMdbDefaultFill();
    }

    /**
     * Under isMDB(), "Drill Metrics" fills rows 0 and 1 with the day's clock-in job and drill.
     * "Drill Usage" uses the employee in row 0 to fill rows 1 and 2. Any answer that is not
     * exactly two values leaves the rows untouched.
     */
    private void runMdbDefaultFill() {
        if (!PTSingleton.isMDB()) return;
        if (PTSingleton.getInstance().currentType.TypeName.equalsIgnoreCase("Drill Metrics")) {
            DbTransfer dbTransfer = new DbTransfer(getBaseContext());
            Date tempDate = new Date(_lastDate.getYear(), _lastDate.getMonth(), _lastDate.getDate(), 0, 0, 0);
            ArrayList<String> newList = dbTransfer.GetClockInJobAndDrill(tempDate, 2, 4);
            if (newList.size() != 2) return;
            _buttons[0].LoadValue(newList.get(0), false, false);
            _buttons[1].LoadValue(newList.get(1), false, false);
            setFocusToFirstEmpty();

        } else if (PTSingleton.getInstance().currentType.TypeName.equalsIgnoreCase("Drill Usage")) {
            String EmployeeBtnValue = _buttons[0].getValue(false).DataString;
            if (EmployeeBtnValue.length() == 0) return;
            DbTransfer dbTransfer = new DbTransfer(getBaseContext());
            Date tempDate = new Date(_lastDate.getYear(), _lastDate.getMonth(), _lastDate.getDate(), 0, 0, 0);
            final ArrayList<String> newList = dbTransfer.GetEmployeeClockInJobAndDrill(EmployeeBtnValue, tempDate, 2, 4);
            if (newList.size() != 2) {
                return;
            }
            _buttons[1].LoadValue(newList.get(0), false, false);
            _buttons[2].LoadValue(newList.get(1), false, false);
            setFocusToFirstEmpty();
        }
    }

    private void resetFocus() {
        for (int i = 0; i < _btnCount; i++) {
            _buttons[i].clearFocus();
        }
    }

    public void setFocusToActive() {
        Message msg = handler.obtainMessage();
        msg.arg1 = 666;
        handler.sendMessage(msg);
    }

    /**
     * Builds a 20-character record id: characters 0–3 and 9–12 of a random UUID in upper case,
     * followed by yyMMddHHmmss. The two-digit year comes from dropping the first two characters of
     * the four-digit year.
     */
    private String buildRecId() {
        // Build RecordID and return it
        Locale loc = getResources().getConfiguration().locale;
        UUID id = UUID.randomUUID();
        String retVal = id.toString().substring(0, 4).toUpperCase(loc)
                + id.toString().substring(9, 13).toUpperCase(loc);
        Date now = new Date();
        retVal += String.format("%d", now.getYear() + 1900).substring(2);
        retVal += String.format("%02d", now.getMonth() + 1);
        retVal += String.format("%02d", now.getDate());
        retVal += String.format("%02d", now.getHours());
        retVal += String.format("%02d", now.getMinutes());
        retVal += String.format("%02d", now.getSeconds());
        return retVal;
    }

    private void postTransaction() {
        // Posting without a signature image.
        postTransaction(null);
    }

    /**
     * Validates the required rows and the maximum duration, then builds one TransferData from the
     * rows and time controls and saves it with its memo, GPS, image and signature records. A
     * multi-select row produces one record per selected value. Afterwards the rows and time
     * controls are reset, default fills rerun, the counts refresh, and unless the type batches,
     * the queue is marked as sent and transfer starts.
     */
    private void postTransaction(Bitmap drawableBmp) {
        ButtonRowRetval value;

        // One-based EmployeeButton turned into an index. It is later compared with each row's
        // ButtonID, not with the row index.
        int clockEmp = PTSingleton.getInstance().currentType.EmployeeButton - 1;
        boolean isTimeAllocation = TimeSupport.isTimeAllocation(PTSingleton.getInstance().currentType.TimeLogic);
        TransferData data = new TransferData();
        data.RecordID = buildRecId();
        Date now = new Date();
        data.DateTimeStamp = now;
        data.UserID = PTSingleton.getInstance().currentUser.UserID;
        data.TransType = PTSingleton.getInstance().currentType.TypeName;
        data.Transd = 0;
        data.DuplicateOK = 0;
        data.Signature = "";
        data.Submitted = 0;
        data.cdtRecID = 0.0f;

        ArrayList<ButtonRowRetval> values = null;

        // Ensure required fields are valued
        for (int i = 0; i < _btnCount; i++) {
            if (_buttons[i]._bd.Required == 1) {
                if (_buttons[i]._bd.MultiSelect == 0) {
                    ButtonRowRetval retVal = _buttons[i].getValue(false);
                    if (retVal.DataString.length() == 0) {
                        Toast.makeText(getBaseContext(),
                                "Required Field is empty: " + _buttons[i]._bd.Caption,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Length bounds are only checked for required single-value rows.
                    if (retVal.DataString.length() > _buttons[i]._bd.InputLengthMax ||
                            retVal.DataString.length() < _buttons[i]._bd.InputLengthMin) {
                        Toast.makeText(getBaseContext(),
                                "Check the min and max length values for: " + _buttons[i]._bd.Caption,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (_buttons[i]._bd.ValidateInput != 0) {
                        if (!_buttons[i].isValid()) {
                            Toast.makeText(getBaseContext(),
                                    "Required Field is Not Valid: " + _buttons[i]._bd.Caption,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                } else {
                    // Only the last multi-select row's values are kept in values.
                    values = _buttons[i].getValueArray(false);
                    if (values.size() < 1) {
                        Toast.makeText(getBaseContext(),
                                "Required Field is empty: " + _buttons[i]._bd.Caption,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (_buttons[i]._bd.ValidateInput != 0) {
                        if (!_buttons[i].isValid()) {
                            Toast.makeText(getBaseContext(),
                                    "Required Field is Not Valid: " + _buttons[i]._bd.Caption,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            }
        }

        // Check Max Duration
        if (TimeSupport.isDurationLogic(PTSingleton.getInstance().currentType.TimeLogic)
                && PTSingleton.getInstance().currentType.MaxDuration > 0.0f) {
            // Builds hours.thousandths as text and parses it. Example: 1 hour 30 minutes gives
            // "1.500", which is 1.5 and is then compared with MaxDuration.
            float dur = Float
                    .parseFloat(_hours.getCurrent()
                            + "."
                            + String.format("%03d", Math.round(_minutes.getCurrent() / 60.0f * 1000.0f)));
            if (dur > PTSingleton.getInstance().currentType.MaxDuration) {
                Toast.makeText(getBaseContext(),
                        "The duration exceeds the allowed maximum ("
                                + PTSingleton.getInstance().currentType.MaxDuration + ").",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Build base record data first
        int tempBtnIndex = -1;
        boolean foundMulti = false;
        int multiBtn = 0;
        boolean timeBtn = false;
        int hours = 0;
        int minutes = 0;
        for (int i = 0; i < _btnCount; i++) {
            if (_buttons[i]._bd.MultiSelect == 0) {
                value = _buttons[i].getValue(true);
                data.setButtonData(value.DataString, value.DisplayString, _buttons[i]._bd.ButtonID);
                // Remembers the employee row when it has a value, so allocation is re-run for it
                // after the post.
                if (isTimeAllocation && clockEmp == _buttons[i]._bd.ButtonID) {
                    if (value.DataString.length() > 0) {
                        tempBtnIndex = i;
                    }
                }
                // A row captioned exactly "Time" holding HH:mm supplies the start time for
                // TimeLogic 6. Text that does not parse is ignored.
                if (_buttons[i]._bd.Caption.equals("Time")) {
                    String dateString = value.DataString;
                    // create a Date from String
                    SimpleDateFormat format24Hour = new SimpleDateFormat("HH:mm");
                    try {
                        Date date24Hour = format24Hour.parse(dateString);
                        hours = date24Hour.getHours();
                        minutes = date24Hour.getMinutes();
                        timeBtn = true;
                    } catch (ParseException e) {
                    }
                }
            } else {
                // Multi-select rows are not copied here. Their values go in one record each
                // further down, with multiBtn marking which button's field they fill.
                values = _buttons[i].getValueArray(true);
                multiBtn = _buttons[i]._bd.ButtonID;
                foundMulti = true;
            }
        }

        // Now clear values after adding to datastore
        _posting = true; // values reloaded by this post do not auto-post it again
        for (int i = 0; i < _btnCount; i++) {
            if (_buttons[i]._bd.MultiSelect == 0) {
                value = _buttons[i].getValue(false);
                _buttons[i].LoadValue(value.DataString, true, false);
            }
        }

        // Store Duration or start/end time depending on the time logic.
        if (TimeSupport.isDurationLogic(PTSingleton.getInstance().currentType.TimeLogic)) {
            // Duration as hours plus thousandths of an hour. Example: 2 hours 45 minutes gives
            // round(45 / 60 * 1000) = 750, so "2.750". 5 minutes gives "0.083".
            data.Duration = _hours.getCurrent()
                    + "."
                    + String.format("%03d", Math.round(_minutes.getCurrent() / 60.0f * 1000.0f));
            data.StartTime = _lastDate;
            data.EndTime = _lastDate;
        } else if (TimeSupport.isTimeLogic(PTSingleton.getInstance().currentType.TimeLogic)) {
            data.Duration = "0.0";
            // StartTime and EndTime are the _lastDate object itself, so setting the picked time
            // here also changes _lastDate.
            data.StartTime = _lastDate;
            if (am.equals(_ampm.getText().toString())) {
                data.StartTime.setHours(_hours.getCurrent() == 12 ? 0 : _hours.getCurrent());
                data.StartTime.setMinutes(_minutes.getCurrent());
                data.StartTime.setSeconds(0);
            } else {
                data.StartTime
                        .setHours(_hours.getCurrent() != 12 ? 12 + _hours.getCurrent() : 12);
                data.StartTime.setMinutes(_minutes.getCurrent());
                data.StartTime.setSeconds(0);
            }
            data.EndTime = data.StartTime;
        } else {
            data.Duration = "0.0";
            data.StartTime = _lastDate;
            data.EndTime = _lastDate;
        }
        // For TimeLogic 6, a parsed "Time" row replaces the hour and minute of the start.
        if (PTSingleton.getInstance().currentType.TimeLogic == 6 && timeBtn) {
            data.StartTime.setHours(hours);
            data.StartTime.setMinutes(minutes);
        }

        // Single-record path: every attachment row uses this record's RecordID.
        if (!foundMulti) {
            DbTransfer dbTransfer = new DbTransfer(getBaseContext());
            dbTransfer.SaveTransferData(data);

            // Add Memo, if it exists
            if (_notesString.length() > 0) {
                TransMemo memo = new TransMemo();
                memo.cdtRecID = 0.0f;
                memo.DateTimeStamp = now;
                memo.MemoText = _notesString;
                memo.RecordID = data.RecordID;
                DbTransMemo dbTransMemo = new DbTransMemo(getBaseContext());
                dbTransMemo.SaveTransMemo(memo);
            }

            // Save geo-location data for RecordID
            TransGPS gps = new TransGPS();
            gps.RecordID = data.RecordID;
            // Null location fields fall back to an empty location, now, and "-1". GPSEnabled
            // records whether location services were in use.
            gps.GPSData = (_lastLocation == null ? "" : _lastLocation);
            gps.cdtRecID = 0.0f;
            gps.GPSDateTime = (_lastGPSDateTime == null ? new Date() : _lastGPSDateTime);
            gps.GPSAccuracy = (_lastGPSAccuracy == null ? "-1" : _lastGPSAccuracy);
            gps.GPSEnabled = PTSingleton.getInstance().useLocationServices() ? 1 : 0;
            DbTransGps dbTransGps = new DbTransGps(getBaseContext());
            dbTransGps.SaveTransGps(gps);
            if (PTSingleton.getInstance().listImages.size() > 0) {
                DbTransAttach dbTransAttach = new DbTransAttach(getApplicationContext());
                for (int i = 0; i < PTSingleton.getInstance().listImages.size(); i++) {
                    TransAttach transAttach = new TransAttach();
                    transAttach.RecordID = data.RecordID;
                    transAttach.FileName = PTSingleton.getInstance().listImages.get(i);
                    // Picked images are stored as FileType 2 with a fixed FileLength of 256000.
                    // The list is cleared after saving, so images go with one post only.
                    transAttach.FileType = 2;
                    transAttach.Extension = "jpg";
                    transAttach.DateTimeStamp = now;
                    transAttach.cdtRecID = 0.0f;
                    transAttach.FileLength = 256000;
                    transAttach.Id = dbTransAttach.GetNextId();
                    dbTransAttach.SaveTransAttach(transAttach);
                }
                PTSingleton.getInstance().listImages.clear();
                _textImages.setText("");
            }

            if (drawableBmp != null) {
                byte[] byteArray = DbTransAttach.getBytes(drawableBmp);
                DbTransAttach dbTransAttach = new DbTransAttach(getApplicationContext());
                TransAttach transAttach = new TransAttach();
                transAttach.RecordID = data.RecordID;
                transAttach.FileName = transAttach.RecordID + "_signature";
                // The signature is stored as FileType 1, with its bytes and real length, named
                // after the record id.
                transAttach.FileType = 1;
                transAttach.FileData = byteArray;
                transAttach.Extension = "jpg";
                transAttach.DateTimeStamp = now;
                transAttach.cdtRecID = 0.0f;
                transAttach.FileLength = byteArray.length;
                transAttach.Id = dbTransAttach.GetNextId();
                dbTransAttach.SaveTransAttach(transAttach);
            }

        } else {
            // Multi-valued button to process
            for (int i = 0; i < values.size(); i++) {
                // Each selected value gets its own record with a fresh RecordID and its own memo,
                // GPS, image and signature rows. The same picked images are attached to every
                // record, and the list is cleared only after the loop.
                data.setButtonData(values.get(i).DataString, values.get(i).DisplayString, multiBtn);
                data.RecordID = buildRecId();

                // Save Transferdata
                DbTransfer dbTransfer = new DbTransfer(getBaseContext());
                dbTransfer.SaveTransferData(data);

                // Add Memo, if it exists
                if (_notesString.length() > 0) {
                    TransMemo memo = new TransMemo();
                    memo.cdtRecID = 0.0f;
                    memo.DateTimeStamp = now;
                    memo.MemoText = _notesString;
                    memo.RecordID = data.RecordID;
                    DbTransMemo dbTransMemo = new DbTransMemo(getBaseContext());
                    dbTransMemo.SaveTransMemo(memo);
                }

                // Save geo-location data for RecordID
                TransGPS gps = new TransGPS();
                gps.RecordID = data.RecordID;
                gps.GPSData = (_lastLocation == null ? "" : _lastLocation);
                gps.cdtRecID = 0.0f;
                gps.GPSDateTime = (_lastGPSDateTime == null ? new Date() : _lastGPSDateTime);
                gps.GPSAccuracy = (_lastGPSAccuracy == null ? "-1" : _lastGPSAccuracy);
                gps.GPSEnabled = PTSingleton.getInstance().useLocationServices() ? 1 : 0;
                DbTransGps dbTransGps = new DbTransGps(getBaseContext());
                dbTransGps.SaveTransGps(gps);
                if (PTSingleton.getInstance().listImages.size() > 0) {
                    DbTransAttach dbTransAttach = new DbTransAttach(getApplicationContext());
                    for (int j = 0; j < PTSingleton.getInstance().listImages.size(); j++) {
                        TransAttach transAttach = new TransAttach();
                        transAttach.RecordID = data.RecordID;
                        transAttach.FileName = PTSingleton.getInstance().listImages.get(j);
                        transAttach.FileType = 2;
                        transAttach.Extension = "jpg";
                        transAttach.DateTimeStamp = now;
                        transAttach.cdtRecID = 0.0f;
                        transAttach.FileLength = 256000;
                        transAttach.Id = dbTransAttach.GetNextId();
                        dbTransAttach.SaveTransAttach(transAttach);
                    }
                }

                if (drawableBmp != null) {
                    byte[] byteArray = DbTransAttach.getBytes(drawableBmp);
                    DbTransAttach dbTransAttach = new DbTransAttach(getApplicationContext());
                    TransAttach transAttach = new TransAttach();
                    transAttach.RecordID = data.RecordID;
                    transAttach.FileName = transAttach.RecordID + "_signature";
                    transAttach.FileType = 1;
                    transAttach.FileData = byteArray;
                    transAttach.Extension = "jpg";
                    transAttach.DateTimeStamp = now;
                    transAttach.cdtRecID = 0.0f;
                    transAttach.FileLength = byteArray.length;
                    transAttach.Id = dbTransAttach.GetNextId();
                    dbTransAttach.SaveTransAttach(transAttach);
                }
            }
            PTSingleton.getInstance().listImages.clear();
            _textImages.setText("");
        }

        // If a default time is set AND uses Duration, default back to Time Default.
        if (PTSingleton.getInstance().currentType.TimeDefault.trim().length() > 0
                && TimeSupport.isDurationLogic(PTSingleton.getInstance().currentType.TimeLogic)) {
            final int defaultMinutes = Integer
                    .parseInt(PTSingleton.getInstance().currentType.TimeDefault.trim());
            _hours.setCurrent(defaultMinutes / 60);
            _minutes.setCurrent(TimeSupport.roundToInterval(defaultMinutes % 60,
                    PTSingleton.getInstance().currentType.TimeInterval).minutes);
        }

        // Reset Memo.
        _notesString = "";
        Drawable img = getBaseContext().getResources().getDrawable(R.drawable.text);
        _btnNotes.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

        // Reset autotrack/clock-out time
        if (PTSingleton.getInstance().currentType.TimeAutoTrack == 1) {
            Date tempDate = new Date();
            if (PTSingleton.isMDB()) {
                if (PTSingleton.getInstance().currentType.TypeName.equalsIgnoreCase("Clock Out")
                        && PTSingleton.getInstance().currentType.TimeAutoTrack == 1
                        && PTSingleton.getInstance().currentType.TimeInterval == 1)
                    tempDate.setTime(tempDate.getTime() + 240000);
            }
            _cbDate.setText(" "
                    + DateFormat.getMediumDateFormat(getBaseContext()).format(tempDate));
            _lastDate = tempDate;
            setTimeOnTimeSelectors(now);
        }

        // Reset focus.
        PTSingleton.getInstance().ignoreLostFocus = true;
        // Default fills run while _posting is still true, so values they load cannot trigger a
        // second auto-post.
        runDefaultFill();
        setFocusToFirstEmpty();
        _posting = false;

        // The employee row found above re-runs its allocation refresh.
        if (tempBtnIndex >= 0) {
            _buttons[tempBtnIndex].RunTimeAllocation();
        }

        updatePostCount();
        Sound.playBeep();

        // When both the system and the type batch, records wait in the queue until Post Data is
        // pressed.
        if (PTSingleton.getInstance().currentSystem.BatchSubmit != 0
                && PTSingleton.getInstance().currentType.BatchMode != 0)
            return;

        // If not batch-mode, send it right now!
        DbTransfer dbTransfer = new DbTransfer(getBaseContext());
        // Rows are marked for sending only when online. BatchMode 0 limits the marking to this
        // type's name; otherwise all unsent rows are marked.
        if (isNetworkAvailable()) {
            // Update Status as submitted
            if (PTSingleton.getInstance().currentType.BatchMode == 0) {
                dbTransfer.UpdateAllUnsentAsSent(userHasDenyNextDaySubmittal(),
                        PTSingleton.getInstance().currentType.TypeName);
            } else {
                dbTransfer.UpdateAllUnsentAsSent(userHasDenyNextDaySubmittal(), "");
            }
        }
        updatePostCount();

        // startTransfer checks the network again and only shows the offline toast when it is down.
        startTransfer();
    }

    /**
     * Shows the queue as unposted/sent counts, plus the error count in red when there are errors.
     * Example: "3/1/2" means three unposted, one sent and two errored. With no errors it shows
     * "3/1" in black.
     */
    private void updatePostCount() {
        // Be sure to call this every time the queue changes, i.e. no deferred submissions...
        DbTransfer dbTransfer = new DbTransfer(getBaseContext());
        String btnText = String.valueOf(
                dbTransfer.GetUnpostedCount(userHasDenyNextDaySubmittal())) + "/" +
                String.valueOf(
                        dbTransfer.GetSentCount(userHasDenyNextDaySubmittal()));
        int errorCount = dbTransfer.GetErrorCount(userHasDenyNextDaySubmittal());
        if (errorCount > 0) {
            btnText += "/" + String.valueOf(errorCount);
            _btnPostData.setTextColor(Color.rgb(150, 0, 0));

        } else {
            _btnPostData.setTextColor(Color.rgb(0, 0, 0));
        }
        _btnPostData.setText(btnText);
    }

    /**
     * The notes dialog edits _notesString. Done stores the text and swaps the button icon to show
     * whether a memo is set. Cancelling keeps the previous memo.
     */
    private void initNotesButton() {
        _btnNotes = (Button) _viewFooter.findViewById(R.id.buttonNotes);
        _btnNotes.setEnabled(PTSingleton.getInstance().currentType.AllowMemo == 1);
        _btnNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog;
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.notes_layout, null);
                dialog = new Dialog(ButtonActivity.this);
                dialog.setContentView(view);
                dialog.setTitle("Enter Notes");
                dialog.setCancelable(true);

                final EditText et = (EditText) dialog.findViewById(R.id.editNotes);
                if (!_notesString.equals("")) {
                    et.setText(_notesString);
                }

                final Button b = (Button) dialog.findViewById(R.id.pb_done);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _notesString = et.getText().toString();
                        dialog.dismiss();
                        Drawable img;
                        if (_notesString.length() > 0) {
                            img = getBaseContext().getResources().getDrawable(R.drawable.text_ok);
                            _btnNotes.setCompoundDrawablesWithIntrinsicBounds(img, null,
                                    null, null);
                        } else {
                            img = getBaseContext().getResources().getDrawable(R.drawable.text);
                            _btnNotes.setCompoundDrawablesWithIntrinsicBounds(img, null,
                                    null, null);
                        }
                    }
                });
                // The full-size layout is applied after show(), once the dialog window exists.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.show();
                dialog.getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Camera and gallery both open ImageCaptureActivity with a flag for which was chosen. The
     * camera icon is hidden on devices without a camera.
     */
    private void initImagesButton() {
        _btnImages = (ImageView) _viewFooter.findViewById(R.id.buttonCamera);
        mButtonGallery = (ImageView) _viewFooter.findViewById(R.id.buttonGallery);
        _textImages = (TextView) _viewFooter.findViewById(R.id.textImages);
        _textImages.setText("");

        _btnImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPicture(true);
            }
        });
        mButtonGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPicture(false);
            }
        });

        if (PTSingleton.hasCamera(getApplicationContext())) {
            _btnImages.setVisibility(View.VISIBLE);
        } else {
            _btnImages.setVisibility(View.INVISIBLE);
        }
        _textImages.setVisibility(View.VISIBLE);
        mButtonGallery.setVisibility(View.VISIBLE);
    }

    private void getPicture(boolean cameraButtonSelected) {
        Intent intent = new Intent(getApplicationContext(), ImageCaptureActivity.class);
        intent.putExtra("isCameraSelected", cameraButtonSelected);
        // Request 2114. onActivityResult shows the number of entries in PTSingleton.listImages
        // next to the buttons.
        startActivityForResult(intent, 2114);
    }

    /**
     * Lists the user's types in a dialog. Picking one makes it currentType and rebuilds the rows,
     * footer and control state in the same order as onCreate, then focuses row 0 and makes it the
     * active row.
     */
    private void initTypeButton() {
        _btnType = (Button) findViewById(R.id.buttonTypeSelect);
        _btnType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog;
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.type_list_layout, null);
                dialog = new Dialog(ButtonActivity.this);
                dialog.setContentView(view);
                dialog.setTitle("Select Type");
                dialog.setCancelable(true);

                ListView lv = (ListView) dialog.findViewById(R.id.listViewReports);
                DbTypes dbTypes = new DbTypes(getBaseContext());
                // The cursor stays open while the dialog shows and is closed when an item is
                // picked. Cancelling the dialog leaves it open.
                final Cursor ct = dbTypes.GetTypesForUser();
                ct.moveToFirst();
                Logger.Write("Cursor Count: "
                        + String.valueOf(ct.getCount()), "initTypeButton", Logger.LogType.INFO);
                String[] fieldNames = {"TypeName"};
                // Each type name goes into the R.id.textImages view of row1_layout.
                int[] xmlIds = {R.id.textImages}; // Contains ids of required fields
                SimpleCursorAdapter adapter = new SimpleCursorAdapter(getApplicationContext(),
                        R.layout.row1_layout, ct, fieldNames, xmlIds, Adapter.NO_SELECTION);
                lv.setAdapter(adapter);

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt,
                                            long myLong) {
                        dialog.dismiss();
                        if (!ct.moveToPosition(myItemInt)) {
                            ct.close();
                            return;
                        }
                        PTSingleton.getInstance().currentType = DbTypes.GetTypeDataFromDb(ct);
                        ct.close();

                        _btnType.setText(PTSingleton.getInstance().currentType.TypeName);
                        ButtonData[] btnData = getButtons(
                                PTSingleton.getInstance().currentType.TypeID);
                        // Set before the rows are rebuilt, for ButtonRowView to read while focus
                        // moves during the rebuild.
                        PTSingleton.getInstance().ignoreLostFocus = true;
                        addButtons(btnData);
                        addFooter();
                        initPerType();
                        if (_btnCount > 0) {
                            _buttons[0].showView();
                            activeButton = 0;
                            _buttons[0].setFocus();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Shows a per-type summary of unsent items. OK marks every unsent row as sent and starts the
     * transfer. View Data opens TransViewActivity with request 789, whose return refreshes the
     * counts.
     */
    private void initPostDataButton() {
        _btnPostData = (Button) findViewById(R.id.buttonPostData);
        _btnPostData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String values = getUnsentItems();
                if (values == null) {
                    Toast.makeText(getBaseContext(), "No items in list...", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(ButtonActivity.this);
                alert.setTitle("Confirm Transfer:");
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                alert.setMessage(values);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DbTransfer dbTransfer = new DbTransfer(getBaseContext());
                        dbTransfer.UpdateAllUnsentAsSent(userHasDenyNextDaySubmittal(), "");
                        updatePostCount();
                        // Marks the send as user-started, so an offline attempt always shows its
                        // toast regardless of the automatic toast limit.
                        ifClickOnPostData = true;
                        startTransfer();
                    }
                });
                alert.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alert.setNeutralButton("View Data", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PTSingleton.getInstance().TransNoType = false;
                        ButtonActivity.this.startActivityForResult(new Intent(getApplicationContext(), TransViewActivity.class), 789);
                    }
                });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Written by the buttons of showTransferErrorDialog. Nothing in this screen's posting path
     * reads it.
     */
    private boolean showFailedTransferDialog = true;
    private boolean ifClickOnPostData = false;

    /**
     * Sends one batch of rows in Sent status. The XML is built from the cursor and identified by
     * the first row's _id, then posted on the thread-pool executor while the transferring flag is
     * set. The same method is called from the UI, the timer thread and SynchPost's background
     * work, so offline toasts go through runOnUiThread.
     */
    private void startTransfer() {
        if (isNetworkAvailable()) {
            isInternetNotConnectedCount = 0;
            Cursor curSent = null;

            DbTransfer dbTransfer = new DbTransfer(getBaseContext());
            curSent = dbTransfer.GetTransferDataPerTransStatus(TransferData.TransStatus.Sent, 40, false,
                    userHasDenyNextDaySubmittal());
            // Nothing queued: returns without setting the transferring flag.
            if (curSent == null) return;
            if (!curSent.moveToFirst()) {
                if (!curSent.isClosed())
                    curSent.close();
                return;
            }

            String recid = curSent.getString(curSent
                    .getColumnIndex("_id"));
            String xml = SynchSupport.BuildTransferXml(curSent, getBaseContext());
            String url = PTSingleton.getServer();
            url += "/PTService/PostTrans";
            final String key = PTSingleton.getInstance().keyValue;
            url = url.concat("?apiKey=" + key);
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;
            // Raised before sending. checkForAdditionalUnsent or an exception in SynchPost lowers
            // it, and the timer only starts a transfer while it is false.
            PTSingleton.getInstance().setTransferring(true);
            new SynchPost().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url, xml, recid});
            if (!curSent.isClosed())
                curSent.close();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    handlerToast.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Transmit Started...", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            };

            // The toast is posted through handlerToast from a separate thread, so it shows on the
            // main thread whichever thread called this method.
            new Thread(r).start();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ifClickOnPostData) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.no_internet_message),
                                Toast.LENGTH_LONG).show();
                        ifClickOnPostData = false;
                        isInternetNotConnectedCount++;
                    } else if (!isOutSideofPowerTrack && isInternetNotConnectedCount < 2) {
                        isInternetNotConnectedCount++;
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.no_internet_message),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Static, so the toast limit and the visibility flag carry across new instances of this
     * activity.
     */
    private static int isInternetNotConnectedCount = 0;
    private static boolean isOutSideofPowerTrack;

    /**
     * Posts one XML payload. The parameters are the URL, the XML and a record id, and fewer than
     * three return "Error-Params". A URL containing PostTrans settles transaction rows and chains
     * the next batch. Any other URL settles the tag list. doInBackground runs off the UI thread,
     * so all follow-up sends and database updates it starts run there too.
     */
    private class SynchPost extends AsyncTask<String, String, String> {

        private DbTransfer dbTrans = new DbTransfer(getBaseContext());
        private String recordId = "";

        @Override
        protected String doInBackground(String... param) {
            String retval = "Done";

            try {
                if (param.length < 3) {
                    Logger.Write("Insufficient parameters", this.toString(), Logger.LogType.ERROR);
                    return "Error-Params";
                }
                final URI websiteUrl = new URI(param[0]);
                recordId = param[2];
                byte[] data = param[1].getBytes("UTF-8");
                ByteArrayEntity b = new ByteArrayEntity(data);

                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(websiteUrl);
                httppost.setHeader("Content-Type", "text/xml");
                httppost.setEntity(b);

                HttpResponse response;
                response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                Logger.Write(
                        statusLine.getStatusCode() + ":" + statusLine.getReasonPhrase(),
                        this.toString(), Logger.LogType.COMM_STATUS);
                // Only a status line containing "404" is treated as an error. The reply body is
                // still read and parsed for every status.
                if (!statusLine.toString().contains("404"))
                    retval = "Done";
                else
                    retval = "Error";
                String responseEntity = EntityUtils.toString(response.getEntity());
                Logger.Write("Records Posted to Server:" + responseEntity,
                        this.toString(), Logger.LogType.COMM_STATUS);

                if (param[0].contains("PostTrans")) {
                    // Each record's status comes from the reply XML, so a reply without
                    // recid/status pairs leaves the rows in Sent and they are picked up again.
                    UpdateTransPostStatus(recordId, responseEntity);
                    if (PTSingleton.getInstance().sendDiagnostics) {
                        ArrayList<String> dataArray = new ArrayList<String>();
                        dataArray.add(param[0]);
                        dataArray.add(param[1]);
                        dataArray.add(responseEntity);
                        sendDiagnosticData(dataArray);
                    }
                    // Starts the next batch from the background thread, or stops once the retry
                    // cap is reached.
                    checkForAdditionalUnsent();
                } else {
                    UpdateTagListPostStatus(responseEntity);
                }

            } catch (final Exception e) {
                Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
                Logger.Write(e.getMessage(), this.toString(), Logger.LogType.COMM_STATUS);
                retval = "Error";
                // A failed transaction send still checks for more rows, so the counter limits how
                // many times failures repeat.
                if (param[0].contains("PostTrans")) {
                    if (dbTrans != null
                            && e instanceof UnknownHostException) {
                        getResources().getString(R.string.unable_to_reach_server);
                    }
                    checkForAdditionalUnsent();
                }
                // Be sure to reset transfer flag in process
                if (PTSingleton.getInstance().getTransferring()) {
                    PTSingleton.getInstance().setTransferring(false);
                }
                if (PTSingleton.getInstance().sendDiagnostics) {
                    ArrayList<String> dataArray = new ArrayList<String>();
                    dataArray.add(param[0]);
                    dataArray.add(param[1]);
                    dataArray.add("No Response: " + e.getMessage());
                    sendDiagnosticData(dataArray);
                }
            }
            if (retval == "Done") {
                _transError = 0;
            }
            return retval;
        }

        /**
         * Sends the URL, the request XML and the reply or error to Constants.DIAGNOSTICS_URL.
         * Failures are only logged, so diagnostics never change the result of a send.
         */
        private void sendDiagnosticData(ArrayList<String> dataArray) {
            try {
                final URI url = new URI(Constants.DIAGNOSTICS_URL);
                String xmlDiagData = SynchSupport.BuildDiagnosticXml(dataArray, getBaseContext());
                byte[] xmlToBytes = xmlDiagData.getBytes("UTF-8");
                ByteArrayEntity b = new ByteArrayEntity(xmlToBytes);

                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("Content-Type", "text/xml; charset=utf-8");
                httpPost.setEntity(b);

                HttpResponse response = httpclient.execute(httpPost);
                StatusLine statusLine = response.getStatusLine();
                Logger.Write(
                        statusLine.getStatusCode() + ":" + statusLine.getReasonPhrase(),
                        this.toString(), Logger.LogType.COMM_STATUS);
                String responseEntity = EntityUtils.toString(response.getEntity());
                Logger.Write("Diagnostics Posted to Server:" + responseEntity,
                        this.toString(), Logger.LogType.COMM_STATUS);
            } catch (final Exception e) {
                Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
                Logger.Write(e.getMessage(), this.toString(), Logger.LogType.COMM_STATUS);
            }
        }

        /**
         * Acts only on a reply containing "OK". Rows with Transd -1 are deleted and the others are
         * marked as sent. The list is then emptied.
         */
        private void UpdateTagListPostStatus(String response) {
            if (!response.contains("OK"))
                return;
            DbTagSelect dbTag = new DbTagSelect(getBaseContext());
            for (int i = 0; i < _arrayTagList.size(); i++) {
                if (_arrayTagList.get(i).Transd == -1) {
                    dbTag.Delete(_arrayTagList.get(i).TagID, _arrayTagList.get(i).UserID,
                            _arrayTagList.get(i).ConduitID);
                } else {
                    dbTag.UpdateAsSent(_arrayTagList.get(i).TagID, _arrayTagList.get(i).UserID,
                            _arrayTagList.get(i).ConduitID);
                }
            }
            _arrayTagList.clear();
        }

        /**
         * Counts rows still in Sent status. While any remain, the shared retryCounter goes up and
         * another batch starts. After 40 retries it stops and clears the transferring flag, and
         * the next timer tick tries again. When nothing is left, the counter and flag reset.
         */
        private void checkForAdditionalUnsent() {
            int count = 0;
            DbTransfer trans = new DbTransfer(getBaseContext());
            Cursor c = trans.GetTransferDataPerTransStatus(TransferData.TransStatus.Sent, 40, false,
                    userHasDenyNextDaySubmittal());
            count = c.getCount();
            c.close();
            if (count > 0) {
                // This prevents endless loops for any stragglers with errors
                PTSingleton.getInstance().retryCounter++;
                if (PTSingleton.getInstance().retryCounter > 40) {
                    PTSingleton.getInstance().retryCounter = 0;
                    PTSingleton.getInstance().setTransferring(false);
                    Logger.Write("Transfer cancelled - retry count exceeded",
                            this.toString(), Logger.LogType.COMM_STATUS);
                } else {
                    startTransfer();
                }
            } else {
                // The transferring flag is reset here only when nothing is left to send.
                PTSingleton.getInstance().retryCounter = 0;
                PTSingleton.getInstance().setTransferring(false);
            }
        }

        @Override
        protected void onPostExecute(String retval) {
            Logger.Write("PostTrans Status: " + retval, this.toString(),
                    Logger.LogType.COMM_STATUS);
            updatePostCount();
        }
    }

    /**
     * True only when an active network exists and reports itself connected. A missing
     * ConnectivityManager counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

    /**
     * Builds one line per summary row as "Type(count)", with " - w/ Errors" when column 2 equals
     * the Error status ordinal. Example: "Clock In(3)\nJobs(2) - w/ Errors". It returns null when
     * there are no rows, so the caller can show "No items in list".
     */
    private String getUnsentItems() {
        String result = "";
        DbTransfer dbTransfer = new DbTransfer(getBaseContext());
        Cursor cursor = dbTransfer.GetSummaryData(userHasDenyNextDaySubmittal());
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        for (int i = 0; i < cursor.getCount(); i++) {
            String transtype = cursor.getString(0);
            int count = cursor.getInt(1);
            int trans = cursor.getInt(2);
            if (i == 0)
                result = transtype + "(" + count + ")";
            else
                result += "\n" + transtype + "(" + count + ")";

            // Check for Error Type Status Record
            if (trans == TransferData.TransStatus.Error.ordinal()) {
                result += " - w/ Errors";
            }
            if (!cursor.moveToNext())
                break;
        }

        cursor.close();

        if (result.equals(""))
            return null;
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.button_activity_menu, menu);
        return true;
    }

    /**
     * Tag-list editing uses request 456, and a RESULT_OK return uploads the edited tags. Reports
     * open one of two report activities depending on a DbTypes check. Both data views use a WHERE
     * filter built from the current type and row values.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_taglist:
                startActivityForResult(new Intent(getApplicationContext(),
                        TaglistEditActivity.class), 456);
                break;
            case R.id.view_report:
                DbTypes dbTypes = new DbTypes(getBaseContext());
                if (dbTypes.isHunter())
                    startActivity(new Intent(getApplicationContext(), HunterReportActivity.class));
                else
                    startActivity(new Intent(getApplicationContext(), ReportActivity.class));
                break;
            case R.id.view_data_list:
                PTSingleton.getInstance().TransNoType = true;
                PTSingleton.getInstance().TransFilter = getTransferFilter();
                startActivity(new Intent(getApplicationContext(), TransViewActivity.class));
                break;
            case R.id.view_data_grid:
                PTSingleton.getInstance().TransNoType = true;
                PTSingleton.getInstance().TransFilter = getTransferFilter();
                startActivity(new Intent(getApplicationContext(), TransViewGridActivity.class));
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes: 456 tag list, 789 data view, 9819 server screen, 0 ZXing scan, 2114
        // images, 4321 signature.
        if (requestCode == 456) {
            if (resultCode == RESULT_OK) {
                startTaglistTransfer();
            }
        } else if (requestCode == 789) {
            updatePostCount();
        } else if (requestCode == 9819) { // ServerActivity
            if (resultCode == RESULT_OK) {
                Message msg3 = handler.obtainMessage();
                msg3.arg1 = 0;
                handler.sendMessage(msg3);
            }
            updatePostCount();
            // requestCode == 0 is the ZXing scan result
        } else if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // ZXing returns the code in SCAN_RESULT. It is dropped when no row is active.
                String contents = intent.getStringExtra("SCAN_RESULT");
                if (activeButton < 0)
                    return;
                _buttons[activeButton].LoadBarcodeData(contents);
            }
        } else if (requestCode == 2114) {
            if (PTSingleton.getInstance().listImages.size() <= 0) {
                _textImages.setText("");
            } else {
                _textImages.setText("(" + PTSingleton.getInstance().listImages.size() + ")");
            }
        } else if (requestCode == 4321) // SignatureActivity
        {
            if (resultCode == RESULT_OK) {
                // Posting after the signature screen needs the image it left in PTSingleton.
                // Without it nothing is posted.
                if (PTSingleton.getInstance().singatureImage == null) return;
                postTransaction(PTSingleton.getInstance().singatureImage);
            }
        }
    }

    /**
     * Uploads all unsent tag-list rows as one XML with the first TagID as the id. The rows are
     * kept in _arrayTagList so the reply can settle them. The toast shows even when there was
     * nothing to send.
     */
    private void startTaglistTransfer() {
        Cursor curTag = null;
        DbTagSelect dbTag = new DbTagSelect(getBaseContext());
        curTag = dbTag.GetUnsent();
        // filled before the upload starts: the upload's thread marks these rows sent or deleted
        _arrayTagList.clear();
        if (curTag.moveToFirst()) {
            for (int i = 0; i < curTag.getCount(); i++) {
                _arrayTagList.add(DbTagSelect.GetTagSelectFromDb(curTag));
                if (!curTag.moveToNext()) {
                    break;
                }
            }
        }
        if (curTag.moveToFirst()) {
            String recid = curTag.getString(curTag
                    .getColumnIndex("TagID"));
            String xml = SynchSupport.BuildTaglistXml(curTag, getBaseContext());

            String url = PTSingleton.getServer();
            url += "/PTService/PostTags";
            final String key = PTSingleton.getInstance().keyValue;
            url = url.concat("?apiKey=" + key);
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            new SynchPost().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url, xml, recid});
        }
        curTag.close();
        Toast.makeText(getBaseContext(), "Transmit Tag-List Started...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a WHERE clause from the type name and every non-blank row value, matching FieldNData
     * where N is the button's ButtonID plus one. Example: " WHERE TransType = 'Clock In' AND
     * Field1Data = '1234'". Values go through sqlEscapeString.
     */
    private String getTransferFilter() {
        // Mimic the SQL filter selection based on current data and type
        String result = " WHERE TransType = "
                + DatabaseUtils.sqlEscapeString(PTSingleton.getInstance().currentType.TypeName.trim());
        ButtonRowRetval retval;
        for (int i = 0; i < _btnCount; i++) {
            retval = _buttons[i].getValue(false);
            if (retval.DataString.trim().length() >= 1) {
                result += " AND Field" + (_buttons[i]._bd.ButtonID + 1) + "Data = "
                        + DatabaseUtils.sqlEscapeString(retval.DataString);
            }
        }
        return result;
    }

    /**
     * Makes the user's first type current and builds its rows and footer. With no types,
     * currentType stays as it was, which onCreate checks for null. Unlike the type dialog,
     * activeButton is not set here, so it stays -1.
     */
    private void loadDefaultType() {
        DbTypes dbTypes = new DbTypes(getBaseContext());
        Cursor ct = dbTypes.GetTypesForUser();

        if (ct == null) return;

        if (!ct.moveToPosition(0)) {
            return;
        }

        PTSingleton.getInstance().currentType = DbTypes.GetTypeDataFromDb(ct);
        ct.close();

        _btnType.setText(PTSingleton.getInstance().currentType.TypeName);
        addButtons(getButtons(PTSingleton.getInstance().currentType.TypeID));
        addFooter();

        if (_btnCount > 0) {
            _buttons[0].showView();
            _buttons[0].setFocus();
        }
    }

    /**
     * Walks the reply with a pull parser. Each recid text is remembered until the next status
     * text, then the row is marked confirmed for "ok" (any case) or errored with the rejection
     * message. Example: <recid>A1</recid><status>ok</status> confirms row A1. Parse errors are
     * logged and leave the rows in Sent.
     */
    private void UpdateTransPostStatus(String recId, String response) {
        try {
            DbTransfer dbTransfer = new DbTransfer(getBaseContext());
            if (response != null && !response.isEmpty()) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(response));
                int eventType = xpp.getEventType();
                String recordId = "";
                boolean inRecId = false;
                boolean inStatus = false;
                // Each <recid> is followed by its <status>; mark confirmed or errored.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = xpp.getName();
                        if (name.equalsIgnoreCase("recid")) {
                            inRecId = true;
                        }
                        if (name.equalsIgnoreCase("status")) {
                            inStatus = true;
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (inRecId) {
                            recordId = xpp.getText();
                            inRecId = false;
                        }
                        if (inStatus) {
                            String status = xpp.getText();
                            if (status.equalsIgnoreCase("ok")) {
                                Logger.Write("TransPost() Record Update: " + status, this.toString(), Logger.LogType.ERROR);
                                dbTransfer.UpdateAsConfirmed(recordId);
                            } else {
                                dbTransfer.UpdateAsError(recordId, getResources().getString(R.string.server_rejected_record));
                                Logger.Write("TransPost() Record Error: " + status, this.toString(), Logger.LogType.ERROR);
                                Logger.Write("TransPost() Record Error: " + status, this.toString(),
                                        Logger.LogType.COMM_STATUS);
                            }
                            // Cleared after each status, so a status without its own recid settles
                            // an empty id.
                            recordId = "";
                            inStatus = false;
                        }
                    }
                    eventType = xpp.next();
                }
            }
        } catch (Exception e) {
            Logger.Write("TransPost() XML Error: " + e.getMessage(), this.toString(), Logger.LogType.ERROR);
            Logger.Write("TransPost() XML Error: " + e.getMessage(), this.toString(), Logger.LogType.COMM_STATUS);
        }
    }

    /**
     * Shows a non-cancellable dialog through runOnUiThread so it can be called from any thread.
     * Retry restarts the transfer. When updateDisplayErrorFlag is true, Retry sets
     * showFailedTransferDialog and OK clears it.
     */
    private void showTransferErrorDialog(final String errorMessage, final boolean updateDisplayErrorFlag) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(ButtonActivity.this);
                    alert.setTitle(getResources().getString(R.string.error));
                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    alert.setMessage(errorMessage);
                    alert.setCancelable(false);
                    alert.setPositiveButton(R.string.try_send_again, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startTransfer();
                            if (updateDisplayErrorFlag) {
                                showFailedTransferDialog = true;
                            }
                        }
                    });
                    alert.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (updateDisplayErrorFlag) {
                                showFailedTransferDialog = false;
                            }
                        }
                    });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Timer thread once a minute. UI work goes through handler codes 3 and 5 (time
     * refresh) and 0 (configuration changed). It also retries location setup every fifth tick,
     * pulls server changes unless a database update is running, retries sending when no transfer
     * is active, and deletes old transaction rows.
     */
    class checkForUpdates extends TimerTask {
        @Override
        public void run() {
            // Ensure timer-started tasks run on UI thread
            Message msg1 = handler.obtainMessage();
            msg1.arg1 = 3;
            handler.sendMessage(msg1);

            Message msg2 = handler.obtainMessage();
            msg2.arg1 = 5;
            handler.sendMessage(msg2);

            // Every 5 minutes, let's check location services...
            _ctrGpsTimer++;
            if (_ctrGpsTimer == 5) {
                _ctrGpsTimer = 0;
                onProviderEnabled(null);
            }

            // Check for internet connection.
            if (!isNetworkAvailable()) {
                Logger.Write("No Internet Connection", "", Logger.LogType.COMM_STATUS);
            }

            // When an update is in progress, we have to wait....
            if (PTSingleton.getInstance().updatingDatabase)
                return;

            // Check the local db against the server change level.
            Logger.Write("Checking for updates", "", Logger.LogType.COMM_STATUS);
            int loaded = 0;
            // Keeps loading while the server is ahead. Example: after a full load, LastChange
            // reaches the server level, checkForDbChanges returns false and the loop ends.
            while (checkForDbChanges()) {
                int lastChange = PTSingleton.getInstance().currentSystem.LastChange;
                if (loadDbChanges()) {
                    loaded++;
                }
                // A first block that failed leaves the change level as it was: try again at the next tick
                if (PTSingleton.getInstance().currentSystem.LastChange == lastChange)
                    break;
            }
            Logger.Write("No updates available", "", Logger.LogType.COMM_STATUS);
            // Only a load that returned true raises the configuration-changed dialog.
            if (loaded > 0) {
                // We have to call this in the UI thread, so the only way is
                // via the handler
                msg1 = handler.obtainMessage();
                msg1.arg1 = 0;
                handler.sendMessage(msg1);
            }

            // Retry posting when no transfer is in progress.
            if (!PTSingleton.getInstance().getTransferring()) {
                startTransfer();
            }

            // Delete old transaction data.
            Logger.Write("Deleting old transaction data", "", Logger.LogType.COMM_STATUS);
            DbTransfer dbTransfer = new DbTransfer(getApplicationContext());
            dbTransfer.DeleteByDate();
        }
    }

    /**
     * Reads the server change level and reports it through setServerImage: a negative value is an
     * error (code 2), zero means the site may be down (code 6), and a positive value means
     * available (code 1). It returns true only when the server is ahead of the local LastChange. A
     * missing device id returns false without any request.
     */
    private boolean checkForDbChanges() {
        PowerTrackApplication application = (PowerTrackApplication) ButtonActivity.this
                .getApplication();
        String deviceID = application.getDeviceId_2();
        if (deviceID != null) {
            _serverChangeId = ServerCommunications.GetChangeLevel(getApplicationContext(), deviceID,
                    PTSingleton.getServer());
            if (_serverChangeId < 0) {
                Logger.Write("Error reading updates", "",
                        Logger.LogType.COMM_STATUS);
                setServerImage(false, false);
                return false;
            } else if (_serverChangeId == 0) {
                Logger.Write("Mobile Site could be down", "", Logger.LogType.COMM_STATUS);
                setServerImage(false, true);
                return false;
            } else {
                setServerImage(true, false);
            }

            Logger.Write(
                    "Local ChangeID:" + PTSingleton.getInstance().currentSystem.LastChange,
                    "", Logger.LogType.COMM_STATUS);
            if (_serverChangeId > PTSingleton.getInstance().currentSystem.LastChange)
                return true;
            else
                Logger.Write("Local DB is current", "", Logger.LogType.COMM_STATUS);
        }
        return false;
    }

    /**
     * Requests the change gap in blocks and returns true when at least one block reported result
     * 1. Example: LastChange 1000 and server 2200 give a gap of 1200, so 1200 / 500 = 2 plus one
     * for the remainder makes 3 blocks. Their ranges are 1001–1501, 1502–2002 and 2003–2503, so
     * each block starts one past the previous end.
     */
    private boolean loadDbChanges() {
        Logger.Write("Loading updates", "", Logger.LogType.COMM_STATUS);
        boolean result = false;
        int btmLoopLimit = (_serverChangeId - PTSingleton.getInstance().currentSystem.LastChange)
                / REC_COUNT;
        if ((_serverChangeId - PTSingleton.getInstance().currentSystem.LastChange) % REC_COUNT != 0)
            btmLoopLimit++;
        PowerTrackApplication application = (PowerTrackApplication) ButtonActivity.this
                .getApplication();
        String deviceID = application.getDeviceId_2();
        final int firstChange = PTSingleton.getInstance().currentSystem.LastChange;
        if (deviceID != null) {
            for (int z = 0; z < btmLoopLimit; z++) {
                Logger.Write(
                        "Loading Update Block: "
                                + (z + 1)
                                + ", Change ID's: "
                                + (firstChange + (REC_COUNT * z) + z + 1)
                                + " - "
                                + (firstChange + (REC_COUNT * z) + REC_COUNT + z + 1),
                        "", Logger.LogType.COMM_STATUS);
                ServerCommunications.sqlError = false;
                int serverResult = ServerCommunications.LoadChanges(getApplicationContext(), deviceID,
                        PTSingleton.getServer(), firstChange
                                + (REC_COUNT * z) + z + 1, firstChange
                                + (REC_COUNT * z) + REC_COUNT + z + 1);
                // A failed block stops the load. If earlier blocks succeeded, the system row is
                // reloaded so LastChange matches what was applied, and the timer loop sees the
                // change.
                if (serverResult == -1 || ServerCommunications.sqlError) {
                    Logger.Write("Error Loading Update Block: " + (z + 1), "",
                            Logger.LogType.COMM_STATUS);
                    setServerImage(false, false);
                    if (z > 0) {
                        Logger.Write("Partial Update loaded", "",
                                Logger.LogType.COMM_STATUS);
                        DbSystems dbSystems = new DbSystems();
                        PTSingleton.getInstance().currentSystem = dbSystems
                                .GetSystemsData();
                    }
                    return false;
                }
                if (serverResult == 1) {
                    setServerImage(true, false);
                    result = true;
                } else {
                    setServerImage(true, false);
                }

            }

            Logger.Write("Updates loaded", "", Logger.LogType.COMM_STATUS);
            DbSystems dbSystems = new DbSystems();
            // The system row is reloaded so LastChange reflects the applied blocks. The timer loop
            // compares it with the server level to decide whether to load again.
            PTSingleton.getInstance().currentSystem = dbSystems.GetSystemsData();
        } else {
            Logger.Write("Updates NOT loaded, Device ID not found.", "",
                    Logger.LogType.COMM_STATUS);
        }
        return result;

    }

    /**
     * True when the "Deny Next Day Submittals" function has a security entry and the current
     * user's SecID passes PTSecurity.checkPermission for it. A missing entry or a user without a
     * SecID gives false. It is read again on every call, and queue counts and transfers pass it on
     * to their queries.
     */
    public boolean userHasDenyNextDaySubmittal() {
        DbSecurity dbSecure = new DbSecurity();
        String functionSec = dbSecure.GetFunctionSec("Deny Next Day Submittals");
        String userSecID;

        if (functionSec == null) {
            return false;
        }
        if (PTSingleton.getInstance() != null && PTSingleton.getInstance().currentUser != null
                && PTSingleton.getInstance().currentUser.SecID != null) {
            userSecID = PTSingleton.getInstance().currentUser.SecID;
        } else {
            return false;
        }
        return PTSecurity.checkPermission(userSecID, functionSec);
    }

    // arg1: 0 = configuration changed, 1 = server available, 2 = server unavailable,
    // 3/5 = time tick, 4 = focus first empty button, 6 = server site down.
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 0) {
                if (!_dlgChangeShowing) {
                    _dlgChangeShowing = true;
                    AlertDialog.Builder alert = new AlertDialog.Builder(ButtonActivity.this);
                    alert.setTitle(getResources().getString(R.string.configuration_changed_title));
                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    alert.setMessage(getResources().getString(R.string.system_configuration_changed));
                    alert.setCancelable(false);
                    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Reloads the current type by id and rebuilds the rows, footer and
                            // control state, which discards any values already entered.
                            _dlgChangeShowing = false;
                            // Refresh the current type so the definition is
                            // up-to-date!!
                            int currentTypeID = PTSingleton.getInstance().currentType.TypeID;
                            DbTypes dbTypes = new DbTypes(getBaseContext());
                            PTSingleton.getInstance().currentType = dbTypes
                                    .GetTypeById(currentTypeID);
                            _btnType.setText(PTSingleton.getInstance().currentType.TypeName);
                            ButtonData[] btnData = getButtons(
                                    PTSingleton.getInstance().currentType.TypeID);
                            addButtons(btnData);
                            addFooter();
                            initPerType();
                        }
                    });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
            } else if (msg.arg1 == 1) {
                Drawable icon = getBaseContext().getResources().getDrawable(
                        R.drawable.environment_ok);
                _btnCommunications.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            } else if (msg.arg1 == 2 || msg.arg1 == 6) {
                Drawable icon = getBaseContext().getResources().getDrawable(
                        R.drawable.environment_error);
                _btnCommunications.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                // Counts every unavailable message. Only the first three toast, and the toast says
                // whether the device is offline, the site is down or the server cannot be reached.
                _connectCheck++;
                if (!isNetworkAvailable()) {
                    if (_connectCheck < 4)
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet_message), Toast.LENGTH_LONG).show();
                } else {
                    if (_connectCheck < 4) {
                        if (msg.arg1 == 6)
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.server_offline), Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.unable_to_reach_server), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (msg.arg1 == 3 || msg.arg1 == 5) {
                // Update all the time fields, if in
                // Date/Time-Selection mode
                if (TimeSupport.isTimeLogic(PTSingleton.getInstance().currentType.TimeLogic)) {
                    if (_cbDate.isChecked()) {
                        Date tempDate = new Date();
                        setDateOnTimeSelectors(tempDate);
                    }
                    if (_cbTime.isChecked()) {
                        Date tempDate = new Date();
                        if (PTSingleton.isMDB()) {
                            if (PTSingleton.getInstance().currentType.TypeName.equalsIgnoreCase("Clock Out")
                                    && PTSingleton.getInstance().currentType.TimeAutoTrack == 1
                                    && PTSingleton.getInstance().currentType.TimeInterval == 1) {
                                tempDate.setTime(tempDate.getTime() + 240000);
                            }
                        }
                        setTimeOnTimeSelectors(tempDate);
                    }
                }
            } else if (msg.arg1 == 4) {
                // Focuses and scrolls to the first row with no data. Unlike buttonUpdated, display
                // text alone does not count as filled here.
                for (int i = 0; i < _btnCount; i++) {
                    if (_buttons[i]._bd.MultiSelect == 0) {
                        ButtonRowRetval value = _buttons[i].getValue(false);
                        if (value.DataString.length() == 0) {
                            scrollToPosition(i);
                            _buttons[i].setFocus();
                            activeButton = i;
                            return;
                        }
                    } else {
                        ArrayList<ButtonRowRetval> values = _buttons[i].getValueArray(false);
                        if (values.size() < 1) {
                            scrollToPosition(i);
                            _buttons[i].setFocus();
                            activeButton = i;
                            return;
                        }
                    }
                }
            }
        }
    };

    /**
     * Called from the timer thread, so the server icon state is passed through the handler: code 1
     * for available, 6 for site down, 2 for unreachable.
     */
    private void setServerImage(boolean avail, boolean eleDown) {
        Message msg = handler.obtainMessage();
        if (avail)
            msg.arg1 = 1;
        else
            if (eleDown)
                msg.arg1 = 6;
            else
                msg.arg1 = 2;
        handler.sendMessage(msg);
    }

    // LOCATION LISTENER

    @Override
    public void onLocationChanged(Location location) {
        if (location == null)
            return;
        float lastAccuracy = -1.0f;
        // An empty accuracy string leaves lastAccuracy at -1.0, which counts as no fix.
        if (_lastGPSAccuracy.length() > 0) // last GPS Accuracy.
            lastAccuracy = Float.parseFloat(_lastGPSAccuracy);

        // Only update location if it is better quality and/or is more recent
        boolean flag = (_lastLocation.length() == 0 || lastAccuracy == -1.0f);
        if (!flag) {
            long timeDev = location.getTime() - _lastGPSDateTime.getTime();
            float accuDev = location.getAccuracy() - lastAccuracy;
            flag = (timeDev > 0 && accuDev < 0);
            if (!flag) {
                flag = (timeDev > 0 && location.getAccuracy() <= 50.0);
            }
        }
        if (flag) {
            _lastLocation = location.getLatitude() + ", " + location.getLongitude();
            _lastGPSDateTime = new Date(location.getTime());
            _lastGPSAccuracy = Float.toString(location.getAccuracy());
        }
    }

    /**
     * Disabling any provider drops the stored fix, so the next record gets an empty location until
     * a new fix arrives.
     */
    @Override
    public void onProviderDisabled(String provider) {
        _lastLocation = "";
        _lastGPSDateTime = new Date();
        _lastGPSAccuracy = "-1.0";
        Logger.Write(getResources().getString(R.string.location_services_disabled), "", Logger.LogType.WARNING);
    }

    /**
     * Also called by the timer every fifth tick with a null provider. Setup happens only while
     * _locationManager is still null. It seeds a fix from the cached network or GPS locations with
     * the same rules as onCreate, then registers for updates from both providers.
     */
    @Override
    public void onProviderEnabled(String provider) {
        Logger.Write(getResources().getString(R.string.location_services_enabled), "", Logger.LogType.WARNING);
        if (PTSingleton.getInstance().useLocationServices() && _locationManager == null) {
            try {
                _locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (_locationManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // Returns before any location is read, leaving the current fields
                            // unchanged.
                            requestRequiredPermissions();
                            return;
                        }
                    }
                    Location lastProviderNet = _locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    Location lastProviderGPS = _locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    // Figure out what to use as initial location, if you can use either...
                    Location tempLocation = null;
                    if (lastProviderNet == null && lastProviderGPS != null) {
                        tempLocation = lastProviderGPS;
                    } else if (lastProviderGPS == null && lastProviderNet != null) {
                        tempLocation = lastProviderNet;
                    } else if (lastProviderNet != null && lastProviderGPS != null) {
                        // Has the time changed and accuracy increased?
                        long timeDev = lastProviderNet.getTime() - lastProviderGPS.getTime();
                        float accuDev = lastProviderNet.getAccuracy()
                                - lastProviderGPS.getAccuracy();
                        if (timeDev > 0 && accuDev < 0) {
                            tempLocation = lastProviderNet;
                        } else {
                            if (timeDev <= 0 && accuDev >= 0) {
                                tempLocation = lastProviderGPS;
                            } else {
                                if (timeDev > 0 && lastProviderNet.getAccuracy() <= 50.0) {
                                    tempLocation = lastProviderNet;
                                } else {
                                    if (timeDev <= 0 && lastProviderGPS.getAccuracy() <= 50.0) {
                                        tempLocation = lastProviderGPS;
                                    } else {
                                        if (timeDev <= 0) {
                                            tempLocation = lastProviderGPS;
                                        } else {
                                            tempLocation = lastProviderNet;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (tempLocation != null) {
                        _lastLocation = tempLocation.getLatitude() + ", "
                                + tempLocation.getLongitude();
                        _lastGPSDateTime = new Date(tempLocation.getTime());
                        _lastGPSAccuracy = Float.toString(tempLocation.getAccuracy());
                    } else {
                        _lastLocation = "";
                        _lastGPSDateTime = new Date();
                        _lastGPSAccuracy = "-1.0";
                    }

                    // Removing first avoids registering this listener twice. Both providers then
                    // report every 5 s with no minimum distance.
                    _locationManager.removeUpdates(ButtonActivity.this);
                    _locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 5000, 0, this);
                    _locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 5000, 0, this);
                } else {
                    _lastLocation = "";
                    _lastGPSDateTime = new Date();
                    _lastGPSAccuracy = "-1.0";
                    Toast.makeText(getBaseContext(),
                            getResources().getString(R.string.location_services_unavailable),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                _lastLocation = "";
                _lastGPSDateTime = new Date();
                _lastGPSAccuracy = "-1.0";
                Toast.makeText(getBaseContext(),
                        getResources().getString(R.string.location_services_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.Write("Location Services Status Changed:" + status, "", Logger.LogType.WARNING);
    }

    // END LOCATION LISTENER

    public void scrollToPosition(final int pos) {
        final View child = _tblButtons.getChildAt(pos);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                _scrollView.smoothScrollTo(0, child.getTop());
            }
        });
    }

    /**
     * Sent with a 100 ms delay through code 4, so it is handled after messages and layout already
     * queued on the main thread.
     */
    public void setFocusToFirstEmpty() {
        Message msg = handler.obtainMessage();
        msg.arg1 = 4;
        handler.sendMessageDelayed(msg, 100);
    }

    /**
     * Recomputes allocation after returning from another screen, then registers network and GPS
     * updates every 5 s or 5 m for enabled providers. Missing permission asks again and skips
     * registration, which leaves onPause's removeUpdates as the only listener call until
     * permission is granted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isOutSideofPowerTrack = false;
        if (isGoOtherActivity)
            calcTimeAllocation(_taData.employee);
        isGoOtherActivity = false;
        if (PTSingleton.getInstance().useLocationServices() && _locationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestRequiredPermissions();
                    return;
                }
            }
            if (_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                _locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 5000, 5, this);
            }
            if (_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                _locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 5000, 5, this);
            }
        }
    }

    /**
     * Stops location updates while the screen is hidden. onResume registers them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (PTSingleton.getInstance().useLocationServices()) {
            if (_locationManager != null) {
                _locationManager.removeUpdates(this);
            }
        }
    }

    /**
     * Runs once per scanner. It attaches this activity as data and status listener, uses the
     * hardware trigger, enables the device and starts the first read. notInitializeReadScanner is
     * cleared so the IDLE status that follows does not start a second read.
     */
    private void initializeScanner() throws ScannerException {
        if (scanner == null) {
            barcodeManager = (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
            scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
            scanner.addDataListener(this);
            scanner.addStatusListener(this);
            scanner.triggerType = Scanner.TriggerType.HARD;
            scanner.enable();
            notInitializeReadScanner = false;
            scanner.read();
        }
    }

    /**
     * False until the first IDLE after initialization. Later IDLE states re-arm the scanner with
     * read().
     */
    private boolean notInitializeReadScanner = false;

    @Override
    public void onOpened(EMDKManager emdkManager) {
        // Kept so onDestroy can release it. A failure to set up the scanner is only printed, and
        // the app keeps running without it.
        this.emdkManager = emdkManager;
        try {
            initializeScanner();
        } catch (ScannerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the EMDK thread. It hands a successful scan to AsyncDataUpdate, whose
     * onPostExecute applies it on the UI thread.
     */
    @Override
    public void onData(ScanDataCollection scanDataCollection) {
        if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
            new AsyncDataUpdate().execute(scanDataCollection);
            for (ScanDataCollection.ScanData data : scanDataCollection.getScanData()) {
                Log.d(TAG, "onData: " + TAGG + data.getData());
            }
        }
    }

    @Override
    public void onStatus(StatusData statusData) {
        StatusData.ScannerStates state = statusData.getState();
        // IDLE is the only state handled. It waits 100 ms, then starts the next read once
        // initialization has passed.
        switch (state) {
            case IDLE: {
                try {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Re-arm the scanner for the next read once initialized.
                    if (notInitializeReadScanner) {
                        scanner.read();
                    }
                    notInitializeReadScanner = true;
                } catch (ScannerException e) {
                    Log.d(TAG, "onStatus: ScannerException " + TAGG + e.getLocalizedMessage() + " " + e.getMessage());
                }
                break;
            }
            default:
                break;
        }
    }

    int dataLength = 0;

    /**
     * Takes the last code in a scan collection and loads it into the row whose edit box has focus,
     * then moves focus to the next row's edit box. An empty result or no focused row changes
     * nothing.
     */
    private class AsyncDataUpdate extends AsyncTask<ScanDataCollection, Void, String> {
        @Override
        protected String doInBackground(ScanDataCollection... params) {
            String barcode = "";
            ScanDataCollection scanDataCollection = params[0];
            if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
                for (ScanDataCollection.ScanData data : scanDataCollection.getScanData())
                    barcode = data.getData();
            }
            return barcode;
        }

        @Override
        protected void onPostExecute(String _data) {
            // An empty barcode comes from a failed collection and is ignored.
            if (_data == null || _data.isEmpty()) return;
            int currentFocusIndex = -1;
            for (int i = 0; i < _buttons.length - 1; i++) {
                if (_buttons[i] != null && _buttons[i]._editText != null) {
                    if (getCurrentFocus() == _buttons[i]._editText) {
                        Log.d(TAG, "onPostExecute: " + TAGG + _data);
                        _buttons[i]._editText.setText(_data);
                        _buttons[i].LoadBarcodeData(_data);
                        // Points at the following row so the next scan fills it.
                        currentFocusIndex = i + 1;
                        break;
                    }
                }
            }

            // Move focus to the next button after a scan.
            if (currentFocusIndex != -1 && _buttons[currentFocusIndex] != null)
                _buttons[currentFocusIndex]._editText.requestFocus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged: " + TAGG);
    }

    @Override
    public void onClosed() {

    }

    /**
     * Cancels the update timer, detaches this activity from the scanner and disables it, then
     * releases the EMDK manager. Each field is nulled after release.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        _timerUpdates.cancel();
        try {
            if (scanner != null) {
                scanner.removeDataListener(this);
                scanner.removeStatusListener(this);
                scanner.disable();
                scanner = null;
            }
        } catch (ScannerException e) {
            e.printStackTrace();
        }

        if (emdkManager != null) {
            // Clean up the objects created by EMDK manager
            emdkManager.release();
            emdkManager = null;
        }
    }

    /**
     * Set by initializeScanner and onOpened. They stay null on devices that never opened the EMDK
     * manager, and onDestroy checks for that.
     */
    private Scanner scanner = null;
    private BarcodeManager barcodeManager = null;
    private EMDKManager emdkManager = null;
}
