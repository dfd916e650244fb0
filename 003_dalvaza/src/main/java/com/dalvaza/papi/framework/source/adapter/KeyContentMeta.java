package com.dalvaza.papi.framework.source.adapter;

import java.io.File;

/**
 * Where the content of a key comes from: the local file when there is one, and the original file
 * name (used, for instance, to guess the MIME type of the content).
 */
public class KeyContentMeta {
    /**
     * Null when the content has no local file; the filename is set on its own and can be present
     * even then.
     */
    protected File originalFile;
    protected String originalFilename;

    public File getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(File originalFile) {
        this.originalFile = originalFile;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }
}
