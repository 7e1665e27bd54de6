/*
 * Holds, as static constants, the Java classes and IDL TypeCodes that the Java-to-IDL code
 * compares against. Everything is built once, when the class is first initialized, and init exists
 * only to trigger that.
 */
package com.mivotro.vbroker.util;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;

/**
 * The Java classes and IDL TypeCodes that the Java to IDL mapping treats specially, built once
 * with the singleton ORB. EJB types are looked up by name and stay null when absent.
 */
public final class JavaClassTable {

	/**
	 * Declared first on purpose: static initializers run in textual order, and tc and the
	 * create_*_tc calls below read orb. Moved lower, it would still be null and they would throw
	 * NullPointerException.
	 */
	public static final org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init();

	public static final Class _object = Object.class;
	public static final Class _serializable = java.io.Serializable.class;
	public static final Class _externalizable = java.io.Externalizable.class;
	public static final Class _stringClass = String.class;
	public static final Class _classClass = Class.class;
	public static final Class _classDesc = javax.rmi.CORBA.ClassDesc.class;
	public static final Class _any = org.omg.CORBA.Any.class;
	public static final Class _typecodeClass = TypeCode.class;
	public static final Class _rmiRemote = java.rmi.Remote.class;
	public static final Class _rmiRemoteObject = java.rmi.server.RemoteObject.class;
	public static final Class _rmiRemoteException = java.rmi.RemoteException.class;
	public static final Class _corbaObject = org.omg.CORBA.Object.class;
	public static final Class _corbaLocalObject = org.omg.CORBA.LocalObject.class;
	/**
	 * Loaded by name, so it is null when that class cannot be loaded.
	 */
	public static final Class _corbaLocalInterface = load("org.omg.CORBA.LocalInterface");
	public static final Class _idlEntity = org.omg.CORBA.portable.IDLEntity.class;
	public static final Class _corbaValue = org.omg.CORBA.portable.ValueBase.class;
	public static final Class _streamableValue = org.omg.CORBA.portable.StreamableValue.class;
	public static final Class _customValue = org.omg.CORBA.portable.CustomValue.class;
	public static final Class _systemException = org.omg.CORBA.SystemException.class;
	public static final Class _runtimeException = RuntimeException.class;
	public static final Class _IOException = java.io.IOException.class;
	public static final Class _Exception = Exception.class;
	public static final Class _Throwable = Throwable.class;
	/**
	 * Each of these four is null when its class cannot be loaded. Test them for null before
	 * calling isAssignableFrom or similar.
	 */
	public static final Class _ejbObject = load("javax.ejb.EJBObject");
	public static final Class _ejbHome = load("javax.ejb.EJBHome");
	public static final Class _ejbLocalObject = load("javax.ejb.EJBLocalObject");
	public static final Class _ejbLocalHome = load("javax.ejb.EJBLocalHome");

	/**
	 * Parameter lists matching the serialization hook signatures: writeObject and readObject take
	 * one stream, while writeReplace and readResolve take none.
	 */
	public static final Class[] writeObjectArgs = { java.io.ObjectOutputStream.class };
	public static final Class[] readObjectArgs = { java.io.ObjectInputStream.class };
	public static final Class[] writeReplaceArgs = {};
	public static final Class[] readResolveArgs = {};

	public static final TypeCode _nullTc = tc(TCKind.tk_null);
	public static final TypeCode _longTc = tc(TCKind.tk_long);
	public static final TypeCode _shortTc = tc(TCKind.tk_short);
	public static final TypeCode _longlongTc = tc(TCKind.tk_longlong);
	public static final TypeCode _floatTc = tc(TCKind.tk_float);
	public static final TypeCode _doubleTc = tc(TCKind.tk_double);
	public static final TypeCode _booleanTc = tc(TCKind.tk_boolean);
	public static final TypeCode _octetTc = tc(TCKind.tk_octet);
	public static final TypeCode _wcharTc = tc(TCKind.tk_wchar);
	public static final TypeCode _anyTc = tc(TCKind.tk_any);
	public static final TypeCode _typeCodeTc = tc(TCKind.tk_TypeCode);
	// java.lang.Object maps to any; Serializable and Externalizable to ::java::io aliases of any.
	public static final TypeCode _objectTc = _anyTc;
	public static final TypeCode _serializableTc = orb.create_alias_tc(
			"IDL:java/io/Serializable:1.0", "Serializable", _anyTc);
	public static final TypeCode _externalizableTc = orb.create_alias_tc(
			"IDL:java/io/Externalizable:1.0", "Externalizable", _anyTc);
	/**
	 * A length of 0 makes the wstring unbounded, so every String becomes a WStringValue box around
	 * an unbounded wstring.
	 */
	public static final TypeCode _stringTc = orb.create_value_box_tc(
			"IDL:omg.org/CORBA/WStringValue:1.0", "WStringValue", orb.create_wstring_tc(0));
	public static final TypeCode _corbaObjectTc = orb.create_interface_tc(
			"IDL:omg.org/CORBA/Object:1.0", "Object");
	/**
	 * The same TypeCode object as _corbaObjectTc, so remote interfaces and CORBA objects map to
	 * the same IDL Object type.
	 */
	public static final TypeCode _remoteTc = _corbaObjectTc;

	// Loading this class builds the tables.
	public static void init() {
	}

	private static TypeCode tc(TCKind kind) {
		return orb.get_primitive_tc(kind);
	}

	/**
	 * Any Throwable counts as not found and gives null, including linkage errors raised while the
	 * class is initialized.
	 */
	private static Class load(String name) {
		try {
			return Class.forName(name);
		} catch (Throwable t) {
			return null;
		}
	}
}
