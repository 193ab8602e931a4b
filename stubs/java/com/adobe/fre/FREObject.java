package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's ActionScript value: it holds an int, a boolean or a string.
 */
public class FREObject {
	private final Object value;

	protected FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(int value) {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) {
		return new FREObject(value);
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	/**
	 * A value of another type throws IllegalStateException here, where the AIR runtime throws
	 * FRETypeMismatchException.
	 */
	public int getAsInt() {
		if (!(value instanceof Integer)) throw new IllegalStateException("not an int: " + value);
		return (Integer) value;
	}

	public boolean getAsBool() {
		if (!(value instanceof Boolean)) throw new IllegalStateException("not a boolean: " + value);
		return (Boolean) value;
	}

	public String getAsString() {
		if (!(value instanceof String)) throw new IllegalStateException("not a string: " + value);
		return (String) value;
	}
}
