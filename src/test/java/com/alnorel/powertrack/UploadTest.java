/*
 * Drives the entry screen with the clicks, key events and dialog presses a user would make, then
 * checks the app's local tables and what the test server received. The helpers log in with the
 * screen's Timer cancelled, so periodic work happens only when runMinuteTask is called, and count
 * reads the app's database to see each row's Transd state. Uploads finish off the main thread, so
 * tests wait with waitForUpload or waitFor before asserting. The server object records posted
 * transactions, diagnostics copies and changes, and can be told to refuse records by a field
 * value.
 */
package com.alnorel.powertrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import ptservice.PTService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upload, Post Data, auto-post, diagnostics, the minute timer and resubmit. */
public class UploadTest extends AppTestCase {

	/**
	 * Positions in the Select Type list; tests that never call chooseType post the screen's
	 * default type, which the Post Data dialog texts show as Clock In.
	 */
	private static final int CLOCK_OUT = 1, JOB_TIME = 2;

	/** The entry screen as the login starts it; its Timer is stopped so that a test runs the minute task itself. */
	private ButtonActivity openEntryScreen() {
		// Cancelling the Timer before any tick keeps the scheduled task from firing on its own
		// mid-test, where it could send or purge rows at unpredictable moments.
		ActivityController<ButtonActivity> controller = loginToEntryScreen();
		((Timer) ReflectionHelpers.getField(controller.get(), "_timerUpdates")).cancel();
		return controller.get();
	}

	/** Picks a type in the Select Type dialog (positions follow Types.Position). */
	private static void chooseType(ButtonActivity entry, int position) {
		click(entry, R.id.buttonTypeSelect);
		// The list is read from the latest dialog, so the click above must have opened Select Type
		// synchronously.
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listViewReports);
		shadowOf(list).performItemClick(position);
	}

	private static void chooseDate(ButtonActivity entry, int daysAgo) {
		click(entry, R.id.button_calendar);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		// Going back by day-of-month rolls the month and year as needed: ten days back from March
		// 3 gives February 21 (February 22 in a leap year).
		day.add(Calendar.DAY_OF_MONTH, -daysAgo);
		((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		// performClick returns true when a click listener ran, so this also checks that Done is
		// wired.
		assertTrue(dialog.findViewById(R.id.button_done).performClick());
	}

	private static void writeNote(ButtonActivity entry, String text) {
		click(entry, R.id.buttonNotes);
		Dialog notes = ShadowDialog.getLatestDialog();
		((EditText) notes.findViewById(R.id.editNotes)).setText(text);
		assertTrue(notes.findViewById(R.id.pb_done).performClick());
	}

	/** Types into a row and presses Tab, as a keyboard (or a keyboard-wedge scanner) enters it. */
	private static void enter(ButtonActivity entry, int row, String text) {
		EditText edit = entry._buttons[row]._editText;
		edit.setText(text);
		// The Tab key-up is what the row reacts to; in the auto-post test this one event, with no
		// other click, writes the Transfer row.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
	}

	/** Enters the employee in the first row and presses Post. */
	private static void post(ButtonActivity entry, String employee) {
		enter(entry, 0, employee);
		click(entry, R.id.buttonPost);
	}

	/** Runs the task the screen schedules every minute, on a thread of its own as the Timer does. */
	private static void runMinuteTask(ButtonActivity entry) {
		// A TimerTask is a Runnable, so the screen's own task can run on a plain thread, off the
		// main looper as it would under the Timer.
		Thread timer = new Thread((TimerTask) ReflectionHelpers.getField(entry, "_checker"));
		timer.start();
		// Returns once the task itself has ended; uploads it starts may still be running, which is
		// why callers follow it with waitForUpload.
		waitFor("the minute task", () -> !timer.isAlive());
	}

	/** Opens the Communications screen from the entry screen's server button. */
	private static ServerActivity openCommunications(ButtonActivity entry) {
		click(entry, R.id.buttonServer);
		// The server button starts its activity through an intent, which is captured here and used
		// to build the Communications screen.
		Intent intent = shadowOf(entry).getNextStartedActivity();
		return Robolectric.buildActivity(ServerActivity.class, intent).setup().get();
	}

	/** Saves the Communications screen's server address and diagnostics switch in its Edit Server dialog. */
	private static void editServer(ServerActivity communications, String wan, boolean diagnostics) {
		click(communications, R.id.buttonEditServer);
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.editWAN)).setText(wan);
		((CheckBox) edit.findViewById(R.id.cbDiagnostics)).setChecked(diagnostics);
		assertTrue(edit.findViewById(R.id.buttonSave).performClick());
	}

	/** Presses a button of an alert dialog; the dialog answers the press on the main looper. */
	private static void press(AlertDialog dialog, int button) {
		assertTrue(dialog.getButton(button).performClick());
		// Idling runs the work the button press posted to the main looper, so the dialog's
		// response has happened before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int count(String where, String... args) {
		// The argument is pasted after FROM, so callers pass a table name with an optional WHERE
		// clause; values for any ? placeholders bind through args.
		try (Cursor c = PTSingleton.getDatabase().rawQuery("SELECT COUNT(*) FROM " + where, args)) {
			// COUNT(*) returns exactly one row even when nothing matches, so moving to the first
			// row and reading column 0 is enough.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private static void waitForUpload(int confirmed) {
		// Transd = 2 marks a confirmed row in these tests (3 refused, 1 queued, 0 held back). The
		// transfer flag must also be off, so the whole upload pass has ended, not just the row
		// marking.
		waitFor("the upload", () -> count("Transfer WHERE Transd = 2") == confirmed
				&& !PTSingleton.getInstance().getTransferring());
	}

	private static Button postData(ButtonActivity entry) {
		// Its text is a slash-separated set of counts, and a third figure appears once rows are in
		// error, as in 0/0/1.
		return entry.findViewById(R.id.buttonPostData);
	}

	private List<String> postedEmployees() {
		List<String> ids = new ArrayList<>();
		// Field1Data carries the employee typed into row 0. The list keeps the server's receiving
		// order, including repeats, which the resubmit test relies on.
		for (PTService.Trans t : server.postedTransactions())
			ids.add(t.get("Field1Data"));
		return ids;
	}

	/** A posted duration transaction reaches the server with its memo and GPS and becomes confirmed. */
	@Test
	public void postedTransactionIsUploadedAndConfirmed() {
		ButtonActivity entry = openEntryScreen();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(-122.25);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		shadowOf(entry.getSystemService(LocationManager.class)).simulateLocation(fix);
		// Idling delivers the simulated fix to the app's location listener before the post, so the
		// record carries the coordinates asserted below.
		shadowOf(Looper.getMainLooper()).idle();
		chooseType(entry, JOB_TIME);
		writeNote(entry, "Seal & <gasket> replaced");
		post(entry, "E100");

		waitForUpload(1);
		List<PTService.Trans> posted = server.postedTransactions();
		assertEquals(1, posted.size());
		PTService.Trans t = posted.get(0);
		assertEquals("ok", t.status);
		assertEquals("Job Time", t.get("TransType"));
		assertEquals("E100", t.get("Field1Data"));
		assertEquals("1.000", t.get("Duration"));
		// The ampersand and angle brackets come back unchanged, so escaping in the request and
		// parsing at the server cancel out.
		assertEquals("Seal & <gasket> replaced", t.memo);
		assertEquals("45.5, -122.25", t.gps);
		// The button refreshes asynchronously, so it is polled until it reads 0/0 rather than
		// checked at once.
		waitFor("the count", () -> postData(entry).getText().toString().equals("0/0"));
		// Diagnostics were never switched on here, so no copy may reach the server.
		assertTrue(server.diagnostics().isEmpty());
	}

	/** A record the server refuses is kept in error and counted in red on the Post Data button. */
	@Test
	public void refusedRecordShowsAsErrorOnPostData() {
		// The server answers any record whose Field1Data is E200 with a refusal, while the rest of
		// its batch is handled normally.
		server.refuseRecordsWhere("Field1Data", "E200");
		ButtonActivity entry = openEntryScreen();
		post(entry, "E200");

		// A refused row moves to Transd = 3, where it stays; it is not retried as a queued row
		// would be.
		waitFor("the refusal", () -> count("Transfer WHERE Transd = 3") == 1 && !PTSingleton.getInstance().getTransferring());
		waitFor("the count", () -> postData(entry).getText().toString().equals("0/0/1"));
		assertEquals(Color.rgb(150, 0, 0), postData(entry).getCurrentTextColor());
		// The stored errorMessage is the app's own string resource, not text taken from the
		// server's reply.
		assertEquals(1, count("Transfer WHERE errorMessage = ?", entry.getString(R.string.server_rejected_record)));
		assertTrue(postData(entry).performClick());
		assertEquals("Clock In(1) - w/ Errors", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Rows posted offline wait in the queue; the Post Data dialog lists them, opens the list, and sends
	 * them; each record of the batch gets its own answer.
	 */
	@Test
	public void postDataDialogSendsTheQueue() {
		server.refuseRecordsWhere("Field1Data", "E200");
		ButtonActivity entry = openEntryScreen();
		ConnectivityManager cm = entry.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, posts are written locally and left queued instead of being
		// uploaded; the saved NetworkInfo is put back afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		post(entry, "E100");
		post(entry, "E200");
		// Both posts are counted in the first figure and none are yet in error.
		assertEquals("2/0", postData(entry).getText().toString());
		shadowOf(cm).setActiveNetworkInfo(network);

		assertTrue(postData(entry).performClick());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clock In(2)", shadowOf(dialog).getMessage().toString());
		// Neutral only opens the TransViewActivity list; the empty server list afterwards shows it
		// sent nothing.
		press(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(TransViewActivity.class.getName(),
				shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		assertTrue(server.postedTransactions().isEmpty());

		assertTrue(postData(entry).performClick());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Only E100 can be confirmed, because E200 is refused, so the wait is for one confirmed
		// row although both went to the server.
		waitForUpload(1);
		// Both rows reach the server in posting order, and each gets its own outcome, as the two
		// counts below show.
		assertEquals(List.of("E100", "E200"), postedEmployees());
		assertEquals(1, count("Transfer WHERE Transd = 2 AND Field1Data = 'E100'"));
		assertEquals(1, count("Transfer WHERE Transd = 3 AND Field1Data = 'E200'"));
		waitFor("the count", () -> postData(entry).getText().toString().equals("0/0/1"));
	}

	/** With the company's auto-post offered and ticked, filling the last required row posts at once. */
	@Test
	public void autoPostPostsWhenRequiredRowsAreFilled() {
		ButtonActivity entry = openEntryScreen();
		CheckBox autoPost = entry.findViewById(R.id.cbAutoPost);
		assertEquals(View.VISIBLE, autoPost.getVisibility());
		enter(entry, 0, "E100");
		// With auto-post unticked, entering the employee alone writes no Transfer row.
		assertEquals(0, count("Transfer"));

		autoPost.performClick();
		assertTrue(autoPost.isChecked());
		// Once ticked, the same single entry writes the row and starts its upload, so filling row
		// 0 is enough for this company's types.
		enter(entry, 0, "E300");
		assertEquals(1, count("Transfer WHERE Field1Data = 'E300'"));
		waitForUpload(1);
		assertEquals(List.of("E300"), postedEmployees());
	}

	/** Switched on at the Communications screen, each upload's request and reply are copied to diagnostics. */
	@Test
	public void diagnosticsCopyReachesServerWhenSwitchedOn() {
		ButtonActivity entry = openEntryScreen();
		ServerActivity communications = openCommunications(entry);
		// Keeps the server's URL unchanged and turns the switch on; the assertion below reads the
		// saved value back from the preferences.
		editServer(communications, server.url(), true);
		assertTrue(prefs().getBoolean(PreferenceUtils.DIAGNOSTICS, false));
		click(communications, R.id.btnDone);

		post(entry, "E100");
		waitForUpload(1);
		waitFor("the diagnostics copy", () -> server.diagnostics().size() == 1);
		String copy = server.diagnostics().get(0);
		String recordId = server.postedTransactions().get(0).get("RecordID");
		// The copy holds the request path with its apiKey parameter and the request and reply XML
		// as escaped text; the recid and status pair comes from the server's reply.
		assertTrue(copy, copy.contains("/PTService/PostTrans?apiKey="));
		assertTrue(copy, copy.contains("&lt;RecordID&gt;" + recordId + "&lt;/RecordID&gt;"));
		assertTrue(copy, copy.contains("&lt;recid&gt;" + recordId + "&lt;/recid&gt;&lt;status&gt;ok&lt;/status&gt;"));
	}

	/** The minute task loads a change the server recorded and offers the changed configuration. */
	@Test
	public void minuteTaskLoadsServerChange() {
		ButtonActivity entry = openEntryScreen();
		// Recording a change raises the server's change level, which the minute task compares
		// against the local LastChange.
		server.addChange("UPDATE [TypesButtons] SET [Caption] = 'Worker' WHERE [ID] = 1");

		runMinuteTask(entry);
		// LastChange has reached the server's level as soon as the task thread ends, while the
		// dialog about it appears later on the main thread, hence the wait.
		assertEquals(server.changeLevel(), PTSingleton.getInstance().currentSystem.LastChange);
		String title = entry.getString(R.string.configuration_changed_title);
		waitFor("the configuration dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog changed = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the dialog reloads the configuration, so row 0's label now shows the caption
		// set by the UPDATE.
		press(changed, AlertDialog.BUTTON_POSITIVE);
		TextView caption = entry._buttons[0].getView().findViewById(R.id.textLabel);
		assertEquals("Worker*", caption.getText().toString());
	}

	/** The minute task deletes confirmed rows (and their memo and GPS) older than the retention. */
	@Test
	public void minuteTaskPurgesOnlyOldConfirmedRows() {
		server.refuseRecordsWhere("Field1Data", "E200");
		ButtonActivity entry = openEntryScreen();
		chooseType(entry, JOB_TIME);
		// The chosen date stays in effect for later posts until checkBoxDate is clicked, so E200
		// below is also dated ten days back.
		chooseDate(entry, 10);
		writeNote(entry, "old");
		post(entry, "E100");
		waitForUpload(1);
		post(entry, "E200");
		// Refused, E200 stays at Transd = 3, so the purge below keeps it although it is as old as
		// E100.
		waitFor("the refusal", () -> count("Transfer WHERE Transd = 3") == 1 && !PTSingleton.getInstance().getTransferring());
		// Clicking checkBoxDate returns the date to today, so E300 is recent; after its upload,
		// two rows (E100 and E300) are confirmed.
		entry.findViewById(R.id.checkBoxDate).performClick();
		post(entry, "E300");
		waitForUpload(2);
		// E100 was the first transaction the server received, so index 0 gives its RecordID.
		String old = server.postedTransactions().get(0).get("RecordID");

		runMinuteTask(entry);
		// After the tick the old confirmed row is gone along with its memo and GPS rows, while the
		// refused E200 and the recent confirmed E300 stay.
		assertEquals(0, count("Transfer WHERE RecordID = ?", old));
		assertEquals(0, count("TransMemo WHERE RecordID = ?", old));
		assertEquals(0, count("TransGPS WHERE RecordID = ?", old));
		assertEquals(1, count("Transfer WHERE Field1Data = 'E200'"));
		assertEquals(1, count("Transfer WHERE Field1Data = 'E300'"));
	}

	/** Resubmit from the Communications menu sends confirmed rows again, of the last N days or all. */
	@Test
	public void resubmitSendsConfirmedRowsAgain() {
		ButtonActivity entry = openEntryScreen();
		chooseType(entry, JOB_TIME);
		chooseDate(entry, 5);
		post(entry, "E100");
		waitForUpload(1);
		entry.findViewById(R.id.checkBoxDate).performClick();
		post(entry, "E300");
		waitForUpload(2);
		ServerActivity communications = openCommunications(entry);
		// A day count of 100 is refused: the error toast shows, the dialog stays open and no row
		// is put back to Transd = 1 for sending.
		AlertDialog days = resubmit(communications, "100", AlertDialog.BUTTON_NEUTRAL);
		assertEquals(communications.getString(R.string.empty_no_of_days_error), ShadowToast.getTextOfLatestToast());
		assertTrue(days.isShowing());
		assertEquals(0, count("Transfer WHERE Transd = 1"));
		days.dismiss();

		// With 2 days, only E300 (today) is within range, while E100 (five days back) is not; the
		// dialog closes, and the tick resends E300 until both rows are confirmed again.
		assertFalse(resubmit(communications, "2", AlertDialog.BUTTON_NEUTRAL).isShowing());
		runMinuteTask(entry);
		waitForUpload(2);
		assertEquals(List.of("E100", "E300", "E300"), postedEmployees());

		// The positive button with no day count resends every confirmed row, so E100 and E300 are
		// both appended in that order.
		assertFalse(resubmit(communications, "", AlertDialog.BUTTON_POSITIVE).isShowing());
		runMinuteTask(entry);
		waitForUpload(2);
		assertEquals(List.of("E100", "E300", "E300", "E100", "E300"), postedEmployees());
	}

	/** Chooses Resubmit in the Communications screen's menu, types the days and presses a button of its dialog. */
	private static AlertDialog resubmit(ServerActivity communications, String days, int button) {
		// The menu click posts its work to the main looper, so idling is needed before the dialog
		// exists.
		shadowOf(communications).clickMenuItem(R.id.resubmit_data);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(days);
		assertTrue(dialog.getButton(button).performClick());
		return dialog;
	}

	/**
	 * More changes than one request block, a configuration change first, are all loaded: each block
	 * asks for the ids after the previous one, and the local change level ends at the server's. A later block
	 * without configuration changes still leaves the earlier one's reload to be offered.
	 */
	@Test
	public void minuteTaskLoadsChangesOfSeveralBlocks() {
		ButtonActivity entry = openEntryScreen();
		server.addChange("UPDATE [TypesButtons] SET [Caption] = 'Worker' WHERE [ID] = 1");
		// One configuration change plus 600 inserts gives 601 changes, enough to span more than
		// one request block.
		for (int i = 0; i < 600; i++)
			server.addChange("INSERT INTO [cdt_Jobs] VALUES ('X" + i + "', 'Job " + i + "', 'Alder', 'X" + i + "', " + (100 + i) + ")");

		runMinuteTask(entry);
		assertEquals(server.changeLevel(), PTSingleton.getInstance().currentSystem.LastChange);
		// 600 inserted jobs plus the 3 rows the table already held give 603, so every block was
		// loaded.
		assertEquals(603, count("cdt_Jobs"));
		String title = entry.getString(R.string.configuration_changed_title);
		waitFor("the configuration dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
	}

	/** A server that reports a newer change level but fails to send the changes is asked again at the next tick. */
	@Test
	public void minuteTaskEndsWhenTheChangesCannotBeLoaded() throws Exception {
		ButtonActivity entry = openEntryScreen();
		AtomicInteger changeRequests = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back from getAddress when the
		// address is saved.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			// Change-level queries get a level one above the real server's, and every other
			// request counts as a change request and gets a 500 reply.
			boolean level = exchange.getRequestURI().getPath().startsWith("/PTService/LastChange/");
			if (!level)
				changeRequests.incrementAndGet();
			byte[] reply = (level ? "<LastChange><ChangeID>" + (server.changeLevel() + 1) + "</ChangeID></LastChange>"
					: "<error>Server error</error>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(level ? 200 : 500, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		failing.start();
		try {
			editServer(openCommunications(entry), "http://127.0.0.1:" + failing.getAddress().getPort(), false);
			runMinuteTask(entry);
			// One failed change request ends the tick rather than being retried in a loop.
			assertEquals(1, changeRequests.get());
			// The local level stays at the real server's value instead of taking the higher
			// reported one, so the next tick asks for the changes again.
			assertEquals(server.changeLevel(), PTSingleton.getInstance().currentSystem.LastChange);
		} finally {
			// Stopping with no delay frees the port even when an assertion failed.
			failing.stop(0);
		}
	}

	/**
	 * While the server can't be reached a record stays queued (not in error), the retries stop and each
	 * failure is copied to diagnostics; once the address is mended, the minute task sends it.
	 */
	@Test
	public void unreachableServerKeepsRecordQueuedUntilTimerResends() {
		ButtonActivity entry = openEntryScreen();
		ServerActivity communications = openCommunications(entry);
		// An address where every upload attempt fails, with diagnostics on so each failure is
		// copied.
		editServer(communications, "127.0.0.1:1", true);
		post(entry, "E100");

		// A retry counter back at 0 with no transfer running means the retry sequence has ended,
		// not merely paused.
		waitFor("the retries to stop", () -> PTSingleton.getInstance().retryCounter == 0
				&& !PTSingleton.getInstance().getTransferring());
		assertTrue(PTSingleton.getInstance().listStatus.toString().contains("Transfer cancelled - retry count exceeded"));
		// Unlike a refusal, an unreachable server leaves the row at Transd = 1 with no error
		// message, so it stays queued.
		assertEquals(1, count("Transfer WHERE Transd = 1 AND errorMessage IS NULL"));
		waitFor("the count", () -> postData(entry).getText().toString().equals("0/1"));
		assertTrue(server.postedTransactions().isEmpty());
		List<String> copies = server.diagnostics();
		assertFalse(copies.isEmpty());
		// The copies reach the real server even while uploads go to the broken address, and each
		// one records a failed attempt.
		for (String copy : copies)
			assertTrue(copy, copy.contains("No Response: "));

		// Restoring the real address with diagnostics off lets the next tick pick up the queued
		// row.
		editServer(communications, server.url(), false);
		runMinuteTask(entry);
		waitForUpload(1);
		assertEquals(List.of("E100"), postedEmployees());
	}

	/**
	 * A user denied next-day submittals sends only today's rows; an earlier dated row is saved but held back
	 * and left out of the counts.
	 */
	@Test
	public void denyNextDaySubmittalsHoldsBackEarlierRows() {
		registerDevice();
		getDatabase().pause().stop().destroy();
		PowerTrackActivity login = Robolectric.buildActivity(PowerTrackActivity.class).setup().get();
		type(login, R.id.editUserId, "mbrown");
		type(login, R.id.editPassword, "crew456");
		click(login, R.id.buttonLogin);
		ButtonActivity entry = Robolectric.buildActivity(ButtonActivity.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
		((Timer) ReflectionHelpers.getField(entry, "_timerUpdates")).cancel();
		chooseType(entry, JOB_TIME);
		chooseDate(entry, 1);
		enter(entry, 1, "J100");
		post(entry, "E100");
		assertEquals(entry.getString(R.string.transaction_tranfer_failed_permissions), ShadowToast.getTextOfLatestToast());
		entry.findViewById(R.id.checkBoxDate).performClick();
		enter(entry, 1, "J100");
		post(entry, "E300");

		waitForUpload(1);
		assertEquals(List.of("E300"), postedEmployees());
		// The held-back row stays at Transd = 0, is never sent and is left out of the 0/0 count.
		assertEquals(1, count("Transfer WHERE Transd = 0 AND Field1Data = 'E100'"));
		waitFor("the count", () -> postData(entry).getText().toString().equals("0/0"));
	}

	/** A record's photo (the file's contents) and signature (its PNG bytes) reach the server with it. */
	@Test
	public void photoAndSignatureReachServerWithRecord() throws Exception {
		ButtonActivity entry = openEntryScreen();
		chooseType(entry, CLOCK_OUT);
		click(entry, R.id.buttonGallery);
		Intent gallery = shadowOf(entry).getNextStartedActivity();
		File photo = new File(entry.getCacheDir(), "photo.jpg");
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
		Files.write(photo.toPath(), jpeg);
		// Adding the path by hand takes the place of the image picker, so the gallery result below
		// finds a photo to attach.
		PTSingleton.getInstance().listImages.add(photo.getPath()); // the photo picked in ImageCaptureActivity
		shadowOf(entry).receiveResult(gallery, Activity.RESULT_OK, null);
		post(entry, "E100");
		// For Clock Out, posting opens SignatureActivity first; the upload happens only after the
		// signature result comes back.
		Intent signature = shadowOf(entry).getNextStartedActivity();
		assertEquals(SignatureActivity.class.getName(), signature.getComponent().getClassName());
		PTSingleton.getInstance().singatureImage = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		shadowOf(entry).receiveResult(signature, Activity.RESULT_OK, null);

		waitForUpload(1);
		PTService.Trans t = server.postedTransactions().get(0);
		assertEquals("Clock Out", t.get("TransType"));
		assertEquals(2, t.attachments.size());
		// The attachment order isn't fixed, so the photo (fileType 2) and the signature (fileType
		// 1) are each picked by type.
		PTService.Attachment file = t.attachments.get(0).fileType == 2 ? t.attachments.get(0) : t.attachments.get(1);
		PTService.Attachment sign = t.attachments.get(0).fileType == 1 ? t.attachments.get(0) : t.attachments.get(1);
		assertArrayEquals(jpeg, file.data);
		// The photo's file name is its full local path, not just the base name.
		assertEquals(photo.getPath(), file.fileName);
		assertEquals(t.get("RecordID") + "_signature", sign.fileName);
		// Only the first four bytes are compared, which match the start of the standard PNG
		// signature and show the bitmap was encoded as PNG.
		assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(sign.data, 4));
	}
}
