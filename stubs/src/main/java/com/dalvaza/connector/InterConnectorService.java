/* Stand-in for the host platform's interconnector service (its server is not available here). */
package com.dalvaza.connector;

import com.dalvaza.papi.commons.queue.UserPayload;
import com.dalvaza.papi.commons.queue.UserPayloadWithUri;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * The queues of queries that other connectors sent this receiver: queries to handle and deleted
 * queries, each with its checkpoint. With no interconnector server here, the queues hold what
 * {@link #send} and {@link #sendDeleted} put in this process.
 */
public class InterConnectorService {
    protected final String receiverName;
    protected final String instanceName;
    protected final Serializer serializer;
    protected final List<ImmutablePair<String, UserPayloadWithUri<String, String>>> queries = new ArrayList<ImmutablePair<String, UserPayloadWithUri<String, String>>>();
    protected final List<ImmutablePair<String, UserPayload<String, String>>> deleted = new ArrayList<ImmutablePair<String, UserPayload<String, String>>>();
    protected final List<String> ended = new ArrayList<String>();
    protected final java.util.Map<String, List<String>> parents = new java.util.HashMap<String, List<String>>();

    protected InterConnectorService(String receiverName, String instanceName, Serializer serializer) {
        this.receiverName = receiverName;
        this.instanceName = instanceName;
        this.serializer = serializer;
    }

    public static InterConnectorServiceBuilderImpl builder() {
        return new InterConnectorServiceBuilderImpl();
    }

    public Serializer getSerializer() {
        return serializer;
    }

    public synchronized void send(String checkpoint, Query query, String uri) throws Exception {
        queries.add(ImmutablePair.of(checkpoint, new UserPayloadWithUri<String, String>(receiverName, serializer.serialize(query), uri)));
        parents.computeIfAbsent(query.getUID(), k -> new ArrayList<String>()).add(uri);
    }

    public synchronized void sendDeleted(String checkpoint, Query query) throws Exception {
        deleted.add(ImmutablePair.of(checkpoint, new UserPayload<String, String>(receiverName, serializer.serialize(query))));
    }

    /** The URIs of the items whose queries named that UID. */
    public synchronized List<String> getParentURIFromUID(String uid) {
        return new ArrayList<String>(parents.getOrDefault(uid, new ArrayList<String>()));
    }

    /** Nothing to fetch: the queues are filled in this process. */
    public void pollMessageQueue() {
    }

    /** Takes the queries to handle. */
    public synchronized Iterable<ImmutablePair<String, UserPayloadWithUri<String, String>>> getQueries() {
        List<ImmutablePair<String, UserPayloadWithUri<String, String>>> out = new ArrayList<ImmutablePair<String, UserPayloadWithUri<String, String>>>(queries);
        queries.clear();
        return out;
    }

    /** Takes the deleted queries. */
    public synchronized Iterable<ImmutablePair<String, UserPayload<String, String>>> getDeletedQueries() {
        List<ImmutablePair<String, UserPayload<String, String>>> out = new ArrayList<ImmutablePair<String, UserPayload<String, String>>>(deleted);
        deleted.clear();
        return out;
    }

    public synchronized void notifyEndOfQueryJob(String checkpoint) {
        ended.add(checkpoint);
    }

    public synchronized List<String> getEndedQueryJobs() {
        return new ArrayList<String>(ended);
    }

    public void closeService() {
    }
}
