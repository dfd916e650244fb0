package com.dalvaza.papi.helper;

/**
 * An exception raised if the same part name is used more than once in a document.
 */
public class MultiplePartException extends PushAPIException
{
    /**
     * Raised when one part name is used twice in a document; the containers shown never check for
     * this.
     */
    public MultiplePartException(String message)
    {
        super(message);
    }

}
