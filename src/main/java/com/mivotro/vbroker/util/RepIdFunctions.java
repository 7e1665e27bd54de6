package com.mivotro.vbroker.util;

/**
 * Conversions between repository ids, Java class names and the names of generated classes.
 */
public final class RepIdFunctions {

	private static final String WSTRING_ID = "IDL:omg.org/CORBA/WStringValue:1.0";

	/**
	 * The Java class name a repository id stands for: RMI:a.B:hash:suid gives a.B, the
	 * WStringValue id java.lang.String, IDL:omg.org/a/B:1.0 org.omg.a.B and IDL:a/B:1.0 a.B.
	 */
	public static String fromRepId(String repId) {
		if (repId.startsWith("RMI:")) {
			int end = repId.indexOf(':', 4);
			return end < 0 ? repId.substring(4) : repId.substring(4, end);
		}
		if (repId.equals(WSTRING_ID))
			return "java.lang.String";
		if (repId.startsWith("IDL:")) {
			int end = repId.lastIndexOf(':');
			String name = end > 4 ? repId.substring(4, end) : repId.substring(4);
			if (name.startsWith("omg.org/"))
				name = "org.omg." + name.substring(8);
			return name.replace('/', '.');
		}
		return repId;
	}

	// The class named by the repository id, or null when it cannot be loaded.
	public static Class classFromRepId(String repId) {
		try {
			return javax.rmi.CORBA.Util.loadClass(fromRepId(repId), null, null);
		} catch (ClassNotFoundException ex) {
			return null;
		}
	}

	/**
	 * True when the hash part of RMI:name:hash[:suid] equals hashHexStr, the structural hash of
	 * the local class.
	 */
	public static boolean verifyStructHash(String repId, String hashHexStr) {
		int start = repId.indexOf(':', 4);
		if (!repId.startsWith("RMI:") || start < 0 || hashHexStr == null)
			return false;
		int end = repId.indexOf(':', start + 1);
		String hash = end < 0 ? repId.substring(start + 1) : repId.substring(start + 1, end);
		return hash.equalsIgnoreCase(hashHexStr);
	}

	public static Class getHelperClass(Class clazz) throws ClassNotFoundException {
		return Class.forName(clazz.getName() + "Helper", true, clazz.getClassLoader());
	}

	/**
	 * The stub class of an interface: a.B gives a._B_Stub for RMI interfaces and a._BStub for
	 * IDL interfaces.
	 */
	public static String stubFromClassName(String fullName, boolean rmi) {
		int dot = fullName.lastIndexOf('.');
		return fullName.substring(0, dot + 1) + "_" + fullName.substring(dot + 1)
				+ (rmi ? "_Stub" : "Stub");
	}
}
