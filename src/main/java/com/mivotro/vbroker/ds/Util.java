/*
 * Probes a remote UDP endpoint either to learn whether it answers or to fetch a name string from
 * it. Each call binds an ephemeral datagram socket and sends one request built with OStream. It
 * then starts a DatagramThread that waits for a single reply and converts it through an
 * InvokeHandler, while the caller sleeps on a TimedWaiter until it is woken or the timeout passes.
 * Closing the socket afterwards ends any receive that is still blocked. A broadcast target whose
 * send fails with COMM_FAILURE is retried once on the loopback address.
 */
package com.mivotro.vbroker.ds;

import com.mivotro.vbroker.util.DaemonThread;
import com.mivotro.vbroker.util.LoggingNDC;
import com.mivotro.vbroker.util.TimedWaiter;
import com.mivotro.vbroker.util.WaitCondition;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INITIALIZE;

public class Util {
  /**
   * Instance flag, separate from the static OStream.debug.
   */
  boolean debug = false;

  public Util () {
  }

  /**
   * Returns true only if a matching reply arrives within the timeout. A null, empty or "null"
   * address, or the broadcast address itself, is sent as a broadcast.
   */
  public boolean agentExists(String address, int port, long timeout) {
    DatagramSocket socket = null;
    boolean bcast = false;
    DSAddr dsaddr = null;

    /* default of null, null string or bcast address signals a broadcast */
    if ((address == null) ||
        (address.equals("")) ||
        (address.equals("null")) ||
        (address.equals("255.255.255.255"))) {
      /* set address to be broadcast */
      address = "255.255.255.255";
      bcast = true;
    }

    /* create socket and dsaddr */
    try {
      // Port 0 binds any free local port, and replies come back to that port.
      socket = new DatagramSocket(0);
      dsaddr = new DSAddr(address, port);
    }
    catch (INITIALIZE io) {
      // An INITIALIZE failure is printed whether or not debug is set, and the socket is closed
      // before returning false.
      io.printStackTrace();
      socket.close();
      return false;
    }
    catch (Exception e) {
      if (debug)
        e.printStackTrace();
      return false;
    }

    try {
      // checkExistence reports any send failure as COMM_FAILURE, and that is what triggers the
      // loopback retry.
      return checkExistence(socket, dsaddr, timeout);
    }
    catch (COMM_FAILURE e) {
      if (bcast)
        return agentExists("127.0.0.1", port, timeout);
      else
        return false;
    }
  }

  /**
   * Returns the name string from the reply, or "" on a setup or send failure, a timeout or a
   * non-matching reply.
   */
  public String getProfileInfo(String address, int port, long timeout) {
    DatagramSocket socket = null;
    boolean bcast = false;
    DSAddr dsaddr = null;

    /* default of null, null string or bcast address signals a broadcast */
    if ((address == null) ||
        (address.equals("")) ||
        (address.equals("null")) ||
        (address.equals("255.255.255.255"))) {
      /* set address to be broadcast */
      address = "255.255.255.255";
      bcast = true;
    }

    /* create socket and dsaddr */
    try {
      socket = new DatagramSocket(0);
      dsaddr = new DSAddr(address, port);
    }
    catch (INITIALIZE io) {
      io.printStackTrace();
      socket.close();
      return "";
    }
    catch (Exception e) {
      if (debug)
        e.printStackTrace();
      return "";
    }

    // Message type 12 in VERSION2 format; the reply must echo this request's messageNumber.
    final DSAMessage request = new DSAMessage(12, null, DSAMessage.VERSION2);

    TimedWaiter waiter = null;
    DatagramThread thread = null;

    // The condition never holds, so the waiter ends only through wakeup from the thread or through
    // the timeout.
    waiter = new TimedWaiter(new WaitCondition() {
      public boolean evaluate() {
        return false;
      }
    });

    thread = new DatagramThread(socket, waiter, new InvokeHandler() {
      public Object checkMessage(DSResource resource) {
        if (resource instanceof DSAReply) {
          DSAReply reply = (DSAReply) resource;

          // A reply counts only if it is ok, echoes this request's number, has reply type 10 and
          // carries a DSName; any other reply yields "".
          if (reply.ok() &&
             (reply.requestNumber() == request.messageNumber()) &&
             (reply.replyType() == 10) &&
              (reply.messageObject() instanceof DSName))
          return ((DSName) reply.messageObject()).name().string();
        }
        return "";
      }
    });

    OStream ostream = new OStream();

    ostream.write_Resource(request);

    try {
      ostream.flush(socket,
                    dsaddr.inetAddress(),
                    dsaddr.portNumber());
    }
    catch (Exception exception) {
      if (debug)
        System.out.println("Caught Exception while writing to stream: " +
                           exception.toString());
      socket.close();
      // Only a COMM_FAILURE on a broadcast send falls back to loopback; every other send error
      // gives "".
      if (bcast && (exception instanceof COMM_FAILURE))
        return getProfileInfo("127.0.0.1", port, timeout);
      else
        return "";
    }

    // The socket is bound before the send, so a reply that arrives before receive() is called is
    // still queued for it.
    thread.start();
    waiter.sleep(timeout);

    // Closing makes a still-blocked receive throw, which the thread catches, so the thread
    // finishes instead of waiting on.
    socket.close();

    // _result stays null when no datagram was decoded in time.
    if (thread._result != null)
      return (String) thread._result;
    else
      return "";
  }

  private boolean checkExistence(DatagramSocket socket,
                                 DSAddr dsaddr,
                                 long timeout) {
    // Message type 6; the reply must have type 5 and carry a DSAddr.
    final DSAMessage request = new DSAMessage(6, null);

    TimedWaiter waiter = null;
    DatagramThread thread = null;

    waiter = new TimedWaiter(new WaitCondition() {
      public boolean evaluate() {
        return false;
      }
    });

    thread = new DatagramThread(socket, waiter, new InvokeHandler() {
      public Object checkMessage(DSResource resource) {
        if (resource instanceof DSAReply) {
          DSAReply reply = (DSAReply) resource;

          if (reply.ok() &&
             (reply.replyType() == 5) &&
             (reply.requestNumber() == request.messageNumber()) &&
             (reply.messageObject() instanceof DSAddr)) {
            return new Boolean(true);
          }
        }
        return new Boolean(false);
      }
    });

    OStream ostream = new OStream();

    ostream.write_Resource(request);

    try {
      ostream.flush(socket,
                    dsaddr.inetAddress(),
                    dsaddr.portNumber());
    }
    catch (Exception exception) {
      if (debug)
        System.out.println("Caught Exception while writing to stream: " +
                           exception.toString());
      socket.close();
      // Any send error, not only COMM_FAILURE, is rethrown as COMM_FAILURE so that agentExists can
      // retry on loopback.
      throw new COMM_FAILURE();
    }

    thread.start();
    waiter.sleep(timeout);

    socket.close();

    if (thread._result != null)
      return ((Boolean) thread._result).booleanValue();
    else
      return false;
  }

  /**
   * Receives one datagram, stores the handler's result in _result and wakes the waiter. A receive
   * or decode error leaves _result unchanged.
   */
  class DatagramThread extends DaemonThread {
    Object _result = null;
    DatagramSocket _socket = null;
    TimedWaiter _waiter = null;
    InvokeHandler _handler = null;

    DatagramThread(DatagramSocket socket,
                   TimedWaiter waiter,
                   InvokeHandler handler) {
      _socket = socket;
      _waiter = waiter;
      _handler = handler;
    }

    public void run() {
      DSResource resource = null;
      boolean done = false;

      LoggingNDC.push("ds.Util");
      try {
        while (!done) {
          // A datagram longer than 8 KiB is truncated to fit this buffer by DatagramPacket.
          byte[] temp = new byte[8 * 1024];
          DatagramPacket packet = null;

          packet = new DatagramPacket(temp, temp.length);
          _socket.receive(packet);
          resource = new IStream(packet).read_Resource();

          if (debug)
            System.out.println("Got reply = " + resource);

          _result = _handler.checkMessage(resource);
          // The loop ends after the first datagram, matching or not, so a stray packet ends the
          // wait with a negative result.
          done = true;
        }
      }
      catch (Exception exception) {
        if (debug)
          System.out.println("DatagramThread Caught Exception: " +
                             exception.toString());
      }
      // Reached after success and after a caught error alike, so the caller is woken as soon as
      // the thread stops.
      _waiter.wakeup();
      LoggingNDC.remove();
    }
  }

  /**
   * Turns a decoded reply into the result object; any returned value, even a negative one, ends
   * the wait.
   */
  interface InvokeHandler {
    Object checkMessage(DSResource resource);
  }
}
