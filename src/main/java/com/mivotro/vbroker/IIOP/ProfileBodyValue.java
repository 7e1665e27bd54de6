package com.mivotro.vbroker.IIOP;

/**
 * The body of an IIOP profile: IIOP version, host, port and object key.
 */
public class ProfileBodyValue {
  public byte major = 1;
  public byte minor = 2;
  public String host;
  public int port;
  public byte[] object_key;
}
