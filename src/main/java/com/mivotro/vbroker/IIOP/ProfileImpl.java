package com.mivotro.vbroker.IIOP;

import com.mivotro.vbroker.orb.CDRInputStream;
import com.mivotro.vbroker.orb.CDROutputStream;
import com.mivotro.vbroker.orb.Constants;
import com.mivotro.vbroker.orb.OctetSequence;

/**
 * An IIOP profile body with its encapsulated CDR form (the profile_data of TAG_INTERNET_IOP).
 */
public class ProfileImpl extends ProfileBodyValue {
  private org.omg.CORBA.ORB _orb;

  public ProfileImpl(org.omg.CORBA.ORB orb) {
    _orb = orb;
    object_key = Constants.EMPTY_BYTE_ARRAY;
  }

  /** Reads an encapsulated profile body. */
  public ProfileImpl(org.omg.CORBA.ORB orb, byte[] data) {
    _orb = orb;
    CDRInputStream in = new CDRInputStream(orb, data);
    in.read_octet(); // byte order
    major = in.read_octet();
    minor = in.read_octet();
    host = in.read_string();
    port = in.read_ushort() & 0xffff;
    object_key = new OctetSequence(in).toBytes();
    // tagged components of 1.1 and later are not used
  }

  public byte[] toByteArray() {
    CDROutputStream out = new CDROutputStream(_orb);
    out.write_octet((byte) 0); // big-endian
    out.write_octet(major);
    out.write_octet(minor);
    out.write_string(host);
    out.write_ushort((short) port);
    new OctetSequence(object_key).write(out);
    if (minor > 0)
      out.write_ulong(0); // no tagged components
    return out.toByteArray();
  }
}
