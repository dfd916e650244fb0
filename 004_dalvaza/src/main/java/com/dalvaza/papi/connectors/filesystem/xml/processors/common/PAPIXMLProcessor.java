package com.dalvaza.papi.connectors.filesystem.xml.processors.common;

import com.dalvaza.papi.connectors.filesystem.FileInterface;
import com.dalvaza.papi.connectors.filesystem.xml.config.CustomParameter;
import com.dalvaza.papi.framework.connectors.GenericMultiThreadedConnector;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.stream.ContentInputStream;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A step of the XML connector's processor chain: it reads an XML document (a file, a stream or a
 * DOM) and fills the PushAPI document it is given with metas and parts. Whatever the input, the
 * XML reaches the processor as the SAX events of {@link #getSAXHandler()}.
 */
public abstract class PAPIXMLProcessor extends DefaultHandler {
    /** The PushAPI document being filled. */
    protected Document papiDocument;
    protected GenericMultiThreadedConnector<?> connector;
    protected CustomParameter[] customParameters;

    public void setPAPIDocument(Document papiDocument) {
        this.papiDocument = papiDocument;
    }

    public Document getPAPIDocument() {
        return papiDocument;
    }

    public void setConnector(GenericMultiThreadedConnector<?> connector) {
        this.connector = connector;
    }

    public GenericMultiThreadedConnector<?> getConnector() {
        return connector;
    }

    /** The parameters of a custom processor's config. */
    public void setCustomParameters(CustomParameter[] customParameters) {
        this.customParameters = customParameters;
    }

    public CustomParameter[] getCustomParameters() {
        return customParameters;
    }

    /** The handler that receives the XML as SAX events: the processor itself. */
    public DefaultHandler getSAXHandler() {
        // The DOM processor overrides this to hand back a DOM builder instead of the processor.
        return this;
    }

    /** Parses the XML (namespace aware) into the SAX handler. */
    public void process(InputSource input) throws ConfigurationException, DataException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace aware, so handlers receive the namespace URI and local name of each
            // element.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(input, getSAXHandler());
        } catch (ParserConfigurationException e) {
            throw new ConfigurationException("Cannot instanciate XML parser", e);
        } catch (DataException e) {
            throw e;
        } catch (SAXException e) {
            // A ConfigurationException thrown inside a callback arrives wrapped and is raised
            // again as itself.
            if (e.getException() instanceof ConfigurationException) {
                throw (ConfigurationException) e.getException();
            }
            throw new DataException("Cannot parse XML: " + e.getMessage(), e);
        } catch (IOException e) {
            // A read failure counts as a data error, so only this document fails.
            throw new DataException("Cannot read XML", e);
        }
    }

    public void process(InputSource input, Document papiDocument) throws ConfigurationException, DataException {
        setPAPIDocument(papiDocument);
        process(input);
    }

    /** Reads the file's content. */
    public void process(FileInterface file) throws ConfigurationException, DataException {
        ContentInputStream content;
        try {
            // Failing to open the content is a data error for this file only.
            content = file.getContents().getContentInputStream();
        } catch (Exception e) {
            throw new DataException("Cannot read " + file.getAbsolutePath(), e);
        }
        try {
            InputSource input = new InputSource(content.getStreamReference());
            // The system ID lets the parser resolve relative references against the file and name
            // it in errors.
            input.setSystemId(file.getAbsolutePath());
            process(input);
        } finally {
            // A failure to close is ignored so it does not replace the outcome of the parse.
            try {
                content.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void process(FileInterface file, Document papiDocument) throws ConfigurationException, DataException {
        setPAPIDocument(papiDocument);
        process(file);
    }

    /** Reads a DOM document, replayed as SAX events. */
    public void process(org.w3c.dom.Document domDocument, Document papiDocument) throws ConfigurationException, DataException {
        setPAPIDocument(papiDocument);
        try {
            // The identity transformer replays the DOM as SAX events into the handler.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(domDocument), new SAXResult(getSAXHandler()));
        } catch (TransformerException e) {
            // Handler errors come back inside the TransformerException. A DataException sits one
            // level down; a ConfigurationException sits two levels down, inside the SAXException
            // that carried it out of the handler.
            Throwable cause = e.getException() instanceof SAXException ? ((SAXException) e.getException()).getException() : null;
            if (e.getException() instanceof DataException) {
                throw (DataException) e.getException();
            } else if (cause instanceof ConfigurationException) {
                throw (ConfigurationException) cause;
            }
            throw new DataException("Cannot read XML document", e);
        }
    }
}
