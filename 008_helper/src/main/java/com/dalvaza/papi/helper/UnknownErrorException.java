/*
 * PushAPIException declared by both iterators' nextBatch and close, from message or cause.
 */
package com.dalvaza.papi.helper;

public class UnknownErrorException extends PushAPIException
{
    public UnknownErrorException(String message)
    {
        super(message);
    }
    
    public UnknownErrorException(Throwable cause)
    {
        super(cause);
    }
}
