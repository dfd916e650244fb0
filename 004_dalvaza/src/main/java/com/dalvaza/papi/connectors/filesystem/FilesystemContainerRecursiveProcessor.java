/*
 * Builds documents during container recursive processing for the filesystem connector. After
 * construction, each document's non-null parts get their metas updated by the source adapter,
 * using the file path converted from the document URI. The connector given to the constructor must
 * be a FilesystemConnector, because the adapter comes from it.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.papi.framework.connectors.GenericContainerMultiThreadedConnector;
import com.dalvaza.papi.framework.operations.container.ContainerRecursiveProcessor;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPIException;

import java.util.List;

import org.apache.log4j.Logger;

public class FilesystemContainerRecursiveProcessor<SKey extends FilesystemKey> extends ContainerRecursiveProcessor<SKey> {

    protected final Logger log;
    protected final FilesystemSourceAdapter<SKey> sourceAdapter;

    public FilesystemContainerRecursiveProcessor(GenericContainerMultiThreadedConnector<SKey> connector) {
        super(connector);

        log = connector.getLogger();
        // The unchecked cast fails for any other connector type. A failure in buildSourceAdapter
        // is rethrown as a RuntimeException, so the processor is never built without an adapter.
        FilesystemConnector<SKey> fsConnector = (FilesystemConnector<SKey>)connector;
        try {
            sourceAdapter = (FilesystemSourceAdapter<SKey>) fsConnector.buildSourceAdapter();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } log.trace("created " + this.getClass().getName());
    }

    /** Get path from document. */
    private static String extractPathFromDocument(Document document) {
        String uri = document.getUri();
        return FilesystemKey.convertUriToPath(uri);
    }

    /** Updates the metas of each part of the document from the document's file path. */
    protected void patchDocument(Document document) throws PushAPIException {
        // A null document, missing part container, null part list or empty part list each leave
        // the document unchanged. Null entries inside the list are skipped and traced.
        if (document == null) return;
        String path = extractPathFromDocument(document);
        PartContainer pc = document.getPartContainer();
        if (pc == null) {
            log.trace("no parts for " + document.getUri());
            return;
        } List<Part> parts = pc.getList();
        if (parts == null) {
            log.trace("null parts for " + document.getUri());
            return;
        } if (parts.size() == 0) {
            log.trace("empty parts for " + document.getUri());
            return;
        }
        for (Part part : parts) {
            if (part != null) {
                log.trace("filesystem connector: validating container part '" + path + "'");
                sourceAdapter.updatePartMetas(part, path);
            } else {
                log.trace("null part for " + document.getUri());
            }
        }
    }

    public Document buildDocument(String uri, String stamp, PartContainer partContainer,
            MetaContainer metaContainer) throws PushAPIException {
        log.trace(this.getClass().getName() + ".buildDocument("
                + uri + ")");
        // Patching runs after construction and before return, so callers only see documents whose
        // part metas are already updated. A PushAPIException from the adapter propagates.
        Document document = new Document(uri, stamp, partContainer, metaContainer);
        patchDocument(document);
        return document;
    }
}
