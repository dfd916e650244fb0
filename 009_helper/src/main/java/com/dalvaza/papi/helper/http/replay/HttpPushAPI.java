/*
 * Sends Push API commands over HTTP to one connector's replay endpoint. The constructor only
 * builds the target URI from protocol, host, port, an optional path prefix, version "1.0" and the
 * URL-encoded connector name, and opens no connection. startSendCommand supplies the output for
 * each command: it lazily creates an HttpSender and asks it for a per-command data output. The
 * command overrides are synchronized and delegate to the base class, so they are serialized with
 * sender creation and with close, which shuts the sender down and clears it so that a later
 * command builds a new one.
 */
package com.dalvaza.papi.helper.http.replay;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Protocol;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.io.PAPI_COMMAND;
import com.dalvaza.papi.helper.io.handlers.EmitCommandPushAPI;
import com.google.common.base.Strings;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpPushAPI extends EmitCommandPushAPI implements IHttpPushAPI, AutoCloseable {
    
    public HttpPushAPI(Protocol protocol,
            String host, int basePort,
            String urlPrefix,
            String connectorName, String connectorType,
            String login, String password,
            Map<String, String> extraHttpParameters) throws IOException, URISyntaxException {
        this.connectorName = connectorName;
        this.connectorType = connectorType;
        this.login = login;
        this.password = password;
        this.extraHttpParameters = extraHttpParameters;

        // Build the URI
        StringBuilder path = new StringBuilder();
        path.append('/');        
        // A null or empty prefix falls back to "replay". A given prefix is inserted as-is, without
        // encoding, so it may itself contain slashes.
        if (!Strings.isNullOrEmpty(urlPrefix)) {
            path.append(urlPrefix);
        } else {
            path.append("replay");
        }        
        // Example: a null prefix and connector "my conn" give the path
        // "/replay/1.0/connectors/my+conn", because URLEncoder turns a space into '+'.
        path.append('/').append("1.0")
         .append("/connectors/").append(URLEncoder.encode(connectorName, "UTF-8"));
        
        // The path is appended to the already built server URI, so the '%' escapes produced by
        // URLEncoder are kept as they are.
        this.uri = new URI(new URI(protocol.name().toLowerCase(), null, host, basePort, 
                null, null, null).toString() + path.toString());
        // No sender exists until the first command asks for one.
        this.httpSender = null;
    }
    
    @Override
    public String getUrl()
            throws IOException
    {
        // The full URI, including the connector path, not just the server base.
        return uri.toString();
    }

    @Override
    public boolean acceptAllCertificate() {
        // False unless setAcceptAllCertificate has been called.
        return acceptAllCertificate;
    }
    
    public void setAcceptAllCertificate() {
        // One-way switch: this class offers no way to turn it back off.
        this.acceptAllCertificate = true;
    }

    @Override
    public String getConnectorName() {
        return connectorName;
    }

    @Override
    public String getConnectorType() {
        return connectorType;
    }
    
    @Override
    protected synchronized CloseableDataOutput startSendCommand(PAPI_COMMAND papiCmd)
            throws PushAPIException {
        // (Re)create the sender if there is none or if it is shutting down
        if ((this.httpSender == null) 
                || (this.httpSender.isShuttingDown())) {
            // Reached when no sender exists yet, after close, or when the current one reports it
            // is shutting down; the new sender replaces it in the field.
            try {
                // Default of 600 seconds, used when extraHttpParameters is null or has no
                // non-empty CLOSE_SESSION_TIMEOUT entry.
                int closeTimeoutSec = 600;
                if ((this.extraHttpParameters != null) 
                        && (!Strings.isNullOrEmpty(this.extraHttpParameters.get("CLOSE_SESSION_TIMEOUT")))) {
                    // A non-numeric value makes Integer.parseInt throw NumberFormatException,
                    // which the IOException handler below does not catch, so it reaches the caller
                    // unwrapped.
                    closeTimeoutSec = Integer.parseInt(this.extraHttpParameters.get("CLOSE_SESSION_TIMEOUT"));
                }
                this.httpSender = new HttpSender(this.uri, this.connectorName, this.login, this.password, closeTimeoutSec);
            } catch(IOException e) {
                // Only an IOException from building the sender is wrapped, so callers see a
                // PushAPIException.
                throw new PushAPIException("Failed to initialize HTTP client", e);
            }
        }
        // Because this method is synchronized, the null or shutdown check, any replacement and
        // this call run as one step with respect to other synchronized calls on this instance.
        return this.httpSender.startSendData(papiCmd);
    }

    
    @Override
    public synchronized void ping() throws PushAPIException {
        // Like every override down to close, this one only adds the instance monitor around the
        // base implementation, so two threads never run commands on this object at once.
        super.ping();
    }

    @Override
    public synchronized void addDocument(Document document)
            throws PushAPIException {
        super.addDocument(document);
    }
    @Override
    public synchronized void addDocumentList(Document[] documents)
            throws PushAPIException {
        super.addDocumentList(documents);
    }
    @Override
    public synchronized void updateDocument(Document doc, String[] fields)
            throws PushAPIException {
        super.updateDocument(doc, fields);
    }
    @Override
    public synchronized void updateDocumentMetas(String uri, String stamp,
            MetaContainer metaContainer) throws PushAPIException {
        super.updateDocumentMetas(uri, stamp, metaContainer);
    }
    @Override
    public synchronized void updateDocumentList(Document[] docList,
            String[][] fieldsList) throws PushAPIException {
        super.updateDocumentList(docList, fieldsList);
    }
    @Override
    public synchronized void updateDocumentMetasList(String[] uriList,
            String[] stampList, MetaContainer[] metaContainerList)
                    throws PushAPIException {
        super.updateDocumentMetasList(uriList, stampList, metaContainerList);
    }
    @Override
    public synchronized void deleteDocument(String uri)
            throws PushAPIException {
        super.deleteDocument(uri);
    }
    @Override
    public synchronized void deleteDocumentList(String[] uris)
            throws PushAPIException {
        super.deleteDocumentList(uris);
    }
    @Override
    public synchronized void deleteDocumentList(int[] did, int[] slices)
            throws PushAPIException {
        super.deleteDocumentList(did, slices);
    }

    @Override
    public synchronized void deleteDocumentRootPath(String rootPath,
            boolean recursive, boolean clearCache) throws PushAPIException {
        super.deleteDocumentRootPath(rootPath, recursive, clearCache);
    }
    @Override
    public synchronized DocumentStatus getDocumentStatus(String uri)
            throws PushAPIException {
        return super.getDocumentStatus(uri);
    }
    @Override
    public synchronized DocumentStatus[] getDocumentStatusList(
            String[] uris) throws PushAPIException {
        return super.getDocumentStatusList(uris);
    }
    @Override
    public synchronized BigInteger setCheckpoint(String value, String name, boolean sync) 
            throws PushAPIException {
        return super.setCheckpoint(value, name, sync);
    }
    @Override
    public synchronized String getCheckpoint(String name)
            throws PushAPIException {
        return super.getCheckpoint(name);
    }
    @Override
    public synchronized void clearAllCheckpoints() throws PushAPIException {
        super.clearAllCheckpoints();
    }
    @Override
    public synchronized Iterable<CheckpointInfo> enumerateCheckpointInfo()
            throws PushAPIException {
        return super.enumerateCheckpointInfo();
    }
    @Override
    public synchronized void sync() throws PushAPIException {
        super.sync();
    }
    @Override
    public synchronized void triggerIndexingJob() throws PushAPIException {
        super.triggerIndexingJob();
    }
    @Override
    public synchronized boolean areDocumentsSearchable(
            BigInteger serial) throws PushAPIException {
        return super.areDocumentsSearchable(serial);
    }
    @Override
    public synchronized Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode mode) 
            throws PushAPIException {
        return super.enumerateSyncedEntries(rootPath, mode);
    }
    @Override
    public synchronized long countSyncedEntries(String rootPath, EnumerationMode mode) 
            throws PushAPIException {
        return super.countSyncedEntries(rootPath, mode);
    }
    @Override
    public synchronized void startPushSession() throws PushAPIException {
        super.startPushSession();
    }
    @Override
    public synchronized void stopPushSession(boolean releaseConnections)
            throws PushAPIException {
        super.stopPushSession(releaseConnections);
    }
    /**
     * Returns the serial given by super.synchronize().
     */
    @Override
    public synchronized BigInteger synchronize() throws PushAPIException {
        return super.synchronize();
    }


    @Override
    public synchronized boolean areDocumentsSearchable(
            BigInteger serial, boolean onAllReplicas,
            boolean ignoreDetachedReplicas) throws PushAPIException {
        // This overload passes the replica flags through unchanged; the single-argument form above
        // delegates to its own base version.
        return super.areDocumentsSearchable(
                serial, onAllReplicas, ignoreDetachedReplicas);
    }

    @Override
    public synchronized String[] suggestSyncedEntries(String rootPath,
            int limit) throws PushAPIException {
        return super.suggestSyncedEntries(rootPath, limit);
    }

    @Override
    public synchronized void deleteDocumentsWithPrefix(String prefix,
            boolean clearCache) throws PushAPIException {
        super.deleteDocumentsWithPrefix(prefix, clearCache);
    }

    @Override
    public synchronized Document.DidAndSlice[] getDocumentDidsAndSlices(
            String[] uris) throws PushAPIException {
        return super.getDocumentDidsAndSlices(uris);
    }

    @Override
    public synchronized CheckpointInfo getCheckpoint(String name,
            boolean showSynchronizedOnly) throws PushAPIException {
        return super.getCheckpoint(name, showSynchronizedOnly);
    }

    @Override
    public synchronized void clearCheckpoints(String namePrefix)
            throws PushAPIException {
        super.clearCheckpoints(namePrefix);
    }

    @Override
    public synchronized Iterable<CheckpointInfo> enumerateCheckpointInfo(
            boolean showSynchronizedOnly) throws PushAPIException {
        throw new PushAPIException("not implemented");
    }

    @Override
    public synchronized void close() throws Exception {
        // A second call finds httpSender null and does nothing.
        if (this.httpSender != null) {
            // Waits up to a fixed 10 minutes for the sender to shut down; this bound is separate
            // from the CLOSE_SESSION_TIMEOUT value given to the sender when it was created.
            httpSender.shutdown(10, TimeUnit.MINUTES);
            // Clearing the field lets a later startSendCommand create a fresh sender instead of
            // reusing one that has been shut down.
            httpSender = null;
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        // When the runtime finalizes an instance that was never closed, its sender is still shut
        // down, with the same 10-minute wait, on the finalizer thread.
        close();
    }
    
    /**
     * Set once in the constructor and shared by every sender created later.
     */
    private URI                         uri;
    /**
     * Null before the first command and after close; it is read and replaced only inside
     * synchronized methods of this instance.
     */
    private HttpSender        httpSender;
    private final String                        connectorType, connectorName;
    private final String                        login, password;
    /**
     * May be null; the only key read here is CLOSE_SESSION_TIMEOUT, in seconds.
     */
    private final Map<String, String>           extraHttpParameters;
    private boolean                             acceptAllCertificate = false;
}
