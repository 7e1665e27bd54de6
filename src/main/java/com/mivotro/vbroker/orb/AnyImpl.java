/*
 * Keeps the value of a CORBA Any in one of two forms, chosen by the kind under its aliases: object
 * references, values, value boxes and abstract interfaces as a Java object in _held, and every
 * other kind as its encoding in _value. The static copy method does most of the work. It walks a
 * type code and moves one value from an input stream to an output stream, so read_value,
 * write_value and equal all pass through it. The typed insert methods set a primitive type code
 * and write into a fresh stream, and the extract methods check the kind and read that stream back.
 * A held kind written as bytes through create_output_stream stays encoded until held() decodes it.
 */
package com.mivotro.vbroker.orb;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

import com.mivotro.vbroker.typecode.FixedTypeCode;
import com.mivotro.vbroker.typecode.ValueTypeCode;
import com.mivotro.vbroker.util.TypeDescriptor;

/**
 * An Any holds its value CDR-encoded in a stream of its own, except object references, values
 * and abstract interfaces, which it holds as objects. Values move in and out of streams by
 * their type code.
 */
public class AnyImpl extends Any {
	/**
	 * Given to the streams this Any creates; the encoding for equal and the scratch discriminator
	 * in copy use no ORB.
	 */
	private final org.omg.CORBA.ORB _orb;
	/**
	 * An Any that was never filled has type tk_null, for which write_value writes nothing.
	 */
	private TypeCode _type = primitive(TCKind._tk_null);
	/**
	 * The encoded value for non-held kinds; it is also set when a caller writes a held kind
	 * through create_output_stream, until held() decodes it.
	 */
	private CDROutputStream _value;
	/**
	 * The object for held kinds, null otherwise.
	 */
	private java.lang.Object _held;
	/**
	 * The Streamable last inserted, kept only until another insert or read replaces the contents.
	 */
	private Streamable _streamable;

	public AnyImpl(org.omg.CORBA.ORB orb) {
		_orb = orb;
	}

	private static TypeCode primitive(int kind) {
		return com.mivotro.vbroker.typecode.TypeCode.get_primitive_tc(kind);
	}

	/** The kind under any aliases. */
	static int kind(TypeCode tc) {
		// An alias of an alias of long gives tk_long; a type code that cannot answer kind or
		// content_type raises BadKind, which becomes BAD_TYPECODE.
		try {
			while (tc.kind().value() == TCKind._tk_alias)
				tc = tc.content_type();
			return tc.kind().value();
		} catch (UserException e) {
			throw new BAD_TYPECODE(e.toString());
		}
	}

	/**
	 * These four kinds are kept as objects rather than bytes.
	 */
	private static boolean isHeld(int kind) {
		return kind == TCKind._tk_objref || kind == TCKind._tk_value || kind == TCKind._tk_value_box
				|| kind == TCKind._tk_abstract_interface;
	}

	public TypeCode type() {
		return _type;
	}

	public void type(TypeCode tc) {
		_type = tc;
	}

	public boolean equal(Any other) {
		// Only the other Any's type and write_value are used, so it may be any Any implementation;
		// both values are compared byte for byte after encoding.
		return _type.equal(other.type()) && Arrays.equals(encode(this), encode(other));
	}

	private static byte[] encode(Any any) {
		// Writes the value alone, without its type code, into a stream with no ORB and returns
		// those bytes.
		CDROutputStream out = new CDROutputStream(null);
		any.write_value(out);
		return out.toByteArray();
	}

	public void read_value(InputStream in, TypeCode tc) {
		// Every form is cleared first so no object, stream or Streamable from earlier contents
		// survives; tc is kept as given, aliases included, because copy resolves them.
		_type = tc;
		_value = null;
		_held = null;
		_streamable = null;
		switch (kind(tc)) {
		case TCKind._tk_objref:
			_held = in.read_Object();
			break;
		case TCKind._tk_value:
		case TCKind._tk_value_box:
			_held = ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
			break;
		case TCKind._tk_abstract_interface:
			_held = ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface();
			break;
		default:
			_value = new CDROutputStream(_orb);
			copy(tc, in, _value);
		}
	}

	public void write_value(OutputStream out) {
		int kind = kind(_type);
		// Non-held kinds replay the stored encoding into out; with none stored, as for a fresh
		// tk_null Any, nothing is written.
		if (!isHeld(kind)) {
			if (_value != null)
				copy(_type, _value.create_input_stream(), out);
			return;
		}
		// held() first decodes a held value that was written as bytes through
		// create_output_stream.
		java.lang.Object held = held(kind);
		if (kind == TCKind._tk_objref)
			out.write_Object((org.omg.CORBA.Object) held);
		else if (kind == TCKind._tk_abstract_interface)
			((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(held);
		else
			((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) held);
	}

	public OutputStream create_output_stream() {
		// Only the storage is reset and the type code stays, so callers set it themselves, as
		// insert and insert_Streamable do.
		_held = null;
		_streamable = null;
		return _value = new CDROutputStream(_orb);
	}

	public InputStream create_input_stream() {
		// With a stored encoding of a non-held kind it is read directly; otherwise the value, held
		// or empty, is encoded into a fresh stream and that stream is read.
		if (_value != null && !isHeld(kind(_type)))
			return _value.create_input_stream();
		CDROutputStream out = new CDROutputStream(_orb);
		write_value(out);
		return out.create_input_stream();
	}

	/** Copies one value of type tc from in to out. */
	static void copy(TypeCode tc, InputStream in, OutputStream out) {
		try {
			// Each case reads with the call that matches the kind and writes with the same kind of
			// call, so the output follows its own stream's alignment; a UserException from the
			// type code becomes MARSHAL.
			int kind = tc.kind().value();
			switch (kind) {
			case TCKind._tk_null:
			case TCKind._tk_void:
				return;
			case TCKind._tk_short:
			case TCKind._tk_ushort:
				out.write_short(in.read_short());
				return;
			case TCKind._tk_long:
			case TCKind._tk_ulong:
			// An enum travels as its ordinal in a long.
			case TCKind._tk_enum:
				out.write_long(in.read_long());
				return;
			case TCKind._tk_longlong:
			case TCKind._tk_ulonglong:
				out.write_longlong(in.read_longlong());
				return;
			case TCKind._tk_float:
				out.write_float(in.read_float());
				return;
			case TCKind._tk_double:
				out.write_double(in.read_double());
				return;
			case TCKind._tk_boolean:
				out.write_boolean(in.read_boolean());
				return;
			case TCKind._tk_char:
				out.write_char(in.read_char());
				return;
			case TCKind._tk_wchar:
				out.write_wchar(in.read_wchar());
				return;
			case TCKind._tk_octet:
				out.write_octet(in.read_octet());
				return;
			case TCKind._tk_any:
				out.write_any(in.read_any());
				return;
			case TCKind._tk_TypeCode:
				out.write_TypeCode(in.read_TypeCode());
				return;
			case TCKind._tk_Principal:
				out.write_Principal(in.read_Principal());
				return;
			case TCKind._tk_objref:
				out.write_Object(in.read_Object());
				return;
			case TCKind._tk_string:
				out.write_string(in.read_string());
				return;
			case TCKind._tk_wstring:
				out.write_wstring(in.read_wstring());
				return;
			case TCKind._tk_fixed:
				out.write_fixed(in.read_fixed());
				return;
			case TCKind._tk_alias:
				copy(tc.content_type(), in, out);
				return;
			case TCKind._tk_sequence:
			case TCKind._tk_array:
				// Arrays take their count from the type code and sequences from the stream, and
				// only sequences write the count back: a sequence of 3 shorts copies 3, then three
				// shorts.
				int n = kind == TCKind._tk_array ? tc.length() : in.read_ulong();
				if (kind == TCKind._tk_sequence)
					out.write_ulong(n);
				TypeCode element = tc.content_type();
				// Octet elements move as one block rather than one copy call per byte.
				if (kind(element) == TCKind._tk_octet) {
					byte[] octets = new byte[n];
					in.read_octet_array(octets, 0, n);
					out.write_octet_array(octets, 0, n);
				} else
					for (int i = 0; i < n; i++)
						copy(element, in, out);
				return;
			case TCKind._tk_except:
				// An exception starts with its repository id string, then falls through to copy
				// its members the way a struct does.
				out.write_string(in.read_string());
			case TCKind._tk_struct:
				for (int i = 0; i < tc.member_count(); i++)
					copy(tc.member_type(i), in, out);
				return;
			case TCKind._tk_union:
				// The discriminator is read into a scratch Any and written out at once. Its
				// encoding is then compared with each label's encoding to pick the member: a long
				// discriminator 2 with labels 1 and 2 selects member 1. The default member is
				// skipped in matching and is used only when no label matches, so with no default
				// (index -1) and no match, no member is copied.
				AnyImpl discriminator = new AnyImpl(null);
				discriminator.read_value(in, tc.discriminator_type());
				discriminator.write_value(out);
				int selected = tc.default_index();
				byte[] value = encode(discriminator);
				for (int i = 0; i < tc.member_count(); i++)
					if (i != tc.default_index() && Arrays.equals(value, encode(tc.member_label(i))))
						selected = i;
				if (selected >= 0)
					copy(tc.member_type(selected), in, out);
				return;
			case TCKind._tk_value:
			case TCKind._tk_value_box:
				((org.omg.CORBA_2_3.portable.OutputStream) out)
						.write_value(((org.omg.CORBA_2_3.portable.InputStream) in).read_value());
				return;
			case TCKind._tk_abstract_interface:
				((org.omg.CORBA_2_3.portable.OutputStream) out)
						.write_abstract_interface(((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface());
				return;
			default:
				throw new MARSHAL("Cannot marshal a value of type code kind " + kind);
			}
		} catch (UserException e) {
			throw new MARSHAL(e.toString());
		}
	}

	/** The zero of a union discriminator type: the label written for the default member. */
	static void writeZero(TypeCode discriminator, OutputStream out) {
		// Reading from eight zero bytes yields the zero of any discriminator kind up to a
		// longlong: 0, false, a NUL char or the first enumerator.
		copy(discriminator, new CDRInputStream(null, new byte[8]), out);
	}

	private OutputStream insert(int kind) {
		// Replaces the type with the primitive one for kind and returns a fresh stream, which
		// drops any held object or Streamable.
		_type = primitive(kind);
		return create_output_stream();
	}

	private InputStream extract(int kind) {
		// The kind is compared under aliases, so an alias of long still answers extract_long; a
		// held object, or an Any never written, raises BAD_OPERATION.
		if (kind(_type) != kind || _value == null)
			throw new BAD_OPERATION("The any does not hold a value of kind " + kind);
		return _value.create_input_stream();
	}

	private java.lang.Object held(int kind) {
		int actual = kind(_type);
		// A value box also answers extraction as a value.
		if (actual != kind && !(kind == TCKind._tk_value && actual == TCKind._tk_value_box))
			throw new BAD_OPERATION("The any does not hold a value of kind " + kind);
		if (_value != null) { // written through create_output_stream()
			// read_value clears _streamable, so it is saved and put back; after decoding, _value
			// is null and later calls return _held directly.
			Streamable inserted = _streamable;
			read_value(_value.create_input_stream(), _type);
			_streamable = inserted;
		}
		return _held;
	}

	private void hold(TypeCode tc, java.lang.Object value) {
		// Held contents replace any stored encoding and any Streamable.
		_type = tc;
		_value = null;
		_held = value;
		_streamable = null;
	}

	public short extract_short() {
		return extract(TCKind._tk_short).read_short();
	}

	public void insert_short(short value) {
		insert(TCKind._tk_short).write_short(value);
	}

	public int extract_long() {
		return extract(TCKind._tk_long).read_long();
	}

	public void insert_long(int value) {
		insert(TCKind._tk_long).write_long(value);
	}

	public long extract_longlong() {
		return extract(TCKind._tk_longlong).read_longlong();
	}

	public void insert_longlong(long value) {
		insert(TCKind._tk_longlong).write_longlong(value);
	}

	public short extract_ushort() {
		return extract(TCKind._tk_ushort).read_ushort();
	}

	public void insert_ushort(short value) {
		insert(TCKind._tk_ushort).write_ushort(value);
	}

	public int extract_ulong() {
		return extract(TCKind._tk_ulong).read_ulong();
	}

	public void insert_ulong(int value) {
		insert(TCKind._tk_ulong).write_ulong(value);
	}

	public long extract_ulonglong() {
		return extract(TCKind._tk_ulonglong).read_ulonglong();
	}

	public void insert_ulonglong(long value) {
		insert(TCKind._tk_ulonglong).write_ulonglong(value);
	}

	public float extract_float() {
		return extract(TCKind._tk_float).read_float();
	}

	public void insert_float(float value) {
		insert(TCKind._tk_float).write_float(value);
	}

	public double extract_double() {
		return extract(TCKind._tk_double).read_double();
	}

	public void insert_double(double value) {
		insert(TCKind._tk_double).write_double(value);
	}

	public boolean extract_boolean() {
		return extract(TCKind._tk_boolean).read_boolean();
	}

	public void insert_boolean(boolean value) {
		insert(TCKind._tk_boolean).write_boolean(value);
	}

	public char extract_char() {
		return extract(TCKind._tk_char).read_char();
	}

	public void insert_char(char value) {
		insert(TCKind._tk_char).write_char(value);
	}

	public char extract_wchar() {
		return extract(TCKind._tk_wchar).read_wchar();
	}

	public void insert_wchar(char value) {
		insert(TCKind._tk_wchar).write_wchar(value);
	}

	public byte extract_octet() {
		return extract(TCKind._tk_octet).read_octet();
	}

	public void insert_octet(byte value) {
		insert(TCKind._tk_octet).write_octet(value);
	}

	public Any extract_any() {
		return extract(TCKind._tk_any).read_any();
	}

	public void insert_any(Any value) {
		insert(TCKind._tk_any).write_any(value);
	}

	public String extract_string() {
		return extract(TCKind._tk_string).read_string();
	}

	public void insert_string(String value) {
		insert(TCKind._tk_string).write_string(value);
	}

	public String extract_wstring() {
		return extract(TCKind._tk_wstring).read_wstring();
	}

	public void insert_wstring(String value) {
		insert(TCKind._tk_wstring).write_wstring(value);
	}

	public TypeCode extract_TypeCode() {
		return extract(TCKind._tk_TypeCode).read_TypeCode();
	}

	public void insert_TypeCode(TypeCode value) {
		insert(TCKind._tk_TypeCode).write_TypeCode(value);
	}

	public Principal extract_Principal() {
		return extract(TCKind._tk_Principal).read_Principal();
	}

	public void insert_Principal(Principal value) {
		insert(TCKind._tk_Principal).write_Principal(value);
	}

	public BigDecimal extract_fixed() {
		InputStream in = extract(TCKind._tk_fixed);
		try {
			// The stream holds only the digits, so the scale from the type code is applied here:
			// digits 12345 with scale 2 give 123.45. A BadKind from the type code becomes
			// BAD_OPERATION.
			return in.read_fixed().movePointLeft(_type.fixed_scale());
		} catch (UserException e) {
			throw new BAD_OPERATION(e.toString());
		}
	}

	public void insert_fixed(BigDecimal value) {
		// A negative scale is raised to zero, so 1.2E+3 becomes 1200 with scale 0.
		BigDecimal v = value.scale() < 0 ? value.setScale(0) : value;
		// The digit count is the larger of precision and scale so that a value below one fits:
		// 0.05 has precision 1 and scale 2, which gives fixed<2,2>.
		_type = new FixedTypeCode(TCKind._tk_fixed, (short) Math.max(v.precision(), v.scale()), (short) v.scale());
		create_output_stream().write_fixed(v);
	}

	public void insert_fixed(BigDecimal value, TypeCode tc) {
		// The kind is checked as given, without resolving aliases.
		if (tc.kind().value() != TCKind._tk_fixed)
			throw new BAD_INV_ORDER("Not a fixed type code");
		try {
			// Extra fraction digits are cut, not rounded, and missing ones are padded: with scale
			// 2, 1.239 becomes 1.23, -1.239 becomes -1.23 and 1.2 becomes 1.20.
			BigDecimal v = value.setScale(tc.fixed_scale(), RoundingMode.DOWN);
			_type = tc;
			create_output_stream().write_fixed(v);
		} catch (UserException e) {
			throw new BAD_INV_ORDER(e.toString());
		}
	}

	public org.omg.CORBA.Object extract_Object() {
		return (org.omg.CORBA.Object) held(TCKind._tk_objref);
	}

	public void insert_Object(org.omg.CORBA.Object value) {
		hold(primitive(TCKind._tk_objref), value);
	}

	public void insert_Object(org.omg.CORBA.Object value, TypeCode tc) {
		// Unlike the fixed insert, this check accepts an alias of an object reference type.
		if (kind(tc) != TCKind._tk_objref)
			throw new BAD_PARAM("Not an object reference type code");
		hold(tc, value);
	}

	public Serializable extract_Value() {
		return (Serializable) held(TCKind._tk_value);
	}

	public void insert_Value(Serializable value) {
		// A null value gets an empty value type code; any other value gets the type code described
		// for its class.
		hold(value == null ? new ValueTypeCode(TCKind._tk_value, "", "", (short) 0, null, new ValueMember[0])
				: TypeDescriptor.get(value.getClass(), true)._typeCode, value);
	}

	public void insert_Value(Serializable value, TypeCode tc) {
		// tc is stored as given, with no kind check.
		hold(tc, value);
	}

	public void insert_Streamable(Streamable value) {
		// _streamable is set last because create_output_stream clears it.
		_type = value._type();
		value._write(create_output_stream());
		_streamable = value;
	}

	public Streamable extract_Streamable() {
		// Only the object from insert_Streamable comes back; any later insert or read_value
		// removes it, even one that stores the same data.
		if (_streamable == null)
			throw new BAD_INV_ORDER("The any does not hold a Streamable");
		return _streamable;
	}
}
