/*
 * Adds container handling to the multithreaded connector. When enableContainers is on, each add
 * operation built here checks, as it runs, whether its key is a container; if it is, the key goes
 * with the current Push API to a new ContainerRecursiveProcessor instead of being added as one
 * document. Fetch and security-token lookups are routed through such a processor for every URI.
 * The processor reaches the plain connector through the ContainerConnectorTarget methods, which
 * call the parent's fetch, security lookup and scan directly so they do not loop back into the
 * processor.
 */
package com.dalvaza.papi.framework.connectors;

import com.dalvaza.papi.framework.connectors.container.ConnectorContainerHelper;
import com.dalvaza.papi.framework.operations.DocumentOperation;
import com.dalvaza.papi.framework.operations.builders.enumerated.EnumerableOperationBuilder;
import com.dalvaza.papi.framework.operations.container.ContainerRecursiveProcessor;
import com.dalvaza.papi.framework.operations.container.ContainersCommon;
import com.dalvaza.papi.framework.operations.document.AddDocumentOperation;
import com.dalvaza.papi.framework.source.adapter.Key;
import com.dalvaza.papi.framework.source.adapter.SourceAdapter;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A multithreaded connector that, when containers are enabled, pushes the items of the
 * containers (archives) it finds one by one through a {@link ContainerRecursiveProcessor}, and
 * fetches such items back from their container.
 *
 * @param <SKey> the key type of the source
 */
public abstract class GenericContainerMultiThreadedConnector<SKey extends Key> extends GenericMultiThreadedConnector<SKey>
        implements ConnectorContainerHelper.ContainerConnectorTarget {

    public GenericContainerMultiThreadedConnector(GenericContainerMultiThreadedConnectorConfig config) throws Exception {
        super(config);
    }

    /**
     * Returns a new processor bound to this connector on each call; fetches, token lookups and
     * each container add all build their own.
     */
    public ContainerRecursiveProcessor<SKey> buildContainerRecursiveProcessor() {
        return new ContainerRecursiveProcessor<SKey>(this);
    }

    @Override
    protected EnumerableOperationBuilder<SKey> buildAddDocumentOperationBuilderForUpdate() {
        // First scans use this builder too, because the parent's first-scan builder returns this
        // one unless a subclass overrides it.
        return new EnumerableOperationBuilder<SKey>() {
            @Override
            public DocumentOperation<SKey> build(SourceAdapter<SKey> sourceAdapter, PushAPI pushAPI, SKey key) {
                return new AddDocumentOperation<SKey>(key) {
                    @Override
                    public void execute_code(GenericMultiThreadedConnector<SKey> connector) throws Exception {
                        // Checked when the operation runs on a document thread; a container key is
                        // expanded with getCurrentPAPI, and any other key goes to the normal add.
                        if (getConnectorConfig().getEnableContainers() && ContainersCommon.isContainer(key)) {
                            buildContainerRecursiveProcessor().process(getCurrentPAPI(), key);
                        } else {
                            super.execute_code(connector);
                        }
                    }
                };
            }
        };
    }

    /** The metas the container processing adds, with their types. */
    public static Map<String, String> getConnectorMetas(ConnectorInfoRequest infoRequest) throws Exception {
        // Declares seven metas, each typed string, in a map with no defined order.
        Map<String, String> metas = new HashMap<String, String>();
        metas.put("item_identifier", "string");
        metas.put("item_mime", "string");
        metas.put("item_charset", "string");
        metas.put("file_mime", "string");
        metas.put("file_charset", "string");
        metas.put("parent_url", "string");
        metas.put("path", "string");
        return metas;
    }

    /** Container items are fetched from their container, other URIs by the connector. */
    @Override
    public Document fetch(String uri, String[] userSecTokens, boolean checkSecurity) throws Exception {
        return buildContainerRecursiveProcessor().fetch(uri, userSecTokens, checkSecurity);
    }

    /** Container items have the security of their root container. */
    @Override
    public MetaContainer getDocumentSecurityTokens(String uri) throws IOException {
        return buildContainerRecursiveProcessor().getDocumentSecurityTokens(uri);
    }

    // ----- ContainerConnectorTarget

    @Override
    public Document fetchInternal(String uri, String[] securityTokens, boolean securityCheck) throws Exception {
        // Calls super.fetch rather than this.fetch, because the overridden fetch would route the
        // request back into the processor.
        return super.fetch(uri, securityTokens, securityCheck);
    }

    @Override
    public MetaContainer getDocumentSecurityTokensInternal(String uri) throws IOException {
        return super.getDocumentSecurityTokens(uri);
    }

    @Override
    public void scanInternal(ConnectorContainerHelper.ContainerPushAPI papi, String scanMode, Object scanModeConfig) throws Exception {
        // Runs the parent's scan with the Push API the processor passes in, on this connector's
        // pools and scan state.
        super.scan(papi, scanMode, scanModeConfig);
    }

    @Override
    public Document buildDocument(String uri, String stamp, PartContainer partContainer, MetaContainer metaContainer) {
        return new Document(uri, stamp, partContainer, metaContainer);
    }
}
