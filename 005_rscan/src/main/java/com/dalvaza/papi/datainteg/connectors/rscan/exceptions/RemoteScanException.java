package com.dalvaza.papi.datainteg.connectors.rscan.exceptions;

/** A remote scan servlet could not be reached or refused a request. */
public class RemoteScanException extends Exception {
    private static final long serialVersionUID = 1L;

    public RemoteScanException(String message) {
        super(message);
    }

    public RemoteScanException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is the cause's toString, as Exception(Throwable) builds it.
     */
    public RemoteScanException(Throwable cause) {
        super(cause);
    }
}
