package com.adobe.fre;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Adobe AIR runtime's ActionScript ByteArray: its bytes are reached between
 * acquire and release.
 */
public class FREByteArray extends FREObject {
	private byte[] bytes = new byte[0];
	private boolean acquired;

	private FREByteArray() {
		super(null);
	}

	public static FREByteArray newByteArray() {
		return new FREByteArray();
	}

	public void setLength(long length) {
		bytes = java.util.Arrays.copyOf(bytes, (int) length);
	}

	public long getLength() {
		return bytes.length;
	}

	public void acquire() {
		acquired = true;
	}

	public ByteBuffer getBytes() {
		if (!acquired) throw new IllegalStateException("the ByteArray is not acquired");
		return ByteBuffer.wrap(bytes);
	}

	public void release() {
		acquired = false;
	}
}
