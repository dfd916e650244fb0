/* Stand-in for the platform's container library (archives read item by item). */
package com.dalvaza.container;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The items of a zip container, read in order from its stream. The data of an item is read when
 * the iterator reaches it and handed over by fetchElement.
 */
public class CollectionContainer implements Iterable<ContainerItem> {
    protected final ZipInputStream zip;
    protected final Map<ContainerItem, byte[]> pending = new IdentityHashMap<ContainerItem, byte[]>();

    public CollectionContainer(ZipInputStream zip) {
        this.zip = zip;
    }

    /** Container-level properties (name, value, name, value...); zip files have none. */
    public String[] getProps() {
        return null;
    }

    /** Sets the data of an item the iterator returned. */
    public void fetchElement(ContainerItem item) {
        byte[] data = pending.remove(item);
        if (data == null) {
            if (item.data != null) return;
            throw new NoSuchElementException("no data for " + item.filename);
        }
        item.data = data;
    }

    @Override
    public Iterator<ContainerItem> iterator() {
        return new Iterator<ContainerItem>() {
            ZipEntry next = advance();

            private ZipEntry advance() {
                try {
                    return zip.getNextEntry();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public ContainerItem next() {
                if (next == null) throw new NoSuchElementException();
                ZipEntry entry = next;
                ContainerItem item = new ContainerItem();
                item.filename = entry.getName();
                item.identifier = entry.getName();
                item.separator = '/';
                item.mime = com.dalvaza.mimedetect.MIMETools.getFilenameMime(entry.getName());
                item.date = entry.getTime() != -1 ? new java.util.Date(entry.getTime()) : null;
                if (!entry.isDirectory()) {
                    try {
                        byte[] data = zip.readAllBytes();
                        item.flags = 1;
                        item.size = data.length;
                        pending.clear();
                        pending.put(item, data);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                next = advance();
                return item;
            }
        };
    }
}
