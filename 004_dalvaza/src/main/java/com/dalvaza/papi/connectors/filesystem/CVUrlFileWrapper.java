/*
 * Exposes a URL-style root path as a filesystem tree by resolving it to a local read-only File and
 * handing file operations to FileWrapper. The Factory accepts a root only when canHandle succeeds,
 * and builds the wrapper from the connector and root settings. Each child is built by appending
 * '/name' to the URL and resolving again. Enumeration re-wraps the parent's results the same way,
 * so the whole tree keeps URL paths rather than local ones.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.papi.enovia.commons.protocols.URLPathResolver;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * A generic implementation for URL's supported by the CVUrl library.
 */
@CVComponentConfigClass(configClass=CVUrlFileWrapperConfig.class)
public class CVUrlFileWrapper extends FileWrapper {

    private static Logger logger = Logger.getLogger("connectors.filesystem");

    /**
     * Factory for CVUrl paths
     */
    public static class Factory implements FileInterfaceFactory2 {

        public boolean canHandle(FilesystemRootPathConfig rootConf) {
            String rootPath = rootConf.getRootKey();
            return CVUrlFileWrapper.canHandle(rootPath);
        }

        public FileInterface build(FilesystemConnectorConfig config,
                FilesystemRootPathConfig rootConf) throws IOException, IllegalArgumentException {
	    String rootPath = rootConf.getRootKey();
	    return new CVUrlFileWrapper(rootPath, config.getKeepLocalSecurityMetas(), rootConf.getUseNativeReaders(), rootConf.getUseDirectIO());
        }

        public FileInterface build(FilesystemRootPathConfig rootConf) throws IOException, IllegalArgumentException{
            throw new IllegalArgumentException("not implemented");
        }
    }

    /**
     * Replaces each child yielded by FileWrapper's enumeration with getChild(name), so callers get
     * a CVUrlFileWrapper that carries the URL path instead of the resolved local file.
     */
    protected class FilesIteratorWrapper implements Iterator<FileInterface> {
        protected final Iterator<FileInterface> files;

        public FilesIteratorWrapper(final Iterator<FileInterface> files) {
            this.files = files;
        }

        public boolean hasNext() {
            return files.hasNext();
        }

        public FileInterface next() {
            FileInterface next = files.next();
            return CVUrlFileWrapper.this.getChild(next.getName());
        }

        public void remove() {
            this.files.remove();
        }
    }

    protected final String url;
    protected final String prefix = this.getAbsolutePath();

    public CVUrlFileWrapper(final String url, final boolean keepLocalSecurityMetas,
            final boolean useNativeReaders, final boolean useDirectIo)
    throws FileNotFoundException {
        // The resolved File goes to FileWrapper, while url is kept so that getAbsolutePath and
        // getChild work in URL terms.
        super(resolve(url), keepLocalSecurityMetas, useNativeReaders, useDirectIo);
        this.url = url;
        CVUrlFileWrapper.logger.trace(this.getClass().getName() + "(" + url + ")" + this.prefix);
    }

    public static File resolve(String path)
    throws FileNotFoundException {
        return URLPathResolver.resolvePathRO(path);
    }

    /**
     * Requires ':/' in the path, declines a path that already exists as a local file, and accepts
     * only if URLPathResolver can resolve it. For example, an existing local 'C:/data' returns
     * false even though it contains ':/'.
     */
    public static boolean canHandle(String path) {
        if(path.indexOf(":/") == -1) {
            return false;
        }
        if(new File(path).exists()) {
            return false;
        }
        try {
            resolve(path);
        } catch(FileNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    public String getAbsolutePath() {
        return this.url;
    }

    @Override
    public Iterator<FileInterface> enumerateFiles(FileInterfaceFilter filter) throws IOException {
        return new FilesIteratorWrapper(super.enumerateFiles(filter));
    }

    @Override
    public FileInterface getChild(String name) {
        CVUrlFileWrapper.logger.trace(this.getClass().getName() + ".getChild(" + name + ")");
        try {
            // A parent URL 'x:/root' with child 'a' gives 'x:/root/a'. The checked
            // FileNotFoundException is wrapped because getChild cannot declare it.
            return new CVUrlFileWrapper(url + "/" + name, this.keepLocalSecurityMetas, this.useNativeReaders, this.useDirectIo);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
