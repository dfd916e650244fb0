package com.dalvaza.papi.datainteg.connectors;

import com.dalvaza.cloudview.papiserver.PushAPIServer;
import com.dalvaza.papi.helper.PushAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives what connectors push to a Push API server run by a connector and hands it on: to the
 * target Push API, or, with a builder, to one Push API per source built on first use.
 */
public class PAPIProxy implements PushAPIServer.Receiver {

    /** Builds the Push API that receives the documents of one source. */
    public interface SourceSpecificPAPIBuilder {
        PushAPI buildPushAPI(String source, String user, String password);
    }

    private final SourceSpecificPAPIBuilder builder;
    private final Map<String, PushAPI> sources = new ConcurrentHashMap<String, PushAPI>();
    /**
     * Volatile, so a target set by one thread is seen by the server threads that call getPushAPI.
     */
    private volatile PushAPI target;

    public PAPIProxy(SourceSpecificPAPIBuilder builder) {
        this.builder = builder;
    }

    public void setTargetPAPI(PushAPI target) {
        this.target = target;
    }

    @Override
    public PushAPI getPushAPI(String source, String user, String password) {
        // Without a builder every source gets the same target, which is null until setTargetPAPI
        // is called.
        if (builder == null) {
            return target;
        }
        // computeIfAbsent builds at most one Push API per source. Later calls for that source get
        // it whatever user and password they give.
        return sources.computeIfAbsent(source, s -> builder.buildPushAPI(s, user, password));
    }

    /** Forgets the source Push APIs, closing those that hold resources. */
    public void stop() throws Exception {
        for (PushAPI papi : sources.values()) {
            if (papi instanceof AutoCloseable) {
                ((AutoCloseable) papi).close();
            }
        }
        // After clearing, a later getPushAPI builds new Push APIs.
        sources.clear();
    }
}
