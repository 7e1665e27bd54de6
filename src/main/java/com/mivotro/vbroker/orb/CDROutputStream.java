/*
 * Encodes CORBA data as big-endian CDR into a growable byte buffer, tracking a write position _pos
 * and an alignment base _base. Each primitive writer aligns relative to _base, then put emits the
 * bytes high-order first, and reserve grows the buffer when needed. Type codes, values and
 * repository ids share one indirection scheme: their positions are kept in maps, and a repeat
 * writes a -1 marker followed by a negative offset back to the first copy. Encapsulations nest by
 * saving and restoring _base, and their length is patched in once the content is written.
 * toByteArray and create_input_stream hand out a copy of everything written so far.
 */
package com.mivotro.vbroker.orb;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;

import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.BoxedValueHelper;

import com.mivotro.vbroker.typecode.RecursiveTypeCode;

/**
 * Big-endian CDR (GIOP 1.2) output. Alignment counts from the start of the stream, inside an
 * encapsulation from the start of the encapsulation. Values are written with a value tag and
 * one repository id, their state by the RMI value handler; values and repository ids written
 * before in this stream, and type codes that enclose the one being written, go as indirections.
 */
public class CDROutputStream extends com.mivotro.vbroker.CORBA.portable.OutputStream {
	/**
	 * Repository id under which a String value goes out as a boxed wide string.
	 */
	static final String WSTRING_VALUE_ID = "IDL:omg.org/CORBA/WStringValue:1.0";
	static final int VALUE_TAG = 0x7fffff02;

	private final org.omg.CORBA.ORB _orb;
	/**
	 * Current buffer, replaced by a larger copy whenever a write would pass its CHUNK_SIZE.
	 */
	private CDRBufferChunk _chunk;
	/**
	 * Absolute position of the next byte, which is also the length of the data written; only
	 * endEncapsulation moves it back, and it restores it.
	 */
	private int _pos;
	/**
	 * Start of the innermost open encapsulation, just after its length field; 0 outside any
	 * encapsulation, so alignment is then counted from the stream start.
	 */
	private int _base;
	/**
	 * Type codes being written right now, by identity, mapped to the position of their kind field;
	 * an entry lives only while its parameters are written.
	 */
	private final IdentityHashMap<TypeCode, Integer> _enclosing = new IdentityHashMap<TypeCode, Integer>();
	/**
	 * Values and repository ids already written, mapped to their positions; both maps are created
	 * together by the first non-null value.
	 */
	private IdentityHashMap<Object, Integer> _values;
	private HashMap<String, Integer> _repIds;
	private ValueHandler _valueHandler;

	public CDROutputStream(org.omg.CORBA.ORB orb) {
		_orb = orb;
		_chunk = new CDRBufferChunk(256);
	}

	/** Writes into the given buffer while the data fits in it. */
	public CDROutputStream(org.omg.CORBA.ORB orb, byte[] preallocated) {
		_orb = orb;
		_chunk = new PreallocatedBufferChunk(preallocated);
	}

	public org.omg.CORBA.ORB orb() {
		return _orb;
	}

	public int offset() {
		return _pos;
	}

	public byte[] toByteArray() {
		byte[] b = new byte[_pos];
		System.arraycopy(_chunk.data, 0, b, 0, _pos);
		return b;
	}

	public org.omg.CORBA.portable.InputStream create_input_stream() {
		return new CDRInputStream(_orb, toByteArray());
	}

	public boolean isAlternativeMappingOn() {
		return false;
	}

	/**
	 * Ensures room for n more bytes by copying the data into a chunk of at least double the size,
	 * so a preallocated buffer is left behind at that point. Example: 256-byte chunk, _pos 250, n
	 * 8 gives a new chunk of max(512, 258) = 512 bytes.
	 */
	private void reserve(int n) {
		if (_pos + n <= _chunk.CHUNK_SIZE)
			return;
		CDRBufferChunk larger = new CDRBufferChunk(Math.max(_chunk.CHUNK_SIZE * 2, _pos + n));
		System.arraycopy(_chunk.data, 0, larger.data, 0, _pos);
		_chunk = larger;
	}

	/**
	 * Pads with zero bytes until the offset from _base is a multiple of n. Example: n 4 and an
	 * offset of 5 gives pad (4 - 1) % 4 = 3, landing on 8; an offset of 8 gives (4 - 0) % 4 = 0.
	 */
	private void align(int n) {
		int pad = (n - (_pos - _base) % n) % n;
		reserve(pad);
		while (pad-- > 0)
			_chunk.data[_pos++] = 0;
	}

	/**
	 * Writes the low size bytes of value, most significant first, without aligning; put(0x0102, 2)
	 * writes 0x01 then 0x02.
	 */
	private void put(long value, int size) {
		reserve(size);
		for (int shift = (size - 1) * 8; shift >= 0; shift -= 8)
			_chunk.data[_pos++] = (byte) (value >> shift);
	}

	public void write_octet(byte value) {
		put(value, 1);
	}

	public void write_boolean(boolean value) {
		put(value ? 1 : 0, 1);
	}

	public void write_char(char value) {
		// Only the low 8 bits of the char are kept.
		put(value, 1);
	}

	/* GIOP 1.2: an octet count, then the UTF-16 code unit */
	public void write_wchar(char value) {
		// Neither the count octet nor the code unit is aligned.
		put(2, 1);
		put(value, 2);
	}

	public void write_short(short value) {
		align(2);
		put(value, 2);
	}

	public void write_ushort(short value) {
		// The unsigned writers reuse the signed encodings, since only the bit pattern goes on the
		// wire.
		write_short(value);
	}

	public void write_long(int value) {
		align(4);
		put(value, 4);
	}

	public void write_ulong(int value) {
		write_long(value);
	}

	public void write_longlong(long value) {
		align(8);
		put(value, 8);
	}

	public void write_ulonglong(long value) {
		write_longlong(value);
	}

	public void write_float(float value) {
		write_long(Float.floatToIntBits(value));
	}

	public void write_double(double value) {
		write_longlong(Double.doubleToLongBits(value));
	}

	public void write_string(String value) {
		// ISO-8859-1 octets; the length counts the terminating zero, so "ab" becomes length 3,
		// 'a', 'b', 0.
		byte[] b = value.getBytes(StandardCharsets.ISO_8859_1);
		write_long(b.length + 1);
		write_octet_array(b, 0, b.length);
		put(0, 1);
	}

	/* GIOP 1.2: the length in octets, then UTF-16 big-endian without terminator */
	public void write_wstring(String value) {
		// Length in octets, two per UTF-16 unit: "ab" writes 4, then 0x0061 and 0x0062, the units
		// unaligned.
		write_long(value.length() * 2);
		for (int i = 0; i < value.length(); i++)
			put(value.charAt(i), 2);
	}

	public void write_octet_array(byte[] value, int offset, int length) {
		// Raw copy with no alignment; the other array writers call the single writers instead, so
		// each element is aligned by itself.
		reserve(length);
		System.arraycopy(value, offset, _chunk.data, _pos, length);
		_pos += length;
	}

	public void write_boolean_array(boolean[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			write_boolean(value[i]);
	}

	public void write_char_array(char[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			write_char(value[i]);
	}

	public void write_wchar_array(char[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			write_wchar(value[i]);
	}

	public void write_short_array(short[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			write_short(value[i]);
	}

	public void write_ushort_array(short[] value, int offset, int length) {
		write_short_array(value, offset, length);
	}

	public void write_long_array(int[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			write_long(value[i]);
	}

	public void write_ulong_array(int[] value, int offset, int length) {
		write_long_array(value, offset, length);
	}

	public void write_longlong_array(long[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			write_longlong(value[i]);
	}

	public void write_ulonglong_array(long[] value, int offset, int length) {
		write_longlong_array(value, offset, length);
	}

	public void write_float_array(float[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			write_float(value[i]);
	}

	public void write_double_array(double[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			write_double(value[i]);
	}

	/* packed decimal digits of the unscaled value, then the sign half-octet (C or D) */
	public void write_fixed(BigDecimal value) {
		// Example: 123 has three digits, so with the sign it is "123C" and writes 0x12 0x3C; -12
		// has an even count, is padded to "012D" and writes 0x01 0x2D, keeping digits plus sign an
		// even number of half-octets.
		String digits = value.unscaledValue().abs().toString();
		if (digits.length() % 2 == 0)
			digits = "0" + digits;
		digits += value.signum() < 0 ? 'D' : 'C';
		for (int i = 0; i < digits.length(); i += 2)
			put(Character.digit(digits.charAt(i), 16) << 4 | Character.digit(digits.charAt(i + 1), 16), 1);
	}

	public void write_Principal(Principal value) {
		new OctetSequence(value.name()).write(this);
	}

	public void write_Object(org.omg.CORBA.Object value) {
		// IOR.of turns null into the nil reference and throws MARSHAL for a reference whose
		// delegate is not this ORB's.
		IOR.of(value).write(this);
	}

	public void write_abstract_interface(java.lang.Object value) {
		boolean isObject = value instanceof org.omg.CORBA.Object;
		// A true flag precedes an object reference, false a value; anything not an object
		// reference must be Serializable.
		write_boolean(isObject);
		if (isObject)
			write_Object((org.omg.CORBA.Object) value);
		else
			write_value((Serializable) value);
	}

	public void write_any(Any value) {
		// The type code goes first so the reader knows how to decode the value that follows.
		write_TypeCode(value.type());
		value.write_value(this);
	}

	public void write_TypeCode(TypeCode tc) {
		// A recursive placeholder is written as the type code it stands for, so it can match an
		// entry in _enclosing.
		if (tc instanceof RecursiveTypeCode)
			tc = ((RecursiveTypeCode) tc).target();
		// Aligning before the lookup makes a kind field and an indirection marker start at the
		// same place.
		align(4);
		Integer at = _enclosing.get(tc);
		if (at != null) {
			indirection(at);
			return;
		}
		int kind = tc.kind().value();
		write_long(kind);
		try {
			// Listed kinds with complex parameters go into an encapsulation below; any kind not
			// listed ends right after its kind field.
			switch (kind) {
			case TCKind._tk_string:
			case TCKind._tk_wstring:
				write_ulong(tc.length());
				return;
			case TCKind._tk_fixed:
				write_ushort(tc.fixed_digits());
				write_short(tc.fixed_scale());
				return;
			case TCKind._tk_sequence:
			case TCKind._tk_array:
			case TCKind._tk_objref: case TCKind._tk_struct: case TCKind._tk_union: case TCKind._tk_enum:
			case TCKind._tk_alias: case TCKind._tk_except: case TCKind._tk_value: case TCKind._tk_value_box:
			case TCKind._tk_native: case TCKind._tk_abstract_interface: case 33:
				break;
			default:
				return;
			}
			// Recorded at the kind field's position before the parameters, so a member that refers
			// back to this type code becomes an indirection; the finally block removes it, so a
			// later sibling use is written in full.
			_enclosing.put(tc, _pos - 4);
			int base = beginEncapsulation();
			// Sequences and arrays carry their element type and bound; the other complex kinds
			// carry an id and a name first.
			if (kind == TCKind._tk_sequence || kind == TCKind._tk_array) {
				write_TypeCode(tc.content_type());
				write_ulong(tc.length());
			} else {
				write_string(tc.id());
				write_string(tc.name());
				writeParameters(kind, tc);
			}
			endEncapsulation(base);
		} catch (UserException e) {
			// BadKind or Bounds thrown by the type code surface as MARSHAL.
			throw new MARSHAL("Bad type code: " + e);
		} finally {
			_enclosing.remove(tc);
		}
	}

	private void writeParameters(int kind, TypeCode tc) throws UserException {
		if (kind == TCKind._tk_objref || kind == TCKind._tk_native || kind == TCKind._tk_abstract_interface || kind == 33)
			return; // only the id and the name
		// Aliases and value boxes have no members, so member_count is not asked of them.
		int count = kind == TCKind._tk_alias || kind == TCKind._tk_value_box ? 0 : tc.member_count();
		switch (kind) {
		case TCKind._tk_alias:
		case TCKind._tk_value_box:
			write_TypeCode(tc.content_type());
			return;
		case TCKind._tk_struct:
		case TCKind._tk_except:
		case TCKind._tk_enum:
			write_ulong(count);
			for (int i = 0; i < count; i++) {
				write_string(tc.member_name(i));
				if (kind != TCKind._tk_enum)
					write_TypeCode(tc.member_type(i));
			}
			return;
		case TCKind._tk_union:
			TypeCode discriminator = tc.discriminator_type();
			write_TypeCode(discriminator);
			write_long(tc.default_index());
			write_ulong(count);
			for (int i = 0; i < count; i++) {
				// The default member gets the zero value of the discriminator type in place of a
				// label.
				if (i == tc.default_index())
					AnyImpl.writeZero(discriminator, this);
				else
					tc.member_label(i).write_value(this);
				write_string(tc.member_name(i));
				write_TypeCode(tc.member_type(i));
			}
			return;
		case TCKind._tk_value:
			write_short(tc.type_modifier());
			TypeCode base = tc.concrete_base_type();
			// A value without a concrete base gets the tk_null type code.
			write_TypeCode(base != null ? base : com.mivotro.vbroker.typecode.TypeCode.get_primitive_tc(TCKind._tk_null));
			write_ulong(count);
			for (int i = 0; i < count; i++) {
				write_string(tc.member_name(i));
				write_TypeCode(tc.member_type(i));
				write_short(tc.member_visibility(i));
			}
		}
	}

	/* a length to fill in later, then the byte order; returns the enclosing alignment base */
	private int beginEncapsulation() {
		// Placeholder length, patched by endEncapsulation.
		write_long(0);
		int enclosing = _base;
		// From here alignment counts from just after the length, where the byte-order octet sits.
		_base = _pos;
		write_boolean(false);
		return enclosing;
	}

	private void endEncapsulation(int enclosing) {
		// The length covers the byte-order octet and the content. Example: _base 20 and _pos 31
		// give length 11, written at 16, then _pos returns to 31.
		int length = _pos - _base, end = _pos;
		_pos = _base - 4;
		put(length, 4);
		_pos = end;
		_base = enclosing;
	}

	/* 0xffffffff, then the offset from the offset's own position back to the target */
	private void indirection(int target) {
		// After the marker the position is 4-aligned, so the offset is measured from where it is
		// written: a target at 100 with the offset at 144 writes -44.
		write_long(-1);
		write_long(target - _pos);
	}

	public void write_value(Serializable value) {
		writeValue(value, null);
	}

	public void write_value(Serializable value, Class clz) {
		writeValue(value, null);
	}

	public void write_value(Serializable value, String repositoryId) {
		writeValue(value, null);
	}

	public void write_value(Serializable value, BoxedValueHelper helper) {
		writeValue(value, helper);
	}

	private ValueHandler valueHandler() {
		if (_valueHandler == null)
			_valueHandler = javax.rmi.CORBA.Util.createValueHandler();
		return _valueHandler;
	}

	private void writeValue(Serializable value, BoxedValueHelper helper) {
		// A null value is a zero tag.
		if (value == null) {
			write_long(0);
			return;
		}
		if (_values == null) {
			_values = new IdentityHashMap<Object, Integer>();
			_repIds = new HashMap<String, Integer>();
		}
		Integer at = _values.get(value);
		Serializable replaced = value;
		// Only values with no earlier entry, no boxed helper and not a String go through
		// writeReplace; a replacement written before is then found by identity too.
		if (at == null && helper == null && !(value instanceof String)) {
			replaced = valueHandler().writeReplace(value);
			at = _values.get(replaced);
		}
		if (at != null) {
			indirection(at);
			return;
		}
		// Aligning first makes the recorded position that of the value tag.
		align(4);
		// known before the state is written, so that a cycle back to it becomes an indirection
		_values.put(value, _pos);
		// Both the original and its replacement map to this tag, so a later write of either one is
		// an indirection.
		_values.put(replaced, _pos);
		write_long(VALUE_TAG);
		if (helper != null) {
			writeRepositoryId(helper.get_id());
			helper.write_value(this, replaced);
		} else if (replaced instanceof String) {
			writeRepositoryId(WSTRING_VALUE_ID);
			write_wstring((String) replaced);
		} else {
			writeRepositoryId(valueHandler().getRMIRepositoryID(replaced.getClass()));
			valueHandler().writeValue(this, replaced);
		}
	}

	private void writeRepositoryId(String id) {
		// Ids compare by equality, so the same id text from any value is written once and then
		// referenced.
		Integer at = _repIds.get(id);
		if (at != null) {
			indirection(at);
			return;
		}
		// Recorded after aligning, so the position is that of the string's length field.
		align(4);
		_repIds.put(id, _pos);
		write_string(id);
	}
}
