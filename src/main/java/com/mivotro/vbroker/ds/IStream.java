package com.mivotro.vbroker.ds;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.MARSHAL;

/**
 * Reads one message that OStream wrote: the 4-byte length header, then the fields in order.
 */
public class IStream {

  private static final String CLASS_PREFIX = "com.mivotro.vbroker.ds.";

  /* the datagram read, so a reply can go back to its sender (OStream.flush) */
  DatagramPacket _packet;

  private byte[] _data;
  private int _pos;
  private int _end;

  public IStream(DatagramPacket packet) {
    _packet = packet;
    _data = packet.getData();
    _pos = packet.getOffset();
    _end = _pos + packet.getLength();
    int length = read_int();

    if (length < 4 || length > packet.getLength())
      throw new MARSHAL("bad message length " + length);
    _end = _pos - 4 + length;
  }

  /**
   * Reads the next message from a stream, blocking until all of it has arrived.
   */
  public IStream(InputStream in) {
    try {
      DataInputStream din = new DataInputStream(in);
      int length = din.readInt();

      if (length < 4)
        throw new MARSHAL("bad message length " + length);
      _data = new byte[length - 4];
      din.readFully(_data);
      _end = _data.length;
    }
    catch (IOException e) {
      throw new COMM_FAILURE(e.toString());
    }
  }

  public int read_int() {
    if (_pos + 4 > _end)
      throw new MARSHAL("end of message");
    int i = ((_data[_pos] & 0xFF) << 24) | ((_data[_pos + 1] & 0xFF) << 16) |
            ((_data[_pos + 2] & 0xFF) << 8) | (_data[_pos + 3] & 0xFF);
    _pos += 4;
    return i;
  }

  public char read_char() {
    return (char) (read_int() >>> 24);
  }

  public byte[] read_bytes(int length) {
    if (length < 0 || _pos + length > _end)
      throw new MARSHAL("end of message");
    byte[] bytes = new byte[length];

    System.arraycopy(_data, _pos, bytes, 0, length);
    _pos += length;
    return bytes;
  }

  public String read_String() {
    byte[] bytes = read_bytes(read_int());
    int length = 0;

    // the text ends at the first of its padding zeros
    while (length < bytes.length && bytes[length] != 0)
      length++;
    return new String(bytes, 0, 0, length);
  }

  public DSResource read_Resource() {
    if (read_char() != ':')
      throw new MARSHAL("resource marker expected");
    String name = read_String();

    if (name.equals("::"))
      return null;
    DSResource resource;

    try {
      resource = (DSResource) Class.forName(CLASS_PREFIX + name).getDeclaredConstructor().newInstance();
    }
    catch (Exception e) {
      throw new MARSHAL("unknown resource " + name);
    }
    resource.read(this);
    return resource;
  }
}
