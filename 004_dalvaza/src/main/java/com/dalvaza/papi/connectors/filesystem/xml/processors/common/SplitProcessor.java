package com.dalvaza.papi.connectors.filesystem.xml.processors.common;

/**
 * A processor that splits its input into several documents, which it pushes itself through the
 * processor it hands each piece to.
 */
public interface SplitProcessor {
    /**
     * The processor each piece of the split input is handed to and pushed through.
     */
    PAPIXMLProcessor getProcessor();
}
