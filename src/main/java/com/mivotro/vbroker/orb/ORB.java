/*
 * Sets up and runs one ORB instance: set_parameters reads the properties, wires logging, registers
 * the IIOP listener factory and loads service loaders, while the server engines are built on first
 * server-side use. connect registers a servant under a fresh object key and gives it a reference
 * to a listening engine, and getServant later finds it by those key bytes. run blocks until
 * shutdown, which stops the engines and then the service loaders. References are stringified and
 * parsed through IOR, where the nil reference maps to null.
 */
package com.mivotro.vbroker.orb;

import com.mivotro.j2se.util.StrUtil;
import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.Logging.LogRegistry;
import com.mivotro.vbroker.Logging.LoggerObserver;
import com.mivotro.vbroker.ProtocolEngine.Listener;
import com.mivotro.vbroker.ProtocolEngine.ListenerFactory;
import com.mivotro.vbroker.ProtocolEngine.ProtocolManager;
import com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager;
import com.mivotro.vbroker.ProtocolEngine.ServerEngineImpl;
import com.mivotro.vbroker.interceptor.ServiceLoader;
import com.mivotro.vbroker.properties.PropertyManager;
import com.mivotro.vbroker.rmi.CORBA.UtilImpl;
import com.mivotro.vbroker.util.VBLogLevel;
import com.mivotro.vbroker.util.VBLogger;

import java.applet.Applet;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.InvokeHandler;

/**
 * The full ORB: properties and logging, service loaders, server engines built from the
 * vbroker.se.* properties, connected servants and stringified references.
 */
public class ORB extends ORBSingleton implements LoggerObserver {
  /**
   * Set by the registry through setLogger; checked for null before use.
   */
  public VBLogger _logger;
  public boolean _enableWS;

  /**
   * Numbers each ORB's log registry; read and incremented under the class lock.
   */
  private static int _orbCount = 0;

  private PropertyManager _pm;
  private LogRegistry _registry;
  private ProtocolManager _protocolManager = new ProtocolManager();
  private Vector _loaders = new Vector();
  private Vector _engines; // built when the server side is first used
  private boolean _shutdown;
  private Hashtable _objects = new Hashtable(); // OctetSequence key -> InvokeHandler
  /**
   * Counter that goes into each object key; incremented under the instance lock, so keys are
   * distinct within this ORB.
   */
  private int _objectCount = 0;
  private org.omg.CORBA.Object _locationService;

  protected void set_parameters(String[] args, Properties props) {
    if (ORBstamp.checkStampStringLength())
      throw new INITIALIZE("ORB stamp check failed");
    _pm = new PropertyManager(args, props);
    synchronized (ORB.class) {
      // The class lock guards a counter shared by every ORB in the JVM: the first registry gets
      // "0", the next "1".
      _registry = new LogRegistry(Integer.toString(_orbCount++), _pm);
    }
    _registry.registerOrbLoggerObserver(this);
    // The CDR logger goes to a static field of UtilImpl, so it is shared by all ORBs in the JVM.
    _registry.registerCdrLoggerObserver(new LoggerObserver() {
      public void setLogger(VBLogger logger) {
        UtilImpl._logger = logger;
      }
    });
    _registry.updateEnableFlags();
    _enableWS = _pm.getBoolean("vbroker.ws.enable");

    _protocolManager.addListener("IIOP", new ListenerFactory() {
      public Listener create(ServerConnectionManager scm, String name, String profileID) {
        // The connection manager itself makes the listener, so it must be a SocketSCMnio.
        return ((SocketSCMnio) scm).listen(name);
      }
    });

    // Comma-separated class names; the loop also handles a null result by loading none.
    String[] names = StrUtil.splitTrimed(_pm.getString("vbroker.orb.serviceLoaders", null), ",");
    for (int i = 0; names != null && i < names.length; i++) {
      try {
        // Each class needs a no-argument constructor; a failure to create it becomes INITIALIZE,
        // while exceptions from init pass through as they are.
        _loaders.addElement(Class.forName(names[i]).getDeclaredConstructor().newInstance());
      } catch (Exception e) {
        throw new INITIALIZE("Cannot load service loader " + names[i] + ": " + e);
      }
      ((ServiceLoader) _loaders.lastElement()).init(this);
    }
    // init_complete runs only after every loader is created and initialized, in the order they
    // were listed.
    for (int i = 0; i < _loaders.size(); i++)
      ((ServiceLoader) _loaders.elementAt(i)).init_complete(this);
  }

  protected void set_parameters(Applet app, Properties props) {
    // Only the properties apply; the applet is not used.
    set_parameters((String[]) null, props);
  }

  public void setLogger(VBLogger logger) {
    _logger = logger;
  }

  public PropertyManager getPropertyManager() {
    return _pm;
  }

  public LogRegistry getRegistry() {
    return _registry;
  }

  public ProtocolManager protocolManager() {
    return _protocolManager;
  }

  public String getLocalHost() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (java.io.IOException e) {
      return InetAddress.getLoopbackAddress().getHostAddress();
    }
  }

  /** Builds and starts the server engines named in vbroker.se.default, once. */
  private synchronized Vector serverEngines() {
    // After shutdown no engine may be built or started again.
    if (_shutdown)
      throw new BAD_INV_ORDER("ORB has been shut down", 4, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    if (_engines == null) {
      Vector engines = new Vector();
      String[] names = StrUtil.splitTrimed(_pm.getString("vbroker.se.default", null), ",");
      try {
        for (int i = 0; names != null && i < names.length; i++)
          engines.addElement(new ServerEngineImpl(this, names[i]));
        // Every engine is built before any is started.
        for (int i = 0; i < engines.size(); i++)
          ((ServerEngineImpl) engines.elementAt(i)).startup();
      } catch (RuntimeException e) {
        // A failure shuts down every engine built so far and leaves _engines null, so the next
        // call tries again.
        for (int i = 0; i < engines.size(); i++)
          ((ServerEngineImpl) engines.elementAt(i)).shutdown();
        throw e;
      }
      _engines = engines;
      if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
        _logger.debug("Server engines started: " + _pm.getString("vbroker.se.default", null));
    }
    return _engines;
  }

  public void run() {
    serverEngines();
    synchronized (this) {
      while (!_shutdown) {
        try {
          // Woken by shutdown's notifyAll; an interrupt returns without shutting the ORB down.
          wait();
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  public void shutdown(boolean wait_for_completion) {
    Vector engines;
    // Only the first call goes on; the flag and engine list are taken under the lock, and the
    // engines and loaders are shut down outside it.
    synchronized (this) {
      if (_shutdown)
        return;
      _shutdown = true;
      engines = _engines;
      notifyAll();
    }
    // Engines stop before the service loaders; _engines is null if the server side was never used.
    for (int i = 0; engines != null && i < engines.size(); i++)
      ((ServerEngineImpl) engines.elementAt(i)).shutdown();
    for (int i = 0; i < _loaders.size(); i++)
      ((ServiceLoader) _loaders.elementAt(i)).shutdown(this);
  }

  /**
   * Registers an InvokeHandler servant under a new object key (a PersistentId) and gives it a
   * reference naming the first engine that listens on a port.
   */
  public void connect(org.omg.CORBA.Object obj) {
    if (!(obj instanceof InvokeHandler) || !(obj instanceof org.omg.CORBA.portable.ObjectImpl))
      throw new BAD_PARAM("Not a servant: " + obj);
    ProfileBodyValue profile = null;
    Vector engines = serverEngines();
    // The first engine whose profile has a non-zero port is used.
    for (int i = 0; i < engines.size() && profile == null; i++) {
      profile = ((ServerEngineImpl) engines.elementAt(i)).profile();
      if (profile != null && profile.port == 0)
        profile = null;
    }
    if (profile == null)
      throw new OBJ_ADAPTER("No server engine listens on a port");
    org.omg.CORBA.portable.ObjectImpl servant = (org.omg.CORBA.portable.ObjectImpl) obj;
    // The first repository id names both the key and the reference's type.
    String repId = servant._ids()[0];
    byte[] key;
    synchronized (this) {
      // The first servant's key uses counter "1", the next "2".
      key = new PersistentId(this, repId, Integer.toString(++_objectCount), null).toByteArray();
    }
    servant._set_delegate(new DelegateImpl(this, new IOR(this, repId, profile.host, profile.port, key)));
    // Registered after the delegate is set; getServant looks it up with a new OctetSequence over
    // the same key bytes.
    _objects.put(new OctetSequence(key), obj);
  }

  /** The servant connected under the object key, or null. */
  public InvokeHandler getServant(byte[] objectKey) {
    return (InvokeHandler) _objects.get(new OctetSequence(objectKey));
  }

  /** The object key as the PersistentId it was written from, or in hex when it is none. */
  public String keyToString(byte[] objectKey) {
    try {
      FastInputStream in = new FastInputStream(objectKey);
      // The leading long is skipped, and the rest is parsed as a PersistentId given the whole key
      // length.
      in.read_long(); // id type
      return new PersistentId(this, in, objectKey.length).toString();
    } catch (RuntimeException e) {
      // Any unchecked failure while parsing falls back to hex, so bytes 0x0a 0xff give "0aff".
      return IOR.toHex(objectKey);
    }
  }

  public org.omg.CORBA.Object createReference(String repId, String host, int port, byte[] objectKey) {
    // Never null, since this IOR always has one profile.
    return new IOR(this, repId, host, port, objectKey).toObject(this);
  }

  public String object_to_string(org.omg.CORBA.Object obj) {
    // A null object gives the nil IOR's string.
    return IOR.of(obj).toString(this);
  }

  public org.omg.CORBA.Object string_to_object(String str) {
    // The nil reference comes back as null.
    return IOR.fromString(this, str).toObject(this);
  }

  public NamedValue create_named_value(String name, Any value, int flags) {
    return new NamedValueImpl(name, value, flags);
  }

  public synchronized org.omg.CORBA.Object resolve_initial_references(String identifier) throws InvalidName {
    // Only "LocationService" is known; its agent is created once, under the instance lock, and
    // returned on every later call.
    if (!"LocationService".equals(identifier))
      throw new InvalidName(identifier);
    if (_locationService == null)
      _locationService = new com.mivotro.vbroker.ds.AgentImpl(this);
    return _locationService;
  }
}
