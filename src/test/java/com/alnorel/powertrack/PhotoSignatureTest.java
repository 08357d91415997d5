/*
 * Robolectric tests that drive the clock-out signature flow and the photo flow through the app's
 * own activities, ending at the stored TransAttach rows and the uploaded transaction. Each flow
 * follows the same order: click on the entry screen (ButtonActivity) or picture screen, take the
 * intent it recorded, build the child activity from that intent, then hand the child's result back
 * with receiveResult. The state the screens share lives in PTSingleton (listImages,
 * singatureImage, the database read by count). Outside apps are simulated: registerCamera makes
 * ACTION_IMAGE_CAPTURE resolvable, takePhoto writes the camera's EXTRA_OUTPUT file, and the Media
 * provider maps gallery Uris to JPEG paths.
 */
package com.alnorel.powertrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ptservice.PTService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signature on a clock-out, photos taken or picked, all stored with the transaction and uploaded. */
public class PhotoSignatureTest extends AppTestCase {

	// ---- signature ----

	/** Clock Out asks for a signature on post; the drawn one is saved as TransAttach type 1 and uploaded. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void signatureDrawnAndSavedIsStoredAndUploaded() throws Exception {
		// With Clock Out chosen, Post starts SignatureActivity instead of storing, which is why
		// Transfer is still empty right after.
		ButtonActivity entry = clockOutFor(loginToEntryScreen().get());
		click(entry, R.id.buttonPost);
		Intent request = shadowOf(entry).getNextStartedActivity();
		assertEquals(SignatureActivity.class.getName(), request.getComponent().getClassName());
		assertEquals(0, count("SELECT * FROM Transfer", new String[0]));

		// visible() attaches the window so the pad has a size and gets the touch events that sign
		// dispatches through the decor view.
		SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, request).setup().visible().get();
		sign(signature);
		clickText(signature, R.string.signature_save);
		assertTrue(signature.isFinishing());
		// Only the returned result completes the post; without this call no Transfer or
		// TransAttach row would exist.
		shadowOf(entry).receiveResult(request, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());

		// The join ties the attachment to its transaction: the file name is that transaction's
		// RecordID followed by "_signature".
		assertEquals(1, count("SELECT * FROM TransAttach a JOIN Transfer t ON t.RecordID = a.RecordID WHERE a.FileType = 1"
				+ " AND t.TransType = 'Clock Out' AND a.FileName = t.RecordID || '_signature'", new String[0]));
		// waitForPosted polls the test server until a Clock Out arrives, since the upload is not
		// finished when the click returns.
		PTService.Trans sent = waitForPosted("Clock Out");
		assertEquals("E100", sent.get("Field1Data"));
		assertEquals(1, sent.attachments.size());
		assertEquals(1, sent.attachments.get(0).fileType);
		// The pad's picture, scaled to fit 600x400, with the stroke drawn on it.
		Bitmap png = BitmapFactory.decodeByteArray(sent.attachments.get(0).data, 0, sent.attachments.get(0).data.length);
		// One side equals its bound and neither exceeds it, so the picture was scaled with its
		// aspect ratio kept; for example 600x300 or 450x400 both pass.
		assertTrue(png.getWidth() == 600 || png.getHeight() == 400);
		assertTrue(png.getWidth() <= 600 && png.getHeight() <= 400);
		assertTrue("a dark stroke", hasDarkPixel(png));
	}

	/** Cancel on the signature screen: nothing is saved or sent. */
	@Test
	public void cancelledSignaturePostsNothing() {
		ButtonActivity entry = clockOutFor(loginToEntryScreen().get());
		click(entry, R.id.buttonPost);
		Intent request = shadowOf(entry).getNextStartedActivity();
		SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, request).setup().visible().get();
		sign(signature);
		clickText(signature, R.string.signature_cancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(signature).getResultCode());
		// After Cancel the singleton holds no signature, so a later post cannot pick up this
		// drawing.
		assertNull(PTSingleton.getInstance().singatureImage);
		shadowOf(entry).receiveResult(request, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
		waitFor("the entry screen", () -> true);

		assertEquals(0, count("SELECT * FROM Transfer", new String[0]));
		assertEquals(0, count("SELECT * FROM TransAttach", new String[0]));
		assertTrue(server.postedTransactions().isEmpty());
	}

	/** The clock-out signature screen shows the employee, the clock-in of the day and the ClockOutPrompts texts. */
	@Test
	public void clockOutSummaryShowsDayAndPrompts() {
		// A Clock In is posted first so the clock-out summary has a clock-in for the day and does
		// not show missing_clockin.
		ButtonActivity entry = loginToEntryScreen().get();
		pickFromList(entry, 0, 0);
		click(entry, R.id.buttonPost);
		waitForPosted("Clock In");
		clockOutFor(entry);
		click(entry, R.id.buttonPost);
		SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class,
				shadowOf(entry).getNextStartedActivity()).setup().visible().get();

		// texts joins the text of every TextView in the window, one per line, so the checks below
		// do not depend on the layout.
		String shown = texts(signature.getWindow().getDecorView());
		assertTrue(shown, shown.contains(signature.getString(R.string.signature_employee, "E100")));
		assertTrue(shown, shown.contains("Clock In: "));
		assertFalse(shown, shown.contains(signature.getString(R.string.missing_clockin)));
		assertTrue(shown, shown.contains("I took my meal break today."));
		assertTrue(shown, shown.contains("I was not injured at work today."));
	}

	/** Save is refused while the pad is empty, also after Clear; a clock-out summary without its extras cancels. */
	@Test
	public void emptySignatureAndMissingClockOutDataAreRefused() {
		ButtonActivity entry = clockOutFor(loginToEntryScreen().get());
		click(entry, R.id.buttonPost);
		Intent request = shadowOf(entry).getNextStartedActivity();
		SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, request).setup().visible().get();
		// Save is pressed before any touch reached the pad.
		clickText(signature, R.string.signature_save);
		assertEquals(signature.getString(R.string.signature_empty), ShadowToast.getTextOfLatestToast());
		sign(signature);
		clickText(signature, R.string.signature_clear);
		// The toast is reset so the next assertion sees a toast from the second Save and not the
		// one left by the first.
		ShadowToast.reset();
		clickText(signature, R.string.signature_save);
		assertEquals(signature.getString(R.string.signature_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(signature.isFinishing());

		// A bare intent carries no clock-out extras: the screen shows its error toast and finishes
		// with RESULT_CANCELED during setup.
		SignatureActivity noData = Robolectric.buildActivity(SignatureActivity.class,
				new Intent(app, SignatureActivity.class)).setup().get();
		assertEquals("Error Reading Clock-Out Data.", ShadowToast.getTextOfLatestToast());
		assertTrue(noData.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noData).getResultCode());
	}

	// ---- photos ----

	/** A photo from the camera and one from the gallery show in the grid, are saved as TransAttach paths and uploaded. */
	@Test
	public void photosTakenAndPickedAreStoredAndUploaded() throws Exception {
		// The camera must be resolvable before the picture screen is built, because the screen
		// starts the camera as soon as it is created.
		registerCamera();
		ButtonActivity entry = loginToEntryScreen().get();
		click(entry, R.id.buttonCamera);
		Intent request = shadowOf(entry).getNextStartedActivity();
		ImageCaptureActivity capture = Robolectric.buildActivity(ImageCaptureActivity.class, request).setup().visible().get();
		String photo = takePhoto(capture, Color.RED);
		// No pick intent is pending after the camera, so pickFromGallery presses the gallery
		// button itself.
		String picked = pickFromGallery(capture, 7, Color.BLUE);
		// listImages keeps pictures in the order they were added, camera photo first.
		assertEquals(Arrays.asList(photo, picked), PTSingleton.getInstance().listImages);
		GridView grid = capture.findViewById(R.id.gridView1);
		// The grid fills its cells after layout, so the count is polled rather than read once.
		waitFor("two cells", () -> grid.getChildCount() == 2);
		assertNotNull(((ImageView) grid.getChildAt(1)).getDrawable());

		click(capture, R.id.buttonDone);
		shadowOf(entry).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		// The entry screen shows the number of attached pictures in brackets.
		assertEquals("(2)", ((TextView) entry.findViewById(R.id.textImages)).getText().toString());
		pickFromList(entry, 0, 0);
		click(entry, R.id.buttonPost);

		assertEquals(2, count("SELECT * FROM TransAttach WHERE FileType = 2 AND FileName IN (?, ?)", new String[]{photo, picked}));
		PTService.Trans sent = waitForPosted("Clock In");
		assertEquals(2, sent.attachments.size());
		// Each attachment carries the file's bytes as stored on disk, in the list's order.
		assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), sent.attachments.get(0).data);
		assertArrayEquals(Files.readAllBytes(new File(picked).toPath()), sent.attachments.get(1).data);
		// The picture list is emptied once the transaction has been posted.
		assertTrue(PTSingleton.getInstance().listImages.isEmpty());
	}

	/** A grid picture opens in ImageDisplayActivity; Done keeps it, Delete drops it from the list. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void photoViewedAndDeleted() throws Exception {
		ImageCaptureActivity capture = galleryScreen();
		String first = pickFromGallery(capture, 1, Color.RED);
		String second = pickFromGallery(capture, 2, Color.GREEN);
		GridView grid = capture.findViewById(R.id.gridView1);

		// Both passes click cell 0: Done leaves the list as it was, so the first picture is still
		// at position 0 when Delete runs.
		for (int button : new int[]{R.id.buttonDone, R.id.buttonDelete}) {
			grid.performItemClick(null, 0, 0);
			Intent show = shadowOf(capture).getNextStartedActivity();
			assertEquals(first, show.getStringExtra(Constants.IMAGE_PATH));
			ImageDisplayActivity display = Robolectric.buildActivity(ImageDisplayActivity.class, show).setup().get();
			assertNotNull(((ImageView) display.findViewById(R.id.imageView1)).getDrawable());
			click(display, button);
			// No data intent is returned; the display screen's result code alone decides whether
			// the picture stays.
			shadowOf(capture).receiveResult(show, shadowOf(display).getResultCode(), null);
		}
		assertEquals(Arrays.asList(second), PTSingleton.getInstance().listImages);
	}

	/** The same gallery picture chosen twice is refused with picture_already_selected. */
	@Test
	public void pictureChosenTwiceIsRefused() throws Exception {
		ImageCaptureActivity capture = galleryScreen();
		String path = pickFromGallery(capture, 4, Color.RED);
		// The same id maps to the same path through Media.path, and the existing file is not
		// rewritten.
		pickFromGallery(capture, 4, Color.RED);
		assertEquals(capture.getString(R.string.picture_already_selected), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(path), PTSingleton.getInstance().listImages);
	}

	/** A cancelled camera adds nothing; a sixth picture is refused with the Max Images dialog, camera not started. */
	@Test
	public void cancelledCameraAndSixthPictureAddNothing() throws Exception {
		registerCamera();
		ImageCaptureActivity capture = Robolectric.buildActivity(ImageCaptureActivity.class,
				new Intent(app, ImageCaptureActivity.class)).setup().get();
		// Opened without extras, the screen starts the camera at once.
		Intent camera = shadowOf(capture).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(capture).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertTrue(PTSingleton.getInstance().listImages.isEmpty());

		// Five pictures fill the list, so the camera button then shows the limit dialog and starts
		// no activity.
		for (int i = 1; i <= 5; i++)
			pickFromGallery(capture, i, Color.GRAY);
		click(capture, R.id.buttonCamera);
		assertNull(shadowOf(capture).getNextStartedActivity());
		ShadowAlertDialog max = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("Max Images Reached", max.getTitle().toString());
		assertEquals(5, PTSingleton.getInstance().listImages.size());
	}

	/**
	 * The picture screen recreated (the device turned) while the camera is open adds the photo the camera took, and
	 * while a picture is shown deletes that picture.
	 */
	@Test
	public void photoTakenWhileTheScreenIsRecreatedIsAdded() throws Exception {
		registerCamera();
		ActivityController<ImageCaptureActivity> screen = Robolectric.buildActivity(ImageCaptureActivity.class,
				new Intent(app, ImageCaptureActivity.class)).setup();
		Intent camera = shadowOf(screen.get()).getNextStartedActivity();
		// recreate destroys and rebuilds the screen; the new instance must not start the camera a
		// second time.
		screen.recreate();
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(new File(output.getPath()), Color.RED);
		// The camera answers with no data, so the recreated screen has to have kept the
		// EXTRA_OUTPUT path itself to add the photo.
		shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(output.getPath()), PTSingleton.getInstance().listImages);

		((GridView) screen.get().findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
		Intent show = shadowOf(screen.get()).getNextStartedActivity();
		screen.recreate();
		// RESULT_OK from the display screen removes the shown picture, so the recreated screen
		// must still know which picture was open.
		shadowOf(screen.get()).receiveResult(show, Activity.RESULT_OK, null);
		assertTrue(PTSingleton.getInstance().listImages.isEmpty());
	}

	// ---- helpers ----

	/** Chooses Clock Out on the entry screen and picks its employee, the first of the list (E100). */
	private ButtonActivity clockOutFor(ButtonActivity entry) {
		// The type dialog's rows are Cursors; the first row whose TypeName is Clock Out is
		// clicked, and if none is, nothing is clicked and the next assertion fails.
		click(entry, R.id.buttonTypeSelect);
		ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.listViewReports);
		for (int i = 0; i < types.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) types.getAdapter().getItem(i);
			if (c.getString(c.getColumnIndexOrThrow("TypeName")).equals("Clock Out")) {
				types.performItemClick(null, i, 0);
				break;
			}
		}
		assertEquals(4, PTSingleton.getInstance().currentType.TimeLogic);
		pickFromList(entry, 0, 0);
		return entry;
	}

	/** Opens the row's list (button_dropdown) and picks the item at the position, the employee E100 here. */
	private static void pickFromList(ButtonActivity entry, int row, int position) {
		// Each entry row's dropdown opens a dialog whose listViewReports holds that row's choices.
		assertTrue(entry._buttons[row].getView().findViewById(R.id.button_dropdown).performClick());
		Dialog list = ShadowDialog.getLatestDialog();
		((ListView) list.findViewById(R.id.listViewReports)).performItemClick(null, position, 0);
		// Callers rely on the configured list having E100 at the given position; any other value
		// fails here.
		assertEquals("E100", entry._buttons[row].getValue(false).DataString);
	}

	private static void sign(SignatureActivity signature) {
		// The pad is found by its class's simple name, and the first match in a depth-first walk
		// is used.
		View pad = find(signature.getWindow().getDecorView(), v -> v.getClass().getSimpleName().equals("SignaturePad"));
		long t = SystemClock.uptimeMillis();
		float[][] stroke = {{20, 20}, {120, 60}, {200, 30}};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// A down, a move and an up 20 ms apart at three points make one stroke; each event must be
		// consumed or the test fails.
		for (int i = 0; i < 3; i++)
			assertTrue(pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], stroke[i][0], stroke[i][1], 0)));
	}

	private static void clickText(Activity activity, int text) {
		String label = activity.getString(text);
		// The first Button whose text equals the string resource is clicked; with no match button
		// is null and performClick throws.
		View button = find(activity.getWindow().getDecorView(), v -> v instanceof Button && ((Button) v).getText().toString().equals(label));
		assertTrue(button.performClick());
	}

	/**
	 * Depth-first, parent before children, returning the first view the predicate accepts or null
	 * when none does.
	 */
	private static View find(View view, java.util.function.Predicate<View> what) {
		if (what.test(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), what);
				if (found != null)
					return found;
			}
		return null;
	}

	private static String texts(View view) {
		StringBuilder all = new StringBuilder();
		// The predicate always answers false, so find visits every view and the text is gathered
		// as a side effect.
		find(view, v -> {
			if (v instanceof TextView)
				all.append(((TextView) v).getText()).append('\n');
			return false;
		});
		return all.toString();
	}

	private static boolean hasDarkPixel(Bitmap bitmap) {
		// All pixels are read in rows of the bitmap's width; a pixel counts as dark with red below
		// 100 and alpha above 200, so opaque black (red 0, alpha 255) passes and a white or
		// transparent pad does not.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (int p : pixels)
			if (Color.red(p) < 100 && Color.alpha(p) > 200)
				return true;
		return false;
	}

	private static int count(String sql, String[] args) {
		// Returns the row count of the query and closes the cursor.
		Cursor c = PTSingleton.getDatabase().rawQuery(sql, args);
		int n = c.getCount();
		c.close();
		return n;
	}

	private PTService.Trans waitForPosted(String type) {
		List<PTService.Trans> found = new ArrayList<>();
		// The server's list is rescanned on each poll; the first transaction of the type is
		// returned.
		waitFor(type + " at the server", () -> {
			for (PTService.Trans t : server.postedTransactions())
				if (type.equals(t.get("TransType")))
					found.add(t);
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/** A camera app answering ACTION_IMAGE_CAPTURE, as a device has. */
	private void registerCamera() throws Exception {
		PackageManager pm = app.getPackageManager();
		// Three steps make the camera resolvable: the camera feature, an activity, and an
		// ACTION_IMAGE_CAPTURE filter on it.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(pm).addActivityIfNotPresent(camera);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		// Intents passed to startActivity resolve only to filters with CATEGORY_DEFAULT, so
		// without it no camera would be found.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(camera, filter);
	}

	/** The camera app writes its picture to EXTRA_OUTPUT and answers RESULT_OK with no data. */
	private static String takePhoto(ImageCaptureActivity capture, int color) throws Exception {
		Intent camera = shadowOf(capture).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The app chooses the output file; the test writes a JPEG there before answering, as a
		// camera app would.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(new File(output.getPath()), color);
		shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
		return output.getPath();
	}

	/** The picture screen opened by the entry screen's gallery button: it starts the gallery at once. */
	private ImageCaptureActivity galleryScreen() {
		ButtonActivity entry = loginToEntryScreen().get();
		// The gallery button opens the picture screen, which starts ACTION_PICK immediately, so
		// pickFromGallery finds that intent pending.
		click(entry, R.id.buttonGallery);
		Intent request = shadowOf(entry).getNextStartedActivity();
		return Robolectric.buildActivity(ImageCaptureActivity.class, request).setup().visible().get();
	}

	/** The gallery app answers ACTION_PICK with the media Uri of picture id; MediaStore holds its file path. */
	private static String pickFromGallery(ImageCaptureActivity capture, int id, int color) throws Exception {
		Intent pick = shadowOf(capture).getNextStartedActivity();
		if (pick == null) {
			click(capture, R.id.buttonGallery);
			pick = shadowOf(capture).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The fake provider is registered under the MediaStore authority so the screen's query for
		// the picked Uri reaches Media.query.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		File file = new File(Media.path(id));
		// The file is written only on the first pick of an id; picking it again keeps the first
		// colour and path.
		if (!file.exists())
			writeJpeg(file, color);
		// The picked Uri is the images content Uri with the id appended, for example id 7 ends in
		// "/7"; Media reads that last segment.
		Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		return file.getPath();
	}

	private static void writeJpeg(File file, int color) throws Exception {
		// Any solid-colour 64x48 JPEG at quality 90 is enough to be listed, shown and uploaded.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The device's MediaStore: picture n is Pictures/gallery_n.jpg (DATA column). */
	public static class Media extends ContentProvider {
		/**
		 * Picture n lives in the public Pictures directory as gallery_n.jpg, so id 7 gives
		 * gallery_7.jpg.
		 */
		static String path(int id) {
			return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gallery_" + id + ".jpg").getPath();
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
			c.addRow(new Object[]{path(Integer.parseInt(uri.getLastPathSegment()))});
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returning true tells the platform the provider loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
