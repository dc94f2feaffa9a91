package wfr.sys;

import java.io.Serializable;

/**
 * The bytes of a binary field, kept with the session's data.
 */
public class Bytes implements Serializable {

	private static final long serialVersionUID = 2270135957418734641L;

	private final byte[] bytes;

	public Bytes(byte[] bytes) {
		// The array is kept as given, so later changes to it by the caller show here too.
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
