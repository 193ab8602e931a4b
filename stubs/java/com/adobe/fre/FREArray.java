package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's ActionScript Array.
 */
public class FREArray extends FREObject {
	/**
	 * Fixed size here, unlike AIR's FREArray, which also has setLength.
	 */
	private final FREObject[] items;

	private FREArray(int length) {
		super(null);
		items = new FREObject[length];
	}

	public static FREArray newArray(int numElements) {
		return new FREArray(numElements);
	}

	public long getLength() {
		return items.length;
	}

	public FREObject getObjectAt(long index) {
		return items[(int) index];
	}

	public void setObjectAt(long index, FREObject value) {
		items[(int) index] = value;
	}
}
