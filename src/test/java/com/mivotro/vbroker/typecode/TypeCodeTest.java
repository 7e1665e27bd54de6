/*
 * Tests the project's TypeCode class through type codes built by the default ORB. The cases are
 * the exceptions for parameters a kind lacks or indexes out of range, the difference between equal
 * and equivalent, and recursive placeholders that resolve once the enclosing type is built.
 */
package com.mivotro.vbroker.typecode;

import static org.junit.Assert.*;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

public class TypeCodeTest {
	private final ORB orb = ORB.init();

	/**
	 * A body that may throw checked exceptions, which Runnable does not allow.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * The exception's class must match exactly, so a subclass fails the check; fail() throws an
	 * AssertionError, which is not an Exception and so escapes the catch.
	 */
	private static void raises(Class<?> expected, Call call) {
		try {
			call.run();
			fail("no " + expected.getSimpleName());
		} catch (Exception e) {
			assertEquals(expected, e.getClass());
		}
	}

	@Test
	public void missingParametersRaiseBadKindAndBadIndexesBounds() {
		org.omg.CORBA.TypeCode l = orb.get_primitive_tc(TCKind.tk_long);
		org.omg.CORBA.TypeCode e = orb.create_enum_tc("IDL:E:1.0", "E", new String[] { "a" });
		org.omg.CORBA.TypeCode seq = orb.create_sequence_tc(0, l);
		// Each call asks for something the kind does not have: an id on a primitive, a member
		// count on a sequence, a member type or discriminator on an enum, fixed digits on a long.
		raises(BadKind.class, () -> l.id());
		raises(BadKind.class, () -> seq.member_count());
		raises(BadKind.class, () -> e.member_type(0));
		raises(BadKind.class, () -> e.discriminator_type());
		raises(BadKind.class, () -> l.fixed_digits());
		// The enum has one member, so index 1 and index -1 are both out of bounds.
		raises(Bounds.class, () -> e.member_name(1));
		raises(Bounds.class, () -> e.member_name(-1));
		// The local interface factory is reached through a cast to ORBSingleton, and its kind is
		// compared by integer value.
		assertEquals(33, ((com.mivotro.vbroker.orb.ORBSingleton) orb).create_local_interface_tc("IDL:L:1.0", "L").kind().value());
		assertEquals(TCKind.tk_string, TypeCode.get_primitive_tc(TCKind._tk_string).kind());
		// The static lookup accepts only primitive kinds, so struct raises BAD_PARAM.
		raises(org.omg.CORBA.BAD_PARAM.class, () -> TypeCode.get_primitive_tc(TCKind._tk_struct));
	}

	@Test
	public void equivalentLooksThroughAliasesAndNames() {
		org.omg.CORBA.TypeCode l = orb.get_primitive_tc(TCKind.tk_long);
		org.omg.CORBA.TypeCode alias = orb.create_alias_tc("IDL:A:1.0", "A", l);
		// Empty repository ids leave the two structs to be compared on structure alone.
		org.omg.CORBA.TypeCode s1 = orb.create_struct_tc("", "S", new StructMember[] { new StructMember("x", alias, null) });
		org.omg.CORBA.TypeCode s2 = orb.create_struct_tc("", "T", new StructMember[] { new StructMember("y", l, null) });
		assertFalse(alias.equal(l));
		// equal compares the alias itself, while equivalent looks through it to long.
		assertTrue(alias.equivalent(l));
		assertFalse(s1.equal(s2));
		// The structs differ in name, member name and the alias around x, none of which equivalent
		// counts.
		assertTrue(s1.equivalent(s2));
		// Bounded strings with bounds 3 and 4 are different types.
		assertFalse(orb.create_string_tc(3).equal(orb.create_string_tc(4)));
	}

	@Test
	public void recursivePlaceholdersResolveToTheEnclosingType() throws Exception {
		// The placeholder names only a repository id; until a type with that id is built around
		// it, asking for its kind raises BAD_TYPECODE.
		org.omg.CORBA.TypeCode self = orb.create_recursive_tc("RMI:V:0");
		org.omg.CORBA.TypeCode other = orb.create_struct_tc("IDL:O:1.0", "O",
				new StructMember[] { new StructMember("back", self, null) });
		raises(org.omg.CORBA.BAD_TYPECODE.class, () -> self.kind());
		// Building V with the same id resolves each placeholder for it, including the one inside O
		// created earlier.
		org.omg.CORBA.TypeCode v = orb.create_value_tc("RMI:V:0", "V", (short) 0, null, new ValueMember[] {
				new ValueMember("next", "", "", "", self, null, (short) 0),
				new ValueMember("o", "", "", "", other, null, (short) 0) });
		assertSame(v, v.member_type(0));
		assertSame(v, other.member_type(0));
		assertEquals(TCKind.tk_value, self.kind());

		// Offset 1 in create_recursive_sequence_tc points one level up from the sequence, to the
		// enclosing List struct.
		org.omg.CORBA.TypeCode list = orb.create_struct_tc("IDL:List:1.0", "List", new StructMember[] {
				new StructMember("tail", orb.create_recursive_sequence_tc(0, 1), null) });
		assertSame(list, list.member_type(0).content_type());
		// The offset form equals the same struct written with a recursive placeholder by id.
		assertTrue(list.equal(orb.create_struct_tc("IDL:List:1.0", "List", new StructMember[] {
				new StructMember("tail", orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:List:1.0")), null) })));
	}
}
