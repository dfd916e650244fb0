/*
 * Holds a lazily created, process-wide environment for connector settings read from a
 * connectors.properties file, and chooses one of two implementations on first use.
 * newConnectorsEnvironment first tries to resolve the file through the URLPathResolver class by
 * reflection. If any Throwable occurs, it falls back to a root directory taken from a JVM property
 * or from the working directory. Either path writes a default file when none exists, wraps the
 * file in ReloadableProperties with a logging reload handler, and returns the matching subclass,
 * whose string lookup backs the typed getEnvironmentProperty overloads.
 */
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
import java.io.PrintWriter;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to keep track of the environment where it lives. It is supposed to handle the connectors.properties file and resourceURL
 */
public abstract class ConnectorsEnvironment {

    /**
     * Verbosity key read by both subclasses and written as false in both default files; the
     * resolver variant accepts only exact lowercase "true", while the local variant uses
     * Boolean.parseBoolean.
     */
    public static final String FRAMEWORK_VERBOSE_PROPERTY = "framework.verbose";

    /**
     * Keys looked up inside the properties file, not as JVM properties, by the local variant to
     * override the config, build and run directories under the root.
     */
    private static final String CONFIG_DIR_PROPERTY = "config.dir";
    private static final String BUILD_DIR_PROPERTY = "build.dir";
    private static final String RUN_DIR_PROPERTY = "run.dir";

    /** The property which can be passed through the java JVM in order to tell where the root dir is */
    private static final String ROOT_DIR_PROPERTY = "enovia.java.commons.root.dir";

    private static final Logger logger = LoggerFactory.getLogger(ConnectorsEnvironment.class);

    /**
     * Set once by getInstance and never reset; it is not volatile, so every read goes through
     * getInstance's lock.
     */
    private static ConnectorsEnvironment INSTANCE;

    /**
     * The first call does all file creation and logging, so those side effects fall on whichever
     * thread calls first; later calls return the same object.
     */
    public static ConnectorsEnvironment getInstance() {
        // Locks on a string constant; string literals are interned, so any other code that
        // synchronizes on the same literal shares this lock.
        synchronized (ConnectorsEnvironment.ROOT_DIR_PROPERTY) {
            if (INSTANCE == null) {
                INSTANCE = ConnectorsEnvironment.newConnectorsEnvironment();
            }
            return INSTANCE;
        }
    }

    /**
     * The catch takes Throwable, so several failures lead to the local variant: a missing resolver
     * class, a failed reflective call, a null File (NullPointerException at exists) or any error
     * while building ReloadableProperties.
     */
    private static ConnectorsEnvironment newConnectorsEnvironment() {
        try {
            // Loaded by name at runtime so the resolver need not be on the classpath;
            // ClassNotFoundException sends control to the fallback.
            final Class<?> urlResolverClass = Class.forName("com.dalvaza.bee.protocols.URLPathResolver");
            File propFile = (File) urlResolverClass.getMethod("resolvePathRO", String.class) //
                    .invoke(null, "data:///config/connectors.properties");
            if (!propFile.exists()) {
                // Create a default one
                try {
                    logger.info("Properties file '" + propFile.getAbsolutePath() + "' does not exist creating default one");
                    final Properties defaultProperties = new Properties();
                    defaultProperties.setProperty(ConnectorsEnvironment.FRAMEWORK_VERBOSE_PROPERTY, "false");
                    // Properties.store writes only the verbose key as false, plus the comment and
                    // a timestamp header; an IOException is logged and execution goes on to build
                    // ReloadableProperties on a file that may not exist.
                    final FileOutputStream fos = new FileOutputStream(propFile);
                    defaultProperties.store(fos, "Default properties");
                    fos.flush();
                    fos.close();
                    logger.info("Default properties file '" + propFile + "' created");
                } catch (final IOException e) {
                    logger.error("Failed to create default properties file '" + propFile + "'", e);
                }
            } else {
                logger.info("Using environment file '" + propFile.getAbsolutePath() + "'");
            }
            // Each branch passes the path string and a fresh logging handler; the resolver variant
            // keeps the URL only for its error messages.
            final ReloadableProperties properties = new ReloadableProperties(propFile.getPath(), ReloadHandler());
            return new ConnectorsEnvironment.CloudViewConnectorsEnvironment(properties, "data:///config/connectors.properties");
        } catch (final Throwable t) {
            // An explicit root must exist and be a directory; otherwise IllegalStateException
            // escapes getInstance, INSTANCE stays null, and the next call retries the whole setup.
            final String rootDirPath = System.getProperty(ConnectorsEnvironment.ROOT_DIR_PROPERTY);
            File rootDir = null;
            if (StringUtils.isNotEmpty(rootDirPath)) {
                rootDir = new File(rootDirPath);
                if (!rootDir.exists()) {
                    throw new IllegalStateException("Property '" + ConnectorsEnvironment.ROOT_DIR_PROPERTY + "' points to a directory '"
                            + rootDirPath + "' that does not exist");
                }
                if (!rootDir.isDirectory()) {
                    throw new IllegalStateException("Property '" + ConnectorsEnvironment.ROOT_DIR_PROPERTY + "' points to a directory '"
                            + rootDirPath + "' that is not a directory");
                }
            } else {
                // Without the property the root is the absolute working directory; running from
                // /opt/app gives /opt/app/config/connectors.properties.
                rootDir = new File(".").getAbsoluteFile();
            }
            File propFile = new File(rootDir, "config/connectors.properties");
            if (!propFile.exists()) {
                // Only the config directory is created, with a single-level mkdir whose result is
                // ignored; if it fails, PrintWriter throws FileNotFoundException, which the
                // IOException catch below logs.
                final File cfgD = new File(rootDir, "config");
                if (!cfgD.exists()) {
                    cfgD.mkdir();
                }
                // Create a default one
                try {
                    logger.info("Properties file '" + propFile + "' does not exist creating default one");
                    // In this template framework.verbose is the only active entry; every other
                    // line is a commented-out key with its default value, so the file lists the
                    // options without changing behaviour.
                    final PrintWriter writer = new PrintWriter(propFile);
                    writer.println("# Default properties generated " + new Date().toString());
                    writer.println("# Boolean: Some verbose logs are output at the info level");
                    writer.println(ConnectorsEnvironment.FRAMEWORK_VERBOSE_PROPERTY + "=" + Boolean.FALSE);
                    writer.println();
                    writer.println("# Boolean, emit in jsonTraces-in.log and jsonTraces-out.log the full content of JSON messages");
                    writer.println("#trace.json=" + Boolean.FALSE);
                    writer.println();
                    writer.println("# Integer, BUS queries pages size");
                    writer.println("#enovia.query.bus_page_size=50");
                    writer.println();
                    writer.println("# Integer, BUS queries pages size");
                    writer.println("#enovia.query.rels_page_size=100");
                    writer.println();
                    writer.println("# Integer, BUS queries pages size");
                    writer.println("#enovia.query.paths_page_size=1000");
                    writer.println();
                    writer.println("# Batch size when looking for BUSes in the pipelined queries");
                    writer.println("#enovia.query.pipeline.batch_size=500");
                    writer.println();
                    writer.println(
                            "# Integer The duration in seconds which a servlet waits before sending an empty reponse. With instruction to retry.");
                    writer.println("#enovia.query.paths_max_linger_second=60");
                    writer.println();
                    writer.println("# Integer, ERAgent cookie lifespan in seconds");
                    writer.println("#agent.session.timeout.seconds=172800");
                    writer.println();
                    writer.println("# Integer, ERAgent inactive session for more than the given value is discarded");
                    // Computed when the file is written: 5 hours gives 300 minutes.
                    writer.println("#agent.session.result.garbage.min=" + TimeUnit.HOURS.toMinutes(5L));
                    writer.println();
                    writer.println(
                            "# Integer, ERAgent remember previously closed command results for at most the given duration in minutes.");
                    writer.println("#agent.commandresult.closed.remember.keepalive.min=10");
                    writer.println("# Integer, ERAgent remember at most this number of previously closed command results.");
                    writer.println("#agent.commandresult.closed.remember.size=500");
                    writer.println();
                    writer.println(
                            "# Integer, ERAgent waiting duration in seconds before returning a response when queried for Paths. If below or equal to 0 means do not wait and return immediately, should be avoided.");
                    writer.println("#agent.http.producer.consumer.query.wait_duration=60");
                    writer.println();
                    writer.println(
                            "# Integer, ERAgent waiting duration in seconds before returning a response when queried for events. If below or equal to 0 means do not wait and return immediately, should be avoided.");
                    writer.println("#agent.http.producer.consumer.event.wait_duration=30");
                    writer.println();
                    writer.println("# Integer, ERAgent events count cache lifespan");
                    writer.println("#events.count.cache.ttl=1");
                    writer.println("# String, ERAgent events count cache lifespan timeunit");
                    writer.println("#events.count.cache.ttl.timeunit=MINUTES");
                    writer.println();
                    writer.println("# Boolean, logs out each received HTTP request (body content if any is omitted");
                    writer.println("#trace.access=" + Boolean.FALSE);
                    writer.println();
                    writer.println("# Integer, Request max processing duration -- used for testing");
                    writer.println("#fail.after.seconds=60");
                    writer.println();
                    writer.println("# Integer, HTTP error code to emit in case of test failure -- used for testing");
                    writer.println("#fail.http.code=503");
                    writer.println();
                    writer.println("# Boolean logs out each time a connection is borrowed/returned from the pool");
                    writer.println("#trace.connections=" + Boolean.FALSE);
                    writer.println();
                    writer.println("# Either {trace, debug, info, warn, error}, the root log level");
                    writer.println("#log.level=info");
                    writer.println(
                            "# For backward compatibilty, if FALSE then if an interface is attachable to all (type or relationship) all the names are written. If TRUE only sends \"all\"");
                    writer.println("#all.attachement.interface.serialize.json=" + Boolean.FALSE);
                    writer.println();
                    writer.println(
                            "# How to format values returned from the enovia database. If \"select.value.format.identity\" is set to TRUE no format is done and the value is copied verbatim.");
                    writer.println("# This option overrides any other formatting option. Default value is false.");
                    writer.println("#select.value.format.identity=" + Boolean.FALSE);
                    writer.println(
                            "# If true, boolean value are returned in lowercase (either \"true\" or \"false\"), else in uppercase.Default value is false.");
                    writer.println("#select.value.format.boolean.lowercase=" + Boolean.FALSE);
                    writer.println();
                    writer.println(
                            "# If true, business objects with invalid basics are logged out and the scan carries on. Invalid basics may happen when a returned business object is actually invalid, hence empty. Default is false, it means the indexation of this type stop immediately.");
                    writer.println("#businessobject.invalid.basic.ignore=" + Boolean.FALSE);
                    writer.println(
                            "# If true, connections with invalid basics are logged out and the scan carries on. Invalid basics may happen when a returned connection is actually invalid, hence, empty. Default is false, it means the indexation of this relationship stop immediately.");
                    writer.println("#relationship.invalid.basic.ignore=" + Boolean.FALSE);
                    writer.println();
                    writer.println("# The number of retries is done immediately when sending a command to a PushAPI failed.");
                    writer.println("#producer.consumer.producer.error.nbMaxRetry=5");
                    writer.println("# The maximum duration in minutes a query on BO can be idle (for example waiting for the request to complete)");
                    writer.println("#producer.consumer.producer.queryBO.max_idle.minutes=90");
                    writer.println(
                            "# The maximum duration in minutes a query on connections can be idle (for example waiting for the request to complete)");
                    writer.println("#producer.consumer.producer.queryREL.max_idle.minutess=90");
                    writer.println(
                            "# The maximum duration in minutes a query on paths can be idle (for example waiting for the request to complete)");
                    writer.println("#producer.consumer.producer.queryPath.max_idle.minutes=90");
                    writer.println(
                            "# The maximum duration in minutes a query on security items (typically policies or ACLs) can be idle (for example waiting for the request to complete)");
                    writer.println("#producer.consumer.producer.querySecurity.max_idle.minutes=90");
                    writer.println(
                            "# The maximum duration in minutes a query on events can be idle (for example waiting for the request to complete)");
                    writer.println("#producer.consumer.producer.queryEvent.max_idle.minutes=90");
                    writer.println(
                            "# The maximum duration in minutes a consumed event is kept within the event store. Any event with a read date which is older than the parameter is deleted from the store. 0 or below means that any consumed event is immediately deleted");
                    // Computed when the file is written: 7 days gives 10080 minutes.
                    writer.println("#producer.consumer.producer.queryEvent.acked_max_keep.minutes="
                            + TimeUnit.DAYS.toMinutes(7L));
                    writer.println();
                    writer.println(
                            "# Comma separated list of Locale names to be used instead of the default locale when parsing dates");
                    writer.println("#format.date.parse.locale.preferred=en-US");
                    writer.println();
                    writer.flush();
                    writer.close();
                    logger.info("Default properties file '" + propFile + "' created");
                } catch (final IOException e) {
                    logger.error("Failed to create default properties file '" + propFile + "'", e);
                }
            } else {
                logger.info("Using environment file '" + propFile.getAbsolutePath() + "'");
            }
            final ReloadableProperties properties = new ReloadableProperties(propFile.getPath(), ReloadHandler());
            // The local variant also keeps the File, so its setters can rewrite it directly.
            return new ConnectorsEnvironment.LocalConnectorsEnvironment(rootDir, properties, propFile);
        }
    }

    public abstract boolean isFrameworkVerbose();

    /**
     * True for the resolver-based variant and false for the local one, which tells callers which
     * branch the factory took.
     */
    public abstract boolean isInCloudView();

    /**
     * @return the config directory
     */
    public abstract File getConfigDir();

    /**
     * @return the build directory
     */
    public abstract File getBuildDir();

    /**
     * @return the run directory
     */
    public abstract File getRunDir();

    /**
     * Registers an extra handler on the underlying ReloadableProperties; both variants do nothing
     * when the properties are a plain Properties.
     */
    public abstract void addReloadHandler(ReloadablePropertiesHandler reloadHandler);

    public abstract void setFrameworkToVerbose();

    public abstract void unsetFrameworkVerbose();

    /**
     * Raw string lookup that backs the typed overloads below; a null result makes them return
     * their default.
     */
    public abstract String getEnvironmentProperty(String key);

    /**
     * Null, empty or whitespace-only values give the default; otherwise Boolean.parseBoolean
     * applies, so "TRUE" gives true, while "yes" or "1" give false rather than the default.
     */
    public boolean getEnvironmentProperty(final String key, final boolean defaultValue) {
        String value = getEnvironmentProperty(key);
        if (Strings.isNullOrEmpty(value)) {
            return defaultValue;
        }
        // Trimming lets " true " parse; the second empty check catches values made only of spaces.
        value = value.trim();
        if (value.isEmpty()) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Parses the trimmed text with Integer.parseInt; text such as "50x", or values outside int
     * range such as "3000000000", log a warning and yield the default.
     */
    public int getEnvironmentProperty(final String key, final int defaultValue) {
        String value = getEnvironmentProperty(key);
        if (Strings.isNullOrEmpty(value)) {
            return defaultValue;
        }
        value = value.trim();
        if (value.isEmpty()) {
            return defaultValue;
        }
        int number;
        try {
            number = Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            logger.warn("For key '" + key + "', failed to parse integer value '" + value + "', use default value " + defaultValue + " instead.");
            number = defaultValue;
        }
        return number;
    }

    /**
     * Same scheme using Long.parseLong; " 172800 " yields 172800, and "" yields defaultValue
     * without a warning.
     */
    public long getEnvironmentProperty(final String key, final long defaultValue) {
        String value = getEnvironmentProperty(key);
        if (Strings.isNullOrEmpty(value)) {
            return defaultValue;
        }
        value = value.trim();
        if (value.isEmpty()) {
            return defaultValue;
        }
        long number;
        try {
            number = Long.parseLong(value);
        } catch (final NumberFormatException e) {
            logger.warn("For key '" + key + "', failed to parse long  integer value '" + value + "', use default value " + defaultValue + " instead.");
            number = defaultValue;
        }
        return number;
    }

    /**
     * The two variants differ: the resolver variant rejects keys already present, while the local
     * variant updates memory and writes the file only in some cases.
     */
    public abstract void setEnvironmentProperty(final String key, final String value);

    /**
     * Variant built when the URLPathResolver class resolves the config file; reads come from the
     * reloadable properties, and writes go straight to the resolved file.
     */
    private static class CloudViewConnectorsEnvironment extends ConnectorsEnvironment {

        private final String resourceURL;

        /**
         * setPropertyTo never updates this object; it writes only the file.
         */
        private final Properties environmentProperties;

        public CloudViewConnectorsEnvironment(final Properties environmentProperties, final String resourceURL) {
            this.environmentProperties = environmentProperties;
            this.resourceURL = resourceURL;
        }

        @Override
        public boolean isFrameworkVerbose() {
            // Exact, case-sensitive comparison, so "TRUE" reads as not verbose here.
            return "true".equals(this.environmentProperties.getProperty(ConnectorsEnvironment.FRAMEWORK_VERBOSE_PROPERTY, "false"));
        }

        @Override
        public boolean isInCloudView() {
            return true;
        }

        @Override
        public File getConfigDir() {
            final String dataDirProperty = System.getProperty("connectors.data.dir");
            if (Strings.isNullOrEmpty(dataDirProperty)) {
                return getDir("data:///config");
            } else {
                return new File(dataDirProperty, "config");
            }
        }

        @Override
        public File getBuildDir() {
            // Same override rule as getConfigDir, with the build subdirectory.
            final String dataDirProperty = System.getProperty("connectors.data.dir");
            if (Strings.isNullOrEmpty(dataDirProperty)) {
                return getDir("data:///build");
            } else {
                return new File(dataDirProperty, "build");
            }
        }

        @Override
        public File getRunDir() {
            // Same override rule as getConfigDir, with the run subdirectory.
            final String dataDirProperty = System.getProperty("connectors.data.dir");
            if (Strings.isNullOrEmpty(dataDirProperty)) {
                return getDir("data:///run");
            } else {
                return new File(dataDirProperty, "run");
            }
        }

        /**
         * Resolves the URL through the resolver by reflection; any failure becomes an unchecked
         * IllegalStateException that names the URL.
         */
        private File getDir(final String dataUrl) {
            try {
                final Class<?> urlResolverClass = Class.forName("com.dalvaza.bee.protocols.URLPathResolver");
                return (File) urlResolverClass.getMethod("resolvePathRO", String.class) //
                        .invoke(null, dataUrl);
            } catch (final Throwable e) {
                throw new IllegalStateException("Something went wrong with your CloudView installation file path '" + dataUrl + "' is missing",
                        e);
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

        /**
         * Changes only the file; isFrameworkVerbose reads the in-memory properties.
         */
        private void setVerboseTo(final boolean verbosity) {
            setPropertyTo(ConnectorsEnvironment.FRAMEWORK_VERBOSE_PROPERTY, "" + verbosity);
        }

        /**
         * Rewrites the whole file: existing entries are loaded first so only the given key
         * changes, then Properties.store drops comments and key order; any exception is wrapped in
         * IllegalStateException carrying the resource URL.
         */
        private void setPropertyTo(final String property, final String verbosity) {
            try {
                final Class<?> urlResolverClass = Class.forName("com.dalvaza.bee.protocols.URLPathResolver");
                final File connectorsBindFile = (File) urlResolverClass.getMethod("resolvePathRO", String.class) //
                        .invoke(null, "data:///config/connectors.properties");
                final Properties props = new Properties();
                // A missing file starts from an empty set, so the first write creates the file
                // holding just this key.
                if (connectorsBindFile.exists()) {
                    final InputStream inStream = new FileInputStream(connectorsBindFile);
                    props.load(inStream);
                    inStream.close();
                }
                props.setProperty(property, verbosity);
                final FileOutputStream os = new FileOutputStream(connectorsBindFile);
                try {
                    props.store(os, null);
                } finally {
                    os.close();
                }
            } catch (final Exception e) {
                throw new IllegalStateException("Cannot update file '" + this.resourceURL + "'", e);
            }
        }

        @Override
        public String getEnvironmentProperty(final String key) {
            return this.environmentProperties.getProperty(key);
        }

        @Override
        public void setEnvironmentProperty(final String key, final String value) {
            // A key already present in memory raises IllegalAccessError, which is an Error rather
            // than an Exception; only keys not yet known can be written.
            if (this.environmentProperties.containsKey(key)) {
                throw new IllegalAccessError("You cannot override an existing property : '" + key + "'");
            }
            setPropertyTo(key, value);
        }

        @Override
        public void addReloadHandler(final ReloadablePropertiesHandler reloadHandler) {
            // Only ReloadableProperties accepts handlers; otherwise the handler is ignored.
            if (this.environmentProperties instanceof ReloadableProperties) {
                ((ReloadableProperties) this.environmentProperties).registerPropertiesHandler(reloadHandler);
            }
        }
    }

    /**
     * Variant used after the resolver path fails, rooted at a directory on disk; its property
     * accessors and setters synchronize on the instance, while the directory getters and
     * addReloadHandler do not.
     */
    private static class LocalConnectorsEnvironment extends ConnectorsEnvironment {
        private final Properties environmentProperties;
        private final File rootDir;
        private final File connectorsPropertiesFile;

        public LocalConnectorsEnvironment(final File rootDir, final Properties environmentProperties, final File connectorsPropertiesFile) {
            this.environmentProperties = environmentProperties;
            this.rootDir = rootDir;
            this.connectorsPropertiesFile = connectorsPropertiesFile;
        }

        @Override
        public synchronized boolean isFrameworkVerbose() {
            final String verbosity;
            try {
                // Boolean.parseBoolean ignores case, so "TRUE" counts as verbose here, unlike the
                // resolver variant; any Throwable from the lookup is logged and treated as false.
                verbosity = this.environmentProperties.getProperty(ConnectorsEnvironment.FRAMEWORK_VERBOSE_PROPERTY, "false");
                return Boolean.parseBoolean(verbosity);
            } catch (final Throwable t) {
                ConnectorsEnvironment.logger.warn("Cannot open environment properties file", t);
                return false;
            }
        }

        @Override
        public boolean isInCloudView() {
            return false;
        }

        @Override
        public File getConfigDir() {
            return getDir(ConnectorsEnvironment.CONFIG_DIR_PROPERTY, new File(this.rootDir, "config"));
        }

        @Override
        public File getBuildDir() {
            return getDir(ConnectorsEnvironment.BUILD_DIR_PROPERTY, new File(this.rootDir, "build"));
        }

        @Override
        public File getRunDir() {
            return getDir(ConnectorsEnvironment.RUN_DIR_PROPERTY, new File(this.rootDir, "run"));
        }

        /**
         * Uses the file's key when present, otherwise the root-relative default;
         * config.dir=/tmp/cfg gives /tmp/cfg, otherwise rootDir/config. A single-level mkdir with
         * its result ignored means the returned File may still not exist.
         */
        private File getDir(final String propertyName, final File defaultDir) {
            try {
                File dir = defaultDir;
                if (this.environmentProperties.containsKey(propertyName)) {
                    dir = new File(this.environmentProperties.getProperty(propertyName));
                }
                if (!dir.exists()) {
                    dir.mkdir();
                }
                return dir;
            } catch (final Throwable t) {
                // On any Throwable the default directory is returned, and it is not created on
                // this path.
                ConnectorsEnvironment.logger.warn("Cannot open environment properties file", t);
                return defaultDir;
            }
        }

        @Override
        public synchronized void setFrameworkToVerbose() {
            setVerboseTo(true);
        }

        @Override
        public synchronized void unsetFrameworkVerbose() {
            setVerboseTo(false);
        }

        /**
         * Passes skipIfUnchanged as true, so the file is rewritten only when it did not exist or
         * when the stored value differs; IO errors are logged, not thrown, and the in-memory
         * properties are left untouched.
         */
        private void setVerboseTo(final boolean verbosity) {
            try {
                setPropertyTo(ConnectorsEnvironment.FRAMEWORK_VERBOSE_PROPERTY, Boolean.toString(verbosity), true);
            } catch (final IOException e) {
                ConnectorsEnvironment.logger.error("Cannot update " + ConnectorsEnvironment.FRAMEWORK_VERBOSE_PROPERTY + " property", e);
            }
        }

        /**
         * @return true if we really change the property in the file
         * @throws IOException
         */
        private boolean setPropertyTo(final String key, final String value, final boolean skipIfUnchanged) throws IOException {
            // The channel, opened with CREATE, both creates an absent file and supplies the stream
            // that loads existing content; the write goes through a separate FileOutputStream that
            // truncates and rewrites the file.
            final Path propertyFilePath = this.connectorsPropertiesFile.toPath();
            // Checked before opening, because CREATE makes the file exist; existsBefore decides
            // whether there is content to load and forces a write for a new file.
            final boolean existsBefore = Files.exists(propertyFilePath);
            final Properties props = new Properties();
            final FileChannel channel = FileChannel.open(propertyFilePath, StandardOpenOption.CREATE, StandardOpenOption.READ,
                    StandardOpenOption.WRITE);
            try {
                // Use the InputStream to read the content of the file
                if (existsBefore) {
                    final InputStream inStream = Channels.newInputStream(channel);
                    try {
                        props.load(inStream);
                    } finally {
                        // Closing a stream from Channels.newInputStream also closes the channel,
                        // so the later channel.close in finally has no further effect.
                        inStream.close();
                    }
                }
                // setProperty returns the previous value, or null for a new key; an old "false"
                // against a new "true" differs, so the file is written.
                final Object removedValue = props.setProperty(key, value);
                // With skipIfUnchanged false, an existing file is never rewritten and the method
                // returns false, while a file that did not exist is always written.
                if ((!existsBefore) || ((skipIfUnchanged) && (!Objects.equal(removedValue, value)))) {
                    final FileOutputStream os = new FileOutputStream(this.connectorsPropertiesFile);
                    try {
                        props.store(os, null);
                    } finally {
                        os.close();
                    }
                    return true;
                }
            } finally {
                channel.close();
            }
            return false;
        }

        @Override
        public synchronized String getEnvironmentProperty(final String key) {
            try {
                // Reads only the in-memory properties; any Throwable is logged and reported as
                // null, which the typed overloads turn into their defaults.
                return this.environmentProperties.getProperty(key);
            } catch (final Throwable t) {
                ConnectorsEnvironment.logger.warn("Cannot open environment properties file", t);
                return null;
            }
        }

        @Override
        public synchronized void setEnvironmentProperty(final String key, final String value) {
            try {
                // Memory is updated first, so later reads see the value even when the file is left
                // as is; a false result from setPropertyTo is only logged at debug level, and any
                // failure is logged and swallowed.
                this.environmentProperties.setProperty(key, value);
                if (!setPropertyTo(key, value, false)) {
                    ConnectorsEnvironment.logger.debug("In the file '" + this.connectorsPropertiesFile.getAbsolutePath() + "' the property '"
                            + key + "' was not written back in the file system");
                }
            } catch (final Throwable t) {
                ConnectorsEnvironment.logger.warn("Cannot open environment properties file", t);
            }
        }

        @Override
        public void addReloadHandler(final ReloadablePropertiesHandler reloadHandler) {
            try {
                if (this.environmentProperties instanceof ReloadableProperties) {
                    ((ReloadableProperties) this.environmentProperties).registerPropertiesHandler(reloadHandler);
                }
            } catch (final Throwable t) {
                ConnectorsEnvironment.logger.warn("Cannot open environment properties file", t);
            }
        }
    }

    public static boolean isTraceConnections() {
        // Looks the key up through the singleton on every call; a missing key gives false because
        // parseBoolean(null) is false, and any case of "true" enables tracing.
        return Boolean.parseBoolean(ConnectorsEnvironment.getInstance().getEnvironmentProperty("trace.connections"));
    }

    /** Logs verbose mode changes when the properties file is reloaded */
    private static ReloadablePropertiesHandler ReloadHandler() {
        // A new instance is created for each ReloadableProperties in the factory; it only logs and
        // changes no state.
        return new ReloadablePropertiesHandler() {
            @Override
            public String getName() {
                return "LogVerboseTracker";
            }

            @Override
            public void onReload(final Properties properties, final Properties reloadedProperties) {
                if ("true".equals(reloadedProperties.getProperty(ConnectorsEnvironment.FRAMEWORK_VERBOSE_PROPERTY, "false"))
                        && !"true".equals(reloadedProperties.getProperty(ConnectorsEnvironment.FRAMEWORK_VERBOSE_PROPERTY, "false"))) {
                    ConnectorsEnvironment.logger.info("Framework has changed to verbose mode");
                } else if (!"true".equals(reloadedProperties.getProperty(ConnectorsEnvironment.FRAMEWORK_VERBOSE_PROPERTY, "false"))
                        && "true".equals(reloadedProperties.getProperty(ConnectorsEnvironment.FRAMEWORK_VERBOSE_PROPERTY, "false"))) {
                    ConnectorsEnvironment.logger.info("Framework is no longer on verbose mode");
                }
            }
        };
    }

}
