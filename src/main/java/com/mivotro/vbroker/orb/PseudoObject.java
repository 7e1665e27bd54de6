/*
 * Base for locally held pseudo objects: delegate access always throws BAD_OPERATION, and _is_a
 * tests against _ids(), so type checks depend on what a subclass returns there.
 */
package com.mivotro.vbroker.orb;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.SystemException;

/**
 * Provide implementation for a pseudo object.
 */

public class PseudoObject extends ObjectImpl {

  public PseudoObject () {
  }

  private SystemException notSupported (String msg) {
    return new BAD_OPERATION(msg + " not supported in pseudo-objects");
  }

  public org.omg.CORBA.portable.Delegate _get_delegate () {
    throw notSupported("_get_delegate");
  }

  public void _set_delegate (org.omg.CORBA.portable.Delegate delegate) {
    throw notSupported("_set_delegate");
  }

  public String[] _ids () {
    return new String[0];
  }

  /**
   * With the empty list from _ids here, the loop never runs and the result is false, even for a
   * null repId.
   */
  public boolean _is_a (String repId) {
    String[] listIds = _ids();
    for (int i = 0; i < listIds.length; i++)
      if (repId.equals(listIds[i]))
        return true;
    return false;
  }

  public String toString () {
    return "class PseudoObject{}";
  }

} /* class PseudoObject */
