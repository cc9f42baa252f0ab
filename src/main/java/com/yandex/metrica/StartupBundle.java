/*
 * Has a single static method, fromJson, and two enums. The enum constant names are both the JSON
 * keys and the Bundle keys, so renaming a constant changes what is read from the server. For
 * example, {"UuId":"a"} gives UuId = "a" and DeviceId = null.
 */
package com.yandex.metrica;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server's startup answer, a JSON object keyed by the enum names below, into a Bundle
 * under the same names. Absent keys are left out of the Bundle.
 */
final class StartupBundle {
	enum StartupKey {
		UuId,
		DeviceId
	}

	enum AdUrlKey {
		AdUrlGet,
		AdUrlReport
	}

	private StartupBundle() {
	}

	public static Bundle fromJson(final String json) throws JSONException {
		// Malformed JSON throws JSONException, which BaseTask.isComplete catches and logs.
		final JSONObject object = new JSONObject(json);
		final Bundle bundle = new Bundle();
		for (final StartupKey key : StartupKey.values()) {
			// optString with a null fallback gives null for an absent key, and putString still
			// stores that key with a null value.
			bundle.putString(key.name(), object.optString(key.name(), null));
		}
		for (final AdUrlKey key : AdUrlKey.values()) {
			bundle.putString(key.name(), object.optString(key.name(), null));
		}
		return bundle;
	}
}
