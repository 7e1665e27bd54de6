package com.mivotro.vbroker.util;

import java.lang.reflect.Method;

/**
 * An IDL operation: _name is its IDL name, _methodName the name it goes by on the wire, and
 * _method the Java method.
 */
public final class MethodDescriptor {

	public String _name;

	public String _methodName;

	public Method _method;

	public boolean _mangled = false;

	private final boolean _runtime;

	public MethodDescriptor(String name, boolean runtime) {
		_name = name;
		_methodName = name;
		_runtime = runtime;
	}

	/**
	 * Overloaded names get "__" and the IDL name of each parameter type: foo(int, String)
	 * becomes foo__long__CORBA_WStringValue, and foo() becomes foo__. Arrays are boxed in the module
	 * of their element type: foo(Rec[]) becomes foo__org_omg_boxedRMI_pkg_seq1_Rec.
	 */
	public void mangle() {
		StringBuffer sb = new StringBuffer(_name).append("__");
		Class[] params = _method.getParameterTypes();
		for (int i = 0; i < params.length; i++) {
			if (i > 0)
				sb.append("__");
			TypeDescriptor td = TypeDescriptor.get(params[i], _runtime);
			if (params[i].isPrimitive())
				sb.append(td._realidlName.length() > 0 ? td._realidlName : td._idlName);
			else if (td._string)
				sb.append("CORBA_WStringValue");
			else if (td._array) {
				TypeDescriptor c = TypeDescriptor.get(td._deepestComponentType, _runtime);
				String module = c._fullName.substring(0, c._fullName.lastIndexOf('.') + 1).replace('.', '_');
				sb.append("org_omg_boxedRMI_").append(c._string ? "CORBA_seq" + td._dimensions + "_WStringValue"
						: module + td._idlName);
			} else
				sb.append(td._fullName.replace('.', '_').replace("$", "__"));
		}
		_name = sb.toString();
		_methodName = _name;
		_mangled = true;
	}

	private String text() {
		return "  operation " + _name + " -> " + (_method == null ? null : _method.toString());
	}

	public void debugPrint() {
		System.out.println(text());
	}

	public void debugPrint(VBLogger logger, VBLogLevel logLevel) {
		logger.log(logLevel, text(), null, null, null);
	}
}
