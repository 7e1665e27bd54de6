/*
 * Marshals the share of one value that a single class contributes onto a CORBA 2.3 output stream.
 * init binds the descriptor, instance and stream that every other instance method reads, so
 * writeFields, callWriteObject and callWriteExternal all need init to have run first. The inner
 * Out stream turns ObjectOutputStream calls into CORBA primitives and emits its header lazily,
 * just before the first datum. Put holds putFields values until Out.writeFields marshals them in
 * descriptor order. reset clears the bound state so a pool can hand the writer out again.
 */
package com.mivotro.vbroker.rmi.CORBA;

import com.mivotro.vbroker.util.FieldDescriptor;
import com.mivotro.vbroker.util.TypeDescriptor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.rmi.CORBA.Util;

import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Writes the state one class of a value contributes: its fields in the order of
 * TypeDescriptor._fields, or what its writeObject or writeExternal writes. init writes arrays
 * and strings whole. Custom data starts with the format version octet 1; writeObject data then
 * has a boolean telling whether defaultWriteObject wrote the fields first.
 */
final class FieldWriter {

	// How a field of a reference type is marshalled (RMI-IIOP mapping of its declared type).
	static final int VALUE = 0, ANY = 1, REF = 2, ABSTRACT = 3;

	/**
	 * These three fields are set by init and cleared by reset.
	 */
	TypeDescriptor _desc;

	Object _instance;

	OutputStream _stream;

	void init(TypeDescriptor desc, Object instance, OutputStream stream) throws IOException {
		_desc = desc;
		_instance = instance;
		_stream = stream;
		if (desc._string) {
			stream.write_wstring((String) instance);
		} else if (desc._array) {
			// Array.getLength needs a non-null array. The ulong length comes first, then the
			// elements.
			int n = Array.getLength(instance);
			stream.write_ulong(n);
			if (instance instanceof byte[])
				stream.write_octet_array((byte[]) instance, 0, n);
			else
				for (int i = 0; i < n; i++)
					write(desc._componentType, Array.get(instance, i));
		}
	}

	/**
	 * Drops the references so that an idle pooled writer keeps neither the value nor the stream
	 * reachable.
	 */
	void reset() {
		_desc = null;
		_instance = null;
		_stream = null;
	}

	/**
	 * Classifies a declared reference type. Example: for String, none of the first tests match and
	 * its descriptor is not an interface, so the result is VALUE.
	 */
	static int kind(Class t) {
		if (t == Object.class || t == Serializable.class || t == Externalizable.class)
			return ANY;
		if (org.omg.CORBA.Object.class.isAssignableFrom(t) || java.rmi.Remote.class.isAssignableFrom(t))
			return REF;
		TypeDescriptor d = TypeDescriptor.get(t, true);
		return d._interface && !d._corbaInterface && d._allRemoteMethods ? ABSTRACT : VALUE;
	}

	/**
	 * Primitives arrive boxed and must be the wrapper of t, or the cast throws ClassCastException.
	 * int maps to CORBA long, long to longlong, and char to wchar.
	 */
	void write(Class t, Object v) throws IOException {
		OutputStream out = _stream;
		if (t.isPrimitive()) {
			if (t == int.class)
				out.write_long(((Integer) v).intValue());
			else if (t == long.class)
				out.write_longlong(((Long) v).longValue());
			else if (t == short.class)
				out.write_short(((Short) v).shortValue());
			else if (t == byte.class)
				out.write_octet(((Byte) v).byteValue());
			else if (t == boolean.class)
				out.write_boolean(((Boolean) v).booleanValue());
			else if (t == char.class)
				out.write_wchar(((Character) v).charValue());
			else if (t == float.class)
				out.write_float(((Float) v).floatValue());
			else
				out.write_double(((Double) v).doubleValue());
			return;
		}
		// The declared type, not the runtime class of v, chooses the mapping.
		switch (kind(t)) {
		case ANY:
			Util.writeAny(out, v);
			break;
		case REF:
			Util.writeRemoteObject(out, v);
			break;
		case ABSTRACT:
			Util.writeAbstractObject(out, v);
			break;
		default:
			// Only the value kind demands Serializable. null passes through to write_value.
			if (v != null && !(v instanceof Serializable))
				throw new NotSerializableException(v.getClass().getName());
			out.write_value((Serializable) v);
		}
	}

	/**
	 * For a primitive this reads element 0 of a fresh one-element array, which is the boxed zero:
	 * int gives Integer 0 and boolean gives FALSE. Reference types give null.
	 */
	static Object zero(Class c) {
		return c.isPrimitive() ? Array.get(Array.newInstance(c, 1), 0) : null;
	}

	// The index in desc._fields of the field name of type t (Object.class: any reference type,
	// null: any type).
	static int index(TypeDescriptor desc, String name, Class t) {
		Integer i = (Integer) desc._fieldList.get(name);
		Class c = i == null ? null : desc._fields[i.intValue()]._class;
		// A type mismatch fails only when either side is primitive, so Object.class matches any
		// reference field, and a null t skips the check. Example: put("n", 3) on a long field
		// compares int with long; both are primitive and they differ, so it throws.
		if (c == null || t != null && c != t && (c.isPrimitive() || t.isPrimitive()))
			throw new IllegalArgumentException("no such field " + name + " with type " + t);
		return i.intValue();
	}

	/**
	 * No field names are written, so descriptor order is the only thing that ties each value to
	 * its field.
	 */
	void writeFields() throws IOException {
		FieldDescriptor[] fields = _desc._fields;
		try {
			for (int i = 0; i < fields.length; i++) {
				FieldDescriptor fd = fields[i];
				Object v;
				if (fd._field != null)
					v = fd._field.get(_instance);
				else // a serialPersistentFields entry without a field: its default value
					v = zero(fd._class);
				write(fd._class, v);
			}
		} catch (IllegalAccessException ex) {
			throw new IOException(ex.toString());
		}
	}

	/**
	 * The trailing header(false) covers a writeObject that wrote nothing: the version octet and a
	 * false flag still go out. It does nothing once any write has emitted the header.
	 */
	void callWriteObject() throws IOException {
		Out out = new Out(true);
		invoke(_desc._writeObject, _instance, new Object[] { out });
		out.header(false);
	}

	void callWriteExternal() throws IOException {
		// Out(false) starts with its header counted as written, so Externalizable data gets no
		// defaultWriteObject flag after this octet.
		_stream.write_octet((byte) 1);
		((Externalizable) _instance).writeExternal(new Out(false));
	}

	/**
	 * A static replacer receives the object as its argument, and an instance one is called on it.
	 * Replacement is applied once, and the result is not replaced again.
	 */
	static Object replaceObject(Object o) throws IOException {
		if (o == null)
			return null;
		TypeDescriptor d = TypeDescriptor.get(o.getClass(), true);
		if (d._writeReplace == null)
			return o;
		return d._staticWriteReplace ? invoke(d._writeReplace, null, new Object[] { o })
				: invoke(d._writeReplace, o, null);
	}

	/**
	 * The method's own IOException, RuntimeException or Error reaches the caller unwrapped. Any
	 * other checked throwable becomes an IOException with it as the cause.
	 */
	static Object invoke(Method m, Object target, Object[] args) throws IOException {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException ex) {
			Throwable t = ex.getTargetException();
			if (t instanceof IOException)
				throw (IOException) t;
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw (IOException) new IOException(t.toString()).initCause(t);
		} catch (IllegalAccessException ex) {
			throw new IOException(ex.toString());
		}
	}

	// The stream handed to writeObject and writeExternal.
	private final class Out extends java.io.ObjectOutputStream {

		/**
		 * True once the header is out, or from the start when no header is wanted (writeExternal).
		 */
		private boolean _hdr;

		private Put _put;

		Out(boolean custom) throws IOException {
			_hdr = !custom;
		}

		/**
		 * Writes the version octet and the flag at most once per Out.
		 */
		void header(boolean defaultFields) {
			if (!_hdr) {
				_hdr = true;
				_stream.write_octet((byte) 1);
				_stream.write_boolean(defaultFields);
			}
		}

		public void defaultWriteObject() throws IOException {
			// Once data has gone out the flag can no longer say true, so the default fields must
			// come first. Because _hdr starts true for writeExternal, this also rejects the call
			// there.
			if (_hdr)
				throw new NotActiveException("defaultWriteObject must be called first in writeObject");
			header(true);
			FieldWriter.this.writeFields();
		}

		public PutField putFields() {
			if (_put == null)
				_put = new Put();
			return _put;
		}

		public void writeFields() throws IOException {
			// The same ordering rule as defaultWriteObject applies, and putFields must have
			// created _put.
			if (_hdr || _put == null)
				throw new NotActiveException("writeFields must follow putFields and come first in writeObject");
			header(true);
			FieldDescriptor[] fields = _desc._fields;
			// Every field is written; fields never put carry the defaults that Put filled in.
			for (int i = 0; i < fields.length; i++)
				FieldWriter.this.write(fields[i]._class, _put._values[i]);
		}

		/**
		 * ObjectOutputStream routes writeObject here because Out uses its no-argument constructor.
		 * Objects go as abstract interfaces, so either a value or a remote reference fits.
		 */
		protected void writeObjectOverride(Object obj) throws IOException {
			header(false);
			Util.writeAbstractObject(_stream, obj);
		}

		public void writeUnshared(Object obj) throws IOException {
			writeObjectOverride(obj);
		}

		/**
		 * Only the low 8 bits are sent, as one octet.
		 */
		public void write(int b) {
			header(false);
			_stream.write_octet((byte) b);
		}

		public void write(byte[] b) {
			write(b, 0, b.length);
		}

		public void write(byte[] b, int off, int len) {
			header(false);
			_stream.write_octet_array(b, off, len);
		}

		public void writeBoolean(boolean v) {
			header(false);
			_stream.write_boolean(v);
		}

		public void writeByte(int v) {
			write(v);
		}

		public void writeShort(int v) {
			header(false);
			_stream.write_short((short) v);
		}

		public void writeChar(int v) {
			header(false);
			_stream.write_wchar((char) v);
		}

		public void writeInt(int v) {
			header(false);
			_stream.write_long(v);
		}

		public void writeLong(long v) {
			header(false);
			_stream.write_longlong(v);
		}

		public void writeFloat(float v) {
			header(false);
			_stream.write_float(v);
		}

		public void writeDouble(double v) {
			header(false);
			_stream.write_double(v);
		}

		/**
		 * Each char goes as one octet holding its low 8 bits.
		 */
		public void writeBytes(String s) {
			for (int i = 0; i < s.length(); i++)
				write(s.charAt(i));
		}

		public void writeChars(String s) {
			for (int i = 0; i < s.length(); i++)
				writeChar(s.charAt(i));
		}

		/**
		 * The string goes as a CORBA wstring, not as modified UTF-8.
		 */
		public void writeUTF(String s) {
			header(false);
			_stream.write_wstring(s);
		}

		/**
		 * Out keeps no buffer, and the CORBA stream is not Out's to close.
		 */
		public void flush() {
		}

		public void close() {
		}
	}

	// The values putFields collects, by index in _desc._fields; a field not put keeps its default.
	private final class Put extends java.io.ObjectOutputStream.PutField {

		/**
		 * This reads the outer writer's _desc when Put is created, so it depends on init having
		 * run.
		 */
		final Object[] _values = new Object[_desc._fields.length];

		Put() {
			for (int i = 0; i < _values.length; i++)
				_values[i] = zero(_desc._fields[i]._class);
		}

		private void put(String name, Class t, Object v) {
			// index throws IllegalArgumentException for an unknown name or a primitive type
			// mismatch.
			_values[index(_desc, name, t)] = v;
		}

		public void put(String name, boolean v) {
			put(name, boolean.class, v);
		}

		public void put(String name, byte v) {
			put(name, byte.class, v);
		}

		public void put(String name, char v) {
			put(name, char.class, v);
		}

		public void put(String name, short v) {
			put(name, short.class, v);
		}

		public void put(String name, int v) {
			put(name, int.class, v);
		}

		public void put(String name, long v) {
			put(name, long.class, v);
		}

		public void put(String name, float v) {
			put(name, float.class, v);
		}

		public void put(String name, double v) {
			put(name, double.class, v);
		}

		public void put(String name, Object v) {
			// Object.class accepts any reference field, and the value's class is not checked here.
			put(name, Object.class, v);
		}

		@Deprecated
		public void write(java.io.ObjectOutput out) {
			throw new UnsupportedOperationException("use writeFields");
		}
	}
}
