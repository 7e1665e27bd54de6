/*
 * A message is numbered when it is constructed and writes its four fields in a fixed order; read
 * fills a no-arg instance in that same order.
 */
package com.mivotro.vbroker.ds;

/**
 * A request to the agent, or an event from it: its type, a message number the reply echoes, the
 * protocol version and one resource.
 */
public class DSAMessage implements DSResource {
  public static final int VERSION1 = 1;
  public static final int VERSION2 = 2;

  /**
   * Shared by every message in the process and changed only under the class lock.
   */
  private static int _lastNumber = 0;

  private int _type;
  private int _number;
  private int _version;
  private DSResource _object;

  /**
   * For IStream, which creates the message and then calls read.
   */
  public DSAMessage() {
  }

  public DSAMessage(int type, DSResource object) {
    this(type, object, VERSION1);
  }

  public DSAMessage(int type, DSResource object, int version) {
    _type = type;
    _object = object;
    _version = version;
    synchronized (DSAMessage.class) {
      // Numbers run 1, 2, 3 across all constructed messages, while a message that is read takes
      // the sender's number instead.
      _number = ++_lastNumber;
    }
  }

  public int type() {
    return _type;
  }

  public int messageNumber() {
    return _number;
  }

  public DSResource messageObject() {
    return _object;
  }

  public void write(OStream out) {
    out.write_int(_type);
    out.write_int(_number);
    out.write_int(_version);
    out.write_Resource(_object);
  }

  public void read(IStream in) {
    _type = in.read_int();
    _number = in.read_int();
    _version = in.read_int();
    _object = in.read_Resource();
  }

  public String toString() {
    return "DSAMessage[type=" + _type + ",number=" + _number + ",version=" + _version + "," + _object + "]";
  }
}
