package com.mivotro.vbroker.orb;

import java.nio.charset.StandardCharsets;

import org.omg.CORBA.MARSHAL;

/** Reads object keys: big-endian CDR over a byte array, offsets from its start. */
public class FastInputStream {
	private final byte[] _data;
	private int _pos;

	public FastInputStream(byte[] data) {
		_data = data;
	}

	public int offset() {
		return _pos;
	}

	private void need(int n) {
		if (n < 0 || _pos + n > _data.length)
			throw new MARSHAL("Read past the end of the data");
	}

	public int read_long() {
		_pos = (_pos + 3) & ~3;
		need(4);
		int v = 0;
		for (int i = 0; i < 4; i++)
			v = v << 8 | _data[_pos++] & 0xff;
		return v;
	}

	public void read_octet_array(byte[] value, int offset, int length) {
		need(length);
		System.arraycopy(_data, _pos, value, offset, length);
		_pos += length;
	}

	public String read_string() {
		int length = read_long();
		need(length);
		String s = new String(_data, _pos, length > 0 ? length - 1 : 0, StandardCharsets.ISO_8859_1);
		_pos += length;
		return s;
	}
}
