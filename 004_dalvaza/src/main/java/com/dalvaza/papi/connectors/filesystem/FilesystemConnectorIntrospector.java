/*
 * Answers a connectivity check for the filesystem connector and throws for any other query type.
 * It validates the config first, then builds a file interface for each root path. It records an
 * error for each root that is missing, unreadable, unlistable, or neither a file nor a directory.
 * The answer is OK only when roots exist and none of them produced an error.
 */
package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.mercury.component.CVComponentIntrospector;
import com.dalvaza.mercury.component.IntrospectionQuery;
import com.dalvaza.mercury.component.config.CVComponentConfig;
import com.dalvaza.papi.framework.connectors.introspection.CheckConnectivity;

import java.io.File;
import java.io.FileFilter;

public class FilesystemConnectorIntrospector implements CVComponentIntrospector {
    
    static protected class NullFilter implements FileFilter {
        public boolean accept(File pathname) {
            return false;
        }
    }

    public Object execute(CVComponentConfig componentConfig, IntrospectionQuery query) throws Exception {
        if (query instanceof CheckConnectivity) {
            FilesystemConnectorConfig config = (FilesystemConnectorConfig) componentConfig;
            // A ConfigurationException propagates out of execute rather than being reported in the
            // answer.
            config.checkConfig(false);

            CheckConnectivity.Answer ret = new CheckConnectivity.Answer();
            ret.setOk(true);

            // The cast holds because getRootPaths returns the FilesystemRootPathConfig array
            // itself.
            FilesystemRootPathConfig root[] = (FilesystemRootPathConfig[]) config.getRootPaths();
            if (root == null || root.length == 0) {
                ret.setOk(false);
                ret.addError("No root path specified");
                return ret;
            }

            // Errors accumulate across all roots instead of stopping at the first, so one answer
            // lists every bad root.
            for (FilesystemRootPathConfig conf : root) {
                FileInterface file = config.createFileFromRootPath(conf);
                if (!file.exists()) {
                    ret.addError("root path does not exist: " + file.getAbsolutePath());
                } else if (file.isFile()) {
                    if (!file.canRead()) {
                        ret.addError("root path file is not readable: " + file.getAbsolutePath());
                    }
                } else if (file.isDirectory()) {
                    // Only a null listing counts as failure; an empty directory passes.
                    if (file.enumerateFiles() == null) {
                        ret.addError("root path directory can not be listed: " + file.getAbsolutePath());
                    }
                } else {
                    ret.addError("root path can not be accessed (or is neither a file nor a directory): " + file.getAbsolutePath());
                }
            }

            // Any recorded error turns the earlier OK into a failure.
            if (ret.errors.length > 0)
                ret.setOk(false);

            return ret;
        } else {
            throw new Exception("Unknown query type");
        }
    }
}
