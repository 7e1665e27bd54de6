package com.borland.vbroker.ws;

import com.mivotro.vbroker.HIOP.HttpResourceManager;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The configuration of the servlet named name: its context is the resource manager, whose init
 * parameters it shares.
 */
public class WSServletConfig implements ServletConfig {
    HttpResourceManager _resMgr;
    String _name;

    public WSServletConfig(HttpResourceManager resMgr, String name) {
        _resMgr = resMgr;
        _name = name;
    }

    public String getServletName() {
        return _name;
    }

    public ServletContext getServletContext() {
        return _resMgr;
    }

    public String getInitParameter(String name) {
        return _resMgr.getInitParameter(name);
    }

    public Enumeration getInitParameterNames() {
        return _resMgr.getInitParameterNames();
    }
}
