package com.mivotro.vbroker.ObjLocation;

/**
 * struct TriggerDesc: the implementations a trigger watches; an empty host or instance name matches any.
 */
public final class TriggerDesc implements org.omg.CORBA.portable.IDLEntity {
  public String repository_id;
  public String instance_name;
  public String host_name;

  public TriggerDesc(String repository_id, String instance_name, String host_name) {
    this.repository_id = repository_id;
    this.instance_name = instance_name;
    this.host_name = host_name;
  }
}
