/*
 * Every message goes out at info level under one tag, so filtering the log by that tag shows all
 * the tasks' lines.
 */
package com.yandex.metrica;

import android.util.Log;

/**
 * Writes the tasks' progress to the Android log.
 */
class ReportLogger {
	private static final String TAG = "Metrica";

	public void info(final String message) {
		Log.i(TAG, message);
	}
}
