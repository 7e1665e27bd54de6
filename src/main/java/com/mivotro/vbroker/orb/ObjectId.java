package com.mivotro.vbroker.orb;

/**
 * An object id: its external form, written with write(), is the object key in a reference's
 * profile.
 */
public abstract class ObjectId {
  protected org.omg.CORBA.ORB _orb;

  public ObjectId(org.omg.CORBA.ORB orb) {
    _orb = orb;
  }

  public abstract void write(FastOutputStream output);

  public byte[] toByteArray() {
    FastOutputStream out = new FastOutputStream();
    write(out);
    return out.toByteArray();
  }

  /** The object key as a hex string. */
  public String key_string() {
    return IOR.toHex(toByteArray());
  }
}
