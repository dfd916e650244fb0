/*
 * Declares the factory that turns each enumerated document key into the DocumentOperation a
 * document thread runs, given the key's source adapter and the Push API.
 */
package com.dalvaza.papi.framework.operations.builders.enumerated;

import com.dalvaza.papi.framework.operations.DocumentOperation;
import com.dalvaza.papi.framework.source.adapter.Key;
import com.dalvaza.papi.framework.source.adapter.SourceAdapter;
import com.dalvaza.papi.helper.PushAPI;

/**
 * Builds the operation run on each enumerated document key.
 */
public abstract class EnumerableOperationBuilder<SKey extends Key> {
    public abstract DocumentOperation<SKey> build(SourceAdapter<SKey> sourceAdapterManager, PushAPI pushAPI, SKey key);
}
