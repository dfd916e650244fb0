/*
 * Checked exception with the four standard constructors (none, message, cause, message plus
 * cause), each passing its arguments straight to Exception.
 */
package com.dalvaza.papi.framework.connectors.v20;

public class ConnectorAbortingException extends Exception {

    public ConnectorAbortingException() {
        super();
    }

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
