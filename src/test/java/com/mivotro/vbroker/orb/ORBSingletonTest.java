/*
 * Exercises the CORBA type-code and Any support of the ORB returned by the no-argument ORB.init(),
 * which all tests share through one field. Type codes of each constructed kind are built, their
 * accessors checked, and each is written to a CDR stream and read back. Anys are then marshaled in
 * sequence on one stream and read back in the same order. Further tests cover writing into a
 * caller-supplied buffer, the system exceptions raised by mismatched extraction, and Streamable
 * holders stored in an Any.
 */
package com.mivotro.vbroker.orb;

import static org.junit.Assert.*;

import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class ORBSingletonTest {
	/**
	 * Every helper and test uses this one ORB; the later cast to ORBSingleton relies on ORB.init()
	 * with no arguments returning that class.
	 */
	private final ORB orb = ORB.init();

	private TypeCode tc(TCKind kind) {
		return orb.get_primitive_tc(kind);
	}

	/**
	 * Builds a struct of a long x and a string name, reused by the union, alias and value types
	 * and as the type of the hand-written Any st, so its field order fixes what that stream body
	 * must hold.
	 */
	private TypeCode point() {
		return orb.create_struct_tc("IDL:Point:1.0", "Point", new StructMember[] {
				new StructMember("x", tc(TCKind.tk_long), null), new StructMember("name", tc(TCKind.tk_string), null) });
	}

	@Test
	public void typeCodesAndAnysRoundTrip() throws Exception {
		TypeCode point = point();
		TypeCode color = orb.create_enum_tc("IDL:Color:1.0", "Color", new String[] { "red", "green" });
		Any one = orb.create_any(), dflt = orb.create_any();
		one.insert_long(1);
		dflt.insert_octet((byte) 0);
		// Member a has label long 1 and member b has label octet 0, which marks b as the default
		// member, hence default_index 1 below while member_label(0) extracts 1.
		TypeCode union = orb.create_union_tc("IDL:U:1.0", "U", tc(TCKind.tk_long), new UnionMember[] {
				new UnionMember("a", one, tc(TCKind.tk_string), null), new UnionMember("b", dflt, point, null) });
		TypeCode seq = orb.create_sequence_tc(5, color);
		TypeCode alias = orb.create_alias_tc("IDL:Points:1.0", "Points", orb.create_sequence_tc(0, point));
		TypeCode value = orb.create_value_tc("IDL:V:1.0", "V", (short) 0, null,
				new ValueMember[] { new ValueMember("p", "", "", "", point, null, (short) 1) });
		assertEquals("y", orb.create_struct_tc("IDL:P:1.0", "P", new StructMember[] {
				new StructMember("x", tc(TCKind.tk_long), null), new StructMember("y", tc(TCKind.tk_short), null) })
				.member_name(1));
		assertEquals("green", color.member_name(1));
		assertEquals(1, union.default_index());
		assertEquals(1, union.member_label(0).extract_long());
		assertEquals(TCKind.tk_long, union.discriminator_type().kind());
		assertEquals(5, seq.length());
		// content_type returns the very element object passed in, not a copy.
		assertSame(color, seq.content_type());
		assertEquals(TCKind.tk_sequence, alias.content_type().kind());
		assertEquals("Points", alias.name());
		assertEquals(1, value.member_visibility(0));
		assertNull(value.concrete_base_type());

		// each type code read back from a stream is equal to the one written
		for (TypeCode t : new TypeCode[] { point, color, union, seq, alias, value }) {
			OutputStream out = orb.create_output_stream();
			out.write_TypeCode(t);
			TypeCode read = out.create_input_stream().read_TypeCode();
			// Equality is checked both ways, and the kind's integer value names the failing type
			// in the assertion message.
			assertTrue(String.valueOf(t.kind().value()), read.equal(t) && t.equal(read));
		}

		Any l = orb.create_any(), s = orb.create_any(), nested = orb.create_any(), st = orb.create_any();
		l.insert_long(-7);
		s.insert_string("hello");
		nested.insert_any(s);
		// The stream is taken from st before its type is set; the later reads of 3 and "p" from
		// stRead show that writes to it become st's value, laid out as point's x then name.
		OutputStream body = st.create_output_stream();
		st.type(point);
		body.write_long(3);
		body.write_string("p");
		assertEquals(-7, l.extract_long());
		assertEquals("hello", nested.extract_any().extract_string());

		OutputStream out = orb.create_output_stream();
		for (Any a : new Any[] { l, s, nested, st })
			out.write_any(a);
		InputStream in = out.create_input_stream();
		// Anys come back in write order, so the four reads must follow l, s, nested, st.
		assertTrue(in.read_any().equal(l));
		assertEquals("hello", in.read_any().extract_string());
		assertEquals("hello", in.read_any().extract_any().extract_string());
		Any stRead = in.read_any();
		assertTrue(stRead.equal(st));
		assertTrue(stRead.type().equal(point));
		InputStream fields = stRead.create_input_stream();
		assertEquals(3, fields.read_long());
		assertEquals("p", fields.read_string());
		assertFalse(stRead.equal(l));
	}

	@Test
	public void preallocatedBufferIsWrittenInPlace() {
		byte[] buffer = new byte[8];
		// The cast reaches an overload that writes straight into the given array, which the
		// assertion on buffer itself proves.
		OutputStream out = ((ORBSingleton) orb).create_output_stream(buffer);
		out.write_octet((byte) 1);
		out.write_long(0x01020304);
		// The octet lands at index 0, the long is aligned to offset 4 after three zero pad bytes,
		// and its bytes come out most significant first, giving 1, 0, 0, 0, 1, 2, 3, 4.
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 1, 2, 3, 4 }, buffer);
		out.write_short((short) 5); // past the buffer: continues in a larger one
		InputStream in = out.create_input_stream();
		assertEquals(1, in.read_octet());
		assertEquals(0x01020304, in.read_long());
		assertEquals(5, in.read_short());
	}

	@Test
	public void wrongKindExtractionIsBadOperation() {
		Any a = orb.create_any();
		a.insert_string("x");
		try {
			// The Any holds a string, so asking for a long raises BAD_OPERATION rather than
			// converting.
			a.extract_long();
			fail();
		} catch (org.omg.CORBA.BAD_OPERATION expected) {
		}
		try {
			// A freshly created Any has no value; extracting an object reference from it also
			// raises BAD_OPERATION.
			orb.create_any().extract_Object();
			fail();
		} catch (org.omg.CORBA.BAD_OPERATION expected) {
		}
	}

	@Test
	public void streamableComesBackOut() {
		Any a = orb.create_any();
		org.omg.CORBA.IntHolder holder = new org.omg.CORBA.IntHolder(9);
		a.insert_Streamable(holder);
		// The holder's int is visible through the ordinary long extractor, and extract_Streamable
		// hands back the same holder object.
		assertEquals(9, a.extract_long());
		assertSame(holder, a.extract_Streamable());
		assertEquals(9, ((org.omg.CORBA.IntHolder) a.extract_Streamable()).value);
		// Inserting a plain long replaces the holder, after which extract_Streamable raises
		// BAD_INV_ORDER rather than BAD_OPERATION.
		a.insert_long(9);
		try {
			a.extract_Streamable();
			fail();
		} catch (org.omg.CORBA.BAD_INV_ORDER expected) {
		}
	}
}
