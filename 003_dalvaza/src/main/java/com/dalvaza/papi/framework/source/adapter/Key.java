package com.dalvaza.papi.framework.source.adapter;

import com.dalvaza.papi.helper.Document;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A key names one item of the source: a folder or a document. Its URI is built from the
 * URL-encoded names of the key and of its parents, each segment preceded by '/', so a root key
 * named "/data" has the URI "/%2Fdata" and its child "a.txt" has "/%2Fdata/a.txt".
 */
public class Key {
    protected final String name;
    protected final boolean folder;
    protected Key parent;
    protected KeyContentMeta contentMeta;

    public Key(String name, boolean isFolder) {
        this.name = name;
        this.folder = isFolder;
    }

    public String getName() {
        return name;
    }

    /** The identifier of the key within its parent: its name, not encoded. */
    public String getId() {
        return name;
    }

    public boolean isFolder() {
        return folder;
    }

    public Key getParent() {
        return parent;
    }

    public void setParent(Key parent) {
        this.parent = parent;
    }

    public KeyContentMeta getContentMeta() {
        return contentMeta;
    }

    public void setContentMeta(KeyContentMeta contentMeta) {
        this.contentMeta = contentMeta;
    }

    /** "/" for a root key, else the URI of the parent. */
    public String getParentUri() {
        // A root key answers "/" here, while its own URI is "/" followed by its encoded name.
        return parent != null ? parent.getUri() : "/";
    }

    public String getUri() {
        // This walks every parent on each call, so the cost grows with the depth of the key.
        String prefix = parent != null ? parent.getUri() : "";
        try {
            // URLEncoder turns '/' into %2F and a space into '+', so a name holding '/' stays one
            // segment: "/data" gives "%2Fdata".
            return prefix + '/' + URLEncoder.encode(name, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch does not run.
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the document of this key with the given adapter; keys whose document is built
     * another way override this.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Document createDocument(SourceAdapter sourceAdapter) throws Exception {
        return sourceAdapter.getDocument(this);
    }

    /** Releases what the key holds once it has been processed. */
    public void free() {
        // Only the content meta is dropped. The name, the folder flag and the parent stay, so
        // getUri still works after free.
        contentMeta = null;
    }

    @Override
    public String toString() {
        return getUri();
    }
}
