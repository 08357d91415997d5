/*
 * Robolectric tests that drive the app's data screens (the tag list editor, the expandable record
 * list, the record grid and the record edit screen) through clicks on views, dialogs and context
 * menus, then check the rows the app wrote to its SQLite database and what the test server
 * received. Each test starts from the logged-in entry screen given by the base class and often
 * cuts the network first so posted records stay queued and editable. A screen opened from a menu
 * or button is built from the intent its parent started, and results are handed back by hand with
 * receiveResult. The helpers read ShadowDialog's latest dialog, so each must run right after the
 * click that opened that dialog.
 */
package com.alnorel.powertrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ptservice.PTService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Builds on AppTestCase, which supplies the entry screen login, the fake server, the app context
 * and waitFor polling used throughout.
 */
public class DataViewsTest extends AppTestCase {


	/** Choose the Job list of Clock In, search it, add J300 as default, drop J200, save: PostTags gets it all. */
	@Test
	public void editTagListUploadsAddedAndRemovedTags() {
		ButtonActivity entry = loginToEntryScreen().get();
		TaglistEditActivity tags = start(entry, R.id.edit_taglist, TaglistEditActivity.class);
		click(tags, R.id.buttonSelect);
		// The tag list dialog is cursor-backed, so the list is chosen by its Caption column rather
		// than by position.
		pick(dialogList(), "Caption", "Job");
		assertEquals("Tag List: Job", text(tags, R.id.buttonSelect));
		// Starting state of the Job list, before any change: the counts below are measured against
		// it.
		assertEquals("Default: J100", text(tags, R.id.textView1));
		assertEquals("Selected: 2", text(tags, R.id.textViewCount));

		// The lowercase query still finds J300, so the one remaining row is J300.
		type(tags, R.id.editTextSearch, "j3");
		click(tags, R.id.buttonSearch);
		ListView list = tags.findViewById(R.id.listViewReports);
		assertEquals(1, list.getCount());
		// Making an unselected tag the default also selects it, which is why the count rises from
		// 2 to 3.
		longPress(list, 0, R.id.set_default);
		assertEquals("Default: J300", text(tags, R.id.textView1));
		assertEquals("Selected: 3", text(tags, R.id.textViewCount));
		// Keeps the row view that drew J300 as the default, to pass back later as a recycled view.
		View defaultRow = list.getAdapter().getView(0, null, list);

		// An empty search brings back all three tags.
		type(tags, R.id.editTextSearch, "");
		click(tags, R.id.buttonSearch);
		assertEquals(3, list.getCount());
		// a row view that showed the default, reused for another tag
		TextView reused = list.getAdapter().getView(0, defaultRow, list).findViewById(android.R.id.text1);
		// Position 0 is J100 again; the black text shows the recycled view does not keep the look
		// it had as the default row.
		assertEquals("J100", reused.getText().toString());
		assertEquals(Color.BLACK, reused.getCurrentTextColor());
		assertTrue(list.isItemChecked(0) && list.isItemChecked(2));
		// Tapping J200 deselects it, taking the count from 3 to 2.
		shadowOf(list).performItemClick(1);
		assertEquals("Selected: 2", text(tags, R.id.textViewCount));
		click(tags, R.id.buttonSaveExit);
		assertEquals(Activity.RESULT_OK, shadowOf(tags).getResultCode());

		// The entry screen started the editor for a result; the OK result is delivered by hand,
		// and only after it does the test wait for the upload.
		shadowOf(entry).receiveResult(shadowOf(entry).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		waitFor("the tag list upload", () -> server.postedTags().size() == 3);
		Map<String, String> sent = new HashMap<>();
		for (Map<String, String> t : server.postedTags())
			sent.put(t.get("TagID"), t.get("Transd") + "/" + t.get("DefaultTag"));
		// Transd -1 marks the dropped J200 and DefaultTag 1 appears only on J300; the TreeMap
		// sorts the keys, so the comparison does not depend on upload order.
		assertEquals("{J100=0/0, J200=-1/0, J300=0/1}", new TreeMap<>(sent).toString());
		// Once the server answers, the two kept tags are marked Transd 1 and J200's row is removed
		// locally.
		waitFor("the upload answered", () -> count("SELECT * FROM TagSelect WHERE Transd = 1") == 2);
		assertEquals(0, count("SELECT * FROM TagSelect WHERE TagID = 'J200'"));
	}

	/** The current type's records as a list: expand one, delete one, open one for editing. */
	@Test
	public void dataListExpandsDeletesAndOpensForEdit() {
		ButtonActivity entry = loginToEntryScreen().get();
		// Offline, the four posts stay Unsent, which keeps Delete and Edit available.
		offline();
		post(entry, "Clock In", "E100", "J100");
		post(entry, "Job Time", "E200", "J100", "P10");
		post(entry, "Job Time", "E100", "J100", "P20");
		post(entry, "Job Time", "E100", "J100", "P30");
		TransViewActivity view = start(entry, R.id.view_data_list, TransViewActivity.class);
		ExpandableListView list = view.findViewById(R.id.expandableListTransactions);
		// Four records are posted, yet the list starts with two groups; the assertions fix only
		// that count.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		// Delete stays disabled until a group is expanded.
		assertFalse(view.findViewById(R.id.buttonDelete).isEnabled());

		expand(list, 0);
		String shown = shown(list);
		// shown joins every visible text with '|', so the check reads labels and values in screen
		// order.
		assertTrue(shown, shown.startsWith("Ann Lee|1.000|")
				&& shown.contains("||Job:|Main Street Repair|Phase:|Install|Customer:|City of Alder|Transfer Status: |Unsent|Ann Lee|"));
		click(view, R.id.buttonDelete);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Confirm Deletion of: Ann Lee from "));
		answer(confirm, AlertDialog.BUTTON_POSITIVE);
		// Only the P20 row is gone, so the first expanded group was that record; rows drop from 4
		// to 3 and groups from 2 to 1.
		assertEquals(0, count("SELECT * FROM Transfer WHERE Field3Data = 'P20'"));
		assertEquals(3, count("SELECT * FROM Transfer"));
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());

		// The list is rebuilt after the delete, so the remaining group is opened again before Edit
		// is enabled.
		expand(list, 0);
		assertTrue(view.findViewById(R.id.buttonEdit).isEnabled());
		click(view, R.id.buttonEdit);
		Intent editing = shadowOf(view).getNextStartedActivity();
		ButtonEditActivity edit = Robolectric.buildActivity(ButtonEditActivity.class, editing).setup().get();
		// Row 0 of the edit screen holds the employee name; row 2 holds the remaining record's
		// display value.
		assertEquals("Cleanup", rowText(edit, 2));
		assertEquals("Ann Lee", rowText(edit, 0));
	}

	/** On a German device the list shows a record's notes, and the edit screen saves the record and its one memo. */
	@Test
	@Config(qualifiers = "de-rDE")
	public void dataListShowsAndEditsTheNotesOnAGermanDevice() {
		ButtonActivity entry = loginToEntryScreen().get();
		offline();
		// The notes are typed before posting, so the memo is stored with the record.
		enter(entry, "Job Time", "E100", "J100", "P10");
		note(entry, "Pump check");
		click(entry, R.id.buttonPost);
		TransViewActivity view = start(entry, R.id.view_data_list, TransViewActivity.class);
		ExpandableListView list = view.findViewById(R.id.expandableListTransactions);
		expand(list, 0);
		assertTrue(shown(list), shown(list).contains("|Notes: |Pump check|"));
		click(view, R.id.buttonEdit);
		ButtonEditActivity edit = Robolectric.buildActivity(ButtonEditActivity.class,
				shadowOf(view).getNextStartedActivityForResult().intent).setup().get();
		// note returns the text the dialog held, proving the edit screen loaded the saved memo.
		assertEquals("Pump check", note(edit, "Pump check done"));
		click(edit, R.id.buttonSave);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Under the German locale the saved start time must still fall on today's local date.
		assertEquals(1, count("SELECT * FROM Transfer WHERE date(StartTime) = date('now', 'localtime')"));
		assertEquals(1, count("SELECT * FROM TransMemo WHERE MemoText = 'Pump check done'"));
		// Exactly one memo row remains, so saving replaced the memo rather than adding another.
		assertEquals(1, count("SELECT * FROM TransMemo"));
	}

	/** The records as a grid, filtered by type and date; a sent record is not edited; selected records deleted. */
	@Test
	public void dataGridFiltersSelectsAndDeletes() {
		ButtonActivity entry = loginToEntryScreen().get();
		// This record is posted while online and confirmed (Transd 2) before the network is cut.
		post(entry, "Job Time", "E100", "J100", "P10");
		waitFor("the record confirmed", () -> count("SELECT * FROM Transfer WHERE Transd = 2") == 1);
		offline();
		post(entry, "Clock In", "E100", "J100");
		post(entry, "Job Time", "E100", "J100", "P20");
		TransViewGridActivity grid = start(entry, R.id.view_data_grid, TransViewGridActivity.class);
		// All three records are listed at first.
		assertEquals("Records : 3", text(grid, R.id.totalRecords));
		// The current-type filter drops the Clock In record, leaving the two Job Time records;
		// their hours add up as 1.000 + 1.000 = 2.0.
		grid.findViewById(R.id.currentRadioBtn).performClick();
		assertEquals("Records : 2", text(grid, R.id.totalRecords));
		assertEquals("Hours : 2.0", text(grid, R.id.totalHours));

		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -1);
		// Yesterday's date shows nothing, as all records were posted today.
		pickDate(grid, day);
		assertEquals("Records : 0", text(grid, R.id.totalRecords));
		day.add(Calendar.DATE, 1);
		pickDate(grid, day);
		// The date label ends with the chosen day in MM-dd-yyyy form.
		assertTrue(text(grid, R.id.dateSelected).endsWith(DateFormat.format("MM-dd-yyyy", day).toString()));
		assertEquals("Records : 2", text(grid, R.id.totalRecords));

		// The Sent row is ticked, and Edit refuses it with a dialog and starts no screen.
		click(gridRow(grid, "|Sent|"), R.id.checkbox);
		click(grid, R.id.buttonEdit);
		assertEquals("This record could not be edited, as it is sent to server.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(shadowOf(grid).getNextStartedActivity());

		// The Sent row stays ticked, so Delete removes both Job Time rows: a sent record cannot be
		// edited here but can be deleted.
		click(gridRow(grid, "|Unsent|"), R.id.checkbox);
		click(grid, R.id.buttonDelete);
		answer((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Records : 0", text(grid, R.id.totalRecords));
		// Only the Clock In row survives; it was hidden by the type filter and never ticked.
		assertEquals(1, count("SELECT * FROM Transfer"));
		assertEquals(1, count("SELECT * FROM Transfer WHERE TransType = 'Clock In'"));
	}

	/** A row ticked before the header's select-all and unticked after it is not deleted with the rest. */
	@Test
	public void dataGridRowUntickedAfterSelectAllIsKept() {
		ButtonActivity entry = loginToEntryScreen().get();
		offline();
		post(entry, "Clock In", "E100", "J100");
		post(entry, "Job Time", "E100", "J100", "P20");
		TransViewGridActivity grid = start(entry, R.id.view_data_grid, TransViewGridActivity.class);
		// Ticks Clock In on its own first.
		click(gridRow(grid, "|Clock In|"), R.id.checkbox);
		// The row tagged Row0 carries the select-all checkbox, which ticks every row.
		click(grid.findViewById(R.id.recordsLayout).findViewWithTag("Row0"), R.id.checkbox);
		// Unticking Clock In after select-all must hold, so only the Job Time row is deleted.
		click(gridRow(grid, "|Clock In|"), R.id.checkbox);
		click(grid, R.id.buttonDelete);
		answer((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Records : 1", text(grid, R.id.totalRecords));
		assertEquals(1, count("SELECT * FROM Transfer WHERE TransType = 'Clock In'"));
	}

	/** A refused record is edited from Post Data's list (row, time, note), saved, and uploads again. */
	@Test
	public void editedTransactionIsSavedAndUploadsAgain() {
		ButtonActivity entry = loginToEntryScreen().get();
		// The server refuses every record whose job is J100, so this post ends refused (Transd 3).
		server.refuseRecordsWhere("Field2Data", "J100");
		enter(entry, "Job Time", "E100", "J100", "P10");
		note(entry, "Pump check");
		click(entry, R.id.buttonPost);
		waitFor("the record refused", () -> count("SELECT * FROM Transfer WHERE Transd = 3") == 1);

		click(entry, R.id.buttonPostData);
		// The neutral button of the Post Data dialog opens the record list for a result.
		answer((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
		Intent listing = shadowOf(entry).getNextStartedActivityForResult().intent;
		TransViewActivity view = Robolectric.buildActivity(TransViewActivity.class, listing).setup().get();
		ExpandableListView list = view.findViewById(R.id.expandableListTransactions);
		expand(list, 0);
		String shown = shown(list);
		// A refused record's heading carries "(Error)" and its group shows the reason and the
		// notes.
		assertTrue(shown, shown.startsWith("Job Time (Error)|Ann Lee|1.000|") && shown.contains("|Reason: ")
				&& shown.contains("|Notes: |Pump check|"));
		click(view, R.id.buttonEdit);
		Intent editing = shadowOf(view).getNextStartedActivityForResult().intent;
		ButtonEditActivity edit = Robolectric.buildActivity(ButtonEditActivity.class, editing).setup().get();

		// Row 1 is the job row; its dropdown lists jobs by their JobNumber column.
		click(edit._buttons[1].getView(), R.id.button_dropdown);
		pick(dialogList(), "JobNumber", "J200");
		// 2 h 30 min is saved as 2 + 30/60 = 2.500.
		edit._hours.mText.setText("2");
		edit._minutes.mText.setText("30");
		assertEquals("Pump check", note(edit, "Pump check done"));
		click(edit, R.id.buttonSave);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Choosing J200 also rewrites its display text and customer, keeps the phase P10, and
		// resets Transd to 0 so the record is queued again.
		assertEquals(1, count("SELECT * FROM Transfer WHERE Field2Data = 'J200' AND Field2Display = 'Pump Station'"
				+ " AND Field4Data = 'Alder Water' AND Field3Data = 'P10' AND Duration = '2.500' AND Transd = 0"));
		assertEquals(1, count("SELECT * FROM TransMemo WHERE MemoText = 'Pump check done'"));
		assertEquals(1, count("SELECT * FROM TransMemo"));
		// Hands the edit result to the list by hand and runs the queued work, so the list reloads
		// the edited record.
		shadowOf(view).receiveResult(editing, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The heading has lost "(Error)" and shows the new duration.
		assertTrue(shown(list), shown(list).startsWith("Job Time|Ann Lee|2.500|"));

		click(entry, R.id.buttonPostData);
		// The positive button sends the queue.
		answer((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor("the edited record confirmed", () -> count("SELECT * FROM Transfer WHERE Transd = 2") == 1);
		List<PTService.Trans> posted = server.postedTransactions();
		assertEquals(2, posted.size());
		PTService.Trans again = posted.get(1);
		// The resend carries the first attempt's RecordID, so the server receives the same record
		// again, not a new one.
		assertEquals(posted.get(0).get("RecordID"), again.get("RecordID"));
		assertEquals("J200|2.500|Pump check done|ok", again.get("Field2Data") + "|" + again.get("Duration") + "|" + again.memo
				+ "|" + again.status);
	}

	/** An edit opened from the grid and cancelled leaves the record and its notes as they were. */
	@Test
	public void cancelledEditLeavesRecordAsItWas() {
		ButtonActivity entry = loginToEntryScreen().get();
		offline();
		enter(entry, "Job Time", "E100", "J100", "P10");
		note(entry, "Pump check");
		click(entry, R.id.buttonPost);
		TransViewGridActivity grid = start(entry, R.id.view_data_grid, TransViewGridActivity.class);
		// Ticks the record's grid row so Edit opens it.
		click(gridRow(grid, "|Unsent|"), R.id.checkbox);
		click(grid, R.id.buttonEdit);
		Intent editing = shadowOf(grid).getNextStartedActivityForResult().intent;
		ButtonEditActivity edit = Robolectric.buildActivity(ButtonEditActivity.class, editing).setup().get();
		click(edit._buttons[1].getView(), R.id.button_dropdown);
		pick(dialogList(), "JobNumber", "J200");
		edit._hours.mText.setText("3");
		note(edit, "changed");
		// Cancel must finish the screen without writing the changed job, hours or notes.
		click(edit, R.id.buttonCancel);
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		// The database still holds J100 with 1.000 hours and the old memo.
		assertEquals(1, count("SELECT * FROM Transfer WHERE Field2Data = 'J100' AND Duration = '1.000'"));
		assertEquals(1, count("SELECT * FROM TransMemo WHERE MemoText = 'Pump check'"));
	}

	/**
	 * The default tag is cleared from its own menu and set again, moves to another tag and back, and deselecting a new
	 * default drops it: no default is saved.
	 */
	@Test
	public void tagListDefaultIsClearedAndDroppedWithItsTag() {
		ButtonActivity entry = loginToEntryScreen().get();
		TaglistEditActivity tags = start(entry, R.id.edit_taglist, TaglistEditActivity.class);
		click(tags, R.id.buttonSelect);
		pick(dialogList(), "Caption", "Job");
		ListView list = tags.findViewById(R.id.listViewReports);
		// Clearing the default leaves the placeholder text.
		longPress(list, 0, R.id.clear_default);
		assertEquals("Default: N/A (Long-Press Item to Select)", text(tags, R.id.textView1));
		longPress(list, 0, R.id.set_default);
		// The default moves J100, J200, then back to J100; only the last choice counts.
		longPress(list, 1, R.id.set_default);
		longPress(list, 0, R.id.set_default);
		assertEquals("Default: J100", text(tags, R.id.textView1));
		longPress(list, 1, R.id.set_default);
		assertEquals("Default: J200", text(tags, R.id.textView1));
		// Deselecting the tag that is the default clears the default and takes the count from 2 to
		// 1.
		shadowOf(list).performItemClick(1);
		assertEquals("Default: N/A (Long-Press Item to Select)", text(tags, R.id.textView1));
		assertEquals("Selected: 1", text(tags, R.id.textViewCount));
		click(tags, R.id.buttonSaveExit);
		// J100 is saved as selected but no longer default, and J200 as dropped (Transd -1).
		assertEquals(1, count("SELECT * FROM TagSelect WHERE Transd = 0 AND TagID = 'J100' AND DefaultTag = 0"));
		assertEquals(1, count("SELECT * FROM TagSelect WHERE Transd = -1 AND TagID = 'J200'"));
	}

	/** On a German device a tag added to the list is saved and uploaded with the others. */
	@Test
	@Config(qualifiers = "de-rDE")
	public void tagAddedOnAGermanDeviceIsUploaded() {
		ButtonActivity entry = loginToEntryScreen().get();
		TaglistEditActivity tags = start(entry, R.id.edit_taglist, TaglistEditActivity.class);
		click(tags, R.id.buttonSelect);
		pick(dialogList(), "Caption", "Job");
		// Row 2 is the unselected tag; tapping it selects a third tag.
		shadowOf((ListView) tags.findViewById(R.id.listViewReports)).performItemClick(2);
		assertEquals("Selected: 3", text(tags, R.id.textViewCount));
		click(tags, R.id.buttonSaveExit);
		shadowOf(entry).receiveResult(shadowOf(entry).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		waitFor("the tag list upload", () -> server.postedTags().size() == 3);
		// All three tags, the added one included, end marked Transd 1 after the server answers.
		waitFor("the upload answered", () -> count("SELECT * FROM TagSelect WHERE Transd = 1") == 3);
	}

	/** A record the server has confirmed shows as Sent in the list and cannot be edited or deleted there. */
	@Test
	public void sentRecordIsLockedInTheList() {
		ButtonActivity entry = loginToEntryScreen().get();
		post(entry, "Job Time", "E100", "J100", "P10");
		waitFor("the record confirmed", () -> count("SELECT * FROM Transfer WHERE Transd = 2") == 1);
		TransViewActivity view = start(entry, R.id.view_data_list, TransViewActivity.class);
		ExpandableListView list = view.findViewById(R.id.expandableListTransactions);
		// A confirmed record's group ends with the Sent status.
		expand(list, 0);
		assertTrue(shown(list).endsWith("|Transfer Status: |Sent|"));
		// Even with its group open, a sent record leaves Edit and Delete disabled.
		assertFalse(view.findViewById(R.id.buttonEdit).isEnabled());
		assertFalse(view.findViewById(R.id.buttonDelete).isEnabled());
	}

	/** Back on the list, each record shows as it is now: one sent while the list was away shows Sent. */
	@Test
	public void dataListShowsRecordsAsTheyAreOnReturn() {
		ButtonActivity entry = loginToEntryScreen().get();
		// The active network is saved before going offline so it can be restored later.
		ConnectivityManager cm = entry.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		offline();
		post(entry, "Job Time", "E100", "J100", "P10");
		shadowOf(entry).clickMenuItem(R.id.view_data_list);
		ActivityController<TransViewActivity> screen = Robolectric.buildActivity(TransViewActivity.class,
				shadowOf(entry).getNextStartedActivity()).setup();
		ExpandableListView list = screen.get().findViewById(R.id.expandableListTransactions);
		// The list is paused and stopped as if hidden, while the entry screen sends the queue.
		screen.pause().stop();
		// the queue goes out meanwhile, as the entry screen sends it
		shadowOf(cm).setActiveNetworkInfo(network);
		click(entry, R.id.buttonPostData);
		answer((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor("the record confirmed", () -> count("SELECT * FROM Transfer WHERE Transd = 2") == 1);
		// Restarting and resuming the list must re-read the record, now confirmed.
		screen.restart().resume();
		expand(list, 0);
		assertTrue(shown(list), shown(list).endsWith("|Transfer Status: |Sent|"));
	}

	/** Save refuses an emptied required row and a duration over the type's maximum (12 h), keeping the record. */
	@Test
	public void editRefusesEmptyRequiredRowAndTooLongDuration() {
		ButtonActivity entry = loginToEntryScreen().get();
		offline();
		post(entry, "Job Time", "E100", "J100", "P10");
		TransViewActivity view = start(entry, R.id.view_data_list, TransViewActivity.class);
		expand(view.findViewById(R.id.expandableListTransactions), 0);
		click(view, R.id.buttonEdit);
		ButtonEditActivity edit = Robolectric.buildActivity(ButtonEditActivity.class,
				shadowOf(view).getNextStartedActivityForResult().intent).setup().get();

		// The clear button empties the required job row.
		click(edit._buttons[1].getView(), R.id.button_clear);
		click(edit, R.id.buttonSave);
		assertEquals("Required Field is empty: Job", ShadowToast.getTextOfLatestToast());
		click(edit._buttons[1].getView(), R.id.button_dropdown);
		pick(dialogList(), "JobNumber", "J200");
		// 13 hours is over the 12.0 maximum the toast names.
		edit._hours.mText.setText("13");
		click(edit, R.id.buttonSave);
		assertEquals("The duration exceeds the allowed maximum (12.0).", ShadowToast.getTextOfLatestToast());
		// Both refusals keep the screen open and leave the stored record at J100 and 1.000 hours.
		assertFalse(edit.isFinishing());
		assertEquals(1, count("SELECT * FROM Transfer WHERE Field2Data = 'J100' AND Duration = '1.000'"));
	}

	/** Save with the hours field emptied keeps the record's hours, as leaving the field does. */
	@Test
	public void editWithEmptiedHoursKeepsThem() {
		ButtonEditActivity edit = editPostedJobTime(null);
		// An empty hours field is read as the record's 1 hour, so 1 + 30/60 gives 1.500.
		edit._hours.mText.setText("");
		edit._minutes.mText.setText("30");
		click(edit, R.id.buttonSave);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals(1, count("SELECT * FROM Transfer WHERE Duration = '1.500'"));
	}

	/** A record whose type was renamed since it was posted is not opened for editing. */
	@Test
	public void editOfRecordWithRenamedTypeIsRefused() {
		// The type is renamed after the record is posted, so the record's type name no longer
		// matches any type.
		ButtonEditActivity edit = editPostedJobTime("UPDATE Types SET TypeName = 'Job Hours' WHERE TypeName = 'Job Time'");
		assertEquals("Invalid Type - Cannot Edit", ShadowToast.getTextOfLatestToast());
		// The edit screen reports the bad type and closes itself.
		assertTrue(edit.isFinishing());
	}

	/** A record whose job list was switched off since it was posted opens for editing with the job it holds. */
	@Test
	public void editOfRecordWithInactiveConduitShowsItsValues() {
		// The job list is switched off after posting; the row still shows the stored J100.
		ButtonEditActivity edit = editPostedJobTime("UPDATE ConduitHeader SET Active = 0 WHERE ConduitName = 'Jobs'");
		assertEquals("Ann Lee", rowText(edit, 0));
		assertEquals("J100", rowText(edit, 1));
	}

	/** Posts a Job Time record offline, applies a configuration change if given, and opens the record for editing. */
	private ButtonEditActivity editPostedJobTime(String change) {
		// Each call logs in and builds a fresh entry screen.
		ButtonActivity entry = loginToEntryScreen().get();
		offline();
		post(entry, "Job Time", "E100", "J100", "P10");
		// The change runs after the record is posted and before the list opens, so the record was
		// saved under the old configuration.
		if (change != null)
			PTSingleton.getDatabase().execSQL(change);
		TransViewActivity view = start(entry, R.id.view_data_list, TransViewActivity.class);
		expand(view.findViewById(R.id.expandableListTransactions), 0);
		click(view, R.id.buttonEdit);
		return Robolectric.buildActivity(ButtonEditActivity.class,
				shadowOf(view).getNextStartedActivityForResult().intent).setup().get();
	}

	/** A clock-time type is edited on 12-hour pickers: 7:15 PM is stored as 19:15 on the record's day. */
	@Test
	public void editOfClockTimeStoresTwentyFourHourTime() {
		ButtonActivity entry = loginToEntryScreen().get();
		offline();
		post(entry, "Clock In", "E100", "J100");
		TransViewActivity view = start(entry, R.id.view_data_list, TransViewActivity.class);
		expand(view.findViewById(R.id.expandableListTransactions), 0);
		click(view, R.id.buttonEdit);
		ButtonEditActivity edit = Robolectric.buildActivity(ButtonEditActivity.class,
				shadowOf(view).getNextStartedActivityForResult().intent).setup().get();
		// 7:15 on the 12-hour pickers.
		edit._hours.mText.setText("7");
		edit._minutes.mText.setText("15");
		// The AM/PM button is clicked only when it does not already read PM, so the time ends as
		// PM.
		if (!"PM".equals(text(edit, R.id.buttonAmPm)))
			click(edit, R.id.buttonAmPm);
		click(edit, R.id.buttonSave);
		String day = DateFormat.format("yyyy-MM-dd", new Date()).toString();
		// 7 PM is stored as 19:15:00 on today's date, and a clock-time record's end equals its
		// start.
		assertEquals(1, count("SELECT * FROM Transfer WHERE StartTime = '" + day + " 19:15:00' AND EndTime = StartTime"));
	}

	// ---- the user's moves ----

	/** The device loses its network: posted records stay Unsent. */
	private void offline() {
		// A null active network is what ConnectivityManager reports when the device is offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Posts a transaction of the type on the entry screen. */
	private static void post(ButtonActivity entry, String type, String... values) {
		enter(entry, type, values);
		click(entry, R.id.buttonPost);
	}

	/** Chooses the type on the entry screen and enters each row's value as a keyboard-wedge scan. */
	private static void enter(ButtonActivity entry, String type, String... values) {
		// The type dialog lists types by their TypeName column.
		click(entry, R.id.buttonTypeSelect);
		pick(dialogList(), "TypeName", type);
		for (int i = 0; i < values.length; i++)
			entry._buttons[i]._editText.setText("~" + values[i] + "~");
	}

	/** Writes the notes in the screen's notes dialog; returns the notes the dialog showed. */
	private static String note(Activity screen, String text) {
		// The notes dialog is read as the latest dialog, so it must be the one this click opened.
		click(screen, R.id.buttonNotes);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText notes = dialog.findViewById(R.id.editNotes);
		String before = notes.getText().toString();
		notes.setText(text);
		// The done button must have a listener, or the assertion fails.
		assertTrue(dialog.findViewById(R.id.pb_done).performClick());
		return before;
	}

	/**
	 * Clicks the menu item, checks the started intent targets the expected screen, and builds that
	 * screen through setup so it is created, started and resumed.
	 */
	private static <T extends Activity> T start(Activity from, int menuItem, Class<T> screen) {
		shadowOf(from).clickMenuItem(menuItem);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Reads the list of whatever dialog opened last, so it must follow the click that opened the
	 * wanted dialog.
	 */
	private static ListView dialogList() {
		return ShadowDialog.getLatestDialog().findViewById(R.id.listViewReports);
	}

	/** Taps the row of a cursor-backed list whose column holds the value. */
	private static void pick(ListView list, String column, String value) {
		// Taps the first row whose column equals the value and stops; if none matches, the test
		// fails.
		for (int i = 0; i < list.getCount(); i++) {
			Cursor c = (Cursor) list.getItemAtPosition(i);
			if (value.equals(c.getString(c.getColumnIndexOrThrow(column)))) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		fail(value + " is not listed");
	}

	/** Long-presses a row of the list and picks the context menu item. */
	private static void longPress(ListView list, int position, int itemId) {
		// Runs the queued work first so the list has laid out its child views.
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts visible children only, so the list position is shifted by the first
		// visible position.
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
		// The context menu shows up as an AlertDialog whose list items are the menu items.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
				shadowOf(items).performItemClick(i);
				return;
			}
		fail("no such menu item");
	}

	/** Taps the record's group until it shows open (a tap on an open group closes it). */
	private static void expand(ExpandableListView list, int group) {
		// At most two taps: the loop stops after the first tap if the group is open. A closed
		// group opens on tap 1; an open group closes on tap 1 and reopens on tap 2.
		for (int taps = 0; taps < 2 && !(taps > 0 && list.isGroupExpanded(group)); taps++) {
			// The group index is turned into a flat list position, which differs from the index
			// once earlier groups are open.
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(list.isGroupExpanded(group));
	}

	private static void answer(AlertDialog dialog, int button) {
		// The button must have a listener, and the queued work is run so the dialog's action
		// completes before the next check.
		assertTrue(dialog.getButton(button).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pickDate(Activity screen, Calendar day) {
		click(screen, R.id.button_calendar);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		assertTrue(dialog.findViewById(R.id.button_done).performClick());
	}

	/** The grid row showing the text. */
	private static View gridRow(TransViewGridActivity grid, String text) {
		ViewGroup rows = grid.findViewById(R.id.recordsLayout);
		// Index 0 is skipped; the header row's select-all is reached through its Row0 tag instead.
		for (int i = 1; i < rows.getChildCount(); i++)
			if (shown(rows.getChildAt(i)).contains(text))
				return rows.getChildAt(i);
		throw new AssertionError("no row shows " + text);
	}

	private static String rowText(ButtonEditActivity edit, int row) {
		// Reads the text shown on the given row of the edit screen.
		return ((TextView) edit._buttons[row].getView().findViewById(R.id.editButton)).getText().toString();
	}

	/** The texts on screen in the view, each followed by '|'. */
	private static String shown(View v) {
		// Any TextView, buttons and edit fields included, counts as one text; other leaf views add
		// nothing.
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		// Children are walked in order, so a group with "Ann Lee" and "1.000" gives "Ann
		// Lee|1.000|".
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(shown(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(View view, int id) {
		// performClick returns false when no listener is set, so a click that does nothing fails
		// the test.
		assertTrue(view.findViewById(id).performClick());
	}

	private static int count(String sql) {
		// The cursor is closed by try-with-resources once its row count is read.
		try (Cursor c = PTSingleton.getDatabase().rawQuery(sql, null)) {
			return c.getCount();
		}
	}
}
