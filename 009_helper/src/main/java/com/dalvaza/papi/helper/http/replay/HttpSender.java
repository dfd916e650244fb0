/*
 * Hands out HTTP push sessions to callers and keeps them in one pool guarded by a single lock.
 * startSendData reuses the first READY pooled connection, or builds a new HttpConnection on the
 * shared client and executor, waits for it to reach READY, opens it for the command and then pools
 * it. A background BroomWagon thread sweeps the pool every second. It drops dead entries,
 * terminates errored ones on the executor, and calls shutdown itself once no connection has been
 * USED for the idle limit. shutdown sets the flag that blocks new requests, terminates every
 * pooled session within one overall deadline, and then closes the executor, connection manager and
 * client.
 */
package com.dalvaza.papi.helper.http.replay;

import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.io.PAPI_COMMAND;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.log4j.Logger;

public class HttpSender {
    public static final Logger logger = Logger.getLogger(HttpSender.class);
    public static final String CLOSE_SESSION_TIMEOUT_PROP = "CLOSE_SESSION_TIMEOUT";
    public static final int CLOSE_SESSION_TIMEOUT_DEFAULT = 600;
    /**************** shared vars ****************/
    private final            Lock    lock;
    /**
     * Halts when no connection has been in use for a while.
     */
    private final            BroomWagon    broomWagon;
    /**
     * Every HttpConnection this sender creates gets the same client, backed by the same pooling
     * connection manager, and only shutdown closes them.
     */
    private final            CloseableHttpClient httpClient;
    private final            PoolingHttpClientConnectionManager cnxManager;
    /**
     * Passed to every HttpConnection and also runs the termination tasks; threads are created on
     * demand and named after the connector.
     */
    private final            ExecutorService executor;
    /**
     * List of formed connections
     * can be dispensed to clients.
     * Connections in this list are either in USED or 
     * READY state
     */
    private final            LinkedList<HttpConnection> pool;
    /**
     * Written only while holding lock, but read without it by the broom-wagon thread, hence
     * volatile; nothing resets it to false, so a sender that has shut down cannot be reused.
     */
    private                  volatile boolean isShuttingDown;
    
    /********************** clients use ******************/
    private final            URI     uri;
    private final            String  login;
    private final            String  password;
    /**
     * Per-session limit in seconds, used both by each termination call and by the sweep's wait on
     * each termination future.
     */
    private final            int     closeHttpSessiontimeoutSec;
    private                  int     broomwagonPeriodSec         = 1;
    /**
     * Once no USED connection has been seen for this many seconds, the broom wagon shuts the whole
     * sender down.
     */
    private                  int     broomwagonMaxIdleDurationSec = 20;
    /**
     * Longest wait, 300 seconds, for a new connection to reach READY in startSendData.
     */
    private                  int     startSessionTimeoutSec      = (int) TimeUnit.MINUTES.toSeconds(5);
    
    /**
     * States reported by HttpConnection.getState and awaitStateChange; the broom wagon removes
     * UNSTARTED, TERMINATED and ERRORED entries, so only READY and USED ones stay pooled.
     */
    public enum CnxState {
        /** The connection has not yet been started */
        UNSTARTED,
        /** The connection has been established and awaits data */
        READY,
        /** The connection is receiving data 
         *  It cannot be used.
         *  Must be made ready again
         */
        USED,
        /** The connection has been terminated 
         *  It cannot be used again
         *  This is both for expected and unexpected connection termination
         */
        TERMINATED, 
        /** An error of some kind was encountered */
        ERRORED
    }
     
    public HttpSender(URI uri, String connectorName, String login, String password, int closeTimeoutSec) throws IOException {
        super();
        
        this.login = login;
        this.password = password;
        this.uri = uri;
        this.closeHttpSessiontimeoutSec = closeTimeoutSec;
        
        this.lock = new ReentrantLock();
        this.pool = Lists.newLinkedList();
        
        cnxManager = new PoolingHttpClientConnectionManager();
        // Retries are disabled and expired pooled connections are evicted in the background; both
        // the connect timeout and the wait for a pooled connection are ten minutes, given in
        // milliseconds as the API expects.
        httpClient = HttpClientBuilder.create()
            .disableAutomaticRetries()
            .evictExpiredConnections()
            .setDefaultConnectionConfig(
                    ConnectionConfig.custom()
                    .setBufferSize(1024)
                    .build())
            .setDefaultRequestConfig(
                RequestConfig.custom()
                    .setConnectTimeout((int)TimeUnit.MINUTES.toMillis(10))
                    .setConnectionRequestTimeout((int)TimeUnit.MINUTES.toMillis(10))
                    .setContentCompressionEnabled(false)
                    .setRedirectsEnabled(true)
                    .build()
                )
             .setConnectionManager(cnxManager)
             .build();
         this.executor = Executors.newCachedThreadPool(
                new ThreadFactoryBuilder()
                .setNameFormat("HTTPSender-"+connectorName+"-session-%d")
                .build()
        );
        this.isShuttingDown = false;
        
        /* Start broomWagon */
        broomWagon = new BroomWagon(connectorName + "HttpSender-BroomWagon");
        // Started last, so every field its thread reads (pool, lock, flag, executor) is assigned
        // before the first sweep.
        broomWagon.start();
    }
      
    /**
     * Idle watchdog thread that stops when a shutdown is already under way, or after calling
     * shutdown itself.
     */
    private final class BroomWagon extends Thread implements Runnable {
        public BroomWagon(String name) {
            super(name);
        }
        
        public void run() {
            final Stopwatch totalRunDuration = Stopwatch.createStarted();
            
            // Leaving early when a shutdown is already in progress skips the self-initiated shutdown
            sweep:
            try {
                Stopwatch idleDuration = Stopwatch.createStarted();
                
                // Only USED connections reset the idle stopwatch; READY ones do not. With a 1 s
                // period and 20 s limit, if the last USED connection is seen at t=5 s, the loop
                // ends near t=25 s and the sender shuts itself down.
                do
                {
                    TimeUnit.SECONDS.sleep(broomwagonPeriodSec);
                    
                    if (isShuttingDown)
                        break sweep;
                    
                    boolean hasOpenHttpCnx = broomWagon();
                    
                    if (hasOpenHttpCnx)
                        idleDuration.reset().start();
                }
                while (idleDuration.elapsed(TimeUnit.SECONDS) < broomwagonMaxIdleDurationSec);
                
                // A self-initiated shutdown gives all sessions one minute in total to terminate.
                shutdown(1, TimeUnit.MINUTES);
            } catch (Throwable t) {
                // Catching Throwable, including an InterruptedException from sleep, ends the
                // thread with a log entry; an error raised before the shutdown call leaves the
                // sender running.
                logger.error("The HttpSender's Broom-wagon ran into an error and is terminating", t);
            }
            
            logger.debug("BroomWagon finished after " + totalRunDuration);
        }
    }
    
    /**
     * Callable to terminate an HttpConnection 
     */
    private final class CallTerminateSession implements Callable<Throwable> {
        private final HttpConnection session;
        
        public CallTerminateSession(HttpConnection session) {
            this.session = session;
        }

        @Override
        public Throwable call() throws Exception {
            // Failures are returned rather than thrown so callers can log them from Future.get; a
            // failure thrown by termination takes precedence over any error the session recorded.
            try {
                session.terminateSession(closeHttpSessiontimeoutSec, TimeUnit.SECONDS);
            } catch (Throwable t) {
                return t;
            }
            // Termination succeeded, so report the error the session recorded; callers log it only
            // when it is not null.
            return session.getError();
        }
    }
    
    /**
     * Clean the pool of unstarted, terminated and errored connections
     * Return true if there is still an 'in-use' connection
     */
    private boolean broomWagon() {
        boolean isInUse = false;
        List<Future<Throwable>> outstandingShutdown;
        
        // The pool is scanned and pruned under the lock, but the termination futures are awaited
        // after releasing it, so startSendData is not held up while errored sessions close.
        lock.lock();
        try {
            // This catches a shutdown that began after the loop's own flag check; the pool is then
            // left for shutdown to terminate.
            if (isShuttingDown)
                return false;
            
            outstandingShutdown = Lists.newArrayListWithCapacity(pool.size());
            Iterator<HttpConnection> iter = pool.iterator();
            while (iter.hasNext()) {
                HttpConnection connection = iter.next();
                StateDuration status = connection.getState();
                switch (status.state) {
                case UNSTARTED:
                    logger.error("Invalid state, no unstarted HTTP session should be in the pool");
                    iter.remove();
                    break;
                case TERMINATED:
                    iter.remove();
                    break;
                // The entry leaves the pool at once, while its termination runs on the executor
                // and is awaited below.
                case ERRORED:
                    outstandingShutdown.add(
                            executor.submit(new CallTerminateSession(connection)));
                    iter.remove();
                    break;
                case USED:
                    isInUse = true;
                    break;
                case READY:
                    break; 
                }
            }
        } finally {
            lock.unlock();
        }
        // Waits are sequential and each has its own closeHttpSessiontimeoutSec, so n errored
        // sessions can delay the next sweep by up to n times that limit; timeouts and failures are
        // only logged.
        for (Future<Throwable> terminating : outstandingShutdown) {
            try {
                Throwable error = terminating.get(closeHttpSessiontimeoutSec, TimeUnit.SECONDS);
                if (error != null) {
                    logger.error("Error during lifetime ", error);
                }
            } catch (Exception e) {
                logger.error("Error when closing invalid connection", e);
            }
        }
        return isInUse;
    }
    
    /**
     * Returns an output already opened for papiCmd, taken either from a pooled READY connection or
     * from a freshly established one.
     */
    public CloseableDataOutput startSendData(PAPI_COMMAND papiCmd) throws PushAPIException {
        lock.lock();
        try {
            Preconditions.checkState(! isShuttingDown, "The sender is shutting down, cannot request a connection");
            
            // The first READY connection found wins. TERMINATED entries are pruned along the way,
            // while UNSTARTED and ERRORED entries are left for the broom wagon.
            Iterator<HttpConnection> iter = pool.iterator();
            while (iter.hasNext()) {
                HttpConnection httpCnx = iter.next();
                StateDuration status = httpCnx.getState();
                switch (status.state) {
                case UNSTARTED:
                    logger.error("No unstarted HTTP session should exist in the pool");
                    break;
                case TERMINATED:
                    iter.remove();
                    break;
                case READY:
                    // open runs while the lock is still held, so no other caller can scan the pool
                    // until it returns.
                    return httpCnx.open(papiCmd);
                case USED:
                    break;
                }
            }
        } finally {
            lock.unlock();
        }
        
        // No READY connection exists; the new session is built outside the lock because reaching
        // READY may take up to startSessionTimeoutSec.
        HttpConnection httpCnx;
        try {
            httpCnx = new HttpConnection(executor, uri, login, password, httpClient);
        } catch (IOException e1) {
            throw new PushAPIException("Failed to establish HTTP session", e1);
        }
        
        logger.debug("Ready to send command " + papiCmd);
        
        /* Wait for connection to be ready */
        try {
            // awaitStateChange returns the state reached when the wait ends; only READY lets the
            // method go on, and every other state becomes a PushAPIException.
            switch (httpCnx.awaitStateChange(startSessionTimeoutSec, TimeUnit.SECONDS, CnxState.READY)) {
            case UNSTARTED:
                throw new PushAPIException(
                      "HTTP session did not start in time has been terminated before starting");
            case TERMINATED:
                throw new PushAPIException(
                        "HTTP Session has been terminated before starting");
            case ERRORED:
                throw new PushAPIException(
                      "Error while waiting for the HTTP client to establish a session",
                      httpCnx.getError());
            case USED:
                throw new PushAPIException(
                      "HTTP session is in an invalid state, it cannot be used before being put in the pool");
            case READY:
            default:
                // OK
                break;
            }
        } catch (InterruptedException e) {
            throw new PushAPIException(
                    "HTTP Session establishement has been prematurely interruppted", e);
        }
        
        httpCnx.open(papiCmd);
        
        // The flag is checked again because a shutdown may have begun while the session was being
        // established; in that case an IllegalStateException is thrown and the connection is not
        // pooled.
        lock.lock();
        try {
            Preconditions.checkState(! isShuttingDown, "The sender is shutting down, cannot request a connection");
            pool.add(httpCnx);
        } finally {
            lock.unlock();
        }
        
        return httpCnx;
    }
    
    public boolean isShuttingDown() {
        lock.lock();
        try {
            return isShuttingDown;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * timeout is one budget for the whole shutdown, and each later wait gets only what remains of
     * it.
     */
    public void shutdown(long timeout, TimeUnit unit) throws InterruptedException {
        Stopwatch chrono = Stopwatch.createStarted();
        
        /* Ensure no connection can be issued anymore */
        lock.lock();
        try {
            isShuttingDown = true;
        } finally {
            lock.unlock();
        }
        
        // Iterables.transform gives a lazy view, so each termination task is submitted only when
        // the loop below reaches it, and is awaited before the next one is submitted.
        Iterable<Future<Throwable>> outstandingSession = Iterables.transform(pool,
            new Function<HttpConnection, Future<Throwable>>() {
                @Override
                public Future<Throwable> apply(HttpConnection session) {
                    return executor.submit(new CallTerminateSession(session));
                }
            });
        
        /* Now finish working on open http sessions */
        for (Future<Throwable> futureTerm : outstandingSession) {
            try {
                // Remaining budget: a 1 minute timeout with 45 s already spent leaves 15000 ms.
                // Once the budget is used up, the remainder is zero or negative, and get times out
                // at once unless the task is already done.
                Throwable error = futureTerm.get(
                        StateDuration.differenceMs(chrono, timeout, unit),
                        TimeUnit.MILLISECONDS);
                
                if (error != null) {
                    logger.error("Error during HttpConnection execution", error);
                }
            } catch (Exception e) {
                logger.error("Error will waiting for shutting down HTTP session to terminate", e);
            }
        }
        
        /*
         * Try to shutdown executor
         */
        executor.shutdown();
        cnxManager.shutdown();
        // The executor gets whatever budget is left; shutdownNow below then interrupts any task
        // still running after the client is closed.
        executor.awaitTermination(
                StateDuration.differenceMs(chrono, timeout, unit),
                TimeUnit.MILLISECONDS);
        
        try {
            httpClient.close();
        } catch (IOException e) {
            logger.error("Error while closing the HTTP client", e);
        }
        
        executor.shutdownNow();
        logger.debug("HttpSender has been shutdown");

    }    
}
