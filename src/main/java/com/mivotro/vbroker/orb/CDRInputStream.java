/*
 * Decodes CDR data held in one byte array and reads every multi-byte number most significant byte
 * first. It tracks the read position and an alignment base that moves to the start of each type
 * code encapsulation. Primitive reads go through align and get, which raise MARSHAL past the end
 * of the data. Type codes, values and repository ids are each recorded in their own table under
 * the offset where they began, so a later -1 marker followed by a relative offset resolves to the
 * earlier item. Values other than wide strings are built by the value handler or a boxed value
 * helper, which read their state back through this stream.
 */
package com.mivotro.vbroker.orb;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.ObjectImpl;

import com.mivotro.vbroker.typecode.BoundContentTypeCode;
import com.mivotro.vbroker.typecode.BoundTypeCode;
import com.mivotro.vbroker.typecode.FixedTypeCode;
import com.mivotro.vbroker.typecode.NamedContainerTypeCode;
import com.mivotro.vbroker.typecode.NamedContentTypeCode;
import com.mivotro.vbroker.typecode.NamedTypeCode;
import com.mivotro.vbroker.typecode.RecursiveTypeCode;
import com.mivotro.vbroker.typecode.UnionTypeCode;
import com.mivotro.vbroker.typecode.ValueTypeCode;
import com.mivotro.vbroker.util.IntMap;

/**
 * Reads what CDROutputStream writes, from a byte array; offsets count from its start.
 * Values read are kept by the offset of their value tag (getNestedIndirectionTable()), so
 * that indirections to them resolve; the value handler puts a value there before its state.
 */
public class CDRInputStream extends com.mivotro.vbroker.CORBA.portable.InputStream {
	/**
	 * Given to objects built from the data, such as references, Anys and union labels; it may be
	 * null.
	 */
	private final org.omg.CORBA.ORB _orb;
	/**
	 * Holds the bytes; its dataEndOffset bounds every read.
	 */
	private final CDRBufferChunk _chunk;
	private int _pos;
	/**
	 * The offset that alignment counts from: 0 for the stream as a whole, and the encapsulation
	 * start while type code parameters are read.
	 */
	private int _base;
	/**
	 * Type codes keyed by the offset of their kind, for -1 indirections.
	 */
	private final IntMap _typeCodes = new IntMap();
	private final IntMap _values = new IntMap();
	/**
	 * Repository id strings keyed by the offset of their length, for indirections.
	 */
	private final IntMap _repIds = new IntMap();
	/**
	 * Created on the first value read and reused afterwards.
	 */
	private ValueHandler _valueHandler;

	public CDRInputStream(org.omg.CORBA.ORB orb, byte[] data) {
		_orb = orb;
		_chunk = new PreallocatedBufferChunk(data);
	}

	public org.omg.CORBA.ORB orb() {
		return _orb;
	}

	public int offset() {
		return _pos;
	}

	public IntMap getNestedIndirectionTable() {
		// Exposed so that the value handler can record a value under its tag offset before its
		// state is read.
		return _values;
	}

	public boolean isAlternativeMappingOn() {
		return false;
	}

	private void need(int n) {
		// Raises MARSHAL for a negative count, or for one that runs past the data end, before any
		// byte is taken.
		if (n < 0 || _pos + n > _chunk.dataEndOffset)
			throw new MARSHAL("Read past the end of the data at offset " + _pos);
	}

	private void align(int n) {
		// Skips padding so the next read starts at a multiple of n from _base: with _base 0 and
		// _pos 5, align(4) moves to 8, and a position that is already aligned does not move.
		_pos += (n - (_pos - _base) % n) % n;
	}

	private long get(int size) {
		// Assembles size bytes, most significant first, so bytes 01 02 give 258.
		need(size);
		long value = 0;
		for (int i = 0; i < size; i++)
			value = value << 8 | _chunk.data[_pos++] & 0xff;
		return value;
	}

	public byte read_octet() {
		return (byte) get(1);
	}

	public boolean read_boolean() {
		return get(1) != 0;
	}

	public char read_char() {
		return (char) get(1);
	}

	public char read_wchar() {
		// A wide char is a length octet followed by that many bytes read big-endian: 02 00 41
		// gives 'A', and a length of 0 gives char 0.
		return (char) get((int) get(1));
	}

	public short read_short() {
		align(2);
		return (short) get(2);
	}

	public short read_ushort() {
		// Unsigned reads return the same bits as the signed ones; callers handle the sign.
		return read_short();
	}

	public int read_long() {
		align(4);
		return (int) get(4);
	}

	public int read_ulong() {
		return read_long();
	}

	public long read_longlong() {
		align(8);
		return get(8);
	}

	public long read_ulonglong() {
		return read_longlong();
	}

	public float read_float() {
		return Float.intBitsToFloat(read_long());
	}

	public double read_double() {
		return Double.longBitsToDouble(read_longlong());
	}

	public String read_string() {
		// The length counts the closing NUL, which is dropped from the text but still skipped in
		// the stream; a length of 0 gives an empty string, and bytes map one to one to chars.
		int length = read_long();
		need(length);
		String s = new String(_chunk.data, _pos, length > 0 ? length - 1 : 0, StandardCharsets.ISO_8859_1);
		_pos += length;
		return s;
	}

	public String read_wstring() {
		// Here the length counts bytes, two per UTF-16 unit, with no terminator.
		int length = read_long();
		need(length);
		String s = new String(_chunk.data, _pos, length, StandardCharsets.UTF_16BE);
		_pos += length;
		return s;
	}

	public void read_octet_array(byte[] value, int offset, int length) {
		// Octets are copied in one block; the other arrays read one element at a time, so each
		// element is aligned and bounds-checked.
		need(length);
		System.arraycopy(_chunk.data, _pos, value, offset, length);
		_pos += length;
	}

	public void read_boolean_array(boolean[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			value[i] = read_boolean();
	}

	public void read_char_array(char[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			value[i] = read_char();
	}

	public void read_wchar_array(char[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			value[i] = read_wchar();
	}

	public void read_short_array(short[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			value[i] = read_short();
	}

	public void read_ushort_array(short[] value, int offset, int length) {
		read_short_array(value, offset, length);
	}

	public void read_long_array(int[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			value[i] = read_long();
	}

	public void read_ulong_array(int[] value, int offset, int length) {
		read_long_array(value, offset, length);
	}

	public void read_longlong_array(long[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			value[i] = read_longlong();
	}

	public void read_ulonglong_array(long[] value, int offset, int length) {
		read_longlong_array(value, offset, length);
	}

	public void read_float_array(float[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			value[i] = read_float();
	}

	public void read_double_array(double[] value, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			value[i] = read_double();
	}

	/** The unscaled value: the digits up to the sign half-octet; the type code gives the scale. */
	public BigDecimal read_fixed() {
		// Each octet holds two digits, high half first, and a low half above 9 ends the number and
		// gives its sign, 0xd meaning negative: 12 3c gives 123, 12 3d gives -123, and 01 2c gives
		// 12.
		StringBuilder digits = new StringBuilder();
		while (true) {
			int b = read_octet() & 0xff;
			digits.append((char) ('0' + (b >> 4)));
			if ((b & 0xf) > 9) {
				BigDecimal value = new BigDecimal(digits.toString());
				return (b & 0xf) == 0xd ? value.negate() : value;
			}
			digits.append((char) ('0' + (b & 0xf)));
		}
	}

	public Principal read_Principal() {
		return new PrincipalImpl(new OctetSequence(this).toBytes());
	}

	public org.omg.CORBA.Object read_Object() {
		return IOR.read(this).toObject(_orb);
	}

	/** A reference as an instance of the given stub class, sharing the reference's delegate. */
	public org.omg.CORBA.Object read_Object(Class clz) {
		org.omg.CORBA.Object obj = read_Object();
		// A null reference, an object already of the class, or a class that is not a stub comes
		// back unchanged.
		if (obj == null || clz.isInstance(obj) || !ObjectImpl.class.isAssignableFrom(clz))
			return obj;
		try {
			// The stub class needs a no-argument constructor; any failure here becomes MARSHAL.
			ObjectImpl stub = (ObjectImpl) clz.getDeclaredConstructor().newInstance();
			stub._set_delegate(((ObjectImpl) obj)._get_delegate());
			return stub;
		} catch (Exception e) {
			throw new MARSHAL("Cannot make a " + clz.getName() + ": " + e);
		}
	}

	public java.lang.Object read_abstract_interface() {
		// A leading boolean chooses the form: true for an object reference, false for a value.
		return read_boolean() ? (java.lang.Object) read_Object() : read_value();
	}

	public java.lang.Object read_abstract_interface(Class clz) {
		return read_boolean() ? (java.lang.Object) read_Object(clz) : read_value(clz);
	}

	public Any read_any() {
		AnyImpl any = new AnyImpl(_orb);
		// The type code comes before the value it describes.
		any.read_value(this, read_TypeCode());
		return any;
	}

	public TypeCode read_TypeCode() {
		align(4);
		// at is the offset of the kind, the key used by indirections and by the placeholders that
		// readParameters registers.
		int at = _pos;
		int kind = read_long();
		// Kind -1 means the type code appeared earlier, and the offset that follows points back to
		// it.
		if (kind == -1)
			return (TypeCode) indirection(_typeCodes);
		TypeCode tc;
		switch (kind) {
		case TCKind._tk_string:
		case TCKind._tk_wstring:
			tc = new BoundTypeCode(kind, read_ulong());
			break;
		case TCKind._tk_fixed:
			tc = new FixedTypeCode(kind, read_ushort(), read_short());
			break;
		case TCKind._tk_sequence:
		case TCKind._tk_array:
		case TCKind._tk_objref: case TCKind._tk_struct: case TCKind._tk_union: case TCKind._tk_enum:
		case TCKind._tk_alias: case TCKind._tk_except: case TCKind._tk_value: case TCKind._tk_value_box:
		case TCKind._tk_native: case TCKind._tk_abstract_interface: case 33:
			// These kinds carry their parameters in an encapsulation: a length, a byte-order
			// octet, then the parameters, aligned from the encapsulation's own start.
			int length = read_long();
			need(length);
			// The position after the encapsulation comes from its length, so the next read starts
			// there whatever readParameters consumed; the finally block restores the outer base
			// even when parsing fails.
			int enclosing = _base, end = _pos + length;
			_base = _pos;
			read_boolean();
			try {
				tc = readParameters(kind, at);
			} finally {
				_base = enclosing;
				_pos = end;
			}
			break;
		default:
			try {
				// The remaining kinds have no parameters, and a kind with no primitive type code
				// raises MARSHAL.
				tc = com.mivotro.vbroker.typecode.TypeCode.get_primitive_tc(kind);
			} catch (org.omg.CORBA.BAD_PARAM e) {
				throw new MARSHAL("Bad type code kind " + kind);
			}
		}
		// Replaces any placeholder that readParameters put under at with the finished type code.
		_typeCodes.put(at, tc);
		return tc;
	}

	private TypeCode readParameters(int kind, int at) {
		// Sequences and arrays give the element type before the bound.
		if (kind == TCKind._tk_sequence || kind == TCKind._tk_array) {
			TypeCode content = read_TypeCode();
			return new BoundContentTypeCode(kind, read_ulong(), content);
		}
		// Every other kind with parameters starts with a repository id and a name.
		String id = read_string(), name = read_string();
		switch (kind) {
		case TCKind._tk_alias:
		case TCKind._tk_value_box:
			return new NamedContentTypeCode(kind, id, name, read_TypeCode());
		case TCKind._tk_enum:
			String[] names = new String[read_ulong()];
			for (int i = 0; i < names.length; i++)
				names[i] = read_string();
			return new NamedContainerTypeCode(kind, id, name, names);
		case TCKind._tk_struct:
		case TCKind._tk_except:
			// members that point back to this type find the placeholder, resolved when it is built
			_typeCodes.put(at, new RecursiveTypeCode(id));
			// Each member is a name followed by its type code.
			StructMember[] members = new StructMember[read_ulong()];
			for (int i = 0; i < members.length; i++)
				members[i] = new StructMember(read_string(), read_TypeCode(), null);
			return new NamedContainerTypeCode(kind, id, name, members);
		case TCKind._tk_union:
			// Union members may refer back to the union, so a placeholder goes in first, as it
			// does for structs.
			_typeCodes.put(at, new RecursiveTypeCode(id));
			TypeCode discriminator = read_TypeCode();
			int defaultIndex = read_long();
			UnionMember[] cases = new UnionMember[read_ulong()];
			for (int i = 0; i < cases.length; i++) {
				AnyImpl label = new AnyImpl(_orb);
				// Each label is encoded as a value of the discriminator type; the default member's
				// label is read the same way, then replaced by octet 0.
				label.read_value(this, discriminator);
				if (i == defaultIndex)
					label.insert_octet((byte) 0);
				cases[i] = new UnionMember(read_string(), label, read_TypeCode(), null);
			}
			return new UnionTypeCode(kind, id, name, discriminator, cases);
		case TCKind._tk_value:
			_typeCodes.put(at, new RecursiveTypeCode(id));
			// A value type gives its modifier, its base type code, then for each member a name, a
			// type and a visibility short.
			short modifier = read_short();
			TypeCode base = read_TypeCode();
			ValueMember[] fields = new ValueMember[read_ulong()];
			for (int i = 0; i < fields.length; i++)
				fields[i] = new ValueMember(read_string(), "", "", "", read_TypeCode(), null, read_short());
			// A base of tk_null means no concrete base and is stored as null.
			return new ValueTypeCode(kind, id, name, modifier, base.kind().value() == TCKind._tk_null ? null : base,
					fields);
		default:
			// The other kinds in the list above, object references among them, carry only an id
			// and a name.
			return new NamedTypeCode(kind, id, name);
		}
	}

	/* the offset read next counts from its own position */
	private java.lang.Object indirection(IntMap table) {
		// The offset counts from where it is stored, so at 100 a value of -40 points to the item
		// at 60; if nothing is recorded there, MARSHAL is raised.
		int at = _pos;
		java.lang.Object target = table.get(at + read_long());
		if (target == null)
			throw new MARSHAL("Bad indirection at offset " + at);
		return target;
	}

	public Serializable read_value() {
		return readValue(null, null, null);
	}

	public Serializable read_value(Class clz) {
		return readValue(clz, null, null);
	}

	public Serializable read_value(String repositoryId) {
		return readValue(null, repositoryId, null);
	}

	public Serializable read_value(BoxedValueHelper helper) {
		return readValue(null, null, helper);
	}

	private ValueHandler valueHandler() {
		if (_valueHandler == null)
			_valueHandler = javax.rmi.CORBA.Util.createValueHandler();
		return _valueHandler;
	}

	private Serializable readValue(Class clz, String repId, BoxedValueHelper helper) {
		align(4);
		// at is the tag's offset; the value is recorded under it for later indirections, and it is
		// passed to the value handler.
		int at = _pos;
		int tag = read_long();
		// Tag 0 is a null value, and -1 is an indirection to a value read before.
		if (tag == 0)
			return null;
		if (tag == -1)
			return (Serializable) indirection(_values);
		// Value tags start at 0x7fffff00. Bit 0 flags a codebase, and bits 1 and 2 give the
		// repository id form: 2 for one id, 6 for a list whose first id is used, 0 for none, in
		// which case the caller's id stays.
		if (tag < 0x7fffff00)
			throw new MARSHAL("Bad value tag " + Integer.toHexString(tag) + " at offset " + at);
		// The codebase is read like a repository id, to step past it, and then dropped.
		if ((tag & 1) != 0)
			readRepositoryId(); // codebase URL
		if ((tag & 6) == 6) {
			int n = read_long();
			for (int i = 0; i < n; i++) {
				String id = readRepositoryId();
				if (i == 0)
					repId = id;
			}
		} else if ((tag & 6) == 2)
			repId = readRepositoryId();
		Serializable value;
		// A boxed value helper reads the value itself, and a wide string box is read directly.
		if (helper != null)
			value = helper.read_value(this);
		else if (CDROutputStream.WSTRING_VALUE_ID.equals(repId))
			value = read_wstring();
		else {
			// For RMI ids the class name lies between "RMI:" and the next colon, so "RMI:p.Foo:X"
			// loads p.Foo without initialising it. If that class is missing, the class the caller
			// passed is used instead, and with no class at all MARSHAL follows.
			if (repId != null && repId.startsWith("RMI:")) {
				try {
					clz = Class.forName(repId.substring(4, repId.indexOf(':', 4)), false, getClassLoader());
				} catch (ClassNotFoundException e) {
					if (clz == null)
						throw new MARSHAL("No class for repository id " + repId);
				}
			}
			if (clz == null)
				throw new MARSHAL("Cannot read a value of repository id " + repId);
			// The handler gets the tag offset so it can register the value before reading its
			// state.
			value = valueHandler().readValue(this, at, clz, repId, null);
		}
		// Recorded again after reading, which also covers values from helpers and wide strings.
		_values.put(at, value);
		return value;
	}

	private String readRepositoryId() {
		// A repository id is either a string or -1 followed by an offset to one read earlier; the
		// long is peeked, and if it is not -1 the position is rewound so the string is read whole.
		align(4);
		int at = _pos;
		if (read_long() == -1)
			return (String) indirection(_repIds);
		_pos = at;
		String id = read_string();
		// Recorded under the offset of its length so that later indirections find it.
		_repIds.put(at, id);
		return id;
	}
}
