package com.mivotro.vbroker.ds;

/**
 * What OStream.write_Resource and IStream.read_Resource carry; a resource needs a public no-arg
 * constructor so IStream can create it from its class name.
 */
public interface DSResource {
  void write(OStream out);

  void read(IStream in);
}
