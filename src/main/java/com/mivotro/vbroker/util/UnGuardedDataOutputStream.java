/*
 * A DataOutputStream subclass that only passes the wrapped stream to its parent.
 */
package com.mivotro.vbroker.util;

public class UnGuardedDataOutputStream extends java.io.DataOutputStream {

	public UnGuardedDataOutputStream(java.io.OutputStream out) {
		super(out);
	}
}
