/*
 * Holds a name, an Any value and a flag word for the CORBA NamedValue interface, and rejects at
 * construction any flag word that is not zero or exactly one of the argument-mode or context-scope
 * constants.
 */
package com.mivotro.vbroker.orb;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CTX_RESTRICT_SCOPE;
import org.omg.CORBA.NamedValue;

public class NamedValueImpl extends NamedValue {

    private String _name;
    private Any _value;
    private int _flags;

    /**
     * Fields are set before the check, so a rejected combination such as ARG_IN plus
     * CTX_RESTRICT_SCOPE in one word still ends in BAD_PARAM and the instance is never returned.
     */
    NamedValueImpl(String name, Any value, int flags) {
	_name = name;
	_value = value;
	_flags = flags;

	/* check if flags are valid, throw BAD_PARAM */
	if (_flags != ARG_IN.value &&
	    _flags != ARG_OUT.value &&
	    _flags != ARG_INOUT.value &&
	    _flags != 0 &&
	    _flags != CTX_RESTRICT_SCOPE.value)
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
