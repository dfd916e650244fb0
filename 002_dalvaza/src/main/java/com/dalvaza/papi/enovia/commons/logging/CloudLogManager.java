/*
 * Sets up, once per JVM, a rolling file appender on the com.dalvaza logger and keeps its level in
 * step with the log.level environment property. configure picks the directory with getLogDir and
 * settles the level with getCurrentLogLevel, which may change the root level or write the root
 * level back into the property. It then builds and starts the appender, records its name and
 * registers the instance as a reload handler. onReload compares the old and new log.level values
 * and, on a change, updates the root level and the threshold filter of each recorded appender. The
 * static configured flag and name set are the state these calls share.
 */
package com.dalvaza.papi.enovia.commons.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ReloadablePropertiesHandler;
import com.google.common.collect.Sets;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

/**
 * Log Manager : allows to configure log appenders, and manage log level
 */
public final class CloudLogManager implements ReloadablePropertiesHandler {

   /**
    * Server type enumeration
    */
   public enum ServerType {
      /**
       * Standalone Connector
       */
      Standalon_Agent,
      /**
       * Tomcat CAS
       */
      TomcatCAS,
      /**
       * Tomcat No CAS
       */
      TomcatNoCAS;
   }

   /**
    * Property name for log level : com.dalvaza.papi.enovia.commons.logging.CloudLogManager.LOG_LEVEL_PROPERTY
    */
   public static final String LOG_LEVEL_PROPERTY = "log.level";

   /**
    * One-shot guard, set after the first configure attempt that gets past the existing-appender
    * check, whether or not setup succeeds.
    */
   private static final AtomicBoolean configured = new AtomicBoolean(false);

   /**
    * Names of appenders built by configure; onReload looks each one up again on the com.dalvaza
    * logger to update its filter.
    */
   private static final Set<String> knownAppenderNames = Sets.newHashSet();

   private static final CloudLogManager INSTANCE = new CloudLogManager();

   /**
    * Private constructor of the singleton
    */
   private CloudLogManager() {
      super();
   }

   /**
    * Only one instance will be alive
    * 
    * @return the log manager
    */
   public static CloudLogManager getInstance() {
      return INSTANCE;
   }

   /**
    * Configure the log appender according to runMode and (manually) provided file name
    * 
    * @param serverType
    *           server type is of importance
    * @param logName
    *           the name of the appender
    * @param logFileName
    *           the name of the file
    */
   public void configure(final ServerType serverType, final String logName, final String logFileName) {
      // A second call does nothing whatever its arguments, so only the first appender name is ever
      // configured.
      if (configured.get()) {
         return;
      }
      // Check logger still not configured
      if (getAppender(logName) != null) {
         log("Appender '" + logName + "' already configured");
         return;
      }

      log("Configuring ERAgent logs");
      File logDir = getLogDir(serverType);
      // Must run before the filter is built, since it may change the root level and its result
      // becomes the filter threshold.
      Level currentLevel = getCurrentLogLevel(serverType);
      try {
         final LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();

         final PatternLayoutEncoder ple = new PatternLayoutEncoder();
         final RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
         final SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new SizeAndTimeBasedRollingPolicy<ILoggingEvent>();

         String filePathName = new File(logDir, logFileName).getAbsolutePath();
         // logFileName is expected to end in .log: its last four characters are cut and replaced
         // by a date and index pattern, so /x/run/agent.log rolls to
         // /x/run/agent_%d{yyyy-MM-dd}_%i.log.
         String fileRollingPathName = filePathName.substring(0, filePathName.length() - ".log".length()) + "_%d{yyyy-MM-dd}_%i.log";

         ple.setCharset(StandardCharsets.UTF_8);
         ple.setContext(ctx);
         ple.setPattern("%d{yyyy-MM-dd HH:mm:ss} %-5p [%t:%c{1}@%L] - %m%n");
         ple.start();

         ThresholdFilter thresholdFilter = new ThresholdFilter();
         // Events below the chosen level are dropped by this appender only; onReload later changes
         // this same filter.
         thresholdFilter.setLevel(currentLevel.toString());
         thresholdFilter.start();

         rollingPolicy.setContext(ctx);
         // The policy is tied to the appender whose file it rolls, and each part is started before
         // the appender that uses it is started.
         rollingPolicy.setParent(appender);
         rollingPolicy.setFileNamePattern(fileRollingPathName);
         rollingPolicy.setMaxHistory(40);
         // XXX Make Max file size configurable ?
         rollingPolicy.setMaxFileSize(new FileSize(1024 * 1024 * 64));
         rollingPolicy.start();

         appender.setContext(ctx);
         appender.setName(logName);
         appender.setEncoder(ple);
         appender.addFilter(thresholdFilter);
         appender.setAppend(true);
         appender.setFile(filePathName);
         appender.setRollingPolicy(rollingPolicy);
         appender.start();
         log("Adding file appender with configuration '" + filePathName + "'");
         ctx.getLogger("com.dalvaza").addAppender(appender);
         // With additivity turned off, "com.dalvaza" events stop at this appender and are not also
         // passed on to the root logger's appenders.
         ctx.getLogger("com.dalvaza").setAdditive(false);
      } finally {
         // Set in finally so a failed setup is not retried; the exception still propagates, and
         // the name is then neither recorded nor registered for reloads.
         configured.set(true);
      }
      knownAppenderNames.add(logName);
      // Registers this instance with ConnectorsEnvironment as a reload handler; the name was added
      // just above so that onReload can find the appender.
      ConnectorsEnvironment.getInstance().addReloadHandler(this);
   }

   /*
    * Calculates log dir according to server type
    */
   private File getLogDir(final ServerType serverType) {
      // Standalon_Agent uses ./run, created if missing. The other types use logs (TomcatCAS) or
      // logs2 (TomcatNoCAS) under the install directory when it exists, otherwise the logs
      // directory above the working directory. Failing both, ./run is used if it exists, else the
      // absolute working directory.
      File logDir;
      if (serverType == ServerType.Standalon_Agent) {
         // Standalone agent
         logDir = new File("run");
         if (!logDir.exists()) {
            logDir.mkdir();
         }
      } else {
         File matrixInstallDir = new File("/usr/local/MatrixRMI/");
         if (matrixInstallDir.exists()) {
            // Tomcat CAS Mode
            if (serverType == ServerType.TomcatCAS) {
               return new File(matrixInstallDir, "logs");
            }
            // Tomcat no CAS mode
            else if (serverType == ServerType.TomcatNoCAS) {
               return new File(matrixInstallDir, "logs2");
            } else {
               // Reached only for a null server type with the install directory present, which
               // then falls back to run or the working directory below.
               log("Unsupported server type : " + serverType);
            }
         } else {
            // The absolute form of '.' ends in '/.', so its parent is the working directory
            // itself; running in /opt/tomcat/bin checks /opt/tomcat/logs.
            File currentDir = new File(".").getAbsoluteFile();
            if (currentDir.getParentFile() != null && currentDir.getParentFile().getParentFile() != null) {
               File tomcatDir = currentDir.getParentFile().getParentFile();
               // EE mode
               if (new File(tomcatDir, "logs").exists()) {
                  logDir = new File(tomcatDir, "logs");
                  log("Tomcat mode detected, logging into '" + logDir.getAbsolutePath() + "'");
                  return logDir;
               } else {
                  log("No 'logs' dir found in '" + currentDir.getParentFile().getAbsolutePath() + "'");
               }
            }

            log("Cannot find MatrixInstall dir '" + matrixInstallDir.getAbsolutePath() + "'");
         }
         // Unlike the standalone case, run is not created here; without it the absolute working
         // directory is used.
         logDir = new File("run");
         if (!logDir.exists()) {
            logDir = new File(".").getAbsoluteFile();
         }
      }

      return logDir;
   }

   /*
    * Checks configured log level
    */
   private Level getCurrentLogLevel(final ServerType serverType) {
      // Returns the level for the appender filter. With log.level warn and root INFO, the root is
      // set to WARN and WARN is returned; an unrecognized value parses back to the root level and
      // so changes nothing.
      Logger rootLogger = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME);
      Level rootLevel = rootLogger.getLevel();
      if (StringUtils.isNotEmpty(ConnectorsEnvironment.getInstance().getEnvironmentProperty(LOG_LEVEL_PROPERTY))) {
         // We check levels only if it's a configured value
         String logLevel = ConnectorsEnvironment.getInstance().getEnvironmentProperty(LOG_LEVEL_PROPERTY);
         if (StringUtils.isNotEmpty(logLevel)) {
            Level level = parseLogLevel(logLevel, rootLevel);
            if (level.toInt() != rootLevel.toInt()) {
               log("Configured log level '" + level + "' is different from root log level '" + rootLevel + "'");
               rootLogger.setLevel(level);
               return level;
            }
         }
      }
      // With no property set, the root level is stored as log.level so the property reflects the
      // level in use.
      if (StringUtils.isEmpty(ConnectorsEnvironment.getInstance().getEnvironmentProperty(LOG_LEVEL_PROPERTY)) && rootLevel != null) {
         ConnectorsEnvironment.getInstance().setEnvironmentProperty(LOG_LEVEL_PROPERTY, rootLevel.toString());
      }
      return rootLevel;
   }

   /*
    * Parses the log level from a provided string
    */
   private Level parseLogLevel(final String logLevel, final Level defaultLevel) {
      // Case-insensitive match of five names; anything else, including null since
      // equalsIgnoreCase(null) is false, yields defaultLevel, which onReload passes as null.
      if ("trace".equalsIgnoreCase(logLevel)) {
         return Level.TRACE;
      } else if ("debug".equalsIgnoreCase(logLevel)) {
         return Level.DEBUG;
      } else if ("info".equalsIgnoreCase(logLevel)) {
         return Level.INFO;
      } else if ("warn".equalsIgnoreCase(logLevel)) {
         return Level.WARN;
      } else if ("error".equalsIgnoreCase(logLevel)) {
         return Level.ERROR;
      } else {
         log("Unsupported log level '" + logLevel + "'");
         return defaultLevel;
      }
   }

   /*
    * Looks for an appender with specified name.
    */
   private Appender<ILoggingEvent> getAppender(final String name) {
      // Searches only the com.dalvaza logger, not the root; returns null when no name matches.
      Iterator<Appender<ILoggingEvent>> iterator = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("com.dalvaza").iteratorForAppenders();
      while (iterator.hasNext()) {
         Appender<ILoggingEvent> current = iterator.next();
         if (current.getName().equals(name)) {
            return current;
         }
      }
      return null;
   }

   private void log(final String message) {
      // Goes to standard output rather than through logback, so messages appear even before any
      // appender exists.
      System.out.println("[EXA_LOGS] (" + DateTimeWrapper.now().print(new DateTimeDisplay()) + ") : " + message);
   }

   @Override
   public String getName() {
      return getClass().getSimpleName();
   }

   @Override
   public void onReload(final Properties oldProperties, final Properties newProperties) {
      // A change from unset to a recognized level, or between recognized levels of different rank,
      // is applied; a change to an unrecognized or absent value is logged and ignored; two
      // unrecognized values do nothing. For example, info to DEBUG sets the root level and the
      // filters to DEBUG.
      boolean levelChanged = false;
      Level oldLevel = parseLogLevel(oldProperties.getProperty(LOG_LEVEL_PROPERTY), null);
      Level newLevel = parseLogLevel(newProperties.getProperty(LOG_LEVEL_PROPERTY), null);
      LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
      if (oldLevel == null && newLevel != null) {
         log("Log level has been setup to : '" + newLevel + "'");
         levelChanged = true;
      } else if (oldLevel != null && newLevel == null) {
         log("Log level property has been set to an unrecognized value '" + newProperties.getProperty(LOG_LEVEL_PROPERTY) + "', log level will not change");
      } else if (oldLevel != null && newLevel != null) {
         if (oldLevel.toInt() != newLevel.toInt()) {
            levelChanged = true;
            log("Log level has been set from '" + oldLevel + "' to '" + newLevel + "'");
         }
      }
      if (!levelChanged) return; // Nothing to do

      // newLevel is non-null here, since every path that sets levelChanged has a recognized new
      // value.
      ctx.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(newLevel);
      for (String appenderName : knownAppenderNames) {
         Appender<ILoggingEvent> appender = getAppender(appenderName);
         if (appender != null && appender instanceof RollingFileAppender) {
            // The list is a copy but holds the attached filter objects themselves, so setting
            // their level changes the live appender.
            for (Object obj : ((RollingFileAppender<?>) appender).getCopyOfAttachedFiltersList()) {
               if (obj instanceof ThresholdFilter) {
                  ((ThresholdFilter) obj).setLevel(newLevel.toString());
               }
            }
            ctx.getLogger(this.getClass()).info("Appender '" + appenderName + "' level set to : '" + newLevel + "'");
         }
      }
   }

   /**
    * Manual test: runs LogConfigurationHelper, adds a TomcatCAS appender writing test2.log, lists
    * the appenders on the root and com.dalvaza loggers, then logs 1000 lines at 500 ms intervals,
    * about eight minutes.
    */
   public static void main(final String[] args) throws InterruptedException {
      new LogConfigurationHelper(new LogConfig("INFO", "run", "LogMgr.log", true)).configure();
      CloudLogManager.getInstance().configure(ServerType.TomcatCAS, "TestAppender", "test2.log");
      LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
      ctx.getLogger(CloudLogManager.class).info("test");
      Iterator<Appender<ILoggingEvent>> iterator = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME).iteratorForAppenders();
      while (iterator.hasNext()) {
         Appender<ILoggingEvent> current = iterator.next();
         ctx.getLogger(CloudLogManager.class).info("Appender '" + current.getName() + "'");
      }
      iterator = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("com.dalvaza").iteratorForAppenders();
      while (iterator.hasNext()) {
         Appender<ILoggingEvent> current = iterator.next();
         ctx.getLogger(CloudLogManager.class).info("Appender '" + current.getName() + "'");
      }
      for (int i = 0; i < 1000; i++) {
         ctx.getLogger(CloudLogManager.class).info("Test Log " + i);
         TimeUnit.MILLISECONDS.sleep(500);
      }
   }

}
