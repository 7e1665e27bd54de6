/*
 * Nothing reaches the socket until write(). The status, an ordered list of header pairs and the
 * body bytes all stay in fields, and getOutputStream and getWriter both feed the same _body
 * buffer. isCommitted is always false, so reset, resetBuffer and sendError can discard output at
 * any point before write.
 */
package com.mivotro.vbroker.HIOP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet response whose body is buffered; write() sends the status line, the headers, a
 * Content-Length of the body and the body, on a connection that then closes.
 */
public class HttpResponse implements HttpServletResponse {
    int _status = SC_OK;
    String _charset;
    Locale _locale = Locale.getDefault();
    /**
     * Holds name/value pairs in insertion order. addHeader allows repeats, while setHeader removes
     * every pair with that name, ignoring case, before adding.
     */
    List<String[]> _headers = new ArrayList<String[]>();
    ByteArrayOutputStream _body = new ByteArrayOutputStream();
    PrintWriter _writer;

    /**
     * Flushes the writer first so its buffered characters are counted. The computed Content-Length
     * then replaces any that a servlet set.
     */
    public void write(OutputStream out) throws IOException {
        flushBuffer();
        setIntHeader("Content-Length", _body.size());
        setHeader("Connection", "close");
        StringBuffer head = new StringBuffer("HTTP/1.1 " + _status + " " + reason(_status) + "\r\n");
        for (String[] h : _headers)
            head.append(h[0]).append(": ").append(h[1]).append("\r\n");
        out.write(head.append("\r\n").toString().getBytes("ISO-8859-1"));
        _body.writeTo(out);
        out.flush();
    }

    /**
     * Codes not listed get an empty reason, so the 302 from sendRedirect goes out as "HTTP/1.1 302
     * " with nothing after the space.
     */
    static String reason(int sc) {
        switch (sc) {
            case SC_OK: return "OK";
            case SC_BAD_REQUEST: return "Bad Request";
            case SC_NOT_FOUND: return "Not Found";
            case SC_INTERNAL_SERVER_ERROR: return "Internal Server Error";
            default: return "";
        }
    }

    /**
     * Builds a new formatter on each call, since SimpleDateFormat is not safe to share between the
     * session threads.
     */
    static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    static String date(long date) {
        return dateFormat().format(new java.util.Date(date));
    }

    /**
     * Only the name and value go into the header; the cookie's path, domain and age are not
     * written.
     */
    public void addCookie(Cookie cookie) { addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue()); }

    public boolean containsHeader(String name) { return getHeader(name) != null; }

    String getHeader(String name) {
        for (String[] h : _headers)
            if (h[0].equalsIgnoreCase(name))
                return h[1];
        return null;
    }

    public String encodeURL(String url) { return url; }
    public String encodeRedirectURL(String url) { return url; }
    public String encodeUrl(String url) { return url; }
    public String encodeRedirectUrl(String url) { return url; }

    /**
     * Discards the body but keeps the headers set so far. With a message, Content-Type becomes
     * text/plain, which has no charset, so _charset stays as it was.
     */
    public void sendError(int sc, String msg) throws IOException {
        resetBuffer();
        _status = sc;
        if (msg != null) {
            setContentType("text/plain");
            _body.write(msg.getBytes("ISO-8859-1"));
        }
    }

    public void sendError(int sc) throws IOException { sendError(sc, null); }

    /**
     * Sets only the status and Location; the body and the other headers are left as they are.
     */
    public void sendRedirect(String location) {
        _status = SC_MOVED_TEMPORARILY;
        setHeader("Location", location);
    }

    public void setDateHeader(String name, long date) { setHeader(name, date(date)); }
    public void addDateHeader(String name, long date) { addHeader(name, date(date)); }

    public void setHeader(String name, String value) {
        for (Iterator<String[]> i = _headers.iterator(); i.hasNext();)
            if (i.next()[0].equalsIgnoreCase(name))
                i.remove();
        addHeader(name, value);
    }

    public void addHeader(String name, String value) { _headers.add(new String[] {name, value}); }
    public void setIntHeader(String name, int value) { setHeader(name, String.valueOf(value)); }
    public void addIntHeader(String name, int value) { addHeader(name, String.valueOf(value)); }
    public void setStatus(int sc) { _status = sc; }
    /**
     * The message is ignored; the status line always takes reason()'s text.
     */
    public void setStatus(int sc, String sm) { _status = sc; }

    public String getCharacterEncoding() { return _charset == null ? "ISO-8859-1" : _charset; }
    public String getContentType() { return getHeader("Content-Type"); }

    public ServletOutputStream getOutputStream() {
        return new ServletOutputStream() {
            public void write(int b) { _body.write(b); }
            public void write(byte[] b, int off, int len) { _body.write(b, off, len); }
        };
    }

    /**
     * The writer is created once, with the encoding current at the first call.
     * setCharacterEncoding or setContentType afterwards does not change it.
     */
    public PrintWriter getWriter() throws UnsupportedEncodingException {
        if (_writer == null)
            _writer = new PrintWriter(new OutputStreamWriter(_body, getCharacterEncoding()));
        return _writer;
    }

    public void setCharacterEncoding(String charset) { _charset = charset; }

    // The length sent is always the buffered body's, set by write().
    public void setContentLength(int len) { }

    /**
     * A charset in the type updates _charset: "text/xml; charset=UTF-8" sets UTF-8, while
     * "text/xml" keeps the previous one.
     */
    public void setContentType(String type) {
        setHeader("Content-Type", type);
        String charset = HttpRequest.charset(type);
        if (charset != null)
            _charset = charset;
    }

    public void setBufferSize(int size) { }
    public int getBufferSize() { return _body.size(); }

    public void flushBuffer() {
        if (_writer != null)
            _writer.flush();
    }

    /**
     * Flushes first so that characters still held by the writer are cleared too, instead of
     * landing in the body after the reset.
     */
    public void resetBuffer() {
        flushBuffer();
        _body.reset();
    }

    public boolean isCommitted() { return false; }

    /**
     * Also clears the headers and the status, but keeps _charset and any writer already made.
     */
    public void reset() {
        resetBuffer();
        _headers.clear();
        _status = SC_OK;
    }

    public void setLocale(Locale loc) { _locale = loc; }
    public Locale getLocale() { return _locale; }
}
