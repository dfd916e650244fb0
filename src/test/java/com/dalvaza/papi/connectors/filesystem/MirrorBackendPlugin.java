/*
 * Lets a root key of the form mirror:PATH be scanned as the local folder PATH through the generic
 * file-interface wrapper, and counts each build so tests can tell that this plug-in was chosen.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.mercury.component.CVComponent;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/** A file backend plug-in for "mirror:PATH" roots: the local folder PATH through the generic wrapper. */
public class MirrorBackendPlugin implements FileInterfaceFactory2, CVComponent {
    /**
     * Shared by all instances and incremented once per two-argument build.
     */
    static final AtomicInteger built = new AtomicInteger();

    public boolean canHandle(FilesystemRootPathConfig rootConf) {
        return rootConf.getRootKey().startsWith("mirror:");
    }

    public FileInterface build(FilesystemConnectorConfig config, FilesystemRootPathConfig rootConf) throws IOException {
        built.incrementAndGet();
        File folder = new File(rootConf.getRootKey().substring("mirror:".length()));
        return new FileInterfaceGenericWrapper(new FileWrapper(folder, false, false, false));
    }

    public FileInterface build(FilesystemRootPathConfig rootConf) {
        // Only the two-argument build is supported; this form always throws.
        throw new IllegalArgumentException("not implemented");
    }
}
