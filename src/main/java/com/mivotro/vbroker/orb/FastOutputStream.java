package com.mivotro.vbroker.orb;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Writes object keys in the encoding FastInputStream reads. */
public class FastOutputStream {
	private byte[] _data = new byte[64];
	private int _pos;

	public int offset() {
		return _pos;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(_data, _pos);
	}

	private void reserve(int n) {
		if (_pos + n > _data.length)
			_data = Arrays.copyOf(_data, Math.max(_data.length * 2, _pos + n));
	}

	public void write_long(int value) {
		int pad = -_pos & 3;
		reserve(pad + 4);
		_pos += pad;
		for (int s = 24; s >= 0; s -= 8)
			_data[_pos++] = (byte) (value >> s);
	}

	/** A long value in the 4 octets of an IDL long. */
	public void write_long(long value) {
		write_long((int) value);
	}

	public void write_octet_array(byte[] value, int offset, int length) {
		reserve(length);
		System.arraycopy(value, offset, _data, _pos, length);
		_pos += length;
	}

	public void write_string(String value) {
		byte[] b = value.getBytes(StandardCharsets.ISO_8859_1);
		write_long(b.length + 1);
		write_octet_array(b, 0, b.length);
		write_octet_array(new byte[1], 0, 1);
	}
}
