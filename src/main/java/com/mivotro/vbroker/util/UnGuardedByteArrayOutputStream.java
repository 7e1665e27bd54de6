/*
 * A ByteArrayOutputStream subclass that adds nothing beyond a public no-arg constructor.
 */
package com.mivotro.vbroker.util;

public class UnGuardedByteArrayOutputStream extends java.io.ByteArrayOutputStream {

	public UnGuardedByteArrayOutputStream() {
	}
}
