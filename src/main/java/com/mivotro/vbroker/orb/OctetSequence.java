package com.mivotro.vbroker.orb;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
* OctetSequence.java -- utility class to improve Object_Id speeds.
*/
public final class OctetSequence {

	private byte[] _contents;
	private static byte[] EMPTY = new byte[0];
	private static final int READ_CHUNK_SIZE = 65536;

	public OctetSequence() {
	_contents = EMPTY;
	}

	public OctetSequence(final byte[] input) {
	if (input == null)
		_contents = EMPTY;
	else
		_contents = input;
	}

	public byte[] toBytes() {
	return _contents;
	}

	public int length() {
	return _contents.length;
	}

	public OctetSequence(final InputStream input) {
		int _length = checkLength(input.read_long());
		byte[] contents = new byte[Math.min(_length, READ_CHUNK_SIZE)];
		int read = 0;
		while (read < _length) {
			if (read == contents.length)
				contents = grow(contents, _length);
			int n = contents.length - read;
			input.read_octet_array(contents, read, n);
			read += n;
		}
		_contents = contents;
	}

	public OctetSequence(final FastInputStream input) {
		int _length = checkLength(input.read_long());
		byte[] contents = new byte[Math.min(_length, READ_CHUNK_SIZE)];
		int read = 0;
		while (read < _length) {
			if (read == contents.length)
				contents = grow(contents, _length);
			int n = contents.length - read;
			input.read_octet_array(contents, read, n);
			read += n;
		}
		_contents = contents;
	}

	private static int checkLength(final int length) {
		if (length < 0)
			throw new MARSHAL("Invalid octet sequence length: " + length);
		return length;
	}

	private static byte[] grow(final byte[] data, final int length) {
		int size = data.length + Math.min(length - data.length, data.length);
		byte[] larger = new byte[size];
		System.arraycopy(data, 0, larger, 0, data.length);
		return larger;
	}

	public void write(final OutputStream output) {
		output.write_long(_contents.length);
		output.write_octet_array(_contents, 0, _contents.length);
	}

	public void write(final FastOutputStream output) {
		output.write_long(_contents.length);
		output.write_octet_array(_contents, 0, _contents.length);
	}

	/**
	* Calculate the hash code of this object which is the XOR of all of it
	* bytes. */
	public int hashCode() {
	int hash = 0;
	for (int i = 0; i < _contents.length; i++)
		hash ^= _contents[i];
	return hash;
	}

	/** Compare the contained bytes to another OctetSequence. */
	public boolean equals(final Object object) {
		if ((object == null) || !(object instanceof OctetSequence))
			return false;
		final OctetSequence other = (OctetSequence) object;
		if (_contents.length != other._contents.length)
			return false;
		if (_contents == other._contents)
			return true;

		for (int i = 0; i < _contents.length; i++) {
			if (_contents[i] != other._contents[i])
				return false;
		}
		return true;
	}

	/** Print this sequence in a debugging-friendly format. This method shows
	* the following:
	* <ul>
	* <li>the number of octets in the sequence</li>
	* <li>characters in a printable format enclosed in square brackets ('[',
	* ']')</li>
	* <li>all other octets as decimal numbers enclosed in parentheses ('(',
	* ')')</li>
	* <li>truncation indicator ("...") ifthe contents of the sequence are too
	* long to print</li>
	* </ul> */
	public String toString() {
	int max = _contents.length;
	if (max == 0)
		return "{}";

	String printForm = "{" + max + " bytes: ";
	if (max > 100)
		max = 100;

	for (int i = 0; i < max; i++) {
		char ascii = (char) _contents[i];
		if (0x20 <= ascii && ascii <= 0x7e) {
		printForm += "[" + ascii + "]";
		} else {
		short value = ((short) _contents[i]);
		if (value < 0)
			value += 256;
		printForm += "(" + value + ")";
		}
	}
	if (max < _contents.length)
		printForm += "..."; /* indicate truncation of long byte sequences */
	printForm += "}";
	return printForm;
	}
	} /* final class OctetSequence */
