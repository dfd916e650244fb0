package com.dalvaza.papi.framework.callbacks;

import com.dalvaza.papi.framework.connectors.Connector;
import com.dalvaza.papi.framework.connectors.enumerable.SourceEnumerator;
import com.dalvaza.papi.framework.operations.DocumentOperation;
import com.dalvaza.papi.framework.operations.FolderOperation;
import com.dalvaza.papi.framework.operations.folder.EnumeratesFolderOperation;
import com.dalvaza.papi.framework.operations.folder.FolderDeletionHelper;
import com.dalvaza.papi.framework.source.adapter.Key;
import com.dalvaza.papi.helper.SyncedEntry;

/**
 * Hooks called by a multithreaded connector during a scan; every hook does nothing by default.
 * Hooks on keys and operations may be called from several threads at once.
 */
public abstract class SynchronizerCallback<SKey extends Key> {

    /** First call of a scan, once the connector's Push API is set. */
    public void beginEnumeratedSourceSync(Connector connector) {
    }

    /** Last call of a scan that completed. */
    public void endEnumeratedSourceSync(Connector connector) {
    }

    /**
     * These run around the enumeration of the root paths. The end hook runs only when no abort and
     * no Push API error ended the enumeration.
     */
    public void beginEnumeratedSourceEnumeration(Connector connector) {
    }

    public void endEnumeratedSourceEnumeration(Connector connector) {
    }

    /** Around the deletion of what disappeared from the source, after the enumeration. */
    public void beginCleanUp(Connector connector) {
    }

    public void endCleanUp(Connector connector) {
    }

    /**
     * The operation hooks may run on pool threads, several at once, so implementations must be
     * thread-safe.
     */
    public void beginFolderOperationExecution(FolderOperation<SKey> operation, String baseUri) {
    }

    public void successFolderOperationExecution(FolderOperation<SKey> operation, String baseUri) {
    }

    public void errorFolderOperationExecution(FolderOperation<SKey> operation, String baseUri, Throwable t) {
    }

    public void beginDocumentOperationExecution(DocumentOperation<SKey> operation, String baseUri) {
    }

    public void successDocumentOperationExecution(DocumentOperation<SKey> operation, String baseUri) {
    }

    public void errorDocumentOperationExecution(DocumentOperation<SKey> operation, String baseUri, Throwable t) {
    }

    /** Returning true skips the folder of the operation. */
    public boolean filterFolderKey(EnumeratesFolderOperation<SKey> operation) {
        return false;
    }

    /**
     * Once any callback filters a folder, every callback is told of the skip and the folder is not
     * queued.
     */
    public void folderKeySkipped(EnumeratesFolderOperation<SKey> operation) {
    }

    /** Returning true skips the document key; previousEntry is null when nothing is synced for it. */
    public boolean filterDocumentKey(EnumeratesFolderOperation<SKey> parentOperation, SyncedEntry previousEntry, SKey key) {
        return false;
    }

    /**
     * Also called when the stamp matches the synced entry. For a document root the operation is
     * null.
     */
    public void documentKeySkipped(EnumeratesFolderOperation<SKey> operation, SKey skippedKey) {
    }

    /** Called before the operation of a document key that is to be pushed is queued. */
    public void beginEnumeratedKeyTreatment(Connector connector, SourceEnumerator<SKey> sourceEnumerator,
            SyncedEntry previousEntry, FolderDeletionHelper tracker, SKey key, SKey fatherKey,
            FolderOperation<SKey> fatherOperation) throws Exception {
    }

    /**
     * Called once the operation is queued, not once it has run; the operation may still be
     * pending.
     */
    public void endEnumeratedKeyTreatment(Connector connector, SourceEnumerator<SKey> sourceEnumerator,
            SKey key, SKey fatherKey, FolderOperation<SKey> fatherOperation) {
    }

    /** Called before the operation of a sub-folder key is queued. */
    public void beginEnumeratedFolderTreatment(Connector connector, SourceEnumerator<SKey> sourceEnumerator,
            SKey folderKey, SKey fatherKey, FolderOperation<SKey> fatherOperation) {
    }

    /**
     * Called right after the folder operation is queued; its enumeration may not have started yet.
     */
    public void endEnumeratedFolderTreatment(Connector connector, SourceEnumerator<SKey> sourceEnumerator,
            SKey folderKey, SKey fatherKey, FolderOperation<SKey> fatherOperation) {
    }
}
