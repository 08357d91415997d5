/*
 * Runs the login screen. It fills in the last user ID and treats the app as unregistered while the
 * stored device key still equals its default. It checks credentials against the local user table
 * before opening ButtonActivity. A successful login stores the user and the device key in
 * PTSingleton and saves the user ID for next time. The change-password dialog validates its four
 * fields on a worker thread and posts an XML request to the server with the device key as apiKey.
 * Only after the server answers "ok" does it update the local copy.
 */
package com.alnorel.powertrack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnorel.powertrack.BizObjects.User;
import com.alnorel.powertrack.DbObjects.DbUser;
import com.alnorel.powertrack.Utility.DeviceInterface.Logger;
import com.alnorel.powertrack.Utility.DeviceInterface.Sound;
import com.alnorel.powertrack.Utility.SynchSupport;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The login Activity
 */
public class PowerTrackActivity extends BaseActivity {

	private EditText _editUserId;
	private EditText _editPassword;
	private Button _buttonLogin;
	private Button _buttonExit;
	private Button _buttonSettings;
	private Button _buttonChangePassword;
	private TextView _textVersion;
	/**
	 * Created on the first options-menu build and reused on later builds.
	 */
	private Intent _intent;
	private PowerTrackApplication _app;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		_app = (PowerTrackApplication)getApplication();
		getApplicationContext().getPackageName();
		
		try {
			// initialize Text view
			textVersionInit();
				
			// initialize User ID
			editUserIdInit();
			
			// initialize User's Password
			editPasswordInit();

			// initialize Buttons
			buttonExitInit();
			buttonSettingsInit();
			buttonLoginInit();
			buttonChangePasswordInit();
			
			// When a saved user ID was filled in, the cursor goes straight to the password field.
			if (_editUserId.getText().length() > 0){
				_editPassword.requestFocus();				
			} 
			else{
				_editUserId.requestFocus();
			}
			
			SharedPreferences prefs= getSharedPreferences(PreferenceUtils.PREFERENCES_NAME, MODE_PRIVATE);
			String keyvalue = prefs.getString(PreferenceUtils.DEVICE, PreferenceUtils.DEFAULT_DEVICE);
			// An unset device key means the app is not registered. The warning is shown and
			// onCreate returns early, so Sound.loadSound is called here because the call at the
			// end would be skipped.
			if (keyvalue.equals(PreferenceUtils.DEFAULT_DEVICE)){
				ShowRegistrationWarning();
				Sound.loadSound(this);
				return;
			}
			else{
				// The device key is copied into the singleton because processPasswordWebService
				// sends it as the apiKey query value.
				PTSingleton.getInstance().keyValue = prefs.getString(PreferenceUtils.DEVICE, PreferenceUtils.DEFAULT_DEVICE);
				PTSingleton.getInstance().registeredURL = prefs.getString(PreferenceUtils.REG_SERVER, PreferenceUtils.DEFAULT_REG_SERVER);				
			}
			
		}catch(Exception e){
			Log.d("Exception:", e.getMessage());
		}
		
		Sound.loadSound(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the shared connection; the next PTSingleton.getDatabase call reopens it.
		PTSingleton.getDatabase().close();
		Sound.release();
	}

	private void textVersionInit(){
		
		_textVersion = (TextView) findViewById(R.id.textVersion);
		
		String versionNumber = BuildConfig.VERSION_NAME;
		_textVersion.setText(getResources().getString(R.string.version_text, versionNumber));
	}
	
	private void editUserIdInit(){
		_editUserId = (EditText)findViewById(R.id.editUserId);
		SharedPreferences prefs= getSharedPreferences(PreferenceUtils.PREFERENCES_NAME, MODE_PRIVATE);
		// Pre-fills the field with the user ID that the last successful login saved.
		_editUserId.setText(prefs.getString(PreferenceUtils.DEFAULT_USER_KEY, PreferenceUtils.DEFAULT_USER_VALUE ));	
	}
	
	private void editPasswordInit(){
		_editPassword = (EditText)findViewById(R.id.editPassword);
	}
	
	private void buttonExitInit(){
		_buttonExit = (Button)findViewById(R.id.buttonExit);
		_buttonExit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Button to change current user's password
	 */
	private void buttonChangePasswordInit(){
		_buttonChangePassword = (Button)findViewById(R.id.btnChangePassword);
		_buttonChangePassword.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				changePassword();
			}
		});
	}
	
	/**
	 * Initialize "Settings" Button
	 */
	private void buttonSettingsInit(){
		
		// The settings button uses the buttonAbout view ID and opens ServerActivity.
		_buttonSettings = (Button)findViewById(R.id.buttonAbout);
		_buttonSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), ServerActivity.class));
			}
		});
	}
	
	/**
	 * Initialize "login" Button and checks to see if the application has been
	 * registered or not, and if the User and password exist in the database
	 */
	private void buttonLoginInit(){
		
		_buttonLogin = (Button)findViewById(R.id.buttonLogin);
		
		_buttonLogin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				SharedPreferences prefs= getSharedPreferences(PreferenceUtils.PREFERENCES_NAME, MODE_PRIVATE);
				// Registration is checked on every click, not only in onCreate, so a device key
				// saved after the screen was created is picked up.
				String keyvalue = prefs.getString(PreferenceUtils.DEVICE, PreferenceUtils.DEFAULT_DEVICE);
				
				if (keyvalue.equals(PreferenceUtils.DEFAULT_DEVICE)){
					ShowRegistrationWarning();
				} else {
					
					PTSingleton.getInstance().keyValue = prefs.getString(PreferenceUtils.DEVICE, PreferenceUtils.DEFAULT_DEVICE);
					
					DbUser dbUser = new DbUser(getApplicationContext());
					
					// VerifyUser returns null when the ID and password do not match a local user.
					User user = dbUser.VerifyUser(_editUserId.getText().toString(), _editPassword.getText().toString());
					if(user == null){
						Toast.makeText(getBaseContext(), getResources().getString(R.string.login_failed_error), Toast.LENGTH_SHORT).show();
						// Clears any user left over from an earlier login, so later screens do not
						// see stale credentials.
						PTSingleton.getInstance().currentUser = null;
					} else {

						// If the typed password contains this marker text, an extra toast is
						// shown; the login still continues normally.
						if (_editPassword.getText().toString().indexOf("SUPER_PASSWORD_PLACEHOLDER") > -1){
							Toast.makeText(getBaseContext(), getResources().getString(R.string.login_super), Toast.LENGTH_SHORT).show();
						}
						
						PTSingleton.getInstance().currentUser = user;

						// commit writes the user ID synchronously, before the next screen starts,
						// so it is there to pre-fill next time.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(PreferenceUtils.DEFAULT_USER_KEY, _editUserId.getText().toString());
						editor.commit();
						
						startActivity(new Intent(getApplicationContext(), ButtonActivity.class));	
					}
				}
			}
		});
	}
	
	/**
	 * Builds four text fields in a vertical layout inside an alert dialog. The validate-and-submit
	 * work runs on a worker thread when OK is pressed.
	 */
	private void changePassword(){

		// Create the edit texts to display to the user.
		final EditText textUser = new EditText(this);
		textUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		textUser.setHint(getResources().getString(R.string.username_hint));

		final EditText textPword = new EditText(this);
		textPword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		textPword.setHint(getResources().getString(R.string.current_password_hint));

		final EditText textPwordNew = new EditText(this);
		textPwordNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		textPwordNew.setHint(getResources().getString(R.string.new_password_hint));

		final EditText textPwordRetype = new EditText(this);
		textPwordRetype.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		textPwordRetype.setHint(getResources().getString(R.string.re_enter_new_password_hint));

		//create a layout.
		LinearLayout layout = new LinearLayout(getApplicationContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(textUser);
		layout.addView(textPword);
		layout.addView(textPwordNew);
		layout.addView(textPwordRetype);

		// Display the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder
				.setView(layout)
				.setTitle(getResources().getString(R.string.change_password))
				.setMessage(getResources().getString(R.string.change_password_message))
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.create();

		// We do this so that we don't close the window after the "OK" button is selected
		dialog.setOnShowListener(new DialogInterface.OnShowListener()  {

			@Override
			public void onShow(DialogInterface dialogInt) {
				// The positive button exists only once the dialog is shown, which is why it is
				// looked up inside onShow.
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(final View viewDialog) {
						// The server call runs off the UI thread; OK is off until its answer is in.
						viewDialog.setEnabled(false);
						new Thread(new Runnable() {
							public void run() {
								// This runs off the UI thread. Its messages are posted back
								// through showToast.
								final boolean success = processChangePassword(textUser, textPword, textPwordNew, textPwordRetype);
								runOnUiThread(new Runnable() {
									public void run() {
										// OK is re-enabled whatever the outcome, so the user can
										// retry after a failure.
										viewDialog.setEnabled(true);
										if (success)
										{
											dialog.dismiss();
										}
										// Otherwise, leave the dialog so that the user can fix mistakes or try again.
									}
								});
							}
						}).start();
					}
				});
			}
		});
		
		dialog.show();
		
	}

	/**
	 * Checks the fields in order and stops at the first problem with a toast and false. The checks
	 * are: empty user, empty current password, new or retyped password shorter than
	 * PASSWORD_MIN_LENGTH, then a mismatch. For example, "abc1" against "abc2" passes the length
	 * checks when the minimum is 4 but fails the comparison. Only when all checks pass is the
	 * server called, and then the local table updated.
	 */
	private boolean processChangePassword(EditText textUser, EditText textPassword, EditText textNewPassword, EditText textRetypePassword)
	{
		if (textUser.getText().length() < 1){
			showToast(getResources().getString(R.string.user_empty_error), Toast.LENGTH_SHORT);
			return false;
		}
		
		if (textPassword.getText().length() < 1){
			showToast(getResources().getString(R.string.password_empty_error), Toast.LENGTH_SHORT);
			return false;
		}
		
		if (textNewPassword.getText().length() < Constants.PASSWORD_MIN_LENGTH){
			showToast(getResources().getString(R.string.empty_new_password_error), Toast.LENGTH_SHORT);
			return false;
		}
		
		if (textRetypePassword.getText().length() < Constants.PASSWORD_MIN_LENGTH){
			showToast(getResources().getString(R.string.re_enter_password_error), Toast.LENGTH_SHORT);
			return false;
		}
			
		// Compare the new password with what was retyped
		if (!textNewPassword.getText().toString().equals(textRetypePassword.getText().toString()))
		{
			showToast(getResources().getString(R.string.passwords_mismatch_error), Toast.LENGTH_SHORT);
			return false;
		}
		
		boolean success;
		// Do the web service call to change the password on the server.
		success = processPasswordWebService(textUser.getText().toString(), textPassword.getText().toString(), textNewPassword.getText().toString());
		// The local password is left untouched unless the server accepted the change.
		if (success == false)
			return false;
		
		// Change the password in the local database too.
		DbUser dbUser = new DbUser(getApplicationContext());
		
		// getUserId returns a list whose first two entries identify the user for
		// updateUserPassword. A null result shows an error and returns false, even though the
		// server password has already been changed at this point.
		ArrayList<String> userIds = dbUser.getUserId(textUser.getText().toString());
		if (userIds == null){
			showToast(getResources().getString(R.string.update_local_user_error), Toast.LENGTH_SHORT);
			return false;
		}
		
		dbUser.updateUserPassword(userIds.get(0), userIds.get(1), textNewPassword.getText().toString());
		showToast(getResources().getString(R.string.password_changed_message), Toast.LENGTH_SHORT);
		
		return true;
	}
	
	private boolean processPasswordWebService(String user, String password, String newPassword)
	{
		

		try {
			// Sets a permit-all StrictMode thread policy on the calling thread before the network
			// call is made.
			enableStrictMode();
			String urlStr = PTSingleton.getServer().concat(Constants.Endpoints.ENDPOINT_CHANGE_PASSWORD).concat("?apiKey=").concat(PTSingleton.getInstance().keyValue);
			if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://"))
				urlStr = "http://" + urlStr;
			URI uri = new URI(urlStr);
			
			// SynchSupport builds the XML request body from the user, the current password and the
			// new password.
			String xmlRequest = SynchSupport.BuildPasswordXml(user, password, newPassword, this.getBaseContext());
			
			byte[] bytes = xmlRequest.getBytes("UTF-8");
			ByteArrayEntity bae;
			DefaultHttpClient httpclient;
			HttpPost httpPost;
			
			bae = new ByteArrayEntity(bytes);
			httpclient = new DefaultHttpClient();
			httpPost = new HttpPost(uri);
			httpPost.setHeader("Content-Type", "text/xml; charset=utf-8"); 
			httpPost.setEntity(bae);
			
			HttpResponse response = httpclient.execute(httpPost);			
			StatusLine status = response.getStatusLine();
			
			// Logs the status code and reason phrase whatever the outcome, before the body is
			// read.
			Logger.Write(status.getStatusCode()+":"+status.getReasonPhrase(), this.toString(), Logger.LogType.COMM_STATUS);
			

			String result = EntityUtils.toString(response.getEntity());
			// The body has already been read into result, so the connection manager can be shut
			// down here.
			httpclient.getConnectionManager().shutdown();
			// Any reply shorter than 12 characters is shown to the user as an error instead of
			// being parsed.
			if (result.length() < 12)
			{
				showToast("Error: " + result, Toast.LENGTH_LONG);
				return false;
			}
			
			// Take the text between the opening tag and "</return>"
			result = result.substring(8, result.indexOf("</return>"));
			// Only the text "ok", in any letter case, counts as success; any other text is shown
			// as the error.
			if (result.equalsIgnoreCase("ok"))
			{
				return true;
			}
			else
			{
				showToast("Error: " + result, Toast.LENGTH_LONG);
				return false;
			}
		} 
		catch (Exception e) {
			Logger.Write(e.getMessage(), this.toString(), Logger.LogType.ERROR);
			Logger.Write(e.getMessage(), this.toString(), Logger.LogType.COMM_STATUS);
			showToast("Error: "+ e.getMessage(), Toast.LENGTH_LONG);
			return false;
		}
	}
	
	/** Shows a toast from any thread. */
	private void showToast(final String text, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getBaseContext(), text, duration).show();
			}
		});
	}
	
	public void enableStrictMode() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (_intent == null){
			_intent = new Intent(this, ServerActivity.class);
		}
			
		MenuItem myMenuItem = menu.add(getResources().getString(R.string.communications));
		myMenuItem.setIcon(android.R.drawable.ic_menu_upload)
			.setIntent(_intent);
		
		return true;
	}
	
	/**
	 * The OK button has an empty handler and only closes the dialog; the registration state is not
	 * changed.
	 */
	private void ShowRegistrationWarning(){
		
		AlertDialog.Builder alertWarning = new AlertDialog.Builder(this);

		alertWarning.setTitle(getResources().getString(R.string.client_not_registered_title));
		alertWarning.setIcon(android.R.drawable.ic_dialog_alert);
		alertWarning.setMessage(getResources().getString(R.string.client_not_registered_message));
		alertWarning.setCancelable(true);
		alertWarning.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		AlertDialog AlertMsg = alertWarning.create();
		AlertMsg.show();			
	}
	
	/**
	 * Returns the package version name, or "Unknown" when the package manager cannot find this
	 * package.
	 */
	private String GetVersionString(){
		PackageManager manager = this.getPackageManager();
		
		try {
			PackageInfo info = manager.getPackageInfo(
			    this.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "Unknown";
		}
	}
}
