/*
 * Tests this package's ORB subclass, obtained through the standard ORB.init with a Properties
 * object. The tests cover named-value creation, a run/shutdown cycle on a separate thread,
 * property handling for the applet entry point, stringified IOR round trips, and the listener
 * started when the ws engine is enabled. Each test that calls run() later calls shutdown(true), so
 * the runner thread returns and the listening port is released.
 */
package com.mivotro.vbroker.orb;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.NamedValue;

public class ORBTest {

  /**
   * The cast succeeds only if org.omg.CORBA.ORB.init returns this package's ORB class, whose extra
   * methods the tests need.
   */
  static ORB init(Properties props) {
    return (ORB) org.omg.CORBA.ORB.init(new String[0], props);
  }

  static int freePort() throws Exception {
    // Port 0 lets the system choose an unused port; the socket is closed at once so the test can
    // bind that port.
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  @Test
  public void initRunShutdownAndNamedValue() throws Exception {
    final ORB orb = init(new Properties());
    // Flag value 1 is accepted and stored as given, while 4 below is rejected with BAD_PARAM.
    NamedValue nv = orb.create_named_value("n", orb.create_any(), 1);
    assertTrue(nv instanceof NamedValueImpl);
    assertEquals("n", nv.name());
    assertEquals(1, nv.flags());
    try {
      orb.create_named_value("n", orb.create_any(), 4);
      fail();
    } catch (BAD_PARAM e) {
    }
    Thread runner = new Thread() {
      public void run() {
        orb.run();
      }
    };
    runner.start();
    // run() blocks, so after the pause the runner thread must still be alive; shutdown(true) then
    // makes it return, and join waits at most five seconds.
    Thread.sleep(300);
    assertTrue(runner.isAlive());
    orb.shutdown(true);
    runner.join(5000);
    assertFalse(runner.isAlive());
  }

  /** ORB.init(applet, props) ends here; no applet can be built headless, and the ORB reads none. */
  @Test
  public void appletStartReadsProps() {
    Properties props = new Properties();
    props.setProperty("vbroker.agent.port", "15000");
    ORB orb = new ORB();
    // The null is cast so the call resolves to the Applet overload; only props is read, and the
    // value 15000 comes back as an int.
    orb.set_parameters((java.applet.Applet) null, props);
    assertEquals(15000, orb.getPropertyManager().getInt("vbroker.agent.port"));
  }

  @Test
  public void iorRoundTrip() {
    ORB orb = init(new Properties());
    // The object key is the byte form of a PersistentId and must come back unchanged inside the
    // parsed profile.
    byte[] key = new PersistentId(orb, "IDL:test/A:1.0", "a", null).toByteArray();
    org.omg.CORBA.Object ref = orb.createReference("IDL:test/A:1.0", "localhost", 1234, key);
    String str = orb.object_to_string(ref);
    assertTrue(str.startsWith("IOR:"));
    org.omg.CORBA.Object back = orb.string_to_object(str);
    assertTrue(back._is_equivalent(ref));
    assertEquals(ref._hash(1000), back._hash(1000));
    assertTrue(back._is_a("IDL:test/A:1.0"));
    com.mivotro.vbroker.IIOP.ProfileImpl p = IOR.of(back).profile(orb);
    assertEquals(2, p.minor);
    assertEquals("localhost", p.host);
    assertEquals(1234, p.port);
    assertArrayEquals(key, p.object_key);
    // References differing only in port are not equivalent.
    assertFalse(back._is_equivalent(orb.createReference("IDL:test/A:1.0", "localhost", 1235, key)));
    // A null reference stringifies to a form that parses back to null.
    assertNull(orb.string_to_object(orb.object_to_string(null)));
    // Both the string without its IOR: prefix and a short malformed IOR string must raise
    // BAD_PARAM.
    for (String bad : new String[] { str.substring(4), "IOR:0x" }) {
      try {
        orb.string_to_object(bad);
        fail(bad);
      } catch (BAD_PARAM e) {
      }
    }
    orb.shutdown(true);
  }

  /** The ws engine is built from the vbroker.se.ws.* properties that ws.Init writes. */
  @Test
  public void wsEngineFromInitProperties() throws Exception {
    int port = freePort();
    Properties props = new Properties();
    props.setProperty("vbroker.ws.enable", "true");
    props.setProperty("vbroker.ws.listener.port", Integer.toString(port));
    final ORB orb = init(props);
    // Setting vbroker.ws.enable adds ws after iiop_tp in the default server engines, with a
    // listener of type WS.
    assertEquals("iiop_tp,ws", orb.getPropertyManager().getString("vbroker.se.default"));
    assertEquals("WS", orb.getPropertyManager().getString("vbroker.se.ws.scm.ws_ts.listener.type"));
    new Thread() {
      public void run() {
        orb.run();
      }
    }.start();
    Socket s = null;
    // Up to 50 connection attempts 100 ms apart give the listener about five seconds to start in
    // the run thread.
    for (int i = 0; s == null && i < 50; i++) {
      try {
        s = new Socket("localhost", port);
      } catch (java.io.IOException e) {
        Thread.sleep(100);
      }
    }
    assertNotNull("ws listener on " + port, s);
    s.close();
    orb.shutdown(true);
    for (int i = 0; ; i++) { // the listener's accept thread lets the port go just after close
      try {
        new ServerSocket(port).close();
        break;
      } catch (java.net.BindException e) {
        // After 21 failed binds, about one second, the BindException is rethrown and fails the
        // test.
        if (i == 20)
          throw e;
        Thread.sleep(50);
      }
    }
  }
}
