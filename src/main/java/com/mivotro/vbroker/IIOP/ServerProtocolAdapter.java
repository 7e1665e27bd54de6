/*
 * processMessage calls serve, which reads the 12-byte header and then the whole message into one
 * array, and hands a Request to request. request parses the request header, finds the servant by
 * object key and lets it build its reply on a stream from reply. Failures there become system
 * exception replies. Failures in serve reach processMessage and close the connection.
 */
package com.mivotro.vbroker.IIOP;

import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapter;
import com.mivotro.vbroker.orb.CDRInputStream;
import com.mivotro.vbroker.orb.CDROutputStream;
import com.mivotro.vbroker.orb.OctetSequence;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.util.VBLogLevel;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Serves GIOP 1.2 on one server-side connection: a Request goes to the servant connected under its
 * object key and its Reply goes back; CloseConnection, a malformed message or the end of the
 * stream closes the connection. Alignment is counted from the start of each message.
 */
public class ServerProtocolAdapter implements ProtocolAdapter {
  /**
   * GIOP message types, read from header byte 7: Request is 0, CloseConnection 5 and MessageError
   * 6.
   */
  private static final int REQUEST = 0, CLOSE_CONNECTION = 5, MESSAGE_ERROR = 6;
  private static final int NO_EXCEPTION = 0, USER_EXCEPTION = 1, SYSTEM_EXCEPTION = 2;

  private ORB _orb;
  private ConnectionNio _conn;

  public ServerProtocolAdapter(ORB orb, ConnectionNio conn) {
    _orb = orb;
    _conn = conn;
  }

  public ConnectionNio getConnection() {
    return _conn;
  }

  /** Serves one message, then hands the connection back for selection unless it was closed. */
  public void processMessage() {
    boolean open = false;
    try {
      open = serve();
    } catch (SystemException e) {
      if (_conn._observer._logger != null && _conn._observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
        _conn._observer._logger.debug("Closing " + _conn._socket, e);
    }
    // The socket may have been closed while the message was served, so that is checked again
    // before reregistering.
    if (open && !_conn._socketClosed)
      _conn.reregisterForRead();
    else {
      try {
        _conn.close();
      } catch (SystemException e) {
      }
    }
  }

  private boolean serve() {
    byte[] header = new byte[12];
    _conn.read(false, false, header, 0, 12, 0);
    // big-endian GIOP 1.2 only
    if (header[0] != 'G' || header[1] != 'I' || header[2] != 'O' || header[3] != 'P' || header[4] != 1
        || header[5] != 2 || (header[6] & 1) != 0) {
      // The header buffer is reused as a MessageError reply: version 1.2, big-endian flags, type 6
      // and a zero body size.
      header[4] = 1;
      header[5] = 2;
      header[6] = 0;
      header[7] = MESSAGE_ERROR;
      header[8] = header[9] = header[10] = header[11] = 0;
      _conn.write(false, false, header, 0, 12, 0);
      return false;
    }
    // The body size is read big-endian from bytes 8 to 11, so the bytes 00 00 01 02 give 258.
    int size = (header[8] & 0xff) << 24 | (header[9] & 0xff) << 16 | (header[10] & 0xff) << 8 | (header[11] & 0xff);
    // The header stays at the front of msg so that CDR offsets, and with them alignment, count
    // from the start of the message.
    byte[] msg = new byte[12 + size];
    System.arraycopy(header, 0, msg, 0, 12);
    _conn.read(false, false, msg, 12, size, 0);
    if (header[7] == REQUEST)
      request(msg);
    return header[7] != CLOSE_CONNECTION;
  }

  private void request(byte[] msg) {
    CDRInputStream in = new CDRInputStream(_orb, msg);
    in.read_octet_array(new byte[12], 0, 12);
    final int requestId = in.read_ulong();
    int flags = in.read_octet();
    in.read_octet_array(new byte[3], 0, 3);
    // The servant asks this handler for its reply stream, so both kinds of reply carry this
    // request's id.
    ResponseHandler handler = new ResponseHandler() {
      public OutputStream createReply() {
        return reply(requestId, NO_EXCEPTION);
      }

      public OutputStream createExceptionReply() {
        return reply(requestId, USER_EXCEPTION);
      }
    };
    OutputStream out;
    try {
      short disposition = in.read_short();
      if (disposition != 0)
        throw new NO_IMPLEMENT("Target address disposition " + disposition);
      byte[] key = new OctetSequence(in).toBytes();
      String op = in.read_string();
      // Each service context is a ulong id followed by an octet sequence, and both are read only
      // to skip past them.
      for (int n = in.read_ulong(); n > 0; n--) { // service contexts are not used
        in.read_ulong();
        new OctetSequence(in);
      }
      if (_conn._observer._logger != null && _conn._observer._logger.isLoggingAllowed(VBLogLevel.DEBUG))
        _conn._observer._logger.debug("Request " + requestId + " " + op + " on " + _orb.keyToString(key));
      InvokeHandler servant = _orb.getServant(key);
      if (servant == null)
        throw new OBJECT_NOT_EXIST("No object with key " + _orb.keyToString(key), 0, CompletionStatus.COMPLETED_NO);
      // the body starts at the next 8-byte boundary
      while (in.offset() % 8 != 0 && in.offset() < msg.length)
        in.read_octet();
      out = servant._invoke(op, in, handler);
    } catch (SystemException e) {
      out = systemException(requestId, e);
    } catch (RuntimeException e) {
      // Any other runtime failure becomes UNKNOWN with COMPLETED_MAYBE, since the servant may
      // already have partly run.
      out = systemException(requestId, new UNKNOWN(e.toString(), 0, CompletionStatus.COMPLETED_MAYBE));
    }
    // No reply is sent when bit 0 of response_flags is clear or when the servant returned no
    // stream.
    if ((flags & 1) == 0 || out == null)
      return; // oneway
    byte[] data = ((CDROutputStream) out).toByteArray();
    // The size field leaves out the 12-byte header, so a 40-byte reply gets size 28, written as
    // the bytes 00 00 00 1C.
    int size = data.length - 12;
    data[8] = (byte) (size >>> 24);
    data[9] = (byte) (size >>> 16);
    data[10] = (byte) (size >>> 8);
    data[11] = (byte) size;
    _conn.write(false, false, data, 0, data.length, 0);
  }

  private CDROutputStream reply(int requestId, int status) {
    CDROutputStream out = new CDROutputStream(_orb);
    // The Reply header is the magic, version 1.2, big-endian flags, type 1 for Reply and a zero
    // size that request patches before writing.
    out.write_octet_array(new byte[] { 'G', 'I', 'O', 'P', 1, 2, 0, 1, 0, 0, 0, 0 }, 0, 12);
    out.write_ulong(requestId);
    out.write_ulong(status);
    out.write_ulong(0); // no service contexts; the body starts at offset 24, 8-byte aligned
    return out;
  }

  private OutputStream systemException(int requestId, SystemException e) {
    OutputStream out = reply(requestId, SYSTEM_EXCEPTION);
    // The repository id is built from the class name: org.omg.CORBA.OBJECT_NOT_EXIST becomes
    // IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0, while a class outside org.omg keeps its
    // slash-separated path.
    String name = e.getClass().getName().replace('.', '/');
    out.write_string("IDL:" + (name.startsWith("org/omg/") ? "omg.org/" + name.substring(8) : name) + ":1.0");
    out.write_ulong(e.minor);
    out.write_ulong(e.completed.value());
    return out;
  }
}
