package com.dalvaza.papi.connectors.filesystem.xml.operations;

import com.dalvaza.papi.connectors.filesystem.xml.XMLFilesystemKey;
import com.dalvaza.papi.framework.operations.DocumentOperation;
import com.dalvaza.papi.framework.operations.builders.enumerated.EnumerableOperationBuilder;
import com.dalvaza.papi.framework.source.adapter.SourceAdapter;
import com.dalvaza.papi.helper.PushAPI;

/**
 * Operation factory that remaps enumerated keys to classes which have the right configuration
 * to handle the key (depending on whether it should be split or not )
 */
public class XMLBasicOperationBuilder extends EnumerableOperationBuilder<XMLFilesystemKey> {
    /** True if document should be split */
    final protected boolean shouldSplit;

    /**
     * Create an instance that build operations based on the provided parameters
     * @param shouldSplit True if document should be split, otherwise it not
     */
    public XMLBasicOperationBuilder(boolean shouldSplit) {
        this.shouldSplit = shouldSplit;
    }

    @Override
    public DocumentOperation<XMLFilesystemKey> build(SourceAdapter<XMLFilesystemKey> sourceAdapterManager,
                                                     final PushAPI pushAPI,
                                                     XMLFilesystemKey key) {
        // The split mode is fixed when the builder is created, so every key it enumerates gets the
        // same kind of operation.
        if (this.shouldSplit)
            return new AddSplitXMLContainerOperation(sourceAdapterManager,key);
        else
            return new AddNoSplitXMLContainerOperation(sourceAdapterManager,key);
    }
}
