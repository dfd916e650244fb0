/*
 * A PushAPIException built from a message, any Throwable cause, or both, each passed unchanged to
 * the superclass.
 */
package com.dalvaza.papi.helper;

public class ServerUnavailableException extends PushAPIException
{
    public ServerUnavailableException(String  message)
    {
        super(message);
    }
    
    public ServerUnavailableException(Throwable e)
    {
        super(e);
    }

    public ServerUnavailableException(String message, Throwable e)
    {
        super(message, e);
    }
}
