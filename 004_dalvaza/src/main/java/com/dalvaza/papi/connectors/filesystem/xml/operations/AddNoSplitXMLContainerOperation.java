package com.dalvaza.papi.connectors.filesystem.xml.operations;

import com.dalvaza.papi.connectors.filesystem.xml.XMLConnector;
import com.dalvaza.papi.connectors.filesystem.xml.XMLConnectorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.XMLFilesystemKey;
import com.dalvaza.papi.connectors.filesystem.xml.XMLFilesystemSourceAdapter;
import com.dalvaza.papi.framework.connectors.GenericMultiThreadedConnector;
import com.dalvaza.papi.framework.operations.container.ContainerRecursiveProcessor;
import com.dalvaza.papi.framework.operations.container.ContainersCommon;
import com.dalvaza.papi.framework.operations.document.AddDocumentOperation;
import com.dalvaza.papi.framework.source.adapter.SourceAdapter;
import com.dalvaza.papi.helper.Document;

/**
 * Operation that handles the push of a document from a container when the split option is set to false
 */
public class AddNoSplitXMLContainerOperation extends AddDocumentOperation<XMLFilesystemKey> {
    /** XMLFileSystemSourceAdapter used to retrieve a filesystem document */
    public XMLFilesystemSourceAdapter sourceAdapter;

    /**
     * Constructor of an add operation using the given sourceAdapter
     * @param sourceAdapter the source adapter used to get the document
     * @param key the key of the document
     */
    public AddNoSplitXMLContainerOperation(XMLFilesystemSourceAdapter sourceAdapter, XMLFilesystemKey key) {
        super(key);
        this.sourceAdapter = sourceAdapter;
    }
    /**
     * The cast fails with ClassCastException when the adapter is not an
     * XMLFilesystemSourceAdapter, so the builder must only pair this operation with that adapter.
     */
    public AddNoSplitXMLContainerOperation(SourceAdapter<XMLFilesystemKey> sourceAdapter, XMLFilesystemKey key) {
        this((XMLFilesystemSourceAdapter)sourceAdapter, key);
    }
    @Override
    public void execute_code(GenericMultiThreadedConnector<XMLFilesystemKey> genericConnector) throws Exception {
        // Both casts assume the connector running this operation is an XMLConnector with an
        // XMLConnectorConfig; any other connector raises ClassCastException here.
        XMLConnector connector = XMLConnector.class.cast(genericConnector);
        XMLConnectorConfig cfg = XMLConnectorConfig.class.cast(connector.getConnectorConfig());

        // A container key is only expanded when containers are enabled; with the flag off, the
        // container file is pushed whole as one regular document.
        if (ContainersCommon.isContainer(super.key) && cfg.getEnableContainers()) // Handle container (if container flag is set)
        {
            ContainerRecursiveProcessor<XMLFilesystemKey> processor = connector.buildContainerRecursiveProcessor();
            processor.process(connector.getCurrentPAPI(), key);
        }
        else {
            // Not a container, regular push
            Document papiDocument = sourceAdapter.getDocument(super.key);

            /* Update the document's URI to a chunk URI before pushing it.
             **/
            papiDocument.setUri(XMLFilesystemKey.makeChunkURI(papiDocument.getUri(), connector, false));
            // The chunk URI must be set before addDocument, since the pushed URI is fixed at that
            // point; the pushed counter is only raised after addDocument returns without throwing.
            connector.getCurrentPAPI().addDocument(papiDocument);
            connector.getState().incPushed();
        }
    }
}
