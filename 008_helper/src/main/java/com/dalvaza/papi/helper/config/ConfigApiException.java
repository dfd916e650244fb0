/*
 * Checked exception for config lookups, built from a message or wrapping a cause.
 */
package com.dalvaza.papi.helper.config;

public class ConfigApiException extends Exception
{
    public ConfigApiException(String error)
    {
        super(error);
    }

    public ConfigApiException(Throwable e)
    {
        super(e);
    }
}
