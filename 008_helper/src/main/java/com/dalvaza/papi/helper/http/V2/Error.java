package com.dalvaza.papi.helper.http.V2;

/**
 * Error returned by the PAPI server.
 *
 */
public class Error
{
    //
    // Member definitions
    //

    public String type;
    /**
     * Error fields are public and filled in directly rather than through accessors.
     */
    public String shortMessage;
    public String message;

}
