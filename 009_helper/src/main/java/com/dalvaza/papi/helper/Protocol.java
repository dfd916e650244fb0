package com.dalvaza.papi.helper;

/**
 * Transport protocol of a Push API endpoint; toString gives the URL scheme prefix.
 */
public enum Protocol
{
    HTTP("http://"),
    HTTPS("https://");

    private final String prefix;

    Protocol(String prefix)
    {
        this.prefix = prefix;
    }

    @Override
    public String toString()
    {
        // The prefix is placed directly before the host when URLs are built.
        return prefix;
    }
}
