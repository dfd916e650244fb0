package com.dalvaza.papi.enovia.commons.ctx;

import com.dalvaza.enovia.commons.collect.flushablequeue.RunnableInContext;
import com.dalvaza.enovia.commons.consolidation.ConsolidationHelperProxy;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortChecker;
import com.dalvaza.papi.enovia.commons.ctx.api.CheckPointHelper;
import com.dalvaza.papi.enovia.commons.ctx.api.ProductVersion;
import com.dalvaza.papi.enovia.commons.ctx.api.impl.BasicCheckPointHelper;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.item.ItemBuilder;
import com.dalvaza.papi.enovia.commons.item.ItemManager;
import com.dalvaza.papi.enovia.commons.item.ItemModifier;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ReflectionUtils;
import com.dalvaza.papi.enovia.producerconsumer.ConsumerFactory;
import com.dalvaza.papi.enovia.producerconsumer.ProducerConsumer;
import com.dalvaza.papi.enovia.producerconsumer.ProducerFactory;
import com.dalvaza.papi.enovia.producerconsumer.impl.BasicProducerConsumer;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;
import com.dalvaza.papi.helper.PushAPI;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Holds everything one connector run needs: configurations, loggers, abort checking, the item
 * store and the injection container. Builder.build creates instances and wires them before they
 * are used.
 */
public abstract class Context<C, Q> implements HasTimestamp {

	public static final String CONNECTOR_NAME_VARIABLE = "$(connector)";

	private static final String STD_WORK_DIR = "data://build/" + CONNECTOR_NAME_VARIABLE + "/work";
	private static final String VERBOSE_WORK_DIR = "data://run/" + CONNECTOR_NAME_VARIABLE + "/work";

	private final Logger connectorLogger;

	protected final String connectorName;

	private final C connectivityConfig;
	private final Q queryConfig;

	private final AbortChecker abortChecker;

	private final CheckPointHelper checkPointHelper;
	protected final boolean verbose;

	private final DocumentPushCounter documentPushCounter;

	protected final ConnectorConfig connectorConfig;

	private InternalContext internalContext;
	private ItemManager itemManager;
	private SingletonsContainer singletons = null;

	private final Map<Class<?>, LoggerWrapper> loggers = Maps.newHashMap();

	protected final long startTime;

	public Context(Logger connectorLogger, String connectorName, C connectivityConfig, Q queryConfig,
			AbortChecker abortChecker, CheckPointHelper checkPointHelper, DocumentPushCounter documentPushCounter,
			ConnectorConfig connectorConfig, long startTime, boolean verbose) {

		// Assigning simple fields
		this.startTime = startTime;
		this.connectorLogger = connectorLogger;
		this.connectorName = connectorName;
		this.connectivityConfig = connectivityConfig;
		this.queryConfig = queryConfig;
		this.abortChecker = abortChecker;
		this.checkPointHelper = checkPointHelper;
		this.documentPushCounter = documentPushCounter;
		this.connectorConfig = connectorConfig;
		this.verbose = verbose;

		// With an empty connector name no item manager is created, so newItemBuilder,
		// newItemModifier and freeItem would fail on this context.
		if (StringUtils.isNotEmpty(connectorName)) {
			// Initialize file store
			File buildDir;
			// The system property spelled "connectors.buid.dir" overrides the platform build
			// directory; keep the spelling as is, since callers set this exact key.
			if (StringUtils.isEmpty(System.getProperty("connectors.buid.dir"))) {
				try {
					// The path resolver is looked up by reflection, so this class still loads when
					// that class is not on the classpath; any failure other than a missing
					// directory falls back to a local "build" directory.
					buildDir = (File) Class.forName("com.dalvaza.bee.protocols.URLPathResolver")
							.getMethod("resolvePathRW", String.class).invoke(null, "data:///build");
				} catch (Throwable e) {
					// A missing build directory is fatal; every other failure only logs a warning.
					if (e instanceof FileNotFoundException) {
						throw new IllegalStateException("Cannot access to CloudView build dir");
					} else {
						connectorLogger.warn("Failed to init file store", e);
						buildDir = new File("build");
						buildDir.mkdir();
					}
				}
			} else {
				buildDir = new File(System.getProperty("connectors.buid.dir"));
				if (!buildDir.exists()) {
					buildDir.mkdirs();
				}
			}

			// Each connector gets its own store under the build directory, for example
			// build/myConnector/store.
			File storeDir = new File(buildDir, connectorName + SystemUtils.FILE_SEPARATOR + "store");
			if (!storeDir.exists()) {
				storeDir.mkdirs();
			}
			// The value 64L * 1024L * 1024L is 67108864, which is 64 MiB.
			this.itemManager = new ItemManager(connectorName, 64L * 1024L * 1024L, storeDir,
					this.getLogger(ItemManager.class));
		}
	}

	public abstract ProductVersion<?> getSourceVersion();

	/**
	 * Get the LoggerWrapper of the given class
	 * 
	 * @param clazz
	 *            the class to get the logger
	 * @return the logger of the given class
	 */
	public LoggerWrapper getLogger(Class<?> clazz) {
		// Wrappers are cached per class, so repeated calls return the same instance. The map is a
		// plain HashMap with no synchronization.
		if (!this.loggers.containsKey(clazz)) {
			// Framework classes get the framework wrapper, which does not take the verbose flag;
			// all other classes get a wrapper that follows the verbose flag.
			if (StringUtils.startsWith(clazz.getPackage().getName(), "com.dalvaza.papi.enovia.commons")) {
				this.loggers.put(clazz, FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(this.connectorLogger, clazz));
			} else {
				this.loggers.put(clazz, new LoggerWrapper(this.connectorLogger, this.verbose, clazz));
			}
		}
		return this.loggers.get(clazz);
	}

	public String getConnectorName() {
		return this.connectorName;
	}

	public Logger getConnectorLogger() {
		return this.connectorLogger;
	}

	public C getConnectivityConfig() {
		return this.connectivityConfig;
	}

	public Q getQueryConfig() {
		return this.queryConfig;
	}

	public CheckPointHelper getCheckPointHelper() {
		return this.checkPointHelper;
	}

	public boolean isVerbose() {
		return this.verbose;
	}

	/**
	 * Without an abort checker this logs a warning and reports that nothing is aborting, instead
	 * of throwing.
	 */
	public boolean isAborting() {
		if (this.abortChecker == null) {
			this.getLogger(this.getClass()).warn("No abort checker");
			return false;
		}

		return this.abortChecker.isScanAborting();
	}

	/**
	 * Unlike isAborting, this does not check for a null abort checker. Builder.build refuses a
	 * null checker, but a context built directly may lack one.
	 */
	public void abortScan(String reason) {
		this.abortChecker.abortScan(reason);
	}

	public void abortScan(String reason, Throwable t) {
		this.abortChecker.abortScan(reason, t);
	}

	protected AbortChecker getAbortChecker() {
		return this.abortChecker;
	}

	/**
	 * Getter method for property properties
	 * 
	 * @return the properties
	 */
	public Map<String, String> getProperties() {
		// Before the builder attaches the internal context, this returns an empty immutable map
		// rather than null.
		if (this.internalContext == null) {
			return ImmutableMap.<String, String> builder().build();
		} else {
			return this.internalContext.getProperties();
		}
	}

	/**
	 * Returns null when there is no internal context, the property is missing, or the value is not
	 * a String; the logger is optional.
	 */
	public String getStringProperty(String propertyName, LoggerWrapper logger) {
		if (this.internalContext == null) {
			if (logger != null) {
				logger.warn("No property at all, even '" + propertyName + "' is defined");
			}
			return null;
		} else {
			Optional<Object> property = this.internalContext.getProperty(propertyName);
			if (property.isPresent()) {
				try {
					return String.class.cast(property.get());
				} catch (ClassCastException e) {
					if (logger != null) {
						logger.warn("Property '" + propertyName + "' is not a String");
					}
					return null;
				}
			} else {
				if (logger != null) {
					logger.warn("No property '" + propertyName + "' is defined");
				}
				return null;
			}
		}
	}

	/**
	 * Get an Integer property
	 * 
	 * @param propertyName
	 * @param logger
	 * @return
	 */
	public Integer getIntProperty(String propertyName, LoggerWrapper logger) {
		if (this.internalContext == null) {
			if (logger != null) {
				logger.warn("No property at all, even '" + propertyName + "' is defined");
			}
			return null;
		} else {
			Optional<Object> property = this.internalContext.getProperty(propertyName);
			if (property.isPresent()) {
				try {
					return Integer.class.cast(property.get());
				} catch (ClassCastException e) {
					if (logger != null) {
						logger.warn("Property '" + propertyName + "' is not a String");
					}
				}
			}

			// Could not read directly the property, try read a String and
			// parse it
			String stringValue = this.getStringProperty(propertyName, logger);
			if (stringValue == null) {
				return null;
			} else {
				try {
					return Integer.valueOf(stringValue);
				} catch (NumberFormatException e) {
					if (logger != null) {
						logger.warn("Propery '" + propertyName + "' of value '" + stringValue
								+ "' cannot be parsed to an integer");
					}
					return null;
				}
			}
		}
	}

	public <EXEC_CTX, MSG_CTX extends RunnableInContext<EXEC_CTX>> ProducerConsumer getProducerConsumer(
			ProducerFactory<EXEC_CTX, MSG_CTX> producerFactory, ConsolidationHelperProxy consolidationHelperProxy) {

		return new BasicProducerConsumer<EXEC_CTX, MSG_CTX>(producerFactory, this.getConsumerFactory(), this,
				consolidationHelperProxy);
	}

	protected abstract <EXEC_CTX, MSG_CTX extends RunnableInContext<EXEC_CTX>> ConsumerFactory<EXEC_CTX, MSG_CTX> getConsumerFactory();

	public ItemBuilder<? extends Item> newItemBuilder() {
		return this.itemManager.newItemBuilder();
	}

	public ItemModifier newItemModifier(Item it, String filter) {
		return this.itemManager.newItemModifier(it, filter);
	}

	public void freeItem(Item it) {
		itemManager.freeItem(it);
	}

	/**
	 * Verbose runs use the run area and standard runs use the build area, each with the connector
	 * name substituted in.
	 */
	public File getWorkDir() throws Exception {
		String workDirPath;
		if (this.isVerbose()) {
			workDirPath = VERBOSE_WORK_DIR;
		} else {
			workDirPath = STD_WORK_DIR;
		}

		workDirPath = this.replaceConnectorName(workDirPath);

		File workDir;
		// The system property "connectors.work.dir", when set, overrides the resolved path and is
		// used as it is, without the connector name.
		if (StringUtils.isEmpty(System.getProperty("connectors.work.dir"))) {
			workDir = (File) Class.forName("com.dalvaza.bee.protocols.URLPathResolver")
					.getMethod("resolvePathRW", String.class).invoke(null, workDirPath);
		} else {
			workDir = new File(System.getProperty("connectors.work.dir"));
		}

		if (!workDir.exists()) {
			workDir.mkdirs();
		}

		return workDir;
	}

	public File getWorkFile(String name) throws Exception {
		// Both null and empty names are rejected.
		if (StringUtils.isEmpty(name)) {
			throw new Exception("Cannot create a work file from empty file name");
		} else {
			return new File(this.getWorkDir(), name);
		}
	}

	public String replaceConnectorName(String template) {
		return StringUtils.replace(template, CONNECTOR_NAME_VARIABLE, this.getConnectorName());
	}

	public DocumentPushCounter getDocumentPushCounter() {
		return this.documentPushCounter;
	}

	/**
	 * Destroy the context
	 */
	public void destroy() {
		// Requires that the context came from Builder.build, because internalContext is only set
		// there.
		this.internalContext.destroy();
	}

	/**
	 * Builder interface of contexts
	 * 
	 * @param <CTX>
	 *            the type of context this builder is reponsible to build
	 * @param <C>
	 *            the type of connectivity configuration holded by the contexts
	 *            being built
	 * @param <Q>
	 *            the type of query configuration holder by the contexts being
	 *            bluilt
	 */
	public static abstract class Builder<CTX extends Context<C, Q>, C, Q> {

		/**
		 * The accumulated lists only grow; calling build twice reuses everything already added.
		 */
		private final Collection<String> packagePrefixes = Lists.newArrayList();

		private String connectorName;
		private Logger connectorLogger;
		private ConnectorConfig connectorConfig;
		private SingletonsContainer singletons;

		private final List<C> connectivityConfigs = Lists.newArrayList();
		private final List<Q> queryConfigs = Lists.newArrayList();

		private final Collection<Class<?>> beansDefinitions = Lists.newArrayList();

		private AbortChecker abortChecker;

		private DocumentPushCounter documentPushCounter;

		private boolean verbose;

		/**
		 * Add an included package (used for injection)
		 * 
		 * @param packagePrefix
		 *            the package prefix to add
		 * @return the builder on which to chain calls
		 */
		public Builder<CTX, C, Q> withPackagePrefix(String packagePrefix) {
			this.packagePrefixes.add(packagePrefix);
			return this;
		}

		/**
		 * Add a collection of included packages (used for injection)
		 * 
		 * @param packagePrefixes
		 *            the package prefixes to add
		 * @return the builder on which to chain calls
		 */
		public Builder<CTX, C, Q> withPackagePrefixes(Collection<String> packagePrefixes) {
			this.packagePrefixes.addAll(packagePrefixes);
			return this;
		}

		/**
		 * Set the name of the connector which use the context(s) to build
		 * 
		 * @param connectorName
		 *            the name of the current connector
		 * @return the builder on which to chain calls
		 */
		public Builder<CTX, C, Q> withConnectorName(String connectorName) {
			this.connectorName = connectorName;
			return this;
		}

		/**
		 * Set the connector logger
		 * 
		 * @param connectorLogger
		 *            the connector logger to set
		 * @return the builder on which to chain calls
		 */
		public Builder<CTX, C, Q> withConnectorLogger(Logger connectorLogger) {
			this.connectorLogger = connectorLogger;
			return this;
		}

		/**
		 * Add a connectivity configuration from which a context will be build.
		 * After that the contexts will be built, references to them, and to
		 * their holded connectivity configuration can be passed during
		 * injection of objects.
		 * 
		 * @param connectivityConfig
		 *            the connectivity configuration to add
		 * @return the builder on which to chain calls
		 */
		public Builder<CTX, C, Q> withConnectivityConfig(C connectivityConfig) {
			this.connectivityConfigs.add(connectivityConfig);
			return this;
		}

		public Builder<CTX, C, Q> withConnectivityConfigs(Iterable<C> connectivityConfigs) {
			for (C c : connectivityConfigs) {
				this.connectivityConfigs.add(c);
			}
			return this;
		}

		public Builder<CTX, C, Q> withQueryConfig(Q queryConfig) {
			this.queryConfigs.add(queryConfig);
			return this;
		}

		public Builder<CTX, C, Q> withQueryConfigs(Iterable<Q> queryConfigs) {
			for (Q q : queryConfigs) {
				this.queryConfigs.add(q);
			}
			return this;
		}

		/**
		 * Add the connector configuration from which a context will be built
		 * 
		 * @param connectorConfig
		 *            the connector configuration to add
		 * @return the builder on which to chain calls
		 */
		public Builder<CTX, C, Q> withConnectorConfig(ConnectorConfig connectorConfig) {
			this.connectorConfig = connectorConfig;
			return this;
		}

		/**
		 * Add a bean definitions to be created and injected in the context
		 * 
		 * @param beanDefinition
		 *            the bean definition to add to the builder
		 * @return the builder on which to chain calls
		 */
		public Builder<CTX, C, Q> withBeansDefinition(Class<?> beanDefinition) {
			this.beansDefinitions.add(beanDefinition);
			return this;
		}

		/**
		 * Set the verbose flag
		 * 
		 * @param verbose
		 *            the verbose flag to set
		 * @return the builder on which to chain calls
		 */
		public Builder<CTX, C, Q> withVerbose(boolean verbose) {
			this.verbose = verbose;
			return this;
		}

		/**
		 * Set the abort checker
		 * 
		 * @param abortChecker
		 *            the abort checker to set
		 * @return the builder on which to chain calls
		 */
		public Builder<CTX, C, Q> withAbortChecker(AbortChecker abortChecker) {
			this.abortChecker = abortChecker;
			return this;
		}

		/**
		 * Set the singletons container
		 * 
		 * @param singletons
		 *            the singletons container to set
		 * @return the builder on which to chain calls
		 */
		public Builder<CTX, C, Q> withSingletons(SingletonsContainer singletons) {
			this.singletons = singletons;
			return this;

		}

		public Builder<CTX, C, Q> withDocumentPushCounter(DocumentPushCounter documentPushCounter) {
			this.documentPushCounter = documentPushCounter;
			return this;
		}

		/**
		 * Build the contexts into an Iterable
		 * 
		 * @return the built iterable
		 * @throws Exception
		 *             if some error occurs durgin the build
		 */
		public final Iterable<Context<C, Q>> build(PushAPI pushAPI, long startTime) throws Exception {

			// All missing settings are collected and reported together in a single exception
			// instead of failing on the first one.
			Collection<String> buildErrors = Lists.newArrayList();
			if (this.connectorConfig == null) {
				buildErrors.add("Connector configuration is not defined");
			}
			if (StringUtils.isEmpty(this.connectorName)) {
				buildErrors.add("Connector name is not defined");
			}
			if (this.connectorLogger == null) {
				buildErrors.add("Connector logger is not defined");
			}
			if (CollectionUtils.isEmpty(this.connectivityConfigs)) {
				buildErrors.add("Connectivity config is not defined");
			}
			if (CollectionUtils.isEmpty(this.queryConfigs)) {
				buildErrors.add("Query config is not defined");
			}
			if (this.abortChecker == null) {
				buildErrors.add("No abort checker defined");
			}

			if (CollectionUtils.isNotEmpty(buildErrors)) {
				throw new IllegalArgumentException("Configuration error : '" + Joiner.on("', '").join(buildErrors)
						+ "'");
			}

			LoggerWrapper logger = new LoggerWrapper(this.connectorLogger, this.verbose, this.getClass());

			// The subclass creates the bare contexts; everything below wires each one.
			Iterable<Context<C, Q>> result = this.buildSpecific(this.connectorName, this.verbose, this.connectorLogger,
					this.abortChecker, new BasicCheckPointHelper(pushAPI), this.documentPushCounter,
					this.connectorConfig, this.connectivityConfigs, this.queryConfigs, pushAPI, startTime);

			if (logger.isVerboseEnabled()) {
				logger.verbose("Done building all contexts from implementation");
			}

			Collection<String> allErrors = Lists.newArrayList();
			for (Context<C, Q> ctx : result) {
				Collection<Object> beans = Lists.newArrayList();

				// Create internal context
				InternalContext internalContext = new InternalContext(ctx, singletons, this.packagePrefixes);
				// The internal context is attached before any injection, so property lookups made
				// during injection can already see it.
				ctx.internalContext = internalContext;

				// First register the configurations
				if (this.connectorConfig != null) {
					internalContext.registerObject(this.connectorConfig);
					if (logger.isVerboseEnabled()) {
						logger.verbose("Connector config instrospected");
					}
				}

				if (ctx.getConnectivityConfig() != null) {
					internalContext.inject(ctx.getConnectivityConfig());
					internalContext.registerObject(ctx.getConnectivityConfig());
					if (logger.isVerboseEnabled()) {
						logger.verbose("Connectivity config instrospected");
					}
				} else {
					allErrors.add("No connectivity config is defined");
				}

				if (ctx.getQueryConfig() != null) {
					internalContext.inject(ctx.getQueryConfig());
					internalContext.registerObject(ctx.getQueryConfig());
					if (logger.isVerboseEnabled()) {
						logger.verbose("Query config instrospected");
					}
				} else {
					allErrors.add("No query config is defined");
				}

				// Each bean class is instantiated once per context.
				if (CollectionUtils.isNotEmpty(this.beansDefinitions)) {
					for (Class<?> beanDefinition : this.beansDefinitions) {
						beans.add(internalContext.getObjectHolder(beanDefinition).newInstance(internalContext));
					}
				}

				// One more injection
				for (Object bean : beans) {
					internalContext.inject(bean);
					internalContext.registerObject(bean);
					internalContext.inject(bean);
				}

				if (logger.isVerboseEnabled()) {
					logger.verbose("Injecting context (first pass) '{}'", ReflectionUtils.toAutoString(ctx));
				}
				// The context itself is injected, then registered, then injected again, so that
				// fields which refer back to the context or its registered objects get filled.
				internalContext.inject(ctx);
				if (logger.isVerboseEnabled()) {
					logger.verbose("Introspecting context '{}'", ReflectionUtils.toAutoString(ctx));
				}
				internalContext.registerObject(ctx);
				if (logger.isVerboseEnabled()) {
					logger.verbose("Injecting context (second pass) '{}'", ReflectionUtils.toAutoString(ctx));
				}
				internalContext.inject(ctx);
				if (logger.isVerboseEnabled()) {
					logger.verbose("Done post building context '{}'", ReflectionUtils.toAutoString(ctx));
				}

				// Called only after all injection passes have finished for this context.
				internalContext.onContextLoaded();

				// Get effective singleton
				ctx.singletons = internalContext.getSingletons();

				LoggerWrapper lgr = ctx.getLogger(this.getClass());
				if (lgr.isInfoEnabled() && ctx.getSingletons() != null) {
					lgr.debug("Found the following singletons objects");
					for (String beanname : ctx.getSingletons().getBeans().keySet()) {
						lgr.debug("Bean '{}'", beanname);
					}
					for (String poolName : ctx.getSingletons().getPools().keySet()) {
						lgr.debug("Pool '{}'", poolName);
					}
				}

				// Grab errors
				allErrors.addAll(internalContext.getValidationErrors());
			}

			// Validation errors from every context are logged and then raised together after all
			// contexts are wired.
			if (CollectionUtils.isNotEmpty(allErrors)) {
				for (String error : allErrors) {
					this.connectorLogger.error("Validation error : '" + error + "'");
				}
				throw new Exception("Validation errors occured : '" + Joiner.on("', '").join(allErrors) + "'");
			}

			return result;
		}

		/**
		 * Abstract method od building the contexts, implemented by concrete
		 * implementations
		 * 
		 * @param connectorName
		 *            the name of the current connector
		 * @param verbose
		 *            the verbose flag
		 * @param logger
		 *            the connector logger
		 * @param abortChecker
		 *            the abort checker
		 * @param checkPointHelper
		 *            the check point helper
		 * @param documentPushCounter
		 *            the document push counter
		 * @param connectorConfig
		 *            the connector configuration
		 * @param conConfigs
		 *            the list of connectivity configurations
		 * @param queryConfigs
		 *            the list of query configuration
		 * @return the build contexts
		 */
		protected abstract Iterable<Context<C, Q>> buildSpecific(String connectorName, boolean verbose, Logger logger,
				AbortChecker abortChecker, CheckPointHelper checkPointHelper, DocumentPushCounter documentPushCounter,
				ConnectorConfig connectorConfig, Iterable<C> conConfigs, Iterable<Q> queryConfigs, PushAPI pushAPI,
				long startTime);
	}

	/**
	 * @return the singletons
	 */
	public SingletonsContainer getSingletons() {
		return singletons;
	}

	public long startTime() {
		return startTime;
	}
}
