package com.dalvaza.papi.connectors.filesystem.xml.processors.common;

import org.xml.sax.SAXException;

/**
 * The data a processor reads can not be processed (malformed XML, failed transformation); only
 * the current document fails. A SAX exception, so SAX processors can raise it while parsing.
 */
public class DataException extends SAXException {
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }

    /**
     * The cause must be an Exception, not a Throwable, because that is what SAXException's
     * constructor takes.
     */
    public DataException(String message, Exception cause) {
        super(message, cause);
    }
}
