/*
 * Serves properties read from one file and rereads that file when it has changed, checking no more
 * often than once per interval. Each read method first calls loadIfNeeded. On the first call, or
 * once the interval has passed and the file's modification time has moved forward, it parses the
 * file into a new Properties object. It then hands the old and new versions to each registered
 * handler and swaps the new version in. Reads delegate to that current version under a lock, and
 * content can only come from the file, since the stream and XML load and store methods throw
 * UnsupportedOperationException.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ReloadableProperties extends Properties {
	private static final long serialVersionUID = 1L;

	// DEFAULTS
	private static final int DEFAULT_CHECK_INTERVAL = 10;
	private static final TimeUnit DEFAULT_CHECK_INTERVAL_TIME_UNIT = TimeUnit.SECONDS;

	// LOCK
	private static final Object PROPERTIES_LOCK = new Object();

	private String propertiesFilePath;
	private final File propertiesFile;
	/**
	 * Modification time of the file as recorded at the last reload; needToLoad compares the file's
	 * current modification time against it.
	 */
	private DateTimeWrapper propertiesLastModifiedDateTime;
	/**
	 * When the file was last loaded or last found unchanged; the next check is due one interval
	 * after this.
	 */
	private DateTimeWrapper lastFileCheckDateTime;
	/**
	 * Minimum gap between file checks, counted in checkIntervalTimeUnit, which the validating
	 * constructors restrict to milliseconds, seconds or minutes.
	 */
	private final int checkInterval;
	private final TimeUnit checkIntervalTimeUnit;

	/**
	 * Handlers told of each reload, in registration order.
	 */
	private final List<ReloadablePropertiesHandler> reloadHandlers = Lists.newArrayList();
	/**
	 * The version all reads delegate to; null until the first read triggers a load, and replaced
	 * as a whole object on each reload rather than edited in place.
	 */
	private Properties currentPropertiesVersion;

	public ReloadableProperties(
			String propertiesFilePath,
			int checkInterval,
			TimeUnit checkIntervalTimeUnit) {
		super();
		this.propertiesFilePath = propertiesFilePath;
		this.propertiesFile = new File(propertiesFilePath);
		this.checkInterval = checkInterval;
		this.checkIntervalTimeUnit = checkIntervalTimeUnit;
		// needToLoad only knows how to add these three units, so any other unit is refused here by
		// throwing IllegalAccessError.
		if (checkIntervalTimeUnit != TimeUnit.MILLISECONDS && checkIntervalTimeUnit != TimeUnit.SECONDS && checkIntervalTimeUnit != TimeUnit.MINUTES) {
			throw new IllegalAccessError("TimeUnit '" + checkIntervalTimeUnit.toString() + "' is not supported");
		}
	}

	/**
	 * Uses a 10-second check interval and registers no handler.
	 */
	public ReloadableProperties(String propertiesFilePath) {
		super();
		this.propertiesFilePath = propertiesFilePath;
		this.propertiesFile = new File(propertiesFilePath);
		this.checkInterval = DEFAULT_CHECK_INTERVAL;
		this.checkIntervalTimeUnit = DEFAULT_CHECK_INTERVAL_TIME_UNIT;
	}

	public ReloadableProperties(
			String propertiesFilePath,
			ReloadablePropertiesHandler handler,
			int checkInterval,
			TimeUnit checkIntervalTimeUnit) {
		super();
		this.propertiesFilePath = propertiesFilePath;
		this.propertiesFile = new File(propertiesFilePath);
		this.checkInterval = checkInterval;
		this.checkIntervalTimeUnit = checkIntervalTimeUnit;
		if (checkIntervalTimeUnit != TimeUnit.MILLISECONDS && checkIntervalTimeUnit != TimeUnit.SECONDS && checkIntervalTimeUnit != TimeUnit.MINUTES) {
			throw new IllegalAccessError("TimeUnit '" + checkIntervalTimeUnit.toString() + "' is not supported");
		}
		// A null handler is ignored rather than stored.
		if (handler != null)
			reloadHandlers.add(handler);
	}

	public ReloadableProperties(
			String propertiesFilePath,
			ReloadablePropertiesHandler handler) {
		super();
		this.propertiesFilePath = propertiesFilePath;
		this.propertiesFile = new File(propertiesFilePath);
		this.checkInterval = DEFAULT_CHECK_INTERVAL;
		this.checkIntervalTimeUnit = DEFAULT_CHECK_INTERVAL_TIME_UNIT;
		if (handler != null)
			reloadHandlers.add(handler);
	}

	/**
	 * Handlers added here only run on later reloads, not for a load that already happened. Names
	 * are compared only to log a verbose message on a duplicate; the handler is added either way,
	 * so a duplicate name runs once per registration on each reload.
	 */
	public void registerPropertiesHandler(ReloadablePropertiesHandler handler) {
		Set<String> handlerNames = Sets.newHashSet(Iterables.transform(reloadHandlers, new Function<ReloadablePropertiesHandler, String>() {
			@Override
			public String apply(ReloadablePropertiesHandler input) {
				return input.getName();
			}
		}));
		if (handlerNames.contains(handler.getName())) {
			LoggerWrapper.getLogger(this.getClass()).verbose("Reloadable handler '{}' already registred", handler.getName());
		}
		reloadHandlers.add(handler);
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		// Each read first gives the file a chance to reload, then reads the current version under
		// PROPERTIES_LOCK, the same lock that guards the swap in loadIfNeeded.
		loadIfNeeded();
		synchronized (PROPERTIES_LOCK) {
			return currentPropertiesVersion.getProperty(key, defaultValue);
		}
	}

	@Override
	public String getProperty(String key) {
		loadIfNeeded();
		synchronized (PROPERTIES_LOCK) {

			return currentPropertiesVersion.getProperty(key);
		}
	}

	@Override
	public void list(PrintStream out) {
		loadIfNeeded();
		synchronized (PROPERTIES_LOCK) {
			currentPropertiesVersion.list(out);
		}
	}

	@Override
	public void list(PrintWriter out) {
		loadIfNeeded();
		synchronized (PROPERTIES_LOCK) {
			currentPropertiesVersion.list(out);
		}
	}

	@Override
	public void load(InputStream inStream) throws IOException {
		// Content only ever comes from the file given at construction, so loading from any other
		// source is refused.
		throw new UnsupportedOperationException("NOT SUPPORTED");
	}

	@Override
	public void load(Reader reader) throws IOException {
		throw new UnsupportedOperationException("NOT SUPPORTED");
	}

	@Override
	public void loadFromXML(InputStream in) throws IOException, InvalidPropertiesFormatException {
		throw new UnsupportedOperationException("NOT SUPPORTED");
	}

	@Override
	public Enumeration<?> propertyNames() {
		loadIfNeeded();
		synchronized (PROPERTIES_LOCK) {
			// Enumerations, sets and views returned by these methods belong to the version current
			// at call time; a later reload replaces that object, so they keep showing the old
			// contents.
			return currentPropertiesVersion.propertyNames();
		}
	}

	@Override
	public synchronized boolean isEmpty() {
		loadIfNeeded();
		synchronized (PROPERTIES_LOCK) {
			return currentPropertiesVersion.isEmpty();
		}
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		loadIfNeeded();
		synchronized (PROPERTIES_LOCK) {
			return currentPropertiesVersion.keys();
		}
	}

	@Override
	public synchronized Enumeration<Object> elements() {
		loadIfNeeded();
		synchronized (PROPERTIES_LOCK) {
			return currentPropertiesVersion.elements();
		}
	}

	@Override
	public synchronized boolean contains(Object value) {
		loadIfNeeded();
		synchronized (PROPERTIES_LOCK) {
			return currentPropertiesVersion.contains(value);
		}
	}

	@Override
	public boolean containsValue(Object value) {
		loadIfNeeded();
		synchronized (PROPERTIES_LOCK) {
			return currentPropertiesVersion.containsValue(value);
		}
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		loadIfNeeded();
		synchronized (PROPERTIES_LOCK) {
			return currentPropertiesVersion.containsKey(key);
		}
	}

	@Override
	public synchronized Object get(Object key) {
		loadIfNeeded();
		synchronized (PROPERTIES_LOCK) {
			return currentPropertiesVersion.get(key);
		}
	}

	@Override
	public Object put(Object key, Object val) {
		loadIfNeeded();
		// Writes go into the current in-memory version only; the next reload replaces it with a
		// fresh parse of the file, so such changes are gone after that.
		return currentPropertiesVersion.put(key, val);
	}

	@Override
	public Set<Object> keySet() {
		loadIfNeeded();
		synchronized (PROPERTIES_LOCK) {
			return currentPropertiesVersion.keySet();
		}
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		loadIfNeeded();
		synchronized (PROPERTIES_LOCK) {
			return currentPropertiesVersion.entrySet();
		}
	}

	@Override
	public Object setProperty(String key, String value) {
		loadIfNeeded();
		return currentPropertiesVersion.setProperty(key, value);
	}

	@Override
	public void store(OutputStream out, String comments) throws IOException {
		throw new UnsupportedOperationException("NOT SUPPORTED");
	}

	@Override
	public void store(Writer writer, String comments) throws IOException {
		throw new UnsupportedOperationException("NOT SUPPORTED");
	}

	@Override
	public void storeToXML(OutputStream os, String comment, String encoding) throws IOException {
		throw new UnsupportedOperationException("NOT SUPPORTED");
	}

	@Override
	public void storeToXML(OutputStream os, String comment) throws IOException {
		throw new UnsupportedOperationException("NOT SUPPORTED");
	}

	@Override
	public Set<String> stringPropertyNames() {
		loadIfNeeded();
		synchronized (PROPERTIES_LOCK) {
			return currentPropertiesVersion.stringPropertyNames();
		}
	}

	/**
	 * Synchronized on this instance so only one thread checks and rereads the file at a time. A
	 * failed read throws IllegalStateException and leaves the previous version in place, because
	 * the swap comes after the load.
	 */
	private synchronized void loadIfNeeded() {
		if (needToLoad()) {
			Properties newVersion = new Properties();
			// The stream is closed on every path, including when load throws.
			try (FileInputStream inputStream = new FileInputStream(propertiesFile)) {
				newVersion.load(inputStream);
				// Handlers run before the swap, so currentPropertiesVersion still holds the old
				// version (null on the first load) when they are called.
				onReload(newVersion);
			} catch (FileNotFoundException e) {
				throw new IllegalStateException("File '" + propertiesFilePath + "' does not exist", e);
			} catch (IOException e) {
				throw new IllegalStateException("File '" + propertiesFilePath + "' cannot be loaded", e);
			}
			synchronized (PROPERTIES_LOCK) {
				currentPropertiesVersion = newVersion;
			}
			// The modification time is read after parsing, and lastFileCheckDateTime is reset so
			// the next check waits a full interval.
			propertiesLastModifiedDateTime = DateTimeWrapper.newDateTime(propertiesFile.lastModified(), TimeUnit.MILLISECONDS);
			lastFileCheckDateTime = DateTimeWrapper.now();
		}
	}

	/**
	 * A handler that throws is logged at info level and skipped, so one failing handler neither
	 * stops the others nor blocks the reload.
	 */
	private void onReload(Properties newVersion) {
		for (ReloadablePropertiesHandler reloadableHandler : this.reloadHandlers) {
			try {
				reloadableHandler.onReload(currentPropertiesVersion, newVersion);
			} catch (Throwable th) {
				LoggerWrapper.getLogger(this.getClass()).info("An error has occured while running ReloadablePropertiesHandler named '{}' (class='{}')", th, reloadableHandler.getName(), reloadableHandler.getClass()
						.getName());
			}
		}
	}

	/**
	 * Decides whether to reread the file. With a 10-second interval and the last check at T, the
	 * next check is due at T+10s. A read at T+4s returns false without touching the file. A read
	 * at T+12s compares the file's modification time to the recorded one and returns true if it is
	 * later; otherwise it moves the last check to now, so the next look is due 10 seconds later.
	 */
	private boolean needToLoad() {
		// Before the first load both timestamps are unset; the null version short-circuits the
		// test so lastFileCheckDateTime is not read.
		if (currentPropertiesVersion == null || lastFileCheckDateTime.toDate() == null) {
			return true;
		}
		DateTimeWrapper nextDateTimeToCheckFile = DateTimeWrapper.newDateTime(lastFileCheckDateTime.toDate()); // clone
		switch (checkIntervalTimeUnit) {
		case MILLISECONDS:
			nextDateTimeToCheckFile = nextDateTimeToCheckFile.plusMilli(checkInterval);
			break;
		case SECONDS:
			nextDateTimeToCheckFile = nextDateTimeToCheckFile.plusSecond(checkInterval);
			break;
		case MINUTES:
			nextDateTimeToCheckFile = nextDateTimeToCheckFile.plusMinute(checkInterval);
			break;
		}
		if (nextDateTimeToCheckFile.before(DateTimeWrapper.now())) {
			// Only a strictly later modification time triggers a reload, so a file whose timestamp
			// is equal or earlier is not reread.
			if (DateTimeWrapper.newDateTime(propertiesFile.lastModified(), TimeUnit.MILLISECONDS).after(propertiesLastModifiedDateTime))
				return true;
			else
				lastFileCheckDateTime = DateTimeWrapper.now();
		}
		return false;
	}
}
