/*
 * Splits a string into tokens and joins tokens back together with a separator.
 */
package com.mivotro.vbroker.util;

import java.util.StringTokenizer;

public final class StringFunctions {

	// "a.b.C" split on "." gives {"a", "b", "C"}.
	public static String[] toStringArray(String s, String sep) {
		// Each character of sep is a delimiter and empty tokens are dropped, so "a..b" gives {"a",
		// "b"}.
		StringTokenizer st = new StringTokenizer(s, sep);
		String[] res = new String[st.countTokens()];
		for (int i = 0; i < res.length; i++)
			res[i] = st.nextToken();
		return res;
	}

	public static String ArrayToString(String[] parts, String sep) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(parts[i]);
		}
		return sb.toString();
	}
}
