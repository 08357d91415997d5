/*
 * Drives the login screen under Robolectric: logging in, refusals, an unregistered device and the
 * change-password dialog, whose server call runs on its own thread. loadedLogin() registers the
 * device and finishes the database screen before opening a fresh login screen. login() types the
 * fields, presses Login and returns the next started activity. press() and submit() fill the
 * dialog, and submit() waits for OK to be enabled again, which marks the end of the change, before
 * reading the latest toast.
 */
package com.alnorel.powertrack;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen: log in, and change the password on the server and on the device. */
public class LoginTest extends AppTestCase {

	private PowerTrackActivity openLogin() {
		// setup() runs the activity through create, start and resume.
		return Robolectric.buildActivity(PowerTrackActivity.class).setup().get();
	}

	/** A registered device with the company's database, on the login screen. */
	private PowerTrackActivity loadedLogin() {
		registerDevice();
		// Ending the database screen leaves the company data loaded and the login screen alone in
		// front.
		getDatabase().pause().stop().destroy();
		return openLogin();
	}

	/** Types user and password, presses Login; returns the screen it started, or null. */
	private static Intent login(PowerTrackActivity login, String user, String password) {
		type(login, R.id.editUserId, user);
		type(login, R.id.editPassword, password);
		click(login, R.id.buttonLogin);
		// Returns null when no activity was started; each call takes the started intent off the
		// queue.
		return shadowOf(login).getNextStartedActivity();
	}

	private static String localPassword(String user) {
		try (Cursor c = PTSingleton.getDatabase().rawQuery("SELECT Password FROM Users WHERE UserID = ?", new String[]{user})) {
			// Assumes the user has a row; an empty cursor makes getString fail.
			c.moveToFirst();
			return c.getString(0);
		}
	}

	/** Opens the change-password dialog; its four fields are user, current, new and retyped password. */
	private static AlertDialog openChangePassword(PowerTrackActivity login) {
		click(login, R.id.btnChangePassword);
		// Idling the looper lets the dialog show before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Fills the dialog and presses OK, which is off until the change, run on its own thread, has ended. */
	private static Button press(AlertDialog dialog, String... fields) {
		// The form's children are the text fields in order, so fields[i] fills child i.
		ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
		for (int i = 0; i < fields.length; i++)
			((EditText) form.getChildAt(i)).setText(fields[i]);
		// Resetting toasts ensures the latest toast comes from this press.
		ShadowToast.reset();
		Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ok.performClick());
		return ok;
	}

	/** Fills the dialog, presses OK and waits for the change to end; returns the toast it gave. */
	private static String submit(AlertDialog dialog, String... fields) {
		Button ok = press(dialog, fields);
		waitFor("the change to end", ok::isEnabled);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void rightPasswordOpensEntryScreenAndRemembersTheUser() {
		PowerTrackActivity login = loadedLogin();

		Intent started = login(login, USER, PASSWORD);

		assertEquals(ButtonActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(USER, PTSingleton.getInstance().currentUser.UserID);
		assertEquals("0203", PTSingleton.getInstance().currentUser.SecID);
		// A new login screen is prefilled with the last user who logged in.
		assertEquals(USER, ((EditText) openLogin().findViewById(R.id.editUserId)).getText().toString());
	}

	/** A wrong password, also one holding the super-password marker, is refused and drops the current user. */
	@Test
	public void wrongPasswordIsRefused() {
		PowerTrackActivity login = loadedLogin();
		login(login, USER, PASSWORD);

		// The failed attempt also drops the user logged in by the line before.
		assertNull(login(login, USER, "field124"));
		assertEquals(login.getString(R.string.login_failed_error), ShadowToast.getTextOfLatestToast());
		assertNull(PTSingleton.getInstance().currentUser);
		assertNull(login(login, USER, "SUPER_PASSWORD_PLACEHOLDER"));
		assertNull(PTSingleton.getInstance().currentUser);
	}

	/** Before registration the Login button only repeats the "not registered" warning. */
	@Test
	public void loginBeforeRegistrationOnlyWarns() {
		PowerTrackActivity login = openLogin();
		// An unregistered device warns as soon as it opens; dismissing that first dialog means the
		// next dialog found comes from Login.
		ShadowDialog.getLatestDialog().dismiss();

		assertNull(login(login, USER, PASSWORD));
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		assertEquals(login.getString(R.string.client_not_registered_title), shadowOf(warning).getTitle().toString());
		assertNull(PTSingleton.getInstance().currentUser);
	}

	@Test
	public void changedPasswordIsStoredOnServerAndDeviceAndLogsIn() {
		PowerTrackActivity login = loadedLogin();
		AlertDialog dialog = openChangePassword(login);

		String toast = submit(dialog, USER, PASSWORD, "newpass1", "newpass1");

		assertEquals(login.getString(R.string.password_changed_message), toast);
		assertFalse(dialog.isShowing());
		assertEquals("newpass1", server.password(USER));
		assertEquals("newpass1", localPassword(USER));
		// After the change the old password is refused and the new one logs in.
		assertNull(login(login, USER, PASSWORD));
		assertEquals(ButtonActivity.class.getName(), login(login, USER, "newpass1").getComponent().getClassName());
	}

	/** OK while the server is slow leaves the screen free; the change ends when the server answers. */
	@Test
	public void slowServerDoesNotHoldTheScreen() {
		PowerTrackActivity login = loadedLogin();
		AlertDialog dialog = openChangePassword(login);
		// The server holds its answer until release(), so the change stays pending.
		server.hold();

		Button ok = press(dialog, USER, PASSWORD, "newpass1", "newpass1");

		// While the call waits, neither password has changed and OK stays disabled.
		assertEquals(PASSWORD, server.password(USER));
		assertFalse(ok.isEnabled());
		server.release();
		waitFor("the change to end", ok::isEnabled);
		assertEquals(login.getString(R.string.password_changed_message), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
	}

	/** An address without http://, which every other call takes, also serves the change. */
	@Test
	public void serverAddressWithoutSchemeChangesThePassword() {
		PowerTrackActivity login = loadedLogin();
		// as the Communications screen's Save sets it
		PTSingleton.getInstance().ipWAN = server.url().substring("http://".length());

		assertEquals(login.getString(R.string.password_changed_message), submit(openChangePassword(login), USER, PASSWORD, "newpass1", "newpass1"));
		assertEquals("newpass1", server.password(USER));
	}

	/** Each field is checked in turn, the retyped password last; nothing goes to the server and the dialog stays. */
	@Test
	public void badEntriesAreRefusedBeforeAnyCall() {
		PowerTrackActivity login = loadedLogin();
		AlertDialog dialog = openChangePassword(login);

		assertEquals(login.getString(R.string.user_empty_error), submit(dialog, "", PASSWORD, "newpass1", "newpass1"));
		assertEquals(login.getString(R.string.password_empty_error), submit(dialog, USER, "", "newpass1", "newpass1"));
		// A five-character new password is refused with this message.
		assertEquals(login.getString(R.string.empty_new_password_error), submit(dialog, USER, PASSWORD, "new12", "new12"));
		assertEquals(login.getString(R.string.re_enter_password_error), submit(dialog, USER, PASSWORD, "newpass1", "new12"));
		// Matching is checked last, after each field has passed its own check.
		assertEquals(login.getString(R.string.passwords_mismatch_error), submit(dialog, USER, PASSWORD, "newpass1", "newpass2"));

		assertTrue(dialog.isShowing());
		assertTrue(server.changes().isEmpty());
		assertEquals(PASSWORD, server.password(USER));
		assertEquals(PASSWORD, localPassword(USER));
	}

	/** The server's refusal is shown as it came; a user the device has no row for is changed on the server only. */
	@Test
	public void serverRefusalAndMissingLocalUserKeepTheDialogOpen() {
		// The database screen is left running, so the device has no local row for the user.
		registerDevice();
		PowerTrackActivity login = openLogin();
		AlertDialog dialog = openChangePassword(login);

		// The server's text is shown as it came, and its password is kept.
		assertEquals("Error: Invalid user or password", submit(dialog, USER, "wrong12", "newpass1", "newpass1"));
		assertEquals(PASSWORD, server.password(USER));

		// The server accepts the change, but the missing local row gives an error and keeps the
		// dialog open.
		assertEquals(login.getString(R.string.update_local_user_error), submit(dialog, USER, PASSWORD, "newpass1", "newpass1"));
		assertEquals("newpass1", server.password(USER));
		assertTrue(dialog.isShowing());
	}
}
