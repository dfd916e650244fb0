package com.dalvaza.papi.framework.operations.folder;

import com.dalvaza.papi.framework.connectors.GenericMultiThreadedConnector;
import com.dalvaza.papi.framework.operations.FolderOperation;
import com.dalvaza.papi.framework.source.adapter.Key;

/**
 * Enumerates the children of a folder key: documents go to the document threads, sub-folders to
 * the folder threads, and what disappeared from the folder is deleted when the scan cleans up.
 */
public class EnumeratesFolderOperation<SKey extends Key> extends FolderOperation<SKey> {

    public EnumeratesFolderOperation(SKey key, String baseUri) {
        super(key, baseUri);
    }

    @Override
    public void execute_code(GenericMultiThreadedConnector<SKey> connector) throws Exception {
        // The connector enumerates the folder. The begin, success and error callbacks around this
        // call come from FolderOperation.execute.
        connector.enumerateFolder(this);
    }
}
