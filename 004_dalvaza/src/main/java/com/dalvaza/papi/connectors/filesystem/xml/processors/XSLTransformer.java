/*
 * Applies an XSLT stylesheet with Saxon to a DOM document and feeds the output to registered
 * processors. Processors must be registered before process is called. Each SAX processor gets its
 * own transformation streamed straight into it; then one more transformation builds a new DOM tree
 * that every DOM processor reads in turn. All of them write into the same PAPI document this
 * transformer holds.
 */
package com.dalvaza.papi.connectors.filesystem.xml.processors;

import com.dalvaza.papi.connectors.filesystem.xml.processors.common.ConfigurationException;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.DataException;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPIDOMProcessor;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPISAXProcessor;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPIXMLProcessor;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.DOMDestination;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SAXDestination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;

import org.w3c.dom.Document;

/**
 * Transform an input XML source with the xslt library.
 */
public class XSLTransformer extends PAPIDOMProcessor {

    private Processor xsltProc;
    private XsltCompiler xsltComp;
    private String stylesheet;

    /**
     * Receivers of streamed output, run in insertion order and before any DOM processor.
     */
    private ArrayList<PAPISAXProcessor> saxProcessors;
    private ArrayList<PAPIDOMProcessor> domProcessors;

    public XSLTransformer(String stylesheet) {
        this(stylesheet, false);
    }

    public XSLTransformer(String stylesheet, boolean verbose) {
        this.stylesheet = stylesheet;
        // One Saxon processor and compiler per instance; the stylesheet itself is compiled on each
        // process call.
        this.xsltProc = new Processor(true);
        this.xsltComp = xsltProc.newXsltCompiler();
        saxProcessors = new ArrayList<>();
        domProcessors = new ArrayList<>();
    }

    public void addDOMProcessor(PAPIDOMProcessor proc) {
        domProcessors.add(proc);
    }

    public void addSAXProcessor(PAPISAXProcessor proc) {
        saxProcessors.add(proc);
    }

    /**
     * Dispatches on runtime type; a processor that is neither SAX nor DOM throws
     * IllegalArgumentException.
     */
    public void addXMLProcessor(PAPIXMLProcessor proc) {
        if (proc instanceof PAPISAXProcessor) {
            addSAXProcessor((PAPISAXProcessor) proc);
        } else if (proc instanceof PAPIDOMProcessor) {
            addDOMProcessor((PAPIDOMProcessor) proc);
        } else {
            throw new IllegalArgumentException("unknown processor class " + proc.getClass());
        }
    }

    @Override
    public void process(Document domDocument) throws ConfigurationException, DataException {
        XsltExecutable exp;
        try {
            // The stylesheet is read from a file path; a compile failure is a
            // ConfigurationException, kept apart from the DataException raised for problems with
            // the input document.
            exp = xsltComp.compile(new StreamSource(new File(this.stylesheet)));
        } catch (SaxonApiException ex1) {
            throw new ConfigurationException("Cannot compile stylesheet " + this.stylesheet, ex1);
        }
        // One transformer with one source serves every destination below.
        XsltTransformer trans = exp.load();

        try {
            trans.setSource(new DOMSource(domDocument));
        } catch (RuntimeException ex1) {
            throw new DataException("Cannot assign document to XSL transformer", ex1);
        }

        // First, the SAX processors
        for (PAPISAXProcessor proc: saxProcessors) {
            // The SAX processor receives this transformer's PAPI document, so its metas land in
            // the shared document.
            proc.setPAPIDocument(getPAPIDocument());
            Destination out = new SAXDestination(proc);
            trans.setDestination(out);
            try {
                // Each SAX processor costs a full transformation: with two SAX processors the
                // stylesheet runs three times in all, counting the DOM pass.
                trans.transform();
            } catch (SaxonApiException ex) {
                throw new DataException("Cannot apply XSL transformation", ex);
            }
        }

        // Now, the DOM processors
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new ConfigurationException("Cannot instanciate XML document builder", ex);
        }

        // An empty document is the target the DOM pass fills in.
        Document outDoc = builder.newDocument();
        Destination out = new DOMDestination(outDoc);
        trans.setDestination(out);
        try {
            trans.transform();
        } catch (SaxonApiException ex1) {
            throw new DataException("Cannot apply XSL transformation", ex1);
        }

        for (PAPIDOMProcessor proc: domProcessors) {
            try {
                // Runtime failures in a DOM processor are rethrown as DataException with the cause
                // kept.
                proc.process(outDoc, getPAPIDocument());
            } catch (RuntimeException ex) {
                throw new DataException("Cannot process transformed document", ex);
            }
        }


    }

    /**
     * @return the saxProcessors
     */
    public ArrayList<PAPISAXProcessor> getSaxProcessors() {
        // Returns the live list, so processors added through it are run by process.
        return saxProcessors;
    }

    /**
     * @return the domProcessors
     */
    public ArrayList<PAPIDOMProcessor> getDomProcessors() {
        return domProcessors;
    }
}
