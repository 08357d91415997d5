/*
 * Keeps a single ToneGenerator for the app's beep. loadSound must run before playBeep makes any
 * sound, and release frees it. All three are synchronized because they share the static field.
 */
package com.alnorel.powertrack.Utility.DeviceInterface;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The beep played after each posted transaction.
 */
public final class Sound {

	private static ToneGenerator _tone;

	private Sound() {
	}

	public static synchronized void loadSound(Context context) {
		// Loading is done once; later calls keep the existing generator.
		if (_tone != null)
			return;
		try {
			_tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
		} catch (RuntimeException e) {
			Logger.Write(e.getMessage(), "Sound", Logger.LogType.ERROR);
		}
	}

	public static synchronized void playBeep() {
		if (_tone != null)
			_tone.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
	}

	public static synchronized void release() {
		if (_tone != null)
			_tone.release();
		// Cleared so playBeep goes silent and a later loadSound can create a new generator.
		_tone = null;
	}
}
