package com.mivotro.vbroker.ProtocolEngine;

public interface ListenerFactory {
  /** name is the listener's property prefix, e.g. "vbroker.se.iiop_tp.scm.iiop_tp.listener." */
  Listener create(ServerConnectionManager scm, String name, String profileID);
}
