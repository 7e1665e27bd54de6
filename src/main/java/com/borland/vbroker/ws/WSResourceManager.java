/*
 * Acts as the servlet context for the WS engine, holding one lazily created servlet, a document
 * root and an attribute map seeded with the ORB. getServlet(name) loads the class named by the
 * prefix's servlet.<name>.class property and initializes it with a WSServletConfig pointing back
 * here. Many ServletContext methods return null or do nothing. The constructor stores the ORB, and
 * setRoot the raw root, in static fields of WSUtil.
 */
package com.borland.vbroker.ws;

import com.mivotro.vbroker.HIOP.HttpResourceManager;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.properties.PropertyManager;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class WSResourceManager extends HttpResourceManager {
    ORB _orb;
    PropertyManager _pm;
    Servlet _servlet;
    String _prefix;
    String _root;
    String _urlRoot;
    /**
     * Seeded with "ORB". setAttribute adds entries, and removeAttribute leaves them in place.
     */
    HashMap _attributes = new HashMap();

    public WSResourceManager(ORB orb, String prefix) {
        _orb = orb;
        com.borland.ws.CORBA.WSUtil._orb = orb;
        _prefix = prefix;
        _pm = _orb.getPropertyManager();
        // Watches the root and servlet keys under the engine prefix, for example
        // vbroker.se.ws.scm.ws_ts.root.
        _pm.registerObserver(this, _prefix + "root");
        _pm.registerObserver(this, _prefix + "servlet");
        _attributes.put("ORB", _orb);
    }

    public String getRoot() {
        return _root;
    }

    // set root directory
    public void setRoot(String root) {
        // _urlRoot and WSUtil keep the value as given. _root falls back to "./" when the value is
        // not an existing directory, and gets a trailing separator, so "/srv/ws" becomes
        // "/srv/ws/".
        _urlRoot = root;
        com.borland.ws.CORBA.WSUtil._wsRoot = root;
        // make sure the root directory is valid
        if (!new File(root).isDirectory())
            root = "." + File.separator;
        if (!root.endsWith(File.separator))
            root += File.separator;
        _root = root;
    }

    // instantiates and initializes the servlet class configured for the given name
    public synchronized void setServlet(String servlet) {
        String servKey = _prefix + "servlet." + servlet;

        try {
            // With prefix "vbroker.se.ws.scm.ws_ts." and name "axis", the key is
            // ...servlet.axis.class. Only a failed init clears _servlet; a load or instantiation
            // failure is logged and leaves the field as it was.
            _servlet = (Servlet) Class.forName(_pm.getString(servKey + ".class")).newInstance();
            _servlet.init(new WSServletConfig(this, servlet));
        } catch (InstantiationException e) {
            log(e, servlet);
        } catch (IllegalAccessException e) {
            log(e, servlet);
        } catch (ClassNotFoundException e) {
            log(e, servlet);
        } catch (ServletException e) {
            _servlet = null;
            log(e, servlet);
        }
    }

    public String getServlet() {
        if (_servlet == null)
            return null;
        else
            return _servlet.getServletConfig().getServletName();
    }


    public Object getAttribute(String s) {
        if (s == null)
            return null;
        // The prefixed key returns the normalized directory, and the bare "root" key returns the
        // value as configured.
        if (s.equals(_prefix + "root"))
            return _root;
        if (s.equals("root"))
            return _urlRoot;
        return _attributes.get(s);
    }

    public String getMimeType(String filename) {
        return null;
    }

    public String getRealPath(String path) {
        if (path != null)
            return translateDocPath(path);
        else
            return path;
    }

    public String getServerInfo() {
        return "VisiBrokerWebService";
    }

    public Enumeration getServletNames() {
        return null;
    }

    public Enumeration getServlets() {
        if (_servlet == null)
            return null;
        Vector v = new Vector();
        v.addElement(_servlet);
        return v.elements();
    }

    public void log(Exception e, String msg) {
        e.printStackTrace();
        log(msg);
    }

    /**
     * Shares the lock with setServlet, so concurrent first requests create one instance. Once a
     * servlet is set, the name argument is ignored.
     */
    public synchronized Servlet getServlet(String servName) throws ServletException {
        // get servlet object
        if (_servlet == null)
            setServlet(servName);
        return _servlet;
    }

    public void log(String msg) {
        System.err.println(msg);
    }

    String translateDocPath(String path) {
        StringBuffer sb = new StringBuffer(_root);
        // A leading slash is dropped because _root already ends in a separator. For example, root
        // "docs/" and "/a/b" give "docs/a/b" where '/' is the separator.
        int count = (path.startsWith("/")) ? 1 : 0;

        for (int i = count; i < path.length(); i++) {
            if (path.charAt(i) == '/')
                sb.append(File.separator);
            else
                sb.append(path.charAt(i));
        }
        return sb.toString();
    }

    public ServletContext getContext(String uripath) {
        // We only have one single context for the current implementation.
        return this;
    }

    public int getMajorVersion() {
        return 2;
    }

    public int getMinorVersion() {
        return 4;
    }

    public Set getResourcePaths(String path) {
        return null;
    }

    public URL getResource(String path) throws MalformedURLException {
        return null;
    }

    public InputStream getResourceAsStream(String path) {
        return null;
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return null;
    }

    public RequestDispatcher getNamedDispatcher(String name) {
        return null;
    }

    public void log(String message, Throwable throwable) {
    }

    public String getInitParameter(String name) {
        // Only axis.servicesPath has a value, "/axis/".
        return "axis.servicesPath".equals(name) ? "/axis/" : null;
    }

    public Enumeration getInitParameterNames() {
        return null;
    }

    public Enumeration getAttributeNames() {
        return new Vector(_attributes.keySet()).elements();
    }

    public void setAttribute(String name, Object object) {
        _attributes.put(name, object);
    }

    public void removeAttribute(String name) {
    }

    public String getServletContextName() {
        return null;
    }
}
