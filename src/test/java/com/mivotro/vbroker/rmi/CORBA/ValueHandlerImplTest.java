/*
 * Tests the RMI-IIOP value handler by writing Java objects to a CDR stream and reading them back,
 * both through ORB streams and directly through the ValueHandler. The nested classes cover the
 * serialization hooks the handler must honor: default fields with shared and cyclic references,
 * writeObject/readObject with extra data, Externalizable, writeReplace/readResolve, and
 * serialPersistentFields with putFields/readFields. Other tests cover class hash mismatches, the
 * alternative mapping in which values travel Java-serialized, and skipping values by the sender's
 * full value description through a proxied CodeBase.
 */
package com.mivotro.vbroker.rmi.CORBA;

import static org.junit.Assert.*;

import java.io.*;
import java.util.*;

import javax.rmi.CORBA.Util;

import org.junit.Test;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.SendingContext.CodeBase;

import com.mivotro.vbroker.orb.CDRInputStream;
import com.mivotro.vbroker.orb.CDROutputStream;

public class ValueHandlerImplTest {

	public static class Base implements Serializable {
		int id;
		String name;
	}

	/**
	 * Node inherits Base's fields, so its value carries both levels; next, peers and custom let a
	 * graph hold cycles and shared objects.
	 */
	public static class Node extends Base {
		Node next;
		Custom custom;
		Ext ext;
		int[] data;
		Node[] peers;
		String note;
	}

	/**
	 * Custom writes its three transient fields after the default data, so they survive only if the
	 * handler runs these hooks; twice receives a times 2 rather than its own value.
	 */
	public static class Custom implements Serializable {
		int a;
		transient String extra;
		transient int twice;
		transient Object ref;

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			out.writeUTF(extra);
			out.writeInt(a * 2);
			out.writeObject(ref);
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			extra = in.readUTF();
			twice = in.readInt();
			ref = in.readObject();
		}
	}

	/**
	 * Only the two values written by writeExternal travel, and reading needs the public
	 * no-argument constructor.
	 */
	public static class Ext implements Externalizable {
		String s;
		int n;

		public Ext() {
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeUTF(s);
			out.writeInt(n);
		}

		public void readExternal(ObjectInput in) throws IOException {
			s = in.readUTF();
			n = in.readInt();
		}
	}

	// travels as its proxy: the transient state survives only through writeReplace/readResolve
	public static class Temp implements Serializable {
		transient int v;

		Object writeReplace() {
			TempProxy p = new TempProxy();
			p.v = v;
			return p;
		}
	}

	public static class TempProxy implements Serializable {
		int v;

		Object readResolve() {
			Temp t = new Temp();
			t.v = v;
			return t;
		}
	}

	/**
	 * serialPersistentFields declares n and items as the stream fields while the class keeps them
	 * in the transient count and items; the hooks copy between the two.
	 */
	public static class Put implements Serializable {
		private static final ObjectStreamField[] serialPersistentFields = { new ObjectStreamField("n", int.class),
				new ObjectStreamField("items", Object.class) };
		transient int count;
		transient Object items;

		private void writeObject(ObjectOutputStream out) throws IOException {
			ObjectOutputStream.PutField f = out.putFields();
			f.put("n", count);
			f.put("items", items);
			out.writeFields();
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			ObjectInputStream.GetField f = in.readFields();
			count = f.get("n", -1);
			items = f.get("items", null);
		}
	}

	public static class Plain {
	}

	/**
	 * Its field holds a Plain, which is not Serializable, so writing a HasPlain must fail.
	 */
	public static class HasPlain implements Serializable {
		Plain p = new Plain();
	}

	/**
	 * Writes one value with write_value on a fresh ORB stream and reads it back with read_value
	 * from an input stream over the same bytes.
	 */
	private static Object roundTrip(Serializable v) {
		org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) ORB.init()
				.create_output_stream();
		out.write_value(v);
		return ((org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream()).read_value();
	}

	@Test
	public void graphReadsBackEqualWithSharingKept() {
		Node a = new Node(), b = new Node();
		a.id = 1;
		a.name = "a";
		a.data = new int[] { 1, 2, 3 };
		b.id = 2;
		a.next = b;
		b.next = a;
		Custom c = new Custom();
		c.a = 5;
		c.extra = "extra";
		c.ref = b;
		a.custom = c;
		b.custom = c;
		a.ext = new Ext();
		a.ext.s = "e";
		a.ext.n = 9;
		a.peers = new Node[] { b, a };

		// a and b point at each other through next, share one Custom whose ref is b, and a.peers
		// holds b then a, so identity must be restored along all of these paths.
		Node r = (Node) roundTrip(a);
		assertEquals(1, r.id);
		assertEquals("a", r.name);
		assertArrayEquals(new int[] { 1, 2, 3 }, r.data);
		assertNull(r.note);
		Node rb = r.next;
		assertEquals(2, rb.id);
		// b.name was never set, so it stays null after the read.
		assertNull(rb.name);
		assertSame(r, rb.next);
		assertSame(r.custom, rb.custom);
		assertEquals(5, r.custom.a);
		assertEquals("extra", r.custom.extra);
		// Custom.writeObject wrote a * 2, so with a = 5 the read gives 10.
		assertEquals(10, r.custom.twice);
		assertSame(rb, r.custom.ref);
		assertEquals("e", r.ext.s);
		assertEquals(9, r.ext.n);
		assertSame(rb, r.peers[0]);
		assertSame(r, r.peers[1]);
	}

	@Test
	public void putFieldsAndReadFieldsKeepFieldsAndSharing() {
		Vector<Integer> shared = new Vector<>(List.of(4, 5));
		Put p = new Put();
		p.count = 3;
		p.items = shared;
		// The map holds the Vector directly under v and again inside Put's items, so the read must
		// give one shared Vector.
		HashMap<String, Object> m = new HashMap<>(Map.of("k", 1, "p", p, "v", shared));
		HashMap<?, ?> r = (HashMap<?, ?>) roundTrip(m);
		assertEquals(1, r.get("k"));
		assertEquals(shared, r.get("v"));
		assertEquals(3, ((Put) r.get("p")).count);
		assertSame(r.get("v"), ((Put) r.get("p")).items);
	}

	@Test
	public void writeReplaceAndReadResolve() {
		Temp t = new Temp();
		t.v = 42;
		assertEquals(42, ((Temp) roundTrip(t)).v);
		// A Class value reads back as the same local Class object.
		assertSame(Node.class, roundTrip(Node.class));
	}

	@Test
	public void customMarshaledOnlyForWriteObjectAndExternalizable() {
		javax.rmi.CORBA.ValueHandler vh = Util.createValueHandler();
		// Custom has writeObject and Ext is Externalizable; Node, though it holds both, uses
		// default serialization itself.
		assertTrue(vh.isCustomMarshaled(Custom.class));
		assertTrue(vh.isCustomMarshaled(Ext.class));
		assertFalse(vh.isCustomMarshaled(Node.class));
	}

	@Test
	public void notSerializableAndChangedClassesGiveMarshal() {
		try {
			roundTrip(new HasPlain());
			fail();
		} catch (MARSHAL expected) {
		}
		// the sender's class hash differs and no CodeBase describes it
		javax.rmi.CORBA.ValueHandler vh = Util.createValueHandler();
		String id = vh.getRMIRepositoryID(Base.class);
		// Only the 16-digit hash segment of the repository id is replaced, so the name still
		// matches Base while the hash does not.
		String changed = id.replaceFirst(":[0-9A-F]{16}:", ":0000000000000007:");
		try {
			// With a null CodeBase the sender's class layout cannot be looked up, so the read
			// fails with minor code MISSING_RUN_TIME_CODE_BASE.
			vh.readValue(ORB.init().create_output_stream().create_input_stream(), 0, Base.class, changed, null);
			fail();
		} catch (MARSHAL expected) {
			assertEquals(MinorCodes.MISSING_RUN_TIME_CODE_BASE, expected.minor);
		}
	}

	// throwables travel Java-serialized, and only what a throwable holds is read back
	@Test
	public void alternativeMappingReadsThrowablesAndOtherValues() throws Exception {
		ValueHandler vh = (ValueHandler) Util.createValueHandler();
		IOException e = new IOException("top", new IllegalStateException("cause"));
		e.addSuppressed(new RuntimeException("s"));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new ObjectOutputStream(b).writeObject(new Base());
		// The static switch is set for this test only and cleared in finally, so later tests see
		// the normal mapping.
		UtilImpl._alternativeMarshall = true;
		try {
			// Both stream classes are subclassed so that isAlternativeMappingOn reports true for
			// this stream pair.
			CDROutputStream out = new CDROutputStream(ORB.init()) {
				public boolean isAlternativeMappingOn() {
					return true;
				}
			};
			vh.writeValue(out, e);
			vh.writeValue(out, new Base());
			// After the two values, a Java-serialized Base follows as a length and its raw bytes.
			out.write_long(b.size());
			out.write_octet_array(b.toByteArray(), 0, b.size());
			CDRInputStream in = new CDRInputStream(ORB.init(), out.toByteArray()) {
				public boolean isAlternativeMappingOn() {
					return true;
				}
			};
			// The throwable comes back with its cause and suppressed exception, read from its
			// Java-serialized form.
			IOException r = (IOException) vh.readValue(in, 0, IOException.class, null, null);
			assertEquals("cause", r.getCause().getMessage());
			assertEquals("s", r.getSuppressed()[0].getMessage());
			assertTrue(vh.readValue(in, 0, null, vh.getRMIRepositoryID(Base.class), null) instanceof Base);
			try {
				// The remaining data holds a serialized Base, which is not an Exception, so this
				// read raises MARSHAL.
				vh.readValue(in, 0, Exception.class, null, null);
				fail();
			} catch (MARSHAL expected) {
			}
		} finally {
			UtilImpl._alternativeMarshall = false;
		}
	}

	// the sender's CodeBase over the local classes; with gone its Node has a base this side lacks
	private static CodeBase codeBase(boolean gone) {
		// base is the real repository id of Base, and lost is the id of a class that does not
		// exist here.
		String base = Util.createValueHandler().getRMIRepositoryID(Base.class), lost = "RMI:no.Such:0000000000000000";
		return (CodeBase) java.lang.reflect.Proxy.newProxyInstance(Base.class.getClassLoader(),
				new Class[] { CodeBase.class }, (p, m, a) -> {
					// Each call goes to a new CodeBaseImpl with lost in the first argument swapped
					// for base, so questions about the missing class are answered with Base's
					// description.
					Object r = m.invoke(new CodeBaseImpl(), lost.equals(a[0]) ? base : a[0]);
					// When gone is set, a description whose base is Base is rewritten to name lost
					// instead.
					if (gone && base.equals(((FullValueDescription) r).base_value))
						((FullValueDescription) r).base_value = lost;
					return r;
				});
	}

	@Test
	public void skipValueUseFVDReadsPastValuesAndArrays() {
		ValueHandler vh = (ValueHandler) Util.createValueHandler();
		Node n = new Node();
		n.name = "n";
		n.next = new Node();
		// Pass 0 skips a Node with the plain CodeBase, pass 1 a Node whose base is renamed to the
		// missing class, and pass 2 a Base array holding the Node.
		for (int i = 0; i < 3; i++) {
			org.omg.CORBA.portable.OutputStream out = ORB.init().create_output_stream();
			vh.writeValue(out, i < 2 ? n : new Base[] { n });
			out.write_long(7);
			org.omg.CORBA.portable.InputStream in = out.create_input_stream();
			vh.skipValueUseFVD(in, 0, null, vh.getRMIRepositoryID(i < 2 ? Node.class : Base[].class), codeBase(i == 1));
			// The trailing 7 is read next only if the skip consumed exactly the value's bytes.
			assertEquals(7, in.read_long());
		}
		// each reader the skips took is idle once
		assertEquals("n", ((Node) roundTrip(n)).name);
	}
}
