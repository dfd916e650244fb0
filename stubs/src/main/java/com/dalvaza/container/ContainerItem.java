/* Stand-in for the platform's container library (archives read item by item). */
package com.dalvaza.container;

import java.util.Date;

/** One item of a container; bit 1 of flags marks a real item (not a directory entry). */
public class ContainerItem {
    public int flags;
    public String identifier;
    public String filename;
    public char separator = '/';
    public String mime;
    public String charset;
    public long size;
    public byte[] data;
    public String[] props;
    public Date date;

    public Date getDate() {
        return date;
    }
}
