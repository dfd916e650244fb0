package com.dalvaza.papi.helper;

import java.util.List;

/**
 * Definition of a document part.
 */
public class Part
{
    /**
     * Name that marks a part as the master part.
     */
    public final static String MASTER_PART_NAME = "master";
    //< Name use for the master part
    
    /**
     * Constructor for a part.
     * @param bytes
     */
    public Part(byte[] bytes)
    {
        // With no name given, the part becomes the master part.
        this(Part.MASTER_PART_NAME, bytes);
    }
    
    /**
     * Constructor for a part.
     * @param partName
     * @param bytes
     */
    public Part(String partName, byte[] bytes)
    {
        name = partName;
        this.bytes = bytes;
    }
    
    /**
     * @return true if the part is a master part, else false
     */
    public boolean isMaster()
    {
        // Null-safe: a part without a name is never master.
        return name != null && name.equals(MASTER_PART_NAME);
    }
    
    /**
     * Force the part as master.
     */
    public void setAsMaster()
    {
        name = MASTER_PART_NAME;
    }
    
    /**
     * Get the name of the part.
     * null is returned if the part name is not set. 
     * @return the name of the part.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the bytes of the part
     * @return Binary data of the part
     */
    public byte[] getBytes()
    {
        return bytes;
    }

    //Directives
    private final static String ENCODING_NAME = "encoding";
    /**
     * Keys in the part directive container; a custom directive using one of these names collides
     * with the typed setters.
     */
    private final static String CERTIFIED_MIME_NAME = "mime";
    private final static String MIME_HINT_NAME = "mimeHint";
    private final static String EXTENSION_NAME = "extension";

    /**
     * Container for the part directives.
     */
    protected KeyValuesContainer<String, String> directives = new KeyValuesContainer<String, String>();
    /**
     * Set the mime hint for the part.
     * @param value
     */
    public void setMimeHint(String value)
    {
        // Each typed setter replaces earlier values, and each getter returns only the first value,
        // or null.
        directives.setKeyValue(MIME_HINT_NAME, value);
    }

    /**
     * Get the mime hint of the part.
     * @return
     */
    public String getMimeHint()
    {
        return directives.getFirstValue(MIME_HINT_NAME);
    }

    /**
     * Set the certified mime of the part.
     * @param value
     */
    public void setCertifiedMime(String value)
    {
        directives.setKeyValue(CERTIFIED_MIME_NAME, value);
    }

    /**
     * Get the certified mime of the part.
     * @return
     */
    public String getCertifiedMine()
    {
        // Reads the value set by setCertifiedMime.
        return directives.getFirstValue(CERTIFIED_MIME_NAME);
    }

    /**
     * Set the encoding of the text of the part (like "ISO-8859-1", "UTF-8"...)
     * @param value
     */
    public void setEncoding(String value)
    {
        directives.setKeyValue(ENCODING_NAME, value);
    }

    /**
     * Get the encoding of the part.
     * @return
     */
    public String getEncoding()
    {
        return directives.getFirstValue(ENCODING_NAME);
    }

    /**
     * Set the extension of the part.
     * @param value
     */
    public void setExtension(String value)
    {
        directives.setKeyValue(EXTENSION_NAME, value);
    }

    /**
     * Get the extension of the part.
     * @return the extension
     */
    public String getExtension()
    {
        return directives.getFirstValue(EXTENSION_NAME);
    }
    
    /**
     * Add a directive.
     * @param key a custom directive name
     * @param value the corresponding value
     */
    public void addCustomDirective(String key, String value)
    {
        // Appends, so a key can hold several values.
        directives.addKeyValue(key, value);
    }

    //directive end
    
    /**
     * Add the values for a custom directive to the part.
     * @param key a custom directive name
     * @param values the corresponding values
     */
    public void addCustomDirectives(String key, List<String> values)
    {
        directives.addKeyValues(key, values);
    }

    /**
     * @return the container. This is an internal use method
     */
    public KeyValuesContainer getDirectiveContainer()
    {
        // Raw type; callers get the live container without generic checks.
        return directives;
    }

    protected String name;
    protected byte[] bytes;
}
