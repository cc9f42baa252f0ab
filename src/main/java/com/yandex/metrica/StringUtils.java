/*
 * Empty tests in which null counts as empty, for one string and for an array of strings.
 */
package com.yandex.metrica;

final class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(final String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * True when any of the values is empty, so that a pair counts only when both are set.
	 */
	public static boolean isEmpty(final String values[]) {
		// An empty array gives false; a null array throws NullPointerException in the for-each.
		for (final String value : values) {
			if (isEmpty(value)) {
				return true;
			}
		}
		return false;
	}
}
