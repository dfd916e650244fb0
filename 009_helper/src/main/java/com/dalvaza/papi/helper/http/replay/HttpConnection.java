package com.dalvaza.papi.helper.http.replay;

import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.io.PAPI_COMMAND;
import com.dalvaza.papi.helper.utils.Base64Encoder;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * This class represents a single HTTP connection to the Push API, that may be
 * used to sequentially re-send multiple commands to the same remote Push API
 * instance.
 * 
 * The HTTP connection is blocking, that is once open() has been called, subsequent
 * writes are redirected to the DataStream of this HttpConnection, whose underlying stream
 * is a blocking queue that gets consumed whenever the HTTP request is written by
 * the web client.
 * <br/>
 * It is the responsibility of the caller to actually call close()
 * to unlock this HttpConnection : only after close() has been called can
 * another open() be called. */
public class HttpConnection extends AbstractHttpEntity implements CloseableDataOutput {

    /**
     * Each instance submits one background task that runs one HTTP POST whose body is this entity.
     * Bytes written between open() and close() stream into that request through blockingQueue, so
     * several commands can share one request.
     */
    public HttpConnection(ExecutorService executor, final URI uri, final String login, final String password, final CloseableHttpClient httpClient) throws IOException {
        // Initialize stuff
        this.uri = uri;
        blockingQueue        = new BlockingDataOutputStream();
        dataOut              = new DataOutputStream(blockingQueue);   
        httpConnectionLock   = new ReentrantLock();
        stateChangeCond      = httpConnectionLock.newCondition();
        isClosed             = false;
        currentCmd           = null;
        error                = null;
        state                = HttpSender.CnxState.UNSTARTED;
        idleDuration         = Stopwatch.createStarted();
        // Mark this as binary data
        this.setContentType(ContentType.APPLICATION_OCTET_STREAM.toString());
        // Send the HTTP request in a background thread
        this.future = executor.submit(new Callable<Void>() {                
            @Override
            public Void call() throws Exception {
                HttpPost request = new HttpPost(uri);
                try {
                    if (!Strings.isNullOrEmpty(login))
                    {
                        // The credentials are "login:password" encoded in Base64 and sent as the
                        // whole Authorization header value. A null password becomes an empty
                        // string, so "user" with no password encodes "user:".
                        final String loginPwd = Base64Encoder.encode(login + ':' + Strings.nullToEmpty(password), "UTF-8");
                        request.setHeader("Authorization", loginPwd);
                    }
                    // The entity is this object, so the HTTP client calls writeTo() on the
                    // executor thread and drains what the caller writes through
                    // open()/write()/close().
                    request.setEntity(HttpConnection.this); 
                    HttpSender.logger.trace("Send HTTP request to " + uri);
                    httpClient.execute(request).close();
                } catch(Throwable t) {
                    // NB: Do not close here the blocking queue on errors since it is
                    // instead closed in the method terminateSession() itself
                    HttpConnection.this.setErrorState(t);
                }
                // Any failure of the request, including a non-I/O error, only puts the connection
                // into ERRORED. The future itself then completes normally.
                return null;
            }
        });
    }
    
    /**
     * Open a connection to the server. Open is supposed
     * to be relatively cheap because it may or may not require to create a real 
     * TCP connection to the server
     * @param cmd Command for which the connection has been allocated.
     * Will not close the command object, which is still the responsibility
     * of the caller
     * @throws PushAPIException */
    public HttpConnection open(PAPI_COMMAND cmd) throws PushAPIException
    {
        HttpSender.logger.trace("Begin to send command " + cmd + " to " + uri);
        // The idle timer restarts before the lock is taken, so getState() reports a short idle
        // time for a connection that is being opened.
        idleDuration.reset().start();
        httpConnectionLock.lock();
        try {
            // Only UNSTARTED or READY may be opened. Any other state throws IllegalStateException,
            // which is not turned into a PushAPIException.
            Preconditions.checkState((state == HttpSender.CnxState.UNSTARTED) | (state == HttpSender.CnxState.READY), 
                       "Cannot open an HTTP session which is not unstarted or not ready");
            // Nothing like HTTP-pipelining here : we just need to make
            // sure that the current buffer starts with 0x01...
            dataOut.writeBoolean(true);     
        } catch(IOException e) {
            // Close the connection otherwise the session stays opened forever
            setErrorState(e);
            // The write failed, so both streams are closed here; otherwise the background request
            // would wait on the queue forever.
            try {
                dataOut.close();
                blockingQueue.close();
            } catch(Throwable t) {
                HttpSender.logger.error("Error when disconnecting  HTTP session in error", t);                                            
            }
            throw new PushAPIException("Failed to (re)open HTTP session which have been previously established with the server", e);
        } finally {
            httpConnectionLock.unlock();
        }
        // This runs after the lock is released. setState takes the lock again, so the state
        // becomes USED only after the leading true marker has been written.
        setState(HttpSender.CnxState.USED, cmd, true);
        return this;
    }

    @Override
    public void close() throws IOException
    {
        httpConnectionLock.lock();
        try {
            // Simply mark the current buffer as being done
            blockingQueue.flush();
            HttpSender.logger.trace("Finished to send command " + currentCmd + " to " + uri);
            // READY allows the next open() and wakes threads waiting in awaitStateChange.
            setState(HttpSender.CnxState.READY, null, true);   
        } finally {
            httpConnectionLock.unlock();
        }
    }
    
    /**
     * Writes the final false marker, closes the queue and waits up to the given timeout for the
     * request to finish. Time spent waiting under the lock is counted against the same budget as
     * the wait on the future. The state always ends as TERMINATED, even on timeout or error.
     * Calling it again after TERMINATED returns at once.
     */
    public void terminateSession(long timeout, TimeUnit unit) throws IOException, InterruptedException {
        Stopwatch chrono = Stopwatch.createStarted();
        // Terminate the session only if it is not terminated already
        httpConnectionLock.lock();
        try {
            if (this.state == HttpSender.CnxState.TERMINATED) return;
            // The loop waits for a writer to leave USED, and the remaining time is recomputed
            // after each wake-up. It stops at ERRORED or TERMINATED because awaitStateChange
            // returns at once for those states.
            for(long timeLeft = StateDuration.differenceMs(chrono, timeout, unit);
                    (timeLeft > 0) && (this.state == HttpSender.CnxState.USED);
                    timeLeft = StateDuration.differenceMs(chrono, timeout, unit)
            ) {
                awaitStateChange(timeLeft, TimeUnit.MILLISECONDS, null);
            }
            // Let the remote know that it is actually ending
            dataOut.writeBoolean(false);
            // Close the output-queue
            blockingQueue.close();
            
            // Wait for all the connections to be done (but cancel all those which have not
            // started at all and close all connections that are in error state)
            switch(this.state)
            {
            // UNSTARTED falls through to ERRORED, so a connection that never sent a command also
            // has its request cancelled.
            case UNSTARTED:
                HttpSender.logger.error("No unstarted HTTP session should have been put into the pool");
                // no break here
            case ERRORED:
                // Connection was broken, so better release it ASAP...                
                future.cancel(true);
                break;
            case USED:
                // The wait for a writer to leave USED has already been done above.
                break;
            case READY:
                // Close properly the connection because it is ready to be cleaned
                break;
            case TERMINATED:
                // Nothing to do here
                break;
            }
            HttpSender.logger.trace("Terminated HTTP session to " + uri);    
        } finally {
            httpConnectionLock.unlock();
        }
        
        // The chrono is stopped before the wait on the future. That wait gets whatever budget is
        // left, which may be zero or negative.
        chrono.stop();
        try {
            future.get(StateDuration.differenceMs(chrono, timeout, unit), TimeUnit.MILLISECONDS);
        } catch(ExecutionException e) {
            HttpSender.logger.error("The HTTP session had an error while waiting for it to terminate properly", e);
        } catch(TimeoutException e) {
            HttpSender.logger.error("The HTTP session could not terminate in time", e);
            // A request that did not finish in time is interrupted so the executor thread is
            // released.
            future.cancel(true);
        } finally {
            setState(HttpSender.CnxState.TERMINATED, null, false);    
        }
    }
        
    public Throwable getError()
    {
        httpConnectionLock.lock();
        try {
            return error;
        } finally {
            httpConnectionLock.unlock();
        }        
    }
    
    /**
     * Every public write path calls this check so that nothing is written outside an
     * open()/close() pair. A failed check throws IllegalStateException, which the write methods do
     * not convert into ERRORED.
     */
    private final void checkBeforeUse() throws IOException
    {
        httpConnectionLock.lock();
        try {
            Preconditions.checkState(currentCmd != null, "The session must have been allocated");
            Preconditions.checkState(state == HttpSender.CnxState.USED, "The session must be marked as being USED to be actually used");
            Preconditions.checkState(!isClosed, "Cannot write in a closed session");
        } finally {
            httpConnectionLock.unlock();    
        }        
    }

    /**
     * Every state change goes through here or through setErrorState so that signalAll wakes
     * terminateSession and awaitStateChange waiters.
     */
    private void setState(HttpSender.CnxState nextState, PAPI_COMMAND nextCommand, boolean restartTimer) 
    {
        httpConnectionLock.lock();
        try {
            state = nextState;
            currentCmd = nextCommand;
            if (restartTimer)
                idleDuration.reset().start();
            stateChangeCond.signalAll();    
        } finally {
            httpConnectionLock.unlock();    
        }
    }
    
    /**
     * Clearing currentCmd makes checkBeforeUse reject further writes until the connection is
     * reopened.
     */
    private void setErrorState(Throwable error)
    {
        httpConnectionLock.lock();
        try {
            state = HttpSender.CnxState.ERRORED;
            currentCmd = null;
            idleDuration.reset().start();
            this.error = error;
            stateChangeCond.signalAll();
        } finally {
            httpConnectionLock.unlock();    
        }
    }
    
    /**
     * Returns the state after waiting at most the given time. A spurious wake-up or the timeout
     * can return an unchanged state. ERRORED and TERMINATED are final, so there is no wait for
     * them.
     */
    public HttpSender.CnxState awaitStateChange(long time, TimeUnit unit, HttpSender.CnxState waitState) 
            throws InterruptedException
    {
        httpConnectionLock.lock();
        try {
            switch(state)
            {
            case UNSTARTED:      
            case READY:
            case USED:
                    // Nothing to do if a specific state is expected
                    if ((waitState != null) && (state == waitState)) break;
                    stateChangeCond.await(time, unit);
                break;
            case ERRORED:
            case TERMINATED:
                break;
            }
            return this.state;
        } finally {
            httpConnectionLock.unlock();    
        }        
    }
    
    public StateDuration getState()
    {
        httpConnectionLock.lock();
        try {
            return new StateDuration(this.state, idleDuration.elapsed(TimeUnit.MILLISECONDS));
        } finally {
            httpConnectionLock.unlock();    
        }        
    }
    
    @Override
    public void writeTo(OutputStream outs) throws IOException
    {
        // The client has started pulling the body, so the connection can be opened. copyTo blocks
        // until the queue is closed, and only then is the state set to TERMINATED.
        httpConnectionLock.lock();
        try {
            if (state == HttpSender.CnxState.UNSTARTED)
                setState(HttpSender.CnxState.READY, null, true);
        } finally {
            httpConnectionLock.unlock();
        }
        blockingQueue.copyTo(outs);
        setState(HttpSender.CnxState.TERMINATED, null, true);
    }    
    
    @Override
    public boolean isRepeatable() {
        // Can be sent only once
        return false;
    }

    @Override
    public boolean isStreaming() {
        // Can be closed at any moment, so they must
        // take into account that the data size can change after sending 
        // some stuff
        return true;
    }

    @Override
    public long getContentLength() {
        // Can't specify the final size of this entity because this class can
        // block on incoming data raising exceptions later on
        return -1;
    }

    @Override
    public InputStream getContent() throws IOException,
            UnsupportedOperationException {
        // NOT implemented
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(int b) throws IOException {
        // Each write method follows one pattern: validate the state, then forward to dataOut. Any
        // IOException marks the connection ERRORED before it is rethrown, so the pool can see the
        // failure.
        try {
            checkBeforeUse();
            dataOut.write(b);
        } catch(IOException e) {
            setErrorState(e);
            throw e;
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        try {
            checkBeforeUse();
            dataOut.write(b);
        } catch(IOException e) {
            setErrorState(e);
            throw e;
        }    
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            checkBeforeUse();
            dataOut.write(b, off, len);
        } catch(IOException e) {
            setErrorState(e);
            throw e;
        }    
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        try {
            checkBeforeUse();
            dataOut.writeBoolean(v);
        } catch(IOException e) {
            setErrorState(e);
            throw e;
        }            
    }

    @Override
    public void writeByte(int v) throws IOException {
        try {
            checkBeforeUse();
            dataOut.writeByte(v);
        } catch(IOException e) {
            setErrorState(e);
            throw e;
        }       
    }

    @Override
    public void writeShort(int v) throws IOException {
        try {
            checkBeforeUse();
            dataOut.writeShort(v);
        } catch(IOException e) {
            setErrorState(e);
            throw e;
        }      
    }

    @Override
    public void writeChar(int v) throws IOException {
        try {
            checkBeforeUse();
            dataOut.writeChar(v);
        } catch(IOException e) {
            setErrorState(e);
            throw e;
        }        
    }

    @Override
    public void writeInt(int v) throws IOException {
        try {
            checkBeforeUse();
            dataOut.writeInt(v);
        } catch(IOException e) {
            setErrorState(e);
            throw e;
        }            
    }

    @Override
    public void writeLong(long v) throws IOException {
        try {
            checkBeforeUse();
            dataOut.writeLong(v);
        } catch(IOException e) {
            setErrorState(e);
            throw e;
        }            
    }

    @Override
    public void writeFloat(float v) throws IOException {
        try {
            checkBeforeUse();
            dataOut.writeFloat(v);
        } catch(IOException e) {
            setErrorState(e);
            throw e;
        }            
    }

    @Override
    public void writeDouble(double v) throws IOException {
        try {
            checkBeforeUse();
            dataOut.writeDouble(v);
        } catch(IOException e) {
            setErrorState(e);
            throw e;
        }            
    }

    @Override
    public void writeBytes(String s) throws IOException {
        try {
            checkBeforeUse();
            dataOut.writeBytes(s);
        } catch(IOException e) {
            setErrorState(e);
            throw e;
        }            
    }

    @Override
    public void writeChars(String s) throws IOException {
        try {
            checkBeforeUse();
            dataOut.writeChars(s);
        } catch(IOException e) {
            setErrorState(e);
            throw e;
        }            
    }

    @Override
    public void writeUTF(String s) throws IOException {
        try {
            checkBeforeUse();
            dataOut.writeUTF(s);
        } catch(IOException e) {
            setErrorState(e);
            throw e;
        }                
    }

    private boolean             isClosed;
    private PAPI_COMMAND        currentCmd;
    private HttpSender.CnxState state;
    private final URI                      uri;
    private final Future<Void>             future;
    private final DataOutputStream         dataOut;
    private final BlockingDataOutputStream blockingQueue;
    private final Lock                     httpConnectionLock;
    private final Condition                stateChangeCond;
    private final Stopwatch                idleDuration;
    private Throwable                      error;
}
