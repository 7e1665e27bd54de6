/*
 * Builds a length-prefixed message in memory and sends it as one UDP datagram or over a TCP
 * socket. Construction and reset reserve a four-byte header, and the write methods append
 * big-endian ints, four-byte character slots and padded strings. Flush or send then patches that
 * header with the total byte count and transmits the whole buffer. write_Resource tags a resource
 * with its short class name and then lets the resource write its own fields through this stream.
 */
package com.mivotro.vbroker.ds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.MARSHAL;

public class OStream {

  /**
   * Strings are padded to multiples of this, and the mask BOUNDARY - 1 used for the remainder
   * works only because it is a power of two.
   */
  private static final int BOUNDARY = 4; /* bytes */
  /**
   * Static, so sends from every OStream instance are serialized on one lock.
   */
  private static final Object SEND_SYNCHRONIZER = new Object(); /* for synchronizing sends */

	/* instance */
  private ByteArrayOutputStream _out;

  private static final String CLASS_PREFIX = "com.mivotro.vbroker.ds.";
	private static final int CLASS_PREFIX_LENGTH = CLASS_PREFIX.length();

	/* --- construction --- */

	public OStream () {
		_out = new ByteArrayOutputStream();

    /* reserve length place */
    write_int(0);
	}

  /**
   * The reset clears the header as well, so the placeholder must be written again; otherwise flush
   * would overwrite the first four payload bytes with the length.
   */
  public void reset() {
    _out.reset();

    /* reserve length place */
    write_int(0);
  }

  public void flush(DatagramSocket socket,
                    IStream stream) {
    // Replies to the sender of the packet held by the given input stream, using that packet's
    // source address and port.
    flush(socket,
          stream._packet.getAddress(),
          stream._packet.getPort());
  }

  public void flush(DatagramSocket socket,
                    InetAddress address,
                    int port) {
    // The length includes the header itself: a stream holding one extra written int sends 8 bytes
    // with 8 in the header.
    byte[] data = _out.toByteArray();
    int length = data.length;

    data[0] = (byte) (length >>  24);
    data[1] = (byte) (length >>  16);
    data[2] = (byte) (length >>  8);
    data[3] = (byte) (length >>  0);

    try {
      synchronized (SEND_SYNCHRONIZER) {
        socket.send(new DatagramPacket(data, data.length, address, port));
      }
    }
    catch (IOException e) {
      // IOExceptions surface as the CORBA COMM_FAILURE runtime exception, which Util catches to
      // fall back to loopback.
      throw new COMM_FAILURE(e.toString());
    }

    if (debug) {
      System.out.println("Sent packet with " + data.length + " bytes");
    }
  }

  public void send(Socket socket) {
    byte[] data = _out.toByteArray();
    int length = data.length;

    data[0] = (byte) (length >>  24);
    data[1] = (byte) (length >>  16);
    data[2] = (byte) (length >>  8);
    data[3] = (byte) (length >>  0);

    try {
      synchronized (SEND_SYNCHRONIZER) {
        // The socket's output stream is neither flushed nor closed here, so the connection stays
        // open for further messages.
        socket.getOutputStream().write(data, 0, data.length);
      }
    }
    catch (IOException e) {
      throw new COMM_FAILURE(e.toString());
    }

    if (debug) {
      System.out.println("Sent request with " + data.length + " bytes");
    }
  }

	/* --- write --- */

	public void write_int(int integer) {
		if (debug) {
			System.out.print("[write_int(" + integer + ")]");
			System.out.flush();
		}

	  // Big-endian order, most significant byte first: 258 becomes 00 00 01 02.
	  _out.write((integer >> 24) & 0xFF);
	  _out.write((integer >> 16) & 0xFF);
	  _out.write((integer >>  8) & 0xFF);
	  _out.write((integer >>  0) & 0xFF);
	}

	public void write_char(char c) {
		if (debug) {
			System.out.print("[write_char(" + c + ")]");
			System.out.flush();
		}

		// Only the low eight bits of the char are kept, followed by three zero bytes to fill a
		// four-byte slot.
		_out.write(c & 0xFF);
		_out.write(0x00);
		_out.write(0x00);
		_out.write(0x00);
	}

	public void write_bytes(byte[] bytes) {
		if (debug) {
			System.out.print("[write_bytes(" + bytes.length + ")]");
			System.out.flush();
		}

		_out.write(bytes, 0, bytes.length);
	}

	public void write_String(String string) {
		if (debug) {
			System.out.print("[write_String(" + string + ")]");
			System.out.flush();
		}

		int length = string.length();
		// Always adds one to four padding bytes, so the string is never flush with the boundary:
		// length 5 gives 8, length 4 gives 8 and length 0 gives 4.
		int aligned = length + (BOUNDARY - (length & (BOUNDARY - 1)));

		write_int(aligned);

		byte[] bytes = new byte[aligned];

		// This String.getBytes form copies the low eight bits of each char, and the bytes after
		// length stay zero as padding.
		string.getBytes(0, length, bytes, 0);
		write_bytes(bytes);
	}

	public void write_Resource(DSResource resource) {
		if (debug) {
			System.out.print("[write_Resource(" + resource + ")]");
			System.out.flush();
		}

		// A ':' marker slot precedes every resource, including a null one.
		write_char(':');

		if (resource == null) {
			// A null resource is sent as the name "::" with no body after it.
			write_String("::");
		}
		else {
			String className = resource.getClass().getName();

			// Only classes in this package can be sent, and the prefix is stripped so that the
			// short class name goes on the wire. Any other class raises MARSHAL after the marker
			// has already been written.
			if (className.startsWith(CLASS_PREFIX)) {
				write_String(className.substring(CLASS_PREFIX_LENGTH, className.length()));
				resource.write(this);
			}
			else {
				throw new MARSHAL();
			}
		}
	}

  /* DEBUGGING --- */

  public static boolean debug = false;

}
