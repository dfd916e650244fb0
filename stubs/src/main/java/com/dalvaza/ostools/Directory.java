/* Stand-in for the platform's OS tools library (directory reader), read here with java.nio. */
package com.dalvaza.ostools;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

/** Reads the entry names of a directory one by one. */
public class Directory implements Iterator<String> {
    private DirectoryStream<Path> stream;
    private final Iterator<Path> it;

    public Directory(File dir) throws IOException {
        this.stream = Files.newDirectoryStream(dir.toPath());
        this.it = stream.iterator();
    }

    @Override
    public boolean hasNext() {
        return stream != null && it.hasNext();
    }

    @Override
    public String next() {
        return it.next().getFileName().toString();
    }

    public void close() {
        try {
            if (stream != null) stream.close();
        } catch (IOException ignored) {
        }
        stream = null;
    }
}
