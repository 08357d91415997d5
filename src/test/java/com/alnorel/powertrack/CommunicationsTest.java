/*
 * Covers the Communications and registration screens end to end against the local PTService:
 * registration with right and wrong passwords, older service versions, and unreachable or
 * scheme-less addresses. It also covers the full database download followed by its update pass,
 * clearing the database, server settings, and the status list with its auto refresh. Helpers read
 * preferences, run SQL on the app's database and find dialogs through Robolectric's shadows.
 * Assertions check both what the screens show and what was stored.
 */
package com.alnorel.powertrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration, database download and updates, server settings and the status list of the Communications screen. */
public class CommunicationsTest extends AppTestCase {

	/**
	 * Port 1 on the loopback address normally has no listener, so connections to it fail quickly.
	 */
	private static final String DEAD_SERVER = "http://127.0.0.1:1";

	/** The registration screen as the Communications screen's menu opens it. */
	private DeviceRegisterActivity openRegistration() {
		ServerActivity comm = Robolectric.buildActivity(ServerActivity.class).setup().get();
		shadowOf(comm).clickMenuItem(R.id.device_reg);
		// The screen is built from the intent the menu item started, as the app itself would open
		// it.
		return Robolectric.buildActivity(DeviceRegisterActivity.class, shadowOf(comm).getNextStartedActivity()).setup().get();
	}

	/** Types the user and password, presses Register and waits for the answer (a stored key or a toast). */
	private void register(DeviceRegisterActivity screen, String password) {
		ShadowToast.reset();
		type(screen, R.id.editUser, USER);
		type(screen, R.id.editPassword, password);
		click(screen, R.id.btnRegister);
		// Either outcome ends the wait, a stored key for success or a toast for refusal; the toast
		// is reset first so an earlier one does not count.
		waitFor("the registration answer", () -> !key().isEmpty() || ShadowToast.getLatestToast() != null);
	}

	private String key() {
		return prefs().getString(PreferenceUtils.DEVICE, PreferenceUtils.DEFAULT_DEVICE);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean statusHas(String text) {
		for (String line : PTSingleton.getInstance().listStatus)
			if (line.contains(text))
				return true;
		return false;
	}

	private static int number(String sql) {
		// try-with-resources closes the cursor; the query must return a row, since the first cell
		// is read without checking moveToFirst.
		try (Cursor c = PTSingleton.getDatabase().rawQuery(sql, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private static int tableCount() {
		// Counts only the app's tables, leaving out Android's metadata table and SQLite's internal
		// ones, so a database without app tables gives 0.
		return number("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	/** Fills the edit_server dialog that the screen's Edit Server button opens and saves it. */
	private static void editServers(Activity screen, String wan, String lan) {
		click(screen, R.id.buttonEditServer);
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.editWAN)).setText(wan);
		((EditText) form.findViewById(R.id.editLAN)).setText(lan);
		click(form.findViewById(R.id.buttonSave));
		// Save must close the form; a form still showing fails the test here.
		assertFalse(form.isShowing());
	}

	private static void click(View view) {
		assertTrue(view.performClick());
	}

	@Test
	public void registeringStoresTheServersKey() {
		DeviceRegisterActivity screen = openRegistration();
		assertEquals(screen.getString(R.string.not_registered), text(screen, R.id.textServer));

		register(screen, PASSWORD);

		// The stored key must be one the server issued, and the singleton must carry the same
		// value.
		assertTrue(server.isKey(key()));
		assertEquals(key(), PTSingleton.getInstance().keyValue);
		// The server used for registration is remembered and shown on the screen.
		assertEquals(server.url(), prefs().getString(PreferenceUtils.REG_SERVER, ""));
		assertEquals(server.url(), text(screen, R.id.textServer));
		assertEquals(screen.getString(R.string.registration_complete_title), title(latestAlert()));
	}

	@Test
	public void wrongPasswordIsRefusedAndNothingStored() {
		DeviceRegisterActivity screen = openRegistration();
		register(screen, "wrong1");

		assertEquals(screen.getString(R.string.cant_register_device), ShadowToast.getTextOfLatestToast());
		assertEquals("", key());
		// After a refusal the singleton's key stays null.
		assertEquals(null, PTSingleton.getInstance().keyValue);
		assertEquals(screen.getString(R.string.not_registered), text(screen, R.id.textServer));
	}

	/** Services below 5.5.34 are asked by GET Logon; its "Authentication Failed" answer is a refusal. */
	@Test
	public void olderServiceRegistersThroughLogon() {
		DeviceRegisterActivity screen = openRegistration();
		// The version is set before each attempt on the same screen, so the second attempt takes
		// the 5.5.0 path.
		server.setVersion("5.0.40");
		register(screen, "wrong1");
		assertEquals(screen.getString(R.string.cant_register_device), ShadowToast.getTextOfLatestToast());
		assertEquals("", key());

		server.setVersion("5.5.0");
		register(screen, PASSWORD);
		assertTrue(server.isKey(key()));
		// only the POST Login writes its HTTP status to the status list
		assertFalse(statusHas(" 200:OK"));
	}

	/** The older service takes user and password in its URL path: a password with '#' reaches it whole. */
	@Test
	public void olderServiceTakesAPasswordWithAnyCharacter() {
		DeviceRegisterActivity screen = openRegistration();
		server.setVersion("5.0.40");
		// The server is given the password containing '#' first, so registering succeeds only if
		// the password arrives unchanged.
		server.setPassword(USER, "field#12");

		register(screen, "field#12");

		assertTrue(server.isKey(key()));
	}

	/** An unreachable server gives no key; the registration screen's own server form points it elsewhere. */
	@Test
	public void unreachableServerRefusedUntilTheRegistrationFormFixesIt() {
		DeviceRegisterActivity screen = openRegistration();
		// The WAN address is dead and the LAN one live; since the base class turned WAN mode on,
		// this first attempt must fail.
		editServers(screen, DEAD_SERVER, server.url());
		register(screen, PASSWORD);
		assertEquals(screen.getString(R.string.cant_register_device), ShadowToast.getTextOfLatestToast());
		assertEquals("", key());

		click(screen, R.id.buttonEditServer);
		// The form reopens with the dead address still in it, which shows that the first edit was
		// stored; dismissing it changes nothing.
		assertEquals(DEAD_SERVER, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editWAN)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		editServers(screen, server.url(), server.url());
		register(screen, PASSWORD);
		assertTrue(server.isKey(key()));
		assertEquals(server.url(), prefs().getString(PreferenceUtils.WAN_IP, ""));
	}

	/** An address without http://, which every other call takes, also serves the newer service's Login. */
	@Test
	public void serverAddressWithoutSchemeRegisters() {
		DeviceRegisterActivity screen = openRegistration();
		String address = server.url().substring("http://".length());
		editServers(screen, address, address);

		register(screen, PASSWORD);

		assertTrue(server.isKey(key()));
		// The address is stored exactly as typed, with no scheme added.
		assertEquals(address, prefs().getString(PreferenceUtils.REG_SERVER, ""));
	}

	@Test
	public void getDatabaseLoadsTablesRowsAndChangeLevel() {
		registerDevice();
		// Queued before the download, this counts as one change, taking the server's level from
		// 100 to 101 as the assertions below expect.
		server.addChange("INSERT INTO [cdt_Employees] ([EmployeeId], [FullName], [Crew], [TagKey], [cdtRecID]) VALUES ('E400', 'Dan Fox', 'B', 'E400', 4)");

		ActivityController<ServerActivity> comm = getDatabase();

		assertEquals(101, server.changeLevel());
		assertEquals(101, PTSingleton.getInstance().currentSystem.LastChange);
		assertEquals(101, number("SELECT LastChange FROM Systems"));
		assertEquals(2, number("SELECT count(*) FROM Users"));
		assertEquals(5, number("SELECT count(*) FROM Types"));
		// Three employees come with the base data, plus the row added above.
		assertEquals(4, number("SELECT count(*) FROM cdt_Employees"));
		assertTrue(number("SELECT count(*) FROM ReportsHeader") > 0);
		// A fresh download leaves no transfer rows waiting to be sent.
		assertEquals(0, number("SELECT count(*) FROM Transfer"));
		// no configuration change came by the update pass: the entry screen need not reload
		click(comm.get(), R.id.btnDone);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(comm.get()).getResultCode());
	}

	/** Tags the user saved come back in the download as inserts of rows it holds: they update those, the rest loads. */
	@Test
	public void savedTagsInTheDownloadDoNotStopTheLoad() {
		registerDevice();
		for (int i = 1; i <= 2; i++)
			server.addChange("INSERT INTO [cdt_sys_TagSelect] ([TagID], [UserID], [ConduitID], [DateTimeAdded], [Transd], [PermTag], [cdtRecID]) VALUES ('J"
					+ i + "00', 'jsmith', 2, '1/2/2024 8:00:00 AM', 1, 1, " + (1000 + i) + ")");
		server.addChange("INSERT INTO [cdt_Jobs] VALUES ('J400', 'Well Field', 'Alder Water', 'J400', 400)");

		getDatabase();

		assertEquals(1002, number("SELECT cdtRecID FROM TagSelect WHERE TagID = 'J200'"));
		assertEquals(1, number("SELECT count(*) FROM cdt_Jobs WHERE JobNumber = 'J400'"));
	}

	/**
	 * Changes made on the server after the full load are applied by the update pass that follows it, in blocks of
	 * 500 that each ask for the ids after the previous one.
	 */
	@Test
	public void laterChangeIsLoadedByTheUpdatePass() throws Exception {
		registerDevice();
		ServerActivity comm = Robolectric.buildActivity(ServerActivity.class).setup().get();
		click(comm, R.id.buttonGetDatabase);
		// the full load runs on its own thread; the update pass starts only when the main looper runs again
		long end = System.currentTimeMillis() + 30000;
		while (!statusHas("Database Loaded...") && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(statusHas("Database Loaded..."));
		assertEquals(100, number("SELECT LastChange FROM Systems"));
		server.addChange("INSERT INTO [cdt_Employees] ([EmployeeId], [FullName], [Crew], [TagKey], [cdtRecID]) VALUES ('E400', 'Dan Fox', 'B', 'E400', 4)");
		server.addChange("UPDATE [Types] SET [TimeDefault] = '90' WHERE [TypeID] = 3");
		// The 600 job inserts force more than one 500-change block: 2 + 600 = 602 changes take the
		// level from 100 to 702.
		for (int i = 0; i < 600; i++)
			server.addChange("INSERT INTO [cdt_Jobs] VALUES ('X" + i + "', 'Job " + i + "', 'Alder', 'X" + i + "', " + (100 + i) + ")");

		waitFor("the update pass", () -> !PTSingleton.getInstance().updatingDatabase);

		assertEquals(702, PTSingleton.getInstance().currentSystem.LastChange);
		assertEquals(702, number("SELECT LastChange FROM Systems"));
		assertEquals(1, number("SELECT count(*) FROM cdt_Employees WHERE EmployeeId = 'E400'"));
		// Three jobs from the base data plus the 600 inserted.
		assertEquals(603, number("SELECT count(*) FROM cdt_Jobs"));
		assertEquals(90, number("SELECT TimeDefault FROM Types WHERE TypeID = 3"));
		// a configuration change tells the entry screen to reload
		click(comm, R.id.btnDone);
		assertEquals(Activity.RESULT_OK, shadowOf(comm).getResultCode());
	}

	/** Without the server's key the download is refused: the dialog closes and nothing is loaded. */
	@Test
	public void getDatabaseWithoutKeyLoadsNothing() {
		ServerActivity comm = Robolectric.buildActivity(ServerActivity.class).setup().get();
		click(comm, R.id.buttonGetDatabase);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Without registration there is no key, so the refusal surfaces as this status line, and
		// the progress dialog must close.
		waitFor("the refusal", () -> statusHas("Bad URL IO Error") && !progress.isShowing());
		// No app table is created at all, not even Systems.
		assertEquals(0, tableCount());
		// the failure is told, and the entry screen's update checks are not kept waiting for a load that ended
		assertTrue(statusHas("Database NOT Loaded"));
		assertFalse(PTSingleton.getInstance().updatingDatabase);
	}

	/** A company database without records is loaded at once: the dialogs close. */
	@Test
	public void emptyDatabaseEndsTheLoad() {
		registerDevice();
		server.emptyDatabase();
		ServerActivity comm = Robolectric.buildActivity(ServerActivity.class).setup().get();
		click(comm, R.id.buttonGetDatabase);

		// getLatestDialog is read on each poll, so the check follows whichever dialog the load
		// shows last.
		waitFor("the load to end", () -> statusHas("Database Loaded...") && !ShadowDialog.getLatestDialog().isShowing()
				&& !PTSingleton.getInstance().updatingDatabase);
	}

	@Test
	public void editedServerAddressesAreSavedAndLanIsUsed() {
		ServerActivity comm = Robolectric.buildActivity(ServerActivity.class).setup().get();
		// Before editing, the WAN radio shows the address that the base class stored.
		assertEquals(comm.getString(R.string.wan_communications_msg, server.url()), text(comm, R.id.radio_wan));
		click(comm, R.id.buttonEditServer);
		Dialog form = ShadowDialog.getLatestDialog();
		assertEquals(server.url(), ((EditText) form.findViewById(R.id.editWAN)).getText().toString());
		((EditText) form.findViewById(R.id.editWAN)).setText(DEAD_SERVER);
		((EditText) form.findViewById(R.id.editLAN)).setText(server.url());
		((EditText) form.findViewById(R.id.editRptServer)).setText("http://127.0.0.1:2");
		((CheckBox) form.findViewById(R.id.cbDiagnostics)).setChecked(true);
		click(form.findViewById(R.id.buttonSave));

		assertEquals(comm.getString(R.string.server_updated_title), title(latestAlert()));
		assertEquals(DEAD_SERVER, prefs().getString(PreferenceUtils.WAN_IP, ""));
		assertEquals(server.url(), prefs().getString(PreferenceUtils.LAN_IP, ""));
		assertEquals("http://127.0.0.1:2", prefs().getString(PreferenceUtils.RPT_SERVER, ""));
		// The report server getter returns the new value straight after Save.
		assertEquals("http://127.0.0.1:2", PTSingleton.getReportServer());
		assertTrue(prefs().getBoolean(PreferenceUtils.DIAGNOSTICS, false) && PTSingleton.getInstance().sendDiagnostics);
		assertEquals(comm.getString(R.string.lan_communications_msg, server.url()), text(comm, R.id.radio_lan));

		((RadioButton) comm.findViewById(R.id.radio_lan)).performClick();
		// Choosing LAN updates both the singleton's mode and the stored preference.
		assertFalse(PTSingleton.getInstance().modeWAN);
		assertFalse(prefs().getBoolean(PreferenceUtils.WAN_MODE, true));
		// Registering succeeds now only because LAN mode sends it to the live LAN address, while
		// WAN still points at the dead server.
		registerDevice();
		assertEquals(server.url(), prefs().getString(PreferenceUtils.REG_SERVER, ""));

		((RadioButton) comm.findViewById(R.id.radio_wan)).performClick();
		assertTrue(prefs().getBoolean(PreferenceUtils.WAN_MODE, false));
		// Back in WAN mode, the current server is the dead address again.
		assertEquals(DEAD_SERVER, PTSingleton.getServer());
	}

	@Test
	public void clearDatabaseAfterConfirming() {
		registerDevice();
		ServerActivity comm = getDatabase().get();

		click(comm, R.id.buttonClearDatabase);
		AlertDialog confirm = latestAlert();
		assertEquals(comm.getString(R.string.confirm_clear_db_title), title(confirm));
		// Cancelling first must leave the data in place, with both users still there.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// idle runs the click's posted work before the checks.
		idle();
		assertEquals(2, number("SELECT count(*) FROM Users"));

		click(comm, R.id.buttonClearDatabase);
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(comm.getString(R.string.clear_db_success_message), shadowOf(latestAlert()).getMessage().toString());
		// Confirming removes the database file, and the database the singleton hands out
		// afterwards has no app tables.
		assertFalse(app.getDatabasePath(Constants.DB_NAME).exists());
		assertEquals(0, tableCount());
	}

	private static String row(ListView list, int position) {
		// Each row is built through the adapter, which here yields TextViews.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	private static boolean listHas(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (row(list, i).contains(text))
				return true;
		return false;
	}

	@Test
	public void communicationLinesAppearInTheStatusList() {
		registerDevice();
		ServerActivity comm = Robolectric.buildActivity(ServerActivity.class).setup().get();
		ListView list = comm.findViewById(R.id.list_status);

		// The list shows exactly the singleton's status lines, and its first row matches the first
		// line.
		assertEquals(PTSingleton.getInstance().listStatus.size(), list.getAdapter().getCount());
		assertEquals(PTSingleton.getInstance().listStatus.get(0), row(list, 0));
		assertTrue(listHas(list, "Version Number of Mobile Service: 5.5.40"));
	}

	/** Lines written while the screen is open show at the next 3 s refresh, unless auto refresh is off. */
	@Test
	public void autoRefreshMenuPausesAndResumesTheList() {
		registerDevice();
		ServerActivity comm = Robolectric.buildActivity(ServerActivity.class).setup().get();
		ListView list = comm.findViewById(R.id.list_status);
		// A RoboMenu receives the screen's options menu so the item titles can be read back after
		// each toggle.
		Menu menu = new RoboMenu(comm);
		comm.onCreateOptionsMenu(menu);
		assertEquals(comm.getString(R.string.auto_refresh_on), menu.findItem(R.id.auto_state).getTitle().toString());

		comm.onOptionsItemSelected(menu.findItem(R.id.auto_state));
		assertEquals(comm.getString(R.string.auto_refresh_off), menu.findItem(R.id.auto_state).getTitle().toString());
		click(comm, R.id.buttonGetDatabase);
		// Waiting for the update pass to end too means no status line is still pending when the
		// list is checked.
		waitFor("the database", () -> statusHas("Local DB is current") && !PTSingleton.getInstance().updatingDatabase);
		// Four seconds of simulated time cover one 3 s refresh; with auto refresh off, the list
		// must still lack the new line.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(listHas(list, "Database Loaded..."));

		comm.onOptionsItemSelected(menu.findItem(R.id.auto_state));
		assertEquals(comm.getString(R.string.auto_refresh_on), menu.findItem(R.id.auto_state).getTitle().toString());
		// With auto refresh on again, the next refresh within these four seconds brings the line
		// in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(listHas(list, "Database Loaded..."));
	}
}
