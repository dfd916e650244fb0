package com.dalvaza.papi.helper.utils;

import org.xml.sax.SAXException;

/**
 * Called at the end of an element with the element's text content and the parse context.
 */
public interface SimpleXMLReaderCallback
{
    /**
     * When this is used as the mismatch callback, content is the element name, not its text.
     */
    void call(String content, Object ctx) throws SAXException;
}
