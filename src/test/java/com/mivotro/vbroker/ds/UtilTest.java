/*
 * Checks the directory-service utilities against a live agent process, and the stream classes over
 * a loopback datagram socket.
 */
package com.mivotro.vbroker.ds;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.omg.CORBA.MARSHAL;

public class UtilTest {

  @Test(timeout = 60000)
  public void findsTheStandInAgentAndItsProfile() throws Exception {
    StandInAgent agent = new StandInAgent();
    Util util = new Util();
    int port = agent.port;

    try {
      // One registration gives the profile a single implementation entry, which getProfileInfo
      // lists after the agent's address.
      agent.command("register IDL:Demo/Echo:1.0 echo 127.0.0.1 2809", "registered");
      long start = System.currentTimeMillis();
      assertTrue(util.agentExists("127.0.0.1", port, 10000));
      assertTrue(util.getProfileInfo("127.0.0.1", port, 10000)
                 .endsWith(":" + port + ", 1 implementation(s); IDL:Demo/Echo:1.0 echo 127.0.0.1:2809"));
      // the reply wakes the waiter: no full timeout
      assertTrue(System.currentTimeMillis() - start < 5000);
    }
    finally {
      agent.stop();
    }
    // With the agent stopped, each query waits its whole 400 ms timeout. The two queries therefore
    // take at least 800 ms and report the missing agent as false and as an empty string.
    long start = System.currentTimeMillis();
    assertFalse(util.agentExists("127.0.0.1", port, 400));
    assertEquals("", util.getProfileInfo("127.0.0.1", port, 400));
    assertTrue(System.currentTimeMillis() - start >= 800);
    // A host name that cannot be resolved also gives false.
    assertFalse(util.agentExists("no.such.host.invalid", port, 400));
  }

  /**
   * Writes a resource into a datagram sent to the same socket and reads it back, so the result has
   * passed through both the writer and the reader. The 8192-octet buffer bounds what fits.
   */
  private static DSResource roundTrip(DSResource resource) throws Exception {
    try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      OStream out = new OStream();
      out.write_Resource(resource);
      out.flush(socket, InetAddress.getLoopbackAddress(), socket.getLocalPort());
      DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
      socket.receive(packet);
      return new IStream(packet).read_Resource();
    }
  }

  @Test
  public void resourcesReadBackAsWritten() throws Exception {
    DSName name = new DSName("IDL:Demo/Echo:1.0", new DSAddr("127.0.0.1", 2809), 7);
    name._instance = "echo";
    DSAMessage message = (DSAMessage) roundTrip(new DSAMessage(12, name, DSAMessage.VERSION2));
    DSName read = (DSName) message.messageObject();
    assertEquals(12, message.type());
    assertEquals("IDL:Demo/Echo:1.0", read.name().string());
    assertEquals("echo", read._instance);
    assertEquals("127.0.0.1:2809", read._addr.toString());
    assertEquals(7, read._agentId);
    // A message created later takes a larger message number than the earlier one.
    assertTrue(new DSAMessage(6, null).messageNumber() > message.messageNumber());

    DSAReply reply = (DSAReply) roundTrip(new DSAReply(41, 10, true, new DSName("abcd")));
    assertTrue(reply.ok());
    assertEquals(41, reply.requestNumber());
    assertEquals(10, reply.replyType());
    assertEquals("abcd", ((DSName) reply.messageObject()).name().string());
    assertNull(((DSName) reply.messageObject())._addr);
    // A reply with ok false and no object also survives the round trip, and a null resource reads
    // back as null.
    assertFalse(((DSAReply) roundTrip(new DSAReply(1, 5, false, null))).ok());
    assertNull(roundTrip(null));
  }

  @Test(expected = MARSHAL.class)
  public void aTruncatedMessageIsRefused() {
    // These twelve octets are too few for a complete message, so reading has to throw MARSHAL.
    byte[] data = { 0, 0, 0, 12, 0, 0, 0, 5, 0, 0, 0, 0 };
    new IStream(new DatagramPacket(data, data.length)).read_Resource();
  }
}
