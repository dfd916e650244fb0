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

    private final String filePath;
    private final StorageAccess storageAccess;

    /**
     * Modification time as of the last getInputStream(); while null, isNewVersionAvailable()
     * reports true.
     */
    private DateTimeWrapper lastReadModDateTime;
    /**
     * Time of the last read, kept only when checkInterval is positive; otherwise it stays null.
     */
    private DateTimeWrapper lastCheckedDate;

    /**
     * Zero or negative means no throttling. It is -1 when no interval is given, except for
     * class-path names, which take the one-minute enum default.
     */
    private final int checkInterval;
    private final TimeUnit checkIntervalTimeUnit;

    public ReloadableFile(File file) {
        this.filePath = file.getPath();
        this.storageAccess = StorageAccess.FILE;
        this.checkInterval = -1;
        this.checkIntervalTimeUnit = null;
    }

    public ReloadableFile(File file, int checkInterval, TimeUnit checkIntervalTimeUnit) {
        this.filePath = file.getPath();
        this.checkInterval = checkInterval;
        this.checkIntervalTimeUnit = checkIntervalTimeUnit;
        this.storageAccess = StorageAccess.FILE;
    }

    public ReloadableFile(String resourceName) {
        Optional<StorageAccess> storageAccessOptional = StorageAccess.getStorageAccess(resourceName);
        if (!storageAccessOptional.isPresent()) {
            throw new IllegalAccessError("Resource name '" + resourceName + "' is not valid, it should start with '" + Joiner.on("', or '").join(StorageAccess.getAllStoragePrefixes()) + "'");
        }
        this.storageAccess = storageAccessOptional.get();
        this.filePath = StringUtils.remove(resourceName, storageAccess.getPrefix());
        if (storageAccess == StorageAccess.CLASSPATH) {
            this.checkInterval = storageAccess.getDefaultCheckInterval();
            this.checkIntervalTimeUnit = storageAccess.getDefaultCheckIntervalTimeUnit();
        } else {
            this.checkInterval = -1;
            this.checkIntervalTimeUnit = null;
        }
    }

    /**
     * Same parsing as the one-argument constructor, but the given interval replaces any default,
     * for files as well.
     */
    public ReloadableFile(String resourceName, int checkInterval, TimeUnit checkIntervalTimeUnit) {
        Optional<StorageAccess> storageAccessOptional = StorageAccess.getStorageAccess(resourceName);
        if (!storageAccessOptional.isPresent()) {
            throw new IllegalAccessError("Resource name '" + resourceName + "' is not valid, it should start with '" + Joiner.on("', or '").join(StorageAccess.getAllStoragePrefixes()) + "'");
        }
        this.storageAccess = storageAccessOptional.get();
        this.filePath = StringUtils.remove(resourceName, storageAccess.getPrefix());
        this.checkInterval = checkInterval;
        this.checkIntervalTimeUnit = checkIntervalTimeUnit;
    }

    public boolean exists() {
        switch (storageAccess) {
            case FILE:
            return new File(filePath).exists();
            case CLASSPATH:
            try {
                // The same lookups as getInputStream() are tried, and the stream is closed at once.
                InputStream is = openClasspathResource();
                if (is == null) {
                    return false;
                }
                is.close();
                return true;
            } catch (Throwable t) {
                return false;
            }
            default:
            return false;
        }
    }

    /**
     * A resource that cannot be found gives false, so a deleted file is never reported as a new
     * version.
     */
    public boolean isNewVersionAvailable() {
        if (!exists()) {
            return false;
        }

        switch (storageAccess) {
            case FILE:
            // Never read yet: report a change so that the first load happens.
            if (lastReadModDateTime == null) {
                if (logger.isVerboseEnabled()) {
                    logger.verbose("File '{}' has never been read", filePath);
                }
                return true;
            }
            // Example with a five-minute interval: after a read at T, a call at T+4 min returns
            // false without touching the disk. At T+6 min, T+1 min is after T, so the modification
            // time is compared. lastCheckedDate is not moved here, so past the interval every call
            // reads the modification time until the next getInputStream().
            if (this.checkInterval > 0) {
                if (DateTimeWrapper.now().minus(checkInterval, checkIntervalTimeUnit).after(lastCheckedDate)) {
                    if (logger.isVerboseEnabled()) {
                        logger.verbose("File '{}' has reached check timeout", filePath);
                    }
                    return isFileModificationDateTimeMoreRecentThanKnownOne();
                } else {
                    if (logger.isVerboseEnabled()) {
                        logger.verbose("File '{}' has not reached check timeout", filePath);
                    }
                    return false;
                }
            } else {
                return isFileModificationDateTimeMoreRecentThanKnownOne();
            }

            case CLASSPATH:
            // Never read, or read with a non-positive interval, leaves lastCheckedDate null, so
            // this returns true on every call in those cases.
            if (lastCheckedDate == null) {
                return true;
            }
            if (DateTimeWrapper.now().minus(checkInterval, checkIntervalTimeUnit).after(lastCheckedDate)) {
                return true;
            } else {
                return false;
            }

            default:
            return false;
        }
    }

    /**
     * The caller must close the returned stream.
     */
    public InputStream getInputStream() throws Exception {
        switch (storageAccess) {
            case FILE:
            lastCheckedDate = this.checkInterval > 0 ? lastCheckedDate = DateTimeWrapper.now() : null;
            // The modification time is read before the stream opens. A file gone by now throws
            // IllegalStateException here, after lastCheckedDate has already been moved.
            lastReadModDateTime = getSourceFileLastModificationDateTime();
            return new FileInputStream(getSourceFile());
            case CLASSPATH:
            lastCheckedDate = this.checkInterval > 0 ? lastCheckedDate = DateTimeWrapper.now() : null;
            // An exception is thrown only when both class loaders fail.
            InputStream is = openClasspathResource();
            if (is == null) {
                throw new Exception("Missing resource '" + filePath +"'");
            }
            return is;
            default:
            throw new Exception("No resource found");
        }
    }

    /** The resource through the system class loader, else through the class loader of this class; null when neither has it. */
    private InputStream openClasspathResource() {
        InputStream is = ClassLoader.getSystemResourceAsStream(filePath);
        return is != null ? is : ReloadableFile.class.getClassLoader().getResourceAsStream(filePath);
    }

    /**
     * Access to the source file
     */
    public File getSourceFile() {
        return new File(filePath);
    }

    /**
     * Wraps the millisecond value of File.lastModified(), and throws IllegalStateException if the
     * file is gone.
     */
    private DateTimeWrapper getSourceFileLastModificationDateTime() {
        if (!getSourceFile().exists()) {
            throw new IllegalStateException("File '" + filePath + "' does not longer exist");
        }
        return DateTimeWrapper.newDateTime(getSourceFile().lastModified(), TimeUnit.MILLISECONDS);
    }

    private boolean isFileModificationDateTimeMoreRecentThanKnownOne() {
        DateTimeWrapper lastModDateTime = getSourceFileLastModificationDateTime();
        // Strictly after: a modification time equal to the recorded one gives false.
        if (lastModDateTime.after(lastReadModDateTime)) {
            if (logger.isVerboseEnabled()) {
                logger.verbose("File '{}' has been last modified '{}' which is after previous read date time '{}'", filePath, lastModDateTime, lastReadModDateTime);
            }
            return true;
        }
        if (logger.isVerboseEnabled()) {
            logger.verbose("File '{}' has been last modified '{}' which is before previous read date time '{}'", filePath, lastModDateTime, lastReadModDateTime);
        }
        return false;
    }

    private static enum StorageAccess {

        /**
         * getStorageAccess tests the prefixes in this order, and the first match wins.
         */
        FILE("file://", 5, TimeUnit.MINUTES),
        CLASSPATH("classpath://", 1, TimeUnit.MINUTES);

        private final String prefix;

        private final int defaultCheckInterval;

        private final TimeUnit defaultCheckIntervalTimeUnit;

        private StorageAccess(String prefix, int defaultCheckInterval, TimeUnit defaultCheckIntervalTimeUnit) {
            this.prefix = prefix;
            this.defaultCheckInterval = defaultCheckInterval;
            this.defaultCheckIntervalTimeUnit = defaultCheckIntervalTimeUnit;
        }

        private String getPrefix() {
            return prefix;
        }

        private int getDefaultCheckInterval() {
            return defaultCheckInterval;
        }

        private TimeUnit getDefaultCheckIntervalTimeUnit() {
            return defaultCheckIntervalTimeUnit;
        }

        private static Optional<StorageAccess> getStorageAccess(String resourceName) {
            if (StringUtils.isEmpty(resourceName)) {
                return Optional.absent();
            }
            for (StorageAccess storageAccess : StorageAccess.values()) {
                if (StringUtils.startsWith(resourceName, storageAccess.getPrefix())) {
                    return Optional.of(storageAccess);
                }
            }
            return Optional.absent();
        }

        /**
         * Used to list the valid prefixes in the constructors' error message.
         */
        private static Iterable<String> getAllStoragePrefixes() {
            List<String> prefixes = Lists.newArrayList();
            for (StorageAccess storageAccess : StorageAccess.values()) {
                prefixes.add(storageAccess.getPrefix());
            }
            return prefixes;
        }

    }

    public String getURL() {
        Preconditions.checkState(StringUtils.isNotEmpty(filePath), "No file path is available");
        StringBuilder sb = new StringBuilder();
        sb.append(storageAccess.prefix);
        sb.append(filePath);
        return sb.toString();
    }

}
