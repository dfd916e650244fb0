package com.dalvaza.papi.enovia.commons.item;

import java.io.InputStream;

/**
 * Data structure to hold and process the content of a Binary Object
 * 
 * @see BinaryManager
 */
public interface BinaryContainer{
    
    /**
     * Key that identifies this content's binary object.
     */
    public BinaryRef getRef();
    
    /**
     * Loads the whole content into memory; use getInputStream for large content.
     */
    public byte[] getBytes() throws Exception;
    
    public InputStream getInputStream() throws Exception;
    
    /**
     * Length of the content in bytes.
     */
    public long getSize();
}
