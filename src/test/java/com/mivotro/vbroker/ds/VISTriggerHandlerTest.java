/*
 * Exercises trigger handlers registered through the LocationService against a live agent process.
 * A test registers a handler and waits for the agent to log the matching trigger. It then drives
 * registrations from the agent's console and reads the handler's calls from its queue, waiting up
 * to 10 s for each. Unregistering removes the trigger, and so does a handler failing with anything
 * other than BAD_OPERATION; the agent logs either removal as untrigger. The last tests cover the
 * service's logger and how trigger names are built.
 */
package com.mivotro.vbroker.ds;

import static org.junit.Assert.*;

import com.mivotro.vbroker.ObjLocation.Desc;
import com.mivotro.vbroker.ObjLocation.Fail;
import com.mivotro.vbroker.ObjLocation.FailReason;
import com.mivotro.vbroker.ObjLocation.TriggerDesc;
import com.mivotro.vbroker.ObjLocation.TriggerHandler;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;

public class VISTriggerHandlerTest {
  static final String ECHO = "IDL:Demo/Echo:1.0";

  /** a user's handler: records each call, then throws _failure if set */
  static class Handler extends org.omg.CORBA.LocalObject implements TriggerHandler {
    final BlockingQueue<String> _calls = new LinkedBlockingQueue<String>();
    RuntimeException _failure;

    public void impl_is_ready(Desc desc) {
      record("ready", desc);
    }

    public void impl_is_down(Desc desc) {
      record("down", desc);
    }

    void record(String what, Desc desc) {
      // Records the repository id and instance name, noting a missing reference, before any
      // failure is thrown, so a dropped handler's last call is still seen.
      _calls.add(what + " " + desc.repository_id + " " + desc.instance_name + (desc.ref != null ? "" : " no ref"));
      if (_failure != null)
        throw _failure;
    }

    String next() throws InterruptedException {
      // Returns null after 10 s without a call, which then fails the caller's assertEquals.
      return _calls.poll(10, TimeUnit.SECONDS);
    }
  }

  static AgentImpl locationService(int port) throws Exception {
    Properties props = new Properties();
    props.setProperty("vbroker.agent.port", "" + port);
    // The ORB is pointed at the agent's port, and the LocationService it resolves is the AgentImpl
    // under test.
    return (AgentImpl) ORB.init(new String[0], props).resolve_initial_references("LocationService");
  }

  static void assertNoSuchTrigger(AgentImpl location, TriggerDesc desc, TriggerHandler handler) {
    try {
      location.unreg_trigger(desc, handler);
      fail("Fail expected");
    }
    catch (Fail e) {
      assertSame(FailReason.NO_SUCH_TRIGGER, e.reason);
    }
  }

  @Test(timeout = 60000)
  public void triggersFollowTheAgentsRegistrations() throws Exception {
    StandInAgent agent = new StandInAgent();
    try {
      AgentImpl location = locationService(agent.port);
      TriggerDesc desc = new TriggerDesc(ECHO, "", "");
      Handler handler = new Handler();

      location.reg_trigger(desc, handler);
      // Waits for the agent to see the trigger before registering, so the ready event cannot be
      // missed.
      agent.await("trigger " + ECHO);
      agent.command("register " + ECHO + " echo 127.0.0.1 2809", "registered");
      assertEquals("ready " + ECHO + " echo", handler.next());
      agent.command("unregister " + ECHO + " echo", "unregistered");
      assertEquals("down " + ECHO + " echo", handler.next());

      location.unreg_trigger(desc, handler);
      agent.await("untrigger " + ECHO);
      // After unreg_trigger, the agent reports that it told no handler about a new registration.
      assertEquals("registered " + ECHO + " echo2, told 0",
                   agent.command("register " + ECHO + " echo2 127.0.0.1 2810", "registered"));
      Thread.sleep(100); // the reaper's last step
      assertNoSuchTrigger(location, desc, handler);
      // No late call may reach the handler after its removal.
      assertNull(handler._calls.poll(200, TimeUnit.MILLISECONDS));
    }
    finally {
      agent.stop();
    }
  }

  @Test(timeout = 60000)
  public void aHandlerThatFailsIsDroppedUnlessItIsBadOperation() throws Exception {
    StandInAgent agent = new StandInAgent();
    try {
      AgentImpl location = locationService(agent.port);
      TriggerDesc anyHost = new TriggerDesc(ECHO, "echo", ""), onHost = new TriggerDesc(ECHO, "", "127.0.0.1");
      Handler kept = new Handler(), dropped = new Handler();
      // BAD_OPERATION keeps a handler registered, while the IllegalStateException gets the other
      // handler dropped.
      kept._failure = new BAD_OPERATION();
      dropped._failure = new IllegalStateException();

      location.reg_trigger(anyHost, kept);
      agent.await("trigger " + ECHO + "_echo");
      location.reg_trigger(onHost, dropped);
      agent.await("trigger 127.0.0.1_" + ECHO);
      agent.command("register " + ECHO + " echo 127.0.0.1 2809", "registered");
      assertEquals("ready " + ECHO + " echo", kept.next());
      assertEquals("ready " + ECHO + " echo", dropped.next());
      // The failing handler's trigger is removed after its first call, before any further event.
      agent.await("untrigger 127.0.0.1_" + ECHO);
      agent.command("unregister " + ECHO + " echo", "unregistered");
      assertEquals("down " + ECHO + " echo", kept.next());
      Thread.sleep(100);
      // dropped gets no down call and its trigger no longer exists, while kept is unregistered
      // normally.
      assertNull(dropped._calls.poll());
      assertNoSuchTrigger(location, onHost, dropped);
      location.unreg_trigger(anyHost, kept);
    }
    finally {
      agent.stop();
    }
  }

  @Test
  public void theAgentsLoggerFollowsLogging() throws Exception {
    com.mivotro.vbroker.orb.ORB orb = (com.mivotro.vbroker.orb.ORB) ORB.init(new String[0], new Properties());
    AgentImpl location = (AgentImpl) orb.resolve_initial_references("LocationService");
    // With logging off the service has no logger; changing vbroker.log.enable at run time sets it
    // and clears it again.
    assertNull(location._logger);
    orb.getPropertyManager().setProperty("vbroker.log.enable", "true");
    assertNotNull(location._logger);
    orb.getPropertyManager().setProperty("vbroker.log.enable", "false");
    assertNull(location._logger);
  }

  @Test
  public void makeNameSkipsAnEmptyHostOrInstance() {
    // Names join host, repository id and instance with underscores, leaving out a host or instance
    // that is null or empty.
    assertEquals("h_R_i", VISTriggerHandler._makeName(new TriggerDesc("R", "i", "h")));
    assertEquals("h_R", VISTriggerHandler._makeName(new TriggerDesc("R", "", "h")));
    assertEquals("R_i", VISTriggerHandler._makeName(new TriggerDesc("R", "i", null)));
    assertEquals("R", VISTriggerHandler._makeName(new TriggerDesc("R", null, "")));
  }
}
