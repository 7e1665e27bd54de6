/*
 * Gives an engine's name, host and proxy host, and holds a profile body that callers set and read.
 */
package com.mivotro.vbroker.ProtocolEngine;

import com.mivotro.vbroker.IIOP.ProfileBodyValue;

public interface ServerEngine {
  String getName();

  String getHostName();

  String getProxyHostName();

  ProfileBodyValue profile();

  void profile(ProfileBodyValue profile);
}
