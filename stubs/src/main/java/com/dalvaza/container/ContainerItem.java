/* Stand-in for the host platform's document converter: one entry of a container (archive). */
package com.dalvaza.container;

import java.util.Date;

/** One entry of a container, as the converter lists it; data is filled by CollectionContainer.fetchElement. */
public class ContainerItem {
    /** Unique name of the entry within its container (the archive entry name). */
    public String identifier;
    /** Name of the entry, its path segments joined by separator. */
    public String filename;
    public char separator = '/';
    public String mime;
    public String charset;
    /** Bit 1: the entry is a document (not a directory). */
    public int flags;
    /** Size in bytes, 0 when unknown until the data is fetched. */
    public long size;
    public byte[] data;
    /** Extra properties, keys and values alternating. */
    public String[] props;
    /** Last modification time in ms, -1 when unknown. */
    public long time = -1;

    public Date getDate() {
        return time >= 0 ? new Date(time) : null;
    }
}
