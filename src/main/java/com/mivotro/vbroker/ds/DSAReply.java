/*
 * Fields are set at construction, or filled by read on a no-arg instance, and write puts them out
 * in the same order read takes them.
 */
package com.mivotro.vbroker.ds;

/**
 * The agent's answer to a DSAMessage: the request's number, the reply type, success and one resource.
 */
public class DSAReply implements DSResource {
  private int _requestNumber;
  private int _replyType;
  private boolean _ok;
  private DSResource _object;

  /**
   * For IStream, which creates the reply and then calls read.
   */
  public DSAReply() {
  }

  public DSAReply(int requestNumber, int replyType, boolean ok, DSResource object) {
    _requestNumber = requestNumber;
    _replyType = replyType;
    _ok = ok;
    _object = object;
  }

  public boolean ok() {
    return _ok;
  }

  public int requestNumber() {
    return _requestNumber;
  }

  public int replyType() {
    return _replyType;
  }

  public DSResource messageObject() {
    return _object;
  }

  public void write(OStream out) {
    out.write_int(_requestNumber);
    out.write_int(_replyType);
    // The flag travels as an int: 1 for true and 0 for false.
    out.write_int(_ok ? 1 : 0);
    out.write_Resource(_object);
  }

  public void read(IStream in) {
    _requestNumber = in.read_int();
    _replyType = in.read_int();
    // Any non-zero int reads as true.
    _ok = in.read_int() != 0;
    _object = in.read_Resource();
  }

  public String toString() {
    return "DSAReply[request=" + _requestNumber + ",type=" + _replyType + ",ok=" + _ok + "," + _object + "]";
  }
}
