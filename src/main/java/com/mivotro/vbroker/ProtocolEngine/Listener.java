package com.mivotro.vbroker.ProtocolEngine;

public interface Listener {
  /** Begins accepting connections on a thread of its own. */
  void startup();

  /** Stops accepting and closes the listening socket. */
  void shutdown();
}
