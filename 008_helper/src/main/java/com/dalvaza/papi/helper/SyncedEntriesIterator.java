package com.dalvaza.papi.helper;

import java.util.Iterator;

/**
 * Synced entry iterator with batch fetching; callers close it when done.
 */
public interface SyncedEntriesIterator extends Iterator<SyncedEntry>
{
    /**
     * Get the next batch of synced entries.
     * @param size number of synced entries to recover
     * @return the next synced entries
     * @throws UnknownErrorException
     */
    
    public SyncedEntry[] nextBatch(int size) throws UnknownErrorException;

    /**
     * Should be called even when iteration stops early.
     */
    public void close() throws UnknownErrorException;
}
