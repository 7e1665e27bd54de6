/*
 * Lets a listener's connection manager reach the server engine it belongs to.
 */
package com.mivotro.vbroker.ProtocolEngine;

public interface ServerConnectionManager {
  ServerEngine getEngine();
}
