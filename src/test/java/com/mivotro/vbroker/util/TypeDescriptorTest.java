/*
 * Tests TypeDescriptor.get, which describes a Java class for RMI-IIOP. The description holds the
 * repository id with class hash and serialVersionUID, a value or object-reference TypeCode, the
 * fields with IDL names, and, for remote interfaces, attributes and operations keyed by IDL name.
 * The nested types supply the input for each case, and the hash test recomputes the expected value
 * with SHA over the same data. Descriptors are cached per class, so repeated and concurrent calls
 * return one instance.
 */
package com.mivotro.vbroker.util;

import static org.junit.Assert.*;

import java.io.*;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.MessageDigest;

import org.junit.Test;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;

public class TypeDescriptorTest {

	/**
	 * The fixed serialVersionUID makes the last segment of the repository id known; fields are
	 * declared out of name order to show that sorting happens.
	 */
	public static class Rec implements Serializable {
		private static final long serialVersionUID = 0x1234ABCDL;
		String b;
		int z;
		long a;
	}

	/**
	 * Field names that need mangling: a leading underscore, a dollar sign, and two names differing
	 * only in case.
	 */
	public static class Odd implements Serializable {
		int _x, a$b, foo, Foo;
	}

	public static class Ext implements Externalizable {
		public void writeExternal(ObjectOutput out) {
		}

		public void readExternal(ObjectInput in) {
		}
	}

	public interface Corba extends org.omg.CORBA.Object {
	}

	public interface Account extends Remote {
		int getBalance() throws RemoteException;

		void setBalance(int b) throws RemoteException;

		boolean isOpen() throws RemoteException;

		String getName() throws RemoteException;

		void deposit(int amount) throws RemoteException;

		void deposit(long amount) throws RemoteException;
	}

	public interface Shapes extends Remote {
		void put(String[] s) throws RemoteException;

		void put(Rec[] r) throws RemoteException;

		void put(Odd o) throws RemoteException;

		void put(int[][] i) throws RemoteException;
	}

	public interface Good extends Remote {
		void f() throws RemoteException;
	}

	public interface Bad extends Remote {
		void f();
	}

	public static class Fresh implements Serializable {
		Fresh self;
		int[] data;
	}

	private static String hex(long v) {
		return String.format("%016X", v);
	}

	@Test
	public void serializableClassDescription() throws Exception {
		TypeDescriptor d = TypeDescriptor.get(Rec.class, true);
		// hash: SHA of the base's hash, 1 (no writeObject), then name and descriptor of each field by name
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// Zero stands for the base's hash, since Rec extends Object directly.
		data.writeLong(0);
		data.writeInt(1);
		// Field names and JVM type descriptors, sorted by field name: a long, b String, z int.
		String[] f = { "a", "J", "b", "Ljava/lang/String;", "z", "I" };
		for (String s : f)
			data.writeUTF(s);
		byte[] sha = MessageDigest.getInstance("SHA").digest(bytes.toByteArray());
		long hash = 0;
		// The first eight digest bytes form the long, with byte 0 as the least significant.
		for (int i = 0; i < 8; i++)
			hash |= (long) (sha[i] & 0xFF) << (i * 8);
		// The id has the form RMI:class name:hash:serialVersionUID, each number as 16 hex digits.
		assertEquals("RMI:" + Rec.class.getName() + ":" + hex(hash) + ":000000001234ABCD", d._repId);

		// primitives first, each group by name; the value TypeCode's members follow that order
		String[] order = { "a", "z", "b" };
		// Java long, int and String map to longlong, long and a value box of the wide-string value
		// type.
		int[] kinds = { TCKind._tk_longlong, TCKind._tk_long, TCKind._tk_value_box };
		TypeCode tc = d._typeCode;
		assertEquals(TCKind._tk_value, tc.kind().value());
		assertEquals(d._repId, tc.id());
		assertEquals(3, tc.member_count());
		for (int i = 0; i < 3; i++) {
			assertEquals(order[i], d._fields[i]._name);
			assertEquals(order[i], tc.member_name(i));
			assertEquals(kinds[i], tc.member_type(i).kind().value());
		}
		assertEquals("IDL:omg.org/CORBA/WStringValue:1.0", tc.member_type(2).id());
		// A second get returns the cached descriptor.
		assertSame(d, TypeDescriptor.get(Rec.class, true));
	}

	@Test
	public void repositoryIdForms() throws Exception {
		assertEquals("IDL:omg.org/CORBA/WStringValue:1.0", TypeDescriptor.get(String.class, true)._repId);
		assertEquals("IDL:" + Corba.class.getName() + ":1.0", TypeDescriptor.get(Corba.class, true)._repId);
		// An Externalizable class uses hash 1 in its id, followed by its computed
		// serialVersionUID.
		long suid = ObjectStreamClass.lookup(Ext.class).getSerialVersionUID();
		assertEquals("RMI:" + Ext.class.getName() + ":0000000000000001:" + hex(suid),
				TypeDescriptor.get(Ext.class, true)._repId);
		// A remote interface gets a hash of zeros and no serialVersionUID segment.
		assertEquals("RMI:" + Good.class.getName() + ":0000000000000000", TypeDescriptor.get(Good.class, true)._repId);
	}

	@Test
	public void mangledNames() {
		TypeDescriptor d = TypeDescriptor.get(Odd.class, true);
		java.util.Set<String> names = new java.util.HashSet<String>();
		for (FieldDescriptor fd : d._fields)
			names.add(fd._idlName);
		// _x gains a J prefix, $ becomes U0024, and names equal apart from case become foo_ and
		// Foo_0.
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("J_x", "aU0024b", "foo_", "Foo_0")), names);
		// The nested class name joins the outer and inner names with a double underscore, and the
		// outer class is where it is defined.
		assertEquals("TypeDescriptorTest__Odd", d._idlName);
		assertEquals("TypeDescriptorTest", d._definedInName);
	}

	@Test
	public void remoteInterfaces() {
		TypeDescriptor d = TypeDescriptor.get(Account.class, false);
		// getBalance with setBalance makes a read-write attribute, getName alone a read-only one,
		// and isOpen a boolean getter.
		assertNotNull(((AttributeDescriptor) d._attributes.get("balance"))._set);
		assertNull(((AttributeDescriptor) d._attributes.get("name"))._set);
		assertNotNull(((AttributeDescriptor) d._attributes.get("open"))._booleanGet);
		assertEquals(3, d._attributes.size());
		// Overloaded deposit methods get their parameter types appended, Java int as long and Java
		// long as long_long; the other methods all become attributes, leaving two operations.
		assertNotNull(d._operations.get("deposit__long"));
		assertNotNull(d._operations.get("deposit__long_long"));
		assertEquals(2, d._operations.size());

		// Good declares RemoteException on its method, so it is described as an object reference.
		assertTrue(TypeDescriptor.get(Good.class, true)._corbaInterface);
		assertEquals(TCKind._tk_objref, TypeDescriptor.get(Good.class, true)._typeCode.kind().value());
		// a method without RemoteException: no longer a remote interface at run time
		TypeDescriptor bad = TypeDescriptor.get(Bad.class, true);
		assertFalse(bad._corbaInterface);
		assertEquals(TCKind._tk_value, bad._typeCode.kind().value());
	}

	@Test
	public void overloadsWithArraysAndNestedClasses() {
		// Array and class parameters mangle to boxed sequence names in which seq1 or seq2 gives
		// the dimension, and nested classes keep the double underscore.
		TypeDescriptor d = TypeDescriptor.get(Shapes.class, false);
		assertNotNull(d._operations.get("put__org_omg_boxedRMI_CORBA_seq1_WStringValue"));
		assertNotNull(d._operations.get("put__org_omg_boxedRMI_com_mivotro_vbroker_util_seq1_TypeDescriptorTest__Rec"));
		assertNotNull(d._operations.get("put__com_mivotro_vbroker_util_TypeDescriptorTest__Odd"));
		assertNotNull(d._operations.get("put__org_omg_boxedRMI_seq2_long"));
	}

	@Test
	public void sameDescriptorFromTwoThreads() throws Exception {
		// Two threads ask for a class no other test has described, and both must receive the same
		// instance with its fields and TypeCode filled in.
		final TypeDescriptor[] got = new TypeDescriptor[2];
		Thread[] threads = new Thread[2];
		for (int i = 0; i < 2; i++) {
			final int n = i;
			threads[i] = new Thread() {
				public void run() {
					got[n] = TypeDescriptor.get(Fresh.class, true);
				}
			};
		}
		for (Thread t : threads)
			t.start();
		for (Thread t : threads)
			t.join();
		assertSame(got[0], got[1]);
		assertEquals(2, got[0]._fields.length);
		assertNotNull(got[0]._typeCode);
	}
}
