/*
 * Builds a DOM from SAX events with a JAXP identity TransformerHandler and hands the finished tree
 * to the abstract process(Document). getSAXHandler makes a new DOMBuilder on each call, so the
 * tree being built lives in that handler, not in the processor. Within one handler, startDocument
 * replaces the builder and result, so several documents can arrive in turn. A
 * ConfigurationException crosses the SAX boundary wrapped in a SAXException, which
 * PAPIXMLProcessor.process unwraps again.
 */
package com.dalvaza.papi.connectors.filesystem.xml.processors.common;

import com.dalvaza.papi.helper.Document;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A processor that reads whole DOM documents. Given SAX events (a file, a stream, or the pieces a
 * split processor hands on), it builds the DOM of each SAX document and processes it at the
 * document's end.
 */
public abstract class PAPIDOMProcessor extends PAPIXMLProcessor {

    /** Processes one DOM document into the current PushAPI document. */
    public abstract void process(org.w3c.dom.Document domDocument) throws DataException, ConfigurationException;

    /**
     * Takes the DOM directly instead of replaying it as SAX events the way the parent does, so the
     * tree is not rebuilt.
     */
    @Override
    public void process(org.w3c.dom.Document domDocument, Document papiDocument) throws ConfigurationException, DataException {
        // Must come first: subclasses fill papiDocument while processing.
        setPAPIDocument(papiDocument);
        process(domDocument);
    }

    @Override
    public DefaultHandler getSAXHandler() {
        // A new handler per call, so two parses never share a builder or a result.
        return new DOMBuilder();
    }

    /** Builds the DOM of each SAX document and processes it; a configuration error goes out wrapped in a SAXException. */
    protected class DOMBuilder extends DefaultHandler {
        protected TransformerHandler builder;
        protected DOMResult result;
        protected Locator locator;

        @Override
        public void setDocumentLocator(Locator locator) {
            // The parser gives the locator before startDocument, so it is kept here and handed to
            // each new builder.
            this.locator = locator;
        }

        @Override
        public void startDocument() throws SAXException {
            try {
                // A TransformerHandler made without a stylesheet is an identity transform, so the
                // tree copies the events exactly; the cast needs a factory that supports SAX.
                builder = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
            } catch (TransformerConfigurationException e) {
                // Wrapped because SAX callbacks may throw only SAXException; the caller unwraps it
                // back into a ConfigurationException.
                throw new SAXException(new ConfigurationException("Cannot instanciate XML document builder", e));
            }
            result = new DOMResult();
            // The result must be set before the first event reaches the builder.
            builder.setResult(result);
            // Null when the parser gives no locator, as when a DOM is replayed through a
            // transformer.
            if (locator != null) {
                builder.setDocumentLocator(locator);
            }
            builder.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            // Ends the tree first; only then does the result hold a complete Document node.
            builder.endDocument();
            try {
                // A DOMResult given no node receives a new Document node from the identity
                // transform. A DataException from process passes through unchanged, being a
                // SAXException.
                process((org.w3c.dom.Document) result.getNode());
            } catch (ConfigurationException e) {
                throw new SAXException(e);
            }
        }

        /**
         * This and each callback below forwards its event unchanged to the builder, so the tree
         * follows the input's order.
         */
        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            builder.startPrefixMapping(prefix, uri);
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            builder.endPrefixMapping(prefix);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            builder.startElement(uri, localName, qName, attributes);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            builder.endElement(uri, localName, qName);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            builder.characters(ch, start, length);
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            builder.ignorableWhitespace(ch, start, length);
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            builder.processingInstruction(target, data);
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
            builder.skippedEntity(name);
        }
    }
}
