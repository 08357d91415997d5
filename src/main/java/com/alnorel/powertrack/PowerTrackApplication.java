/*
 * Prepares process-wide state when the application starts. It creates the PTSingleton first and
 * then fills it from the saved preferences: server addresses, WAN mode, location setting, report
 * server and diagnostics flag. It finally loads the current system record. It also offers a helper
 * that posts work to the main thread and a device-ID lookup based on ANDROID_ID.
 */
package com.alnorel.powertrack;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.alnorel.powertrack.DbObjects.DbSystems;

public class PowerTrackApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// A VmPolicy built with no options enabled replaces any earlier VM policy with one that
		// detects nothing.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

		
		// Must run first, because every following line dereferences PTSingleton.getInstance().
		initSingletons();
		
		SharedPreferences prefs = getSharedPreferences(PreferenceUtils.PREFERENCES_NAME, MODE_PRIVATE);

		// When no WAN address has been saved, the default comes from the singleton's serverDefault
		// field.
		PTSingleton.getInstance().ipWAN = prefs.getString(PreferenceUtils.WAN_IP, PTSingleton.getInstance().serverDefault);		
		PTSingleton.getInstance().ipLAN = prefs.getString(PreferenceUtils.LAN_IP, PreferenceUtils.DEFAULT_LAN_IP);
		PTSingleton.getInstance().modeWAN = prefs.getBoolean(PreferenceUtils.WAN_MODE, PreferenceUtils.DEFAULT_WAN_MODE);		
		PTSingleton.getInstance().setUseLocationServices(prefs.getBoolean(PreferenceUtils.USE_LBS, PreferenceUtils.DEFAULT_USE_LBS));		
		// A missing report server stays null, so getReportServer falls back to the main server.
		PTSingleton.getInstance().reportServer = prefs.getString(PreferenceUtils.RPT_SERVER, null);
		PTSingleton.getInstance().sendDiagnostics = prefs.getBoolean(PreferenceUtils.DIAGNOSTICS, PreferenceUtils.DEFAULT_DIAGNOSTICS);
		
		DbSystems dbSys = new DbSystems();
		PTSingleton.getInstance().currentSystem = dbSys.GetSystemsData();
	}

	/**
	 * Posting through the main looper lets callers on any thread show UI, such as the toast below.
	 */
	public void runOnMainThread(Runnable r){
		new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * On Android M and later, when READ_PHONE_STATE is not granted, a toast is shown and null is
	 * returned. Otherwise the result is ANDROID_ID. A null ID, or one under 3 characters after
	 * trimming (for example "ab"), is replaced by Constants.DEFAULT_DEVICE_ID.
	 */
	public String getDeviceId_2(){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			int permissionCheck = PackageManager.PERMISSION_DENIED;
			permissionCheck = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED){
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(PowerTrackApplication.this, getResources().getString(R.string.device_id_not_found), Toast.LENGTH_LONG).show();
					}
				});
				return null;
			}
		}

		String deviceId = "";

		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		String sAndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (sAndroidId == null)
			sAndroidId = Constants.DEFAULT_DEVICE_ID;
		deviceId = sAndroidId;

		if ( deviceId != null && deviceId.trim().length() < 3 ){
			deviceId = Constants.DEFAULT_DEVICE_ID;
		}

		return deviceId;
	}
	
	protected void initSingletons() {
		
		PTSingleton.initInstance(getApplicationContext());
		
	}
}
