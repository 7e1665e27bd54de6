package com.mivotro.vbroker.orb;

/**
* Check at runtime that the stamp string has the expected length.
*/
public class ORBstamp {

	// Stamp string.
	private static final String
	_evalStampString = "";
	private static final int
	_evalStampStringLength = _evalStampString.length();

	public static String getStampString() {
		return _evalStampString;
	}

	public static int getStampStringLength() {
		return _evalStampStringLength;
	}

	public static boolean checkStampStringLength() {
		return (_evalStampString.length() != _evalStampStringLength);
	}

} // end of class ORBstamp
