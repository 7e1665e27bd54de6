/*
 * Serves HTTP requests on WS connections. The root path gets an empty reply, and every other path
 * goes to the servlet named "axis" held by the WSResourceManager.
 */
package com.borland.vbroker.ws;

import com.mivotro.vbroker.HIOP.HttpRequest;
import com.mivotro.vbroker.HIOP.HttpResponse;
import com.mivotro.vbroker.HIOP.MalformedRequestException;
import com.mivotro.vbroker.IOP.Constants;
import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapter;
import com.mivotro.vbroker.ProtocolEngine.ServerEngine;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.orb.TcpConnectionInfo;
import com.mivotro.vbroker.util.VBLogLevel;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class ProtocolAdapterImpl extends com.mivotro.vbroker.HIOP.ProtocolAdapterImpl
        implements ProtocolAdapter, Constants {
    final String _DEFAULT_SERVLET = "axis";
    /**
     * Set only by the four-argument constructor. dispatchHTTP uses it for the servlet lookup.
     */
    WSResourceManager _resMgr;

    public ProtocolAdapterImpl(ORB orb, ServerEngine serverEngine) {
        super(orb, serverEngine);
    }

    public ProtocolAdapterImpl(ORB orb, TcpConnectionInfo connInfo, WSResourceManager rm, ServerEngine serverEngine) {
        super(orb, connInfo, rm, serverEngine);
        _resMgr = rm;
    }

    /**
     * Errors thrown by the servlet become a 500 reply, and a missing servlet a 404.
     */
    protected void dispatchHTTP(HttpRequest request, HttpResponse response, com.mivotro.vbroker.orb.ThreadLocal tl)
            throws ServletException, IOException, MalformedRequestException {
        String reqURI = request.getRequestURI();
        String reqMethod = request.getMethod();

        // Requests for the root URI get an empty answer;
        // all others are dispatched to the default servlet
        if (reqURI.equals("/")) {
            // Only GET sets a zero Content-Length. Other methods at the root return with the
            // response untouched.
            if (reqMethod.equalsIgnoreCase("GET")) {
                response.setContentLength(0);
            }
            return;
        }

        // The first call creates and initializes the servlet, and later calls return the same
        // instance.
        Servlet servlet = _resMgr.getServlet(_DEFAULT_SERVLET);

        if (_orb._logger != null && _orb._logger.isLoggingAllowed(VBLogLevel.DEBUG))
            _orb._logger.debug("HTTP request is dispatched to " + servlet);

        if (servlet != null) {
            try {
                servlet.service(request, response);
            } catch (Exception e) {
                // The stack trace is printed only at DEBUG level, but the client always gets a
                // 500.
                if (_orb._logger != null && _orb._logger.isLoggingAllowed(VBLogLevel.DEBUG))
                    e.printStackTrace();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}
