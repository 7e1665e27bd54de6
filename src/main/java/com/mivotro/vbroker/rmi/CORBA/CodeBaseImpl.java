/*
 * Answers a peer's CodeBase queries from local TypeDescriptors. desc finds the descriptor for a
 * repository id, first among those already located and else by loading the class, and meta, metas
 * and bases build their answers from it. The code base URL is the java.rmi.server.codebase system
 * property, the same for every id, and get_ir returns no repository.
 */
package com.mivotro.vbroker.rmi.CORBA;

import com.mivotro.vbroker.util.RepIdFunctions;
import com.mivotro.vbroker.util.TypeDescriptor;

import org.omg.CORBA.ValueDefPackage.FullValueDescription;

/**
 * The CodeBase operations served from the local class descriptions: what a receiver whose
 * classes differ needs to read the values this side sends.
 */
final class CodeBaseImpl implements org.omg.SendingContext.CodeBaseOperations {

	private static TypeDescriptor desc(String repId) {
		// An id that neither finds a located descriptor nor loads a class throws BAD_PARAM, and so
		// does every public method that calls this.
		TypeDescriptor d = TypeDescriptor.locateDesc(RepIdFunctions.fromRepId(repId), repId);
		if (d == null) {
			Class c = RepIdFunctions.classFromRepId(repId);
			if (c == null)
				throw new org.omg.CORBA.BAD_PARAM("Unknown repository id " + repId);
			d = TypeDescriptor.get(c, true);
		}
		return d;
	}

	public org.omg.CORBA.Repository get_ir() {
		return null;
	}

	public String implementation(String repId) {
		return System.getProperty("java.rmi.server.codebase");
	}

	public String implementationx(String repId) {
		return implementation(repId);
	}

	public String[] implementations(String[] repIds) {
		String[] res = new String[repIds.length];
		for (int i = 0; i < res.length; i++)
			res[i] = implementation(repIds[i]);
		return res;
	}

	public FullValueDescription meta(String repId) {
		TypeDescriptor d = desc(repId);
		// A descriptor without members gives an empty member array; the base value's repository id
		// is given only when there is a base.
		return new FullValueDescription(d._idlName, d._repId, d._abstract, d._custom, "", "1.0",
				new org.omg.CORBA.OperationDescription[0], new org.omg.CORBA.AttributeDescription[0],
				d._mems != null ? d._mems : new org.omg.CORBA.ValueMember[0],
				new org.omg.CORBA.Initializer[0], new String[0], new String[0], false,
				d._basevalue != null ? d._basevalue._repId : "", d._typeCode);
	}

	public FullValueDescription[] metas(String[] repIds) {
		FullValueDescription[] res = new FullValueDescription[repIds.length];
		for (int i = 0; i < res.length; i++)
			res[i] = meta(repIds[i]);
		return res;
	}

	// Repository ids of the value's bases, nearest first.
	public String[] bases(String repId) {
		java.util.Vector v = new java.util.Vector();
		// The walk starts at the direct base, so the value's own id is left out, and a value with
		// no base gives an empty array.
		for (TypeDescriptor d = desc(repId)._basevalue; d != null; d = d._basevalue)
			v.addElement(d._repId);
		String[] res = new String[v.size()];
		v.copyInto(res);
		return res;
	}
}
