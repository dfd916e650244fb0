/*
 * Splits one SAX stream into several PAPI documents by tracking the path of open elements.
 * Whenever that path equals the configured split path, it opens a child document and relays the
 * following events to the wrapped processor's SAX handler. Each child starts from the parent
 * document's metas and parts and gets a chunk URI. When the element closes, the handler's document
 * is ended and the child is pushed through the connector's current PAPI. Every event first checks
 * whether the connector is aborting.
 */
package com.dalvaza.papi.connectors.filesystem.xml.processors;

import com.dalvaza.papi.connectors.filesystem.xml.UniqueIndexGenerator;
import com.dalvaza.papi.connectors.filesystem.xml.XMLFilesystemKey;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.AbortedException;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPISAXProcessor;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPIXMLProcessor;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.SplitProcessor;
import com.dalvaza.papi.framework.connectors.ConnectorStatus;
import com.dalvaza.papi.framework.connectors.GenericMultiThreadedConnector;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPIException;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class splits out pieces of the input into individual documents,
 * then relays them individually to a PAPI XML processor.
 *
 */

public class XPathSplitProcessor extends PAPISAXProcessor implements SplitProcessor {

    /**
     * Qualified names of the currently open elements, outermost first; compared to xpath by
     * element-wise Stack equality.
     */
    private Stack<String> stack;
    /**
     * Segments of the split path; "/root/item" becomes [root, item], and empty segments from
     * leading or doubled slashes are dropped. Segments are matched literally against qualified
     * names, so no XPath axes or predicates are interpreted.
     */
    private Stack<String> xpath;
    private PAPIXMLProcessor processor;
    private DefaultHandler saxHandler;
    /**
     * True while events belong to a chunk and must be forwarded to saxHandler.
     */
    private boolean relayEvents;
    private Locator locator = null;

    public XPathSplitProcessor(PAPIXMLProcessor processor, String xpath) {
        this(processor, xpath, false);
    }

    public XPathSplitProcessor(PAPIXMLProcessor processor, String xpath, boolean verbose) {
        this.processor = processor;
        this.saxHandler = processor.getSAXHandler();

        stack = new Stack<>();
        relayEvents = false;

        this.xpath = new Stack<>();
        String[] splitXpath = xpath.split("/");
        for (String s: splitXpath) {
            if (s.length() > 0) this.xpath.push(s);
        }

        // TODO: verbose
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        if (relayEvents) saxHandler.setDocumentLocator(locator);
        // Stored even when not relaying so it can be handed to the handler when the next chunk
        // starts.
        this.locator = locator;
    }

    private void checkAbortion() throws AbortedException {
        if (this.getConnector().getStatus().equals(ConnectorStatus.ABORTING)) {
            throw new AbortedException();
        }
    }

    @Override
    public void startDocument() throws SAXException {
        // Document start and end belong to the whole file; the handler instead gets one
        // startDocument/endDocument pair per chunk.
        checkAbortion();
        // DO NOT pass to handler
    }

    @Override
    public void endDocument() throws SAXException {
        checkAbortion();
        // DO NOT pass to handler
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        checkAbortion();
        if (relayEvents) saxHandler.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        checkAbortion();
        if (relayEvents) saxHandler.endPrefixMapping(prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        checkAbortion();
        if (relayEvents) saxHandler.startElement(uri, localName, qName, atts);
        // The test runs before qName is pushed, so it compares the parent path: with split path
        // /root/item, <root><item><a/><b/></item></root> opens one chunk for a and another for b.
        if (stack.equals(xpath)) {
            // re-use the parent's document when instanciating children
            try {
                MetaContainer metas = new MetaContainer();
                PartContainer parts = new PartContainer();
                metas.addMetas(papiDocument.getMetaContainer());
                for (Part p : papiDocument.getPartContainer()) {
                    parts.addPart(p);
                }
                // Chunk URIs are generated through the connector, which must therefore also be a
                // UniqueIndexGenerator.
                UniqueIndexGenerator g = UniqueIndexGenerator.class.cast(connector);
                String docUri = XMLFilesystemKey.makeChunkURI(papiDocument.getUri(), g, true);
                Document childDocument = new Document(docUri, papiDocument.getStamp(), parts, metas);
                processor.setPAPIDocument(childDocument);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
            if (locator != null) this.saxHandler.setDocumentLocator(locator);
            saxHandler.startDocument();
            // relayEvents is still false here, so the chunk's own start tag is sent explicitly;
            // its descendants go through the relay above.
            saxHandler.startElement(uri, localName, qName, atts);
            relayEvents = true;
        }
        stack.push(qName);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        checkAbortion();
        // The chunk element's own end tag is still relayed, because relayEvents is cleared only
        // after the path check below.
        if (relayEvents) saxHandler.endElement(uri, localName, qName);
        stack.pop();
        // After the pop, the path equals the split path again only when the element just closed
        // was a chunk root.
        if (stack.equals(xpath)) {
            // DO NOT pass to handler, here, do correct handler shutdown, but hijack the parse events!
            saxHandler.endDocument();
            relayEvents = false;

            // We should push the document here
            try {
                Document childDocument = processor.getPAPIDocument();
                ((GenericMultiThreadedConnector) this.getConnector()).getCurrentPAPI().addDocument(childDocument);
                ((GenericMultiThreadedConnector) this.getConnector()).getState().incPushed();
            } catch (PushAPIException ex) {
                // Wrapping the push failure in SAXException stops the parse.
                throw new SAXException(ex);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        checkAbortion();
        if (relayEvents) saxHandler.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        checkAbortion();
        if (relayEvents) saxHandler.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        checkAbortion();
        if (relayEvents) saxHandler.processingInstruction(target, data);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        checkAbortion();
        if (relayEvents) saxHandler.skippedEntity(name);
    }

    public PAPIXMLProcessor getProcessor() {
        return this.processor;
    }
}
