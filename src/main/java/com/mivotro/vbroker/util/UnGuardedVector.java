/*
 * A Vector subclass that adds only the two constructors of its parent.
 */
package com.mivotro.vbroker.util;

public class UnGuardedVector extends java.util.Vector {

	public UnGuardedVector() {
	}

	public UnGuardedVector(int size) {
		super(size);
	}
}
