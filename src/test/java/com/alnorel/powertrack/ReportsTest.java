/*
 * Robolectric tests for the report screens reached from the entry screen's menu: the time report
 * table grouped by employee or date, the daily report, the server reports that download a PDF, and
 * the web page screen. Tests first post transactions through the entry screen with chooseType,
 * lookup and post, then report() takes the intent the menu started and builds the expected
 * activity through start(). open() sets the shared entry field and must run before any helper that
 * uses it. Configuration changes queued with server.addChange are placed before open(). table()
 * flattens the shown rows to strings so whole reports compare in one assertion.
 */
package com.alnorel.powertrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnorel.powertrack.Utility.Controls.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The time report, the daily report and the server reports, each opened from the entry screen's menu. */
public class ReportsTest extends AppTestCase {

	/**
	 * Set by open(); chooseType, lookup, post and report all act on it.
	 */
	private ButtonActivity entry;

	private void open() {
		entry = loginToEntryScreen().get();
		settle();
	}

	/** Picks the row of the latest dialog's list whose column holds the value. */
	private static void pick(String column, String value) {
		// Always the most recent dialog, so the list must have been opened right before.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewReports);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Cursor row = (Cursor) list.getAdapter().getItem(i);
			if (value.equals(row.getString(row.getColumnIndex(column)))) {
				// The row's view and id are built and passed so listeners that read either get
				// real values; a missing value ends in the AssertionError below.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				settle();
				return;
			}
		}
		throw new AssertionError(value + " is not listed");
	}

	private void chooseType(String typeName) {
		click(entry, R.id.buttonTypeSelect);
		pick("TypeName", typeName);
	}

	private void lookup(int row, String column, String value) {
		// The row's text field is focused, its dropdown opened, and the row matching the column
		// value picked.
		entry._buttons[row]._editText.requestFocus();
		settle();
		assertTrue(entry._buttons[row].getView().findViewById(R.id.button_dropdown).performClick());
		settle();
		pick(column, value);
	}

	/** Types the values into the rows in order (null leaves a row as it is), sets the time pickers and posts. */
	private void post(int hours, int minutes, String amPm, String... values) {
		// values[i] goes to row i; null leaves the row's text as earlier lookups or posts set it.
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
				entry._buttons[i]._editText.setText(values[i]);
		((NumberPicker) entry.findViewById(R.id.duration_hours)).mText.setText(String.valueOf(hours));
		((NumberPicker) entry.findViewById(R.id.duration_minutes)).mText.setText(String.valueOf(minutes));
		TextView ampm = entry.findViewById(R.id.buttonAmPm);
		// The AM/PM button toggles, so it is clicked only when its shown text differs; null amPm
		// leaves it.
		if (amPm != null && !amPm.equals(ampm.getText().toString()))
			click(entry, R.id.buttonAmPm);
		click(entry, R.id.buttonPost);
		settle();
	}

	private static Calendar day(int daysFromToday) {
		// Calendar.add rolls month and year, so -1 on the first of a month gives the previous
		// month's last day.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, daysFromToday);
		return day;
	}

	private static String day(int daysFromToday, String pattern) {
		// Locale.US keeps month and day digits in ASCII whatever the device locale.
		return new SimpleDateFormat(pattern, Locale.US).format(day(daysFromToday).getTime());
	}

	private <T extends Activity> T start(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The started intent must name the expected class before it is built with setup().
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private <T extends Activity> T report(Class<T> expected) {
		shadowOf(entry).clickMenuItem(R.id.view_report);
		return start(entry, expected);
	}

	/** The report table as shown: one line per row, its shown cells trimmed and joined by '|'. */
	private static List<String> table(Activity screen) {
		ViewGroup table = screen.findViewById(R.id.list_report);
		List<String> lines = new ArrayList<>();
		// Hidden cells are skipped, and '|' goes before every cell but column 0, so a row with
		// three visible cells and an empty middle gives "Main Street Repair||1.500".
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			StringBuilder line = new StringBuilder();
			for (int c = 0; c < row.getChildCount(); c++)
				if (row.getChildAt(c).getVisibility() == View.VISIBLE)
					line.append(c == 0 ? "" : "|").append(((TextView) row.getChildAt(c)).getText().toString().trim());
			lines.add(line.toString());
		}
		return lines;
	}

	/** The time report by employee, each day with its entries and total, then by date. */
	@Test
	public void timeReportListsEachEmployeesDaysThenTheDates() {
		open();
		// The first post uses the type shown at login, seen in the report as a Clock In at 7:00 AM
		// for E100.
		post(7, 0, "AM", "E100");
		chooseType("Job Time");
		post(1, 30, null, "E100");
		// E200 stays in row 0 for the next two posts, which pass no values.
		lookup(0, "EmployeeId", "E200");
		post(0, 45, null);
		// pickDate sets yesterday on the entry screen, so the 2:00 post is dated the day before.
		pickDate(entry, R.id.button_calendar, day(-1));
		post(2, 0, null);

		ReportActivity screen = report(ReportActivity.class);
		String today = day(0, "yyyy-MM-dd"), yesterday = day(-1, "yyyy-MM-dd");
		assertEquals("Duration", ((TextView) screen.findViewById(R.id.typeName)).getText().toString());
		// Durations are decimal hours: 1h30 gives 1.500 on the line and 1.5 in the total, and
		// E200's 0.75 and 2.0 give an employee total of 2.75.
		assertEquals(Arrays.asList("Ann Lee|", today + "|", "Clock In|7:00 AM", "Main Street Repair||1.500", "Date Total:|1.5", "|",
				"Emp Grand Total|1.5", "|",
				"Bob Diaz|", today + "|", "Main Street Repair||0.750", "Date Total:|0.75", "|",
				yesterday + "|", "Main Street Repair||2.000", "Date Total:|2.0", "|", "Emp Grand Total|2.75", "|"), table(screen));

		// Regrouping by date sums each day across employees: today 1.5 plus 0.75 gives 2.25.
		screen.findViewById(R.id.radioDate).performClick();
		assertEquals(Arrays.asList(today + "|", "Ann Lee|", "Clock In|7:00 AM", "Main Street Repair||1.500", "Employee Total:|1.5", "|",
				"Bob Diaz|", "Main Street Repair||0.750", "Employee Total:|0.75", "|", "Date Grand Total|2.25", "|",
				yesterday + "|", "Bob Diaz|", "Main Street Repair||2.000", "Employee Total:|2.0", "|", "Date Grand Total|2.0", "|"),
				table(screen));
	}

	/** A TypesButtons row: a lookup on the conduit, or a typed row when the conduit is 0. */
	private static String button(int id, int type, int slot, int conduit, String caption) {
		// conduit 0 gives the fixed typed-row values; otherwise the first value is '11' for
		// conduit 3 and '110' for the others, and the last is 1 only for slot 0.
		String input = conduit == 0 ? "'', 0, 0, 0, 0, 1, 0, 0, 50, 0, 0, 0"
				: "'" + (conduit == 3 ? "11" : "110") + "', 1, 1, 0, 0, 0, 0, 0, 50, 0, 1, " + (slot == 0 ? 1 : 0);
		// A 1 is written in one column only for conduit 2, and the id is written again as the
		// row's last id column, so button(21, 6, 1, 2, "Job") gets '110', a trailing 0 in its
		// input, and that 1.
		return "INSERT INTO [TypesButtons] VALUES (" + id + ", " + type + ", " + slot + ", " + conduit + ", '" + caption + "', 1, "
				+ input + ", 0, -1, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0, -1, -1, -1, " + (conduit == 2 ? 1 : 0) + ", " + id + ", 0, 0, 0)";
	}

	/** The company's server changes its configuration to the daily-report types '1 Labor' and 'End of Day'. */
	private void laborAndEndOfDayTypes() {
		server.addChange("INSERT INTO [Types] VALUES (6, '1 Labor', 1, 0, 0, 3, '', 0, 0, 0, 1, 1, 2, 3, 5, 0, 0, 1, 0, 1, 6, 0, 0, 0, 6)");
		server.addChange("INSERT INTO [Types] VALUES (7, 'End of Day', 1, 0, 0, 4, '', 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 0, 1, 7, 0, 0, 0, 7)");
		server.addChange(button(20, 6, 0, 1, "Employee"));
		server.addChange(button(21, 6, 1, 2, "Job"));
		server.addChange(button(22, 6, 2, 3, "Phase"));
		server.addChange(button(23, 6, 4, 0, "Equipment"));
		server.addChange(button(24, 6, 5, 0, "Equip Hours"));
		server.addChange(button(25, 6, 7, 0, "Hours"));
		server.addChange(button(26, 7, 0, 1, "Employee"));
		server.addChange("INSERT INTO [tblSecurity] VALUES (7, '1 Labor', '011', '', 7)");
		server.addChange("INSERT INTO [tblSecurity] VALUES (8, 'End of Day', '011', '', 8)");
	}

	/** The daily report shows each employee's labor, end of day and equipment for the chosen date. */
	@Test
	public void dailyReportShowsLaborEndOfDayAndEquipmentForTheChosenDate() {
		// The changes are queued before open() logs in, so chooseType below finds '1 Labor' and
		// 'End of Day'.
		laborAndEndOfDayTypes();
		open();
		chooseType("1 Labor");
		lookup(2, "PhaseCode", "P10");
		// Values fill rows 0 to 5 in order; the nulls keep the phase just picked by lookup.
		post(7, 0, "AM", "E100", null, null, "Backhoe 12", "3", "8");
		lookup(2, "PhaseCode", "P20");
		post(1, 0, "PM", "E100", null, null, null, null, "4");
		lookup(2, "PhaseCode", "P10");
		post(7, 30, "AM", "E200", null, null, null, null, "8");
		chooseType("End of Day");
		// Only E100 posts End of Day, so E200's block shows "End of Day not found".
		post(3, 30, "PM", "E100");

		HunterReportActivity screen = report(HunterReportActivity.class);
		assertEquals(day(0, "MM-dd-yyyy"), ((TextView) screen.findViewById(R.id.textDate)).getText().toString());
		List<String> shown = Arrays.asList("Ann Lee|E100", "Main Street Repair|Setup||07:00 AM|8", "Main Street Repair|Install||01:00 PM|4",
				"End of Day|03:30 PM", "Main Street Repair|Setup|Backhoe 12|3|", "|",
				"Bob Diaz|E200", "Main Street Repair|Setup||07:30 AM|8", "End of Day not found|", "|");
		assertEquals(shown, table(screen));

		// Choosing yesterday, which has no entries, replaces the table with one message row.
		pickDate(screen, R.id.buttonDate, day(-1));
		assertEquals(day(-1, "MM-dd-yyyy"), ((TextView) screen.findViewById(R.id.textDate)).getText().toString());
		assertEquals(Arrays.asList("No Data for Specified Date|"), table(screen));
		pickDate(screen, R.id.buttonDate, day(0));
		// Going back to today rebuilds the same table, so the report is re-read for each chosen
		// date.
		assertEquals(shown, table(screen));
	}

	// ---- server reports ----------------------------------------------------------------------

	/** The Communications screen's report server setting, as its Save button leaves it. */
	private void reportServer(String address) {
		// Both the stored preference and the singleton's field are set, as the Save button leaves
		// them.
		prefs().edit().putString(PreferenceUtils.RPT_SERVER, address).commit();
		PTSingleton.getInstance().reportServer = address;
	}

	/** The server reports screen, opened from the time report's button or its options menu. */
	private ServerReportsActivity serverReports(boolean fromMenu) throws Exception {
		// FileProvider keeps its roots in a static cache that outlives the test's external storage directory.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// External storage is marked mounted so the PDF can be written under pdftemp.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		ReportActivity reports = report(ReportActivity.class);
		if (fromMenu) {
			shadowOf(reports).clickMenuItem(R.id.server_reports);
		} else {
			// Opened by button, the button must be enabled; opened from the menu, the options item
			// is clicked instead.
			assertTrue(reports.findViewById(R.id.btnServerReports).isEnabled());
			click(reports, R.id.btnServerReports);
		}
		return start(reports, ServerReportsActivity.class);
	}

	private static void chooseReport(ServerReportsActivity screen, String name) {
		ListView list = screen.findViewById(R.id.ListViewRpt);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString())) {
				shadowOf(list).performItemClick(i);
				return;
			}
		throw new AssertionError(name + " is not listed");
	}

	/** The control of the parameter row whose caption is the name. */
	private static View parameter(ServerReportsActivity screen, String name) {
		ViewGroup table = screen.findViewById(R.id.TableLayoutParam);
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			// A parameter row holds its caption in child 0 and its control in child 1.
			if (name.equals(((TextView) row.getChildAt(0)).getText().toString()))
				return row.getChildAt(1);
		}
		throw new AssertionError(name + " is not a parameter");
	}

	private static void answerDate(ServerReportsActivity screen, String name, int year, int month, int dayOfMonth) {
		assertTrue(parameter(screen, name).performClick());
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based as in Calendar, so (2024, 2, 5) is shown as 03-05-2024 and sent
		// as 2024-03-05.
		dialog.updateDate(year, month, dayOfMonth);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Opens the list parameter's choices, checks them and picks one. */
	private static void answerList(ServerReportsActivity screen, String name, List<String> choices, String choice) {
		assertTrue(parameter(screen, name).performClick());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> items = new ArrayList<>();
		for (CharSequence item : shadowOf(dialog).getItems())
			items.add(item.toString());
		assertEquals(choices, items);
		// The choices must match in order; the one clicked is found by its index in that list.
		shadowOf(dialog).clickOnItem(items.indexOf(choice));
		settle();
	}

	private static void viewReport(ServerReportsActivity screen) {
		// Reset first so a toast found later can only come from this click.
		ShadowToast.reset();
		click(screen, R.id.buttonViewReport);
		// Waits for either outcome, a started viewer or a refusal toast, since the download
		// finishes after the click returns.
		waitFor("the report", () -> shadowOf(screen).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
	}

	/** The started viewer's PDF, read through its content Uri as the viewer reads it. */
	private String viewedPdf(ServerReportsActivity screen) throws Exception {
		Intent viewer = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = viewer.getData();
		// The viewer gets a content Uri from the app's FileProvider, with read permission granted,
		// and not a file path.
		assertEquals("content://com.alnorel.powertrack/pdftemp/tempReport.pdf", uri.toString());
		assertEquals("application/pdf", app.getContentResolver().getType(uri));
		String pdf = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "pdftemp/tempReport.pdf").toPath()),
				StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF"));
		return pdf;
	}

	/** A report is chosen, its parameters answered, the PDF downloaded and handed to a viewer. */
	@Test
	public void serverReportIsDownloadedAndHandedToAPdfViewer() throws Exception {
		reportServer(server.url());
		ServerReportsActivity screen = serverReports(false);
		chooseReport(screen, "Employee Timesheet");

		answerDate(screen, "Start Date", 2024, 2, 5);
		assertEquals("03-05-2024", ((TextView) parameter(screen, "Start Date")).getText().toString());
		answerList(screen, "Employee", Arrays.asList("All", "Ann Lee", "Bob Diaz", "Cara Kim"), "Bob Diaz");
		assertEquals("Bob Diaz", ((TextView) parameter(screen, "Employee")).getText().toString());
		((ViewGroup) parameter(screen, "Include Breaks")).getChildAt(0).performClick();
		viewReport(screen);

		String pdf = viewedPdf(screen);
		assertTrue(pdf, pdf.contains("(Report: Employee Timesheet)"));
		// The list shows names but the request carries the employee id: the second employee is
		// sent as E200.
		assertTrue(pdf, pdf.contains("(param1: 2024-03-05) Tj T* (param2: E200) Tj T* (param3: YES)"));
		assertTrue(pdf, pdf.contains("(companyid: " + PTSingleton.getInstance().currentUser.Company + ")"));
	}

	/** A company filtering its lists by company: the report list holds the user's company's reports alone. */
	@Test
	public void globalFilteringListsTheUsersCompanysReports() throws Exception {
		server.addChange("UPDATE [Systems] SET [GlobalFiltering] = 1");
		server.addChange("ALTER TABLE [cdt_sys_ReportsHeader] ADD COLUMN [CompanyID] TEXT");
		server.addChange("INSERT INTO [ConduitFields] VALUES (19, 10, 2, 'CompanyID', 'CompanyID', 0, 10, 1, 1, '', '', 19)");
		server.addChange("UPDATE [cdt_sys_ReportsHeader] SET [CompanyID] = 'ALDER'");
		server.addChange("INSERT INTO [cdt_sys_ReportsHeader] ([ReportID], [ReportName], [cdtRecID], [CompanyID]) VALUES (3, 'Fleet Costs', 3, 'BIRCH')");
		ServerReportsActivity screen = serverReports(false);
		ListView list = screen.findViewById(R.id.ListViewRpt);
		// With filtering on, the report added for another company is left out, leaving the two
		// reports of the user's company.
		assertEquals(2, list.getAdapter().getCount());
		chooseReport(screen, "Employee Timesheet");
		chooseReport(screen, "Job Summary");
	}

	/** No report, or a parameter not answered, is refused with its message; blank text is no answer. */
	@Test
	public void missingReportOrParameterIsRefused() throws Exception {
		reportServer(server.url());
		ServerReportsActivity screen = serverReports(false);
		// Viewing before any report is chosen is refused with a toast.
		viewReport(screen);
		assertEquals(screen.getString(R.string.specify_report_to_view), ShadowToast.getTextOfLatestToast());

		chooseReport(screen, "Job Summary");
		answerList(screen, "Job", Arrays.asList("Main Street Repair", "Pump Station", "Bridge Deck"), "Pump Station");
		answerDate(screen, "Through Date", 2024, 11, 31);
		viewReport(screen);
		assertEquals("Please specify Comment", ShadowToast.getTextOfLatestToast());
		((TextView) parameter(screen, "Comment")).setText("   ");
		viewReport(screen);
		assertEquals("Please specify Comment", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).peekNextStartedActivity());

		((TextView) parameter(screen, "Comment")).setText(" night shift ");
		viewReport(screen);
		String pdf = viewedPdf(screen);
		assertTrue(pdf, pdf.contains("(Report: Job Summary)"));
		assertTrue(pdf, pdf.contains("(param1: J200) Tj T* (param2: night shift) Tj T* (param3: 2024-12-31)"));
	}

	/** The report server setting: "/pt_mobile" is dropped and http:// added; a server without reports is reported. */
	@Test
	public void reportServerSettingIsNormalisedAndAWrongOneIsReported() throws Exception {
		reportServer(server.url().replace("http://", "") + "/PT_Mobile");
		ServerReportsActivity screen = serverReports(false);
		chooseReport(screen, "Job Summary");
		answerList(screen, "Job", Arrays.asList("Main Street Repair", "Pump Station", "Bridge Deck"), "Bridge Deck");
		((TextView) parameter(screen, "Comment")).setText("x");
		// Month 0 is January.
		answerDate(screen, "Through Date", 2024, 0, 2);
		viewReport(screen);
		assertTrue(viewedPdf(screen).contains("(param1: J300)"));

		// The changed setting is used by the next View on the open screen; a server with no report
		// there gives the error toast and no viewer.
		reportServer(server.url() + "/reports");
		viewReport(screen);
		assertEquals("Error loading report.  Check Report Server settings.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).peekNextStartedActivity());
	}

	/** The web page screen turned while a page loads takes its loading dialog along. */
	@Test
	public void webViewLoadingDialogGoesWithTheTurnedScreen() throws Exception {
		ServerReportsActivity screen = serverReports(true);
		// ShowWebViewURLReports starts WebViewActivity, which is built from the recorded intent so
		// it can be recreated.
		screen.ShowWebViewURLReports(server.url() + "/Rpt/WebReport?report=Job+Summary", Constants.TEMP_REPORT_FILE);
		ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup();
		WebView view = web.get().findViewById(R.id.webview);
		// The page start is sent to the client by hand, which shows the loading dialog.
		shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		web.recreate();
		// After recreation the old instance's dialog is no longer showing.
		assertFalse(loading.isShowing());
	}

	/** WebViewActivity opens from the server reports screen, its loading dialog up while a page loads. */
	@Test
	public void webViewActivityOpensWithItsLoadingDialog() throws Exception {
		ServerReportsActivity screen = serverReports(true);
		String url = server.url() + "/Rpt/WebReport?report=Job+Summary";
		screen.ShowWebViewURLReports(url, Constants.TEMP_REPORT_FILE);
		WebViewActivity web = start(screen, WebViewActivity.class);

		WebView view = web.findViewById(R.id.webview);
		// The report page needs JavaScript, so the screen turns it on.
		assertTrue(view.getSettings().getJavaScriptEnabled());
		String page = shadowOf(view).getLastLoadedUrl();
		assertNotNull(page);
		shadowOf(view).getWebViewClient().onPageStarted(view, page, null);
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Finishing the page dismisses the loading dialog that its start showed.
		shadowOf(view).getWebViewClient().onPageFinished(view, page);
		assertFalse(loading.isShowing());
	}
}
