/*
 * Keeps one holder per store directory, each owning a "cache" and a "temp" subdirectory, and turns
 * incoming data into binaries or readable copies that live either in memory or on disk. Every
 * write goes through a FileBackedOverlayOutputStream in the temp directory that shares the
 * holder's ramSize counter. Once that stream is closed, it reports whether it spilled to a file,
 * and each method returns a file-backed or RAM-backed result to match. A single shared scheduled
 * thread runs each holder's run() every hour, walking the whole store directory and deleting
 * regular files whose best-known timestamp is more than 48 hours old.
 */
package com.dalvaza.papi.enovia.commons.item.impl;

import com.dalvaza.papi.enovia.commons.concurrent.NamedThreadFactory;
import com.dalvaza.papi.enovia.commons.item.BinaryContainer;
import com.dalvaza.papi.enovia.commons.item.OutputStreamSource;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.io.SizedInputStream;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Holds the overlay file directory.
 * 
 * It is intended to allow a {@link FileBackedOverlayOutputStream} to get its temp directory.
 */
public final class RAMBudgetBinaryManagerHolder implements NamedThreadFactory.NamedRunnable {
  /** Used to track root store directories, as there must not be duplication */
  private final static Map<File, RAMBudgetBinaryManagerHolder> MANAGER_SINGLETON = Maps.newHashMap();
  /** The service in charge of cleaning the old files. */
  private static ScheduledExecutorService cleanupService = null;

  /**
   * Returns the one holder for storeDir, creating it on first request; a later call with the same
   * directory gets the existing holder, so its minOverlaySize, maxDatasInMemory and logger
   * arguments are not applied. The map lock serialises both the lazy executor creation and the
   * lookup-then-insert, so two threads cannot register two holders for one directory.
   */
  public static RAMBudgetBinaryManagerHolder getInstance(final File storeDir,
      final long minOverlaySize, final long maxDatasInMemory, LoggerWrapper logger) {
    synchronized (MANAGER_SINGLETON) {
      if (RAMBudgetBinaryManagerHolder.cleanupService == null) {
        // Created at most once for all holders; Guava's exiting wrapper keeps this one-thread pool
        // from holding the JVM open at shutdown.
        RAMBudgetBinaryManagerHolder.cleanupService = MoreExecutors
            .getExitingScheduledExecutorService(//
                new ScheduledThreadPoolExecutor(1, new ThreadFactory() {

                  @Override
                  public Thread newThread(Runnable r) {
                    final Thread t = Executors.defaultThreadFactory().newThread(r);
                    if (r instanceof NamedRunnable) {
                      // The map size is read when the thread is created, so the suffix reflects
                      // how many holders were registered at that moment.
                      t.setName("FileCleanup-"
                          + NamedRunnable.class.cast(r).getName()
                          + "-" + MANAGER_SINGLETON.size());
                    } else {
                      t.setName("FileCleanup-" + MANAGER_SINGLETON.size());
                    }
                    // Daemon and lowest priority so the hourly cleanup never blocks exit and
                    // yields to request work.
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                  }
                }));
      }

      RAMBudgetBinaryManagerHolder aHolder = MANAGER_SINGLETON.get(storeDir);
      if (aHolder == null) {
        // The constructor fails if storeDir is not an existing directory, and in that case nothing
        // is scheduled or registered.
        aHolder = new RAMBudgetBinaryManagerHolder(storeDir, maxDatasInMemory, minOverlaySize, logger);
        // Initial delay 0, so the first cleanup pass starts right away and then repeats every
        // hour.
        cleanupService.scheduleAtFixedRate(aHolder, 0, 1, TimeUnit.HOURS);
        MANAGER_SINGLETON.put(storeDir, aHolder);
        logger.info("Spawns a new RAM binary manager holder ");
      }
      return aHolder;
    }
  }

  private final LoggerWrapper logger;
  private final long maxDatasInMemory;
  private final long minOverlaySize;
  private final File storeDir;
  private File cacheDir;
  private File tempDir;

  /**
   * Shared by reference with every overlay stream, RAM container and counting input stream this
   * holder creates, so all of them see one running total.
   */
  private AtomicLong ramSize = new AtomicLong(0);

  private RAMBudgetBinaryManagerHolder(File storeDir, final long maxDatasInMemory,
      final long minOverlaySize, LoggerWrapper logger) {
    this.logger = logger;
    this.storeDir = storeDir;
    this.maxDatasInMemory = maxDatasInMemory;
    this.minOverlaySize = minOverlaySize;

    this.initStoreDir();
  }

  @Override
  public String getName() {
    return this.storeDir.getAbsolutePath();
  }

  /**
   * Must run before any create method, since those write into tempDir and cacheDir; both are
   * created only if absent, one level below the existing store directory.
   */
  private void initStoreDir() {
    if (!this.storeDir.isDirectory()) {
      throw new IllegalAccessError("Store dir '" + this.storeDir + "' does not exist");
    }
    this.cacheDir = new File(this.storeDir, "cache");
    if (!this.cacheDir.exists()) {
      this.cacheDir.mkdir();
    }
    this.tempDir = new File(this.storeDir, "temp");
    if (!this.tempDir.exists()) {
      this.tempDir.mkdir();
    }
  }

  /**
   * This method creates a local copy of original.
   * 
   * @param name The original's entry name
   * @param fromIs The input stream creating the disk copy
   * @throws Exception if anything went wrong while reading input stream or creating the file
   */
  protected SizedInputStream createLocalCopy(String name, InputStream fromIs) throws Exception {
    // Holds the byte count returned by copyLarge, which is passed on so the returned stream knows
    // its length.
    long size = 0;
    // we update the binary istream with a copy of the file (to secure the stream)
    final FileBackedOverlayOutputStream diskCopy = new FileBackedOverlayOutputStream(this.tempDir,
        Long.toHexString(System.currentTimeMillis()) + "-"
            + this.getEscapedFileName(name),
        ".overlay", this.minOverlaySize, 5242880L, this.ramSize, this.maxDatasInMemory);

    try {
      try {
        size = IOUtils.copyLarge(fromIs, diskCopy);
      } finally {
        // Closed before isFileOverlay is checked, so the stream's final choice between memory and
        // file is settled first.
        diskCopy.close();
      }
      // The life time of the file will be tied to the stream returned
      if (diskCopy.isFileOverlay()) {
        // createTempFile makes an empty placeholder directly in storeDir, and the overlay file is
        // then moved over it. Here the name is cleaned with a regex, so "my file(1).txt" becomes
        // "my_file_1_.txt".
        final File secondFile = File.createTempFile(Long.toHexString(System.currentTimeMillis())
            + "-" + name.replaceAll("[^a-zA-Z0-9\\.\\-]", "_"), ".bin", this.storeDir);
        Files.move(diskCopy.getFile().toPath(), secondFile.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
        // On-disk case: the moved file is now tied to the returned stream rather than to the temp
        // directory.
        return new SizedInputStream(new DeleteOnCloseFileInputStream(secondFile), size);
      } else {
        // In-memory case: the counting stream adds the array length back to ramSize when it is
        // closed.
        return new SizedInputStream(new RamCountingByteArryInputStream(diskCopy.getByteArray(), this.ramSize), size);
      }
    } catch (Exception e) {
      // Only a file overlay leaves something on disk; an in-memory copy needs no cleanup before
      // rethrowing.
      if (diskCopy.isFileOverlay()) {
        FileUtils.deleteQuietly(diskCopy.getFile());
      }
      throw e;
    }
  }

  /**
   * Creates the binary based on an input stream.
   * 
   * @param entryName The entry name
   * @param fromIs The data to read
   * @return The binary container
   * @throws Exception if anything went wrong while reading input stream or copying data
   */
  protected BinaryContainer createBinary(String componentName, String entryName, String version,
      String path, boolean internal, InputStream fromIs) throws Exception {
    // Same overlay flow as createLocalCopy, but the result is a container. A file overlay is
    // handed to FileBinaryContainer along with cacheDir, while a byte array goes to
    // RAMBinaryContainer with the shared ramSize.
    final FileBackedOverlayOutputStream diskCopy = new FileBackedOverlayOutputStream(this.tempDir,
        Long.toHexString(System.currentTimeMillis()) + "-"
            + this.getEscapedFileName(entryName),
        ".overlay", this.minOverlaySize, 5242880L, this.ramSize, this.maxDatasInMemory);

    try {
      try {

        IOUtils.copyLarge(fromIs, diskCopy);
      } finally {
        diskCopy.close();
      }

      if (diskCopy.isFileOverlay()) {
        return FileBinaryContainer.create(this.cacheDir, componentName, entryName, version, path,
            internal, diskCopy.getFile());
      } else {
        return RAMBinaryContainer.create(componentName, entryName, version, path,
            internal, diskCopy.getByteArray(), this.ramSize);
      }
    } catch (Exception e) {
      if (diskCopy.isFileOverlay()) {
        FileUtils.deleteQuietly(diskCopy.getFile());
      }
      throw e;
    }
  }

  protected BinaryContainer createBinary(String componentName, String entryName, String version,
      String path, boolean internal, OutputStreamSource source) throws Exception {
    final FileBackedOverlayOutputStream diskCopy = new FileBackedOverlayOutputStream(this.tempDir,
        Long.toHexString(System.currentTimeMillis()) + "-"
            + this.getEscapedFileName(entryName),
        ".overlay", this.minOverlaySize, 5242880L, this.ramSize, this.maxDatasInMemory);

    try {
      try {
        // The source writes straight into the overlay, so no intermediate InputStream is needed.
        source.writeTo(diskCopy);
      } finally {
        diskCopy.close();
      }

      if (diskCopy.isFileOverlay()) {
        return FileBinaryContainer.create(this.cacheDir, componentName, entryName, version, path,
            internal, diskCopy.getFile());
      } else {
        return RAMBinaryContainer.create(componentName, entryName, version, path,
            internal, diskCopy.getByteArray(), this.ramSize);
      }
    } catch (Exception e) {
      // The inner try keeps a failure during deletion from replacing the original exception e,
      // which is always rethrown.
      try {
        if (diskCopy.isFileOverlay()) {
          FileUtils.deleteQuietly(diskCopy.getFile());
        }
      } catch (Throwable t) {
        this.logger.error("Cannot delete file because of {}. It may be caused by the outstanding error", t.toString());
      }
      throw e;
    }
  }

  /**
   * Characters replaced with '_' in overlay names; any other character is kept as is.
   */
  private static final char[] FILE_ESCAPED_CHARS = { ';', ':', '(', ')', '\'', '/' };

  /**
   * Replaces each listed character in turn, so "a/b:c(1)" becomes "a_b_c_1_".
   */
  private String getEscapedFileName(String entryName) {
    String filename = entryName;
    for (char ichar : FILE_ESCAPED_CHARS) {
      filename = StringUtils.replaceChars(filename, ichar, '_');
    }
    return filename;
  }


  /**
   * Wraps the array in a ByteArrayInputStream and reuses the stream overload, so byte input
   * follows the same RAM-or-file decision.
   */
  protected BinaryContainer createBinary(String componentName, String entryName, String version, String path,
      boolean internal, byte[] bytes) throws Exception {
    return this.createBinary(componentName, entryName, version, path, internal, new ByteArrayInputStream(bytes));
  }


  /** The maximum time the file should be kept alive, after which we consider it needs to be cleaned up */
  private static final long MAX_LIVE_DURATION = TimeUnit.HOURS.toMillis(48);
  /**
   * Pairs a file marked for deletion with the timestamp that made it expire, for the log messages.
   */
  private static final class ToDelete {
    public ToDelete(File file, Date since) {
      this.file = file;
      this.since = since;
    }

    public final File file;
    public final Date since;

    @Override
    public String toString() {
      return "{filename: " + this.file.getName() + ", since: " + this.since.toString() + "}";
    }
  }

  /**
   * A single cleanup pass over the entire store tree, including cache, temp and the moved .bin
   * files. Candidates are gathered per directory by visitFile and deleted when that directory is
   * left.
   */
  @Override
  public void run() {
    final Path rootDir = this.storeDir.toPath();
    try {
      Files.walkFileTree(rootDir, new FileVisitor<Path>() {
        // Candidates for the directory currently being walked; emptied at the end of each
        // postVisitDirectory.
        private final List<ToDelete> toDelete = Lists.newArrayList();
        private Path currentDir;

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
          // The list holds only the current directory's files. Subdirectories are entered before
          // the parent's post-visit, so a parent's files seen before descending are handled first,
          // and the list is emptied after each directory.
          if (!this.toDelete.isEmpty()) {
            this.postVisitDirectory(dir.getParent(), null);
          }
          this.currentDir = dir;
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
          this.currentDir = dir;
          if (!this.toDelete.isEmpty()) {
            final List<ToDelete> deleted = Lists.newArrayList();
            final List<ToDelete> fail = Lists.newArrayList();
            for (final ToDelete todel : this.toDelete) {
              if (!todel.file.delete()) {
                fail.add(todel);
              } else {
                deleted.add(todel);
              }
              // Logs and clears in batches once a list passes 20 entries, which is at 21, so a
              // single message never carries an unbounded list.
              if (deleted.size() > 20) {
                RAMBudgetBinaryManagerHolder.this.logger.warn(
                    "In directory "
                        + this.currentDir.toAbsolutePath()
                        + " files have been here for more than "
                        + DurationFormatUtils.formatDurationHMS(MAX_LIVE_DURATION)
                        + " and have been deleted. This may be because of a sudden process shutdown."
                        + "The files are: '"
                        + Joiner.on("', '").join(deleted) + "'.");
                deleted.clear();
              }
              if (fail.size() > 20) {
                RAMBudgetBinaryManagerHolder.this.logger.error(//
                    "In directory "
                        + this.currentDir.toAbsolutePath()
                        + " files have been here for more than "
                        + DurationFormatUtils.formatDurationHMS(MAX_LIVE_DURATION)
                        + "but could not be deleted. These are there because of errors and will clog the filesystem if nothing is done."
                        + "The files are: '"
                        + Joiner.on("', '").join(fail) + "'.");
                fail.clear();
              }
            }
            // Reports the remainder smaller than a full batch.
            if (!deleted.isEmpty()) {
              RAMBudgetBinaryManagerHolder.this.logger.warn(
                  "In directory "
                      + this.currentDir.toAbsolutePath()
                      + " files have been here for more than "
                      + DurationFormatUtils.formatDurationHMS(MAX_LIVE_DURATION)
                      + " and have been deleted. This may be because of a sudden process shutdown."
                      + "The files are: '"
                      + Joiner.on("', '").join(deleted) + "'.");
              deleted.clear();
            }
            if (!fail.isEmpty()) {
              RAMBudgetBinaryManagerHolder.this.logger.error(//
                  "In directory "
                      + this.currentDir.toAbsolutePath()
                      + " files have been here for more than "
                      + DurationFormatUtils.formatDurationHMS(MAX_LIVE_DURATION)
                      + "but could not be deleted. These are there because of errors and will clog the filesystem if nothing is done."
                      + "The files are: '"
                      + Joiner.on("', '").join(fail) + "'.");
              fail.clear();
            }
          }
          this.toDelete.clear();
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          // Directories and special files are skipped; only regular files can expire.
          if (!attrs.isRegularFile()) {
            return FileVisitResult.CONTINUE;
          }
          final File theFile = file.toFile();
          if (theFile == null) {
            return FileVisitResult.CONTINUE;
          }
          final long creationTime;
          // Uses the first of last access, last modification or creation time that is positive,
          // and falls back on the name's hex prefix only when all three are zero or negative.
          if (attrs.lastAccessTime().toMillis() > 0) {
            creationTime = attrs.lastAccessTime().toMillis();
          } else if (attrs.lastModifiedTime().toMillis() > 0) {
            creationTime = attrs.lastModifiedTime().toMillis();
          } else if (attrs.creationTime().toMillis() > 0) {
            creationTime = attrs.creationTime().toMillis();
          } else if (theFile.getName().indexOf('-') > 0) {
            // Fall back on the hexadecimal timestamp prefix of the file name
            long tmp = 0;
            try {
              // A prefix that is not valid hex is logged and leaves tmp at 0, which marks the file
              // for deletion below.
              tmp = Long.parseLong(theFile.getName().substring(0, theFile.getName().indexOf('-')), 16);
            } catch (NumberFormatException e) {
              RAMBudgetBinaryManagerHolder.this.logger.error("Cleanup failed to parse file's creation time '{}'", theFile.getName(), e);
            }
            creationTime = tmp;
          } else {
            creationTime = 0;
          }

          // A file whose timestamp is zero always expires. For example, a file last accessed 50
          // hours ago gives creationTime + 48h, which is 2 hours before now, so it is queued.
          if (creationTime == 0 || creationTime + MAX_LIVE_DURATION < System.currentTimeMillis()) {
            this.toDelete.add(new ToDelete(theFile, new Date(creationTime)));
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
          // The walk continues past unreadable entries, so one bad entry does not stop the rest of
          // the cleanup.
          if (Files.isDirectory(file)) {
            RAMBudgetBinaryManagerHolder.this.logger.error(
                "Failed to enter in directory " + file + " its file will not be cleaned-up", exc);
          } else {
            RAMBudgetBinaryManagerHolder.this.logger.error(
                "Failed to query file " + file + " it will not be cleaned-up", exc);
          }
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      // Caught so the scheduled task does not throw; an exception escaping run() would cancel
      // later hourly runs.
      this.logger.error(
          "File cleaner encountered unexecped error. Will still keep going until the parent process is terminated", e);
    }
  }

}
