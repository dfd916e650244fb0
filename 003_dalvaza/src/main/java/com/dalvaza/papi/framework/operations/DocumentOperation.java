package com.dalvaza.papi.framework.operations;

import com.dalvaza.papi.framework.callbacks.SynchronizerCallback;
import com.dalvaza.papi.framework.connectors.GenericMultiThreadedConnector;
import com.dalvaza.papi.framework.source.adapter.Key;

/**
 * The work done on one document key by a document thread of a multithreaded connector.
 *
 * @param <SKey> the key type of the source
 */
public abstract class DocumentOperation<SKey extends Key> {
    protected SKey key;

    public DocumentOperation(SKey key) {
        this.key = key;
    }

    public SKey getKey() {
        return key;
    }

    public abstract void execute_code(GenericMultiThreadedConnector<SKey> connector) throws Exception;

    /**
     * Runs the operation between the begin and the success or error callbacks, then frees the key.
     * baseUri is the URI of the root the key was found under.
     */
    public void execute(GenericMultiThreadedConnector<SKey> connector, String baseUri) throws Exception {
        // The finally frees the key whatever throws, whether a callback or the operation.
        try {
            // If a begin callback throws, execute_code does not run and no error or success
            // callback is called.
            for (SynchronizerCallback<SKey> callback : connector.getSynchronizerCallbacks()) {
                callback.beginDocumentOperationExecution(this, baseUri);
            }
            try {
                execute_code(connector);
            } catch (Exception e) {
                for (SynchronizerCallback<SKey> callback : connector.getSynchronizerCallbacks()) {
                    callback.errorDocumentOperationExecution(this, baseUri, e);
                }
                // The error is rethrown so the caller still sees it. Success callbacks run only
                // after a normal return.
                throw e;
            }
            for (SynchronizerCallback<SKey> callback : connector.getSynchronizerCallbacks()) {
                callback.successDocumentOperationExecution(this, baseUri);
            }
        } finally {
            key.free();
        }
    }
}
