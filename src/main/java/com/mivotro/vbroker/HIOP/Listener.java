/*
 * A subclass binds _socket and sets the port and logger before startup(). startup then starts one
 * accept thread, and each accepted socket gets a thread that builds the subclass's protocol
 * adapter and runs processMessage. shutdown() closes _socket, which makes the blocked accept throw
 * and ends the loop.
 */
package com.mivotro.vbroker.HIOP;

import com.mivotro.vbroker.Logging.LoggerObserver;
import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapter;
import com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.orb.TcpConnectionInfo;
import com.mivotro.vbroker.util.DaemonThread;
import com.mivotro.vbroker.util.VBLogLevel;
import com.mivotro.vbroker.util.VBLogger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * HTTP listener: the subclass binds _socket; startup() accepts on a thread of its own and serves
 * each connection on its own thread (the ThreadSession dispatcher).
 */
public abstract class Listener implements com.mivotro.vbroker.ProtocolEngine.Listener, LoggerObserver {
    protected ORB _orb;
    protected ServerConnectionManager _scm;
    protected VBLogger _logger;
    protected int _port;
    protected int _proxyPort;
    protected int _portRange;
    protected ServerSocket _socket;
    private Thread _thread;

    protected abstract ProtocolAdapter createPA(TcpConnectionInfo connInfo);

    /**
     * Needs _socket bound first; a null _socket makes the accept thread fail with
     * NullPointerException.
     */
    public void startup() {
        _thread = new DaemonThread("HIOP.Listener:" + _port) {
            public void run() {
                accept();
            }
        };
        _thread.start();
    }

    /**
     * Loops until accept throws. Any IOException ends the listener, not only the one caused by
     * shutdown's close.
     */
    void accept() {
        while (true) {
            final Socket sock;
            try {
                sock = _socket.accept();
            } catch (IOException e) {
                // closed by shutdown()
                if (_logger != null && _logger.isLoggingAllowed(VBLogLevel.DEBUG))
                    _logger.debug("HIOP listener on port " + _port + " stopped", e);
                return;
            }
            // Starts one new thread per connection, with no cap. sock is final so the anonymous
            // thread can capture it.
            new DaemonThread("ThreadSession:" + sock.getRemoteSocketAddress()) {
                public void run() {
                    createPA(new TcpConnectionInfo(sock)).processMessage();
                }
            }.start();
        }
    }

    /**
     * Waits at most 5000 ms for the accept thread. A failed close or an interrupt is swallowed, so
     * shutdown never throws.
     */
    public void shutdown() {
        try {
            _socket.close();
        } catch (IOException e) {
        }
        // the port is free only once the accept thread has left accept()
        try {
            if (_thread != null)
                _thread.join(5000);
        } catch (InterruptedException e) {
        }
    }

    public void setLogger(VBLogger logger) {
        _logger = logger;
    }

    public void setPort(int port) {
        _port = port;
    }

    public void setProxyPort(int proxyPort) {
        _proxyPort = proxyPort;
    }
}
