package com.mivotro.vbroker.rmi.CORBA;

/**
 * The ORB's value handler: the standard one plus readResolve, skipping a value described only
 * by the sender's metadata, and the switch for the ORB's own streams (visiORB), whose
 * indirection table the handler then shares.
 */
public interface ValueHandler extends javax.rmi.CORBA.ValueHandler {

	java.io.Serializable readResolve(java.io.Serializable o);

	void skipValueUseFVD(org.omg.CORBA.portable.InputStream in, int valueTag, Class expectedType,
			String repId, org.omg.SendingContext.RunTime sender);

	void visiORB(boolean visiORB);
}
