/*
 * The constructor does all the parsing once. It splits the query from the URI and the URI into
 * servlet path and path info, decodes the query into parameters, and takes the charset from
 * Content-Type. The accessors then read those fields, the header map as passed in
 * (case-insensitive only if that map is), the socket for addresses and ports, and the resource
 * manager for dispatchers and real paths.
 */
package com.mivotro.vbroker.HIOP;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A parsed HTTP request as a servlet request. The context path is empty; the servlet path is the
 * request path up to its last '/', and the path info is the rest, so "/axis/services/Version" has
 * the servlet path "/axis/services" and the path info "/Version" (the service's name). There are
 * no sessions and no cookies.
 */
public class HttpRequest implements HttpServletRequest {
    HttpResourceManager _ctx;
    Socket _socket;
    String _method, _uri, _protocol, _query, _servletPath, _pathInfo, _encoding;
    Map<String, List<String>> _headers;
    /**
     * Keeps names in order of first appearance for getParameterNames, and each value array grows
     * as a name repeats.
     */
    Map<String, String[]> _params = new LinkedHashMap<String, String[]>();
    Map<String, Object> _attributes = new HashMap<String, Object>();
    byte[] _body;

    public HttpRequest(HttpResourceManager ctx, Socket socket, String method, String uri, String protocol,
                       Map<String, List<String>> headers, byte[] body) {
        _ctx = ctx;
        _socket = socket;
        _method = method;
        _protocol = protocol;
        _headers = headers;
        _body = body;
        // Splits at the first '?': "/a/b?x=1" gives "/a/b" and "x=1", and a trailing "?" gives an
        // empty query string rather than null.
        int q = uri.indexOf('?');
        _uri = q < 0 ? uri : uri.substring(0, q);
        _query = q < 0 ? null : uri.substring(q + 1);
        // The path needs a '/', which readRequest ensures; with none, lastIndexOf gives -1 and
        // substring throws. "/" gives an empty servlet path and the path info "/".
        int slash = _uri.lastIndexOf('/');
        _servletPath = _uri.substring(0, slash);
        _pathInfo = _uri.substring(slash);
        if (_query != null)
            for (String pair : _query.split("&")) {
                if (pair.length() == 0)
                    continue;
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String[] old = _params.get(name);
                List<String> values = new ArrayList<String>();
                if (old != null)
                    Collections.addAll(values, old);
                values.add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
                _params.put(name, values.toArray(new String[0]));
            }
        String ct = getContentType();
        if (ct != null)
            _encoding = charset(ct);
    }

    // The charset parameter of a content type, or null.
    static String charset(String type) {
        // Searches a lowercased copy but cuts the original, so the value keeps its case:
        // "text/xml; charset=\"UTF-8\"; x=y" gives "UTF-8" after the split at ';', the quote
        // removal and the trim.
        int cs = type.toLowerCase().indexOf("charset=");
        return cs < 0 ? null : type.substring(cs + 8).split(";")[0].replace("\"", "").trim();
    }

    /**
     * URLDecoder also turns '+' into a space. An invalid escape such as "%zz" makes it throw, and
     * then the raw text is kept.
     */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public String getAuthType() { return null; }
    public Cookie[] getCookies() { return null; }

    /**
     * Parses the same GMT pattern that HttpResponse writes. A missing header gives -1, and an
     * unparseable one gives an IllegalArgumentException.
     */
    public long getDateHeader(String name) {
        String v = getHeader(name);
        if (v == null)
            return -1;
        try {
            return HttpResponse.dateFormat().parse(v).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(v);
        }
    }

    /**
     * Gives the first of a repeated header's values.
     */
    public String getHeader(String name) {
        List<String> v = _headers.get(name);
        return v == null ? null : v.get(0);
    }

    public Enumeration getHeaders(String name) {
        List<String> v = _headers.get(name);
        return Collections.enumeration(v == null ? new ArrayList<String>() : v);
    }

    public Enumeration getHeaderNames() { return Collections.enumeration(_headers.keySet()); }

    /**
     * A non-numeric value throws NumberFormatException.
     */
    public int getIntHeader(String name) {
        String v = getHeader(name);
        return v == null ? -1 : Integer.parseInt(v);
    }

    public String getMethod() { return _method; }
    public String getPathInfo() { return _pathInfo; }
    public String getPathTranslated() { return _ctx.getRealPath(_pathInfo); }
    public String getContextPath() { return ""; }
    public String getQueryString() { return _query; }
    public String getRemoteUser() { return null; }
    public boolean isUserInRole(String role) { return false; }
    public java.security.Principal getUserPrincipal() { return null; }
    public String getRequestedSessionId() { return null; }
    public String getRequestURI() { return _uri; }

    public StringBuffer getRequestURL() {
        return new StringBuffer(getScheme() + "://" + getServerName() + ":" + getServerPort() + _uri);
    }

    public String getServletPath() { return _servletPath; }
    public HttpSession getSession(boolean create) { return null; }
    public HttpSession getSession() { return null; }
    public boolean isRequestedSessionIdValid() { return false; }
    public boolean isRequestedSessionIdFromCookie() { return false; }
    public boolean isRequestedSessionIdFromURL() { return false; }
    public boolean isRequestedSessionIdFromUrl() { return false; }
    public Object getAttribute(String name) { return _attributes.get(name); }
    public Enumeration getAttributeNames() { return Collections.enumeration(_attributes.keySet()); }
    public String getCharacterEncoding() { return _encoding; }
    public void setCharacterEncoding(String env) throws UnsupportedEncodingException { _encoding = env; }
    /**
     * Zero when no Content-Length came, since readRequest then passes an empty body.
     */
    public int getContentLength() { return _body.length; }
    public String getContentType() { return getHeader("Content-Type"); }

    /**
     * Each call starts a new stream at the body's first byte, so a second reader sees the whole
     * body again.
     */
    public ServletInputStream getInputStream() {
        final ByteArrayInputStream in = new ByteArrayInputStream(_body);
        return new ServletInputStream() {
            public int read() { return in.read(); }
            public int read(byte[] b, int off, int len) { return in.read(b, off, len); }
        };
    }

    public String getParameter(String name) {
        String[] v = _params.get(name);
        return v == null ? null : v[0];
    }

    public Enumeration getParameterNames() { return Collections.enumeration(_params.keySet()); }
    public String[] getParameterValues(String name) { return _params.get(name); }
    /**
     * Hands out the live map, so changes to it change what getParameter returns.
     */
    public Map getParameterMap() { return _params; }
    public String getProtocol() { return _protocol; }
    public String getScheme() { return "http"; }

    /**
     * Strips a port only when the last ':' comes after any ']': "h:80" gives "h", "[::1]:8080"
     * gives "[::1]", and "[::1]" stays as it is.
     */
    public String getServerName() {
        String host = getHeader("Host");
        if (host == null)
            return getLocalAddr();
        int colon = host.lastIndexOf(':');
        return colon > host.lastIndexOf(']') ? host.substring(0, colon) : host;
    }

    public int getServerPort() { return getLocalPort(); }

    public BufferedReader getReader() throws UnsupportedEncodingException {
        // With no charset from Content-Type or setCharacterEncoding, bytes are read as ISO-8859-1.
        // An unknown charset name throws here.
        return new BufferedReader(new InputStreamReader(getInputStream(), _encoding == null ? "ISO-8859-1" : _encoding));
    }

    public String getRemoteAddr() { return _socket.getInetAddress().getHostAddress(); }
    public String getRemoteHost() { return getRemoteAddr(); }
    public void setAttribute(String name, Object o) { _attributes.put(name, o); }
    public void removeAttribute(String name) { _attributes.remove(name); }
    public Locale getLocale() { return Locale.getDefault(); }
    public Enumeration getLocales() { return Collections.enumeration(Collections.singletonList(getLocale())); }
    public boolean isSecure() { return false; }
    public RequestDispatcher getRequestDispatcher(String path) { return _ctx.getRequestDispatcher(path); }
    public String getRealPath(String path) { return _ctx.getRealPath(path); }
    public int getRemotePort() { return _socket.getPort(); }
    public String getLocalName() { return getLocalAddr(); }
    public String getLocalAddr() { return _socket.getLocalAddress().getHostAddress(); }
    public int getLocalPort() { return _socket.getLocalPort(); }
}
