package com.mivotro.vbroker.orb;

import java.net.Socket;

/**
 * An accepted TCP connection, as a listener hands it to its protocol adapter.
 */
public class TcpConnectionInfo {
  public Socket socket;

  public TcpConnectionInfo(Socket socket) {
    this.socket = socket;
  }
}
