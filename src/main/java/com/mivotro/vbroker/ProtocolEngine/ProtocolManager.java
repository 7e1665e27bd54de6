package com.mivotro.vbroker.ProtocolEngine;

import java.util.Hashtable;

import org.omg.CORBA.BAD_PARAM;

/**
 * The ORB's table of listener factories, keyed by the listener type that a server connection
 * manager names in its listener.type property.
 */
public class ProtocolManager {
  private Hashtable _factories = new Hashtable();

  public void addListener(String type, ListenerFactory factory) {
    _factories.put(type, factory);
  }

  public ListenerFactory getListenerFactory(String type) {
    ListenerFactory factory = (ListenerFactory) _factories.get(type);
    if (factory == null)
      throw new BAD_PARAM("No listener factory for listener type " + type);
    return factory;
  }
}
