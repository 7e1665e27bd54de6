/*
 * Checks the NIO connection both as the server side of a live ORB and as a bare socket wrapper.
 * One test builds GIOP 1.2 Request messages by hand with a CDR stream and sends them over a plain
 * socket to an object connected to the ORB. It then decodes the reply bytes itself. The other two
 * tests wrap one end of a loopback pair whose peer never reads or never writes, so the stalled
 * write or read can only end by its timeout. Each test uses the ORB created for its instance and
 * shuts it down afterwards.
 */
package com.mivotro.vbroker.IIOP;

import static org.junit.Assert.*;

import com.mivotro.vbroker.orb.CDROutputStream;
import com.mivotro.vbroker.orb.IOR;
import com.mivotro.vbroker.orb.ORB;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.TIMEOUT;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ResponseHandler;

public class ConnectionNioTest {
  private ORB _orb = (ORB) org.omg.CORBA.ORB.init(new String[0], new Properties());

  /**
   * Servant that answers any operation with the operation name, a colon and the string argument it
   * reads. A reply such as "echo:hello" shows that both the operation and the argument arrived.
   */
  static class Echo extends org.omg.CORBA.portable.ObjectImpl implements InvokeHandler {
    public String[] _ids() {
      return new String[] { "IDL:test/Echo:1.0" };
    }

    public org.omg.CORBA.portable.OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
      org.omg.CORBA.portable.OutputStream out = rh.createReply();
      out.write_string(op + ":" + in.read_string());
      return out;
    }
  }

  @After
  public void shutdown() {
    // Passing true waits for pending work to finish, so each test's ORB and its listening socket
    // are released before the next test builds a new one.
    _orb.shutdown(true);
  }

  /** Sends a GIOP 1.2 Request and returns the reply status and the string that follows it. */
  private String call(Socket s, int id, byte[] key, String arg) throws Exception {
    CDROutputStream out = new CDROutputStream(_orb);
    // GIOP magic, version 1.2, flags 0 (big-endian) and message type 0 (Request), then a zero size
    // that is patched once the body length is known.
    out.write_octet_array(new byte[] { 'G', 'I', 'O', 'P', 1, 2, 0, 0, 0, 0, 0, 0 }, 0, 12);
    out.write_ulong(id);
    // Response flags 3 ask for a reply. Three reserved octets follow, and the short 0 selects
    // addressing by object key.
    out.write_octet((byte) 3);
    out.write_octet_array(new byte[3], 0, 3);
    out.write_short((short) 0);
    out.write_ulong(key.length);
    out.write_octet_array(key, 0, key.length);
    out.write_string("echo");
    // An empty service context list. GIOP 1.2 then aligns the request body to 8, counted from the
    // start of the message because offset() includes the header.
    out.write_ulong(0);
    while (out.offset() % 8 != 0)
      out.write_octet((byte) 0);
    out.write_string(arg);
    byte[] msg = out.toByteArray();
    // Only the lowest size octet is set, so this helper holds for messages under 256 octets; e.g.
    // a 100-octet message gets size 88.
    msg[11] = (byte) (msg.length - 12);
    s.getOutputStream().write(msg);

    DataInputStream in = new DataInputStream(s.getInputStream());
    byte[] reply = new byte[12];
    in.readFully(reply);
    // Octet 7 is the message type and must be 1, a Reply.
    assertEquals(1, reply[7]);
    // The size octet is read as a signed byte, so replies read here must have bodies under 128
    // octets.
    reply = java.util.Arrays.copyOf(reply, 12 + reply[11]);
    in.readFully(reply, 12, reply.length - 12);
    InputStream r = _orb.create_input_stream(reply);
    // Skips the header so the request id, the reply status and the empty service context list are
    // read in order.
    r.read_octet_array(new byte[12], 0, 12);
    assertEquals(id, r.read_ulong());
    int status = r.read_ulong();
    assertEquals(0, r.read_ulong());
    // For status 0 the string is the echoed result; for status 2, a system exception, it is the
    // exception's repository id.
    return status + " " + r.read_string();
  }

  @Test
  public void servesRequestsOverIIOP() throws Exception {
    Echo echo = new Echo();
    _orb.connect(echo);
    // Round-trips the reference through its string form to get the host, port and object key that
    // a remote client would use.
    ProfileImpl p = IOR.of(_orb.string_to_object(_orb.object_to_string(echo))).profile(_orb);
    Socket s = new Socket(p.host, p.port);
    s.setSoTimeout(10000);
    assertEquals("0 echo:hello", call(s, 1, p.object_key, "hello"));
    // a client that leaves mid-message does not stop the server
    Socket other = new Socket(p.host, p.port);
    // The header announces a 40-octet body, but only two octets follow before the close.
    other.getOutputStream().write(new byte[] { 'G', 'I', 'O', 'P', 1, 2, 0, 0, 0, 0, 0, 40, 0, 0 });
    other.close();
    assertEquals("0 echo:again", call(s, 2, p.object_key, "again"));
    byte[] unknown = p.object_key.clone();
    // Flipping the last bit of the key names no connected object, so the server answers with
    // status 2 and OBJECT_NOT_EXIST.
    unknown[unknown.length - 1] ^= 1;
    assertEquals("2 IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0", call(s, 3, unknown, "x"));
    s.close();
  }

  @Test
  public void writeTimesOutAndFailsWhenClosed() throws Exception {
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    SocketChannel channel = SocketChannel.open(server.getLocalSocketAddress());
    Socket peer = server.accept(); // never reads
    channel.configureBlocking(false);
    ConnectionNio conn = new ConnectionNio(_orb, channel.socket());
    // 64 MiB is far more than the socket buffers can hold while the peer never reads, so the write
    // has to wait until it reaches its timeout.
    byte[] data = new byte[64 << 20];
    long start = System.currentTimeMillis();
    try {
      conn.write(true, false, data, 0, data.length, 5000000L); // 500 ms in 100 ns units
      fail();
    } catch (TIMEOUT e) {
    }
    assertTrue(System.currentTimeMillis() - start < 5000);
    // A timed-out write leaves the channel open.
    assertTrue(channel.isOpen());
    conn.close();
    assertFalse(channel.isRegistered()); // the write's selector is closed and no longer holds the socket
    try {
      // After close(), even a one-octet write with a zero timeout fails with TRANSIENT.
      conn.write(false, false, data, 0, 1, 0);
      fail();
    } catch (TRANSIENT e) {
    }
    peer.close();
    server.close();
  }

  @Test(timeout = 10000)
  public void readTimesOutAndCloseReleasesTheSocket() throws Exception {
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    SocketChannel channel = SocketChannel.open(server.getLocalSocketAddress());
    Socket peer = server.accept(); // never writes
    channel.configureBlocking(false);
    ConnectionNio conn = new ConnectionNio(_orb, channel.socket());
    try {
      // The peer never writes, so this four-octet read can only end by its 500 ms timeout. The
      // test's own 10 s limit catches a read that never returns.
      conn.read(true, false, new byte[4], 0, 4, 5000000L); // 500 ms in 100 ns units
      fail();
    } catch (TIMEOUT e) {
    }
    conn.close();
    assertFalse(channel.isRegistered()); // the read's selector is closed and no longer holds the socket
    peer.close();
    server.close();
  }
}
