/*
 * processMessage runs on the session thread. It reads the first line, parses the rest with
 * readRequest, passes the request and an empty HttpResponse to the subclass's dispatchHTTP, and
 * writes whatever the response holds. Only the four-argument constructor sets _connInfo and
 * _resMgr, which processMessage and readRequest use.
 */
package com.mivotro.vbroker.HIOP;

import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapter;
import com.mivotro.vbroker.ProtocolEngine.ServerEngine;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.orb.TcpConnectionInfo;
import com.mivotro.vbroker.util.VBLogLevel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves one HTTP/1.x request on a connection: reads the request line, the headers and a body of
 * Content-Length bytes, lets the subclass answer it, then writes the response and closes.
 */
public abstract class ProtocolAdapterImpl implements ProtocolAdapter {
    protected ORB _orb;
    protected ServerEngine _se;
    protected TcpConnectionInfo _connInfo;
    protected HttpResourceManager _resMgr;

    public ProtocolAdapterImpl(ORB orb, ServerEngine serverEngine) {
        _orb = orb;
        _se = serverEngine;
    }

    public ProtocolAdapterImpl(ORB orb, TcpConnectionInfo connInfo, HttpResourceManager rm, ServerEngine serverEngine) {
        this(orb, serverEngine);
        _connInfo = connInfo;
        _resMgr = rm;
    }

    protected abstract void dispatchHTTP(HttpRequest request, HttpResponse response, com.mivotro.vbroker.orb.ThreadLocal tl)
            throws ServletException, IOException, MalformedRequestException;

    public void processMessage() {
        Socket sock = _connInfo.socket;
        try {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String line = readLine(in);
            // A connection closed before sending any byte gets no response.
            if (line == null)
                return;
            HttpResponse response = new HttpResponse();
            try {
                // A MalformedRequestException gives 400 with its message, and a ServletException
                // gives 500 with no body. An IOException skips the response, and only the close in
                // the finally block runs.
                dispatchHTTP(readRequest(line, in), response, com.mivotro.vbroker.orb.ThreadLocal.current());
            } catch (MalformedRequestException e) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            } catch (ServletException e) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            response.write(sock.getOutputStream());
        } catch (IOException e) {
            if (_orb._logger != null && _orb._logger.isLoggingAllowed(VBLogLevel.DEBUG))
                _orb._logger.debug("HTTP connection failed", e);
        } finally {
            try {
                sock.close();
            } catch (IOException e) {
            }
        }
    }

    HttpRequest readRequest(String line, InputStream in) throws IOException, MalformedRequestException {
        // "METHOD URI HTTP/1.x"
        String[] req = line.split(" ");
        if (req.length != 3 || req[0].length() == 0 || !req[1].startsWith("/") || !req[2].startsWith("HTTP/1."))
            throw new MalformedRequestException("Malformed request line: " + line);
        // Keys are case-insensitive, so getHeader("content-length") finds "Content-Length". A
        // repeated header adds to the list under the first spelling seen.
        Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        // Ends at the blank line, or at the end of the stream, in which case the request is built
        // from the headers read so far.
        for (String h = readLine(in); h != null && h.length() > 0; h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon <= 0)
                throw new MalformedRequestException("Malformed header: " + h);
            String name = h.substring(0, colon).trim();
            if (!headers.containsKey(name))
                headers.put(name, new ArrayList<String>());
            headers.get(name).add(h.substring(colon + 1).trim());
        }
        byte[] body = new byte[0];
        // Only the first Content-Length counts. "abc" throws NumberFormatException and "-1" throws
        // NegativeArraySizeException, and both become 400. Without the header no body is read,
        // whatever was sent.
        if (headers.containsKey("Content-Length")) {
            try {
                body = new byte[Integer.parseInt(headers.get("Content-Length").get(0))];
            } catch (RuntimeException e) {
                throw new MalformedRequestException("Malformed Content-Length");
            }
            // Blocks until all the bytes arrive. An early end throws EOFException, an IOException,
            // so no response is written.
            new DataInputStream(in).readFully(body);
        }
        return new HttpRequest(_resMgr, _connInfo.socket, req[0], req[1], req[2], headers, body);
    }

    // A line ends at LF (a CR before it is dropped); null at the end of the stream.
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            line.write(c);
        if (c == -1 && line.size() == 0)
            return null;
        String s = line.toString("ISO-8859-1");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}
