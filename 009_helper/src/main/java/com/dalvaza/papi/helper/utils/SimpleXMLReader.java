/*
 * Runs a SAX parse over a stream and sends each element, by its qualified name, to callbacks
 * registered beforehand: a start callback gets the attributes when the element opens, and an end
 * callback gets the text gathered since the last element boundary. The handler reads the callback
 * maps during the parse, so callbacks must be registered before parse is called. The context
 * passed to parse reaches every callback unchanged, and callbacks share their state through it.
 */
package com.dalvaza.papi.helper.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML stream by element names: the callback registered for an element is called at its
 * end with its text, the start callback at its start with its attributes. An element that has
 * neither goes to the mismatch callback, with its name, when one is set; otherwise it is skipped.
 */
public class SimpleXMLReader
{
    protected final SAXParserFactory saxFactory;
    protected final Map<String, SimpleXMLReaderCallback> endCallbacks = new HashMap<String, SimpleXMLReaderCallback>();
    protected final Map<String, SimpleXMLReaderStartCallback> startCallbacks = new HashMap<String, SimpleXMLReaderStartCallback>();
    /**
     * Optional; while it is null, unregistered elements are skipped without notice.
     */
    protected SimpleXMLReaderCallback misMatchCallback;

    /**
     * Package-private, so readers are made by the factory and use its shared parser factory.
     */
    SimpleXMLReader(SAXParserFactory saxFactory)
    {
        this.saxFactory = saxFactory;
    }

    public void register(String element, SimpleXMLReaderCallback callback)
    {
        endCallbacks.put(element, callback);
    }

    public void registerStart(String element, SimpleXMLReaderStartCallback callback)
    {
        startCallbacks.put(element, callback);
    }

    public void setMisMatchCallBack(SimpleXMLReaderCallback callback)
    {
        misMatchCallback = callback;
    }

    /**
     * Each call builds a new SAX parser and a new handler with its own text buffer, so one reader
     * can be used for several parses in turn.
     */
    public void parse(InputStream in, final Object ctx) throws IOException, SAXException, ParserConfigurationException
    {
        saxFactory.newSAXParser().parse(in, new DefaultHandler() {
            private final StringBuilder text = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
            {
                // Clearing at every start means an end callback sees only the text after the
                // element's last child. For <a>x<b>y</b>z</a>, b's callback gets "y" and a's
                // callback gets "z"; the "x" is lost.
                text.setLength(0);
                SimpleXMLReaderStartCallback start = startCallbacks.get(qName);
                // A start callback takes precedence. An element that has only an end callback is
                // not a mismatch, and the mismatch callback receives the element name where a
                // callback would normally receive content.
                if (start != null)
                    start.call(attributes, ctx);
                else if (!endCallbacks.containsKey(qName))
                    misMatch(qName, ctx);
            }

            @Override
            public void characters(char[] ch, int start, int length)
            {
                text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException
            {
                SimpleXMLReaderCallback end = endCallbacks.get(qName);
                if (end != null)
                    end.call(text.toString(), ctx);
                // Clearing again keeps text that follows a closed child out of the next sibling's
                // content.
                text.setLength(0);
            }
        });
    }

    protected void misMatch(String element, Object ctx) throws SAXException
    {
        if (misMatchCallback != null)
            misMatchCallback.call(element, ctx);
    }
}
