/*
 * Builds and caches one descriptor per Java class, describing how that class maps onto CORBA IDL
 * for RMI over IIOP. Each descriptor records the type's kind (primitive, array, value, remote or
 * CORBA interface, IDL entity or exception), its repository id, IDL names, serial fields,
 * operations, attributes, serialization hooks and TypeCode. get is the entry point: it looks the
 * class up in a shared table, or else constructs a descriptor, stores it and then calls process.
 * The constructor runs the cheap steps, each one reading flags set by the step before; process
 * fills in bases, fields, methods, the sorted field array and the TypeCode. A descriptor is
 * published before process ends, so recursive lookups on the creating thread see it half built,
 * while other threads block in waitForProcess.
 */
package com.mivotro.vbroker.util;

import com.mivotro.vbroker.compiler.util.ErrorReporter;

import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Enumeration;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.VM_ABSTRACT;
import org.omg.CORBA.VM_CUSTOM;
import org.omg.CORBA.VM_NONE;
import org.omg.CORBA.ValueMember;

public final class TypeDescriptor {

	static {
		// These defaults stay in force when UtilImpl cannot be loaded, because the system
		// properties are read only after Class.forName succeeds.
		_allowSerialRemote = true;
		_deserializeTDGet = true;
		// Runs before every static field initializer below, which all come later in the text;
		// _nullDescriptor in particular takes its TypeCode from JavaClassTable.
		JavaClassTable.init();

		/*
		 * UtilImpl provides the writeReplace/readResolve hooks used for
		 * java.lang.Class and class descriptors.
		 */
		try {
			// The loaded class is kept so getWriteReplaceClassMethod and getReadResolveClassMethod
			// can look up their static hooks; when loading fails it stays null and both return
			// null.
			_utilClass = Class
					.forName("com.mivotro.vbroker.rmi.CORBA.UtilImpl");
			_allowSerialRemote = Boolean.valueOf(
					System.getProperty("vbroker.rmi.allowSerialRemote", "true"))
					.booleanValue();
			// When this is false, get serialises every lookup on _descriptorTable instead of using
			// the lock-free read plus the _auxTable path.
			_deserializeTDGet = Boolean.valueOf(
					System.getProperty("vbroker.rmi.deserializeTDGet", "true"))
					.booleanValue();
		} catch (ClassNotFoundException ex) {
			// ignore
		}
	}

	/**
	 * The class being described. For CORBA object implementation classes, doClassIntrospection may
	 * replace it with one of the class's interfaces, and every later step works on that
	 * replacement.
	 */
	public Class _clazz;

	/**
	 * True for descriptors used while marshalling and false for compile-time IDL generation. It
	 * picks the key scheme for _fieldList, and it decides whether problems throw or are reported
	 * through _ER.
	 */
	public boolean _runtime;

	/**
	 * Set only for serializable non-interface classes, through ObjectStreamClass.lookup in
	 * doClassIntrospection; doHash, getSerialVersionUID and doFieldIntrospection read it.
	 */
	public ObjectStreamClass _oclazz;

	/**
	 * JVM type descriptor built by getDescriptor, for example "[I" for int[].
	 */
	public String _signature;

	/**
	 * Result of doRemoteMethodsCheck, also forced true for CORBA interfaces; doTypeCode uses it to
	 * choose an abstract interface or an abstract value TypeCode for plain Java interfaces.
	 */
	public boolean _allRemoteMethods = false;

	/**
	 * True for Externalizable classes and for serializable classes with a valid private
	 * writeObject; it selects VM_CUSTOM in doTypeCode and excuses missing persistent fields.
	 */
	public boolean _custom;

	public boolean _abstract;

	public boolean _corbaInterface = false;

	public boolean _corbaLocal = false;

	/**
	 * The "<Name>Operations" interface of a CORBA interface, found in doBasesIntrospection; when
	 * set, doMethodsAndAttributes reads operations from it instead of from _clazz.
	 */
	public Class _corbaOperationsInterface = null;

	public boolean _ejbObject = false;

	public boolean _ejbLocalObject = false;

	public boolean _remoteObject = false;

	/**
	 * Set with _remoteObject for non-serializable classes that implement Remote or extend
	 * RemoteObject, whose _fullName comes from _pseudoName.
	 */
	public boolean _multiRemote = false;

	public boolean _corbaIdlEntity;

	public boolean _corbaValue = false;

	/**
	 * The nearest class in the superclass chain that directly implements StreamableValue,
	 * CustomValue or the value marker; its helper supplies the TypeCode.
	 */
	public Class _corbaValueType = null;

	/**
	 * Stub class name for remote and CORBA object types, set in doPrimitives.
	 */
	public String _stubClassName;

	public boolean _exception = false;

	/**
	 * Marks RemoteException, CORBA SystemException and RuntimeException subclasses, which are
	 * exceptions but are flagged to be ignored.
	 */
	public boolean _ignoreException = false;

	/**
	 * Exception name with a trailing "Exception" or "Error" replaced by "Ex", built in doNames.
	 */
	public String _exName;

	/**
	 * True when the class's private static final serialPersistentFields was used for the
	 * structural hash.
	 */
	public boolean _hasSerialPF = false;

	public boolean _serial = false;

	public boolean _external = false;

	/**
	 * First superclass of _clazz that is not Serializable; it is _clazz itself when the class is
	 * not serializable.
	 */
	public Class _initClass = null;

	public boolean _interface = false;

	/**
	 * Differs from _idlName only for char, which becomes "wchar", and for arrays whose deepest
	 * component is char.
	 */
	public String _realidlName = "";

	/**
	 * Value members built in doTypeCode from _fields, in the same sorted order; empty for
	 * Externalizable classes.
	 */
	public ValueMember[] _mems;

	public boolean _array = false;

	/**
	 * Array depth: int[][] gives 2.
	 */
	public int _dimensions = 0;

	public Class _componentType = null;

	public Class _deepestComponentType = null;

	/**
	 * Descriptor of the one-level-down component type, fetched in doTypeCode to build the sequence
	 * TypeCode.
	 */
	public TypeDescriptor _componentDesc = null;

	/**
	 * Set for String, IDL entities, arrays and non-abstract serializable classes once their value
	 * TypeCode is built.
	 */
	public boolean _rmiValue = false;

	public boolean _string = false;

	/**
	 * Repository id built by doRepId, compared in locateDesc to pick the right class loader.
	 */
	public String _repId;

	/**
	 * 0 for non-serializable types, 1 for Externalizable ones, otherwise the first 8 bytes of a
	 * SHA digest; see doHash.
	 */
	public long _structuralHash = 0;

	/**
	 * The structural hash as 16 upper-case hex digits, zero padded; set only for serializable
	 * types.
	 */
	public String _hashHexStr;

	public String _fullName;

	public String _name;

	/**
	 * _fullName split on dots, used for the "::"-joined IDL name of IDL entities.
	 */
	public String[] _namesArray;

	public String _idlName;

	public String _fullIdlName;

	/**
	 * Class name kept for remote classes so doNames can use it as _fullName.
	 */
	public String _pseudoName;

	/**
	 * Text before the '$' of a nested class name, set in doNames.
	 */
	public String _definedInName;

	/**
	 * Every name taken by operations and attributes. hasNameConflict checks it here and in the
	 * direct bases to decide on the "__" suffix and on mangling.
	 */
	public UnGuardedHashtable _names = new UnGuardedHashtable();

	/**
	 * Operation name to MethodDescriptor, filled by doMethodsAndAttributes after name clashes are
	 * resolved.
	 */
	public UnGuardedHashtable _operations = new UnGuardedHashtable();

	/**
	 * Attribute name to AttributeDescriptor, built from get, is and set methods.
	 */
	public UnGuardedHashtable _attributes = new UnGuardedHashtable();

	/**
	 * Maps a name to a FieldDescriptor during introspection, and after cleanup maps the same name
	 * to an Integer index into _fields. Code that reads it must know which phase has run.
	 */
	public UnGuardedHashtable _fieldList = new UnGuardedHashtable();

	/**
	 * Fields sorted by cleanup with primitive fields first and each group sorted by name; null
	 * until process reaches cleanup.
	 */
	public FieldDescriptor[] _fields = null;

	/**
	 * Public static final primitive or String fields of compile-time types, keyed by IDL name and
	 * holding their values.
	 */
	public UnGuardedHashtable _constants = new UnGuardedHashtable();

	/**
	 * Descriptor of a serializable superclass. A non-serializable superclass goes into _bases
	 * instead.
	 */
	public TypeDescriptor _basevalue;

	/**
	 * Interface bases from doBasesIntrospection, preceded by any non-serializable superclass that
	 * doClassIntrospection placed here first.
	 */
	public TypeDescriptor[] _bases = null;

	/**
	 * Set by setToSuperOfEJBLocal; it forces doMethodsAndAttributes to run, and it drops the EJB
	 * local method names from attributes.
	 */
	public boolean _isSuperOfMappedEJBLocalIDL = false;

	/**
	 * Set early by doPrimitives, often to a recursive placeholder, and replaced by doTypeCode for
	 * most non-primitive kinds.
	 */
	public TypeCode _typeCode;

	/* meta-data specifics */
	public java.lang.reflect.Method _readObject = null;

	/**
	 * Private, non-static, non-abstract void writeObject of a serializable class, made accessible;
	 * null otherwise.
	 */
	public java.lang.reflect.Method _writeObject = null;

	/**
	 * True when writeObject exists without readObject, so reading uses default field handling.
	 */
	public boolean _defaultReader = false;

	public boolean _defaultWriter = false;

	public java.lang.reflect.Method _readResolve = null;

	/**
	 * True only for the class-descriptor type, whose readResolve is a static UtilImpl method that
	 * doCustomIntrospection must not replace.
	 */
	public boolean _staticReadResolve = false;

	public java.lang.reflect.Method _writeReplace = null;

	public boolean _staticWriteReplace = false;

	/**
	 * Count of primitive stream fields; _numObjFields holds the rest, and both are filled only on
	 * the serial-fields path.
	 */
	public int _numPrimFields = 0;

	public int _numObjFields = 0;

	/**
	 * Sum of the byte sizes of primitive stream fields, for example an int and a double give 12.
	 */
	public int _primFieldsDataSize = 0;

	/**
	 * True when any non-static, non-transient declared field is final.
	 */
	public boolean _hasNonStaticFinal = false;

	/**
	 * Stream fields from ObjectStreamClass, sorted by name.
	 */
	public ObjectStreamField[] _objectStreamFields = null;

	public char[] _primFieldTC = null;

	/**
	 * Set for plain Java interfaces that are neither remote nor CORBA; it lets their methods be
	 * read as attributes.
	 */
	public boolean intf_noextend = false;

	/**
	 * With _creatorThread, this drives waitForProcess: other threads wait until this is true, and
	 * after process both are reset so no thread waits again.
	 */
	private boolean _isCompleted = false;

	private Thread _creatorThread = null;

	/**
	 * Pairs of primitive class and JVM descriptor letter, scanned two entries at a time by
	 * getDescriptor; void maps to an empty string.
	 */
	static final Object[] primitiveMap = { byte.class, "B", char.class, "C",
			double.class, "D", float.class, "F", int.class, "I", long.class,
			"J", short.class, "S", boolean.class, "Z", void.class, "" };

	/**
	 * Parameter list of UtilImpl's writeReplaceClass and readResolveClass: a single Serializable.
	 */
	private static final Class[] _classMethodsArgs = { java.io.Serializable.class };

	private static Method _readResolveClass;

	private static Method _writeReplaceClass;

	private static Class _utilClass;

	private static final Class[] NO_PARAMS = new Class[0];

	private static final Object[] NO_ARGS = new Object[0];

	private static boolean _allowSerialRemote;

	private static boolean _deserializeTDGet;

	/**
	 * False only for descriptors that still need process(); doPrimitives sets it, and process
	 * returns at once when it is true.
	 */
	private boolean _processed = false;

	/**
	 * Orders ObjectStreamFields by name, so the hash input and _objectStreamFields do not depend
	 * on reflection order.
	 */
	private static final QuickSort _osfSorter = new QuickSort(
			new Comparator() {
				public int compare(Object a, Object b) {
					ObjectStreamField x = (ObjectStreamField) a;
					ObjectStreamField y = (ObjectStreamField) b;
					return x.getName().compareTo(y.getName());
				}
			});

	/**
	 * Orders reflected Fields by name for the structural hash.
	 */
	private static final QuickSort _fieldsSorter = new QuickSort(
			new Comparator() {
				public int compare(Object a, Object b) {
					Field x = (Field) a;
					Field y = (Field) b;
					return x.getName().compareTo(y.getName());
				}
			});

	/**
	 * Main cache from Class to descriptor, read without locking by get when _deserializeTDGet is
	 * true.
	 */
	private static UnGuardedHashtable _descriptorTable = new UnGuardedHashtable();

	/**
	 * Cache that getSynch writes under the class lock; it is promoted to _descriptorTable after
	 * more than AUX_LIMIT hits.
	 */
	private static UnGuardedHashtable _auxTable = new UnGuardedHashtable();

	private static int _auxCount = 0;

	/**
	 * Shared descriptor for a null class: the constructor skips introspection, and doPrimitives
	 * gives it the null TypeCode and marks it complete.
	 */
	private static final TypeDescriptor _nullDescriptor = new TypeDescriptor(
			null, false);

	/**
	 * Orders FieldDescriptors with primitives first, then by name inside each group; fields int a,
	 * Object b and long c sort as a, c, b.
	 */
	private static final QuickSort _sorter = new QuickSort(new Comparator() {
		public int compare(Object a, Object b) {
			FieldDescriptor fa = (FieldDescriptor) a;
			FieldDescriptor fb = (FieldDescriptor) b;
			boolean fap = fa._class.isPrimitive();
			boolean fbp = fb._class.isPrimitive();
			if ((fap && fbp) || (!fap && !fbp)) {
				return fa._name.compareTo(fb._name);
			} else if (fap) {
				return -1;
			} else { // fbp is true
				return 1;
			}
		}
	});

	private static ErrorReporter _ER;

	/**
	 * Number of _auxTable hits after which the auxiliary table becomes the main one.
	 */
	private static final int AUX_LIMIT = 15;

	/**
	 * Weak references to the class loaders of classes passed through getSynch, searched by
	 * locateDesc.
	 */
	private static UnGuardedVector _allClassLoaders = new UnGuardedVector();

	/**
	 * The order matters: doNames needs the kind flags from doClassIntrospection, doRepId needs
	 * _fullName from doNames, and doPrimitives needs _repId and _idlName for the interface
	 * TypeCodes it creates.
	 */
	public TypeDescriptor(Class cls, boolean runtime) {
		_clazz = cls;
		_runtime = runtime;
		// Recorded so that recursive get calls on this same thread do not wait on a descriptor
		// they are still building.
		_creatorThread = Thread.currentThread();

		if (_clazz != null) {
			doClassIntrospection();
			doSignature();
			doNames();
			doRepId();
		}
		doPrimitives();

		// Types fully handled by doPrimitives, such as primitives, Object, String, CORBA Object
		// and Remote, never look up serialization hooks.
		if (_processed)
			return;

		doCustomIntrospection();
	}

	/**
	 * A thread other than the creator blocks until process calls notifyAll, and the creator
	 * returns at once, so recursion through get cannot deadlock on itself. _isCompleted is checked
	 * again under the monitor so a completion that already happened is not waited for. An
	 * interrupt ends the wait and returns the descriptor as it stands.
	 */
	private void waitForProcess() {
		if (_creatorThread != null && _creatorThread != Thread.currentThread()) {
			synchronized (this) {
				if (_isCompleted)
					return;

				try {
					wait();
				} catch (InterruptedException ie) {
					// ignore
				}
			}
		}
	}

	/**
	 * The steps run in this order because the field names feed the clash checks for operations,
	 * cleanup may turn _fieldList into indexes only after methods are handled, and doTypeCode
	 * reads the sorted _fields.
	 */
	private final void process() {
		if (_processed)
			return;

		doBasesIntrospection();
		doFieldIntrospection();
		doMethodsAndAttributes();
		cleanup();
		doTypeCode();

		// Completion is published and the creator cleared before waking every thread parked in
		// waitForProcess.
		_isCompleted = true;
		_creatorThread = null;
		synchronized (this) {
			//
			// -- notify all waiting threads that this class has been processed
			//
			notifyAll();
		}
	}

	/**
	 * Gives IDL:<name>:1.0 for CORBA interfaces that are not RMI remote. Everything else gets
	 * RMI:<name>:<hash>, plus :<serialVersionUID> for serializable types, with characters outside
	 * the IDL table escaped. A non-serializable class gets RMI:<name>:0000000000000000.
	 */
	private final void doRepId() {
		// String gets the fixed WStringValue id, whatever flags introspection set.
		if (_fullName.equals("java.lang.String")) {
			/* ugly hack #2 for strings */
			_repId = "IDL:omg.org/CORBA/WStringValue:1.0";
			return;
		}

		StringBuffer buf;
		if (_corbaInterface && !_remoteObject) {
			buf = new StringBuffer("IDL:");
			buf.append(toUnicodeStyleString(_fullName));
			buf.append(":1.0");
		} else {
			buf = new StringBuffer("RMI:");
			buf.append(toUnicodeStyleString(_fullName));
			// The hash is computed here because doRepId runs inside the constructor, after
			// doClassIntrospection has set _serial, _external and _oclazz.
			if (_serial) {
				doHash();
				buf.append(":");
				String hexHash = Long.toHexString(_structuralHash)
						.toUpperCase();
				StringBuffer sb = new StringBuffer();
				// Pads to 16 digits: a hash of 0x1A2B gives "1A2B", 12 zeros are added in front,
				// and the result is "0000000000001A2B".
				int diff = 16 - hexHash.length();
				for (int i = 0; i < diff; i++) {
					sb.append("0");
				}
				sb.append(hexHash);
				_hashHexStr = sb.toString();
				buf.append(_hashHexStr);

				// If the uid cannot be read, the id simply ends after the hash part.
				try {
					long uid = getSerialVersionUID();
					buf.append(":");
					String str = Long.toHexString(uid).toUpperCase();
					// Long.toHexString of a negative uid already has 16 digits, so diff is 0 and
					// nothing is prepended.
					diff = 16 - str.length();
					for (int i = 0; i < diff; i++) {
						buf.append("0");
					}
					buf.append(str);
				} catch (Exception ex) { /* ignore */
				}

			} else {
				buf.append(":0000000000000000");
			}
		}

		_repId = buf.toString();
	}

	/**
	 * Builds a SHA digest over the superclass's structural hash, then 1 or 2 for the absence or
	 * presence of a declared writeObject, then each field's name and JVM descriptor in name order.
	 * The first 8 digest bytes become the hash.
	 */
	private final void doHash() {
		_structuralHash = 0;
		if (_external) {
			_structuralHash = 1;
		} else if (_serial && _clazz != null) {
			try {
				UnGuardedByteArrayOutputStream bout = new UnGuardedByteArrayOutputStream();
				UnGuardedDataOutputStream stream = new UnGuardedDataOutputStream(
						bout);
				// get on the superclass recurses up the chain; Object and other non-serializable
				// roots contribute 0.
				stream.writeLong(get(_clazz.getSuperclass(), _runtime)._structuralHash);

				// Compute the structural hash for the class
				Method m = null;
				try {
					m = _clazz
							.getDeclaredMethod("writeObject", JavaClassTable.writeObjectArgs);
				} catch (NoSuchMethodException ex) {
					// ok
				}
				stream.writeInt(m == null ? 1 : 2);

				Field f = null;
				// serialPersistentFields counts only when it is private static final and _oclazz
				// exists; otherwise f is reset to null so the declared-fields path runs.
				try {
					f = _clazz.getDeclaredField("serialPersistentFields");
					int mods = f.getModifiers();
					if (Modifier.isPrivate(mods) && Modifier.isStatic(mods)
							&& Modifier.isFinal(mods) && _oclazz != null) {
						// we have access to serialPersistentFields
						_hasSerialPF = true;
						ObjectStreamField[] fields = _oclazz.getFields();
						_osfSorter.quicksort(fields, 0, fields.length - 1);
						for (int i = 0; i < fields.length; i++) {
							stream.writeUTF(fields[i].getName());
							stream.writeUTF(getDescriptor(fields[i].getType()));
						}
					} else {
						f = null; // loose it
					}
				} catch (NoSuchFieldException nsfe) {
					// The field is not present -- just do the regular way
				}
				if (f == null) {
					Field[] fields = getFields();
					for (int i = 0; i < fields.length; ++i) {
						stream.writeUTF(fields[i].getName());
						stream.writeUTF(getDescriptor(fields[i].getType()));
					}
				}
				stream.close();
				MessageDigest mdig = MessageDigest.getInstance("SHA");
				byte[] hash = mdig.digest(bout.toByteArray());

				// Bytes are packed little-endian: byte i fills bits 8i to 8i+7, so digest bytes 01
				// 02 followed by zeros give 0x0201.
				for (int i = 0; i < Math.min(8, hash.length); ++i) {
					_structuralHash += (long) (hash[i] & 0xFF) << (i * 8);
				}
			} catch (RuntimeException rex) {
				throw rex;
			} catch (Throwable t) {
				throw new RuntimeException(
						"Error during calculating structural hash code for class:"
								+ _clazz + "[" + t + "]");
			}
		}
	}

	/**
	 * Returns this class's own non-static, non-transient fields sorted by name; superclass fields
	 * reach the hash only through the superclass hash.
	 */
	private final Field[] getFields() {
		Field[] allFields = _clazz.getDeclaredFields();
		UnGuardedVector validFields = new UnGuardedVector(allFields.length);
		for (int i = 0; i < allFields.length; i++) {
			Field f = allFields[i];
			int mods = f.getModifiers();
			if (Modifier.isTransient(mods) || Modifier.isStatic(mods))
				continue;
			validFields.addElement(f);
		}
		allFields = new Field[validFields.size()];
		validFields.copyInto(allFields);
		_fieldsSorter.quicksort(allFields, 0, allFields.length - 1);
		return allFields;
	}

	/**
	 * Builds the JVM descriptor recursively: int gives "I", int[][] gives "[[I", and String gives
	 * "Ljava/lang/String;".
	 */
	private final String getDescriptor(Class clazz) {
		if (clazz.isPrimitive()) {
			for (int i = 0; i < primitiveMap.length; i += 2) {
				if (primitiveMap[i] == clazz)
					return (String) primitiveMap[i + 1];
			}
			throw new RuntimeException("Unknown primitive type " + clazz);
		} else if (clazz.isArray()) {
			return "[" + getDescriptor(clazz.getComponentType());
		} else {
			return "L" + clazz.getName().replace('.', '/') + ";";
		}
	}

	/**
	 * If the class's static initialiser fails while the uid is computed, a warning goes to _ER
	 * when it is set, and a fixed fallback uid is returned.
	 */
	private final long getSerialVersionUID()
			throws NoSuchFieldException, SecurityException {
		try {
			return _oclazz.getSerialVersionUID();
		} catch (ExceptionInInitializerError er) {
			if (_ER != null)
				_ER.warn("Comp.FE.JAVA.incomputableUid", _oclazz.getName());
		}
		return -6075988259657367330L;
	}

	/**
	 * Uses _clazz after introspection, so a replaced interface yields that interface's descriptor.
	 */
	private final void doSignature() {
		_signature = getDescriptor(_clazz);
	}

	/* assume not interface */
	private final void doPrimitives() {
		// Each type starts out as processed and complete; the branches below that need process()
		// clear both flags again.
		_processed = true;
		_isCompleted = true;

		if (_clazz == null) {
			_typeCode = JavaClassTable._nullTc;
			return;
		}

		if (!_clazz.isPrimitive()) {
			if (_clazz == JavaClassTable._object) {
				_typeCode = JavaClassTable._objectTc;
				return;
			} else if (_clazz == JavaClassTable._serializable) {
				_typeCode = JavaClassTable._serializableTc;
				return;
			} else if (_clazz == JavaClassTable._externalizable) {
				_typeCode = JavaClassTable._externalizableTc;
				return;
			} else if (_clazz == JavaClassTable._stringClass) {
				_string = true;
				_typeCode = JavaClassTable._stringTc;
				_rmiValue = true;
				return;
			} else if (_clazz == JavaClassTable._any) {
				_typeCode = JavaClassTable._anyTc;
				return;
			} else if (_clazz == JavaClassTable._typecodeClass) {
				_typeCode = JavaClassTable._typeCodeTc;
				return;
			} else if (_clazz == JavaClassTable._rmiRemote) {
				_typeCode = JavaClassTable._remoteTc; /* silly hack */
				_remoteObject = true;
				_stubClassName = "com.mivotro.vbroker.rmi.CORBA.ObjectImpl";

				_processed = true;
				_isCompleted = true;
				return;
			} else if (JavaClassTable._rmiRemote.isAssignableFrom(_clazz)) {
				_typeCode = JavaClassTable.orb.create_interface_tc(_repId,
						_idlName);
				_stubClassName = RepIdFunctions.stubFromClassName(_fullName,
						true);
				_remoteObject = true;

				_processed = false;
				_isCompleted = false;

				return;
			} else if (_clazz == JavaClassTable._corbaObject) {
				_typeCode = JavaClassTable._corbaObjectTc;
				_stubClassName = "com.mivotro.vbroker.orb.ObjectImpl";
				_corbaInterface = true;
				return;
			} else if (JavaClassTable._corbaObject.isAssignableFrom(_clazz)) {
				_corbaInterface = true;
				_processed = false;
				_isCompleted = false;

				if (_runtime) {
					_typeCode = JavaClassTable._corbaObjectTc;
				} else {
					_typeCode = JavaClassTable._corbaObjectTc;
				}

				_stubClassName = RepIdFunctions.stubFromClassName(_fullName,
						false);
				return;
			} else if (_clazz == JavaClassTable._classClass) {
				_staticWriteReplace = true;
				_writeReplace = getWriteReplaceClassMethod();
			} else if (_clazz == JavaClassTable._classDesc) {
				_staticReadResolve = true;
				_readResolve = getReadResolveClassMethod();
			}

			// A recursive placeholder for _repId lets descriptors built during this one's process
			// refer to it before doTypeCode replaces it.
			_typeCode = JavaClassTable.orb.create_recursive_tc(_repId);

			_processed = false;
			_isCompleted = false;
		} else {
			// Java int maps to IDL long, long to long_long, byte to octet and char to wchar; void
			// gets the null TypeCode.
			if (_clazz == int.class) {
				_typeCode = JavaClassTable._longTc;
				_idlName = "long";
			} else if (_clazz == short.class) {
				_typeCode = JavaClassTable._shortTc;
				_idlName = "short";
			} else if (_clazz == long.class) {
				_typeCode = JavaClassTable._longlongTc;
				_idlName = "long_long";
			} else if (_clazz == float.class) {
				_typeCode = JavaClassTable._floatTc;
				_idlName = "float";
			} else if (_clazz == double.class) {
				_typeCode = JavaClassTable._doubleTc;
				_idlName = "double";
			} else if (_clazz == boolean.class) {
				_typeCode = JavaClassTable._booleanTc;
				_idlName = "boolean";
			} else if (_clazz == byte.class) {
				_typeCode = JavaClassTable._octetTc;
				_idlName = "octet";
			} else if (_clazz == char.class) {
				_typeCode = JavaClassTable._wcharTc;
				_idlName = "char";
				_realidlName = "wchar";
			} else if (_clazz == void.class) {
				_typeCode = JavaClassTable._nullTc;
				_idlName = "null";
			}
		}
	}

	/**
	 * Checks each public instance method of an interface, inherited ones included through
	 * getMethods, and returns the first that fails, or null. A method fails unless it declares a
	 * RemoteException subtype or exactly IOException, Exception or Throwable. EJB remote
	 * interfaces also fail on any method that returns or takes an EJB local home or local object.
	 */
	private final Method doRemoteMethodsCheck() {
		if (!_interface)
			return null;

		Method methods[] = _clazz.getMethods();
		for (int i = 0; i < methods.length; i++) {
			int mods = methods[i].getModifiers();
			if (Modifier.isStatic(mods) || !Modifier.isPublic(mods))
				continue;
			if (_ejbObject) {
				Class rt = methods[i].getReturnType();
				if (((JavaClassTable._ejbLocalHome != null)
						&& (JavaClassTable._ejbLocalHome.isAssignableFrom(rt)))
						|| ((JavaClassTable._ejbLocalObject != null)
								&& (JavaClassTable._ejbLocalObject
										.isAssignableFrom(rt)))) {
					_allRemoteMethods = false;
					return methods[i];
				}
				Class[] paramTypes = methods[i].getParameterTypes();
				for (int u = 0; u < paramTypes.length; u++) {
					if (((JavaClassTable._ejbLocalHome != null)
							&& (JavaClassTable._ejbLocalHome
									.isAssignableFrom(paramTypes[u])))
							|| ((JavaClassTable._ejbLocalObject != null)
									&& (JavaClassTable._ejbLocalObject
											.isAssignableFrom(paramTypes[u])))) {
						_allRemoteMethods = false;
						return methods[i];
					}
				}
			}
			Class[] ex = methods[i].getExceptionTypes();
			boolean ok = false;
			// Only exact matches count for the three broad types, so a method throwing only
			// FileNotFoundException fails the check.
			for (int u = 0; u < ex.length; ++u) {
				if (JavaClassTable._rmiRemoteException
						.isAssignableFrom(ex[u])) {
					ok = true;
					break;
				} else if (ex[u] == JavaClassTable._IOException) {
					ok = true;
					break;
				} else if (ex[u] == JavaClassTable._Exception) {
					ok = true;
					break;
				} else if (ex[u] == JavaClassTable._Throwable) {
					ok = true;
					break;
				}
			}
			if (!ok) {
				_allRemoteMethods = false;
				return methods[i];
			}
		}
		// An interface with no public instance methods also passes.
		_allRemoteMethods = true;
		return null;
	}

	/**
	 * Tests the class against the marker types in JavaClassTable and sets the kind flags, with the
	 * first matching branch winning. Object, Serializable, Externalizable and String return at
	 * once with every flag false.
	 */
	private final void doClassIntrospection() {
		if ((_clazz == JavaClassTable._object)
				|| (_clazz == JavaClassTable._serializable)
				|| (_clazz == JavaClassTable._externalizable)
				|| (_clazz == JavaClassTable._stringClass)) {
			return;
		}

		// Arrays stop here: int[][] gives dimensions 2, component type int[] and deepest component
		// type int.
		if (_clazz.isArray()) {
			_array = true;
			_dimensions = 1;
			Class c = _clazz.getComponentType();
			_componentType = c;
			while (c.isArray()) {
				_dimensions++;
				c = c.getComponentType();
			}
			_deepestComponentType = c;
			return;
		} else if (_clazz.isInterface()) {
			_interface = true;
		} else if (JavaClassTable._corbaObject.isAssignableFrom(_clazz)) {
			if (JavaClassTable._corbaLocalObject.isAssignableFrom(_clazz))
				_corbaLocal = true;
			//
			// -- replace the 'master' interface with the "non-object" super
			// one, eg
			// -- ABCHome or ABCLocalHome in EJB case
			//
			Class[] interfaces = _clazz.getInterfaces();
			for (int i = 0; i < interfaces.length; i++) {
				if (((JavaClassTable._ejbObject != null)
						&& (JavaClassTable._ejbObject
								.isAssignableFrom(interfaces[i])))
						|| ((JavaClassTable._ejbHome != null)
								&& (JavaClassTable._ejbHome
										.isAssignableFrom(interfaces[i])))
						|| (JavaClassTable._rmiRemote
								.isAssignableFrom(interfaces[i]))
						|| (JavaClassTable._corbaObject
								.isAssignableFrom(interfaces[i]))) {
					_clazz = interfaces[i];
					_interface = true;
				}
			}
		} else if ((!JavaClassTable._serializable.isAssignableFrom(_clazz))
				&& ((JavaClassTable._rmiRemote.isAssignableFrom(_clazz))
						|| (JavaClassTable._rmiRemoteObject
								.isAssignableFrom(_clazz)))) {
			//
			// -- replace the 'master' interface with the "non-object" super
			// one, eg
			// -- ABCHome or ABCLocalHome
			//
			Class localClass = null;
			// _clazz is a class here, so each matching branch undoes its own swap, leaving _clazz
			// the class and _interface false. The block below therefore always runs for this kind
			// of class.
			Class[] interfaces = _clazz.getInterfaces();
			for (int i = 0; i < interfaces.length; i++) {
				if (((JavaClassTable._ejbObject != null)
						&& (JavaClassTable._ejbObject
								.isAssignableFrom(interfaces[i])))
						|| ((JavaClassTable._ejbHome != null)
								&& (JavaClassTable._ejbHome
										.isAssignableFrom(interfaces[i])))
						|| (JavaClassTable._rmiRemote
								.isAssignableFrom(interfaces[i]))) {
					if ((!_interface) && (localClass == null)) {
						localClass = _clazz;
						_clazz = interfaces[i];
						_interface = true;
						if (!localClass.isInterface()) {
							_interface = false;
							_clazz = localClass;
						}
					} else if (localClass != null) {
						_clazz = localClass;
						_interface = false;
					}
				} else {
					interfaces[i] = null;
				}
			}

			if (!_interface) {
				_pseudoName = _clazz.getName();
				_remoteObject = true;
				_multiRemote = true;
			}
		}

		// EJB local interfaces need both local marker types to be present and skip the remote
		// method check.
		if (_interface
				&& (JavaClassTable._ejbLocalObject != null)
				&& (JavaClassTable._ejbLocalHome != null)
				&& ((JavaClassTable._ejbLocalObject.isAssignableFrom(_clazz))
						|| (JavaClassTable._ejbLocalHome
								.isAssignableFrom(_clazz)))) {
			_ejbObject = true;
			_corbaInterface = true;
			_remoteObject = true;
			_ejbLocalObject = true;
		} else if (_interface
				&& (JavaClassTable._ejbObject != null)
				&& (JavaClassTable._ejbHome != null)
				&& ((JavaClassTable._ejbObject.isAssignableFrom(_clazz))
						|| (JavaClassTable._ejbHome.isAssignableFrom(_clazz)))) {
			_ejbObject = true;
			_remoteObject = true;
			_corbaInterface = true;
			//
			// -- check all the methods.
			//
			Method m = doRemoteMethodsCheck();
			// At compile time a non-remote method is reported as an error; at runtime the
			// interface just stops being treated as a CORBA interface.
			if (!_allRemoteMethods) {
				if (!_runtime) {
					_ER.error("Comp.FE.JAVA.notAllRemoteMethods", new Object[] {
							_clazz.getName(), m });
				} else {
					_corbaInterface = false;
				}
			}
			// The EJB flag survives only when every method passed the check.
			_ejbObject &= _allRemoteMethods;
		} else if (_interface
				&& (JavaClassTable._rmiRemote.isAssignableFrom(_clazz))) {
			/*
			 * -- check all the methods
			 */
			_remoteObject = true;
			_corbaInterface = true;

			Method m = doRemoteMethodsCheck();
			if (!_allRemoteMethods) {
				if (!_runtime) {
					_ER.error("Comp.FE.JAVA.notAllRemoteMethods", new Object[] {
							_clazz.getName(), m });
				} else {
					_corbaInterface = false;
				}
			}

			// A Remote interface with a non-remote method loses _remoteObject.
			_remoteObject &= _allRemoteMethods;
		} else if (_interface
				&& (JavaClassTable._corbaObject.isAssignableFrom(_clazz))) {

			/* ok => no check necessary */
			_corbaInterface = true;
			_allRemoteMethods = true;

			if ((JavaClassTable._corbaLocalInterface != null)
					&& (JavaClassTable._corbaLocalInterface
							.isAssignableFrom(_clazz)))
				_corbaLocal = true;

		} else if (JavaClassTable._idlEntity.isAssignableFrom(_clazz)) {
			// IDL entities get their names and TypeCode from generated helper classes, and
			// doBasesIntrospection skips them.
			_corbaIdlEntity = true;
			if (JavaClassTable._Throwable.isAssignableFrom(_clazz)) {
				_exception = true;
			} else if (JavaClassTable._corbaValue.isAssignableFrom(_clazz)) {
				_corbaValue = true;
				_corbaValueType = _clazz;
				// stop at the class that directly implements a value marker interface
				do {
					// Climbs superclasses to the first class that lists a value marker interface
					// directly; if none does, _corbaValueType ends up null.
					Class[] ifs = _corbaValueType.getInterfaces();
					for (int j = 0; j < ifs.length; j++) {
						if ((ifs[j] == JavaClassTable._streamableValue)
								|| (ifs[j] == JavaClassTable._customValue)
								|| (ifs[j] == JavaClassTable._corbaValue)) {
							return;
						}
					}
					_corbaValueType = _corbaValueType.getSuperclass();
				} while (_corbaValueType != null);
			}
		} else if (_remoteObject) {
			/*
			 * -- must be an IDLINTFSEQ
			 */
			_corbaInterface = true;
		} else if (!_interface) {
			// Plain classes are treated as values: serializable ones get their stream class, and
			// Externalizable ones are flagged for custom handling.
			if (JavaClassTable._serializable.isAssignableFrom(_clazz)) {
				_serial = true;
				_oclazz = ObjectStreamClass.lookup(_clazz);
				if (JavaClassTable._externalizable.isAssignableFrom(_clazz))
					_external = true;
			}

			if (Modifier.isAbstract(_clazz.getModifiers())) {
				_abstract = true;
			} else {
				_abstract = false;
			}

			// ---------------------------------------------------------------------------------------------

			Class baseClass = _clazz.getSuperclass();
			// Only a superclass other than Object or the serialization markers gets a descriptor,
			// which recurses through get.
			if ((baseClass != null) && (baseClass != JavaClassTable._object)
					&& (baseClass != JavaClassTable._serializable)
					&& (baseClass != JavaClassTable._externalizable)) {
				_basevalue = get(baseClass, _runtime);
				// -- if the base class is not serializable or externalizable,
				// -- report it as a base valid interface.
				if (!_basevalue._serial) {
					// A non-serializable superclass cannot be a value base, so it moves into
					// _bases, which doBasesIntrospection keeps at the front.
					_bases = new TypeDescriptor[1];
					_bases[0] = _basevalue;
					_basevalue = null;
				}
			} else {
				_basevalue = null;
			}

			_initClass = _clazz;
			// Ends at the first non-serializable superclass; Object is not Serializable, so the
			// loop always stops.
			while (JavaClassTable._serializable.isAssignableFrom(_initClass)) {
				_initClass = _initClass.getSuperclass();
			}

			if (JavaClassTable._Throwable.isAssignableFrom(_clazz)) {
				_exception = true;
			}
			// Exceptions that are also flagged to be ignored.
			if (JavaClassTable._rmiRemoteException.isAssignableFrom(_clazz)
					|| JavaClassTable._systemException.isAssignableFrom(_clazz)
					|| JavaClassTable._runtimeException
							.isAssignableFrom(_clazz)) {
				_ignoreException = true;
			}
		} else {
			/*
			 * It is a pure Java interface.
			 */
			intf_noextend = true;
			// Called only for its side effect on _allRemoteMethods, which doTypeCode uses to
			// choose an abstract interface or an abstract value.
			doRemoteMethodsCheck();
		}
	}

	/**
	 * Gathers descriptors for the directly implemented interfaces, leaving out Remote, the CORBA
	 * object and local markers, IDLEntity and the serialization markers.
	 */
	private final void doBasesIntrospection() {
		if (_corbaIdlEntity)
			return;

		Class[] interfaces = _clazz.getInterfaces();
		UnGuardedVector validBases = new UnGuardedVector();
		for (int i = 0; i < interfaces.length; i++) {
			if (interfaces[i] == JavaClassTable._rmiRemote) {
				continue;
			}
			if (interfaces[i] == JavaClassTable._object) {
				continue;
			}
			if (interfaces[i] == JavaClassTable._corbaObject) {
				continue;
			}
			if (interfaces[i] == JavaClassTable._corbaLocalObject) {
				continue;
			}
			if (interfaces[i] == JavaClassTable._corbaLocalInterface) {
				continue;
			}
			if (interfaces[i] == JavaClassTable._idlEntity) {
				continue;
			}
			if (interfaces[i] == JavaClassTable._externalizable) {
				continue;
			}
			if (interfaces[i] == JavaClassTable._serializable) {
				continue;
			}
			// Looked up on every pass; if the class is absent the comparison is skipped and the
			// interface is kept.
			try {
				if (interfaces[i] == Class
						.forName("com.mivotro.vbroker.CORBA.Object")) {
					continue;
				}
			} catch (ClassNotFoundException ex) {
				// continue
			}

			// For a non-remote CORBA interface, the matching Operations interface is recorded as
			// the method source instead of being a base.
			if (_corbaInterface
					&& !_remoteObject
					&& interfaces[i].getName()
							.equals(_fullName + "Operations")) {
				_corbaOperationsInterface = interfaces[i];
			} else {
				TypeDescriptor td = TypeDescriptor.get(interfaces[i], _runtime);
				// Bases of an EJB local type are rewritten as EJB local supers, so their
				// operations leave out the EJB local methods.
				if (_ejbLocalObject) {
					// EJB: home is also *Local => need to find the
					// corresponding super Local
					td.setToSuperOfEJBLocal();
				}
				validBases.addElement(td);
			}
		}
		// Each earlier entry, the non-serializable superclass, is inserted at index 0 and so comes
		// before the interfaces.
		if (_bases != null) {
			for (int k = 0; k < _bases.length; k++) {
				validBases.insertElementAt(_bases[k], 0);
			}
		}
		_bases = new TypeDescriptor[validBases.size()];
		validBases.copyInto(_bases);
	}

	/**
	 * Marks this descriptor, and its bases recursively, as an EJB local super type, then runs
	 * method and attribute introspection again with those flags.
	 */
	private final void setToSuperOfEJBLocal() {
		_ejbLocalObject = true;
		_ejbObject = true;
		_remoteObject = true;
		_corbaInterface = true;
		_isSuperOfMappedEJBLocalIDL = true;

		if (_bases != null) {
			for (int i = 0; i < _bases.length; i++) {
				_bases[i].setToSuperOfEJBLocal();
			}
		}

		_processed = false;
		_isCompleted = false;
		doMethodsAndAttributes();
	}

	/**
	 * EJB local method names, which are neither attributes nor operations of a super type of an
	 * EJB local IDL interface.
	 */
	private boolean isEJBLocalMethod(String methodName) {
		return (methodName.equals("getEJBLocalHome")
				|| methodName.equals("getPrimaryKey")
				|| methodName.equals("remove")
				|| methodName.equals("isIdentical"));
	}

	/**
	 * Adds the byte size of a primitive stream field to _primFieldsDataSize and returns it: 8 for
	 * double and long, 4 for float and int, 2 for short and char, 1 for byte and boolean. Any
	 * other type code throws.
	 */
	private final int updatePrimFieldsDataSize(ObjectStreamField osf) {
		int size = 0;
		switch (osf.getTypeCode()) {
		case 'D': // double
			size = 8;
			_primFieldsDataSize += 8;
			break;

		case 'F': // float
			size = 4;
			_primFieldsDataSize += 4;
			break;

		case 'J': // long
			size = 8;
			_primFieldsDataSize += 8;
			break;

		case 'I': // int
			size = 4;
			_primFieldsDataSize += 4;
			break;

		case 'S': // short
			size = 2;
			_primFieldsDataSize += 2;
			break;

		case 'C': // char
			size = 2;
			_primFieldsDataSize += 2;
			break;

		case 'B': // byte
			size = 1;
			_primFieldsDataSize += 1;
			break;

		case 'Z': // boolean
			size = 1;
			_primFieldsDataSize += 1;
			break;

		default:
			throw new RuntimeException(
					"Invalid field typecode for serial field "
							+ osf.getName());
		}
		return size;
	}

	/**
	 * Fills _fieldList from the serialization stream fields and declared fields, and fills
	 * _constants at compile time. When stream fields exist they decide which declared fields are
	 * kept.
	 */
	private final void doFieldIntrospection() {
		Field[] fields;

		//
		// -- process serial fields (if any) and members
		//
		boolean streamFieldsOnly = false;
		// Externalizable classes keep no stream fields because they write their own state.
		if (_serial && !_external && JavaVM.isJava2()) {
			//
			// -- JDK 1.2+ introspection
			//
			if (_oclazz != null) {
				ObjectStreamField[] osfields = _oclazz.getFields();
				_osfSorter.quicksort(osfields, 0, osfields.length - 1);
				_objectStreamFields = osfields;
				//
				// -- initialize _numPrimFields
				//
				for (int i = 0; i < osfields.length; i++) {
					if (osfields[i].isPrimitive()) {
						_numPrimFields++;
						updatePrimFieldsDataSize(osfields[i]);
					}
					FieldDescriptor fd = new FieldDescriptor(osfields[i]
							.getName(), osfields[i].getType(), _clazz, _runtime);
					// Runtime descriptors key fields by Java name and compile-time descriptors by
					// IDL name; cleanup must use the same choice.
					String key = _runtime ? fd._name : fd._idlName;
					_fieldList.put(key, fd);
				}
				_numObjFields = osfields.length - _numPrimFields;
				// When streamFieldsOnly is set, the stream field list is authoritative. A declared
				// field missing from it is not added, and without custom marshalling that is an error.
				if (osfields.length > 0)
					streamFieldsOnly = true;
			}
		}

		// Declared fields are always scanned, to attach Field objects, to find constants and to
		// set _hasNonStaticFinal.
		fields = _clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			int mods = f.getModifiers();
			if (Modifier.isTransient(mods))
				continue;
			if (Modifier.isStatic(mods)) {
				// Only compile-time descriptors collect public static final primitive or String
				// fields as IDL constants.
				if (!_runtime) { /* only for IDL types */
					Class fieldClass = f.getType();
					if (Modifier.isFinal(mods)
							&& Modifier.isPublic(mods)
							&& (fieldClass.isPrimitive()
									|| (fieldClass == JavaClassTable._stringClass))) {
						//
						// -- this is an IDL constant
						//
						Object value = null;
						try {
							value = f.get(null);
						} catch (Exception ex) {
							// ignore
						} finally {
							// A constant is recorded only when its value could be read; a failing
							// read leaves value null and the field is skipped.
							if (value != null) {
								FieldDescriptor fd = new FieldDescriptor(
										f.getName(), fieldClass, _clazz,
										_runtime);
								_constants.put(fd._idlName, fd);
								fd._value = value;
							}
						}
					}
				}
				continue;
			}
			if (!_hasNonStaticFinal && Modifier.isFinal(mods)) {
				_hasNonStaticFinal = true;
			}
			// Interfaces have no instance state, so their fields stop here.
			if (_interface)
				continue;
			// The key must match the one used for stream fields above, so a declared field finds
			// its stream entry.
			String key = _runtime ? f.getName() : mangle(f.getName());
			FieldDescriptor fd = (FieldDescriptor) _fieldList.get(key);
			if ((fd == null) && (!streamFieldsOnly)) {
				fd = new FieldDescriptor(f.getName(), f.getType(), _clazz,
						_runtime);
				_fieldList.put(key, fd);
			}
			// A declared non-transient field missing from the stream fields is an error unless the
			// class has custom marshalling: it throws at runtime and goes to _ER at compile time.
			if ((fd == null) && (streamFieldsOnly) && (!_custom)) {
				if (_runtime) {
					throw new RuntimeException("Missing persistent field "
							+ key + " in class " + _fullName);
				} else {
					_ER.error("Comp.FE.JAVA.missingPersistentField", new Object[] {
							key, _fullName });
				}
			}
			// The reflected Field is attached, made accessible, and its public flag is kept for
			// the value member access in doTypeCode.
			if (fd != null) {
				fd._field = f;
				if (JavaVM.isJava2())
					fd._field.setAccessible(true);
				fd._public = Modifier.isPublic(mods);
			}
		}
		// Fields whose names differ only in case are renamed before methods check for clashes.
		mangleFieldsCase();
	}

	private final void cleanup() {
		// Turns _fieldList from name-to-descriptor into name-to-index: the descriptors are copied
		// into _fields and sorted, primitives first, then each name maps to its Integer position.
		// With fields b (Object), a (int) and c (long), a maps to 0, c to 1 and b to 2.
		mangleConstantsCase();
		_fields = new FieldDescriptor[_fieldList.size()];
		int j = 0;
		for (Enumeration e = _fieldList.elements(); e.hasMoreElements();) {
			_fields[j++] = (FieldDescriptor) e.nextElement();
		}
		_sorter.quicksort(_fields, 0, _fields.length - 1);
		for (int i = 0; i < _fields.length; i++) {
			String key = _runtime ? _fields[i]._name : _fields[i]._idlName;
			_fieldList.put(key, new Integer(i));
		}
	}

	private final void doMethodsAndAttributes() {
		// && binds tighter than ||, so unless this is an EJB local super, the method returns for
		// runtime descriptors, for non-interfaces, and for interfaces that are neither EJB local
		// nor all remote.
		if ((!_isSuperOfMappedEJBLocalIDL)
				&& (_runtime || (!_interface) || (!_ejbLocalObject)
						&& (!_allRemoteMethods))) {
			return;
		}

		Method[] origMethods;
		Class clazz = _clazz;
		// A CORBA interface reads its methods from the Operations interface when one was found.
		if (_corbaInterface && !_remoteObject) {
			if (_corbaOperationsInterface != null) {
				clazz = _corbaOperationsInterface;
			} else {
				clazz = _clazz;
			}
		}
		// Only declared methods are read; inherited ones belong to the base descriptors.
		origMethods = clazz.getDeclaredMethods();

		UnGuardedVector setsWithoutGet = new UnGuardedVector();
		UnGuardedVector mangledMethods = new UnGuardedVector();
		for (int i = 0; i < origMethods.length; i++) {
			Method m = origMethods[i];
			if (m == null)
				continue;
			int mods = m.getModifiers();
			String methodName = m.getName();
			if ((Modifier.isStatic(mods)) || (Modifier.isPrivate(mods))
					|| (Modifier.isProtected(mods))) {
				continue;
			}
			Class[] parameterTypes = m.getParameterTypes();
			Class returnType = m.getReturnType();
			Class ex[] = m.getExceptionTypes();
			boolean correctExceptions = true;
			boolean foundRemoteException = false;
			// Stops at the first declared exception that is not a RemoteException,
			// RuntimeException or Error subtype.
			for (int k = 0; k < ex.length; k++) {
				Class c = ex[k];
				foundRemoteException |= java.rmi.RemoteException.class == c;
				correctExceptions &= (java.rmi.RemoteException.class.isAssignableFrom(c))
						|| (RuntimeException.class.isAssignableFrom(c))
						|| (Error.class.isAssignableFrom(c));
				if (!correctExceptions)
					break;
			}

			//
			// -- consider as attribute accessors only methods of a pure Java
			// -- or remote interface whose declared exceptions are all
			// -- RemoteException, RuntimeException or Error.
			//
			boolean coherent = correctExceptions && (intf_noextend || _remoteObject);
			if (coherent) {
				// A getter takes no arguments, returns non-void and has a name of the form getX;
				// getName yields attribute "name", or "name__" when that name is already taken
				// here or in a base.
				if ((parameterTypes.length == 0)
						&& (returnType != java.lang.Void.TYPE)
						&& (methodName.length() > 3)
						&& (methodName.startsWith("get"))) {

					if (_isSuperOfMappedEJBLocalIDL
							&& isEJBLocalMethod(methodName)) {
						continue;
					}
					String attrName = mangle(attributeName(methodName
							.substring(3)));
					if (hasNameConflict(attrName)) {
						attrName += "__";
					}
					// -- get or is
					AttributeDescriptor ad = (AttributeDescriptor) _attributes
							.get(attrName);
					if (ad == null) {
						ad = new AttributeDescriptor(attrName);
						_attributes.put(ad._name, ad);
					}
					// When an is-getter already owns the attribute, this get method becomes a
					// plain operation instead.
					if (ad._booleanGet == null) { // get rule over is
						/**
						 * handles the case of: void setThis(char);
						 * float getThis();
						 */
						if ((ad._set != null)
								&& (ad._set.getParameterTypes()[0] != returnType)) {
							setsWithoutGet.addElement(ad._set);
						}
						ad._set = findMutator(setsWithoutGet, m, attrName);
						if (ad._set != null)
							setsWithoutGet.removeElement(ad._set);
						ad._get = m;
					} else {
						// -- conflict get while is!
						mangledMethods.addElement(m);
					}
				} else if ((parameterTypes.length == 0)
						&& (returnType == java.lang.Boolean.TYPE)
						&& (methodName.length() > 2)
						&& (methodName.startsWith("is"))) {
					if (_isSuperOfMappedEJBLocalIDL
							&& isEJBLocalMethod(methodName)) {
						continue;
					}
					String attrName = mangle(attributeName(methodName.substring(2)));
					if (hasNameConflict(attrName)) {
						attrName += "__";
					}
					// An is-getter takes over the attribute: a setter of another type is released,
					// and any earlier get method is demoted to an operation.
					AttributeDescriptor ad = (AttributeDescriptor) _attributes
							.get(attrName);
					if (ad == null) {
						ad = new AttributeDescriptor(attrName);
						_attributes.put(ad._name, ad);
					} else {
						if ((ad._set != null)
								&& (ad._set.getParameterTypes()[0] != returnType)) {
							setsWithoutGet.addElement(ad._set);
							ad._set = null;
						}
					}
					if (ad._set == null) {
						ad._set = findMutator(setsWithoutGet, m, attrName);
						if (ad._set != null)
							setsWithoutGet.removeElement(ad._set);
					}
					ad._booleanGet = m;
					if (ad._get != null) { // add the previous get as a simple
											// op
						mangledMethods.addElement(ad._get);
					}
					ad._get = m;
				} else if ((parameterTypes.length == 1)
						&& (returnType == java.lang.Void.TYPE)
						&& (methodName.length() > 3)
						&& (methodName.startsWith("set"))) {
					if (_isSuperOfMappedEJBLocalIDL
							&& isEJBLocalMethod(methodName)) {
						continue;
					}
					String attrName = mangle(attributeName(methodName
							.substring(3)));
					if (hasNameConflict(attrName)) {
						attrName += "__";
					}

					AttributeDescriptor ad = (AttributeDescriptor) _attributes
							.get(attrName);
					// A setter joins an attribute only when a getter of the same type was seen
					// earlier; otherwise it waits in setsWithoutGet for a later getter to find it
					// through findMutator.
					if (ad != null && ad._get != null
							&& ad._get.getReturnType() == parameterTypes[0]) {
						ad._set = m;
					} else if (ad != null && ad._booleanGet != null
							&& ad._booleanGet.getReturnType()==parameterTypes[0]) {
						ad._set = m;
					} else {
						setsWithoutGet.addElement(m);
					}
				} else {
					// Methods that fit no accessor pattern, or that fail the exception and
					// interface test, become operations.
					mangledMethods.addElement(m);
				}
			} else {
				mangledMethods.addElement(m);
			}
		}

		mangleAttributesCase();

		// Setters never paired with a getter become ordinary operations.
		for (Enumeration e = setsWithoutGet.elements(); e.hasMoreElements();) {
			mangledMethods.addElement(e.nextElement());
		}

		//
		// store mangledMethods in the location array
		//
		origMethods = new Method[mangledMethods.size()];
		mangledMethods.copyInto(origMethods);
		MethodDescriptor[] md = new MethodDescriptor[origMethods.length];
		for (int i = 0; i < origMethods.length; i++) {
			String key = mangle(origMethods[i].getName());
			md[i] = new MethodDescriptor(key, _runtime);
		}

		// Operation names that differ only in case are mangled before any clash is checked.
		mangleMethodsCase(md);

		for (int i = 0; i < origMethods.length; i++) {
			String key = md[i]._name;
			boolean gotclash = hasNameConflict(key);

			// A field, attribute or constant named like an operation is mangled and re-keyed; a
			// clash with a name already mangled is fatal when _ER is set.
			FieldDescriptor fd = (FieldDescriptor) _fieldList.remove(key);
			if (fd != null) {
				if (fd._mangled && _ER != null)
					_ER.fatal("Comp.FE.Java.fieldCollidesWithOperation",
							new Object[] { fd._name, key });

				fd.mangle();
				_fieldList.put(fd._name, fd);
			}

			AttributeDescriptor ad = (AttributeDescriptor) _attributes
					.remove(key);
			if (ad != null) {
				if (ad._mangled && _ER != null)
					_ER.fatal("Comp.FE.Java.attributeCollidesWithOperation",
							new Object[] { ad._name, key });

				ad.mangle();
				_attributes.put(ad._name, ad);
			}

			FieldDescriptor cd = (FieldDescriptor) _constants.remove(key);
			if (cd != null) {
				if (cd._mangled && _ER != null)
					_ER.fatal("Comp.FE.Java.constantCollidesWithOperation",
							new Object[] { cd._name, key });

				cd.mangle();
				_constants.put(cd._name, cd);
			}

			// Two operations with one name, as with overloads, are both mangled and both names
			// recorded; gotclash makes this one mangle too.
			MethodDescriptor previous = (MethodDescriptor) _operations
					.remove(key);
			if (previous != null) {
				if (previous._mangled && _ER != null)
					_ER.fatal("Comp.FE.Java.operationCollidesWithOperation",
							new Object[] { previous._name, key });

				previous.mangle();
				_operations.put(previous._name, previous);
				_names.put(key, key);
				_names.put(previous._name, previous._name);
				gotclash = true;
			}

			md[i]._method = origMethods[i];

			if (gotclash) {
				md[i].mangle();
			}

			//
			// do not remove _names while parsing as it might cause glitches!
			//
			_names.put(md[i]._name, md[i]._name);
			_operations.put(md[i]._name, md[i]);
		}
		// Attribute names are added to _names last, after every operation has been checked.
		for (Enumeration e = _attributes.elements(); e.hasMoreElements();) {
			AttributeDescriptor ad = (AttributeDescriptor) e.nextElement();
			_names.put(ad._name, ad._name);
		}
	}

	/**
	 * Renames every field in a group of names that differ only in case. The first one is renamed
	 * when the second arrives, and Boolean.TRUE then marks the group as done. "value" and "Value"
	 * become "value_" and "Value_0".
	 */
	private final void mangleFieldsCase() {
		if (_fieldList.size() <= 1)
			return;
		UnGuardedHashtable ht = new UnGuardedHashtable(_fieldList.size());
		Enumeration e = _fieldList.elements();
		while (e.hasMoreElements()) {
			FieldDescriptor fd = (FieldDescriptor) e.nextElement();
			String key = fd._name.toLowerCase();
			Object r = ht.get(key);
			if (r == null) {
				ht.put(key, fd);
			} else {
				if (r instanceof FieldDescriptor) {
					FieldDescriptor f = (FieldDescriptor) r;
					_fieldList.remove(f._name);
					f._name = mangleCase(f._name);
					f._idlName = mangleCase(f._idlName);
					_fieldList.put(f._name, f);
					ht.put(key, Boolean.TRUE);
				}
				_fieldList.remove(fd._name);
				fd._name = mangleCase(fd._name);
				fd._idlName = mangleCase(fd._idlName);
				_fieldList.put(fd._name, fd);
			}
		}
	}

	/**
	 * The same case-collision renaming as for fields, applied to attribute names only.
	 */
	private final void mangleAttributesCase() {
		if (_attributes.size() <= 1)
			return;
		UnGuardedHashtable ht = new UnGuardedHashtable(_attributes.size());
		Enumeration e = _attributes.elements();
		while (e.hasMoreElements()) {
			AttributeDescriptor fd = (AttributeDescriptor) e.nextElement();
			String key = fd._name.toLowerCase();
			Object r = ht.get(key);
			if (r == null) {
				ht.put(key, fd);
			} else {
				if (r instanceof AttributeDescriptor) {
					AttributeDescriptor f = (AttributeDescriptor) r;
					_attributes.remove(f._name);
					f._name = mangleCase(f._name);
					_attributes.put(f._name, f);
					ht.put(key, Boolean.TRUE);
				}
				_attributes.remove(fd._name);
				fd._name = mangleCase(fd._name);
				_attributes.put(fd._name, fd);
			}
		}
	}

	/**
	 * Identical names, which are overloads, are gathered in a vector and left alone until a case
	 * variant appears. Then every name gathered so far, and the variant, are mangled by
	 * mangleCase, so "foo", "foo" and "Foo" become "foo_", "foo_" and "Foo_0".
	 */
	private final void mangleMethodsCase(MethodDescriptor[] md) {
		if (md.length <= 1)
			return;
		UnGuardedHashtable ht = new UnGuardedHashtable(md.length);
		for (int i = 0; i < md.length; i++) {
			MethodDescriptor fd = md[i];
			String key = fd._name.toLowerCase();
			Object r = ht.get(key);
			if (r == null) {
				ht.put(key, fd);
			} else {
				if (r instanceof MethodDescriptor) {
					MethodDescriptor f = (MethodDescriptor) r;
					if (fd._name.equals(f._name)) {
						UnGuardedVector collection = new UnGuardedVector(5);
						collection.addElement(f);
						collection.addElement(fd);
						ht.put(key, collection);
						continue;
					} else {
						f._name = mangleCase(f._name);
						f._methodName = mangleCase(f._methodName);
						ht.put(key, Boolean.TRUE);
					}
				} else if (r instanceof Boolean) {
					// ok
				} else { // collection
					UnGuardedVector collection = (UnGuardedVector) r;
					MethodDescriptor f = (MethodDescriptor) collection
							.firstElement();
					if (fd._name.equals(f._name)) {
						collection.addElement(fd);
						continue;
					} else {
						// choose the ones to mangle
						for (int k = collection.size() - 1; k >= 0; k--) {
							MethodDescriptor mdc = (MethodDescriptor) collection
									.elementAt(k);
							mdc._name = mangleCase(mdc._name);
							mdc._methodName = mangleCase(mdc._methodName);
						}
						ht.put(key, Boolean.TRUE);
					}
				}
				fd._name = mangleCase(fd._name);
				fd._methodName = mangleCase(fd._methodName);
			}
		}
	}

	/**
	 * The same case-collision renaming applied to constants, on both their Java and IDL names.
	 */
	private final void mangleConstantsCase() {
		if (_constants.size() <= 1)
			return;
		UnGuardedHashtable ht = new UnGuardedHashtable(_constants.size());
		Enumeration e = _constants.elements();
		while (e.hasMoreElements()) {
			FieldDescriptor fd = (FieldDescriptor) e.nextElement();
			String key = fd._name.toLowerCase();
			Object r = ht.get(key);
			if (r == null) {
				ht.put(key, fd);
			} else {
				if (r instanceof FieldDescriptor) {
					FieldDescriptor f = (FieldDescriptor) r;
					_constants.remove(f._name);
					f._name = mangleCase(f._name);
					f._idlName = mangleCase(f._idlName);
					_constants.put(f._name, f);
					ht.put(key, Boolean.TRUE);
				}
				_constants.remove(fd._name);
				fd._name = mangleCase(fd._name);
				fd._idlName = mangleCase(fd._idlName);
				_constants.put(fd._name, fd);
			}
		}
	}

	/**
	 * Nulls each method that some base class or interface also declares with the same name and
	 * parameter types.
	 */
	private final void filterOverrides(Method[] methods) {
		if (_bases != null) {
			for (int i = 0; i < methods.length; i++) {
				for (int j = 0; j < _bases.length; j++) {
					try {
						_bases[j]._clazz.getMethod(methods[i].getName(),
								methods[i].getParameterTypes());
						// filter it out
						methods[i] = null;
						break;
					} catch (NoSuchMethodException ex) {
						continue;
					}
				}
			}
		}
	}

	/**
	 * Looks only at this descriptor's names and those of its direct bases, not deeper ancestors.
	 */
	private final boolean hasNameConflict(String name) {
		if (_names.get(name) != null)
			return true;
		if (_bases != null) {
			for (int i = 0; i < _bases.length; i++) {
				if (_bases[i]._names.get(name) != null)
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first pending setter whose derived attribute name, with the same "__" rule,
	 * matches and whose parameter type equals the getter's return type.
	 */
	private final Method findMutator(UnGuardedVector coll, Method getter,
			String attributeName) {
		for (Enumeration e = coll.elements(); e.hasMoreElements();) {
			Method m = (Method) e.nextElement();
			String name = mangle(attributeName(m.getName().substring(3)));
			if (hasNameConflict(name)) {
				name += "__";
			}
			if (name.equals(attributeName)
					&& (m.getParameterTypes()[0] == getter.getReturnType())) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Lower-cases the first character unless the first two are both upper case: "Name" gives
	 * "name", "X" gives "x", and "URL" stays "URL".
	 */
	private static final String attributeName(String s) {
		if ((s == null) || (s.length() == 0))
			return s;

		if ((s.length() > 1) && Character.isUpperCase(s.charAt(1))
				&& Character.isUpperCase(s.charAt(0)))
			return s;

		char[] chars = s.toCharArray();
		chars[0] = Character.toLowerCase(chars[0]);
		return new String(chars);
	}

	// Create Array of Strings for names
	private final void doNames() {
		// For remote classes, _pseudoName was set only when _interface stayed false, so the two
		// conditions match.
		if (_remoteObject && !_interface) {
			_fullName = _pseudoName;
		} else {
			_fullName = _clazz.getName();
		}

		// Arrays are named by depth and deepest component: int[][] gives "seq2_long".
		if (_array) {
			_idlName = "seq" + _dimensions + "_"
					+ get(_deepestComponentType, _runtime)._idlName;
			_realidlName = "seq" + _dimensions + "_"
					+ get(_deepestComponentType, _runtime)._realidlName;
		} else {
			String name = _fullName.substring(_fullName.lastIndexOf(".") + 1);
			_name = name;

			_namesArray = StringFunctions.toStringArray(_fullName, ".");
			if (_corbaIdlEntity) {
				_idlName = name;
				_fullIdlName = "::"
						+ StringFunctions.ArrayToString(_namesArray, "::");
			} else {
				// A nested class "Outer$Inner" records "Outer" and is renamed "Outer__Inner"
				// before mangling.
				if ((name.indexOf('$') > 0)
						&& (_clazz.getDeclaringClass() != null)) {
					// this is a nested class needing special handling
					int dollarIdx = name.indexOf('$');
					_definedInName = name.substring(0, dollarIdx);
					name = name.substring(0, dollarIdx) + "__"
							+ name.substring(dollarIdx + 1);
				}
				_idlName = mangle(name);
			}
			// "FooException" gives "FooEx", "BarError" gives "BarEx", and "Baz" gives "BazEx".
			if (_exception) {
				int offset = name.length();
				if (name.endsWith("Exception")) {
					offset -= 9;
				} else if (name.endsWith("Error")) {
					offset -= 5;
				}
				_exName = name.substring(0, offset) + "Ex";
			}
		}
	}

	/**
	 * Finds serialization hooks. readObject and writeObject count only when they are private,
	 * non-static, non-abstract and return void; a writeObject makes the class custom. readResolve
	 * and writeReplace need only be non-static and non-abstract, and they are inherited from
	 * _basevalue when not declared.
	 */
	private final void doCustomIntrospection() {
		if (_external) {
			_custom = true;
		} else if (_serial) { // cannot have custom marshaling in externalizable
			try {
				_readObject = _clazz.getDeclaredMethod("readObject",
						JavaClassTable.readObjectArgs);
				int mods = _readObject.getModifiers();
				if (!(Modifier.isPrivate(mods) && !Modifier.isStatic(mods) && !Modifier
						.isAbstract(mods))) {
					throw new NoSuchMethodException();
				}
				if (_readObject.getReturnType() != Void.TYPE) {
					throw new NoSuchMethodException();
				}
			} catch (NoSuchMethodException ex) {
				_readObject = null;
			}

			try {
				_writeObject = _clazz.getDeclaredMethod("writeObject",
						JavaClassTable.writeObjectArgs);
				int mods = _writeObject.getModifiers();
				if (!(Modifier.isPrivate(mods) && !Modifier.isStatic(mods) && !Modifier
						.isAbstract(mods))) {
					throw new NoSuchMethodException();
				}
				if (_writeObject.getReturnType() != Void.TYPE) {
					throw new NoSuchMethodException();
				}
			} catch (NoSuchMethodException ex) {
				_writeObject = null;
			}

			// A readObject alone does not make the class custom.
			if (_writeObject != null) {
				_custom = true;
			}

			// Exactly one hook present means the other direction uses default field handling.
			if ((_writeObject != null) && (_readObject == null)) {
				_defaultReader = true;
			} else if ((_readObject != null) && (_writeObject == null)) {
				_defaultWriter = true;
			}

			if (JavaVM.isJava2()) {
				if (_writeObject != null)
					_writeObject.setAccessible(true);
				if (_readObject != null)
					_readObject.setAccessible(true);
			}
		}

		/* meta-data specifics */
		if (!_staticReadResolve) {
			try {
				_readResolve = _clazz.getDeclaredMethod("readResolve",
						JavaClassTable.readResolveArgs);
				int mods = _readResolve.getModifiers();
				if (Modifier.isStatic(mods) || Modifier.isAbstract(mods)) {
					throw new NoSuchMethodException();
				}
				if (JavaVM.isJava2())
					_readResolve.setAccessible(true);
			} catch (NoSuchMethodException ex) {
				_readResolve = null;
			}
			// The base value's hook is reused, so a subclass without its own readResolve inherits
			// it.
			if ((_readResolve == null) && (_basevalue != null)
					&& (_basevalue._readResolve != null)) {
				_readResolve = _basevalue._readResolve;
			}
		}

		if (!_staticWriteReplace) {
			try {
				_writeReplace = _clazz.getDeclaredMethod("writeReplace",
						JavaClassTable.writeReplaceArgs);
				int mods = _writeReplace.getModifiers();
				if (Modifier.isStatic(mods) || Modifier.isAbstract(mods)) {
					throw new NoSuchMethodException();
				}

				if (JavaVM.isJava2())
					_writeReplace.setAccessible(true);
			} catch (NoSuchMethodException ex) {
				_writeReplace = null;
			}
			if ((_writeReplace == null) && (_basevalue != null)
					&& (_basevalue._writeReplace != null)) {
				_writeReplace = _basevalue._writeReplace;
			}
		}
	}

	/**
	 * Replaces the placeholder TypeCode according to kind. IDL entities get the helper's type
	 * wrapped in a value box; EJB local and fully remote plain interfaces get an abstract
	 * interface; other plain interfaces and non-serializable classes get an abstract value; arrays
	 * get a boxed sequence; serializable or abstract classes get a value with members. Other kinds
	 * keep the TypeCode from doPrimitives.
	 */
	private final void doTypeCode() {
		if (_corbaIdlEntity) {
			try {
				Method ms;
				Class helperClass = null;
				if (_corbaValue) {
					helperClass = RepIdFunctions.getHelperClass(_corbaValueType);
				} else {
					helperClass = RepIdFunctions.getHelperClass(_clazz);
				}
				ms = helperClass.getMethod("type", NO_PARAMS);
				_typeCode = (TypeCode) ms.invoke(null, NO_ARGS);
				// The helper's TypeCode is boxed under this descriptor's repository id and IDL
				// name.
				_typeCode = JavaClassTable.orb.create_value_box_tc(_repId,
						_idlName, _typeCode);
				_rmiValue = true;
			} catch (ClassNotFoundException ex) {
				// Helper failures throw MARSHAL at runtime; at compile time they are reported and
				// the earlier TypeCode is kept.
				if (_runtime) {
					throw new MARSHAL(
							"Could not find helper class for "
									+ _clazz.getName());
				} else {
					_ER.error("Comp.FE.JAVA.noHelper", _clazz.getName());
				}
			} catch (NoSuchMethodException ex) {
				if (_runtime) {
					throw new MARSHAL(
							"Could not find type method on helper class for "
									+ _clazz.getName());
				} else {
					_ER.error("Comp.FE.JAVA.noHelperTypeMethod", _clazz.getName());
				}
			} catch (IllegalAccessException ex) {
				if (_runtime) {
					throw new MARSHAL(
							"Could not access type method on helper class for "
									+ _clazz.getName());
				} else {
					_ER.error("Comp.FE.JAVA.noHelperTypeAccess", _clazz.getName());
				}
			} catch (InvocationTargetException ex) {
				if (_runtime) {
					throw new MARSHAL(
							"Could not retrieve typecode for " + _clazz.getName()
									+ "[Reason:"
									+ ex.getTargetException().getMessage()
									+ "]");
				} else {
					_ER.error("Comp.FE.JAVA.helperTypeError", new Object[] { _clazz.getName(),
							ex.getTargetException().getMessage() });
				}
			}
		} else if (_ejbLocalObject) {
			_typeCode = JavaClassTable.orb.create_abstract_interface_tc(_repId,
					_idlName);
		} else if (_interface && !_corbaInterface) {
			if (_allRemoteMethods) {
				_typeCode = JavaClassTable.orb.create_abstract_interface_tc(
						_repId, _idlName);
			} else {
				_typeCode = JavaClassTable.orb.create_value_tc(_repId, _idlName,
						VM_ABSTRACT.value, null, new ValueMember[0]);
			}
		} else if (_array) {
			// Only one level is unwrapped: int[][] boxes a sequence of the int[] descriptor's
			// TypeCode, which in turn boxes a sequence of long.
			_componentDesc = get(_componentType, _runtime);
			TypeCode anonTC = JavaClassTable.orb.create_sequence_tc(0,
					_componentDesc._typeCode);
			_typeCode = JavaClassTable.orb.create_value_box_tc(_repId, _idlName,
					anonTC);
			_rmiValue = true;
		} else if (_serial || _abstract) {
			TypeCode baseTC = null;
			if (_basevalue != null) {
				baseTC = _basevalue._typeCode;
			}
			if (_external) {
				_mems = new ValueMember[0];
			} else {
				// Members follow the order of _fields, primitives first and then by name, with
				// their access taken from whether each field is public.
				_mems = new ValueMember[_fields.length];
				for (int i = 0; i < _fields.length; i++) {
					FieldDescriptor fd = _fields[i];
					_mems[i] = new ValueMember("", "", "", "", null, null,
							(short) 0);
					_mems[i].name = fd._idlName;
					_mems[i].type = fd._type;
					if (fd._public) {
						_mems[i].access = org.omg.CORBA.PUBLIC_MEMBER.value;
					} else {
						_mems[i].access = org.omg.CORBA.PRIVATE_MEMBER.value;
					}
				}
			}
			// Abstract wins over custom, and custom wins over none.
			int flags = _abstract ? VM_ABSTRACT.value : (_custom ? VM_CUSTOM.value : VM_NONE.value);

			// This implementation class is mapped to the plain CORBA object TypeCode rather than a
			// value.
			if (_clazz.getName().equals(
					"com.mivotro.vbroker.rmi.CORBA.ObjectImpl")) {
				_typeCode = JavaClassTable._corbaObjectTc;
			} else {
				_typeCode = JavaClassTable.orb.create_value_tc(_repId, _idlName,
						(short) flags, baseTC, _mems);
			}
			if (!_abstract) {
				_rmiValue = true;
			}
		} else if (!_interface && !_corbaInterface) {
			/*
			 * Non-serializable class: mapped to an abstract value type
			 */
			TypeCode baseTC = null;
			// A non-serializable concrete class becomes an abstract value with no members, which
			// can still name a value base.
			if (_basevalue != null) {
				baseTC = _basevalue._typeCode;
			}

			_typeCode = JavaClassTable.orb.create_value_tc(_repId, _idlName,
					VM_ABSTRACT.value, baseTC, new ValueMember[0]);
		}
	}

	/**
	 * Dumps every descriptor field to standard output; nested operations, attributes, fields and
	 * constants print through their own debugPrint.
	 */
	public void debugPrint() {
		System.out.println("_clazz = " + _clazz.getName());
		System.out.println("_runtime = " + _runtime);
		System.out.println("_oclazz = " + _oclazz);
		System.out.println("_signature = " + _signature);
		System.out.println("_allRemoteMethods = " + _allRemoteMethods);
		System.out.println("_custom = " + _custom);
		System.out.println("_abstract = " + _abstract);
		System.out.println("_corbaInterface = " + _corbaInterface);
		System.out.println("_corbaOperationsInterface = "
				+ _corbaOperationsInterface);
		System.out.println("_ejbObject = " + _ejbObject);
		System.out.println("_remoteObject = " + _remoteObject);
		System.out.println("_corbaIdlEntity = " + _corbaIdlEntity);
		System.out.println("_stubClassName = " + _stubClassName);
		System.out.println("_rmiValue = " + _rmiValue);
		System.out.println("_exception = " + _exception);
		System.out.println("_ignoreException = " + _ignoreException);
		System.out.println("_exName = " + _exName);
		System.out.println("_corbaValue = " + _corbaValue);
		System.out.println("_corbaValueType = " + _corbaValueType);
		System.out.println("_serial = " + _serial);
		System.out.println("_external = " + _external);
		System.out.println("_interface = " + _interface);
		System.out.println("_array = " + _array);
		System.out.println("_dimensions = " + _dimensions);
		if (_array)
			System.out.println("_componentType = " + _componentType.getName());
		System.out.println("_string = " + _string);
		System.out.println("_repId = " + _repId);
		System.out.println("_structuralHash = " + _structuralHash);
		System.out.println("_fullName = " + _fullName);
		System.out.println("_pseudoName = " + _pseudoName);
		System.out.println("_idlName = " + _idlName);
		System.out.print("_namesArray = {");
		if (_namesArray != null)
			for (int i = 0; i < _namesArray.length; i++) {
				System.out.print(_namesArray[i]);
				System.out.print(",");
			}
		System.out.println("}");

		System.out.println("_names = {");
		for (Enumeration e = _names.elements(); e.hasMoreElements();) {
			System.out.print(e.nextElement());
			System.out.print(",");
		}
		System.out.println("}");

		System.out.println("_operations = {");
		for (Enumeration e = _operations.elements(); e.hasMoreElements();) {
			((MethodDescriptor) e.nextElement()).debugPrint();
		}
		System.out.println("}");

		System.out.println("_attributes = {");
		for (Enumeration e = _attributes.elements(); e.hasMoreElements();) {
			((AttributeDescriptor) e.nextElement()).debugPrint();
		}
		System.out.println("}");

		System.out.println("_fieldList = " + _fieldList);
		System.out.println("_fields = {");
		if (_fields != null)
			for (int i = 0; i < _fields.length; i++) {
				_fields[i].debugPrint();
			}
		System.out.println("}");

		System.out.println("_constants = " + _constants);
		if (_constants != null)
			for (Enumeration e = _constants.elements(); e.hasMoreElements();) {
				((FieldDescriptor) e.nextElement()).debugPrint();
			}

		if (_basevalue != null)
			System.out.println("_basevalue = " + _basevalue._fullName);
		else
			System.out.println("_basevalue = null");
		System.out.println("_bases = {");
		if (_bases != null)
			for (int i = 0; i < _bases.length; i++) {
				System.out.println("  " + _bases[i]._fullName);
			}
		System.out.println("}");
		System.out.println("_typeCode = " + _typeCode);
		System.out.println("_readObject = " + _readObject);
		System.out.println("_writeObject = " + _writeObject);
		System.out.println("_readResolve = " + _readResolve);
		System.out.println("_staticReadResolve = " + _staticReadResolve);
		System.out.println("_writeReplace = " + _writeReplace);
		System.out.println("_staticWriteReplace = " + _staticWriteReplace);
	}

	/**
	 * Appends "_" and the index of each upper-case character, or a single "_" when there are none:
	 * "fooBar" gives "fooBar_3", "FooBar" gives "FooBar_0_3", and "foo" gives "foo_".
	 */
	static final String mangleCase(String in) {
		SimpleStringBuffer out = new SimpleStringBuffer(in);
		char[] chars = in.toCharArray();
		boolean nocapitals = true;
		for (int i = 0; i < chars.length; i++) {
			if (Character.isUpperCase(chars[i])) {
				nocapitals = false;
				out.append('_');
				out.append(String.valueOf(i));
			}
		}
		if (nocapitals)
			out.append('_');
		return out.toString();
	}

	/**
	 * Keeps characters of class 1 or 2 in LexicalTables.IDLCharClass and escapes all others,
	 * including those beyond the table. A leading underscore that the table accepts gets a 'J' in
	 * front, so "_x" becomes "J_x" when both characters are accepted.
	 */
	static final String mangle(String s) {
		SimpleStringBuffer s1 = new SimpleStringBuffer();
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			// characters outside the table are escaped
			int charClass = 4;
			if (ch < LexicalTables.IDLCharClass.length)
				charClass = LexicalTables.IDLCharClass[ch];
			switch (charClass) {
			case 1:
			case 2:
				if ((i == 0) && (chars[i] == '_'))
					s1.append('J');
				s1.append(chars[i]);
				break;
			default:
				s1.append(toUnicodeStyleString(chars[i]));
				break;
			}
		}
		return s1.toString();
	}

	/**
	 * Writes 'U' followed by the lower-case hex code, padded with (4 minus the digit count) zeros:
	 * code 0xE9 gives "U00e9".
	 */
	final static SimpleStringBuffer toUnicodeStyleString(char c) {
		SimpleStringBuffer sb = new SimpleStringBuffer(5);
		String hexstring = Integer.toHexString(c);
		sb.append('U');
		sb.append('0', 4 - hexstring.length());
		sb.append(hexstring);
		return sb;
	}

	/**
	 * Unlike mangle, this escapes only characters beyond the end of the IDL character table and
	 * copies all others, dots included.
	 */
	final static String toUnicodeStyleString(String inString) {
		StringBuffer sb = new StringBuffer();
		char theChars[] = inString.toCharArray();
		for (int i = 0; i < theChars.length; i++) {
			if (theChars[i] < LexicalTables.IDLCharClass.length) {
				sb.append(theChars[i]);
			} else {
				sb.append(toUnicodeStyleString(theChars[i]));
			}
		}
		return sb.toString();
	}

	/**
	 * Compile-time errors and warnings in this class go to the reporter set here.
	 */
	static public void setErrorReporter(ErrorReporter er) {
		_ER = er;
	}

	/**
	 * A null class gets the shared null descriptor.
	 */
	public final static TypeDescriptor get(Class c, boolean runtime) {
		if (c == null)
			return _nullDescriptor;

		// With the lock-free path off, lookup, creation and processing all happen under the
		// table's monitor, and the descriptor is stored before process so recursive lookups find
		// it.
		if (!_deserializeTDGet) {
			synchronized (_descriptorTable) {
				TypeDescriptor res = (TypeDescriptor) _descriptorTable.get(c);
				if (res == null) {
					res = new TypeDescriptor(c, runtime);
					_descriptorTable.put(c, res);
					res.process();
				}
				return res;
			}
		}

		// Lock-free read of the main table; an entry still in process makes other threads wait,
		// while its creator gets it at once.
		TypeDescriptor res = ((TypeDescriptor) _descriptorTable.get(c));
		if (res != null) {
			if (!res._isCompleted)
				res.waitForProcess();
			return res;
		}

		return getSynch(c, runtime);

	}

	/**
	 * Under the class lock, checks and fills _auxTable. Each hit counts, and after more than
	 * AUX_LIMIT hits the auxiliary table becomes the main table, with a clone taking its place. A
	 * miss creates the descriptor, stores it and its class loader, and then processes it.
	 */
	private final static synchronized TypeDescriptor getSynch(Class c,
			boolean runtime) {
		TypeDescriptor res = ((TypeDescriptor) _auxTable.get(c));
		if (res != null) {
			if (!res._isCompleted)
				res.waitForProcess();
			// The 16th hit since the last promotion copies everything found so far into the table
			// that get reads without locking.
			if (++_auxCount > AUX_LIMIT) {
				_descriptorTable = _auxTable;
				_auxTable = (UnGuardedHashtable) _descriptorTable.clone();
				_auxCount = 0;
			}
			return res;
		} else {
			res = new TypeDescriptor(c, runtime);
			// The entry is stored before process so that recursive lookups through superclasses,
			// bases or fields get this same descriptor.
			_auxTable.put(c, res);
			storeClassLoader(c);
			res.process();
			return res;
		}
	}

	private static void storeClassLoader(Class c) {
		// A null loader equals the referent of any cleared reference, so it returns early when one
		// exists, and it is never added.
		ClassLoader loader = c.getClassLoader();

		// We do the check before null check!
		for (int i = 0; i < _allClassLoaders.size(); i++) {
			if (loader == ((WeakReference) _allClassLoaders.elementAt(i))
					.get())
				return;
		}

		if (loader != null)
			_allClassLoaders.addElement(new WeakReference(loader));
	}

	/**
	 * Tries each remembered loader that is still alive, loads the class by name and returns the
	 * first runtime descriptor whose repository id matches exactly. Loading or descriptor failures
	 * are skipped, and null is returned when nothing matches.
	 */
	synchronized public static TypeDescriptor locateDesc(String name,
			String repId) {
		// Search for right loader
		for (int i = 0; i < _allClassLoaders.size(); i++) {
			try {
				ClassLoader cl = (ClassLoader) ((WeakReference) _allClassLoaders
						.elementAt(i)).get();
				if (cl == null)
					continue;
				Class c = cl.loadClass(name);
				if (c == null)
					continue;
				TypeDescriptor desc = get(c, true);
				if (desc != null && desc._repId.equals(repId)) {
					return desc;
				}
			} catch (Exception ex) {
				/* silent */}
		}
		return null;
	}

	/**
	 * Installs a caller-supplied main table and returns the previous one; _auxTable is left as it
	 * is.
	 */
	public final static UnGuardedHashtable swapTypeTable(UnGuardedHashtable table) {
		UnGuardedHashtable ret = _descriptorTable;
		_descriptorTable = table;
		return ret;
	}

	/**
	 * Fetched lazily with a second null check under the class lock; returns null when UtilImpl or
	 * the method is missing, and then a later call tries again.
	 */
	private final static Method getWriteReplaceClassMethod() {
		if (_writeReplaceClass == null) {
			if (_utilClass == null)
				return null;
			synchronized (TypeDescriptor.class) {
				if (_writeReplaceClass == null) {
					try {
						_writeReplaceClass = _utilClass.getDeclaredMethod(
								"writeReplaceClass", _classMethodsArgs);
						if (JavaVM.isJava2())
							_writeReplaceClass.setAccessible(true);
					} catch (NoSuchMethodException nsme) {
					}
				}
			}
		}
		return _writeReplaceClass;
	}

	private final static Method getReadResolveClassMethod() {
		if (_readResolveClass == null) {
			if (_utilClass == null)
				return null;
			synchronized (TypeDescriptor.class) {
				if (_readResolveClass == null) {
					try {
						_readResolveClass = _utilClass.getDeclaredMethod(
								"readResolveClass", _classMethodsArgs);
						if (JavaVM.isJava2())
							_readResolveClass.setAccessible(true);
					} catch (NoSuchMethodException nsme) {
					}
				}
			}
		}
		return _readResolveClass;
	}

	/**
	 * Same dump as debugPrint, sent one line per field to the given logger at the given level.
	 */
	public void debugPrint(VBLogger logger, VBLogLevel logLevel) {
		logger.log(logLevel, "_clazz = " + _clazz.getName(), null, null, null);
		logger.log(logLevel, "_runtime = " + _runtime, null, null, null);
		logger.log(logLevel, "_oclazz = " + _oclazz, null, null, null);
		logger.log(logLevel, "_signature = " + _signature, null, null, null);
		logger.log(logLevel, "_allRemoteMethods = " + _allRemoteMethods, null, null, null);
		logger.log(logLevel, "_custom = " + _custom, null, null, null);
		logger.log(logLevel, "_abstract = " + _abstract, null, null, null);
		logger.log(logLevel, "_corbaInterface = " + _corbaInterface, null, null, null);
		logger.log(logLevel, "_corbaOperationsInterface = " + _corbaOperationsInterface, null, null, null);
		logger.log(logLevel, "_ejbObject = " + _ejbObject, null, null, null);
		logger.log(logLevel, "_remoteObject = " + _remoteObject, null, null, null);
		logger.log(logLevel, "_corbaIdlEntity = " + _corbaIdlEntity, null, null, null);
		logger.log(logLevel, "_stubClassName = " + _stubClassName, null, null, null);
		logger.log(logLevel, "_rmiValue = " + _rmiValue, null, null, null);
		logger.log(logLevel, "_exception = " + _exception, null, null, null);
		logger.log(logLevel, "_ignoreException = " + _ignoreException, null, null, null);
		logger.log(logLevel, "_exName = " + _exName, null, null, null);
		logger.log(logLevel, "_corbaValue = " + _corbaValue, null, null, null);
		logger.log(logLevel, "_corbaValueType = " + _corbaValueType, null, null, null);
		logger.log(logLevel, "_serial = " + _serial, null, null, null);
		logger.log(logLevel, "_external = " + _external, null, null, null);
		logger.log(logLevel, "_interface = " + _interface, null, null, null);
		logger.log(logLevel, "_array = " + _array, null, null, null);
		logger.log(logLevel, "_dimensions = " + _dimensions, null, null, null);
		if (_array)
			logger.log(logLevel, "_componentType = " + _componentType.getName(), null, null, null);
		logger.log(logLevel, "_string = " + _string, null, null, null);
		logger.log(logLevel, "_repId = " + _repId, null, null, null);
		logger.log(logLevel, "_structuralHash = " + _structuralHash, null, null, null);
		logger.log(logLevel, "_fullName = " + _fullName, null, null, null);
		logger.log(logLevel, "_pseudoName = " + _pseudoName, null, null, null);
		logger.log(logLevel, "_idlName = " + _idlName, null, null, null);
		String disp = "_namesArray = {";
		if (_namesArray != null)
			for (int i = 0; i < _namesArray.length; i++) {
				disp += _namesArray[i] + ",";
			}
		logger.log(logLevel, disp + "}", null, null, null);

		disp = "_names = {";
		for (Enumeration e = _names.elements(); e.hasMoreElements();) {
			disp += e.nextElement() + ",";
		}
		logger.log(logLevel, disp + "}", null, null, null);

		logger.log(logLevel, "_operations = {", null, null, null);
		for (Enumeration e = _operations.elements(); e.hasMoreElements();) {
			((MethodDescriptor) e.nextElement()).debugPrint(logger, logLevel);
		}
		logger.log(logLevel, "}", null, null, null);

		logger.log(logLevel, "_attributes = {", null, null, null);
		for (Enumeration e = _attributes.elements(); e.hasMoreElements();) {
			((AttributeDescriptor) e.nextElement()).debugPrint(logger, logLevel);
		}
		logger.log(logLevel, "}", null, null, null);

		logger.log(logLevel, "_fieldList = " + _fieldList, null, null, null);
		logger.log(logLevel, "_fields = {", null, null, null);
		if (_fields != null)
			for (int i = 0; i < _fields.length; i++) {
				_fields[i].debugPrint(logger, logLevel);
			}
		logger.log(logLevel, "}", null, null, null);

		logger.log(logLevel, "_constants = " + _constants, null, null, null);
		if (_constants != null)
			for (Enumeration e = _constants.elements(); e.hasMoreElements();) {
				((FieldDescriptor) e.nextElement()).debugPrint(logger, logLevel);
			}

		if (_basevalue != null)
			logger.log(logLevel, "_basevalue = " + _basevalue._fullName, null, null, null);
		else
			logger.log(logLevel, "_basevalue = null", null, null, null);
		logger.log(logLevel, "_bases = {", null, null, null);
		if (_bases != null)
			for (int i = 0; i < _bases.length; i++) {
				logger.log(logLevel, "  " + _bases[i]._fullName, null, null, null);
			}
		logger.log(logLevel, "}", null, null, null);
		logger.log(logLevel, "_typeCode = " + _typeCode, null, null, null);
		logger.log(logLevel, "_readObject = " + _readObject, null, null, null);
		logger.log(logLevel, "_writeObject = " + _writeObject, null, null, null);
		logger.log(logLevel, "_readResolve = " + _readResolve, null, null, null);
		logger.log(logLevel, "_staticReadResolve = " + _staticReadResolve, null, null, null);
		logger.log(logLevel, "_writeReplace = " + _writeReplace, null, null, null);
		logger.log(logLevel, "_staticWriteReplace = " + _staticWriteReplace, null, null, null);
	}

}
