package com.mivotro.vbroker.ds;

/**
 * An implementation registered with the agent, as the agent reports it to triggers.
 */
public class DSProvider implements DSResource {
  private DSName _name;
  private boolean _activable;

  public DSProvider() {
  }

  public DSName name() {
    return _name;
  }

  public boolean activable() {
    return _activable;
  }

  public void write(OStream out) {
    out.write_Resource(_name);
    out.write_int(_activable ? 1 : 0);
  }

  public void read(IStream in) {
    _name = (DSName) in.read_Resource();
    _activable = in.read_int() != 0;
  }

  public String toString() {
    return "DSProvider[" + _name + " " + _name._instance + " " + _name._addr + "]";
  }
}
