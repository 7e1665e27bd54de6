package com.mivotro.vbroker.orb;

/** Writes object keys in the encoding FastInputStream reads. */
public class FastOutputStream extends CDROutputStream {

	public FastOutputStream() {
		super(null);
	}

	/** A long value in the 4 octets of an IDL long. */
	public void write_long(long value) {
		write_long((int) value);
	}
}
