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
 * A PAPISAXProcessor that:
 * <li> is a splitter, i.e. it takes children of the first level of a SAX flow and redirects this
 * flow
 * into another processor.</li>
 * <li>is not verbose, i.e. events are not relayed to the next SAXHandler before the first matching
 * node is encountered.</li>
 *
 */
public class ChildSplitProcessor extends PAPISAXProcessor implements SplitProcessor {
    /** The stack will contain the current depth of the XML tree */
    private Stack<String> stack;

    /** A processor that will get all children of the current element */
    private PAPIXMLProcessor processor;

    /** The sax handler of the processor */
    private DefaultHandler saxHandler;

    /**
     * When an element has been matched, all further events like startElement, characters, etc.. have
     * to be relayed to the next SAXHandler.
     * This variable is set to TRUE when we are still parsing the matching element
     */
    private boolean relayEvents;

    /** Locator */
    private Locator locator;

    /**
     * Constructor
     *
     */
    public ChildSplitProcessor(PAPIXMLProcessor processor, boolean verbose){
        this.processor = processor;
        this.saxHandler = processor.getSAXHandler();
        stack = new Stack<String>();
        relayEvents = false;
    }

    public ChildSplitProcessor(PAPIXMLProcessor processor){
        this(processor, false);
    }

    /**
     * Overriding PAPISAXProcessor::setDocumentLocator()
     * Receive an object for locating the origin of SAX document events.
     */
    @Override
    public void setDocumentLocator (Locator locator)
    {
        if(this.relayEvents)
        {
            saxHandler.setDocumentLocator(locator);
        }
        this.locator = locator;
    }


    /**
     * Helper method that checks if the connector has to abort.
     * @throws AbortedException if connector is in ABORTING state
     */
    private void checkAbortion() throws AbortedException{
        if(super.getConnector().getStatus().equals(ConnectorStatus.ABORTING)){
            throw new AbortedException();
        }
    }

    /**
     * Overriding PAPISAXProcessor::startDocument()
     * Receive notification of the beginning of a document.
     */
    @Override
    public void startDocument() throws SAXException {
        checkAbortion();

    }


    /**
     * Overriding PAPISAXProcessor::endDocument()
     * Receive notification of the end of a document.
     */
    @Override
    public void endDocument() throws SAXException {
        checkAbortion();
    }


    /**
     * Overriding PAPISAXProcessor::startPrefixMapping()
     * Begin the scope of a prefix-URI Namespace mapping.
     */
    @Override
    public void startPrefixMapping (String prefix, String uri)
            throws SAXException
    {
        checkAbortion();
        if(relayEvents) {
            saxHandler.startPrefixMapping(prefix, uri);
        }
    }


    /**
     * Overriding PAPISAXProcessor::endPrefixMapping()
     * End the scope of a prefix-URI mapping.
     */
    @Override
    public void endPrefixMapping (String prefix)
            throws SAXException
    {
        checkAbortion();
        if(relayEvents) {
            saxHandler.endPrefixMapping(prefix);
        }
    }


    /**
     * Overriding PAPISAXProcessor::startElement()
     * Receive notification of the beginning of an element.
     */
    @Override
    public void startElement (String uri, String localName, String qName,
                              Attributes atts)
            throws SAXException
    {
        checkAbortion();
        // The stack holds one local name per open element: size 1 is the root, and size 2 is one
        // of its direct children, each of which becomes its own document.
        stack.push(localName);
        int size = stack.size();

        // For a root with three children, this branch runs three times and three chunk documents
        // are pushed; deeper descendants are only relayed.
        if(size == 2){
            // ok, we are actually parsing the 2level child.
            try {
                MetaContainer metas = new MetaContainer();
                PartContainer parts = new PartContainer();
                // copy metas and parts
                metas.addMetas(papiDocument.getMetaContainer());
                for (Part p : papiDocument.getPartContainer()) {
                    parts.addPart(p);
                }
                // The connector must also implement UniqueIndexGenerator or this cast throws; the
                // true flag makes each chunk URI unique within the file.
                String docUri = XMLFilesystemKey.makeChunkURI(papiDocument.getUri(),UniqueIndexGenerator.class.cast(connector), true);
                Document childDocument = new Document(docUri,papiDocument.getStamp(), parts,metas);
                processor.setPAPIDocument(childDocument);
            } catch (RuntimeException e){
                // If building the chunk fails, the trace is printed, and the processor keeps the
                // document from the previous chunk and carries on.
                e.printStackTrace();
            }
            if( locator != null ) // Locator can be null
            {
                // The locator is handed over before startDocument, so the child handler sees one
                // document per chunk and can report positions in the source file.
                saxHandler.setDocumentLocator(this.locator);
            }
            saxHandler.startDocument();
            relayEvents = true;
        }
        if(relayEvents) {
            saxHandler.startElement(uri, localName, qName, atts);
        }
    }


    /**
     * Overriding PAPISAXProcessor::endElement()
     * Receive notification of the end of an element.
     */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        checkAbortion();
        // Relaying happens before the size check so that the child handler receives the closing
        // tag of the chunk before endDocument.
        if(relayEvents) {
            saxHandler.endElement(uri, localName, qName);
        }
        if(stack.size() == 2){
            // we now have a new complete child parsed, let's handle with it.
            saxHandler.endDocument();
            relayEvents = false;
            try {
                Document childDocument = processor.getPAPIDocument();
                ((GenericMultiThreadedConnector)this.getConnector()).getCurrentPAPI().addDocument(childDocument);
                ((GenericMultiThreadedConnector)this.getConnector()).getState().incPushed();
            } catch(PushAPIException e){
                // A failed push is reported to the caller as a SAXException, which stops the
                // parsing of this file.
                throw new SAXException(e);
            }
        }
        // The pop comes last because the size-2 check above relies on the element still being on
        // the stack.
        stack.pop();
    }


    /**
     * Overriding PAPISAXProcessor::characters()
     * Receive notification of character data.
     */
    @Override
    public void characters (char ch[], int start, int length)
            throws SAXException
    {
        checkAbortion();
        if(relayEvents){
            saxHandler.characters(ch, start, length);
        }
    }


    /**
     * Overriding PAPISAXProcessor::ignorableWhitespace()
     * Receive notification of ignorable whitespace in element content.
     */
    @Override
    public void ignorableWhitespace (char ch[], int start, int length)
            throws SAXException
    {
        checkAbortion();
        if(relayEvents) {
            saxHandler.ignorableWhitespace(ch, start, length);
        }
    }

    /**
     * Overriding PAPISAXProcessor::processingInstruction()
     * Receive notification of a processing instruction.
     */
    @Override
    public void processingInstruction (String target, String data)
            throws SAXException
    {
        checkAbortion();
        if(relayEvents) {
            saxHandler.processingInstruction(target, data);
        }
    }


    /**
     * Overriding PAPISAXProcessor::skippedEntity()
     * Receive notification of a skipped entity.
     */
    @Override
    public void skippedEntity (String name)
            throws SAXException
    {
        checkAbortion();
        if(relayEvents){
            saxHandler.skippedEntity(name);
        }
    }


    public PAPIXMLProcessor getProcessor() {
        return this.processor;
    }
}
