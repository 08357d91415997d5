/*
 * Sends log lines to android.util.Log under the "PowerTrack" tag, choosing the level from LogType.
 * COMM_STATUS lines are also stamped with the time and put at the head of PTSingleton.listStatus.
 * Write swallows every exception, so logging can be called from any path, including catch blocks.
 */
package com.alnorel.powertrack.Utility.DeviceInterface;

import android.util.Log;

import com.alnorel.powertrack.PTSingleton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the app's log lines to android.util.Log. COMM_STATUS lines also go, newest first, into
 * PTSingleton.listStatus, the communication status list the Communications screen shows.
 */
public final class Logger {

	/**
	 * COMM_STATUS and INFO both reach Log.i through the default branch; only COMM_STATUS also goes
	 * to the status list.
	 */
	public enum LogType { COMM_STATUS, DEBUG, ERROR, INFO, WARNING }

	private static final String TAG = "PowerTrack";
	private static final int MAX_STATUS_LINES = 100;

	private Logger() {
	}

	public static void Write(String message, String source, LogType type) {
		try {
			String text = message == null ? "" : message;
			// The source is added to the tag after a space, e.g. "PowerTrack
			// SynchSupport.readFile"; a null source leaves just "PowerTrack".
			String tag = TAG + (source == null ? "" : " " + source);
			switch (type) {
				case ERROR: Log.e(tag, text); break;
				case WARNING: Log.w(tag, text); break;
				case DEBUG: Log.d(tag, text); break;
				default: Log.i(tag, text); break;
			}
			if (type == LogType.COMM_STATUS)
				addStatus(text);
		} catch (Exception e) {
			// logging never stops the caller
		}
	}

	/**
	 * The list is replaced, not changed in place, since the Communications screen's adapter holds the old one
	 * while worker threads write here; its 3 second refresh binds the new list.
	 */
	private static synchronized void addStatus(String text) {
		// No singleton means no status list, so the line only reaches Log.
		PTSingleton singleton = PTSingleton.getInstance();
		if (singleton == null)
			return;
		// The new line goes first and at most 99 old lines follow it, so the list never passes 100
		// lines and the oldest lines drop off the end.
		ArrayList<String> lines = new ArrayList<String>(MAX_STATUS_LINES);
		lines.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + text);
		for (String line : singleton.listStatus) {
			if (lines.size() >= MAX_STATUS_LINES)
				break;
			lines.add(line);
		}
		singleton.listStatus = lines;
	}
}
