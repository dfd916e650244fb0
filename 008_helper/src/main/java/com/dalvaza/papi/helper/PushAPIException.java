package com.dalvaza.papi.helper;

/**
 * Base class for all the exceptions
 */
public class PushAPIException extends Exception
{
    /**
     * Constructor
     */
    public PushAPIException(String message)
    {
        // Base of every API exception, so one catch handles all failures.
        super(message);
    }
    
    /**
     * Constructor
     */
    public PushAPIException(Throwable cause)
    {
        // Keeps the cause so callers can inspect the underlying error.
        super(cause);
    }

    /**
     * Constructor
     */
    public PushAPIException(String message, Throwable e)
    {
        super(message, e);
    }

}
