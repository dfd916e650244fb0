package com.dalvaza.papi.helper;

import java.util.Iterator;

/**
 * Checkpoint iterator that can also fetch items in batches and must be closed once done.
 */
public interface CheckpointInfoIterator extends Iterator<CheckpointInfo>
{
    /**
     * Get the next batch of checkpoints.
     * @param size number of checkpoints to recover
     * @return the next checkpoints
     * @throws UnknownErrorException
     */
    public CheckpointInfo[] nextBatch(int size) throws UnknownErrorException;

    /**
     * Releases whatever the iterator holds; callers should call it even when iteration stops
     * early.
     */
    public void close() throws UnknownErrorException;
}
