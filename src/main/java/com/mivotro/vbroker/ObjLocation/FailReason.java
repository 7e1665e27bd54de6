/*
 * An IDL enum as a class: each member is one shared instance whose ordinal value() returns, and
 * NO_SUCH_TRIGGER is 0.
 */
package com.mivotro.vbroker.ObjLocation;

/**
 * enum FailReason.
 */
public class FailReason implements org.omg.CORBA.portable.IDLEntity {
  public static final int _NO_SUCH_TRIGGER = 0;
  public static final FailReason NO_SUCH_TRIGGER = new FailReason(_NO_SUCH_TRIGGER);

  private int __value;

  protected FailReason(int value) {
    __value = value;
  }

  public int value() {
    return __value;
  }
}
