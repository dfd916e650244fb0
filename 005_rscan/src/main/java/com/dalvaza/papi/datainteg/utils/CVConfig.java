package com.dalvaza.papi.datainteg.utils;

import com.dalvaza.bee.ConfigurationReader;
import com.dalvaza.mercury.mami.connect.v10.Connector;
import com.dalvaza.mercury.mami.connect.v10.ConnectorList;

/**
 * Watches the platform's connector configuration (Connectors.xml): hasChanged tells whether it
 * differs from what it was at the previous call (or at construction for the first call).
 */
public class CVConfig {
    /**
     * The baseline is read at construction, so the first hasChanged compares against that moment.
     */
    private String seen = fingerprint();

    public synchronized boolean hasChanged() {
        String now = fingerprint();
        // An unreadable configuration counts as a change only when the previous read succeeded.
        // Two failed reads in a row count as unchanged.
        boolean changed = now == null ? seen != null : !now.equals(seen);
        seen = now;
        return changed;
    }

    /** The connectors and their configurations as text; null when the configuration cannot be read. */
    private static String fingerprint() {
        try {
            StringBuilder sb = new StringBuilder();
            for (Connector c : ((ConnectorList) ConfigurationReader.getMasterFileContent("Connectors.xml")).connector) {
                sb.append(c.name).append(':').append(c.getConfig()).append('\n');
            }
            return sb.toString();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
