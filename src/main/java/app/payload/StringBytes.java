/*
 * Static helper that encodes strings as UTF-8 bytes; cannot be instantiated.
 */
package app.payload;

import java.nio.charset.StandardCharsets;

final class StringBytes {

	private StringBytes() {
	}

	static byte[] toBytes(final String value) {

		return value.getBytes(StandardCharsets.UTF_8);
	}

}
