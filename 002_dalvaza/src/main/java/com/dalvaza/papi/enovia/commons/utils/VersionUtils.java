/*
 * Collects, once, a version string for each component in a fixed list by loading the class named
 * for it and reading its public static productVersion field. Those versions are then logged or
 * returned as text. The first call to logVersions or versions builds the single instance under
 * INSTANCE_LOCK. Components whose class or field cannot be read are left out, with only a verbose
 * log, and output follows the order in which COMPONENTS was filled.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 *
 * This class is designed to retrieve versions of all remote components in order
 * to print them in log files.
 *
 */
public final class VersionUtils {

    private static final Object INSTANCE_LOCK = new Object();

    /**
     * Component name mapped to the fully qualified name of its version class; the linked map keeps
     * insertion order for output.
     */
    private static final Map<String, String> COMPONENTS;

    /**
     * Built lazily by getInstance and never rebuilt afterwards.
     */
    private static VersionUtils INSTANCE;
    private final Map<String, String> versions;

    static {
        COMPONENTS = Maps.newLinkedHashMap();
        COMPONENTS.put("ConnectorsUtil", "com.dalvaza.papi.enovia.commons.Version");
        COMPONENTS.put("ERConnectorCore", "com.dalvaza.enovia.er.connector.Version");
        COMPONENTS.put("enovia-java-connector", "com.dalvaza.codelibrary.connector.enovia.Version");
        COMPONENTS.put("mashup-security-for-connectors", "com.dalvaza.mashup.security.connectors.Version");
        COMPONENTS.put("API", "com.dalvaza.enovia.api.Version");
        COMPONENTS.put("APIADKImpl", "com.dalvaza.enovia.api.client.impl.Version");
        COMPONENTS.put("APIRestImpl", "com.dalvaza.enovia.api.rest.client.Version");

    }

    /**
     * Default constructor
     */
    private VersionUtils() {
        this.versions = Maps.newLinkedHashMap();
    }

    private static final VersionUtils getInstance() {
        if (INSTANCE != null) {
            return INSTANCE;
        }
        // The second null check under the lock stops two threads that both missed the first check
        // from building the map twice.
        synchronized (INSTANCE_LOCK) {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            VersionUtils newInstance = new VersionUtils();
            LoggerWrapper logger = FrameWorkLoggerWrapper.getLogger(VersionUtils.class);
            for (String type : COMPONENTS.keySet()) {
                try {
                    Class<?> classVersion = Class.forName(COMPONENTS.get(type));
                    // getField only finds a public field and get(null) reads it as static. Any
                    // failure, such as a missing class or a value that is not a String, is caught
                    // below so one component cannot stop the others.
                    newInstance.versions.put(type, (String) classVersion.getField("productVersion").get(null));
                } catch (Throwable th) {
                    logger.verbose("Cannot load version class for component '{}'", th, type);
                }
            }
            INSTANCE = newInstance;

        }
        return INSTANCE;
    }

    /**
     * Components found are logged at info level and echoed to standard output when printInConsole
     * is set; missing ones appear only at debug level, as N/A.
     */
    private void logInternal(LoggerWrapper logger, boolean printInConsole) {
        logger.info("Component Versions");
        for (String type : COMPONENTS.keySet()) {
            if (this.versions.containsKey(type)) {
                logger.info("  - {} : {}", type, versions.get(type));
                if (printInConsole) {
                    System.out.println("  - " + type + " : " + versions.get(type));
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug("  - {} : N/A", type);
            }
        }
    }

    /**
     * Returns one string per component found, its name followed by " : " and its version, in
     * COMPONENTS order; missing components are omitted and the list is immutable.
     */
    private Iterable<String> versionsInternal() {
        final ImmutableList.Builder<String> list = ImmutableList.builder();
        for (String type : COMPONENTS.keySet()) {
            if (this.versions.containsKey(type)) {
                list.add(new StringBuilder(type).append(" : ").append(versions.get(type)).toString());
            }
        }
        return list.build();
    }

    /**
     *
     * @param logger the logger in which the versions will be logged
     */
    public static void logVersions(LoggerWrapper logger) {
        getInstance().logInternal(logger, false);
    }

	/**
	 * 
	 * @param logger
	 *            the logger in which the versions will be logged
	 * @param printInConsole
	 *            whether the versions are also printed on the standard output
	 */
	public static void logVersions(LoggerWrapper logger, boolean printInConsole) {
		getInstance().logInternal(logger, printInConsole);
	}

    /**
     *
     * @return An Iterable containing the accessible built products and their
     *         versions.
     */
    public static Iterable<String> versions() {
        return getInstance().versionsInternal();
    }

	public static void main(String[] args) {
		// Configures logging at INFO level before logging the versions.
		final LogConfigurationHelper helper = new LogConfigurationHelper(new LogConfig("INFO", "run", "test.log", true));
		helper.configure();
		logVersions(FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(VersionUtils.class));
	}

}
