/*
 * Payload that passes its constructor bytes to BytePayload and takes emptyBytes from StringBytes
 * converting an empty string.
 */
package app.payload;

final class EmptyPayloadA extends BytePayload {

	EmptyPayloadA(final byte[] bytes) {
		super(bytes);
	}
	
	@Override
	protected final byte[] emptyBytes() {

		return StringBytes.toBytes("");
	}

}
