/*
 * Base for end-to-end tests run under Robolectric: each test starts a local PTService, points the
 * app and its diagnostics at it, and clears the PTSingleton before calling the application's
 * onCreate again. Helpers drive screens through their widgets and poll with waitFor, which runs
 * the main looper while background threads and the server work. loginToEntryScreen chains
 * registration, database download and login. It remembers the entry screen so that stopServer can
 * wait for its upload and destroy it before closing the database and the server.
 */
package com.alnorel.powertrack;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import ptservice.PTService;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user does: the PTService stand-in on 127.0.0.1, the app's server setting pointed at it, the
 * device's permissions granted as the user would answer the permission dialog, and PowerTrackApplication started
 * afresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * The account the helpers type on the registration and login screens.
	 */
	protected static final String USER = "jsmith";
	protected static final String PASSWORD = "field123";

	protected PTService server;
	protected PowerTrackApplication app;
	private ActivityController<ButtonActivity> entryScreen;

	@Before
	public void startApp() throws Exception {
		server = PTService.start();
		Constants.DIAGNOSTICS_URL = server.diagnosticsUrl();
		app = (PowerTrackApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		// commit writes synchronously, so the server address and WAN mode are stored before the
		// application is started again below.
		prefs().edit().putString(PreferenceUtils.WAN_IP, server.url()).putBoolean(PreferenceUtils.WAN_MODE, true).commit();
		// The singleton outlives a test in Robolectric's sandbox: start the application again on a fresh one.
		Field instance = PTSingleton.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clears the static field so none of the previous test's singleton state is left for
		// onCreate to find.
		instance.set(null, null);
		app.onCreate();
	}

	/** Closes the entry screen once its upload has ended, which stops its minute timer before the next test. */
	@After
	public void stopServer() {
		if (entryScreen != null) {
			waitFor("the upload to end", () -> !PTSingleton.getInstance().getTransferring());
			// Destroying the screen only after the transfer flag clears keeps its work from
			// touching the database that is closed just below.
			entryScreen.pause().stop().destroy();
		}
		PTSingleton.getDatabase().close();
		server.stop();
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences(PreferenceUtils.PREFERENCES_NAME, 0);
	}

	/** Runs the main looper until the condition holds, while worker threads and the stand-in do their part. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 30 seconds of wall-clock time, polling about every 20 ms.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Idling first lets results posted by worker threads run before the condition is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Runs the main looper, the screens' short delayed messages (focus moves) included. */
	protected static void settle() {
		// 300 ms of simulated time runs messages posted with small delays as well as those already
		// due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Opens the date dialog of the screen's date button, picks the day in its calendar and presses Done. */
	protected static void pickDate(Activity screen, int dateButton, Calendar day) {
		click(screen, dateButton);
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		// performClick returns false when no click listener is set, so the assertion catches a
		// Done button without a handler.
		assertTrue(dialog.findViewById(R.id.button_done).performClick());
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
	}

	/** Registers the device on the registration screen as the user does. */
	protected void registerDevice() {
		DeviceRegisterActivity register = Robolectric.buildActivity(DeviceRegisterActivity.class).setup().get();
		type(register, R.id.editUser, USER);
		type(register, R.id.editPassword, PASSWORD);
		click(register, R.id.btnRegister);
		// An empty device preference means no key yet; a successful registration stores the key
		// there.
		waitFor("the device key", () -> !prefs().getString(PreferenceUtils.DEVICE, "").isEmpty());
	}

	/** Gets the database on the Communications screen: the full load, then the update pass. */
	protected ActivityController<ServerActivity> getDatabase() {
		ActivityController<ServerActivity> controller = Robolectric.buildActivity(ServerActivity.class).setup();
		click(controller.get(), R.id.buttonGetDatabase);
		// Done when the system row exists, its change level equals the server's, and the update
		// pass has finished.
		waitFor("the database and its updates", () -> PTSingleton.getInstance().currentSystem != null
				&& PTSingleton.getInstance().currentSystem.LastChange == server.changeLevel()
				&& !PTSingleton.getInstance().updatingDatabase);
		return controller;
	}

	/** A registered device with the company's database, logged in: the entry screen as the login starts it. */
	protected ActivityController<ButtonActivity> loginToEntryScreen() {
		registerDevice();
		// The Communications screen is torn down before login so only the entry screen stays
		// alive.
		getDatabase().pause().stop().destroy();
		PowerTrackActivity login = Robolectric.buildActivity(PowerTrackActivity.class).setup().get();
		type(login, R.id.editUserId, USER);
		type(login, R.id.editPassword, PASSWORD);
		click(login, R.id.buttonLogin);
		// The login screen starts the entry screen through an intent, and building from that
		// intent passes on its extras.
		Intent started = shadowOf(login).getNextStartedActivity();
		entryScreen = Robolectric.buildActivity(ButtonActivity.class, started).setup();
		return entryScreen;
	}
}
