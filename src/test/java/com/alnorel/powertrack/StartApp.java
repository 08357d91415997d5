/*
 * Launches the app the way a device would, inside Robolectric, and reports what its first screen
 * shows. The launcher activity is found through the manifest and brought up visible at the
 * configured screen size. The visible texts of its window, and of any dialog still showing, are
 * printed in tree order. The window is then drawn into a bitmap and saved as a PNG.
 */
package com.alnorel.powertrack;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README: mvn -B test -Pstart), not a test: the app in its host, Robolectric, against the PTService
 * stand-in. Opens the manifest's launcher, prints the texts its screen shows and writes target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		// Printing both the test server's URL and the app's wan_ip setting shows in the log
		// whether the app will talk to the test server.
		System.out.println("PTService stand-in: " + server.url() + ", app server setting wan_ip = " + PTSingleton.getServer());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class comes from the manifest's launch intent rather than being named here,
		// so this follows whichever activity the manifest marks.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// visible() attaches the window, so the decor view is laid out and has the width and
		// height the bitmap below is sized from.
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().visible().get();
		waitFor("the screen", () -> true);

		System.out.println("Screen " + launcher.getSimpleName() + ":");
		printTexts(screen.getWindow().getDecorView());
		// getLatestDialog is null when no dialog was opened; isShowing leaves out one that was
		// already dismissed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			printTexts(dialog.getWindow().getDecorView());
		}

		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The white fill goes down first, so areas the window leaves transparent come out white in
		// the PNG.
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		File png = new File("target", "start-screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth-first in child order; an INVISIBLE or GONE view is skipped
	 * together with its whole subtree.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			// Empty text falls back to the hint in brackets, so an empty EditText still shows
			// which field it is.
			if (text.length() > 0)
				System.out.println("  " + text);
			else if (hint != null)
				System.out.println("  [" + hint + "]");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
