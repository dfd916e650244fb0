/* Stand-in for the maker's NNTP client library (not available here); the protocol work is done by commons-net. */
package com.dalvaza.nntp;

import com.dalvaza.util.mime.Message;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Several connections to one news server, each walking its share of the matching newsgroups, read
 * in parallel. They share one {@link NNTPState} and, for dedup, the Message-IDs already read.
 */
public class NNTPServerMultiple {
    protected final List<NNTPServer> servers = new ArrayList<NNTPServer>();
    protected final Set<String> seen = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    protected final int size;
    protected final ExecutorService executor;

    public NNTPServerMultiple(int nThreads, String host, int port, String mask, int fetchAll, int dedupXpost,
                              int rdTimeout, int wrTimeout, NNTPState state) throws NNTPException {
        size = Math.max(1, nThreads);
        NNTPState shared = state != null ? state : new NNTPState();
        try {
            for (int i = 0; i < size; ++i)
                servers.add(new NNTPServer(host, port, mask, fetchAll, dedupXpost, rdTimeout, wrTimeout, shared, i, this));
        } catch (NNTPException e) {
            for (NNTPServer server : servers)
                server.disconnect();
            throw e;
        }
        executor = Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, "nntp-reader");
            thread.setDaemon(true);
            return thread;
        });
    }

    int size() { return size; }

    public void getState(NNTPState out) {
        for (NNTPServer server : servers)
            server.getState(out);
    }

    public void setState(NNTPState in) {
        for (NNTPServer server : servers)
            server.setState(in);
    }

    /**
     * Reads up to max articles, split between the connections that still have some.
     * @throws EOFException when every connection has read all its groups
     */
    public List<Message> getNextMessages(int max) throws EOFException, NNTPException {
        int share = Math.max(1, max / size);
        List<Future<List<Message>>> results = new ArrayList<Future<List<Message>>>();
        for (NNTPServer server : servers)
            results.add(executor.submit(() -> server.getNextMessages(share)));
        List<Message> messages = new ArrayList<Message>();
        boolean pending = false;
        for (Future<List<Message>> result : results) {
            try {
                messages.addAll(result.get());
                pending = true;
            } catch (ExecutionException e) {
                if (e.getCause() instanceof NNTPException)
                    throw (NNTPException) e.getCause();
                if (!(e.getCause() instanceof EOFException))
                    throw new NNTPException("could not read articles", e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new NNTPException("interrupted", e);
            }
        }
        if (!pending)
            throw new EOFException("no more articles");
        return messages;
    }

    public void close() {
        executor.shutdownNow();
        for (NNTPServer server : servers)
            server.disconnect();
    }
}
