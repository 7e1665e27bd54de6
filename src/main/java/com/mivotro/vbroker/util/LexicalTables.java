package com.mivotro.vbroker.util;

public final class LexicalTables {

	/**
	 * IDL character class of each ISO Latin-1 character: 1 letter, 2 digit or underscore, 0 any
	 * other character (not allowed in an IDL identifier).
	 */
	public static final byte[] IDLCharClass = new byte[256];

	static {
		for (char c = 0; c < 256; c++) {
			if (Character.isLetter(c))
				IDLCharClass[c] = 1;
			else if ((c >= '0' && c <= '9') || c == '_')
				IDLCharClass[c] = 2;
		}
	}
}
