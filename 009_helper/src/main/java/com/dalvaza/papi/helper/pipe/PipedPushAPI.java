package com.dalvaza.papi.helper.pipe;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;

import java.math.BigInteger;
import java.util.logging.Level;

import org.apache.log4j.Logger;

/**
 * A {@link PushAPI} that forwards every call to a parent PushAPI.
 *
 * It allows to add a layer of implementation between the caller and the
 * parent API. For instance, you can use this layer to filter all documents
 * pushed to the API.
 */
public class PipedPushAPI extends PushAPI {
    /**
     * Default logger.
     */
    @Deprecated
    protected static final java.util.logging.Logger defaultLogger = java.util.logging.Logger.getLogger(PipedPushAPI.class.getName());

    /**
     * Logger attached to this pipe.
     *
     * @see #getLogger()
     * @see #setLogger(java.util.logging.Logger)
     */
    @Deprecated
    protected java.util.logging.Logger logger = defaultLogger;

    /**
     * The PushAPI object to pipe to.
     */
    protected PushAPI parent;
    
    /**
     * Constructor
     */
    public PipedPushAPI(PushAPI parent) {
        // The parent is stored without a null check; every forwarded call fails if it is null.
        this.parent = parent;
    }

    /**
     * Get the parent PushAPI.
     *
     * @return the parent PushAPI
     */
    public PushAPI getParent() {
        return parent;
    }

    /**
     * Whether a pipe with several sources still stops the session on the others after one fails.
     */
    protected boolean bestEffortOnStopSession = false;

    public boolean getBestEffortOnStopSession() {
        return bestEffortOnStopSession;
    }

    /**
     * Get the logger object of this pipe.
     *
     * @return the logger object
     * @deprecated use Log4J instead.
     */
    @Deprecated
    public java.util.logging.Logger getLogger() {
        return logger;
    }

    /**
     * Set the logger of this pipe.
     *
     * @param logger new logger object
     * @deprecated use Log4J instead.
     */
    @Deprecated
    public void setLogger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    /**
     * Shortcut method to log a message.
     *
     * @param level log level
     * @param message log message
     * @deprecated use the new log4j calls.
     */
    @Deprecated
    protected void log(Level level, String message) {
        // Maps java.util.logging levels onto log4j: CONFIG and FINE become debug, and FINER,
        // FINEST and any other level become trace. Levels are compared by identity, so only the
        // predefined Level constants match.
        if (level == Level.SEVERE) {
            jlogger.error(message);
        } else if (level == Level.WARNING) {
            jlogger.warn(message);
        } else if (level == Level.INFO) {
            jlogger.info(message);
        } else if (level == Level.CONFIG) {
            jlogger.debug(message);
        } else if (level == Level.FINE) {
            jlogger.debug(message);
        } else if (level == Level.FINER) {
            jlogger.trace(message);
        } else {
            jlogger.trace(message);
        }
    }

    /**
     * Log a message with DEBUG level.
     *
     * @param message the message
     */
    protected void debug(String message) {
        jlogger.debug(message);
    }

    /**
     * Log a message with TRACE level.
     *
     * @param message the message
     */
    protected void trace(String message) {
        jlogger.trace(message);
    }

    /**
     * Log a message with INFO level.
     *
     * @param message the message
     */
    protected void info(String message) {
        jlogger.info(message);
    }

    /**
     * Log a message with WARNING level.
     *
     * @param message the message
     * @param t a Throwable
     */
    protected void warning(String message, Throwable t) {
        jlogger.warn(message, t);
    }
    
    /**
     * Log a message with ERROR level.
     *
     * @param message the message
     */
    protected void error(String message) {
        jlogger.error(message);
    }

    /**
     * All instances share this log4j logger, so the deprecated per-instance logger field has no
     * effect on what log and the shortcut methods write.
     */
    private static Logger jlogger = Logger.getLogger(PipedPushAPI.class); 

    /**
     * Each override below forwards unchanged; a subclass overrides only the calls it needs to
     * filter or alter, and the rest go straight to the parent with its exceptions passed through.
     */
    @Override
    public void addDocument(Document document) throws PushAPIException {
        parent.addDocument(document);
    }

    @Override
    public void addDocumentList(Document[] list) throws PushAPIException {
        parent.addDocumentList(list);
    }

    /**
     * The sync value handed back by setCheckpoint on the same parent can be passed here, since
     * both are forwarded to the same object.
     */
    @Override
    public boolean areDocumentsSearchable(BigInteger serial) throws PushAPIException {
        return parent.areDocumentsSearchable(serial);
    }

    @Override
    public void clearAllCheckpoints() throws PushAPIException {
        parent.clearAllCheckpoints();
    }

    @Override
    public long countSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
        return parent.countSyncedEntries(rootPath, mode);
    }

    @Override
    public void deleteDocument(String value) throws PushAPIException {
        parent.deleteDocument(value);
    }

    @Override
    public void deleteDocumentList(String[] list) throws PushAPIException {
        parent.deleteDocumentList(list);
    }

    @Override
    public void deleteDocumentList(int[] dids, int[] slices) throws PushAPIException {
        parent.deleteDocumentList(dids, slices);
    }

    @Override
    public void deleteDocumentRootPath(String rootPath, boolean recursive) throws PushAPIException {
        parent.deleteDocumentRootPath(rootPath, recursive);
    }

    @Override
    public void deleteDocumentsWithPrefix(String prefix, boolean clearCache) throws PushAPIException {
        parent.deleteDocumentsWithPrefix(prefix, clearCache);
    }

    @Override
    public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
        return parent.enumerateCheckpointInfo();
    }

    @Override
    public Iterable<CheckpointInfo> enumerateCheckpointInfo(boolean showSynchronizedOnly) throws PushAPIException {
        return parent.enumerateCheckpointInfo(showSynchronizedOnly);
    }

    @Override
    public CheckpointInfo getCheckpoint(String name, boolean showSynchronizedOnly) throws PushAPIException {
        return parent.getCheckpoint(name, showSynchronizedOnly);
    }

    @Override
    public void clearCheckpoints(String namePrefix) throws PushAPIException {
        parent.clearCheckpoints(namePrefix);
    }

    @Override
    public BigInteger synchronize() throws PushAPIException {
        return parent.synchronize();
    }

    @Override
    public boolean areDocumentsSearchable(BigInteger serial, boolean onAllReplicas, boolean ignoreDetachedReplicas) throws PushAPIException {
        return parent.areDocumentsSearchable(serial, onAllReplicas, ignoreDetachedReplicas);
    }

    @Override
    public String[] suggestSyncedEntries(String rootPath, int limit) throws PushAPIException {
        return parent.suggestSyncedEntries(rootPath, limit);
    }

    /**
     * The parent's iterable is returned as is, so any resources it holds are the caller's to
     * release.
     */
    @Override
    public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
        return parent.enumerateSyncedEntries(rootPath, mode);
    }

    @Override
    public String getCheckpoint(String name) throws PushAPIException {
        return parent.getCheckpoint(name);
    }

    @Override
    public String getConnectorName() {
        return parent.getConnectorName();
    }

    @Override
    public DocumentStatus getDocumentStatus(String value) throws PushAPIException {
        return parent.getDocumentStatus(value);
    }

    @Override
    public DocumentStatus[] getDocumentStatusList(String[] value) throws PushAPIException {
        return parent.getDocumentStatusList(value);
    }

    @Override
    public void ping() throws PushAPIException {
        parent.ping();
    }

    @Override
    public BigInteger setCheckpoint(String value, String name, boolean sync) throws PushAPIException {
        return parent.setCheckpoint(value, name, sync);
    }

    @Override
    public void startPushSession() throws PushAPIException {
        parent.startPushSession();
    }

    @Override
    public void stopPushSession(boolean releaseConnections) throws PushAPIException {
        parent.stopPushSession(releaseConnections);
    }

    @Override
    public void sync() throws PushAPIException {
        parent.sync();
    }

    @Override
    public void triggerIndexingJob() throws PushAPIException {
        parent.triggerIndexingJob();
    }

    @Override
    public void triggerIndexingJobWhenIdle() throws PushAPIException {
        parent.triggerIndexingJobWhenIdle();
    }

    @Override
    public void updateDocument(Document doc, String[] fields) throws PushAPIException {
        parent.updateDocument(doc, fields);
    }

    @Override
    public void updateDocumentList(Document[] doc, String[][] fieldsList) throws PushAPIException {
        parent.updateDocumentList(doc, fieldsList);
    }

    /**
     * Deprecated calls are still forwarded, so a filter that checks only addDocument or
     * updateDocument does not cover these paths.
     */
    @Override
    @Deprecated
    public void updateDocumentMetas(String uri, String stamp, MetaContainer metas) throws PushAPIException {
        parent.updateDocumentMetas(uri, stamp, metas);
    }

    @Override
    @Deprecated
    public void updateDocumentMetasList(String[] uris, String[] stamps, MetaContainer[] metas) throws PushAPIException {
        parent.updateDocumentMetasList(uris, stamps, metas);
    }

}
