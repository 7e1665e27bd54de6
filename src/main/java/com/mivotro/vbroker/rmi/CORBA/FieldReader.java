/*
 * Reads a value's fields from a CORBA input stream into a Java object, one class level at a time.
 * The offset form of init creates the object, reading an array or string whole, and records it in
 * the indirection table; the instance form points the reader at an existing object for another
 * class level. privateReadFields fills fields in local declaration order or, with metadata, in the
 * sender's member order matched by name. callReadObject, defaultReadObject and callReadExternal
 * serve classes with their own read methods through In, which maps ObjectInputStream calls onto
 * CORBA reads. reset clears every field.
 */
package com.mivotro.vbroker.rmi.CORBA;

import com.mivotro.vbroker.util.FieldDescriptor;
import com.mivotro.vbroker.util.IntMap;
import com.mivotro.vbroker.util.TypeDescriptor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.SendingContext.CodeBase;

/**
 * Reads back what FieldWriter writes, into the instance of one class of a value. With
 * fromMetaData the fields come in the order and types of the sender's description (vd) and are
 * matched to local fields by name.
 */
final class FieldReader {

	// The constructor that makes an instance without running the class's own constructors:
	// Java serialization's rule (no-arg constructor of the first non-serializable superclass),
	// or the public no-arg constructor of an Externalizable.
	private static final ClassValue<Constructor<?>> _ctors = new ClassValue<Constructor<?>>() {
		// ClassValue computes this once per class and caches it. An Externalizable without a
		// no-arg constructor gives null, which init turns into an InvalidClassException.
		protected Constructor<?> computeValue(Class<?> c) {
			if (!Externalizable.class.isAssignableFrom(c))
				return sun.reflect.ReflectionFactory.getReflectionFactory().newConstructorForSerialization(c);
			try {
				Constructor<?> k = c.getDeclaredConstructor();
				k.setAccessible(true);
				return k;
			} catch (NoSuchMethodException ex) {
				return null;
			}
		}
	};

	TypeDescriptor _desc;

	/**
	 * This stays null when the descriptor is none of string, array or serializable; fields are
	 * then still read, but their values are dropped.
	 */
	Serializable _instance;

	InputStream _stream;

	IntMap _indirectionTable;

	private boolean _fromMetaData;

	private FullValueDescription _vd;

	/**
	 * Reader of a whole value that starts at offset: makes the instance (reads an array or a
	 * string whole) and registers it in the indirection table before any field is read, so that
	 * references back to the value from inside it resolve.
	 */
	void init(TypeDescriptor desc, int offset, InputStream in, CodeBase cb, boolean fromMetaData,
			FullValueDescription vd, IntMap table) throws IOException {
		// Every field is set first, so nothing is left over from an earlier value.
		init(desc, (Serializable) null, in, cb, fromMetaData, vd, table);
		if (desc == null)
			return;
		if (desc._string) {
			// A string has no fields and is registered by the register call at the end.
			_instance = in.read_wstring();
		} else if (desc._array) {
			int n = in.read_ulong();
			Object a = Array.newInstance(desc._componentType, n);
			_instance = (Serializable) a;
			// The array is registered before its elements are read, so an element that refers back
			// to the array resolves to it. For an int[] of length 3, read is then called three
			// times, each doing a read_long.
			register(offset);
			// A byte array is filled by one bulk octet read.
			if (a instanceof byte[])
				in.read_octet_array((byte[]) a, 0, n);
			else
				for (int i = 0; i < n; i++)
					Array.set(a, i, read(desc._componentType));
			return;
		} else if (desc._serial) {
			Constructor<?> c = _ctors.get(desc._clazz);
			try {
				if (c == null)
					throw new InvalidClassException(desc._fullName, "no valid constructor");
				// The serialization constructor runs only the no-arg constructor of the first
				// non-serializable superclass.
				_instance = (Serializable) c.newInstance();
			} catch (IOException ex) {
				throw ex;
			} catch (Exception ex) {
				throw (IOException) new InvalidClassException(desc._fullName, ex.toString()).initCause(ex);
			}
		}
		register(offset);
	}

	// Reader of one base class's part of an instance that is already made.
	void init(TypeDescriptor desc, Serializable instance, InputStream in, CodeBase cb,
			boolean fromMetaData, FullValueDescription vd, IntMap table) {
		_desc = desc;
		_instance = instance;
		_stream = in;
		_fromMetaData = fromMetaData;
		_vd = vd;
		_indirectionTable = table;
	}

	private void register(int offset) {
		// Nothing is recorded when there is no table or no instance.
		if (_indirectionTable != null && _instance != null)
			_indirectionTable.put(offset, _instance);
	}

	// The entry under offset stays: the stream replaces it with the value readValue returns.
	void cleanIndirectionTable(int offset) {
		_indirectionTable = null;
	}

	void cleanFromGlobalIndirectionTable() {
		_indirectionTable = null;
	}

	void reset() {
		init(null, (Serializable) null, null, null, false, null, null);
	}

	Object read(Class t) throws IOException {
		InputStream in = _stream;
		// Java int maps to CORBA long, Java long to longlong, and char to wchar.
		if (t.isPrimitive()) {
			if (t == int.class)
				return Integer.valueOf(in.read_long());
			if (t == long.class)
				return Long.valueOf(in.read_longlong());
			if (t == short.class)
				return Short.valueOf(in.read_short());
			if (t == byte.class)
				return Byte.valueOf(in.read_octet());
			if (t == boolean.class)
				return Boolean.valueOf(in.read_boolean());
			if (t == char.class)
				return Character.valueOf(in.read_wchar());
			if (t == float.class)
				return Float.valueOf(in.read_float());
			// After the seven checks above, double is the primitive left.
			return Double.valueOf(in.read_double());
		}
		// Any type that is not any, an object reference or an abstract interface is read as a
		// value type.
		switch (FieldWriter.kind(t)) {
		case FieldWriter.ANY:
			return Util.readAny(in);
		case FieldWriter.REF:
			return in.read_Object();
		case FieldWriter.ABSTRACT:
			return readAbstract();
		default:
			return in.read_value();
		}
	}

	private Object readAbstract() {
		return _stream.read_abstract_interface();
	}

	// A member of the sender's description, read by its TypeCode.
	private Object read(TypeCode tc) {
		InputStream in = _stream;
		// The sender's TypeCode chooses the read, so a narrow char (tk_char) and a wide char
		// (tk_wchar) use different calls.
		switch (tc.kind().value()) {
		case TCKind._tk_long:
			return Integer.valueOf(in.read_long());
		case TCKind._tk_longlong:
			return Long.valueOf(in.read_longlong());
		case TCKind._tk_short:
			return Short.valueOf(in.read_short());
		case TCKind._tk_octet:
			return Byte.valueOf(in.read_octet());
		case TCKind._tk_boolean:
			return Boolean.valueOf(in.read_boolean());
		case TCKind._tk_wchar:
			return Character.valueOf(in.read_wchar());
		case TCKind._tk_char:
			return Character.valueOf(in.read_char());
		case TCKind._tk_float:
			return Float.valueOf(in.read_float());
		case TCKind._tk_double:
			return Double.valueOf(in.read_double());
		case TCKind._tk_any:
		case TCKind._tk_alias: // the mapping's only aliases are java.io.Serializable/Externalizable of any
			return Util.readAny(in);
		case TCKind._tk_objref:
			return in.read_Object();
		case TCKind._tk_abstract_interface:
			return readAbstract();
		default:
			return in.read_value();
		}
	}

	void privateReadFields() throws IOException, ClassNotFoundException {
		try {
			if (_fromMetaData && _vd != null) {
				ValueMember[] mems = _vd.members;
				// Without a descriptor or an instance there is nothing to match, but the members
				// are still read.
				FieldDescriptor[] fields = _desc == null || _instance == null ? new FieldDescriptor[0] : _desc._fields;
				for (int i = 0; i < mems.length; i++) {
					// Every sender member is read, matched or not, so the stream stays aligned.
					// For sender members a and b with a local field b only, a is read and dropped,
					// and b is set.
					Object v = read(mems[i].type);
					for (int j = 0; j < fields.length; j++) {
						if (fields[j]._idlName.equals(mems[i].name) && fields[j]._field != null) {
							try {
								// Field.set unboxes and widens, so a sent int fits a local long
								// field; a sent long does not fit a local int field.
								fields[j]._field.set(_instance, v);
							} catch (IllegalArgumentException ex) {
								// the sender's type differs: the local field keeps its default
							}
						}
					}
				}
				return;
			}
			FieldDescriptor[] fields = _desc._fields;
			for (int i = 0; i < fields.length; i++) {
				// Every local field is read in declaration order, even one that cannot be set, to
				// keep the stream position.
				Object v = read(fields[i]._class);
				if (fields[i]._field != null && _instance != null)
					fields[i]._field.set(_instance, v);
			}
		} catch (IllegalAccessException ex) {
			throw new IOException(ex.toString());
		}
	}

	void callReadObject() throws IOException {
		// A custom-marshaled class sends a format octet and then a flag that says whether the
		// default fields were written; for other classes the fields count as written.
		In in = new In(true);
		if (_desc._custom) {
			_stream.read_octet();
			in._fields = _stream.read_boolean();
		}
		FieldWriter.invoke(_desc._readObject, _instance, new Object[] { in });
	}

	// writeObject without readObject: the fields, when writeObject wrote them, then data
	// nothing reads.
	void defaultReadObject() throws IOException, ClassNotFoundException {
		// The format octet, then the flag for whether the default fields follow.
		_stream.read_octet();
		if (_stream.read_boolean())
			privateReadFields();
	}

	void callReadExternal() throws IOException, ClassNotFoundException {
		// The format octet is skipped, and In(false) makes defaultReadObject and readFields inside
		// readExternal read nothing.
		_stream.read_octet();
		((Externalizable) _instance).readExternal(new In(false));
	}

	static Object resolveObject(Object o) throws IOException {
		if (o == null)
			return null;
		TypeDescriptor d = TypeDescriptor.get(o.getClass(), true);
		// Without readResolve the object is returned as it is; a static readResolve gets the
		// object as its argument.
		if (d._readResolve == null)
			return o;
		return d._staticReadResolve ? FieldWriter.invoke(d._readResolve, null, new Object[] { o })
				: FieldWriter.invoke(d._readResolve, o, null);
	}

	// The stream handed to readObject and readExternal.
	private final class In extends java.io.ObjectInputStream {

		/**
		 * A one-time flag: the first defaultReadObject or readFields clears it, so the default
		 * fields are read at most once.
		 */
		private boolean _fields;

		/**
		 * The implicit super() is ObjectInputStream's no-arg constructor, which turns on override
		 * mode, so readObject goes to readObjectOverride and no stream header is read.
		 */
		In(boolean fields) throws IOException {
			_fields = fields;
		}

		public void defaultReadObject() throws IOException, ClassNotFoundException {
			if (_fields) {
				_fields = false;
				privateReadFields();
			}
		}

		public GetField readFields() throws IOException {
			Object[] v = null;
			// When the fields were not written, or were already read, v stays null and Get reports
			// every field as defaulted.
			if (_fields) {
				_fields = false;
				FieldDescriptor[] fields = _desc._fields;
				v = new Object[fields.length];
				for (int i = 0; i < fields.length; i++)
					v[i] = FieldReader.this.read(fields[i]._class);
			}
			return new Get(v);
		}

		protected Object readObjectOverride() {
			return readAbstract();
		}

		public Object readUnshared() {
			return readAbstract();
		}

		public int read() {
			return _stream.read_octet() & 0xff;
		}

		/**
		 * Always returns len, never -1 and never a short count.
		 */
		public int read(byte[] b, int off, int len) {
			_stream.read_octet_array(b, off, len);
			return len;
		}

		public void readFully(byte[] b) {
			read(b, 0, b.length);
		}

		public void readFully(byte[] b, int off, int len) {
			read(b, off, len);
		}

		/**
		 * Skips by reading one octet at a time and always reports n.
		 */
		public int skipBytes(int n) {
			for (int i = 0; i < n; i++)
				_stream.read_octet();
			return n;
		}

		public boolean readBoolean() {
			return _stream.read_boolean();
		}

		public byte readByte() {
			return _stream.read_octet();
		}

		public int readUnsignedByte() {
			return read();
		}

		public short readShort() {
			return _stream.read_short();
		}

		public int readUnsignedShort() {
			// The mask maps the signed short onto 0 to 65535, so -1 becomes 65535.
			return _stream.read_short() & 0xffff;
		}

		public char readChar() {
			return _stream.read_wchar();
		}

		public int readInt() {
			return _stream.read_long();
		}

		public long readLong() {
			return _stream.read_longlong();
		}

		public float readFloat() {
			return _stream.read_float();
		}

		public double readDouble() {
			return _stream.read_double();
		}

		/**
		 * Reads a wide string, not modified UTF-8.
		 */
		public String readUTF() {
			return _stream.read_wstring();
		}

		/**
		 * Always 0, because the stream cannot tell how much data is left.
		 */
		public int available() {
			return 0;
		}

		public void close() {
		}
	}

	// The fields readFields read, by index in _desc._fields; all defaulted when none were written.
	private final class Get extends java.io.ObjectInputStream.GetField {

		private final Object[] _values;

		Get(Object[] values) {
			_values = values;
		}

		public java.io.ObjectStreamClass getObjectStreamClass() {
			return java.io.ObjectStreamClass.lookup(_desc._clazz);
		}

		private Object get(String name, Class t, Object def) {
			// The index is looked up before the null check, so FieldWriter.index handles the name
			// and type even when every field is defaulted.
			int i = FieldWriter.index(_desc, name, t);
			return _values == null ? def : _values[i];
		}

		public boolean defaulted(String name) {
			FieldWriter.index(_desc, name, null);
			// The answer is the same for every field: true when nothing was written, false
			// otherwise.
			return _values == null;
		}

		public boolean get(String name, boolean def) {
			// When nothing was written, def is boxed and returned. Otherwise the stored value must
			// be a Boolean, or this cast fails.
			return (Boolean) get(name, boolean.class, def);
		}

		public byte get(String name, byte def) {
			return (Byte) get(name, byte.class, def);
		}

		public char get(String name, char def) {
			return (Character) get(name, char.class, def);
		}

		public short get(String name, short def) {
			return (Short) get(name, short.class, def);
		}

		public int get(String name, int def) {
			return (Integer) get(name, int.class, def);
		}

		public long get(String name, long def) {
			return (Long) get(name, long.class, def);
		}

		public float get(String name, float def) {
			return (Float) get(name, float.class, def);
		}

		public double get(String name, double def) {
			return (Double) get(name, double.class, def);
		}

		public Object get(String name, Object def) {
			return get(name, Object.class, def);
		}
	}
}
