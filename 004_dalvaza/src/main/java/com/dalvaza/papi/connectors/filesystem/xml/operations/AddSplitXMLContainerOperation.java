package com.dalvaza.papi.connectors.filesystem.xml.operations;

import com.dalvaza.papi.connectors.filesystem.xml.XMLConnector;
import com.dalvaza.papi.connectors.filesystem.xml.XMLConnectorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.XMLFilesystemKey;
import com.dalvaza.papi.connectors.filesystem.xml.XMLFilesystemSourceAdapter;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.AbortedException;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPIXMLProcessor;
import com.dalvaza.papi.framework.connectors.GenericMultiThreadedConnector;
import com.dalvaza.papi.framework.operations.container.ContainerRecursiveProcessor;
import com.dalvaza.papi.framework.operations.container.ContainersCommon;
import com.dalvaza.papi.framework.operations.document.AddDocumentOperation;
import com.dalvaza.papi.framework.source.adapter.SourceAdapter;
import com.dalvaza.papi.helper.Document;

/**
 * Operation that handles the push of a document from a container when the split option is set to true
 */
public class AddSplitXMLContainerOperation extends AddDocumentOperation<XMLFilesystemKey> {
    /** XMLFileSystemSourceAdapter used to retrieve a filesystem document */
    public XMLFilesystemSourceAdapter sourceAdapter;

    /**
     * Constructor of an add operation using the given sourceAdapter
     * @param sourceAdapter the source adapter used to get the document
     * @param key the key of the document
     */
    public AddSplitXMLContainerOperation(XMLFilesystemSourceAdapter sourceAdapter, XMLFilesystemKey key) {
        super(key);
        this.sourceAdapter = sourceAdapter;
    }
    /**
     * Same cast rule as the other add operation: the adapter must be an XMLFilesystemSourceAdapter
     * or this constructor throws ClassCastException.
     */
    public AddSplitXMLContainerOperation(SourceAdapter<XMLFilesystemKey> sourceAdapter, XMLFilesystemKey key) {
        this((XMLFilesystemSourceAdapter)sourceAdapter, key);
    }
    @Override
    public void execute_code(GenericMultiThreadedConnector<XMLFilesystemKey> genericConnector) throws Exception {
        XMLConnector connector = XMLConnector.class.cast(genericConnector);
        XMLConnectorConfig cfg = XMLConnectorConfig.class.cast(connector.getConnectorConfig());
        // Containers are handed to the recursive processor only when enabled in the configuration;
        // otherwise the file goes through the split processor like any XML file.
        if( ContainersCommon.isContainer(key) && cfg.getEnableContainers())
        {
            // deal with container document
            // as parent
            ContainerRecursiveProcessor<XMLFilesystemKey> processor = connector.buildContainerRecursiveProcessor();
            processor.process(connector.getCurrentPAPI(), key);
        }
        else{
            // A fresh entry-point processor is built per file, so its state is never shared
            // between files processed on other threads.
            PAPIXMLProcessor splitProcessor = connector.getProcessorBuilder().buildEntryPointProcessor();
            // The filesystem document acts as a template: the split processor copies its metas,
            // parts and stamp into each chunk, and nothing is pushed for the file itself here.
            Document papiDocument = this.sourceAdapter.getFilesystemDocument(this.key);

            // Processing document
            splitProcessor.setPAPIDocument(papiDocument);
            // AbortedException is thrown if the connector is aborting
            try {
                // An abort ends the split quietly, so chunks already pushed stay pushed and the
                // rest of the file is skipped without an error being reported.
                splitProcessor.process(key.getFile());
            }
            catch(AbortedException e){
                // Do nothing
            }
        }
    }
}
