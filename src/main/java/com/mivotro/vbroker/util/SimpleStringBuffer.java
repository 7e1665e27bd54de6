/*
 * Wraps a StringBuilder behind chaining appends. Each append returns this so calls can be strung
 * together, and toString returns the text so far.
 */
package com.mivotro.vbroker.util;

public final class SimpleStringBuffer {

	private final StringBuilder _buf;

	public SimpleStringBuffer() {
		_buf = new StringBuilder();
	}

	public SimpleStringBuffer(int capacity) {
		_buf = new StringBuilder(capacity);
	}

	public SimpleStringBuffer(String s) {
		_buf = new StringBuilder(s);
	}

	public SimpleStringBuffer append(char c) {
		_buf.append(c);
		return this;
	}

	// Appends c count times.
	public SimpleStringBuffer append(char c, int count) {
		// A count of zero or less appends nothing.
		for (int i = 0; i < count; i++)
			_buf.append(c);
		return this;
	}

	public SimpleStringBuffer append(String s) {
		_buf.append(s);
		return this;
	}

	public SimpleStringBuffer append(SimpleStringBuffer s) {
		_buf.append(s._buf);
		return this;
	}

	public String toString() {
		return _buf.toString();
	}
}
