/*
 * Keeps binaries for items within a memory budget. Each new binary is first written to a temp
 * file. It is then held in RAM as a RAMBinaryContainer while the running total stays at or below
 * 95% of maxDatasInMemory; otherwise it is moved into a cache directory as a FileBinaryContainer.
 * Three maps, all guarded by REFS_HOLDERS, link item URIs to refs, ref keys to item URIs, and ref
 * keys to time-stamped containers, while ramSize counts bytes held in memory. getInstance creates
 * one shared holder and starts run on its own thread, where a cleaner drops entries older than a
 * day. Binaries are created first and attached to items afterwards.
 */
package com.dalvaza.papi.enovia.commons.item.impl;

import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.item.BinaryContainer;
import com.dalvaza.papi.enovia.commons.item.BinaryRef;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.item.OutputStreamSource;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class RAMBudgetBinaryManagerHolder implements Runnable {

	/**
	 * Guards only the lazy creation of INSTANCE.
	 */
	private final static Object SINGLETON_LOCK = new Object();
	/**
	 * Monitor for all three maps and for the budget check followed by the ramSize update, so two
	 * creates cannot both pass the same check.
	 */
	private final static Object REFS_HOLDERS = new Object();
	/**
	 * Replaced by underscores in names used to build temp file names.
	 */
	private static final Collection<String> FILE_ESCAPED_CHARS = Lists
			.newArrayList(";", ":", "(", ")");

	private final LoggerWrapper logger;
	/**
	 * The spill threshold is 95% of this; with 1,000,000 bytes, ramSize 900,000 and a new
	 * 60,000-byte binary, 960,000 > 950,000, so it goes to the cache directory.
	 */
	private final long maxDatasInMemory;
	private final File storeDir;
	/**
	 * Set by initStoreDir to the cache and temp subdirectories of storeDir.
	 */
	private File cacheDir;
	private File tempDir;

	/**
	 * itemUID2BinaryRefs is updated under REFS_HOLDERS in attach, releaseBinaries and the
	 * cleaner, like the other two maps.
	 */
	private final Map<String, Iterable<DateTimeHolder<BinaryRef>>> itemUID2BinaryRefs = Maps
			.newHashMap();
	/**
	 * Ref key to the URIs of the items it is attached to; releaseBinaries uses this to find
	 * binaries that no item holds any more.
	 */
	private final Map<String, Iterable<String>> binaryRefs2ItemUID = Maps
			.newHashMap();
	/**
	 * Ref key to its container plus the time it was stored; the cleaner ages entries by that time.
	 */
	private final Map<String, DateTimeHolder<BinaryContainer>> binaryRefKey2BinaryContainers = Maps
			.newHashMap();

	/**
	 * Sum of the sizes of RAMBinaryContainer entries; raised on create, lowered by delete and by
	 * the cleaner.
	 */
	private AtomicLong ramSize = new AtomicLong(0);

	/**
	 * Singleton instance (bind runner to thread)
	 */
	private static RAMBudgetBinaryManagerHolder INSTANCE = null;

	/**
	 * Create the holder (singleton)
	 * 
	 * @param storeDir
	 *            binary files will be stored here if ram size is exceeded
	 */
	public static RAMBudgetBinaryManagerHolder getInstance(File storeDir,
			long maxDatasInMemory, LoggerWrapper logger) {

		if (INSTANCE == null) {
			synchronized (SINGLETON_LOCK) {
				if (INSTANCE == null) {
					INSTANCE = new RAMBudgetBinaryManagerHolder(storeDir,
							maxDatasInMemory, logger);
					// Starts the endless cleaner loop in run on a dedicated executor thread.
					Executors.newSingleThreadExecutor().execute(INSTANCE);
				}
			}
		}

		return INSTANCE;
	}

	/**
	 * The default budget is FileUtils.ONE_GB / 2, which is 536,870,912 bytes.
	 */
	public RAMBudgetBinaryManagerHolder(File storeDir, LoggerWrapper logger) {
		this.logger = logger;
		this.maxDatasInMemory = FileUtils.ONE_GB / 2;
		this.storeDir = storeDir;
		this.initStoreDir();
	}

	public RAMBudgetBinaryManagerHolder(File storeDir, long maxDatasInMemory,
			LoggerWrapper logger) {
		this.logger = logger;
		this.storeDir = storeDir;
		this.maxDatasInMemory = maxDatasInMemory;
		this.initStoreDir();
	}

	/**
	 * storeDir must already be a directory, else an IllegalAccessError (an Error, not an
	 * Exception) is thrown; cache and temp are created if absent.
	 */
	private void initStoreDir() {
		if (!this.storeDir.isDirectory()) {
			throw new IllegalAccessError("Store dir '" + this.storeDir
					+ "' does not exist");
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
	 * Consumes and closes the stream. The temp name joins the SHA-256 hex of the escaped name and
	 * fileName with a random number, so two uploads of the same name write to different temp
	 * files.
	 */
	protected BinaryRef createBinary(String source, String name,
			String fileName, String mimeType, boolean master,
			InputStream stream) throws Exception {

		// copy stream to temp file
		File tempFile = new File(this.tempDir, DigestUtils
				.sha256Hex(this.getEscapedFileName(name)
						+ this.getEscapedFileName(fileName))
				+ "-" + Math.random() + ".bin");

		if (tempFile.exists()) {
			FileUtils.deleteQuietly(tempFile);
		}

		FileOutputStream tempFileOutputStream = new FileOutputStream(tempFile);
		IOUtils.copy(stream, tempFileOutputStream);
		stream.close();
		tempFileOutputStream.close();

		long size = FileUtils.sizeOf(tempFile);
		synchronized (REFS_HOLDERS) {

			if (this.ramSize.get() + size > this.maxDatasInMemory * 0.95) {

				// store data in file store
				FileBinaryContainer fBinaryContainer = FileBinaryContainer
						.create(this.cacheDir, source, name, fileName,
								mimeType, master, tempFile);
				// File entries are not counted in ramSize. The map key comes from the returned
				// ref, which differs from a ref built from these arguments when
				// FileBinaryContainer.create chose a suffixed name.
				this.binaryRefKey2BinaryContainers.put(fBinaryContainer
						.getRef().getRefKey(), new DateTimeHolder<BinaryContainer>(
						fBinaryContainer));
				return fBinaryContainer.getRef();
			}

			// Reserved before reading the file, and released by delete() or when the cleaner drops
			// the entry.
			this.ramSize.addAndGet(size);

			FileInputStream myFileInputStream = new FileInputStream(tempFile);
			RAMBinaryContainer binary = RAMBinaryContainer.create(source,
					name, fileName, mimeType, master, IOUtils
							.toByteArray(myFileInputStream));

			myFileInputStream.close();

			// Once the bytes are in memory the temp file is no longer needed; if deletion fails,
			// it is only logged, and the cleaner later removes temp files older than two days.
			if (!tempFile.delete()) {
				this.logger.warn("Failed to delete file '{}'", tempFile);
			}

			// A second binary with the same source, name, fileName and mimeType gets the same ref
			// key and replaces the earlier entry.
			this.binaryRefKey2BinaryContainers.put(binary.getRef().getRefKey(),
					new DateTimeHolder<BinaryContainer>(binary));
			return binary.getRef();
		}

	}

	/**
	 * Same budget decision as the stream variant, but the content is produced by
	 * outputStreamSource, and the outer finally always cleans up the temp file.
	 */
	protected BinaryRef createBinary(String source, String name,
			String fileName, String mimeType, boolean master,
			OutputStreamSource outputStreamSource) throws Exception {

		// write source to temp file
		File file = File.createTempFile(DigestUtils
				.sha256Hex(this.getEscapedFileName(name)
						+ this.getEscapedFileName(fileName)), ".bin",
				this.tempDir);

		// createTempFile has already created an empty file under a unique name; it is removed here
		// and recreated by the FileOutputStream below.
		if (file.exists()) {
			FileUtils.deleteQuietly(file);
		}
		try {
			FileOutputStream myFileOutputStream = new FileOutputStream(file);
			try {
				// The stream is closed even if writeTo throws; the exception then propagates, and
				// the outer finally removes the partial file.
				outputStreamSource.writeTo(myFileOutputStream);
			} finally {
				IOUtils.closeQuietly(myFileOutputStream);
			}

			long currentSize = FileUtils.sizeOf(file);
			synchronized (REFS_HOLDERS) {
				if (this.ramSize.get() + currentSize > this.maxDatasInMemory
						* 0.95) {

					// store data in file store
					FileBinaryContainer fBinaryContainer = FileBinaryContainer
							.create(this.cacheDir, source, name, fileName,
									mimeType, master, file);
					this.binaryRefKey2BinaryContainers.put(fBinaryContainer
							.getRef().getRefKey(),
							new DateTimeHolder<BinaryContainer>(
									fBinaryContainer));
					return fBinaryContainer.getRef();
				}

				this.ramSize.addAndGet(currentSize);

				// store data in ram
				RAMBinaryContainer binary = RAMBinaryContainer.create(source, name,
						fileName, mimeType, master, FileUtils.readFileToByteArray(file));

				this.binaryRefKey2BinaryContainers.put(binary.getRef().getRefKey(),
						new DateTimeHolder<BinaryContainer>(binary));
				return binary.getRef();
			}
		} finally {
			// After a move into the cache, exists() is false and nothing happens. After a RAM
			// load, or when an equal-size cache file was reused, the leftover temp file is removed
			// here.
			if (file.exists() && !FileUtils.deleteQuietly(file)) {
				this.logger.warn("Failed to delete temporary file "
						+ file.getAbsolutePath());
			}
		}

	}

	/**
	 * Example: "a(1);b" becomes "a_1__b". A null input stays null and then concatenates as "null".
	 */
	private String getEscapedFileName(String fileName) {
		String result = fileName;
		for (String escapedChar : FILE_ESCAPED_CHARS) {
			result = StringUtils.replace(result, escapedChar, "_");
		}

		return result;
	}

	/**
	 * Even in-memory data goes through the temp-file path, so it is written to disk once before
	 * the budget decision.
	 */
	protected BinaryRef createBinary(String source, String name,
			String fileName, String mimeType, boolean master, byte[] datas)
			throws Exception {
		return this.createBinary(source, name, fileName, mimeType, master,
				new ByteArrayInputStream(datas));

	}

	/**
	 * Only the map lookup is locked; the container is unwrapped after the lock is released.
	 * Returns null when the key is absent.
	 */
	protected BinaryContainer getBinary(BinaryRef ref) {
		Object containerHolder = null;
		synchronized (REFS_HOLDERS) {

			if (!this.binaryRefKey2BinaryContainers.containsKey(ref.getRefKey())) {
				return null;
			}

			containerHolder = this.binaryRefKey2BinaryContainers.get(ref
					.getRefKey());
		}

		return ((DateTimeHolder<BinaryContainer>) containerHolder).getValue();
	}

	protected void delete(BinaryContainer binary) {
		this.delete(binary.getRef());
	}

	/**
	 * A RAM entry gives its size back to ramSize, and a file entry has its file deleted, with
	 * failures only logged. The key is removed even when no entry existed. The two link maps are
	 * not touched.
	 */
	protected void delete(BinaryRef binaryRef) {
		synchronized (REFS_HOLDERS) {

			DateTimeHolder<BinaryContainer> holder = this.binaryRefKey2BinaryContainers
					.get(binaryRef.getRefKey());
			if (holder != null) {

				if (holder.getValue() instanceof RAMBinaryContainer) {
					this.ramSize
							.set(this.ramSize.get() - holder.getValue().getSize());
				} else if (holder.getValue() instanceof FileBinaryContainer) {
					try {
						((FileBinaryContainer) holder.getValue()).delete();
					} catch (Exception e) {
						this.logger
								.error("Failed to delete binary file '{}'", e,
										holder.getValue().getRef().getRefKey());
					}
				}

			}

			this.binaryRefKey2BinaryContainers.remove(binaryRef.getRefKey());
		}
	}

	/**
	 * A null item or a null binary is logged and ignored. The DateTimeHolder stamps the link with
	 * the current time, which starts its one-day life in the cleaner.
	 */
	public void attach(Item item, BinaryRef binary) {

		if (item == null) {
			this.logger.error("Trying to attach a binary to a null item");
			return;
		}

		if (binary == null) {
			this.logger.error("Trying to attach a null binary to item '{}'",
					item.getURI());
			return;
		}

		synchronized (REFS_HOLDERS) {
			MapHelper.appendIterable(this.itemUID2BinaryRefs, item.getURI(),
					new DateTimeHolder<BinaryRef>(binary));
			MapHelper.appendIterable(this.binaryRefs2ItemUID, binary
					.getRefKey(), item.getURI());
		}

	}

	/**
	 * For each container of the item, removes the item's URI from that ref key's list. Example:
	 * with key K linked to [u1, u2], releasing u1 leaves [u2], and releasing u2 afterwards deletes
	 * K's container. The lock is taken once per binary, so other threads can run in between.
	 */
	public void releaseBinaries(final Item item) {

		for (BinaryContainer binary : item.getBinaryContainers()) {
			synchronized (REFS_HOLDERS) {
				if (this.binaryRefs2ItemUID
						.containsKey(binary.getRef().getRefKey())) {

					Iterable<String> relatedItemUris = this.binaryRefs2ItemUID
							.get(binary.getRef().getRefKey());
					if (relatedItemUris != null) {

						ArrayList<String> relatedItemUrisWithoutItem = Lists
								.newArrayList(Iterables.filter(
										relatedItemUris, new Predicate<String>() {
											@Override
											public boolean apply(String itemUri) {
												return !item.getURI()
														.equals(itemUri);
											}
										}));

						if (Iterables.isEmpty(relatedItemUrisWithoutItem)) {
							this.binaryRefs2ItemUID.remove(binary.getRef()
									.getRefKey());
							// delete locks REFS_HOLDERS again, which is allowed because Java
							// monitors are reentrant.
							this.delete(binary);
						} else {
							this.binaryRefs2ItemUID.put(binary.getRef()
									.getRefKey(), relatedItemUrisWithoutItem);
						}
					}
				}
			}
		}
		// Runs even when the item had no containers, so its own link list is always removed.
		synchronized (REFS_HOLDERS) {
			this.itemUID2BinaryRefs.remove(item.getURI());
		}
	}

	/**
	 * Returns an immutable list in attach order, or an empty list when the item has no links. It
	 * skips refs whose container was deleted or aged out, and it keeps only the first ref for each
	 * name and file name pair.
	 */
	public Collection<BinaryContainer> getBinaries(Item forItem) {

		ImmutableList.Builder<BinaryContainer> result = ImmutableList.builder();
		Set<String> alreadyReadBinaries = Sets.newHashSet();

		synchronized (REFS_HOLDERS) {

			if (!this.itemUID2BinaryRefs.containsKey(forItem.getURI())) {
				return Collections.emptyList();
			}

			for (DateTimeHolder<BinaryRef> ref : this.itemUID2BinaryRefs
					.get(forItem.getURI())) {

				if (this.binaryRefKey2BinaryContainers.containsKey(ref
						.getValue().getRefKey())) {

					// Two refs with the same name and fileName on one item count as duplicates
					// even if their ref keys differ, for example when one of them came from a
					// suffixed cache file.
					String uniqueName = new StringBuilder(forItem.getURI())
							.append(ref.getValue().getName())
							.append(ref.getValue().getFileName()).toString();
					if (!alreadyReadBinaries.contains(uniqueName)) {
						result
								.add(this.binaryRefKey2BinaryContainers
										.get(ref.getValue().getRefKey())
										.getValue());
						alreadyReadBinaries.add(uniqueName);
					} else {
						this.logger
								.verbose(
										"On bus '{}' 2 parts with the same name and file name='{}', fileName='{}'",
										forItem.getURI(),
										ref.getValue().getName(), ref
												.getValue().getFileName());
					}

				}
			}

		}

		return result.build();
	}

	/**
	 * Filters getBinaries with StringUtils.startsWith, which is null-safe: a null name matches
	 * only a null prefix. The result is a new mutable list.
	 */
	public Collection<BinaryContainer> getBinariesByNamePrefix(Item forItem,
			String namePrefix) {

		Collection<BinaryContainer> result = Lists.newArrayList();
		for (BinaryContainer binary : this.getBinaries(forItem)) {
			if (StringUtils.startsWith(binary.getRef().getName(), namePrefix)) {
				result.add(binary);
			}

		}

		return result;
	}

	/**
	 * Stamps a value with the time the holder was constructed; the cleaner compares that time with
	 * its cutoff.
	 */
	private static class DateTimeHolder<V> {

		private final DateTimeWrapper storageDate = DateTimeWrapper.now();
		private final V value;

		public DateTimeHolder(V value) {
			this.value = value;
		}

		public DateTimeWrapper getStorageDate() {
			return this.storageDate;
		}

		public V getValue() {
			return this.value;
		}

	}

	/**
	 * Loops forever. A Throwable from runCleaner is logged and the loop goes on, but the
	 * one-minute sleep at the end of runCleaner is skipped for that round.
	 */
	@Override
	public void run() {
		while (true) {
			try {
				this.runCleaner();
			} catch (Throwable e) {
				this.logger.error(
						"An uncaught error has occured while cleaning file store", e);
			}
		}
	}

	/**
	 * The cutoff is now minus 24 hours. One pass drops old containers, then old item links, then
	 * stale cache files and stale temp files, and finally sleeps.
	 */
	private void runCleaner() throws InterruptedException {

		DateTimeWrapper olderCreationDate = DateTimeWrapper.now().minusMinute(
				60 * 24);

		if (this.logger.isVerboseEnabled()) {
			this.logger.verbose("Cleaning file store");
		}

		// remove old binaries
		{
			// Keys are collected first and removed afterwards, because removing while iterating
			// values() would throw ConcurrentModificationException.
			Collection<String> oldBinariesKeys = Lists.newArrayList();
			synchronized (REFS_HOLDERS) {
				for (DateTimeHolder<BinaryContainer> binaryHolder : this.binaryRefKey2BinaryContainers
						.values()) {
					if (binaryHolder.getStorageDate().before(olderCreationDate)) {
						oldBinariesKeys.add(binaryHolder.getValue().getRef()
								.getRefKey());
					}
				}

				for (String item : oldBinariesKeys) {

					DateTimeHolder<BinaryContainer> holder = this.binaryRefKey2BinaryContainers
							.get(item);
					if (this.logger.isVerboseEnabled()) {
						this.logger
								.verbose(
										"Removing file '{}' from binary store (fileName='{}')",
										holder.getValue().getRef().getRefKey(),
										holder.getValue().getRef().getFileName());
					}

					// Mirrors delete: RAM entries give their bytes back to ramSize, and file
					// entries delete their cache file.
					if (holder.getValue() instanceof RAMBinaryContainer) {
						this.ramSize.addAndGet(-holder.getValue().getSize());
					} else if (holder.getValue() instanceof FileBinaryContainer) {
						try {
							((FileBinaryContainer) holder.getValue()).delete();
						} catch (Exception e) {
							this.logger
									.error(
											"Cannot delete file corresponding to binary ref '{}'",
											e, holder.getValue().getRef()
													.getRefKey());
						}
					}

				}

				for (String item : oldBinariesKeys) {
					this.binaryRefKey2BinaryContainers.remove(item);
				}
			}
		}

		// remove old refs
		synchronized (REFS_HOLDERS) {
			// Rebuilds each item's link list, keeping only refs stored after the cutoff. Items
			// left with no refs are removed. binaryRefs2ItemUID is not pruned here.
			Map<String, Collection<DateTimeHolder<BinaryRef>>> newRefHolders = Maps
					.newHashMap();
			Collection<String> emptyUids = Sets.newHashSet();
			for (String refsUid : this.itemUID2BinaryRefs.keySet()) {

				for (DateTimeHolder<BinaryRef> binaryRefHolder : this.itemUID2BinaryRefs
						.get(refsUid)) {

					if (binaryRefHolder.getStorageDate().after(
							olderCreationDate)) {
						MapHelper.appendIterable(newRefHolders, refsUid,
								binaryRefHolder);
					} else {

						if (this.logger.isVerboseEnabled()) {
							this.logger.verbose(
											"Removing file '{}' from binary store",
											binaryRefHolder.getValue()
													.getFileName());
						}

					}
				}

				if (!newRefHolders.containsKey(refsUid)) {
					emptyUids.add(refsUid);
				}

			}

			// Writes go to itemUID2BinaryRefs while iterating newRefHolders, so the map being
			// changed is not the one being iterated.
			for (String refsUid : newRefHolders.keySet()) {
				this.itemUID2BinaryRefs.put(refsUid, newRefHolders.get(refsUid));
			}

			for (String refsUid : emptyUids) {
				this.itemUID2BinaryRefs.remove(refsUid);
			}

		}

		// remove old files from cache
		if (this.cacheDir.exists()) {
			// Cache files last modified more than 25.5 hours ago (the cutoff minus 90 minutes) are
			// deleted, whether or not an entry still points to them.
			Collection<File> cacheFiles = FileUtils.listFiles(this.cacheDir,
					null, true);
			for (File cacheFile : cacheFiles) {
				if (DateTimeWrapper.newDateTime(cacheFile.lastModified(),
						TimeUnit.MILLISECONDS).before(
						olderCreationDate.minusMinute(90))) {

					if (this.logger.isVerboseEnabled()) {
						this.logger.verbose("Deleting file '{}'", cacheFile);
					}

					if (!cacheFile.delete()) {
						this.logger.warn("Failed to delete file '{}'",
								cacheFile);
					}
				}
			}
		}

		if (this.tempDir.exists()) {
			Collection<File> tempFiles = FileUtils.listFiles(this.tempDir,
					null, true);
			for (File tempFile : tempFiles) {
				// Temp files are only removed after 48 hours, which is the cutoff minus another 24
				// hours.
				if (DateTimeWrapper.newDateTime(tempFile.lastModified(),
						TimeUnit.MILLISECONDS).before(
						olderCreationDate.minusMinute(60 * 24))) {

					if (this.logger.isVerboseEnabled()) {
						this.logger.verbose("Deleting file '{}'", tempFile);
					}

					FileUtils.deleteQuietly(tempFile);
				}
			}
		}

		// The pause between cleaning passes.
		TimeUnit.MINUTES.sleep(1);

	}

}
