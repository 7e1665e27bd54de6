package com.mivotro.vbroker.ObjLocation;

/**
 * interface TriggerHandler: told when an implementation matching its trigger comes up or goes down.
 */
public interface TriggerHandler extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity {
  void impl_is_ready(Desc desc);

  void impl_is_down(Desc desc);
}
