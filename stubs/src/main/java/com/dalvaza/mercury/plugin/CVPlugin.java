/* Stand-in for the host platform's plug-in API (the platform that loads connectors is not available here). */
package com.dalvaza.mercury.plugin;

import java.io.File;

/** Base class of a plug-in: its name and the folder it is installed in. */
public abstract class CVPlugin {
    protected final String name;
    protected final File installDir;

    public CVPlugin(String name, File installDir) {
        this.name = name;
        this.installDir = installDir;
    }

    public String getName() {
        return name;
    }

    public File getInstallDir() {
        return installDir;
    }
}
