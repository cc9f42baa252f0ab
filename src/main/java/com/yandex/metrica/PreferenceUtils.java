/*
 * Names and opens the app's private SharedPreferences files and holds the keys under which the
 * startup values are stored.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;

final class PreferenceUtils {
	/**
	 * These strings are the keys in the stored file; changing one leaves values saved under the
	 * old key unread.
	 */
	enum PreferenceKey {
		KEY_CLIENT_STARTUP_UUID("uuid"),
		KEY_CLIENT_STARTUP_DEVICE_ID("device_id"),
		KEY_CLIENT_STARTUP_AD_URL_GET("ad_url_get"),
		KEY_CLIENT_STARTUP_AD_URL_REPORT("ad_url_report");

		private final String key;

		PreferenceKey(String key) {
			this.key = key;
		}

		String getKey() {
			return key;
		}
	}

	private PreferenceUtils() {
	}

	/**
	 * The file's name is the app's package followed by the suffix, such as "_startupinfopreferences".
	 */
	public static SharedPreferences getPreferences(final Context context, final String suffix) {
		// For a package x.y and the suffix "_phonepreferences" the file is x.y_phonepreferences.
		return context.getSharedPreferences(context.getPackageName() + suffix, Context.MODE_PRIVATE);
	}

	/**
	 * The uuid that StartupParams.saveIds stored, or null before the first startup.
	 */
	public static String getUuid(final Context context) {
		// Reads the stored uuid directly, without loading a StartupParams.
		return getPreferences(context, "_startupinfopreferences").getString(PreferenceKey.KEY_CLIENT_STARTUP_UUID.getKey(), null);
	}
}
