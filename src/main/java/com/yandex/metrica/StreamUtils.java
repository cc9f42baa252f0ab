/*
 * Copies a stream into a byte array in chunks of 8192 bytes until read returns -1; an empty stream
 * gives an empty array, and the whole stream is held in memory.
 */
package com.yandex.metrica;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class StreamUtils {
	private StreamUtils() {
	}

	/**
	 * Reads the stream to its end. The caller closes it.
	 */
	public static byte[] readBytes(final InputStream input) throws IOException {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final byte buffer[] = new byte[8192];
		int length;
		// read may fill less than the buffer, so only length bytes are copied each time.
		while ((length = input.read(buffer)) != -1) {
			output.write(buffer, 0, length);
		}
		return output.toByteArray();
	}
}
