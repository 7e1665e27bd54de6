package com.mivotro.vbroker.orb;

import org.omg.CORBA.Principal;

public class PrincipalImpl extends org.omg.CORBA.Principal {
  private byte[] _name;

  PrincipalImpl() {
    _name = Constants.EMPTY_BYTE_ARRAY;
  }

  PrincipalImpl(byte[] name) {
    _name = name;
  }

  public void name(byte[] value) {
    _name = value;
  }

  public byte[] name() {
    return _name;
  }

  /**
   * Two Prinicpals are equal when they contain the same name.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof Principal))
      return false;
    OctetSequence o1 = new OctetSequence(name());
    OctetSequence o2 = new OctetSequence(((Principal) obj).name());
    return o1.equals(o2);
  }

  /** Return the name in a printable form. */
  public String toString() {
    return new OctetSequence(_name).toString();
  }
}
