package com.mivotro.vbroker.ds;

import com.mivotro.vbroker.properties.PropertyManager;
import com.mivotro.vbroker.util.DaemonThread;
import com.mivotro.vbroker.util.LoggingNDC;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;

import org.omg.CORBA.COMM_FAILURE;

/**
 * The ORB's TCP link to the agent at vbroker.agent.addr (default: this machine) and vbroker.agent.port.
 * It tells the agent which trigger names it watches; the agent sends, for each implementation that
 * registers or leaves, one message per matching trigger name: a DSAMessage of type PROVIDER_UP or
 * PROVIDER_DOWN carrying the DSProvider, followed by the trigger's DSName.
 */
public class DSUser {
  static final int ADD_TRIGGER = 30;
  static final int REMOVE_TRIGGER = 31;
  static final int PROVIDER_UP = 32;
  static final int PROVIDER_DOWN = 33;

  private Socket _socket;
  /* trigger name -> DSSet of DSWrapper(DSTriggerHandler) */
  private DSDictionary _triggers = new DSDictionary();

  public DSUser(com.mivotro.vbroker.orb.ORB orb) {
    PropertyManager pm = orb.getPropertyManager();
    String address = pm.getString("vbroker.agent.addr", null);
    int port = pm.getInt("vbroker.agent.port", 14000);

    if (address == null || address.equals("") || address.equals("null"))
      address = orb.getLocalHost();
    try {
      _socket = new Socket(new DSAddr(address, port).inetAddress(), port);
    }
    catch (IOException e) {
      throw new COMM_FAILURE("no agent at " + address + ":" + port + ": " + e);
    }
    new Reader().start();
  }

  public void trigger(DSName name, DSTriggerHandler handler) {
    synchronized (_triggers) {
      DSAssoc assoc = _triggers.atKey(name);

      if (assoc == null) {
        assoc = _triggers.addAssoc(name, new DSSet());
        send(ADD_TRIGGER, name);
      }
      ((DSSet) assoc.value()).add(new DSWrapper(handler));
    }
  }

  public void removeTrigger(DSName name, DSTriggerHandler handler) {
    synchronized (_triggers) {
      DSAssoc assoc = _triggers.atKey(name);

      if (assoc == null)
        return;
      DSSet set = (DSSet) assoc.value();

      set.remove(new DSWrapper(handler));
      if (set.isEmpty()) {
        _triggers.removeKey(name);
        send(REMOVE_TRIGGER, name);
      }
    }
  }

  private void send(int type, DSName name) {
    OStream out = new OStream();

    out.write_Resource(new DSAMessage(type, name));
    out.send(_socket);
  }

  class Reader extends DaemonThread {
    Reader() {
      super("ds.DSUser");
    }

    public void run() {
      LoggingNDC.push("ds.DSUser");
      try {
        while (true) {
          IStream in = new IStream(_socket.getInputStream());
          DSAMessage message = (DSAMessage) in.read_Resource();
          DSName name = (DSName) in.read_Resource();
          DSProvider provider = (DSProvider) message.messageObject();
          DSAssoc assoc;

          synchronized (_triggers) {
            assoc = _triggers.atKey(name);
          }
          if (assoc == null)
            continue;
          for (Enumeration e = ((DSSet) assoc.value()).elements(); e.hasMoreElements();) {
            DSTriggerHandler handler = (DSTriggerHandler) ((DSWrapper) e.nextElement()).obj();

            // one failing handler must not end the link for the others
            try {
              if (message.type() == PROVIDER_UP)
                handler.trigger(provider);
              else if (message.type() == PROVIDER_DOWN)
                handler.lostProvider(provider);
            }
            catch (RuntimeException ex) {
            }
          }
        }
      }
      catch (Exception e) {
        // the agent closed the link
      }
      LoggingNDC.remove();
    }
  }
}
