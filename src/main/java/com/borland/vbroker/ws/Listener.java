/*
 * Binds a server socket for a WS connection manager and gives each connection a WS
 * ProtocolAdapterImpl sharing one WSResourceManager. The constructor tries ports from the
 * configured port up to port plus portRange and records the port actually bound. It then builds
 * the resource manager from the engine-level prefix and gives the server engine a root profile if
 * it has none.
 */
package com.borland.vbroker.ws;

import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.IIOP.ProfileImpl;
import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapter;
import com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager;
import com.mivotro.vbroker.ProtocolEngine.ServerEngine;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.orb.TcpConnectionInfo;
import com.mivotro.vbroker.properties.PropertyManager;
import com.mivotro.vbroker.util.VBLogLevel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INITIALIZE;

public class Listener extends com.mivotro.vbroker.HIOP.Listener {
    WSResourceManager _resMgr;

    public Listener(ORB orb, ServerConnectionManager scm, String prefix) {
        _orb = orb;
        _scm = scm;
        orb.getRegistry().registerSeLoggerObserver(this);
        PropertyManager pm = _orb.getPropertyManager();
        pm.registerObserver(this, prefix + "port", (short) 1);
        pm.registerObserver(this, prefix + "proxyPort", (short) 1);

        _portRange = pm.getInt(prefix + "portRange", 0);
        // The third test catches a port plus range that overflows past Integer.MAX_VALUE.
        if (_port < 0 || _portRange < 0 || _port + _portRange < 0)
            throw new INITIALIZE("Invalid Port or Port Range values");
        ServerEngine se = scm.getEngine();
        String localHost = se.getHostName();

        boolean done = false;
        String lastMessage = "";
        // Port 0 gets one attempt. For example, port 8080 with range 2 tries 8080, 8081 and 8082,
        // moving on after each bind failure.
        int maxPort = (_port > 0) ? _port + _portRange : _port;
        String orgHost = localHost;

        while (_port <= maxPort) {
            try {
                // With no host, the socket listens on all local addresses, and localHost takes the
                // ORB's host for logging and the profile. Otherwise it binds to that address with
                // a backlog of 50.
                if (localHost == null || localHost.equals("")) {
                    localHost = _orb.getLocalHost();
                    _socket = new ServerSocket(_port);
                } else {
                    InetAddress inetAddr = InetAddress.getByName(localHost);
                    _socket = new ServerSocket(_port, 50, inetAddr);
                }
                done = true;
                break;
            } catch (ClassCastException e) {
                throw new BAD_PARAM("Invalid profile listener in SE[" + se.getName() + "].");
            } catch (IOException e) {
                // retry by incrementing _port until maxPort is reached
                lastMessage = e.toString();
                _port++;
                // Restores the configured host, since the no-host branch may have replaced
                // localHost before the bind failed.
                localHost = orgHost;
            }
        }
        if (!done)
            throw new COMM_FAILURE("Failed to start WS listener: " + lastMessage);

        // For port 0, this picks up the port the system chose.
        _port = _socket.getLocalPort();

        // Keeps the text up to the dot before ".listener.". For example,
        // "vbroker.se.ws.scm.ws_ts.listener." gives "vbroker.se.ws.scm.ws_ts.". Without
        // ".listener.", the result is empty.
        String tplPrefix = prefix.substring(0, prefix.indexOf(".listener.") + 1);
        _resMgr = new WSResourceManager(_orb, tplPrefix);
        if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
            _logger.debug(prefix + " has been started at " + localHost + ":" + _port);

        // create root profile for the server engine
        if (se.profile() == null) {
            ProfileBodyValue profile = new ProfileImpl(orb);
            String proxyName = scm.getEngine().getProxyHostName();
            if (proxyName == null || proxyName.equals(""))
                profile.host = localHost;
            else
                profile.host = proxyName;
            profile.port = 0;
            se.profile(profile);
        }
        return;
    }

    protected ProtocolAdapter createPA(TcpConnectionInfo connInfo) {
        // All adapters of this listener share _resMgr and so the one servlet it caches.
        return new ProtocolAdapterImpl(_orb, connInfo, _resMgr, _scm.getEngine());
    }


}
