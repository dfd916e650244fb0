package com.dalvaza.papi.framework.operations.folder;

import com.dalvaza.papi.framework.source.adapter.Key;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;

/**
 * Tracks, for one folder, the entries the Push API holds and the keys the scan found, so that
 * what disappeared from the source is deleted.
 */
public interface FolderDeletionHelper {

    /** Deletes on behalf of the helper. */
    public interface FolderDeletionHelperClient {
        /**
         * Deletes by URI. The overload below deletes by the entry the Push API holds. Both report
         * failure as PushAPIException.
         */
        void deleteDocument(String uri) throws PushAPIException;

        void deleteDocument(SyncedEntry entry) throws PushAPIException;

        /** Deletes the documents under the folder entry (and under its sub-folders if recursive). */
        void deleteDocumentRootPath(SyncedEntry entry, boolean recursive) throws PushAPIException;
    }

    /** The entry the Push API holds for the key, or null. */
    SyncedEntry getSynchedEntry(Key key);

    /** Marks the entry, and those standing for the same source item, for deletion. */
    void markForDeletionAllEntriesAlike(SyncedEntry toDelete);

    /** Records that the scan found the key. */
    void put(Key key);

    /** Deletes the marked entries and those no key was found for; returns how many. */
    long commitDeletes() throws PushAPIException;
}
