/* Stand-in for the host platform's document converter service: opens zip archives locally; the converter address and timeout are ignored. */
package com.dalvaza.converter;

import com.dalvaza.container.CollectionContainer;
import com.dalvaza.container.ContainerInput;
import com.dalvaza.container.ContainerItem;
import com.dalvaza.mimedetect.MIMETools;
import com.dalvaza.util.TypedException;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Opens a container (a zip archive) and lists its entries. The archive is read in one pass with
 * java.util.zip, so no converter service is needed.
 */
public class ConvertCollectionContainerHelper implements Closeable {
    protected static final Set<String> ZIP_MIMES = new HashSet<String>(Arrays.asList(
            "application/zip", "application/x-zip", "application/x-zip-compressed"));

    protected final ContainerInput input;
    protected final String uri;
    protected ZipCollectionContainer container;

    public ConvertCollectionContainerHelper(ContainerInput input, String uri, String mime, int timeoutMs)
            throws IOException, TypedException {
        if (!isMimeSupported(mime, uri)) {
            throw new TypedException("not a supported container (mime=" + mime + "): " + uri);
        }
        this.input = input;
        this.uri = uri;
    }

    /** The converter address names the platform's converter service; this stand-in converts locally. */
    public ConvertCollectionContainerHelper(String convertAddress, ContainerInput input, String uri, String mime,
            int timeoutMs) throws IOException, TypedException {
        this(input, uri, mime, timeoutMs);
    }

    /** True when the MIME type, or when it is missing or generic the file name, is a zip archive's. */
    public static boolean isMimeSupported(String mime, String filename) {
        String bare = mime != null ? mime.split(";")[0].trim().toLowerCase(Locale.ROOT) : null;
        if (bare != null && !bare.equals("application/octet-stream")) {
            return ZIP_MIMES.contains(bare);
        }
        return ZIP_MIMES.contains(MIMETools.getFilenameMime(filename));
    }

    public CollectionContainer getContainer() throws IOException {
        if (container == null) {
            container = new ZipCollectionContainer(new ZipInputStream(input.getStream()));
        }
        return container;
    }

    @Override
    public void close() throws IOException {
        try {
            if (container != null) {
                container.zip.close();
            }
        } finally {
            input.close();
        }
    }

    /** The entries of a zip archive; directories are listed without the item flag. */
    protected static class ZipCollectionContainer implements CollectionContainer {
        protected final ZipInputStream zip;
        protected ContainerItem current;
        protected boolean listed;

        protected ZipCollectionContainer(ZipInputStream zip) {
            this.zip = zip;
        }

        @Override
        public Iterator<ContainerItem> iterator() {
            if (listed) {
                throw new IllegalStateException("a container is listed only once");
            }
            listed = true;
            return new Iterator<ContainerItem>() {
                private ContainerItem next;
                private boolean done;

                @Override
                public boolean hasNext() {
                    if (next == null && !done) {
                        current = null;
                        try {
                            ZipEntry entry = zip.getNextEntry();
                            if (entry == null) {
                                done = true;
                            } else {
                                next = toItem(entry);
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                    return next != null;
                }

                @Override
                public ContainerItem next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    current = next;
                    next = null;
                    return current;
                }
            };
        }

        protected static ContainerItem toItem(ZipEntry entry) {
            ContainerItem item = new ContainerItem();
            String name = entry.getName();
            item.identifier = name;
            item.filename = entry.isDirectory() && name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
            item.separator = '/';
            item.flags = entry.isDirectory() ? 0 : 1;
            item.mime = entry.isDirectory() ? null : MIMETools.getFilenameMime(name);
            item.size = Math.max(0, entry.getSize());
            item.time = entry.getTime();
            return item;
        }

        @Override
        public void fetchElement(ContainerItem item) throws IOException {
            if (item != current) {
                throw new NoSuchElementException("not the current entry: " + item.filename);
            }
            if (item.data == null) {
                item.data = zip.readAllBytes();
                item.size = item.data.length;
            }
        }

        @Override
        public String[] getProps() {
            return null;
        }
    }
}
