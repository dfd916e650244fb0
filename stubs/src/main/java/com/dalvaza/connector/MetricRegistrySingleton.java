/* Stand-in for the host platform's connector metrics registry. */
package com.dalvaza.connector;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Counters shared by the connectors of this process, saved as "name=value" lines. */
public final class MetricRegistrySingleton {
    private static final Map<String, Long> metrics = new TreeMap<String, Long>();

    private MetricRegistrySingleton() {
    }

    public static synchronized void increment(String name, long by) {
        metrics.merge(name, by, Long::sum);
    }

    /** Writes the counters to file; nothing is written where the file's folder does not exist. */
    public static synchronized void saveMetrics(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, Long> e : metrics.entrySet()) {
            lines.add(e.getKey() + "=" + e.getValue());
        }
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    public static synchronized void clearMetrics() {
        metrics.clear();
    }
}
