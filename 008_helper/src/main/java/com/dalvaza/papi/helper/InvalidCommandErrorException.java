/*
 * Message-only PushAPIException; PushAPIFactory catches it from ping to fall back to V2.
 */
package com.dalvaza.papi.helper;

public class InvalidCommandErrorException extends PushAPIException
{
    public InvalidCommandErrorException(String message)
    {
        super(message);
    }
}
