package io.toro.martini.endpoint;

/**
 * Stands in for a key or value that its deserializer could not read, with the bytes it was given.
 */
final class DeserializationException extends RuntimeException {

	private final byte[] data;
	/**
	 * True when data was a record key, false when it was a value.
	 */
	private final boolean isKey;

	DeserializationException(String message, byte[] data, boolean isKey, Throwable cause) {
		super(message, cause);
		this.data = data;
		this.isKey = isKey;
	}

	/**
	 * The same array given to the constructor, not a copy.
	 */
	public byte[] getData() {
		return data;
	}

	public boolean isKey() {
		return isKey;
	}
}
