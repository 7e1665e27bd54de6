package com.mivotro.vbroker.orb;

/** Reads object keys: big-endian CDR over a byte array, offsets from its start. */
public class FastInputStream extends CDRInputStream {

	public FastInputStream(byte[] data) {
		super(null, data);
	}
}
