package com.dalvaza.papi.helper;

import java.math.BigInteger;

/**
 * Every operation takes the connector name as an argument, so one instance can serve several
 * connectors. Non-abstract methods either fill in defaults and delegate to an abstract overload,
 * or throw until a subclass overrides them.
 */
public abstract class MultiConnectorPushAPI
{
    /**
     * The size used to cut main stream data when necessary.
     */
    public static final int STREAMING_BLOCK_SIZE = 512 * 1024;

    /**
     * Name for the default checkpoint.
     */
    public static final String DEFAULT_CHECKPOINT_NAME = "";

    // Regular package : ping the server.
    public abstract void ping(String connectorName)
            throws PushAPIException;

    // Regular package : add document.
    public abstract void addDocument(String connectorName, Document doc)
            throws PushAPIException;

    // Regular package : add document list.
    public abstract void addDocumentList(String connectorName, Document[] docs)
            throws PushAPIException;

    // Regular package : update document.
    public abstract void updateDocument(String connectorName, Document doc, String[] excludedPartNames)
            throws PushAPIException;

    // Regular package : update document metas.
    @Deprecated
    public abstract void updateDocumentMetas(String connectorName, String uri, String stamp, MetaContainer m)
            throws PushAPIException;

    // Regular package : update document list.
    public abstract void updateDocumentList(String connectorName, Document[] docs, String[][] excludedPartNames)
            throws PushAPIException;

    // Regular package : update document metas list.
    @Deprecated
    public abstract void updateDocumentMetasList(String connectorName, String[] uris, String[] stamps,
            MetaContainer[] metas)
                    throws PushAPIException;

    // Regular package : delete document.
    public abstract void deleteDocument(String connectorName, String docUri)
            throws PushAPIException;

    // Regular package : delete document list.
    public abstract void deleteDocumentList(String connectorName, String[] docUri)
            throws PushAPIException;

    // Regular package : delete document list by id.
    public abstract void deleteDocumentList(String connectorName, int[] dids, int[] slices)
            throws PushAPIException;

    // Deletes the documents under the root path, recursively.
    public void deleteDocumentRootPath(String connectorName, String rootPath)
            throws PushAPIException
    {
        // Recursive by default.
        deleteDocumentRootPath(connectorName, rootPath, true);
    }

    // Deletes the documents under the root path.
    public void deleteDocumentRootPath(String connectorName, String rootPath, boolean recursive)
            throws PushAPIException
    {
        // Slices are included by default (withSlices is true).
        deleteDocumentRootPath(connectorName, rootPath, recursive, true);
    }

    // Deletes the documents under the root path.
    public abstract void deleteDocumentRootPath(String connectorName, String rootPath, boolean recursive, boolean withSlices)
            throws PushAPIException;

    // Regular package : get document status.
    public abstract DocumentStatus getDocumentStatus(String connectorName, String docUri)
            throws PushAPIException;

    // Regular package : get documents status.
    public abstract DocumentStatus[] getDocumentStatusList(String connectorName, String[] docUri)
            throws PushAPIException;

    // Regular package : get did and slices.
    public Document.DidAndSlice[] getDocumentDidsAndSlices(String connectorName, String[] uris)
            throws PushAPIException
    {
        // Subclasses that support did and slice lookup must override this; the base version always
        // throws.
        throw new PushAPIException("Not implemented");
    }

    // regular package : set a checkpoint
    public abstract BigInteger setCheckpoint(String connectorName, String value, String name, boolean sync)
            throws PushAPIException;

    public BigInteger setCheckpoint(String connectorName, String value, String name)
            throws PushAPIException
    {
        // Defaults to an asynchronous checkpoint (sync is false).
        return setCheckpoint(connectorName, value, name, false);
    }

    public BigInteger setCheckpoint(String connectorName, String value, boolean sync)
            throws PushAPIException
    {
        // Uses DEFAULT_CHECKPOINT_NAME, so this overload always targets the default checkpoint.
        return setCheckpoint(connectorName, value, DEFAULT_CHECKPOINT_NAME, sync);
    }

    public BigInteger setCheckpoint(String connectorName, String value)
            throws PushAPIException
    {
        // Default checkpoint name, asynchronous.
        return setCheckpoint(connectorName, value, DEFAULT_CHECKPOINT_NAME, false);
    }

    // regular package : get a checkpoint
    public abstract String getCheckpoint(String connectorName, String name)
            throws PushAPIException;

    // get a checkpoint info
    public abstract CheckpointInfo getCheckpoint(String connectorName, String checkpoint, boolean includeInfo)
            throws PushAPIException;

    // regular package : get the default checkpoint
    public String getCheckpoint(String connectorName)
            throws PushAPIException
    {
        // Reads the checkpoint stored under DEFAULT_CHECKPOINT_NAME, the same name the short
        // setCheckpoint overloads write to.
        return getCheckpoint(connectorName, DEFAULT_CHECKPOINT_NAME);
    }

    // regular package : clear all checkpoints
    public abstract void clearAllCheckpoints(String connectorName)
            throws PushAPIException;

    // regular package : clear checkpoints
    public abstract void clearCheckpoints(String connectorName, String name)
            throws PushAPIException;

    // regular package : enumerate existing checkpoints and related info
    public abstract Iterable<CheckpointInfo> enumerateCheckpointInfo(String connectorName)
            throws PushAPIException;

    // regular package : enumerate existing checkpoints and related info
    public abstract Iterable<CheckpointInfo> enumerateCheckpointInfo(String connectorName, boolean checkpointsOnly)
            throws PushAPIException;

    // Regular package : Synchronize.
    public abstract void sync(String connectorName)
            throws PushAPIException;

    // Regular package : Trigger an indexing job.
    public abstract void triggerIndexingJob(String connectorName)
            throws PushAPIException;

    // By default the indexing job is triggered right away.
    public void triggerIndexingJobWhenIdle(String connectorName)
            throws PushAPIException
    {
        // Subclasses that can defer the job until the server is idle override this. The base
        // version behaves exactly like triggerIndexingJob.
        triggerIndexingJob(connectorName);
    }

    // Regular package : Check if a set of documents are searchable.
    public abstract boolean areDocumentsSearchable(String connectorName, BigInteger indexingID)
            throws PushAPIException;

    // Service package : enumerate the synced entries under a root path.
    public abstract Iterable<SyncedEntry> enumerateSyncedEntries(String connectorName, String rootPath, EnumerationMode mode)
            throws PushAPIException;

    public Iterable<SyncedEntry> enumerateSyncedEntries(String connectorName)
            throws PushAPIException
    {
        // Root path "/" with RECURSIVE_DOCUMENTS covers every document of the connector.
        return enumerateSyncedEntries(connectorName, "/", EnumerationMode.RECURSIVE_DOCUMENTS);
    }

    // Service package : count the synced entries under a root path.
    public abstract long countSyncedEntries(String connectorName, String rootPath, EnumerationMode mode)
            throws PushAPIException;

    public long countSyncedEntries(String connectorName)
            throws PushAPIException
    {
        // Same scope as enumerateSyncedEntries(connectorName): the whole tree from "/", documents
        // only.
        return countSyncedEntries(connectorName, "/", EnumerationMode.RECURSIVE_DOCUMENTS);
    }

    // Service package : get suggestions for synced entries under a root path.
    public String[] suggestSyncedEntries(String connectorName, String rootPath, int limit)
            throws PushAPIException
    {
        // Always throws unless a subclass overrides it.
        throw new PushAPIException("not implemented");
    }

    public abstract void startPushSession(String connectorName)
            throws PushAPIException;

    public abstract void stopPushSession(String connectorName, boolean force)
            throws PushAPIException;
}
