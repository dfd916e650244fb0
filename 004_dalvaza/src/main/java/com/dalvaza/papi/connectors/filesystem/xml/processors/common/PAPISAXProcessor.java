package com.dalvaza.papi.connectors.filesystem.xml.processors.common;

/**
 * A processor that reads XML as a flow of SAX events: it is its own SAX handler.
 */
public abstract class PAPISAXProcessor extends PAPIXMLProcessor {
}
