/*
 * Holds an object reference as a type id plus tagged profiles and moves it between forms: the
 * delegate of a reference object, its CDR encoding, and the "IOR:" hex string. read and write
 * mirror each other, and toString and fromString wrap them with a leading byte-order octet. equals
 * and hashCode compare type ids and profile bytes, which DelegateImpl uses for equivalence and
 * hashing.
 */
package com.mivotro.vbroker.orb;

import com.mivotro.vbroker.IIOP.ProfileImpl;

import java.util.Arrays;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.TaggedProfile;

/**
 * Interoperable object reference: type id and tagged profiles. The nil reference has an empty
 * type id and no profiles.
 */
public class IOR implements com.mivotro.vbroker.IOP.Constants {
  public String _typeId;
  /**
   * Profile data stays as raw bytes; only profile parses the IIOP one.
   */
  public TaggedProfile[] _profiles;

  public IOR(String typeId, TaggedProfile[] profiles) {
    _typeId = typeId;
    _profiles = profiles;
  }

  /** A reference with one IIOP 1.2 profile. */
  public IOR(org.omg.CORBA.ORB orb, String typeId, String host, int port, byte[] objectKey) {
    ProfileImpl profile = new ProfileImpl(orb);
    profile.host = host;
    profile.port = port;
    profile.object_key = objectKey;
    _typeId = typeId;
    // The profile body is encoded once, into the tagged profile's bytes.
    _profiles = new TaggedProfile[] { new TaggedProfile(TAG_INTERNET_IOP, profile.toByteArray()) };
  }

  public static IOR of(org.omg.CORBA.Object obj) {
    // null maps to the nil reference rather than failing.
    if (obj == null)
      return new IOR("", new TaggedProfile[0]);
    if (obj instanceof org.omg.CORBA.portable.ObjectImpl) {
      Delegate d = ((org.omg.CORBA.portable.ObjectImpl) obj)._get_delegate();
      // Only references built on this ORB's DelegateImpl carry an IOR; the delegate's own IOR is
      // returned.
      if (d instanceof DelegateImpl)
        return ((DelegateImpl) d)._ior;
    }
    throw new MARSHAL("Not a reference of this ORB: " + obj.getClass().getName());
  }

  public static IOR read(InputStream in) {
    String typeId = in.read_string();
    // The profile count is read as an unsigned long, then each tag and its octet sequence,
    // matching write.
    TaggedProfile[] profiles = new TaggedProfile[in.read_ulong()];
    for (int i = 0; i < profiles.length; i++) {
      int tag = in.read_ulong();
      profiles[i] = new TaggedProfile(tag, new OctetSequence(in).toBytes());
    }
    return new IOR(typeId, profiles);
  }

  public void write(OutputStream out) {
    out.write_string(_typeId);
    out.write_ulong(_profiles.length);
    for (int i = 0; i < _profiles.length; i++) {
      out.write_ulong(_profiles[i].tag);
      new OctetSequence(_profiles[i].profile_data).write(out);
    }
  }

  public org.omg.CORBA.Object toObject(org.omg.CORBA.ORB orb) {
    // The nil reference becomes null; otherwise the new object shares this IOR through its
    // delegate.
    if (_profiles.length == 0 && _typeId.length() == 0)
      return null;
    ObjectImpl obj = new ObjectImpl();
    obj._set_delegate(new DelegateImpl(orb, this));
    return obj;
  }

  /** The IIOP profile, or null when there is none. */
  public ProfileImpl profile(org.omg.CORBA.ORB orb) {
    // The first IIOP profile found is used, parsed anew on every call.
    for (int i = 0; i < _profiles.length; i++)
      if (_profiles[i].tag == TAG_INTERNET_IOP)
        return new ProfileImpl(orb, _profiles[i].profile_data);
    return null;
  }

  /** "IOR:" and the hex digits of the IOR's CDR encapsulation. */
  public String toString(org.omg.CORBA.ORB orb) {
    CDROutputStream out = new CDROutputStream(orb);
    // The octet sits at offset 0 of the stream, so alignment of what follows is the same as inside
    // an encapsulation.
    out.write_octet((byte) 0); // big-endian
    write(out);
    return "IOR:" + toHex(out.toByteArray());
  }

  public static IOR fromString(org.omg.CORBA.ORB orb, String str) {
    // The 4-character prefix is even, so an even total length means whole hex pairs; "IOR:00"
    // gives one byte 0.
    if (str == null || !str.startsWith("IOR:") || str.length() % 2 != 0)
      throw new BAD_PARAM("Invalid IOR string: " + str);
    byte[] data = new byte[(str.length() - 4) / 2];
    for (int i = 0; i < data.length; i++) {
      int hi = Character.digit(str.charAt(4 + 2 * i), 16);
      int lo = Character.digit(str.charAt(5 + 2 * i), 16);
      if (hi < 0 || lo < 0)
        throw new BAD_PARAM("Invalid IOR string: " + str);
      data[i] = (byte) (hi << 4 | lo);
    }
    CDRInputStream in = new CDRInputStream(orb, data);
    // Skips the byte-order octet before the reference.
    in.read_octet(); // byte order
    return read(in);
  }

  public static String toHex(byte[] data) {
    StringBuffer buf = new StringBuffer(data.length * 2);
    for (int i = 0; i < data.length; i++)
      buf.append(Character.forDigit((data[i] >> 4) & 0xf, 16)).append(Character.forDigit(data[i] & 0xf, 16));
    return buf.toString();
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof IOR))
      return false;
    IOR other = (IOR) obj;
    if (!_typeId.equals(other._typeId) || _profiles.length != other._profiles.length)
      return false;
    for (int i = 0; i < _profiles.length; i++)
      if (_profiles[i].tag != other._profiles[i].tag
          || !Arrays.equals(_profiles[i].profile_data, other._profiles[i].profile_data))
        return false;
    return true;
  }

  /**
   * Tags are left out of the hash, which stays consistent with equals because equal IORs have
   * equal profile bytes.
   */
  public int hashCode() {
    int hash = _typeId.hashCode();
    for (int i = 0; i < _profiles.length; i++)
      hash = hash * 31 + Arrays.hashCode(_profiles[i].profile_data);
    return hash;
  }
}
