package com.dalvaza.papi.enovia.commons;

import com.dalvaza.papi.enovia.commons.utils.ReloadableProperties;
import com.dalvaza.papi.enovia.commons.utils.ReloadablePropertiesHandler;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utility class that deals with environment properties of the System
 */
public abstract class ConnectorsEnvironment {

    /**
     * Framework verbose property name {@link #isFrameworkVerbose()}
     */
    public static final String FRAMEWORK_VERBOSE_PROPERTY = "framework.verbose";

    /**
     * Property name that specifies the config directory of this connector
     */
    private static final String CONFIG_DIR_PROPERTY = "config.dir";

    /**
     * Property name that specifies the build directory of this connector
     */
    private static final String BUILD_DIR_PROPERTY = "build.dir";

    /**
     * Property name that specifies the run directory of this connector
     */
    private static final String RUN_DIR_PROPERTY = "run.dir";

    /**
     * Property that will contain the root directory of the installation when running in remote mode
     */
    private static final String ROOT_DIR_PROPERTY = "enovia.java.commons.root.dir";

    /**
     * Logger for this class
     */
    private static final Logger logger = Logger.getLogger(ConnectorsEnvironment.class);

    /**
     * Unique private instance of this class.
     */
    private static ConnectorsEnvironment INSTANCE = null;

    /**
     * Returns the unique instance of this singleton class
     *
     * @return Unique instance of this singleton class
     */
    public static ConnectorsEnvironment getInstance() {
        // The lock is the interned constant string, so every class that synchronizes on the same
        // literal shares this monitor. Creation happens at most once per class loader, and the
        // first caller pays for the reflection and file I/O.
        synchronized (ROOT_DIR_PROPERTY) {
            if (INSTANCE == null) {
                INSTANCE = newConnectorsEnvironment();
            }
            return INSTANCE;
        }
    }

    /**
     * Factory to create private instance of this class
     *
     * @return Newly created unique connector environment object
     */
    private static ConnectorsEnvironment newConnectorsEnvironment() {

        // Use CloudView reflection to resolve
        try {
            // Access cloud view connectors.properties location using reflection
            final Class<?> pathResolverClass = Class.forName("com.dalvaza.bee.protocols.URLPathResolver");
            // The resolver class is looked up reflectively so this class loads without CloudView
            // on the classpath. Any failure in this block, including a missing class or a null
            // result, drops through to the local mode below.
            Method method = pathResolverClass.getMethod("resolvePathRO", String.class);
            File propertyFile;

            final String filename = "data:///config/connectors.properties";
            // The lookup passes null to invoke, so resolvePathRO has to be static. If the returned
            // value is not a File, the cast throws, and that is also caught as "not in CloudView".
            propertyFile = (File) method.invoke(null, filename);

            // Create default property file if missing
            if (!propertyFile.exists()) {
                // A failure to write the default file is only logged. ReloadableProperties is then
                // built on a path that may not exist.
                try {
                    logger.info("Properties file '" + propertyFile.getAbsolutePath() + "' does not exist creating default one");

                    final Properties defaultProperties = new Properties();
                    defaultProperties.setProperty(FRAMEWORK_VERBOSE_PROPERTY, "false");
                    // If store throws, the stream is never closed, because close is not in a
                    // finally block.
                    final FileOutputStream fos = new FileOutputStream(propertyFile);
                    defaultProperties.store(fos, "Default properties");
                    fos.flush();
                    fos.close();

                    logger.info("Default properties file '" + propertyFile + "' created");
                } catch (IOException io) {
                    logger.error("Failed to create default properties file '" + propertyFile + "'", io);
                }
            } else {
                // Otherwise use the existing file
                logger.info("Using environment file '" + propertyFile.getAbsolutePath() + "'");
            }

            // Reloadable property file
            final ReloadableProperties environmentPropertiesRO =
                    new ReloadableProperties(propertyFile.getPath(), ReloadHandler());

            // Return CloudView implementation
            return new CloudViewConnectorsEnvironment(environmentPropertiesRO, filename);
        } catch (Throwable ignored) {
            // Not in a CloudView context or CloudView classes not available
        }

        // In this case the root directory may be provided in a system property for a remote java process
        File rootDir = null;
        // An empty value is treated the same as an unset one and falls back to the working
        // directory.
        final String rootDirPath = System.getProperty(ROOT_DIR_PROPERTY);
        if (StringUtils.isNotEmpty(rootDirPath)) {
            rootDir = new File(rootDirPath);
            if (!rootDir.exists()) {
                // A bad root is fatal and is not caught here, so getInstance throws on every call
                // until the property is fixed.
                throw new IllegalStateException(
                        "Property '" + ROOT_DIR_PROPERTY + "' points to a directory '" + rootDirPath
                                + "' that does not exist");
            }
            if (!rootDir.isDirectory()) {
                throw new IllegalStateException(
                        "Property '" + ROOT_DIR_PROPERTY + "' points to a directory '" + rootDirPath
                                + "' that is not a directory");
            }
        } else {
            // Paths then resolve against the JVM working directory, so the result depends on where
            // the process was started.
            rootDir = new File(".");
        }

        final File propertyFile = new File(rootDir, "config/connectors.properties");
        // Create default property file if missing
        if (!propertyFile.exists()) {
            final File configDir = new File(rootDir, "config");
            if (!configDir.exists()) {
                // The mkdir result is ignored, so a config directory that cannot be created only
                // shows up as an IOException from the PrintWriter below.
                configDir.mkdir();
            }
            try {
                logger.info("Properties file '" + propertyFile + "' does not exist creating default one");

                // Every setting except framework.verbose is written commented out. The file
                // documents the keys and their defaults without overriding anything.
                final PrintWriter printWriter = new PrintWriter(propertyFile);
                printWriter.println("# Default properties generated " + new Date().toString());
                printWriter.println("# Boolean: Some verbose logs are output at the info level");
                printWriter.println(FRAMEWORK_VERBOSE_PROPERTY + "=false");
                printWriter.println();
                printWriter.println("# Boolean, emit in jsonTraces-in.log and jsonTraces-out.log the full content of JSON messages");
                printWriter.println("#trace.json=" + false);
                printWriter.println();
                printWriter.println("# Integer, ERAgent cookie lifespan in seconds");
                printWriter.println("#agent.session.timeout.seconds=172800");
                printWriter.println();
                printWriter.println("# Integer, ERAgent inactive session for more than the given value is discarded");
                // This evaluates to 300, because 5 hours is 300 minutes.
                printWriter.println("#agent.session.result.garbage.min="+ TimeUnit.HOURS.toMinutes(5L));
                printWriter.println();
                printWriter.println("# Boolean, logs out each received HTTP request (body content if any is omitted");
                printWriter.println("#trace.access=" + false);
                printWriter.println();
                printWriter.println("# Integer, Request max processing duration -- used for testing");
                printWriter.println("#fail.after.seconds=60");
                printWriter.println();
                printWriter.println("# Integer, HTTP error code to emit in case of test failure, used for testing");
                printWriter.println("#fail.http.code=503");
                printWriter.println();
                printWriter.println("# Boolean logs out each time a connection is borrowed/returned from the pool");
                printWriter.println("#trace.connections=" + false);
                printWriter.println();
                printWriter.println("# Either {trace, debug, info, warn, error}, the root log level");
                printWriter.println("#log.level=info");

                printWriter.flush();
                printWriter.close();

                logger.info("Default properties file '" + propertyFile + "' created");
            } catch (IOException io) {
                // A failed write is only logged, and the environment is still built on the missing
                // file.
                logger.error("Failed to create default properties file '" + propertyFile + '\'', io);
            }
        } else {
            // Otherwise use the existing file
            logger.info("Using environment file '" + propertyFile.getAbsolutePath() + '\'');
        }

        // Reloadable property file
        final ReloadableProperties environmentPropertiesRO =
                new ReloadableProperties(propertyFile.getPath(), ReloadHandler());

        // rootDir is kept so that the config, build and run directories resolve under the same
        // root as this file.
        return new LocalConnectorsEnvironment(rootDir, environmentPropertiesRO, propertyFile);
    }

    /**
     * This handler only logs when framework.verbose changes state. Reloads that leave the value
     * unchanged produce no output.
     */
    private static ReloadablePropertiesHandler ReloadHandler() {
        return new ReloadablePropertiesHandler() {
            @Override
            public String getName() {
                return "LogVerboseTracker";
            }
            @Override
            public void onReload(final Properties oldProperties, final Properties newProperties) {
                // Only the exact lowercase "true" counts as verbose here.
                // LocalConnectorsEnvironment.isFrameworkVerbose uses Boolean.parseBoolean, which
                // also accepts "TRUE".
                if ("true".equals(newProperties.getProperty(FRAMEWORK_VERBOSE_PROPERTY, "false"))) {
                    if (!"true".equals(oldProperties.getProperty(FRAMEWORK_VERBOSE_PROPERTY, "false"))) {
                        logger.info("Framework has changed to verbose mode");
                    }
                } else {
                    if ("true".equals(oldProperties.getProperty(FRAMEWORK_VERBOSE_PROPERTY, "false"))) {
                        logger.info("Framework is no longer on verbose mode");
                    }
                }
            }
        };
    }

    /**
     * Check if some verbose log should be set at the info level
     *
     * @return true if some verbose log should be set at the info level
     */
    public abstract boolean isFrameworkVerbose();

    /**
     * Check if the current connector is running in CV
     *
     * @return true if the current connector is running in CV
     */
    public abstract boolean isInCloudView();

    /**
     * Return the directory where configuration files specific to this connector should be placed
     *
     * @return the directory where configuration files specific to this connector should be placed
     */
    public abstract File getConfigDir();

    /**
     * Returns the directory where build files specific to this connector should be placed
     *
     * @return the directory where build files specific to this connector should be placed
     */
    public abstract File getBuildDir();

    /**
     * Returns the directory where runtime files specific to this connector should be placed
     *
     * @return the directory where runtime files specific to this connector should be placed
     */
    public abstract File getRunDir();

    /**
     * Add a new reload handler to the connectors "properties" file
     * A Reload Handler is an object that is notified if the connectors.properties object is reloaded
     *
     * @param reloadHandler instance of the reload callback
     */
    public abstract void addReloadHandler(ReloadablePropertiesHandler reloadHandler);

    /**
     * Set the framework properties to be verbose that it writes a message regarding the framework status
     */
    public abstract void setFrameworkToVerbose();

    /**
     * Set the framework properties to be NON verbose that it writes a message regarding the framework status
     */
    public abstract void unsetFrameworkVerbose();

    /**
     * Gets the specified environment property. Environment properties specify connector specific overriding
     * of values. These specific values should be kept at a minimum as it could easily mess up with configuration
     * management.
     *
     * @param key Environment property key
     * @return Environment property value or null if the key is not found in the environment properties
     */
    public abstract String getEnvironmentProperty(String key);

    /**
     * Gets the specified environment property. Environment properties specify connector specific overriding
     * of values. These specific values should be kept at a minimum as it could easily mess up with configuration
     * management.
     *
     * @param key          Environment property key
     * @param defaultValue default value
     * @return Environment property value or defaultValue if the key is not found in the environment properties
     *         or Integer value can't be parsed from the resolved property value
     */
    public int getEnvironmentProperty(final String key, final int defaultValue) {
        // Unset, empty and blank values all return defaultValue without a warning. Only text that
        // is not numeric logs one.
        final String raw = getEnvironmentProperty(key);
        if (Strings.isNullOrEmpty(raw)) {
            return defaultValue;
        }
        final String prop = raw.trim();
        if (prop.isEmpty()) {
            return defaultValue;
        }
        try {
            // Values outside the int range, such as "3000000000", throw NumberFormatException and
            // fall back to defaultValue.
            return Integer.parseInt(prop);
        } catch (NumberFormatException e) {
            logger.warn("For key '" + key + "', failed to parse integer value '" +prop+ "', use default value " + defaultValue + " instead.");
            return defaultValue;
        }
    }

    /**
     * Sets the specified environment property. Environment properties specify connector specific overriding
     * of values. These specific values should be kept at a minimum as it could easily mess up with configuration
     * management.
     *
     * @param key   Environment property key
     * @param value New environment property value
     */
    public abstract void setEnvironmentProperty(String key, String value);

    /**
     * Connectors environment when running in CloudView
     */
    private static class CloudViewConnectorsEnvironment extends ConnectorsEnvironment {

        /**
         * Environment properties
         */
        private final Properties environmentProperties;
        /**
         * Resource associated with this configuration file
         */
        private final String resourceURL;

        /**
         * Default constructor
         *
         * @param environmentProperties Set of properties that will serve to initialize internal environment properties
         * @param resourceURL           URL to access the file
         */
        public CloudViewConnectorsEnvironment(final Properties environmentProperties, final String resourceURL) {
            this.environmentProperties = environmentProperties;
            this.resourceURL = resourceURL;
        }

        @Override
        public boolean isFrameworkVerbose() {
            // This is case-sensitive, so "True" in the file counts as not verbose.
            return "true".equals(this.environmentProperties.getProperty(FRAMEWORK_VERBOSE_PROPERTY, "false"));
        }

        @Override
        public boolean isInCloudView() {
            return true;
        }

        @Override
        public File getConfigDir() {
            final String value = System.getProperty("connectors.data.dir");
            if (Strings.isNullOrEmpty(value)) {
                // Fall back mode when connectors.data.dir is not set
                final String configFile = "data:///config"; // The default location
                return getDir(configFile);
            }
            return new File(value, "config");
        }

        @Override
        public File getBuildDir() {
            final String value = System.getProperty("connectors.data.dir");
            if (Strings.isNullOrEmpty(value)) {
                final String configFile = "data:///build";
                return getDir(configFile);
            }
            return new File(value, "build");
        }

        @Override
        public File getRunDir() {
            final String value = System.getProperty("connectors.data.dir");
            if (Strings.isNullOrEmpty(value)) {
                final String configFile = "data:///run";
                return getDir(configFile);
            }
            return new File(value, "run");
        }

        /**
         * Unlike the factory, resolution failures here are not swallowed. They surface as
         * IllegalStateException.
         */
        private File getDir(final String filePath) {
            try {
                final Class<?> pathResolverClass = Class.forName("com.dalvaza.bee.protocols.URLPathResolver");
                final Method method = pathResolverClass.getMethod("resolvePathRO", String.class);
                return (File) method.invoke(null, filePath);
            } catch (Throwable ignored) {
                throw new IllegalStateException(
                        "Something went wrong with your CloudView installation file path '" + filePath + "' is missing",
                        ignored);
            }
        }

        @Override
        public void setFrameworkToVerbose() {
            setVerboseTo(true);
        }

        @Override
        public void unsetFrameworkVerbose() {
            setVerboseTo(false);
        }

        private void setVerboseTo(final boolean set) {
            setPropertyTo(FRAMEWORK_VERBOSE_PROPERTY, set + "");
        }

        private void setPropertyTo(final String key, final String value) {
            try {
                final Class<?> pathResolverClass = Class.forName("com.dalvaza.bee.protocols.URLPathResolver");
                final Method method = pathResolverClass.getMethod("resolvePathRO", String.class);
                // This writes the file directly. The in-memory environmentProperties only changes
                // once ReloadableProperties picks up the new file.
                final File file = (File) method.invoke(null, "data:///config/connectors.properties");

                Properties properties = new Properties();

                if (file.exists()) {
                    FileInputStream is = new FileInputStream(file);
                    properties.load(is);
                    is.close();
                }

                properties.setProperty(key, value);

                // The output stream is closed once the properties are written.
                OutputStream os = new FileOutputStream(file);
                try {
                    properties.store(os, null); // No comments
                } finally {
                    os.close();
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot update file '" + resourceURL + "'", e);
            }
        }

        @Override
        public String getEnvironmentProperty(final String key) {
            String result = null;
            // Only keys stored directly in the table are seen. Defaults chained to the Properties
            // are ignored.
            if (this.environmentProperties.containsKey(key)) {
                return this.environmentProperties.getProperty(key);
            }
            return result;
        }

        @Override
        public void setEnvironmentProperty(final String key, final String value) {
            if (this.environmentProperties.containsKey(key)) {
                // Existing keys can never be changed through this method, only new ones added.
                // framework.verbose is changed through setVerboseTo instead.
                throw new IllegalAccessError("You cannot override an existing property : '" + key + '\'');
            }
            setPropertyTo(key, value);
        }

        @Override
        public void addReloadHandler(ReloadablePropertiesHandler reloadHandler) {
            // Handlers are silently dropped if the properties object is a plain Properties.
            if (this.environmentProperties instanceof ReloadableProperties) {
                ((ReloadableProperties) this.environmentProperties).registerPropertiesHandler(reloadHandler);
            }
        }
    }

    /**
     * Connectors environment when not running in CloudView
     */
    private static class LocalConnectorsEnvironment extends ConnectorsEnvironment {

        /**
         * Environment properties
         */
        private final Properties environmentProperties;
        /**
         * Root directory if any
         */
        private final File rootDir;
        /**
         * Location of this properties file
         */
        private final File connectorsPropertiesFile;

        /**
         * Default constructor
         *
         * @param environmentProperties    Set of properties that will serve to initialize internal environment properties
         * @param connectorsPropertiesFile Absolute location of this properties file
         */
        public LocalConnectorsEnvironment(final File rootDir, final Properties environmentProperties, final File connectorsPropertiesFile) {
            this.environmentProperties = environmentProperties;
            this.rootDir = rootDir;
            this.connectorsPropertiesFile = connectorsPropertiesFile;
        }

        @Override
        public synchronized boolean isFrameworkVerbose() {
            try {
                // Any value other than a case-insensitive "true" gives false.
                return Boolean.parseBoolean(this.environmentProperties.getProperty(FRAMEWORK_VERBOSE_PROPERTY, "false"));
            } catch (Throwable ignored) {
                // Could not be loaded
                logger.warn("Cannot open environment properties file", ignored);
            }
            return false;
        }

        @Override
        public boolean isInCloudView() {
            return false;
        }

        @Override
        public File getConfigDir() {
            return getDir(CONFIG_DIR_PROPERTY, new File(rootDir, "config"));
        }

        @Override
        public File getBuildDir() {
            return getDir(BUILD_DIR_PROPERTY, new File(rootDir, "build"));
        }

        @Override
        public File getRunDir() {
            return getDir(RUN_DIR_PROPERTY, new File(rootDir, "run"));
        }

        private File getDir(final String property, final File defaultValue) {
            try {
                File result = defaultValue;
                if (this.environmentProperties.containsKey(property)) {
                    final String dirName = this.environmentProperties.getProperty(property);
                    // A relative path from the property resolves against the working directory,
                    // not rootDir.
                    result = new File(dirName);
                }
                if (!result.exists()) {
                    // The mkdir result is ignored, and a missing parent directory means the
                    // returned directory may not exist.
                    result.mkdir();
                }
                return result;
            } catch (Throwable ignored) {
                // Could not be loaded
                logger.warn("Cannot open environment properties file", ignored);
            }
            // This is reached only when something above threw. The default is then returned
            // without any attempt to create it.
            return defaultValue;
        }

        @Override
        public synchronized void setFrameworkToVerbose() {
            setVerboseTo(true);
        }

        @Override
        public synchronized void unsetFrameworkVerbose() {
            setVerboseTo(false);
        }

        private void setVerboseTo(final boolean set) {
            try {
                setPropertyTo(FRAMEWORK_VERBOSE_PROPERTY, Boolean.toString(set), true);
            } catch (IOException e) {
                logger.error("Cannot update " + FRAMEWORK_VERBOSE_PROPERTY + " property", e);
            }
        }

        /**
         * Update environment properties file
         *
         * @param key              Environment property key
         * @param value            New environment property value
         * @param reloadProperties Set to true if an existing properties file should be rewritten when the value changed
         * @return true if the properties file was written
         * @throws IOException In case of IO error
         */
        private boolean setPropertyTo(final String key, final String value, final boolean reloadProperties) throws IOException {
            // Existence is checked before the channel opens, because CREATE would make the file
            // exist and hide the difference.
            final Path nioPropertyPath = connectorsPropertiesFile.toPath();
            final boolean isPropertyFileExisting = Files.exists(nioPropertyPath);

            final Properties environmentProperties = new Properties();
            // The channel is used for reading and for creating the file. The write goes through a
            // separate FileOutputStream that truncates the file.
            final FileChannel environmentChannel =
                    FileChannel.open(
                            nioPropertyPath,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.READ,
                            StandardOpenOption.WRITE);

            // changed stays false if loading throws, so callers see "not written".
            boolean changed = false;
            try {
                if (isPropertyFileExisting) {
                    // Fill in given properties
                    final InputStream is = Channels.newInputStream(environmentChannel);
                    try {
                        environmentProperties.load(is);
                    } finally {
                        is.close();
                    }
                }

                // Update new property
                final Object previousProperty = environmentProperties.setProperty(key, value);
                // If the property has changed and the caller asked to write it back
                // or it's a property file creation, we need to write the file all over again
                changed = !isPropertyFileExisting || (reloadProperties && !Objects.equal(previousProperty, value));
                // Update environment properties file
                if (changed) {
                    // This stream is closed after writing, and it writes while the channel is still open.
                    final OutputStream os = new FileOutputStream(connectorsPropertiesFile);
                    try {
                        environmentProperties.store(os, null);
                    } finally {
                        os.close();
                    }
                }
            } finally {
                // Make sure we close the channel used
                environmentChannel.close();
            }

            // With reloadProperties false, an existing file is never rewritten. That is how
            // setEnvironmentProperty leaves it untouched.
            return changed;
        }

        @Override
        public synchronized String getEnvironmentProperty(final String key) {
            try {
                return this.environmentProperties.getProperty(key);
            } catch (Throwable ignored) {
                // Could not be loaded
                logger.warn("Cannot open environment properties file", ignored);
            }
            return null;
        }

        @Override
        public synchronized void setEnvironmentProperty(final String key, final String value) {
            try {
                // Update property loaded in memory
                environmentProperties.setProperty(key, value);
                // The in-memory value is set first, so it changes even when the file is left as
                // is.
                if (!setPropertyTo(key, value, false)) {
                    logger.debug("In the file '" + connectorsPropertiesFile.getAbsolutePath()
                            + "' the property '" + key + "' was not written back in the file system");
                }
            } catch (Throwable ignored) {
                // Could not be loaded
                logger.warn("Cannot open environment properties file", ignored);
            }
        }

        @Override
        public void addReloadHandler(ReloadablePropertiesHandler reloadHandler) {
            try {
                if (this.environmentProperties instanceof ReloadableProperties) {
                    ((ReloadableProperties) this.environmentProperties).registerPropertiesHandler(reloadHandler);
                }
            } catch (Throwable ignored) {
                // Could not be loaded
                logger.warn("Cannot open environment properties file", ignored);
            }
        }
    }

    /**
     * A missing key gives parseBoolean(null), which is false.
     */
    public static boolean isTraceConnections(){
        return Boolean.parseBoolean(getInstance().getEnvironmentProperty("trace.connections"));
    }
}
