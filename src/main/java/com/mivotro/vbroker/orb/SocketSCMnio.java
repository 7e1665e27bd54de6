/*
 * Serves IIOP over non-blocking sockets. listen binds a port and hands the engine its profile,
 * startup registers the server channel with a selector and starts one daemon selector thread, and
 * shutdown stops that thread. The selector thread accepts connections and attaches a
 * ServerProtocolAdapter, wired to a new ConnectionNio, to each channel's key. When a key turns
 * readable, its interest set is cleared and a pool thread processes one message; the key comes
 * back through addForSelection, which queues it in _returned for the selector thread to re-arm.
 * listen must run before startup, and startup before any addForSelection.
 */
package com.mivotro.vbroker.orb;

import com.mivotro.vbroker.IIOP.ConnectionNio;
import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.IIOP.ProfileImpl;
import com.mivotro.vbroker.IIOP.ServerProtocolAdapter;
import com.mivotro.vbroker.Logging.LoggerObserverImpl;
import com.mivotro.vbroker.ProtocolEngine.Listener;
import com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager;
import com.mivotro.vbroker.ProtocolEngine.ServerEngine;
import com.mivotro.vbroker.properties.PropertyManager;
import com.mivotro.vbroker.util.VBLogLevel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INITIALIZE;

/**
 * Server connection manager over NIO, and the "IIOP" listener of its engine: one selector thread
 * accepts connections and watches them; a readable connection leaves selection while a
 * dispatcher thread serves one message, and its ConnectionNio hands the key back through
 * addForSelection.
 */
public class SocketSCMnio implements ServerConnectionManager, Listener, Runnable {
  private ORB _orb;
  private ServerEngine _engine;
  private ServerSocketChannel _server;
  private Selector _selector;
  private Thread _thread;
  /**
   * shutdown sets this on another thread while the selector loop reads it, so volatile makes the
   * change visible once wakeup lets select return.
   */
  private volatile boolean _closed;
  /**
   * Vector is synchronized: dispatcher threads append here while the selector thread removes.
   */
  private Vector _returned = new Vector(); // keys handed back for selection
  private ExecutorService _dispatcher;
  private LoggerObserverImpl _observer;

  public SocketSCMnio(ORB orb, ServerEngine engine, String prefix) {
    _orb = orb;
    _engine = engine;
    _observer = orb.getRegistry().getConnectionLoggerObserverInstance();
    // Read from "<prefix>dispatcher.threadMax". A positive value gives a fixed pool of that many
    // threads; 0 or a negative value gives a cached pool that grows with demand.
    int threadMax = orb.getPropertyManager().getInt(prefix + "dispatcher.threadMax", 0);
    ThreadFactory daemons = new ThreadFactory() {
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "SocketSCMnio dispatcher");
        // Daemon threads, so idle dispatchers do not keep the JVM from exiting.
        t.setDaemon(true);
        return t;
      }
    };
    _dispatcher = threadMax > 0 ? Executors.newFixedThreadPool(threadMax, daemons) : Executors.newCachedThreadPool(daemons);
  }

  public ServerEngine getEngine() {
    return _engine;
  }

  /**
   * Binds the listener's port (the first free one of port..port+portRange; 0 for any) on the
   * engine's host, or on every interface when it has none, and gives the engine its profile.
   */
  public Listener listen(String prefix) {
    PropertyManager pm = _orb.getPropertyManager();
    int port = pm.getInt(prefix + "port", 0);
    // Port 14000 with portRange 3 tries 14000 to 14003. Port 0 makes maxPort 0, so there is a
    // single attempt on a system-chosen port.
    int maxPort = port > 0 ? port + pm.getInt(prefix + "portRange", 0) : port;
    String host = _engine.getHostName();
    while (_server == null) {
      ServerSocketChannel channel = null;
      try {
        channel = ServerSocketChannel.open();
        // A null host binds the wildcard address, that is, every interface.
        channel.socket().bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
        _server = channel;
      } catch (IOException e) {
        // The channel that failed to bind is closed before the next port is tried, so no
        // descriptor is left open.
        try {
          if (channel != null)
            channel.close();
        } catch (IOException e2) {
        }
        // With port 14000 and range 3, a failure on 14003 makes port 14004, which exceeds 14003,
        // so the last bind error is thrown.
        if (++port > maxPort)
          throw new COMM_FAILURE("Failed to start IIOP listener: " + e);
      }
    }
    ProfileBodyValue profile = new ProfileImpl(_orb);
    String proxy = _engine.getProxyHostName();
    // The advertised host is the proxy host, else the bound host, else the ORB's local host. The
    // port is the one actually bound, which is the chosen one when 0 was asked for.
    profile.host = proxy != null ? proxy : host != null ? host : _orb.getLocalHost();
    profile.port = _server.socket().getLocalPort();
    // A profile the engine already has is kept.
    if (_engine.profile() == null)
      _engine.profile(profile);
    return this;
  }

  public void startup() {
    try {
      _selector = Selector.open();
      // A channel must be non-blocking before it can be registered with a selector.
      _server.configureBlocking(false);
      _server.register(_selector, SelectionKey.OP_ACCEPT);
    } catch (IOException e) {
      throw new INITIALIZE("Failed to start IIOP listener: " + e);
    }
    _thread = new Thread(this, "SocketSCMnio:" + _server.socket().getLocalPort());
    _thread.setDaemon(true);
    _thread.start();
  }

  /** Stops the selector thread, which closes the listening socket and every connection. */
  public void shutdown() {
    _closed = true;
    // Without startup there is no selector thread to close the socket, so it is closed here and
    // the method returns.
    if (_selector == null) {
      try {
        _server.close();
      } catch (IOException e) {
      }
      return;
    }
    // wakeup makes the blocked select return so the loop sees _closed and its finally block closes
    // the channels. The join waits at most 10 seconds; the pool is then shut down, so running
    // tasks finish but no new ones are accepted.
    _selector.wakeup();
    try {
      _thread.join(10000);
    } catch (InterruptedException e) {
    }
    _dispatcher.shutdown();
  }

  /** Puts a connection's key back into selection for reading. */
  public void addForSelection(SelectionKey key) {
    // Interest ops are changed only on the selector thread, so the key is queued and the selector
    // woken rather than re-armed here.
    _returned.addElement(key);
    _selector.wakeup();
  }

  public void run() {
    try {
      while (!_closed) {
        // A cancelled key or an I/O error ends only the current round; the loop keeps going until
        // _closed is set.
        try {
          _selector.select();
          // Returned keys are re-armed before the selected set is handled. A key made invalid
          // meanwhile, for example by a closed connection, is dropped.
          while (!_returned.isEmpty()) {
            SelectionKey key = (SelectionKey) _returned.remove(0);
            if (key.isValid())
              key.interestOps(SelectionKey.OP_READ);
          }
          Iterator keys = _selector.selectedKeys().iterator();
          while (keys.hasNext()) {
            SelectionKey key = (SelectionKey) keys.next();
            // Keys must be removed from the selected set by hand; a key left in it would still be
            // there on the next round.
            keys.remove();
            if (key.isAcceptable())
              accept();
            else if (key.isReadable())
              dispatch(key);
          }
        } catch (CancelledKeyException e) {
        } catch (IOException e) {
          if (_observer._logger != null && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
            _observer._logger.debug("SocketSCMnio", e);
        }
      }
    } finally {
      // On exit, every registered channel is closed, the listening one included.
      Iterator keys = _selector.keys().iterator();
      while (keys.hasNext()) {
        try {
          ((SelectionKey) keys.next()).channel().close();
        } catch (IOException e) {
        }
      }
      try {
        _selector.close(); // deregisters and so releases the closed channels
      } catch (IOException e) {
      }
    }
  }

  private void accept() throws IOException {
    // In non-blocking mode, accept returns null when no connection is pending.
    SocketChannel channel = _server.accept();
    if (channel == null)
      return;
    channel.configureBlocking(false);
    ConnectionNio conn = new ConnectionNio(_orb, channel.socket());
    conn.setSocketSCM(this);
    conn.setSCMSelector(_selector);
    ServerProtocolAdapter pa = new ServerProtocolAdapter(_orb, conn);
    conn.setProtocolAdapter(pa);
    // The adapter is stored as the key's attachment, and dispatch takes it back from there.
    channel.register(_selector, SelectionKey.OP_READ, pa);
    if (_observer._logger != null && _observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
      _observer._logger.debug("Accepted " + channel.socket());
  }

  private void dispatch(SelectionKey key) {
    final ServerProtocolAdapter pa = (ServerProtocolAdapter) key.attachment();
    // The read interest is cleared before handing off, so the selector does not report the same
    // key again while a pool thread is still reading the message.
    key.interestOps(0);
    pa.getConnection().incrementBusyCount();
    _dispatcher.execute(new Runnable() {
      public void run() {
        pa.processMessage();
      }
    });
  }
}
