/*
 * Pushes one source key either as a plain document or as the items of the container its content
 * holds. The constructor copies the convert address, timeout and index names from the connector's
 * configuration. process builds the key's document through its source adapter, then passes the
 * first part to the inherited recursive process, bounded by the configured limits.
 */
package com.dalvaza.papi.framework.operations.container;

import com.dalvaza.container.ContainerInput;
import com.dalvaza.papi.framework.connectors.GenericContainerMultiThreadedConnector;
import com.dalvaza.papi.framework.connectors.GenericContainerMultiThreadedConnectorConfig;
import com.dalvaza.papi.framework.connectors.container.ConnectorContainerHelper;
import com.dalvaza.papi.framework.connectors.container.ConnectorRootStream;
import com.dalvaza.papi.framework.source.adapter.Key;
import com.dalvaza.papi.framework.source.adapter.SourceAdapter;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PushAPI;

/**
 * Pushes the items of the container of a key, recursively, with the limits of the connector's
 * configuration.
 */
public class ContainerRecursiveProcessor<SKey extends Key> extends ConnectorContainerHelper {
    protected final GenericContainerMultiThreadedConnector<SKey> connector;

    public ContainerRecursiveProcessor(GenericContainerMultiThreadedConnector<SKey> connector) {
        super(connector, connector.getConnectorConfig().getContainerConvertAddress());
        this.connector = connector;
        GenericContainerMultiThreadedConnectorConfig config = connector.getConnectorConfig();
        setTimeoutMs(config.getContainerTimeoutMs());
        setIndexNames(config.getIndexNames());
    }

    /**
     * Opens the content of the key as a container and pushes its items; a key without content is
     * pushed as a plain document.
     */
    public void process(PushAPI papi, SKey key) throws Exception {
        SourceAdapter<SKey> adapter = connector.sourceAdapterManager.getSourceAdapter(key);
        MetaContainer security = adapter.getSecurityMetaContainer(key);
        Document document = new Document(key.getUri(), adapter.getStamp(key), adapter.getPartContainer(key),
                adapter.getNonSecurityMetaContainer(key));
        Part part = getFirstPart(document);
        // With no part there is nothing to open as a container, so the security metas are merged
        // into the document's own metas and the document is pushed as is.
        if (part == null) {
            document.getMetaContainer().addMetas(security);
            papi.addDocument(document);
            return;
        }
        // Here the security metas go to the root stream apart from the document's other metas,
        // unlike the no-part case.
        ConnectorRootStream root = new ConnectorRootStream(new ContainerInput(part.getStream(), part.getLength()),
                document.getUri(), getMime(part), document.getStamp(), document.getMetaContainer().getList(), security);
        GenericContainerMultiThreadedConnectorConfig config = connector.getConnectorConfig();
        // The depth and count limits are set on the root's path before the recursive call, so the
        // call starts with them in place.
        root.path.setMaxContainerDepth(config.getMaxContainerDepth());
        root.path.setMaxContainerDocumentsPerLevel(config.getMaxContainerDocumentsPerLevel());
        root.path.setMaxContainerDocumentsTotal(config.getMaxContainerDocumentsTotal());
        // Calls the inherited overload taking the root stream, not this method again.
        process(papi, root);
    }
}
