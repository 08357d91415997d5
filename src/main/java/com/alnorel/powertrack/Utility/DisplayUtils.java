/*
 * Converts a size in dp to pixels using the device's display metrics.
 */
package com.alnorel.powertrack.Utility;

import android.content.Context;
import android.util.TypedValue;

/**
 * Screen unit conversions.
 */
public final class DisplayUtils {

	private DisplayUtils() {
	}

	/**
	 * @return the pixels that dp density-independent pixels take on this device
	 */
	public static float convertDpToPixel(int dp, Context context) {
		// The dp value is scaled by the display density, e.g. 16 dp at density 2.0 gives 32
		// pixels.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
