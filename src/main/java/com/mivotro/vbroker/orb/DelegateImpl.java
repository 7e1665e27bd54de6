/*
 * Answers the CORBA Object operations for a reference locally from the IOR it holds, without a
 * remote call: identity checks compare IORs, duplicate and release do nothing, and request
 * creation throws NO_IMPLEMENT.
 */
package com.mivotro.vbroker.orb;

import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;

/**
 * Delegate of the references this ORB makes, and of the servants it connects: it holds the IOR.
 * Invocations through it are not provided.
 */
public class DelegateImpl extends org.omg.CORBA.portable.Delegate {
  org.omg.CORBA.ORB _orb;
  IOR _ior;

  public DelegateImpl(org.omg.CORBA.ORB orb, IOR ior) {
    _orb = orb;
    _ior = ior;
  }

  public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
    return _orb;
  }

  public boolean is_a(org.omg.CORBA.Object self, String repId) {
    // Checks the object's own ids first, then the base Object id, which every reference matches.
    String[] ids = ((org.omg.CORBA.portable.ObjectImpl) self)._ids();
    for (int i = 0; i < ids.length; i++)
      if (ids[i].equals(repId))
        return true;
    return repId.equals("IDL:omg.org/CORBA/Object:1.0");
  }

  public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object rhs) {
    try {
      // IOR.of throws MARSHAL for a reference from elsewhere, which counts as not equivalent.
      return rhs != null && _ior.equals(IOR.of(rhs));
    } catch (SystemException e) {
      return false; // not a reference of this ORB
    }
  }

  public int hash(org.omg.CORBA.Object self, int max) {
    // Masking the sign bit keeps the result between 0 and max - 1; max must be positive.
    return (_ior.hashCode() & 0x7fffffff) % max;
  }

  public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
    // No reference counting: the same object comes back and release does nothing.
    return self;
  }

  public void release(org.omg.CORBA.Object self) {
  }

  public boolean non_existent(org.omg.CORBA.Object self) {
    return false;
  }

  public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
    throw new NO_IMPLEMENT("get_interface_def");
  }

  public Request request(org.omg.CORBA.Object self, String operation) {
    throw new NO_IMPLEMENT("request");
  }

  public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args, NamedValue result) {
    throw new NO_IMPLEMENT("create_request");
  }

  public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args, NamedValue result,
      ExceptionList exclist, ContextList ctxlist) {
    throw new NO_IMPLEMENT("create_request");
  }

  public String toString(org.omg.CORBA.Object self) {
    // Shows only the type id, not the profiles.
    return "Object[" + _ior._typeId + "]";
  }
}
