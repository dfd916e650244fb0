/* Stand-in for the platform's Push API servlet: the Push API server stand-in on a port, handing what it receives to a receiver. */
package com.dalvaza.cloudview.indexing.papi;

import java.io.IOException;

import com.dalvaza.cloudview.papiserver.PushAPIServer;
import com.dalvaza.cloudview.utils.ConfigElementsUtils;

/** Serves the Push API protocols on a loopback port; each connector's writes go to the receiver's Push API. */
public class PAPIServlet {
    private final int port;
    private final PushAPIServer.Receiver receiver;
    private final int threads;
    private PushAPIServer server;

    /** threads: the server's threads; -1 creates as many as needed and reuses idle ones. */
    public PAPIServlet(int port, PushAPIServer.Receiver receiver, int threads) {
        this.port = port;
        this.receiver = receiver;
        this.threads = threads;
    }

    public synchronized void start(ConfigElementsUtils.PushAPISecurity security) throws IOException {
        server = new PushAPIServer(port, receiver, threads).start();
    }

    /** The port served (the one picked when 0 was asked for). */
    public synchronized int getPort() {
        return server == null ? port : server.getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
