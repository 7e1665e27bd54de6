package com.mivotro.vbroker.util;

import java.util.Enumeration;
import java.util.Vector;

public class UnGuardedHashtable extends java.util.Hashtable {

	public UnGuardedHashtable() {
	}

	public UnGuardedHashtable(int size) {
		super(size);
	}

	// A snapshot of the values: callers re-key entries while they enumerate.
	public synchronized Enumeration elements() {
		return new Vector(values()).elements();
	}
}
