package com.dalvaza.papi.enovia.commons.utils.io;

import java.io.InputStream;

import org.apache.commons.io.input.ProxyInputStream;

/**
 * An input stream that carries a length declared by its creator.
 */
public class SizedInputStream extends ProxyInputStream {

    
    private final long size;
    
    public SizedInputStream(InputStream in, long size) {
        super(in);
        // The size is stored as given and never checked against the bytes actually read.
        this.size = size;
    }

    /**
     * Gets the length (in bytes) of this input stream.
     * 
     * @return The length (in bytes) of the wrapped input stream
     */
    public long getSize() {
        return size;
    }

}
