/*
 * Plays a fixed two-pulse vibration when the device has a vibrator, and does nothing otherwise.
 */
package com.alnorel.powertrack.Utility.DeviceInterface;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/**
 * A short vibration that tells the user an entry was refused.
 */
public final class Vibrate {

	/**
	 * Vibrator timing pattern in milliseconds: start at once, vibrate 200, pause 100, vibrate 200.
	 * The -1 passed with it plays it once without repeating.
	 */
	private static final long[] PATTERN = {0, 200, 100, 200};

	private Vibrate() {
	}

	public static void VibratePattern(Activity activity) {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null && vibrator.hasVibrator())
			vibrator.vibrate(PATTERN, -1);
	}
}
