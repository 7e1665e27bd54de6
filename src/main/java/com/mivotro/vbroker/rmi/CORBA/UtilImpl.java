/*
 * Implements the javax.rmi.CORBA.Util operations for this ORB. Classes load from the given loader,
 * then the thread's context loader, then this class's own loader. Anys, remote references and
 * abstract objects are written through the portable streams, and exceptions are mapped to
 * RemoteException subtypes. copyObject copies values by a round trip through an ORB stream.
 * writeReplaceClass and readResolveClass convert between a Class and a ClassDesc by reflecting on
 * ClassDesc's private fields. isLocal answers false, getTie answers null, and registerTarget
 * throws NO_IMPLEMENT.
 */
package com.mivotro.vbroker.rmi.CORBA;

import com.mivotro.vbroker.util.RepIdFunctions;
import com.mivotro.vbroker.util.TypeDescriptor;
import com.mivotro.vbroker.util.VBLogger;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.rmi.CORBA.ClassDesc;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The javax.rmi.CORBA.Util delegate of this ORB (system property javax.rmi.CORBA.UtilClass).
 */
public class UtilImpl implements javax.rmi.CORBA.UtilDelegate {

	// Throwables travel Java-serialized when this and the stream's alternative mapping are on.
	public static boolean _alternativeMarshall = Boolean.getBoolean("vbroker.rmi.alternativeMarshall");

	public static VBLogger _logger;

	public javax.rmi.CORBA.ValueHandler createValueHandler() {
		ValueHandlerImpl vh = new ValueHandlerImpl();
		// the ORB's streams keep the indirection table the handler registers values in
		vh.visiORB(true);
		return vh;
	}

	/**
	 * remoteCodebase is never consulted. The first two lookups pass initialize false, while the
	 * final Class.forName uses UtilImpl's own loader and initializes the class. A miss in all
	 * three throws the last ClassNotFoundException.
	 */
	public Class loadClass(String className, String remoteCodebase, ClassLoader loader)
			throws ClassNotFoundException {
		if (loader != null) {
			try {
				return Class.forName(className, false, loader);
			} catch (ClassNotFoundException ex) {
				// try the other loaders
			}
		}
		ClassLoader ctx = Thread.currentThread().getContextClassLoader();
		if (ctx != null) {
			try {
				return Class.forName(className, false, ctx);
			} catch (ClassNotFoundException ex) {
				// try this class's loader
			}
		}
		return Class.forName(className);
	}

	public String getCodebase(Class clz) {
		// Every class reports the same codebase: the system property, or null when it is unset.
		return System.getProperty("java.rmi.server.codebase");
	}

	// java.lang.Class travels as a ClassDesc (repository id and codebase of the class).
	static Serializable writeReplaceClass(Serializable o) {
		ClassDesc desc = new ClassDesc();
		// The repository id comes from the class's TypeDescriptor.
		field(desc, "repid", TypeDescriptor.get((Class) o, true)._repId);
		field(desc, "codebase", System.getProperty("java.rmi.server.codebase"));
		return desc;
	}

	static Serializable readResolveClass(Serializable o) {
		try {
			// A class that cannot be loaded surfaces as MARSHAL.
			return javax.rmi.CORBA.Util.loadClass(RepIdFunctions.fromRepId((String) field(o, "repid", null)),
					(String) field(o, "codebase", null), null);
		} catch (ClassNotFoundException ex) {
			throw new MARSHAL(ex.toString());
		}
	}

	// Reads a field of a ClassDesc, after setting it when value is not null.
	private static Object field(Object desc, String name, Object value) {
		try {
			// ClassDesc's fields are private, hence setAccessible. Any reflection failure becomes
			// MARSHAL.
			java.lang.reflect.Field f = ClassDesc.class.getDeclaredField(name);
			f.setAccessible(true);
			if (value != null)
				f.set(desc, value);
			return f.get(desc);
		} catch (Exception ex) {
			throw new MARSHAL(ex.toString());
		}
	}

	// An any holds a CORBA object reference, or a value with the TypeCode of its class; null
	// is the empty any.
	public void writeAny(OutputStream out, Object obj) {
		// The any comes from the stream's own ORB. A non-null object that is not a CORBA object
		// must be Serializable, or the cast throws ClassCastException.
		Any any = out.orb().create_any();
		if (obj instanceof org.omg.CORBA.Object)
			any.insert_Object((org.omg.CORBA.Object) obj);
		else if (obj != null)
			any.insert_Value((Serializable) obj, TypeDescriptor.get(obj.getClass(), true)._typeCode);
		out.write_any(any);
	}

	public Object readAny(InputStream in) {
		Any any = in.read_any();
		// Null and void anys give null, object references extract as objects, and every other kind
		// extracts as a value.
		switch (any.type().kind().value()) {
		case TCKind._tk_null:
		case TCKind._tk_void:
			return null;
		case TCKind._tk_objref:
			return any.extract_Object();
		default:
			return any.extract_Value();
		}
	}

	public void writeRemoteObject(OutputStream out, Object obj) {
		// A Remote object that has not become a CORBA object cannot be written.
		if (obj != null && !(obj instanceof org.omg.CORBA.Object))
			throw new MARSHAL("Remote object " + obj.getClass().getName() + " is not exported");
		out.write_Object((org.omg.CORBA.Object) obj);
	}

	public void writeAbstractObject(OutputStream out, Object obj) {
		((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(obj);
	}

	public RemoteException mapSystemException(org.omg.CORBA.SystemException ex) {
		return new RemoteException("CORBA " + ex, ex);
	}

	public RemoteException wrapException(Throwable t) {
		// Errors become ServerError and RemoteExceptions become ServerException. Unchecked
		// exceptions are rethrown, and other checked exceptions become UnexpectedException.
		if (t instanceof Error)
			return new java.rmi.ServerError(t.toString(), (Error) t);
		if (t instanceof RemoteException)
			return new java.rmi.ServerException(t.toString(), (Exception) t);
		if (t instanceof RuntimeException)
			throw (RuntimeException) t;
		return new java.rmi.UnexpectedException(t.toString(), (Exception) t);
	}

	// Values are copied by marshalling them through the ORB's streams; references are shared.
	public Object copyObject(Object obj, org.omg.CORBA.ORB orb) throws RemoteException {
		// Non-serializable objects and references are returned as they are, not copied.
		if (!(obj instanceof Serializable) || obj instanceof org.omg.CORBA.Object
				|| obj instanceof java.rmi.Remote)
			return obj;
		org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) orb
				.create_output_stream();
		// Writing and then reading back the same buffer yields new instances.
		out.write_value((Serializable) obj);
		return ((org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream()).read_value();
	}

	public Object[] copyObjects(Object[] objs, org.omg.CORBA.ORB orb) throws RemoteException {
		Object[] res = new Object[objs.length];
		// Each element is copied through its own stream, so two elements that point to one object
		// get separate copies.
		for (int i = 0; i < objs.length; i++)
			res[i] = copyObject(objs[i], orb);
		return res;
	}

	public boolean isLocal(javax.rmi.CORBA.Stub stub) throws RemoteException {
		return false;
	}

	public void registerTarget(javax.rmi.CORBA.Tie tie, java.rmi.Remote target) {
		throw new NO_IMPLEMENT("registerTarget");
	}

	public void unexportObject(java.rmi.Remote target) throws java.rmi.NoSuchObjectException {
		throw new java.rmi.NoSuchObjectException("not exported");
	}

	public javax.rmi.CORBA.Tie getTie(java.rmi.Remote target) {
		return null;
	}
}
