package com.dalvaza.papi.connectors.filesystem.xml.processors.common;

/**
 * A processor is set up wrongly (stylesheet that does not compile, missing XML tooling): no piece
 * of data can be processed.
 */
public class ConfigurationException extends Exception {
    /**
     * Not a SAXException: from SAX callbacks it travels wrapped in one, and PAPIXMLProcessor
     * unwraps it.
     */
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
