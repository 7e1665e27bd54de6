package com.mivotro.vbroker.util;

public final class JavaVM {

	// Every VM this runs on has the Java 2 reflection and serialization APIs.
	public static boolean isJava2() {
		return true;
	}
}
