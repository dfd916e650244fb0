package com.dalvaza.papi.connectors.filesystem.xml.processors.common;

/**
 * Raised by a processor when the connector is aborting: processing of the current file stops.
 */
public class AbortedException extends DataException {
    private static final long serialVersionUID = 1L;

    /**
     * Extends DataException, so any handler of DataException also catches an abort.
     */
    public AbortedException() {
        super("processing aborted");
    }
}
