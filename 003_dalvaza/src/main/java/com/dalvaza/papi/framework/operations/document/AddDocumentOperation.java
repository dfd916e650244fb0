package com.dalvaza.papi.framework.operations.document;

import com.dalvaza.papi.framework.connectors.GenericMultiThreadedConnector;
import com.dalvaza.papi.framework.operations.DocumentOperation;
import com.dalvaza.papi.framework.source.adapter.Key;
import com.dalvaza.papi.helper.Document;

/**
 * Builds the document of the key with the connector's source adapter and pushes it.
 */
public class AddDocumentOperation<SKey extends Key> extends DocumentOperation<SKey> {

    public AddDocumentOperation(SKey key) {
        super(key);
    }

    @Override
    public void execute_code(GenericMultiThreadedConnector<SKey> connector) throws Exception {
        Document document = key.createDocument(connector.sourceAdapterManager.getSourceAdapter(key));
        connector.getCurrentPAPI().addDocument(document);
        connector.getState().incPushed();
    }
}
