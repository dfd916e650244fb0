package com.dalvaza.papi.framework.connectors.enumerable;

import com.dalvaza.papi.framework.source.adapter.Key;

import java.util.Iterator;

/**
 * Lists the children of a folder key. An iterator that is also Closeable is closed once the
 * folder has been enumerated.
 *
 * @param <SKey> the key type of the source
 */
public abstract class SourceEnumerator<SKey extends Key> {
    /**
     * Returns the children of key. If the iterator is Closeable, it is closed once enumeration
     * ends.
     */
    public abstract Iterator<SKey> enumerates(SKey key) throws Exception;
}
