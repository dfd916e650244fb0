package com.dalvaza.papi.framework.connectors;

/**
 * When thrown, this exception indicates that connector operations must be stopped asap.
 * This exception is catched by PAPI that will abort the current scan.
 */
public class ConnectorAbortingException extends com.dalvaza.papi.framework.connectors.v20.ConnectorAbortingException {
    /**
     * Each constructor matches one constructor of the v20 parent and passes its arguments straight
     * through.
     */
    public ConnectorAbortingException() {}

    public ConnectorAbortingException(String message) {
        super(message);
    }

    public ConnectorAbortingException(Throwable cause) {
        super(cause);
    }

    public ConnectorAbortingException(String message, Throwable cause) {
        super(message, cause);
    }
}
