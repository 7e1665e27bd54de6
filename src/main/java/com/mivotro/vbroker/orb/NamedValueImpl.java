package com.mivotro.vbroker.orb;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.NamedValue;

public class NamedValueImpl extends NamedValue {

    private String _name;
    private Any _value;
    private int _flags;

    NamedValueImpl(String name, Any value, int flags) {
	_name = name;
	_value = value;
	_flags = flags;

	/* check if flags are valid, throw BAD_PARAM */
	if (_flags != 1 &&
	    _flags != 2 &&
	    _flags != 3 &&
	    _flags != 0 &&
	    _flags != 15)
	    throw new BAD_PARAM();
    }

    public String name() {
	return _name;
    }

    public Any value() {
	return _value;
    }

    public int flags() {
	return _flags;
    }

    public String toString() {
	return "org.omg.CORBA.NamedValue[name=" + _name + ",value=" + _value + ",flags=" + _flags + "]";
    }

} /* class NamedValueImpl */
