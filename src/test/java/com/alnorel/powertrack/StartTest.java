/*
 * Checks the start of the app: the launcher is resolved from the manifest's launch intent and
 * built through setup(), just as StartApp does. It then asserts the application class, the version
 * label and the warning dialog that a device with no registration gets.
 */
package com.alnorel.powertrack;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

	/** The manifest's application and launcher come up; a new install is warned that it is not registered. */
	@Test
	public void launcherShowsVersionAndWarnsNotRegistered() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity login = Robolectric.buildActivity(launcher, launch).setup().get();

		assertTrue(login.getApplication() instanceof PowerTrackApplication);
		// An exact match on the label text, so any change to the version shown makes this
		// assertion fail.
		assertEquals("Version 2.0.20.175", ((TextView) login.findViewById(R.id.textVersion)).getText().toString());
		// The cast throws when the latest dialog is not an AlertDialog, and shadowOf fails when no
		// dialog was opened at all.
		ShadowAlertDialog warning = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals(login.getString(R.string.client_not_registered_title), warning.getTitle().toString());
	}
}
