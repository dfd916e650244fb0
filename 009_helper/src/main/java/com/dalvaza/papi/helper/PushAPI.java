package com.dalvaza.papi.helper;

import java.math.BigInteger;

/**
 * Base contract for a connector's link to the push server; the version and transport come from the
 * object PushAPIFactory builds.
 */
public abstract class PushAPI {
  /**
   * Default size for streaming a document to the server.
   */
  public static final int STREAMING_BLOCK_SIZE = 0x80000; // 512K
  /**
   * Name used by the checkpoint overloads that take no key, so they all read and write the same
   * slot.
   */
  public static final String DEFAULT_CHECKPOINT_NAME = "";

  /**
   * Ping the push API object (test connectivity against the server)
   */
  public abstract void ping() throws PushAPIException;

  
  /**
  *   ADD Document methods
  */

  public abstract void addDocument(Document document) throws PushAPIException;
  /**
   * Batch form of addDocument.
   */
  public abstract void addDocumentList(Document[] doclist) throws PushAPIException;


  
  /**
  *   UPDATE Document methods
  */  
  /**
  * Updates a Document
  * @param document the Document to update
  * @param globalSecurityContext the security context of the update
  */
  public abstract void updateDocument(Document document, String[] globalSecurityContext) throws PushAPIException;
  
  /**
   * Kept for existing callers; updateDocument carries the same change through a Document.
   */
  @Deprecated
  public abstract void updateDocumentMetas(String uri,String lang,MetaContainer docmetas)throws PushAPIException;


  
  /**
   * globalSecurityContext[i] goes with allDocument[i], so both arrays are read in step.
   */
  public abstract void updateDocumentList(Document [] allDocument,String [][] globalSecurityContext) throws PushAPIException;

  
  /**
   * Kept for existing callers; uris, lang and metames are read in step by index.
   */
  @Deprecated
  public abstract void updateDocumentMetasList(String [] uris,String [] lang, MetaContainer [] metames)throws PushAPIException;

  /**
  *   DELETE Document methods
  */
  public abstract void deleteDocument(String uri) throws PushAPIException;
  /**
   * Batch form of deleteDocument, keyed by URI.
   */
  public abstract void deleteDocumentList(String [] uriList) throws PushAPIException;
  /**
   * Deletes by internal identifiers; did[i] and slice[i] name one document together.
   */
  public abstract void deleteDocumentList(int [] did,int [] slice) throws PushAPIException;
  /**
   * Defaults forceAsyncMode to true.
   */
  public void deleteDocumentRootPath(String rootPath) throws PushAPIException {
    deleteDocumentRootPath(rootPath, true);
  }
  public void deleteDocumentRootPath(String rootPath, boolean forceAsyncMode) throws PushAPIException {
    deleteDocumentRootPath(rootPath, forceAsyncMode, false);
  }
  
  
  
  
  /**
   * Deletes the documents under a root path; clearCache also drops what the server keeps of them.
   * Clients that can't drop the cache delete the documents all the same. An implementation
   * overrides this form or the two-argument one: each falls back on the other.
   */
  public void deleteDocumentRootPath(String rootPath, boolean recursive, boolean clearCache) throws PushAPIException {
    deleteDocumentRootPath(rootPath, recursive);
  }

  /** Deletes every document whose URI starts with the prefix. */
  public void deleteDocumentsWithPrefix(String prefix) throws PushAPIException {
    deleteDocumentsWithPrefix(prefix, false);
  }

  /**
   * Clients without a prefix command delete the synced documents whose URI starts with the prefix;
   * the cache can't be dropped that way.
   */
  public void deleteDocumentsWithPrefix(String prefix, boolean clearCache) throws PushAPIException {
    java.util.List<String> uris = new java.util.ArrayList<String>();
    for (SyncedEntry entry : enumerateSyncedEntries("", EnumerationMode.RECURSIVE_DOCUMENTS)) {
      if (!entry.isFolder() && entry.getUri().startsWith(prefix)) {
        uris.add(entry.getUri());
      }
    }
    if (!uris.isEmpty()) {
      deleteDocumentList(uris.toArray(new String[0]));
    }
  }

  /**
  *   STATUS DOCUMENT methods
  */
  public abstract DocumentStatus getDocumentStatus(String uri) throws PushAPIException;
  /**
   * Batch form of getDocumentStatus.
   */
  public abstract DocumentStatus[] getDocumentStatusList(String[] uriList) throws PushAPIException;
  /**
   * Optional operation: this base version always throws, so only subclasses that override it
   * support it.
   */
  public Document.DidAndSlice[] getDocumentDidsAndSlices(String [] uriList) throws PushAPIException {
    throw new PushAPIException("Not implemented");
  }
  
  
  /**
   *  Checkpoints methods
   **/
   
  /**
   * Set named checkpoint and sync if requested with a provided name (non-default key). 
   * @param checkpoint checkpoint data to set in the connector repository
   * @param key the checkpoint name
   * @param syncAfter if true, a sync is requested after the checkpoint has been created
   * @return the checkpoint number
   */
  public abstract BigInteger setCheckpoint(String checkpoint, String key, boolean syncAfter) throws PushAPIException;

    /**
   * Set named checkpoint with a provided name (non-default key)
   * @param checkpoint checkpoint data to set in the connector repository
   * @param key the checkpoint name
   * @return the checkpoint number
   */
  public BigInteger setCheckpoint(String checkpoint, String key) throws PushAPIException {
    // Sets the named checkpoint without asking for a sync.
    return setCheckpoint(checkpoint, key, false);
  }

  /**
   * Set checkpoint and sync if requested
   * @param checkpoint checkpoint data to set in the connector repository
   * @param syncAfter if true, a sync is requested after the checkpoint has been created
   * @return the checkpoint number
   */
  public BigInteger setCheckpoint(String checkpoint, boolean syncAfter) throws PushAPIException {
    // Uses the default checkpoint name.
    return setCheckpoint(checkpoint, DEFAULT_CHECKPOINT_NAME, syncAfter);
  }

  /**
   * Set a new checkpoint
   * @param checkpoint checkpoint data to set in the connector repository
   * @return the checkpoint number
   */
  public BigInteger setCheckpoint(String checkpoint) throws PushAPIException {
    // Uses the default checkpoint name and asks for no sync.
    return setCheckpoint(checkpoint, DEFAULT_CHECKPOINT_NAME, false);
  }
  
  /**
   * Get named checkpoint with provided key
   * @return checkpoint data
   * @param checkpointKey a named checkpoint key
   */  
  public abstract String getCheckpoint(String checkpointKey) throws PushAPIException;
  
  /**
   * Get the checkpoint stored under the default name
   * @return checkpoint data
   */  
  public String getCheckpoint() throws PushAPIException {
    // Reads the slot written by the setCheckpoint overloads that take no key.
    return getCheckpoint(DEFAULT_CHECKPOINT_NAME);
  }

  /**
   * Drops every stored checkpoint, the default one included.
   */
  public abstract void clearAllCheckpoints() throws PushAPIException;

  /** Clears the checkpoints whose name starts with the prefix. */
  public void clearCheckpoints(String namePrefix) throws PushAPIException {
    throw new PushAPIException("Not implemented");
  }

  /** The checkpoint with its synchronization state; showSynchronizedOnly asks for the synchronized value. */
  public CheckpointInfo getCheckpoint(String name, boolean showSynchronizedOnly) throws PushAPIException {
    throw new PushAPIException("Not implemented");
  }

  public Iterable<CheckpointInfo> enumerateCheckpointInfo(boolean showSynchronizedOnly) throws PushAPIException {
    throw new PushAPIException("Not implemented");
  }
  
  /**
   * Lists every stored checkpoint with its name and value.
   */
  public abstract Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException;

  
  /**
   * Asks the server to sync.
   */
  public abstract void sync() throws PushAPIException;

  /** Syncs and returns the serial that areDocumentsSearchable waits for. */
  public BigInteger synchronize() throws PushAPIException {
    throw new PushAPIException("Not implemented");
  }
  
  /**
   *  CrawlJob Job / Command methods
   **/
  
  public abstract void triggerIndexingJob() throws PushAPIException;
  /**
   * This base version triggers the job at once; subclasses may override it to wait for idle.
   */
  public void triggerIndexingJobWhenIdle() throws PushAPIException {
    triggerIndexingJob();
  }

  /**
   * The checkpoint is a number returned by setCheckpoint.
   */
  public abstract boolean areDocumentsSearchable(BigInteger checkpoint) throws PushAPIException;

  public boolean areDocumentsSearchable(BigInteger checkpoint, boolean onAllReplicas, boolean ignoreDetachedReplicas) throws PushAPIException {
    return areDocumentsSearchable(checkpoint);
  }

  /**
   * Enumerate the synced entries and their synchronization status
   * @param relativeRootPath the relative path (from the connector tree root) for the root iterator
   * @param mode Iteration mode: recursive or not, files and/or directories, synced or not
   * @return the synchronized entries
   */
  public abstract Iterable<SyncedEntry> enumerateSyncedEntries(String relativeRootPath, EnumerationMode mode) throws PushAPIException;
  
  /**
   * Enumerate the recursive synced files
   * @return the synchronized files
   */
  public Iterable<SyncedEntry> enumerateSyncedEntries() throws PushAPIException {
    // Walks the whole tree from the root and returns documents recursively.
    return enumerateSyncedEntries("/", EnumerationMode.RECURSIVE_DOCUMENTS);
  }
  
  /**
   * Counts the same entries that enumerateSyncedEntries would return for these arguments.
   */
  public abstract long countSyncedEntries(String relativeRootPath, EnumerationMode mode) throws PushAPIException;

  /** Up to limit synced paths under the root path. */
  public String[] suggestSyncedEntries(String rootPath, int limit) throws PushAPIException {
    throw new PushAPIException("Not implemented");
  }
  
  public long countSyncedEntries() throws PushAPIException {
    // Uses the same defaults as the enumerateSyncedEntries overload with no arguments.
    return countSyncedEntries("/", EnumerationMode.RECURSIVE_DOCUMENTS);
  }
  
  /**
   * Connector name this object was built for.
   */
  public abstract String getConnectorName();
  
  /**
   * PushAPISession depends on this throwing PushAPISessionExistsException when a session is
   * already open.
   */
  public abstract void startPushSession()  throws PushAPIException;
  /**
   * PushAPISession.close always passes true for force.
   */
  public abstract void stopPushSession(boolean force)   throws PushAPIException;
}
