package com.dalvaza.papi.framework.operations.document;

import com.dalvaza.papi.framework.connectors.GenericMultiThreadedConnector;
import com.dalvaza.papi.framework.operations.DocumentOperation;
import com.dalvaza.papi.framework.source.adapter.Key;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.IOException;

/**
 * Builds the document of the key with the connector's source adapter and pushes it. A document
 * whose content can not be opened is not pushed: opening it reports the source's error.
 */
public class AddDocumentOperation<SKey extends Key> extends DocumentOperation<SKey> {

    public AddDocumentOperation(SKey key) {
        super(key);
    }

    @Override
    public void execute_code(GenericMultiThreadedConnector<SKey> connector) throws Exception {
        Document document = key.createDocument(connector.sourceAdapterManager.getSourceAdapter(key));
        // Every part is checked before the push, and one unreadable part stops the whole document.
        for (Part part : document.getPartContainer()) {
            ContentStreamSafe content = part.getContentStreamSafe();
            content.getStreamLength(); // a file's stream answers canRead once it knows the length
            if (!content.canRead()) {
                // The stream is closed before throwing, so an unreadable part leaves no stream
                // open. The document is then neither pushed nor counted.
                content.getContentInputStream().close();
                throw new IOException("can not read the content of " + document.getUri());
            }
        }
        connector.getCurrentPAPI().addDocument(document);
        // This counts only after addDocument returned, so a failed push is never counted.
        connector.getState().incPushed();
    }
}
