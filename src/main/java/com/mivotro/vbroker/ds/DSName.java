package com.mivotro.vbroker.ds;

/**
 * A name known to the agent: a trigger name, a profile text, or the repository id of a registered
 * implementation with its instance name and address. Names are equal, as dictionary keys, when their
 * texts are.
 */
public class DSName implements DSResource {
  private DSString _name;
  /* instance name of a registered implementation, "" for none */
  String _instance = "";
  /* where the registered implementation listens, or null */
  DSAddr _addr;
  int _agentId;

  public DSName() {
  }

  public DSName(String name) {
    _name = new DSString(name);
  }

  public DSName(String name, DSAddr addr, int agentId) {
    this(name);
    _addr = addr;
    _agentId = agentId;
  }

  public DSString name() {
    return _name;
  }

  public void write(OStream out) {
    out.write_String(_name.string());
    out.write_String(_instance);
    out.write_Resource(_addr);
    out.write_int(_agentId);
  }

  public void read(IStream in) {
    _name = new DSString(in.read_String());
    _instance = in.read_String();
    _addr = (DSAddr) in.read_Resource();
    _agentId = in.read_int();
  }

  public boolean equals(Object obj) {
    return obj instanceof DSName && _name.equals(((DSName) obj)._name);
  }

  public int hashCode() {
    return _name.hashCode();
  }

  public String toString() {
    return _name.string();
  }
}
