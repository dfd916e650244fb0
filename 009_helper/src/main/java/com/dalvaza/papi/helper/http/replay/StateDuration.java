package com.dalvaza.papi.helper.http.replay;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

/**
 * Snapshot of a connection state together with how long the connection has stayed in that state.
 */
public class StateDuration {
    public final HttpSender.CnxState state;
    
    /**
     * When seting state of connection validity
     * Idle duration is set to amount of time
     * that the connection has persisted in 
     * the set state.
     */
    public final long idleDurationMs;
    
    public StateDuration(HttpSender.CnxState state, long idleDurationMs) {
        this.state = state;
        this.idleDurationMs = idleDurationMs;
    }
    /**
     * @param elapsed stopwatch measuring the time already spent
     * @param timeout duration to wait
     * @param timeoutUnit units for timeout parameter
     * @return remaining time on timeout, in milliseconds
     */
    public static long differenceMs(Stopwatch elapsed, long timeout, TimeUnit timeoutUnit) {
        // Can be zero or negative once the timeout has passed; for example a 60 s timeout after 61
        // s elapsed gives -1000.
        return timeoutUnit.toMillis(timeout) - elapsed.elapsed(TimeUnit.MILLISECONDS);
    }
    
    @Override
    public String toString() {
        return "{state: " + state + ", idle: " + idleDurationMs + " ms}";
    }
}
