package com.dalvaza.papi.helper;

import com.dalvaza.papi.helper.stream.ContentInputStream;
import com.dalvaza.papi.helper.stream.ContentInputStreamContainer;
import com.dalvaza.papi.helper.stream.ContentStream;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
    public Part(ContentStreamSafe content)
    {
        this(Part.MASTER_PART_NAME, content);
    }

    public Part(String partName, ContentStream content)
    {
        name = partName;
        this.content = content;
    }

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
    public void setName(String name)
    {
        this.name = name;
    }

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
    /** The content as a stream: the part's own one, or its bytes. */
    public ContentStream getContentStream()
    {
        return content != null ? content : getContentStreamSafe();
    }

    /** The content as a stream whose opening reports its errors. */
    public ContentStreamSafe getContentStreamSafe()
    {
        if (content instanceof ContentStreamSafe)
            return (ContentStreamSafe) content;
        final ContentStream source = content;
        final byte[] data = bytes;
        return new ContentStreamSafe() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean canRead()
            {
                return true;
            }

            @Override
            public ContentInputStream getContentInputStream() throws IOException
            {
                InputStream stream = getStream();
                if (stream == null)
                    throw new IOException("cannot open the content of part " + name);
                return new ContentInputStreamContainer(stream, getStreamLength());
            }

            @Override
            public InputStream getStream()
            {
                return source != null ? source.getStream() : new ByteArrayInputStream(data == null ? new byte[0] : data);
            }

            @Override
            public long getStreamLength()
            {
                return source != null ? source.getStreamLength() : (data == null ? 0 : data.length);
            }
        };
    }

    public InputStream getStream()
    {
        return getContentStream().getStream();
    }

    public long getLength()
    {
        return bytes != null ? bytes.length : content.getStreamLength();
    }

    private final static String ENCODING_NAME = "encoding";
    /**
     * Keys in the part directive container; a custom directive using one of these names collides
     * with the typed setters.
     */
    private final static String CERTIFIED_MIME_NAME = "mime";
    private final static String MIME_HINT_NAME = "mimeHint";
    private final static String EXTENSION_NAME = "extension";
    private final static String FILENAME_NAME = "filename";
    private final static String ENCODING_HINT_NAME = "encodingHint";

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
    public String getCertifiedMime()
    {
        return getCertifiedMine();
    }

    public void setFileName(String value)
    {
        directives.setKeyValue(FILENAME_NAME, value);
    }

    public String getFileName()
    {
        return directives.getFirstValue(FILENAME_NAME);
    }

    public void setEncodingHint(String value)
    {
        directives.setKeyValue(ENCODING_HINT_NAME, value);
    }

    public String getEncodingHint()
    {
        return directives.getFirstValue(ENCODING_HINT_NAME);
    }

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
    public KeyValuesContainer<String, String> getDirectiveContainer()
    {
        // Raw type; callers get the live container without generic checks.
        return directives;
    }

    protected String name;
    protected byte[] bytes;
    protected ContentStream content;
}
