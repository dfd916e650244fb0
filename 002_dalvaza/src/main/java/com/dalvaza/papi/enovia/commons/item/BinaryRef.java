package com.dalvaza.papi.enovia.commons.item;

/**
 * Interface to identify a Binary Object
 * 
 * @see BinaryManager
 * @see BinaryContainer
 */
public interface BinaryRef {
    
    /**
     * File name, MIME type and logical name describe the content; getRefKey identifies it.
     */
    public String getFileName();
    
    public String getMimeType();
    
    public String getName();
    
    /**
     * True when this binary is the master content of its item.
     */
    public boolean isMaster();
    
    public String getRefKey();
}
