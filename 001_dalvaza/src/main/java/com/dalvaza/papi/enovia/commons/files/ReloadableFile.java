package com.dalvaza.papi.enovia.commons.files;

import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ReloadableFile {

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ReloadableFile.class);

    /**
     * Each constant pairs a location prefix with a default polling interval; only the classpath
     * defaults are used, by the single-string constructor.
     */
    private enum StorageAccess {
        FILE("file://", 5, TimeUnit.MINUTES),
        CLASSPATH("classpath://", 1, TimeUnit.MINUTES);

        private final String prefix;
        private final int defaultCheckInterval;
        private final TimeUnit defaultCheckIntervalTimeUnit;

        private StorageAccess(final String prefix,
                final int defaultCheckInterval,
                final TimeUnit defaultCheckIntervalTimeUnit) {
            this.prefix = prefix;
            this.defaultCheckInterval = defaultCheckInterval;
            this.defaultCheckIntervalTimeUnit = defaultCheckIntervalTimeUnit;
        }

        private String getPrefix() {
            return this.prefix;
        }

        private int getDefaultCheckInterval() {
            return this.defaultCheckInterval;
        }

        private TimeUnit getDefaultCheckIntervalTimeUnit() {
            return this.defaultCheckIntervalTimeUnit;
        }

        private static Optional<StorageAccess> getStorageAccess(final String resourceName) {
            if (StringUtils.isEmpty(resourceName)) {
                return Optional.absent();
            }

            for (final StorageAccess storageAccess : StorageAccess.values()) {
                if (StringUtils.startsWith(resourceName, storageAccess.getPrefix())) {
                    return Optional.of(storageAccess);
                }
            }

            return Optional.absent();
        }

        private static Iterable<String> getAllStoragePrefixes() {
            final List<String> prefixes = Lists.newArrayList();
            for (final StorageAccess storageAccess : StorageAccess.values()) {
                prefixes.add(storageAccess.getPrefix());
            }

            return prefixes;
        }
    }

    private final String filePath;
    private final StorageAccess storageAccess;
    /**
     * Modification time captured at the last FILE read; null means the file has never been read
     * through getInputStream().
     */
    private DateTimeWrapper lastReadModDateTime;
    /**
     * Set by getInputStream() only when checkInterval is positive; it is the start of the wait
     * before another check is allowed.
     */
    private DateTimeWrapper lastCheckedDate;
    /**
     * Zero or a negative value means FILE sources compare modification times on every poll, with
     * no waiting.
     */
    private final int checkInterval;
    private final TimeUnit checkIntervalTimeUnit;

    /**
     * A check interval of -1 means every poll compares the file's modification time.
     */
    public ReloadableFile(final File file) {
        filePath = file.getPath();
        storageAccess = StorageAccess.FILE;
        checkInterval = -1;
        checkIntervalTimeUnit = null;
    }

    /**
     *
     * @param file to be watched
     * @param checkInterval check interval
     * @param checkTimeUnit time unit
     */
    public ReloadableFile(final File file,
            final int checkInterval, final TimeUnit checkTimeUnit) {
        filePath = file.getPath();
        this.checkInterval = checkInterval;
        checkIntervalTimeUnit = checkTimeUnit;
        storageAccess = StorageAccess.FILE;
    }

    /**
     *
     * @param fileOrResourceAbsolutePath reloading filePath or resource
     *        path
     *        on file system or classpath (
     *        examples: file://C:\file.txt file://file.txt,
     *        classpath://folder/file.txt )
     */
    public ReloadableFile(
            final String fileOrResourceAbsolutePath) {
        // Resolves the prefix before anything else, so an unprefixed path fails here instead of at
        // read time.
        final Optional<StorageAccess> eStorageAccess = StorageAccess
                .getStorageAccess(fileOrResourceAbsolutePath);
        if (!eStorageAccess.isPresent()) {
            throw new IllegalAccessError("Resource name '"
                    + fileOrResourceAbsolutePath + "' is not valid, "
                    + "it should start with '"
                    + Joiner.on("', or '").join(
                            StorageAccess.getAllStoragePrefixes()) + "'");
        }
        storageAccess = eStorageAccess.get();
        filePath = StringUtils.remove(fileOrResourceAbsolutePath,
                storageAccess.getPrefix());
        // FILE sources get -1, so they are compared on each poll, while classpath resources get a
        // one-minute interval.
        if (storageAccess == StorageAccess.CLASSPATH) {
            // Classpath resources use a default check interval
            checkInterval = storageAccess.getDefaultCheckInterval();
            checkIntervalTimeUnit = storageAccess
                    .getDefaultCheckIntervalTimeUnit();
        } else {
            checkInterval = -1;
            checkIntervalTimeUnit = null;
        }
    }

    /**
     *
     * @param resourceName prefixed file name (
     *        examples: file://C:\file.txt file://file.txt,
     *        classpath://folder/file.txt )
     * @param checkInterval between 2 checks for new version of file
     * @param checkIntervalTimeUnit with check interval
     */
    public ReloadableFile(final String resourceName, final int checkInterval,
            final TimeUnit checkIntervalTimeUnit) {
        // Same prefix handling as the single-string constructor, but the caller's interval applies
        // to both storage kinds.
        final Optional<StorageAccess> eStorageAccess = StorageAccess
                .getStorageAccess(resourceName);
        if (!eStorageAccess.isPresent()) {
            throw new IllegalAccessError("Resource name '" + resourceName
                    + "' is not valid, it should start with '"
                    + Joiner.on("', or '").join(
                            StorageAccess.getAllStoragePrefixes()) + "'");
        }
        storageAccess = eStorageAccess.get();
        filePath = StringUtils.remove(resourceName, storageAccess.getPrefix());
        this.checkInterval = checkInterval;
        this.checkIntervalTimeUnit = checkIntervalTimeUnit;
    }

    /**
     * For FILE, the path is resolved against the process working directory when it is relative.
     * Any Throwable during the classpath lookup is reported as a missing resource.
     */
    public boolean exists() {
        switch (storageAccess) {
        case FILE:
            return new File(filePath).exists();

        case CLASSPATH:
            try {
                // The lookup mirrors getInputStream(): the system class loader first, then the
                // class loader of this class.
                return ClassLoader.getSystemResource(filePath) != null
                        || ReloadableFile.class.getClassLoader().getResource(filePath) != null;
            } catch (final Throwable e) {
                return false;
            }

        default:
            return false;
        }
    }

    /**
     * A missing source is never reported as new, even if it was never read.
     */
    public boolean isNewVersionAvailable() {
        if (!exists()) {
            return false;
        }
        switch (storageAccess) {
        case FILE:
            // A file that has not been read yet is always reported as new, so the first poll
            // triggers the first load.
            if (lastReadModDateTime == null) {
                if (logger.isVerboseEnabled()) {
                    logger.verbose("File '{}' has never been read", filePath);
                }
                return true;
            }

            // With interval 5 minutes and a read at 10:00, a poll at 10:03 returns false without
            // touching the file, and a poll at 10:06 compares modification times. Polling does not
            // move lastCheckedDate, so after the timeout every poll compares until the next read.
            if (checkInterval > 0) {
                if (DateTimeWrapper.now()
                        .minus(checkInterval, checkIntervalTimeUnit)
                        .after(lastCheckedDate)) {
                    if (logger.isVerboseEnabled()) {
                        logger.verbose("File '{}' has reached check "
                                + "timeout", filePath);
                    }
                    return isFileModificationDateTimeMoreRecentThanKnownOne();
                }
                if (logger.isVerboseEnabled()) {
                    logger.verbose("File '{}' has not reached check timeout",
                            filePath);
                }
            } else {
                return isFileModificationDateTimeMoreRecentThanKnownOne();
            }

            return false;
        case CLASSPATH:
            // With a non-positive interval getInputStream() never sets lastCheckedDate, so such a
            // classpath resource is reported as new on every poll.
            if (lastCheckedDate == null) {
                return true;
            }

            // Classpath content is not compared: once the interval has passed since the last read,
            // a new version is reported whether or not anything changed.
            return DateTimeWrapper.now()
                    .minus(checkInterval, checkIntervalTimeUnit)
                            .after(
                                    lastCheckedDate);

        default:
            return false;
        }
    }

    /**
     * Each call opens a new stream, which the caller must close, and records the read so that
     * later polls measure from now.
     */
    public InputStream getInputStream() throws Exception {

        switch (storageAccess) {
        case FILE:
            if (checkInterval > 0) {
                lastCheckedDate = DateTimeWrapper.now();
            }
            // The modification time is taken before the stream is opened. A missing file fails
            // here with IllegalStateException, before FileInputStream is reached.
            lastReadModDateTime = getSourceFileLastModificationDateTime();
            return new FileInputStream(getSourceFile());

        case CLASSPATH:
            if (checkInterval > 0) {
                lastCheckedDate = DateTimeWrapper.now();
            }
            // First try with system class loader, in case not found
            // let's try through the class loader of this class
            InputStream resource = ClassLoader
                    .getSystemResourceAsStream(filePath);
            if (resource == null) {
                resource = ReloadableFile.class.getClassLoader().getResourceAsStream(filePath);
                if (resource == null) {
                    throw new Exception("Missing resource '" + filePath + "'");
                }
            }
            return resource;

        default:
            throw new Exception("No resource found");
        }
    }

    /**
     * Only available for non classpath resources.
     */
    public File getSourceFile() {
        // For classpath sources this is just a File built from the prefix-stripped resource path,
        // resolved against the working directory, not the resource itself.
        return new File(filePath);
    }

    /**
     * The file's lastModified() milliseconds are wrapped as a DateTimeWrapper; the file must exist
     * at call time.
     */
    private DateTimeWrapper getSourceFileLastModificationDateTime() {
        if (!getSourceFile().exists()) {
            throw new IllegalStateException("File '" + filePath
                    + "' does not longer exist");
        }
        return DateTimeWrapper
                .newDateTime(getSourceFile().lastModified(),
                        TimeUnit.MILLISECONDS);
    }

    private boolean isFileModificationDateTimeMoreRecentThanKnownOne() {
        final DateTimeWrapper currentFileLastModificationDateTime =
                getSourceFileLastModificationDateTime();
        // Only a strictly later time counts, so an unchanged or older timestamp reports no new
        // version. Both callers reach this only after lastReadModDateTime has been set.
        if (currentFileLastModificationDateTime.after(lastReadModDateTime)) {
            if (logger.isVerboseEnabled()) {
                logger.verbose("File '{}' has been last modified '{}' "
                        + "which is after previous read date time '{}'",
                        filePath, currentFileLastModificationDateTime,
                        lastReadModDateTime);
            }
            return true;
        } else {
            if (logger.isVerboseEnabled()) {
                logger.verbose("File '{}' has been last modified '{}' "
                        + "which is before previous read date time '{}'",
                        filePath, currentFileLastModificationDateTime,
                        lastReadModDateTime);
            }
            return false;
        }
    }

    public String getURL() {
        Preconditions.checkState(StringUtils.isNotEmpty(filePath),
                "No file path is available");
        return new StringBuilder(storageAccess.prefix).append(filePath)
                .toString();
    }
}
