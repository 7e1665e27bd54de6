/*
 * Checks CDR marshalling by comparing the written bytes at known offsets and then reading them
 * back. The cases cover alignment of primitives, alignment inside an encapsulation, indirections
 * for repeated value repository ids and string values, recursive type codes, and object-kind type
 * codes with reference anys. The offsets in the sums below come from the size and padding of each
 * field.
 */
package com.mivotro.vbroker.orb;

import static org.junit.Assert.*;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;

public class CDRStreamTest {
	private final ORB orb = ORB.init();

	@Test
	public void primitivesAreAlignedToTheirSize() {
		CDROutputStream out = new CDROutputStream(orb);
		out.write_octet((byte) 1);
		out.write_short((short) 2);
		out.write_octet((byte) 3);
		out.write_long(4);
		out.write_octet((byte) 5);
		out.write_double(6.5);
		out.write_wchar('\u20ac');
		out.write_wstring("\u00e9t");
		// The short goes to 2 after one pad octet, the long to 8 and the double to 16. The wchar
		// takes a length octet plus two octets at 24, and one pad octet then puts the wstring's
		// octet count 4 at 28, giving 36 octets in all.
		assertArrayEquals(new byte[] { 1, 0, 0, 2, 3, 0, 0, 0, 0, 0, 0, 4, 5, 0, 0, 0,
				0x40, 0x1a, 0, 0, 0, 0, 0, 0, 2, 0x20, (byte) 0xac, 0, 0, 0, 0, 4, 0, (byte) 0xe9, 0, 't' },
				out.toByteArray());
		InputStream in = out.create_input_stream();
		assertEquals(1, in.read_octet());
		assertEquals(2, in.read_short());
		assertEquals(3, in.read_octet());
		assertEquals(4, in.read_long());
		assertEquals(5, in.read_octet());
		assertEquals(6.5, in.read_double(), 0);
		assertEquals('\u20ac', in.read_wchar());
		assertEquals("\u00e9t", in.read_wstring());
		// Reading past the last octet throws MARSHAL.
		try {
			in.read_octet();
			fail();
		} catch (org.omg.CORBA.MARSHAL expected) {
		}
	}

	@Test
	public void encapsulationsAlignFromTheirOwnStart() throws Exception {
		// a longlong union label inside the type code's encapsulation, which starts 4 octets off 8
		TypeCode tc = orb.create_union_tc("IDL:L:1.0", "L", orb.get_primitive_tc(TCKind.tk_longlong),
				new org.omg.CORBA.UnionMember[] { new org.omg.CORBA.UnionMember("a", label(9),
						orb.get_primitive_tc(TCKind.tk_short), null) });
		CDROutputStream out = new CDROutputStream(orb);
		// A leading octet moves the type code off 8: its kind goes to 4 and its length to 8.
		out.write_octet((byte) 0);
		out.write_TypeCode(tc);
		byte[] b = out.toByteArray();
		// the encapsulation starts at 12; the label is 8-aligned from there, at 12 + 40
		assertEquals(72, b.length);
		// The big-endian longlong label ends at 12 + 40 + 7, so that octet holds 9. Aligned from
		// the stream start, the label would sit at 56; 52 shows it is aligned from the
		// encapsulation.
		assertEquals(9, b[12 + 40 + 7]);
		InputStream in = out.create_input_stream();
		in.read_octet();
		TypeCode read = in.read_TypeCode();
		assertTrue(read.equal(tc));
		assertEquals(9, read.member_label(0).extract_longlong());
	}

	private org.omg.CORBA.Any label(long v) {
		org.omg.CORBA.Any a = orb.create_any();
		a.insert_longlong(v);
		return a;
	}

	@Test
	public void sharedStringValuesAndRepositoryIdsAreIndirections() {
		CDROutputStream out = new CDROutputStream(orb);
		String s = "shared";
		out.write_value(s);
		out.write_value(s);
		out.write_value(null);
		out.write_value(new String("other"));
		byte[] b = out.toByteArray();
		// The first value takes a 4-octet tag, a repository id of 4 length octets plus 36, and a
		// wstring of 4 plus 12 for six two-octet chars. The second value therefore starts at 60.
		int second = 4 + 4 + 36 + 4 + 12; // tag, repository id, wstring
		// The second value is an indirection: tag -1, then offset -64, which points from its own
		// position 64 back to the first value at 0.
		assertEquals(-1, read(b, second));
		assertEquals(-second - 4, read(b, second + 4));
		// null is written as a zero tag.
		assertEquals(0, read(b, second + 8));
		// The other string is a new value, but its repository id at 76 is again an indirection.
		assertEquals(-1, read(b, second + 16)); // the repository id of the next value
		CDRInputStream in = new CDRInputStream(orb, b);
		java.io.Serializable first = in.read_value();
		assertEquals("shared", first);
		// An indirection reads back as the very same object.
		assertSame(first, in.read_value());
		assertNull(in.read_value());
		assertEquals("other", in.read_value());
	}

	private static int read(byte[] b, int at) {
		// Decodes the four octets at the given offset as a long.
		return new FastInputStream(java.util.Arrays.copyOfRange(b, at, at + 4)).read_long();
	}

	@Test
	public void recursiveTypeCodeMarshalsAsIndirection() throws Exception {
		TypeCode node = orb.create_struct_tc("IDL:Node:1.0", "Node", new StructMember[] {
				new StructMember("kids", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:Node:1.0")), null) });
		CDROutputStream out = new CDROutputStream(orb);
		out.write_TypeCode(node);
		byte[] b = out.toByteArray();
		// kind, length, byte order, id, name, count, member name, then the sequence's kind,
		// length and byte order; its element is the indirection back to offset 0
		int element = 4 + 4 + 4 + 20 + 12 + 4 + 12 + 4 + 4 + 4;
		assertEquals(-1, read(b, element));
		assertEquals(-element - 4, read(b, element + 4));
		TypeCode read = out.create_input_stream().read_TypeCode();
		// The recursive reference resolves to the enclosing type code itself.
		assertSame(read, read.member_type(0).content_type());
		assertTrue(read.equal(node));
	}

	@Test
	public void objectKindTypeCodesAndReferenceAnysRoundTrip() {
		// create_local_interface_tc is reached through the ORBSingleton cast.
		ORBSingleton singleton = (ORBSingleton) orb;
		TypeCode[] tcs = { orb.create_interface_tc("IDL:demo/Printer:1.0", "Printer"),
				orb.create_native_tc("IDL:demo/N:1.0", "N"), orb.create_abstract_interface_tc("IDL:demo/A:1.0", "A"),
				singleton.create_local_interface_tc("IDL:demo/L:1.0", "L") };
		// A full ORB is created for the object reference and shut down at the end of the test.
		ORB full = ORB.init(new String[0], new java.util.Properties());
		org.omg.CORBA.Object ref = ((com.mivotro.vbroker.orb.ORB) full).createReference("IDL:demo/Printer:1.0",
				"localhost", 1234, new byte[] { 1, 2 });
		CDROutputStream out = new CDROutputStream(full);
		for (TypeCode tc : tcs)
			out.write_TypeCode(tc);
		org.omg.CORBA.Any nil = orb.create_any(), any = full.create_any();
		// A nil reference in an any reads back as null.
		nil.insert_Object(null);
		// The reference any carries the interface type code, which has to survive alongside the
		// reference.
		any.insert_Object(ref, tcs[0]);
		out.write_any(nil);
		out.write_any(any);
		InputStream in = out.create_input_stream();
		for (TypeCode tc : tcs) {
			TypeCode back = in.read_TypeCode();
			assertTrue(back.equal(tc));
		}
		assertNull(in.read_any().extract_Object());
		org.omg.CORBA.Any back = in.read_any();
		assertTrue(back.type().equal(tcs[0]));
		assertTrue(ref._is_equivalent(back.extract_Object()));
		full.shutdown(true);
	}
}
