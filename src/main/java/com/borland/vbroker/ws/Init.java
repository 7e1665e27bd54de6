/*
 * When the ORB has web services enabled, init writes default properties describing a "ws" server
 * engine with one connection manager, ws_ts. It then registers a listener factory under the type
 * "WS" that builds a Listener for each listener requested. setWSProperties runs before the factory
 * is registered, and it only writes the engine keys when vbroker.se.default is set and non-empty.
 */
package com.borland.vbroker.ws;

import com.mivotro.vbroker.ProtocolEngine.ListenerFactory;
import com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager;
import com.mivotro.vbroker.interceptor.ServiceLoader;
import com.mivotro.vbroker.properties.PropertyManager;
import com.mivotro.vbroker.util.VBLogLevel;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;

public class Init implements ServiceLoader {
    public Init() {
    }

    public void init(ORB orb) {
        final com.mivotro.vbroker.orb.ORB vbOrb = (com.mivotro.vbroker.orb.ORB) orb;

        // With _enableWS false, nothing is configured or registered, so no WS listener can be
        // created.
        if (!vbOrb._enableWS)
            return;

        setWSProperties(vbOrb);
        // "WS" is the same value setWSProperties writes as ws_ts.listener.type. The factory passes
        // the name on as the Listener's property prefix and ignores profileID.
        vbOrb.protocolManager().addListener("WS", new ListenerFactory() {
            public com.mivotro.vbroker.ProtocolEngine.Listener create(final ServerConnectionManager scm, final String name, final String profileID) {
                return new Listener(vbOrb, scm, name);
            }
        });

        if (vbOrb._logger != null && vbOrb._logger.isLoggingAllowed(VBLogLevel.DEBUG))
            vbOrb._logger.debug("HIOP package has been initialized");
    }

    public void init_complete(ORB orb) {
    }

    public void shutdown(ORB orb) {
    }

    /**
     * Copies the vbroker.ws.* settings, with defaults, into engine-level vbroker.se.ws.* keys in
     * the "Default" source. Any exception, including the BAD_PARAM below, is caught at the end, so
     * the remaining keys are left unwritten.
     */
    protected void setWSProperties(com.mivotro.vbroker.orb.ORB orb) {
        PropertyManager pm = orb.getPropertyManager();
        String defaultSE = null;

        try {
            defaultSE = pm.getString("vbroker.se.default", null);
            if (defaultSE == null || "".equals(defaultSE))
                return;

            // matches takes a regex, so this holds only when the whole value is exactly "iiop_tp".
            // It becomes "iiop_tp,ws" only when the value came from the "Default" source alone.
            // Other values skip this check and leave the list unchanged.
            if (defaultSE.matches("iiop_tp")) {
                if (pm.getPropertyChain().isOnlyDefinedInSource("vbroker.se.default", "Default"))
                    pm.setProperty("vbroker.se.default", defaultSE + ",ws");
                else
                    throw new BAD_PARAM("WS server engine is not started. vbroker.se.default conflicts with " + "vbroker.ws.enable");
            }

            // Defaults: host is the string "null", port 80, limits 0, thread idle 300, listener
            // type http.
            String host = pm.getString("vbroker.ws.listener.host", "null");
            String port = pm.getString("vbroker.ws.listener.port", "80");
            String conMax = pm.getString("vbroker.ws.connectionMax", "0");
            String idleMax = pm.getString("vbroker.ws.connectionMaxIdle", "0");

            String lType = pm.getString("vbroker.ws.listener.type", "http");

            String threadMax = pm.getString("vbroker.ws.dispatcher.threadMax", "0");
            String threadMin = pm.getString("vbroker.ws.dispatcher.threadMin", "0");
            String threadIdle = pm.getString("vbroker.ws.dispatcher.threadMaxIdle", "300");

            // configure default WS Server Engine (SE)
            pm.addProperty("vbroker.se.ws.scms", "ws_ts", "Default");
            pm.addProperty("vbroker.se.ws.host", host, "Default");
            pm.addProperty("vbroker.se.ws.proxyHost", "null", "Default");
            pm.addProperty("vbroker.se.ws.scm.ws_ts.servlet", "axis", "Default");
            pm.addProperty("vbroker.se.ws.scm.ws_ts.root", lType + "://" + host + ":" + port, "Default");
            // Read by WSResourceManager.setServlet as the class of the servlet named axis.
            pm.addProperty("vbroker.se.ws.scm.ws_ts.servlet.axis.class", "org.apache.axis.transport.http.AxisServlet", "Default");
            pm.addProperty("vbroker.se.ws.scm.ws_ts.listener.port", port, "Default");
            pm.addProperty("vbroker.se.ws.scm.ws_ts.servletList", "orb", "Default");
            pm.addProperty("vbroker.se.ws.scm.ws_ts.manager.type", "Socket", "Default");
            pm.addProperty("vbroker.se.ws.scm.ws_ts.dispatcher.type", "ThreadSession", "Default");
            pm.addProperty("vbroker.se.ws.scm.ws_ts.dispatcher.threadMax", threadMax, "Default");
            pm.addProperty("vbroker.se.ws.scm.ws_ts.dispatcher.threadMin", threadMin, "Default");
            pm.addProperty("vbroker.se.ws.scm.ws_ts.dispatcher.threadMaxIdle", threadIdle, "Default");
            pm.addProperty("vbroker.se.ws.scm.ws_ts.listener.type", "WS", "Default");
            pm.addProperty("vbroker.se.ws.scm.ws_ts.manager.connectionMax", conMax, "Default");
            pm.addProperty("vbroker.se.ws.scm.ws_ts.manager.connectionMaxIdle", idleMax, "Default");
        } catch (Exception e) {
        }

    }

    boolean isPropertyDefined(PropertyManager pm, String prefix) {
        String scms = pm.getString("vbroker.se.ws.scms", "null");
        if (scms != null && !scms.equals("null"))
            return true;
        else
            return false;
    }

}
