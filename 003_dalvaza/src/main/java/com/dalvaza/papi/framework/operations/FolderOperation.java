package com.dalvaza.papi.framework.operations;

import com.dalvaza.papi.framework.callbacks.SynchronizerCallback;
import com.dalvaza.papi.framework.connectors.GenericMultiThreadedConnector;
import com.dalvaza.papi.framework.source.adapter.Key;

/**
 * The work done on one folder key by a folder thread of a multithreaded connector.
 *
 * @param <SKey> the key type of the source
 */
public abstract class FolderOperation<SKey extends Key> {
    protected SKey key;
    /** The URI of the root the folder was found under. */
    protected final String baseUri;

    public FolderOperation(SKey key, String baseUri) {
        this.key = key;
        this.baseUri = baseUri;
    }

    public SKey getKey() {
        return key;
    }

    public String getBaseUri() {
        return baseUri;
    }

    public abstract void execute_code(GenericMultiThreadedConnector<SKey> connector) throws Exception;

    /** Runs the operation between the begin and the success or error callbacks. */
    public void execute(GenericMultiThreadedConnector<SKey> connector) throws Exception {
        // If a begin callback throws, execute_code does not run and no later callback is called.
        // Unlike a document operation, the key is not freed here.
        for (SynchronizerCallback<SKey> callback : connector.getSynchronizerCallbacks()) {
            callback.beginFolderOperationExecution(this, baseUri);
        }
        try {
            execute_code(connector);
        } catch (Exception e) {
            for (SynchronizerCallback<SKey> callback : connector.getSynchronizerCallbacks()) {
                callback.errorFolderOperationExecution(this, baseUri, e);
            }
            // The error is rethrown after the error callbacks. Success callbacks run only when
            // execute_code returned normally.
            throw e;
        }
        for (SynchronizerCallback<SKey> callback : connector.getSynchronizerCallbacks()) {
            callback.successFolderOperationExecution(this, baseUri);
        }
    }
}
