/*
 * Closes a stream while ignoring every error, and turns an empty string into null; both helpers
 * accept null.
 */
package com.yandex.metrica;

import java.io.Closeable;

final class IoUtils {
	private IoUtils() {
	}

	/**
	 * Closes quietly; null is allowed.
	 */
	public static void close(final Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Throwable ignore) {
			}
		}
	}

	public static String emptyToNull(final String value) {
		return StringUtils.isEmpty(value) ? null : value;
	}
}
