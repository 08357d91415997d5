/*
 * Drives the entry screen that login opens, under Robolectric, and checks what the user sees and
 * what the local database holds afterwards. Every test first calls open() or loginToEntryScreen(),
 * which sets the shared entry field that all row, picker and text helpers read. The helpers click
 * views and then settle() so posted work runs before any assertion. query() reads back the
 * Transfer, TransMemo and TransGPS rows that a post writes. Server data changes are always queued
 * with server.addChange before open(), and storeConfirmed() writes rows straight into Transfer to
 * stand for uploads done earlier.
 */
package com.alnorel.powertrack;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alnorel.powertrack.Utility.Controls.NumberPicker;
import com.alnorel.powertrack.Views.ButtonRowView;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerResults;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The entry screen (ButtonActivity with its ButtonRowViews) as the login starts it: types, lookups, posts, scans. */
public class EntryScreenTest extends AppTestCase {

	/**
	 * Null until open() or a test assigns it; every helper below dereferences it, so it must be
	 * set first.
	 */
	private ButtonActivity entry;

	private void open() {
		// get() returns the activity that the login's controller started and resumed.
		entry = loginToEntryScreen().get();
		settle();
	}

	/**
	 * Builds the row view through the adapter with no recycled view, so performItemClick gets a
	 * real view, position and id, as a tap would.
	 */
	private static void pick(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		settle();
	}

	private static ListView latestList() {
		// The type list and every lookup list use the same list id, so this reads whichever dialog
		// opened last; call it right after the dialog opens.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewReports);
	}

	/**
	 * Adapter items are cursor rows, so name must be a column of the list's query.
	 */
	private static String column(ListView list, int position, String name) {
		Cursor row = (Cursor) list.getAdapter().getItem(position);
		return row.getString(row.getColumnIndex(name));
	}

	/**
	 * Returns the first matching position; a missing value fails the test with a readable message
	 * instead of an index error.
	 */
	private static int find(ListView list, String name, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (value.equals(column(list, i, name)))
				return i;
		throw new AssertionError(value + " is not listed");
	}

	private void chooseType(String typeName) {
		click(entry, R.id.buttonTypeSelect);
		ListView types = latestList();
		pick(types, find(types, "TypeName", typeName));
	}

	/**
	 * Indexes follow the type's button order; for Job Time, 0 is Employee, 1 Job, 2 Phase and 3
	 * Customer.
	 */
	private ButtonRowView row(int index) {
		return entry._buttons[index];
	}

	private String shown(int index) {
		return row(index)._editText.getText().toString();
	}

	private void openLookup(int index) {
		// Asserting performClick's result makes the test fail if the dropdown has no click
		// listener.
		assertTrue(row(index).getView().findViewById(R.id.button_dropdown).performClick());
		settle();
	}

	private NumberPicker picker(int id) {
		return (NumberPicker) entry.findViewById(id);
	}

	/**
	 * Only sets the pickers' text without moving focus, so the post itself must read the typed
	 * values.
	 */
	private void setDuration(int hours, int minutes) {
		picker(R.id.duration_hours).mText.setText(String.valueOf(hours));
		picker(R.id.duration_minutes).mText.setText(String.valueOf(minutes));
	}

	private void post() {
		click(entry, R.id.buttonPost);
		settle();
	}

	/**
	 * Joins each row's columns with "|"; a two-column row E100 and J100 becomes "E100|J100", and a
	 * null column is appended as the text "null".
	 */
	private static List<String> query(String sql, String... args) {
		List<String> rows = new ArrayList<>();
		try (Cursor c = PTSingleton.getDatabase().rawQuery(sql, args)) {
			while (c.moveToNext()) {
				StringBuilder line = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++)
					line.append(i == 0 ? "" : "|").append(c.getString(i));
				rows.add(line.toString());
			}
		}
		return rows;
	}

	/**
	 * Today's date at hour:minute:00 in the same text form as StartTime; Locale.US keeps the
	 * digits ASCII whatever the default locale is.
	 */
	private static String today(int hour, int minute) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, minute);
		day.set(Calendar.SECOND, 0);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(day.getTime());
	}

	/** A confirmed transaction of the day, as an earlier upload leaves it. */
	private static void storeConfirmed(String id, String type, String employee, String field2, String start, String duration) {
		// Transd is set to 2 for a confirmed row, and EndTime and DateTimeStamp both repeat the
		// start; field 1 holds the employee id as both data and display.
		PTSingleton.getDatabase().execSQL("INSERT INTO Transfer (RecordID, UserID, TransType, Field1Data, Field1Display, Field2Data, "
				+ "Field2Display, StartTime, EndTime, Duration, DateTimeStamp, Transd) VALUES (?, 'jsmith', ?, ?, ?, ?, ?, ?, ?, ?, ?, 2)",
				new Object[]{id, type, employee, employee, field2, field2, start, start, duration, start});
	}

	@Test
	public void choosingATypeShowsItsButtonRowsAndFooter() {
		open();
		assertEquals("Clock In", ((TextView) entry.findViewById(R.id.buttonTypeSelect)).getText().toString());
		assertEquals(View.VISIBLE, entry.findViewById(R.id.buttonAmPm).getVisibility());

		chooseType("Job Time");

		assertEquals("Job Time", ((TextView) entry.findViewById(R.id.buttonTypeSelect)).getText().toString());
		ViewGroup table = (ViewGroup) entry.findViewById(R.id.tableButtons);
		List<String> captions = new ArrayList<>();
		// The table's last child is the footer holding Post, so the loop stops one short of it.
		for (int i = 0; i < table.getChildCount() - 1; i++)
			captions.add(((TextView) table.getChildAt(i).findViewById(R.id.textLabel)).getText().toString());
		assertEquals(Arrays.asList("Employee*", "Job*", "Phase", "Customer"), captions);
		assertTrue(table.getChildAt(table.getChildCount() - 1).findViewById(R.id.buttonPost).isEnabled());
		// The default tag fills the job, the job's customer follows; the duration starts at the type's 60 minutes.
		assertEquals("Main Street Repair", shown(1));
		assertEquals("City of Alder", shown(3));
		// The type's 60-minute default shows as 1 hour and 0 minutes.
		assertEquals(1, picker(R.id.duration_hours).getCurrent());
		assertEquals(0, picker(R.id.duration_minutes).getCurrent());
		assertEquals(View.INVISIBLE, entry.findViewById(R.id.buttonAmPm).getVisibility());
		assertTrue(entry.findViewById(R.id.buttonNotes).isEnabled());
	}

	/** First start without the location permission: once the user grants it, the next fix is posted with the entry. */
	@Test
	public void locationGrantedAfterTheFirstStartIsPosted() {
		// Denied before login, so the first start runs without location access.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<ButtonActivity> screen = loginToEntryScreen();
		entry = screen.get();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Pausing and resuming lets the screen see the grant that arrived while it was running.
		screen.pause().resume(); // the permission dialog closes
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(-122.25);
		fix.setTime(System.currentTimeMillis());
		shadowOf(entry.getSystemService(LocationManager.class)).simulateLocation(fix);
		// Idling the main looper delivers the simulated fix before the post reads it.
		shadowOf(Looper.getMainLooper()).idle();
		row(0)._editText.setText("E100");
		post();
		// The fix is stored as "latitude, longitude" text.
		assertEquals(Arrays.asList("45.5, -122.25"), query("SELECT GPSData FROM TransGPS"));
	}

	/** A tag-listed row whose lookup list was switched off on the server is left empty; the screen opens and posts. */
	@Test
	public void rowOfAnInactiveConduitIsLeftEmpty() {
		server.addChange("UPDATE [ConduitHeader] SET [Active] = 0 WHERE [ConduitID] = 2");
		open();
		assertEquals("", shown(1));
		row(0)._editText.setText("E100");
		post();
		// The job row stays empty, so Field2Data is an empty string and the row reads "E100|".
		assertEquals(Arrays.asList("E100|"), query("SELECT Field1Data, Field2Data FROM Transfer"));
	}

	@Test
	public void lookupFillsRowsFromTheirConduitWithSearchAndTagList() {
		open();
		chooseType("Job Time");

		openLookup(0);
		Dialog lookup = ShadowDialog.getLatestDialog();
		// The unfiltered list holds all three employees; the search for "Bo" narrows it to one.
		assertEquals(3, latestList().getAdapter().getCount());
		((TextView) lookup.findViewById(R.id.editSearch)).setText("Bo");
		assertTrue(lookup.findViewById(R.id.buttonSearch).performClick());
		ListView found = latestList();
		assertEquals(1, found.getAdapter().getCount());
		pick(found, 0);
		// A single-select pick closes the dialog at once.
		assertFalse(lookup.isShowing());
		assertEquals("Bob Diaz", shown(0));
		// The row shows the name, while getValue carries the id that is posted.
		assertEquals("E200", row(0).getValue(false).DataString);

		// The job list opens on the user's tag list; the picked job fills the customer row too.
		row(1)._editText.requestFocus();
		settle();
		openLookup(1);
		assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkBoxTagList)).isChecked());
		ListView jobs = latestList();
		// With the tag list ticked only two jobs are offered.
		assertEquals(2, jobs.getAdapter().getCount());
		pick(jobs, find(jobs, "JobNumber", "J200"));
		assertEquals("Pump Station", shown(1));
		assertEquals("J200", row(1).getValue(false).DataString);
		assertEquals("Alder Water", shown(3));
	}

	/**
	 * Jobs filtered on the optional phase row, left blank, and on the customer row: the whole job list shows that
	 * customer's jobs, and a typed job of that customer is taken.
	 */
	@Test
	public void lookupFilterOnABlankOptionalRowIsLeftOut() {
		server.addChange("UPDATE [TypesButtons] SET [FilterField1] = 2, [FilterSource1] = 2, [FilterField2] = 2,"
				+ " [FilterSource2] = 3 WHERE [ID] = 6");
		open();
		chooseType("Job Time");
		assertEquals("City of Alder", shown(3));
		row(1)._editText.requestFocus();
		openLookup(1);
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkBoxTagList)).setChecked(false);
		ListView jobs = latestList();
		assertEquals(1, jobs.getAdapter().getCount());
		assertEquals("J100", column(jobs, 0, "JobNumber"));
		ShadowDialog.getLatestDialog().dismiss();

		row(1)._editText.setText("J100");
		// A TAB key-up commits the typed text as leaving the field would, and the known id is
		// replaced by the job's name.
		row(1)._editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
		settle();
		assertEquals("Main Street Repair", shown(1));
	}

	@Test
	public void multiSelectLookupPostsOneTransactionPerPickedEmployee() {
		open();
		chooseType("Crew Time");

		openLookup(0);
		Dialog lookup = ShadowDialog.getLatestDialog();
		ListView employees = latestList();
		pick(employees, find(employees, "EmployeeId", "E100"));
		pick(employees, find(employees, "EmployeeId", "E300"));
		// The multi-select dialog counts the picks, and Save & Exit closes it.
		assertEquals("Records: 2", ((TextView) lookup.findViewById(R.id.textCount)).getText().toString());
		assertTrue(lookup.findViewById(R.id.buttonSaveExit).performClick());
		settle();
		// Several picks show a placeholder instead of one name.
		assertEquals("<Multiple>", shown(0));

		post();

		// One row per picked employee, each with the same job and a 30-minute duration stored as
		// hours to three places, 0.500.
		assertEquals(Arrays.asList("E100|J100|0.500", "E300|J100|0.500"),
				query("SELECT Field1Data, Field2Data, Duration FROM Transfer WHERE TransType = 'Crew Time' ORDER BY Field1Data"));
	}

	@Test
	public void postingADurationWithANoteStoresTransferMemoAndGps() {
		open();
		chooseType("Job Time");
		row(0)._editText.setText("E100");
		click(entry, R.id.buttonNotes);
		Dialog notes = ShadowDialog.getLatestDialog();
		((TextView) notes.findViewById(R.id.editNotes)).setText("Replaced the pump seal");
		assertTrue(notes.findViewById(R.id.pb_done).performClick());
		setDuration(1, 30);

		post();

		List<String> posted = query("SELECT RecordID, Field1Data, Field1Display, Field2Data, Field4Data, Duration, UserID FROM Transfer");
		assertEquals(1, posted.size());
		String[] record = posted.get(0).split("\\|");
		// RecordID is a generated key 20 characters long.
		assertEquals(20, record[0].length());
		// subList drops the RecordID; 1 hour 30 minutes is stored as 1.500 hours.
		assertEquals(Arrays.asList("E100", "Ann Lee", "J100", "City of Alder", "1.500", "jsmith"),
				Arrays.asList(record).subList(1, 7));
		assertEquals(Arrays.asList("Replaced the pump seal"), query("SELECT MemoText FROM TransMemo WHERE RecordID = ?", record[0]));
		// The memo and the GPS row are keyed by the transfer's RecordID.
		assertEquals(Arrays.asList("1"), query("SELECT GPSEnabled FROM TransGPS WHERE RecordID = ?", record[0]));
		// The screen is ready for the next entry: the employee is kept, the note and the duration start again.
		assertEquals("Ann Lee", shown(0));
		assertEquals(1, picker(R.id.duration_hours).getCurrent());
		assertEquals(0, picker(R.id.duration_minutes).getCurrent());
		click(entry, R.id.buttonNotes);
		assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editNotes)).getText().toString());
	}

	@Test
	public void postIsRefusedForEmptyRequiredRowUnknownValueAndTooLongDuration() {
		open();
		chooseType("Job Time");

		post();
		// The first refusal is for the empty required employee row.
		assertEquals("Required Field is empty: Employee", ShadowToast.getTextOfLatestToast());

		row(0)._editText.setText("E100");
		// 12 hours 30 minutes is 12.5 hours, above the 12.0 maximum.
		setDuration(12, 30);
		post();
		assertEquals("The duration exceeds the allowed maximum (12.0).", ShadowToast.getTextOfLatestToast());

		// A job the conduit does not know is blanked, and the post stops on the empty job.
		setDuration(1, 0);
		// The unknown job is blanked at post, and the required-row check then stops the post on
		// the now-empty job.
		row(1)._editText.requestFocus();
		settle();
		row(1)._editText.setText("J999");
		post();
		assertEquals("Required Field is empty: Job", ShadowToast.getTextOfLatestToast());
		assertEquals("", shown(1));

		// None of the three refused posts wrote a row.
		assertEquals(Arrays.asList("0"), query("SELECT COUNT(*) FROM Transfer"));
	}

	/** A conduit field name sent with a trailing blank still finds the typed employee. */
	@Test
	public void typedValueIsFoundWhenTheFieldNameHasATrailingBlank() {
		server.addChange("UPDATE [ConduitFields] SET [FieldName] = 'EmployeeId ' WHERE [FieldID] = 1");
		open();
		chooseType("Job Time");
		row(0)._editText.setText("E100");
		post();
		assertEquals(Arrays.asList("E100|Ann Lee"), query("SELECT Field1Data, Field1Display FROM Transfer"));
	}

	/** The footer's date: a day picked in the calendar unticks "today", and today picked again ticks it. */
	@Test
	public void calendarTicksTodayOnlyForToday() {
		open();
		CheckBox today = entry.findViewById(R.id.checkBoxDate);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		// Yesterday first, then today; picked != day compares references, so it is true only on
		// the second pass.
		for (Calendar picked : Arrays.asList(day, Calendar.getInstance())) {
			pickDate(entry, R.id.button_calendar, picked);
			assertEquals(picked != day, today.isChecked());
		}
	}

	/** Auto-post: a typed employee completes Job Time (its job filled by the default tag), which is posted once. */
	@Test
	public void autoPostPostsATypedEntryOnce() {
		open();
		chooseType("Job Time");
		((CheckBox) entry.findViewById(R.id.cbAutoPost)).setChecked(true);
		row(0)._editText.requestFocus();
		row(0)._editText.setText("E200");
		// Moving focus away commits the employee; with the job already filled by the default tag
		// the entry is complete and posts by itself, exactly once.
		row(2)._editText.requestFocus();
		settle();
		assertEquals(Arrays.asList("E200|J100"), query("SELECT Field1Data, Field2Data FROM Transfer"));
	}

	@Test
	public void typedMinutesSnapToTheTypesInterval() {
		open();
		NumberPicker minutes = picker(R.id.duration_minutes);
		commitTyped(minutes, "52");
		// Clock In keeps any typed minute.
		assertEquals("Clock In takes any minute", 52, minutes.getCurrent());

		chooseType("Job Time");
		minutes = picker(R.id.duration_minutes);
		commitTyped(minutes, "52");
		// Job Time snaps to the nearest 15-minute step: 52 becomes 45 (7 away, 60 is 8 away), 8
		// becomes 15 and 7 becomes 0.
		assertEquals(45, minutes.getCurrent());
		assertEquals("45", minutes.mText.getText().toString());
		commitTyped(minutes, "8");
		assertEquals(15, minutes.getCurrent());
		commitTyped(minutes, "7");
		assertEquals(0, minutes.getCurrent());
		// 44 snaps to 45, so the post stores 1 hour 45 minutes as 1.750.
		commitTyped(minutes, "44");
		row(0)._editText.setText("E100");
		post();
		// typed and posted at once, without leaving the field
		minutes.mText.setText("50");
		post();
		// The 50 typed just before the second post is snapped at post time to 45 as well, so both
		// rows hold 1.750.
		assertEquals(Arrays.asList("1.750", "1.750"), query("SELECT Duration FROM Transfer"));
	}

	/** An emptied picker field at Post keeps the picker's value, as leaving the field does. */
	@Test
	public void emptiedPickerFieldKeepsItsValueAtPost() {
		open();
		chooseType("Job Time");
		row(0)._editText.setText("E100");
		setDuration(2, 30);
		// The hours text is emptied before any commit, so hours keep the picker's default of 1;
		// with 30 minutes the stored value is 1.500, not 2.500.
		picker(R.id.duration_hours).mText.setText("");
		post();
		assertEquals(Arrays.asList("1.500"), query("SELECT Duration FROM Transfer"));
	}

	@Test
	public void clockInIsStampedWithThePickedTwelveHourTime() {
		open();
		clockIn("12", "05", "AM");
		clockIn("12", "40", "PM");
		clockIn("1", "30", "PM");

		// 12 AM becomes hour 00, 12 PM stays 12 and 1 PM becomes 13; a clock-in carries no
		// duration.
		assertEquals(Arrays.asList(today(0, 5) + "|0.0", today(12, 40) + "|0.0", today(13, 30) + "|0.0"),
				query("SELECT StartTime, Duration FROM Transfer WHERE TransType = 'Clock In' AND Field1Data = 'E100' ORDER BY StartTime"));
	}

	private void clockIn(String hours, String minutes, String amPm) {
		row(0)._editText.setText("E100");
		// The AM/PM button toggles its label; the do-while clicks at least once and stops as soon
		// as the label matches.
		do
			click(entry, R.id.buttonAmPm);
		while (!amPm.equals(text(R.id.buttonAmPm)));
		picker(R.id.duration_hours).mText.setText(hours);
		picker(R.id.duration_minutes).mText.setText(minutes);
		post();
	}

	/** The user types into a picker and moves on to the other picker. */
	private void commitTyped(NumberPicker minutes, String text) {
		// Focus goes into the picker, text is typed, and focus moves to the other picker, which
		// commits the value as a user leaving the field would.
		minutes.mText.requestFocus();
		minutes.mText.setText(text);
		picker(R.id.duration_hours).mText.requestFocus();
		settle();
	}

	@Test
	public void timeAllocationPanelShowsInOutAllocatedAndDetails() {
		allocateForAnnLee();

		// In 07:00 and out 15:30 is 8:30, less the 30-minute lunch carried by the clock-out,
		// giving 8:00; 2.5 hours of job time leaves 5:30 remaining.
		assertEquals("In: 07:00 AM", text(R.id.textTimeIn));
		assertEquals("Out: 03:30 PM", text(R.id.textTimeOut));
		assertEquals("Total: 08:00", text(R.id.textTimeTotal));
		assertEquals("Allocated: 02:30", text(R.id.textTimeAllocated));
		assertEquals("Remaining: 05:30", text(R.id.btnTimeRemaining));
		// The remaining button copies 5:30 into the duration pickers.
		click(entry, R.id.btnTimeRemaining);
		assertEquals(5, picker(R.id.duration_hours).getCurrent());
		assertEquals(30, picker(R.id.duration_minutes).getCurrent());

		click(entry, R.id.detailsButton);
		settle();
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("Ann Lee", ((TextView) details.findViewById(R.id.employee_name)).getText().toString());
		assertEquals("E100", ((TextView) details.findViewById(R.id.employee_id)).getText().toString());
		assertEquals("Total Time 08:00", ((TextView) details.findViewById(R.id.totalTime)).getText().toString());
		assertEquals(2, ((ViewGroup) details.findViewById(R.id.recordsLayout)).getChildCount());
		ViewGroup allocations = (ViewGroup) details.findViewById(R.id.allocationsListLayout);
		assertEquals(1, allocations.getChildCount());
		assertEquals("Job Time", ((TextView) allocations.getChildAt(0).findViewById(R.id.typeName)).getText().toString());
		assertEquals(View.GONE, details.findViewById(R.id.errorMessage).getVisibility());
	}

	@Test
	public void allocatingTimeUpdatesThePanelAndWarnsWhenOverAllocated() {
		allocateForAnnLee();
		// Two more hours raise allocated time to 4:30 and cut remaining time to 3:30.
		setDuration(2, 0);
		post();
		assertEquals("Allocated: 04:30", text(R.id.textTimeAllocated));
		assertEquals("Remaining: 03:30", text(R.id.btnTimeRemaining));

		// Four hours exceed the 3:30 remaining by 30 minutes, so Post asks before storing.
		setDuration(4, 0);
		post();
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The time entered exceeds the remaining time by 30.0 minutes. Post anyway?",
				shadowOf(warning).getMessage().toString());
		assertTrue(warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		settle();
		assertEquals("Allocated: 08:30", text(R.id.textTimeAllocated));
		// After the confirmed post, 8:30 is allocated against 8:00, and remaining time shows as
		// negative.
		assertEquals("Remaining: -00:30", text(R.id.btnTimeRemaining));
		assertEquals(Arrays.asList("2.000", "4.000"),
				query("SELECT Duration FROM Transfer WHERE TransType = 'Job Allocation' AND Field1Data = 'E100' ORDER BY Duration"));
	}

	/** A company whose breaks carry a Time button: the details list each break with its start, 12:15 as PM. */
	@Test
	public void detailsShowABreaksStartTime() {
		server.addChange("INSERT INTO [Types] VALUES (6, 'Lunch Break', 1, 0, 0, 6, '', 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 0, 1, 6, 0, 0, 0, 6)");
		server.addChange("INSERT INTO [TypesButtons] VALUES (20, 6, 1, 0, 'Time', 1, '', 0, 0, 0, 0, 1, 1, 0, 3, 0, 0, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, 0, 20, 0, 0, 0)");
		server.addChange("INSERT INTO [tblSecurity] VALUES (7, 'Lunch Break', '011', '', 7)");
		allocateForAnnLee();
		// The break is stored as confirmed, starting at 12:15 today.
		storeConfirmed("LB000000000000000001", "Lunch Break", "E100", "", today(12, 15), "0.500");

		click(entry, R.id.detailsButton);
		settle();
		ViewGroup allocations = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.allocationsListLayout);
		// The break is the last allocation listed.
		View lunch = allocations.getChildAt(allocations.getChildCount() - 1);
		assertEquals("Lunch Break", ((TextView) lunch.findViewById(R.id.typeName)).getText().toString());
		String start = ((TextView) lunch.findViewById(R.id.phaseValue)).getText().toString();
		// Only the end is checked, since the date in front of it changes from day to day.
		assertTrue(start, start.endsWith(" 12:15 PM"));
	}

	/** Ann Lee worked 07:00 to 15:30 with a 30 minute lunch and has 2.5 hours of job time; Job Allocation shows her. */
	private void allocateForAnnLee() {
		// The clock-out's field 2 holds the 30 lunch minutes the panel subtracts.
		open();
		storeConfirmed("CI000000000000000001", "Clock In", "E100", "J100", today(7, 0), "0.0");
		storeConfirmed("CO000000000000000001", "Clock Out", "E100", "30", today(15, 30), "0.0");
		storeConfirmed("JT000000000000000001", "Job Time", "E100", "J200", today(0, 0), "2.500");
		chooseType("Job Allocation");
		openLookup(0);
		ListView employees = latestList();
		pick(employees, find(employees, "EmployeeId", "E100"));
	}

	private String text(int id) {
		return ((TextView) entry.findViewById(id)).getText().toString();
	}

	@Test
	public void zebraScansLandInTheFocusedRow() {
		ShadowBuild.setManufacturer("Zebra1 Technologies");
		open();
		// The shadow lets the test choose which view holds focus when a scan arrives.
		ShadowActivity screen = shadowOf(entry);

		screen.setCurrentFocus(row(0)._editText);
		assertEquals(1, Scanner.deliverScanData(new ScanDataCollection(ScannerResults.SUCCESS, "E200")));
		// Polls until the scanned id has been resolved to the employee's name.
		waitFor("the scanned employee", () -> "Bob Diaz".equals(shown(0)));

		// The scanner is armed again for the next read.
		settle();
		screen.setCurrentFocus(row(1)._editText);
		assertEquals(1, Scanner.deliverScanData(new ScanDataCollection(ScannerResults.SUCCESS, "J300")));
		waitFor("the scanned job", () -> "Bridge Deck".equals(shown(1)));
		assertTrue(row(1).isScanned());
	}

	@Test
	public void zxingResultLandsInTheRowThatStartedTheScan() {
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		// Registers an activity for the scan intent, so the screen finds an app to start.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Constants.ZXING_SCAN_INTENT), scanner);
		open();

		// A long click on a row's clear button starts the camera scan for that row.
		assertTrue(row(1).getView().findViewById(R.id.button_clear).performLongClick());
		ShadowActivity.IntentForResult scan = shadowOf(entry).getNextStartedActivityForResult();
		assertEquals(Constants.ZXING_SCAN_INTENT, scan.intent.getAction());
		// The result comes back in the SCAN_RESULT extra and lands in row 1, which started the
		// scan.
		shadowOf(entry).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "J300"));
		settle();

		assertEquals("Bridge Deck", shown(1));
		assertEquals("J300", row(1).getValue(false).DataString);
	}

	/** A Miles row without a lookup list takes the typed distance, which is posted. */
	@Test
	public void milesRowWithoutALookupTakesTheTypedDistance() {
		server.addChange("INSERT INTO [TypesButtons] VALUES (14, 3, 4, 0, 'Miles', 1, '', 0, 0, 0, 0, 1, 1, 0, 10, 0, 0, 0,"
				+ " 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, 0, 14, 0, 0, 0)");
		open();
		chooseType("Job Time");
		row(0)._editText.setText("E100");
		row(4)._editText.setText("12.5");
		// With no lookup list, the TAB commit keeps the typed text as it is.
		row(4)._editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
		settle();
		assertEquals("12.5", shown(4));
		post();
		// The fifth row posts into Field5Data.
		assertEquals(Arrays.asList("E100|12.5"), query("SELECT Field1Data, Field5Data FROM Transfer"));
	}

	@Test
	public void keyboardWedgeScanIsTakenOnTab() {
		open();
		row(0)._editText.setText("E300");
		// Keyboard-wedge input ends with TAB, which commits the id, shows the name and marks the
		// row as scanned.
		row(0)._editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
		settle();

		assertEquals("Cara Kim", shown(0));
		assertTrue(row(0).isScanned());
	}
}
