package com.mivotro.vbroker.ObjLocation;

/**
 * struct Desc: one implementation known to the agent.
 */
public final class Desc implements org.omg.CORBA.portable.IDLEntity {
  public org.omg.CORBA.Object ref;
  public String repository_id;
  public String instance_name;
  public boolean activable;

  public Desc() {
  }
}
