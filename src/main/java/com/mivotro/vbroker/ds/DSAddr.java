/*
 * The address is resolved when it is constructed or read, and written back as its numeric text, so
 * a reader resolves a literal address rather than a host name.
 */
package com.mivotro.vbroker.ds;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.omg.CORBA.INITIALIZE;

/**
 * An IP address and port; written as the numeric address text and the port.
 */
public class DSAddr implements DSResource {
  private InetAddress _address;
  private int _port;

  public DSAddr() {
  }

  public DSAddr(String address, int port) {
    _address = resolve(address);
    _port = port;
  }

  private static InetAddress resolve(String address) {
    try {
      // A host name may need a lookup here, while a numeric address is parsed directly.
      return InetAddress.getByName(address);
    }
    catch (UnknownHostException e) {
      // A failure to resolve surfaces as INITIALIZE, also when reading from a stream.
      throw new INITIALIZE("unknown host " + address);
    }
  }

  public InetAddress inetAddress() {
    return _address;
  }

  public int portNumber() {
    return _port;
  }

  public void write(OStream out) {
    out.write_String(_address.getHostAddress());
    out.write_int(_port);
  }

  public void read(IStream in) {
    _address = resolve(in.read_String());
    _port = in.read_int();
  }

  public String toString() {
    return _address.getHostAddress() + ":" + _port;
  }
}
