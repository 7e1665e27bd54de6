package com.mivotro.vbroker.interceptor;

import org.omg.CORBA.ORB;

/**
 * A service the ORB loads at init (named in vbroker.orb.serviceLoaders): init, then init_complete
 * once every loader is initialized, and shutdown when the ORB shuts down.
 */
public interface ServiceLoader {
  void init(ORB orb);

  void init_complete(ORB orb);

  void shutdown(ORB orb);
}
