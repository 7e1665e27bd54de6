package com.mivotro.vbroker.util;

import java.lang.reflect.Method;

/**
 * An IDL attribute made of an accessor (getX, or isX in _booleanGet) and an optional mutator
 * setX; without a mutator the attribute is readonly.
 */
public final class AttributeDescriptor {

	public String _name;

	public Method _get;

	public Method _booleanGet;

	public Method _set;

	public boolean _mangled = false;

	public AttributeDescriptor(String name) {
		_name = name;
	}

	// An attribute that collides with an operation gets two trailing underscores.
	public void mangle() {
		_name += "__";
		_mangled = true;
	}

	private String text() {
		return "  " + (_set == null ? "readonly " : "") + "attribute " + _name + " get="
				+ (_get == null ? null : _get.getName()) + " set="
				+ (_set == null ? null : _set.getName());
	}

	public void debugPrint() {
		System.out.println(text());
	}

	public void debugPrint(VBLogger logger, VBLogLevel logLevel) {
		logger.log(logLevel, text(), null, null, null);
	}
}
