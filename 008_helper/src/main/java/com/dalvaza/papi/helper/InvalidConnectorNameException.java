/*
 * A PushAPIException built from a message, an exception or both. Each constructor hands its
 * arguments straight to the matching superclass constructor.
 */
package com.dalvaza.papi.helper;

public class InvalidConnectorNameException extends PushAPIException
{
    public InvalidConnectorNameException(String  message)
    {
        super(message);
    }
    
    public InvalidConnectorNameException(Exception e)
    {
        super(e);
    }

    public InvalidConnectorNameException(String message, Throwable e)
    {
        super(message, e);
    }
}
