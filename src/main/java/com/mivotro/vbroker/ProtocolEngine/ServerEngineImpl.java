/*
 * The constructor reads the engine's properties and creates one listener for each listed scm at
 * once. Nothing accepts connections until startup, which walks the listeners in the order of the
 * scms list, as shutdown does. The profile body does not come from the properties: it stays null
 * until a caller sets it through profile(ProfileBodyValue).
 */
package com.mivotro.vbroker.ProtocolEngine;

import com.mivotro.j2se.util.StrUtil;
import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.orb.SocketSCMnio;
import com.mivotro.vbroker.properties.PropertyManager;

import java.util.Vector;

/**
 * A server engine built from the vbroker.se.<name>.* properties: host, proxyHost and its server
 * connection managers (scms), each with the listener that the protocol manager's factory for its
 * listener.type creates.
 */
public class ServerEngineImpl implements ServerEngine {
  private String _name;
  private String _host;
  private String _proxyHost;
  private ProfileBodyValue _profile;
  private Vector _listeners = new Vector();

  public ServerEngineImpl(ORB orb, String name) {
    _name = name;
    PropertyManager pm = orb.getPropertyManager();
    String prefix = "vbroker.se." + name + ".";
    // unset maps an absent, empty or "null" host to null, so getHostName returns null when no host
    // is configured.
    _host = unset(pm.getString(prefix + "host", null));
    _proxyHost = unset(pm.getString(prefix + "proxyHost", null));
    // The scms value is a comma-separated list of scm names, and the loop also tolerates a null
    // result.
    String[] scms = StrUtil.splitTrimed(pm.getString(prefix + "scms", null), ",");
    for (int i = 0; scms != null && i < scms.length; i++) {
      String scmPrefix = prefix + "scm." + scms[i] + ".";
      // A type with no registered factory makes getListenerFactory raise BAD_PARAM, which escapes
      // the constructor.
      String type = pm.getString(scmPrefix + "listener.type", null);
      ServerConnectionManager scm;
      // Only a manager.type of Socket_nio gets a SocketSCMnio; any other or missing value gets the
      // stub below.
      if ("Socket_nio".equals(pm.getString(scmPrefix + "manager.type", null)))
        scm = new SocketSCMnio(orb, this, scmPrefix);
      else {
        // the listener accepts and dispatches its connections itself
        scm = new ServerConnectionManager() {
          public ServerEngine getEngine() {
            return ServerEngineImpl.this;
          }
        };
      }
      // For engine iiop_tp and scm iiop_tp the listener's prefix is
      // vbroker.se.iiop_tp.scm.iiop_tp.listener., and the listener type is also passed as its
      // profileID.
      _listeners.addElement(orb.protocolManager().getListenerFactory(type).create(scm, scmPrefix + "listener.", type));
    }
  }

  // "null" or an empty value means unset
  private static String unset(String value) {
    return (value == null || value.equals("") || value.equals("null")) ? null : value;
  }

  public void startup() {
    for (int i = 0; i < _listeners.size(); i++)
      ((Listener) _listeners.elementAt(i)).startup();
  }

  public void shutdown() {
    for (int i = 0; i < _listeners.size(); i++)
      ((Listener) _listeners.elementAt(i)).shutdown();
  }

  public String getName() {
    return _name;
  }

  public String getHostName() {
    return _host;
  }

  public String getProxyHostName() {
    return _proxyHost;
  }

  public ProfileBodyValue profile() {
    return _profile;
  }

  public void profile(ProfileBodyValue profile) {
    _profile = profile;
  }
}
