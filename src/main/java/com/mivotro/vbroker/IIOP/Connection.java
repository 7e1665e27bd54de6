package com.mivotro.vbroker.IIOP;

import com.mivotro.vbroker.Logging.LoggerObserverImpl;
import com.mivotro.vbroker.orb.ORB;

import java.net.Socket;

/**
 * An IIOP connection over a socket: blocking reads and writes of whole byte ranges, with the
 * connection filter's logger.
 */
public abstract class Connection {
  protected ORB _orb;
  protected Socket _socket;
  protected LoggerObserverImpl _observer;
  protected long _lastReadTimeoutVal;
  protected long _readBytes;
  protected long _writeBytes;
  protected long _actualSendTime;
  protected boolean _socketClosed;

  public Connection(ORB orb, Socket socket) {
    _orb = orb;
    _socket = socket;
    _observer = orb.getRegistry().getConnectionLoggerObserverInstance();
  }

  /** timeout in units of 100 nanoseconds */
  public abstract void read(boolean timeout_set, boolean dont_whack, byte[] buffer, int offset, int count, long timeout);

  /** timeout in units of 100 nanoseconds */
  public abstract void write(boolean timeout_set, boolean dont_whack, byte[] buffer, int offset, int count, long timeout);

  public abstract void close();
}
