/*
 * Registers the device with a server. The screen shows which server the device is registered with
 * and takes a user id and password. Register starts a background task that fetches a device key
 * for the current server. A key that passes the checks is saved in shared preferences with that
 * server, copied into PTSingleton, and followed by a completion dialog. A separate edit dialog
 * changes the stored WAN and LAN addresses and the location-services flag, writing them to both
 * preferences and PTSingleton.
 */
package com.alnorel.powertrack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnorel.powertrack.Utility.ServerCommunications;

public class DeviceRegisterActivity extends BaseActivity {
	private Button _buttonRegister, _buttonExit, _buttonEditServer;
	private TextView _textServer;
	private EditText _editUserId, _editPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_register_layout);
		// Each init method looks up its view and attaches listeners, so all must run after
		// setContentView; before it, findViewById finds nothing.
		init_textServer();
		init_editUserId();
		init_editPassword();
		init_buttonRegister();
		init_buttonExit();
		initEditServer();
	}
	
	@Override
	public void onBackPressed() {
		finish();		
	}

	private void init_buttonRegister() {
		_buttonRegister = (Button) findViewById(R.id.btnRegister);
		_buttonRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener goes to the background task, which reports the fetched key, or
				// null, back through onDeviceCodeFetched.
				getDeviceKey(new ServerCommunications.IDeviceCodeFetchedListener() {
					@Override
					public void onDeviceCodeFetched(String keyValue) {
						if(keyValue == null){
							Toast.makeText(getBaseContext(), getResources().getString(R.string.cant_register_device), Toast.LENGTH_LONG).show();
						}else if(keyValue.length() < 20 || keyValue.equalsIgnoreCase("Authentication Failed")){
							Toast.makeText(getBaseContext(), getResources().getString(R.string.cant_register_device), Toast.LENGTH_LONG).show();
						}else {
							// The key is stored under DEVICE; init_textServer treats any stored
							// value other than DEFAULT_DEVICE as registered.
							final SharedPreferences mPrefs = getSharedPreferences(PreferenceUtils.PREFERENCES_NAME, MODE_PRIVATE);
							final SharedPreferences.Editor mEditor = mPrefs.edit();
							mEditor.putString(PreferenceUtils.DEVICE, keyValue);
							mEditor.commit();
							
							final SharedPreferences.Editor mEditor2 = mPrefs
									.edit();
							// Records which server issued the key; init_textServer reads it back
							// to label the screen.
							mEditor2.putString(PreferenceUtils.REG_SERVER,
									PTSingleton.getServer());
							mEditor2.commit();
				
							// Refreshes the label here because init_textServer runs only once, in
							// onCreate.
							_textServer.setText(PTSingleton.getServer());
							PTSingleton.getInstance().keyValue = keyValue;
							PTSingleton.getInstance().registeredURL = PTSingleton.getServer();
							ShowRegistrationComplete();
						}
					}
				});
			}
		});
	}

	private void init_buttonExit() {
		_buttonExit = (Button) findViewById(R.id.btnExit);
		_buttonExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void init_textServer() {
		_textServer = (TextView) findViewById(R.id.textServer);
		final SharedPreferences mPrefs = getSharedPreferences(PreferenceUtils.PREFERENCES_NAME, MODE_PRIVATE);
		// Three cases: no stored key shows not_registered, a key with no stored server shows
		// unknown, and otherwise the stored server address is shown.
		if (mPrefs.getString(PreferenceUtils.DEVICE, PreferenceUtils.DEFAULT_DEVICE).equals(PreferenceUtils.DEFAULT_DEVICE)){
			_textServer.setText(getResources().getString(R.string.not_registered));
		}else{
			if(mPrefs.getString(PreferenceUtils.REG_SERVER, PreferenceUtils.DEFAULT_REG_SERVER).equals(PreferenceUtils.DEFAULT_REG_SERVER)){
				_textServer.setText(getResources().getString(R.string.unknown));
			}else{
				_textServer.setText(mPrefs.getString(PreferenceUtils.REG_SERVER, PreferenceUtils.DEFAULT_REG_SERVER));
			}
		}
	}
	
	private void init_editUserId() {
		_editUserId = (EditText) findViewById(R.id.editUser);
	}

	private void init_editPassword() {
		_editPassword = (EditText) findViewById(R.id.editPassword);
	}

	private void getDeviceKey(ServerCommunications.IDeviceCodeFetchedListener deviceCodeFetchedListener) {
		// When getDeviceId_2 returns null, no task is started and the listener is never called, so
		// nothing appears after pressing Register.
		final PowerTrackApplication app = (PowerTrackApplication) getApplication();
		String deviceId = app.getDeviceId_2();
		if(deviceId != null) {
			String userId = _editUserId.getText().toString();
			String password = _editPassword.getText().toString();
			// The server, user id and password are read at click time, so later edits to the
			// fields do not affect this request.
			final ServerCommunications.GetDeviceCodeAsyncTask getDeviceCodeAsync =
					new ServerCommunications.GetDeviceCodeAsyncTask(PTSingleton.getServer(), deviceId,
							userId,  password, 5, deviceCodeFetchedListener, getBaseContext()); 
			// THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
			// queueing behind them on the default serial executor.
			getDeviceCodeAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private void ShowRegistrationComplete() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.registration_complete_title));
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setMessage(getResources().getString(R.string.registration_complete_message));
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		           // Do Nothing
		       }
		});
		AlertDialog mAlertDialog2 = dialogBuilder.create();
		mAlertDialog2.show();	
	}
	
	private void initEditServer() {
		_buttonEditServer = (Button) findViewById(R.id.buttonEditServer);
        _buttonEditServer.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
          	LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
          	View view = mInflater.inflate(R.layout.edit_server, null);
                final Dialog dialog = new Dialog(DeviceRegisterActivity.this);
            	dialog.setContentView(view);
            	dialog.setTitle(getResources().getString(R.string.edit_server_addresses));
            	dialog.setCancelable(true);
            	
            	Button buttonSave = (Button) dialog.findViewById(R.id.buttonSave);
            	Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
            	Button buttonGPS = (Button) dialog.findViewById(R.id.buttonGPS);
                final CheckBox cbLocation = (CheckBox) dialog.findViewById(R.id.cbLocationSvcs);

            	final EditText editWan = (EditText) dialog.findViewById(R.id.editWAN);
            	final EditText editLan = (EditText) dialog.findViewById(R.id.editLAN);
            	
            	final SharedPreferences app_preferences = getSharedPreferences(PreferenceUtils.PREFERENCES_NAME, MODE_PRIVATE);
            	// The WAN field falls back to PTSingleton's serverDefault when nothing has been
            	// saved; the LAN field and the checkbox fall back to the PreferenceUtils defaults.
            	editWan.setText(app_preferences.getString(PreferenceUtils.WAN_IP, PTSingleton.getInstance().serverDefault));
            	editLan.setText(app_preferences.getString(PreferenceUtils.LAN_IP, PreferenceUtils.DEFAULT_LAN_IP));
                cbLocation.setChecked(app_preferences.getBoolean(PreferenceUtils.USE_LBS, PreferenceUtils.DEFAULT_USE_LBS));

				buttonSave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each value is written to preferences, so it survives a restart, and to
						// PTSingleton, so it takes effect at once.
						SharedPreferences.Editor mEditor = app_preferences.edit();
			            mEditor.putString(PreferenceUtils.WAN_IP, editWan.getText().toString());
						mEditor.commit();
						mEditor.putString(PreferenceUtils.LAN_IP, editLan.getText().toString());
			            mEditor.commit();
                        mEditor.putBoolean(PreferenceUtils.USE_LBS, cbLocation.isChecked());
                        mEditor.commit();
						PTSingleton.getInstance().ipWAN = editWan.getText().toString();
						PTSingleton.getInstance().ipLAN = editLan.getText().toString();
                        PTSingleton.getInstance().setUseLocationServices(cbLocation.isChecked());
						dialog.dismiss();
					}
				});
				
				buttonCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				// Opens the system location settings screen and leaves this dialog open.
				buttonGPS.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent gpsOptionsIntent = new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(gpsOptionsIntent);		
					}
				});

            	dialog.show();
            }
        });
	}
	
}
