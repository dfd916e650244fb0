/*
 * Turns a container's entry into a push document by running each of its parts through the
 * connector's XML entry-point processor, falling back to the parent filesystem build when there is
 * no current push target, no processor or no part. The parent class drives the recursion and calls
 * buildDocument for each entry it finds.
 */
package com.dalvaza.papi.connectors.filesystem.xml.operations;

import com.dalvaza.papi.connectors.filesystem.FilesystemContainerRecursiveProcessor;
import com.dalvaza.papi.connectors.filesystem.xml.XMLConnector;
import com.dalvaza.papi.connectors.filesystem.xml.XMLFilesystemKey;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.ConfigurationException;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.DataException;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPIXMLProcessor;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPIException;
import com.google.common.base.Strings;

import java.util.Iterator;

import org.xml.sax.InputSource;

/**
 * Generic container processing class
 *
 */
public class XMLContainerRecursiveProcessor extends
        FilesystemContainerRecursiveProcessor<XMLFilesystemKey> {
    public XMLContainerRecursiveProcessor(XMLConnector connector) {
        super(connector);
    }

    /**
     * Build the papi document that corresponds to the document provided.
     *
     * @param uri Uri of the document
     * @param stamp Stamp of the document
     * @param partContainer Parts of the document
     * @param metaContainer Metas of the document
     * @throws PushAPIException
     */
    @Override
    public Document buildDocument(String uri, String stamp,
                                     PartContainer partContainer, MetaContainer metaContainer)
            throws PushAPIException {
        final XMLConnector cntr = XMLConnector.class.cast(connector);

        // Built before the push-target check, so a processor is created even when the first
        // fallback is taken.
        PAPIXMLProcessor processor = cntr.getProcessorBuilder().buildEntryPointProcessor();
        // Check if there is a PAPI to push into
        if (connector.getCurrentPAPI() == null) {
            connector.getLogger().debug(
                    "No PAPI to create document into, return the XML document unprocessed.");
            return super.buildDocument(uri,
                    stamp,
                    partContainer,
                    metaContainer);
        }

        // Check if the processor was built successfully
        if(processor == null){
            connector.getLogger().error(
                    ("an error occured when building the XML Processor. Only filesystem metas will be pushed"));
            return super.buildDocument(uri,
                    stamp,
                    partContainer,
                    metaContainer);
        }

        Document currentDocument = null;
        Iterator<Part> iter = partContainer.iterator();
        // A fresh Document is created on each pass and overwrites currentDocument, so with several
        // parts the returned document is the one built for the last part, e.g. parts A and B yield
        // a document holding only B.
        while(iter.hasNext()) {

            try {
                // Get container's attachment
                Part part = iter.next();
                InputSource inputSrc = new InputSource();
                inputSrc.setByteStream(part.getStream());
                // The part's declared encoding wins; the hint is used only when no encoding is
                // set, and with neither the parser detects the charset itself.
                if (!Strings.isNullOrEmpty(part.getEncoding())) {
                    inputSrc.setEncoding(part.getEncoding());
                } else {
                    if(!Strings.isNullOrEmpty(part.getEncodingHint()))
                    {
                        inputSrc.setEncoding(part.getEncodingHint());
                    }
                }

                // Starts from an empty part list but is handed the caller's metaContainer, so
                // metas added by the processor go into that container.
                currentDocument = new Document(uri, stamp,
                        new PartContainer(), metaContainer);
                patchDocument(currentDocument);

                // The part is attached only after processing succeeds, so the document carries the
                // extracted metas plus the raw part.
                processor.process(inputSrc, currentDocument);
                currentDocument.addPart(part);
            } catch (ConfigurationException ce) {
                // A configuration failure means no part can be processed, so it aborts the whole
                // entry rather than skipping this part.
                throw new PushAPIException(
                        "Invalid state, cannot process any piece of data", ce);
            } catch (DataException de) {
                throw new PushAPIException("Failed to process container document " + uri,
                        de);
            }
        }
        // Still null only when the container had no parts, since every other path either assigns
        // it or throws.
        if(currentDocument == null){
            connector.getLogger().error(
                    ("No data has been provided. Only filesystem metas will be pushed"));
            currentDocument = super.buildDocument(uri, stamp, partContainer, metaContainer);
        }
        return currentDocument;
    }
}
