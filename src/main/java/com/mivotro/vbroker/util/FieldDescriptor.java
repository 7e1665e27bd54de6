package com.mivotro.vbroker.util;

import org.omg.CORBA.TypeCode;

/**
 * One data member of a described class: Java name, IDL name, Java type and IDL TypeCode. For
 * IDL constants _value holds the constant.
 */
public final class FieldDescriptor {

	public String _name;

	public String _idlName;

	public Class _class;

	public TypeCode _type;

	public java.lang.reflect.Field _field;

	public boolean _public;

	public Object _value;

	public boolean _mangled = false;

	public FieldDescriptor(String name, Class type, Class declaringClass, boolean runtime) {
		_name = name;
		_idlName = TypeDescriptor.mangle(name);
		_class = type;
		_type = TypeDescriptor.get(type, runtime)._typeCode;
	}

	// A field that collides with an operation gets a trailing underscore.
	public void mangle() {
		_name += "_";
		_idlName += "_";
		_mangled = true;
	}

	private String text() {
		return "  field " + _name + " (" + _idlName + ") : " + _class.getName()
				+ (_value != null ? " = " + _value : "");
	}

	public void debugPrint() {
		System.out.println(text());
	}

	public void debugPrint(VBLogger logger, VBLogLevel logLevel) {
		logger.log(logLevel, text(), null, null, null);
	}
}
