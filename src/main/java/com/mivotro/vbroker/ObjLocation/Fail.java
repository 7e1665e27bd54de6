/*
 * A user exception whose reason field tells why the call failed.
 */
package com.mivotro.vbroker.ObjLocation;

/**
 * exception Fail { FailReason reason; }
 */
public final class Fail extends org.omg.CORBA.UserException {
  public FailReason reason;

  public Fail(FailReason reason) {
    this.reason = reason;
  }
}
