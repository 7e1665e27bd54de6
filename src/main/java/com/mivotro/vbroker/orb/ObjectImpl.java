package com.mivotro.vbroker.orb;

/**
 * An object reference of this ORB; its delegate (DelegateImpl) holds the IOR.
 */
public class ObjectImpl extends org.omg.CORBA.portable.ObjectImpl {

  public String[] _ids() {
    return new String[] { ((DelegateImpl) _get_delegate())._ior._typeId };
  }
}
