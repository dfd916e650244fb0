/*
 * Creates one SAX parser factory, with no validation and no namespace processing, so callbacks
 * receive element names as the qualified names written in the document. Every reader made here
 * shares that factory.
 */
package com.dalvaza.papi.helper.utils;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Creates SimpleXMLReaders that share one SAX parser factory.
 */
public class SimpleXMLReaderFactory
{
    protected final SAXParserFactory saxFactory;

    public SimpleXMLReaderFactory() throws ParserConfigurationException, SAXException
    {
        saxFactory = SAXParserFactory.newInstance();
        saxFactory.setNamespaceAware(false);
        saxFactory.setValidating(false);
        // A document that declares a DOCTYPE fails to parse, and no DTD is read; this feature name
        // is a Xerces one, and setFeature throws if the parser does not support it.
        saxFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    }

    public SimpleXMLReader newSimpleXMLReader()
    {
        return new SimpleXMLReader(saxFactory);
    }
}
