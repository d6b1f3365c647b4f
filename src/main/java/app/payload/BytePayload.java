/*
 * Abstract base taking a byte array; subclasses must supply emptyBytes.
 */
package app.payload;

abstract class BytePayload {

	BytePayload(final byte[] bytes) {
	}

	protected abstract byte[] emptyBytes();

}
