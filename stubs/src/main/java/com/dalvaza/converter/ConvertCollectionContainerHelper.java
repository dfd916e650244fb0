/* Stand-in for the platform's container converter (no converter server here: zip files are opened locally). */
package com.dalvaza.converter;

import com.dalvaza.container.CollectionContainer;
import com.dalvaza.container.ContainerInput;
import com.dalvaza.util.TypedException;

import java.io.Closeable;
import java.io.IOException;
import java.util.zip.ZipInputStream;

/** Opens a container: zip files (application/zip) are read with java.util.zip. */
public class ConvertCollectionContainerHelper implements Closeable {
    protected final ContainerInput input;
    protected final String uri;

    public ConvertCollectionContainerHelper(ContainerInput input, String uri, String mime, int timeoutMs)
            throws IOException, TypedException {
        if (!isMimeSupported(mime, null)) {
            throw new TypedException("unsupported container type " + mime + ": " + uri);
        }
        this.input = input;
        this.uri = uri;
    }

    /** The converter address is not used: there is no converter server, zip files are read here. */
    public ConvertCollectionContainerHelper(String convertAddress, ContainerInput input, String uri, String mime,
            int timeoutMs) throws IOException, TypedException {
        this(input, uri, mime, timeoutMs);
    }

    public static boolean isMimeSupported(String mime, String filename) {
        if (mime != null) return mime.equals("application/zip");
        return filename != null && filename.toLowerCase().endsWith(".zip");
    }

    public CollectionContainer getContainer() throws IOException {
        return new CollectionContainer(new ZipInputStream(input.getStream()));
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
