package com.dalvaza.papi.helper.utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Called at the start of an element with its attributes and the parse context.
 */
public interface SimpleXMLReaderStartCallback
{
    void call(Attributes att, Object ctx) throws SAXException;
}
