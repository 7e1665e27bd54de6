package com.mivotro.vbroker.ProtocolEngine;

public interface ProtocolAdapter {
  /** Serves the next message on the adapter's connection. */
  void processMessage();
}
