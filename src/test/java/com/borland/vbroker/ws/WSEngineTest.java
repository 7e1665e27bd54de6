/*
 * Starts ORBs with the ws engine enabled and checks it over real sockets: the root path, the Axis
 * service paths, a malformed request line, a servlet that fails init, the engine properties that
 * enabling ws sets, and port ranges. The static helpers freePort, start, http and body are also
 * used by CORBAMappingTest. The socket tests shut their ORBs down in finally blocks.
 */
package com.borland.vbroker.ws;

import static org.junit.Assert.*;

import com.mivotro.vbroker.orb.ORB;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

import org.junit.Test;

public class WSEngineTest {
    /**
     * A servant with one repository id that answers every operation with an empty normal reply.
     * Connecting it is what brings the engines up.
     */
    public static class Echo extends org.omg.CORBA.portable.ObjectImpl implements org.omg.CORBA.portable.InvokeHandler {
        public String[] _ids() { return new String[] {"IDL:test/Echo:1.0"}; }
        public org.omg.CORBA.portable.OutputStream _invoke(String op, org.omg.CORBA.portable.InputStream in,
                                                           org.omg.CORBA.portable.ResponseHandler rh) {
            return rh.createReply();
        }
    }

    /**
     * A servlet whose init always throws, set as the axis servlet class to show that a servlet
     * that failed init is not served.
     */
    public static class Broken extends javax.servlet.GenericServlet {
        public void init() throws javax.servlet.ServletException { throw new javax.servlet.ServletException("init fails"); }
        public void service(javax.servlet.ServletRequest q, javax.servlet.ServletResponse r) { }
    }

    /**
     * Binding port 0 lets the system pick a free port; the try-with-resources closes the socket
     * again so the ORB can bind it.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /**
     * props holds alternating keys and values, so an odd count throws
     * ArrayIndexOutOfBoundsException. The cast expects ORB.init to return this ORB's class.
     */
    static ORB init(String... props) {
        Properties p = new Properties();
        for (int i = 0; i < props.length; i += 2)
            p.setProperty(props[i], props[i + 1]);
        return (ORB) org.omg.CORBA.ORB.init(new String[0], p);
    }

    /** An ORB with the ws engine on port (and portRange); connecting a servant starts its engines. */
    public static ORB start(int port, String portRange) {
        ORB orb = init("vbroker.ws.enable", "true", "vbroker.ws.listener.port", "" + port,
                       "vbroker.se.ws.scm.ws_ts.listener.portRange", portRange);
        orb.connect(new Echo());
        return orb;
    }

    /** A GET, or a SOAP 1.1 POST of soapBody, to the ws engine on loopback. */
    public static HttpURLConnection http(int port, String path, String soapBody) throws Exception {
        // openConnection sends nothing yet; the request goes out when the caller asks for the
        // response code or the body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (soapBody != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 expects a SOAPAction header; an empty quoted value names no action.
            c.setRequestProperty("SOAPAction", "\"\"");
            c.getOutputStream().write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body>" + soapBody + "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8"));
        }
        return c;
    }

    public static String body(HttpURLConnection c) throws Exception {
        // For a status of 400 or more getInputStream throws, so the body has to be read from the
        // error stream.
        return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8");
    }

    @Test
    public void servesRootAxisAndRejectsBadRequestLine() throws Exception {
        int port = freePort();
        ORB orb = start(port, "0");
        try {
            HttpURLConnection c = http(port, "/", null);
            assertEquals(200, c.getResponseCode());
            assertEquals("0", c.getHeaderField("Content-Length"));

            c = http(port, "/axis/services/Version", "<getVersion/>");
            assertEquals(200, c.getResponseCode());
            assertTrue(body(c).contains("Apache Axis version: 1.4"));
            assertTrue(body(http(port, "/axis/services/Version?wsdl", null)).contains("<wsdl:definitions"));

            try (Socket s = new Socket("127.0.0.1", port)) {
                // A request line with no path or version must get a 400 status line. readAllBytes
                // returns only once the engine closes the connection.
                s.getOutputStream().write("NONSENSE\r\n\r\n".getBytes("ISO-8859-1"));
                String status = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
                assertTrue(status, status.startsWith("HTTP/1.1 400 "));
            }
        } finally {
            orb.shutdown(false);
        }
        port = freePort();
        // A second ORB on a fresh port, with the axis servlet class replaced by Broken.
        orb = init("vbroker.ws.enable", "true", "vbroker.ws.listener.port", "" + port,
                   "vbroker.se.ws.scm.ws_ts.servlet.axis.class", Broken.class.getName());
        orb.connect(new Echo());
        try {
            // a servlet whose init failed is not served
            assertEquals(404, http(port, "/x", null).getResponseCode());
        } finally {
            orb.shutdown(false);
        }
    }

    @Test
    public void wsEngineJoinsOnlyTheDefaultEngineList() {
        ORB orb = init("vbroker.ws.enable", "true");
        // Enabling ws appends ws to the default engine list and gives it the ws_ts manager list.
        assertEquals("iiop_tp,ws", orb.getPropertyManager().getString("vbroker.se.default"));
        assertEquals("ws_ts", orb.getPropertyManager().getString("vbroker.se.ws.scms"));
        orb.shutdown(false);
        // An explicitly set engine list is left as given, and then no ws manager list is set.
        orb = init("vbroker.ws.enable", "true", "vbroker.se.default", "iiop_tp");
        assertEquals("iiop_tp", orb.getPropertyManager().getString("vbroker.se.default"));
        assertNull(orb.getPropertyManager().getString("vbroker.se.ws.scms"));
        orb.shutdown(false);
    }

    @Test
    public void secondListenerTakesTheNextPortOfItsRange() throws Exception {
        int port = freePort();
        // Both ORBs ask for the same port with a range of 1, so the second has to move to port +
        // 1.
        ORB first = start(port, "1");
        ORB second = start(port, "1");
        try {
            assertEquals(200, http(port, "/", null).getResponseCode());
            assertEquals(200, http(port + 1, "/", null).getResponseCode());
            // without a host the next port is bound on every interface, not only the ORB's local host
            java.net.InetAddress other = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(i -> java.util.Collections.list(i.getInetAddresses()).stream())
                .filter(a -> a instanceof java.net.Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
            // Skips the rest of the test when no non-loopback IPv4 address was found.
            org.junit.Assume.assumeNotNull(other);
            // This connect succeeds only when port + 1 is bound on all interfaces.
            new Socket(other, port + 1).close();
        } finally {
            first.shutdown(false);
            second.shutdown(false);
        }
    }
}
