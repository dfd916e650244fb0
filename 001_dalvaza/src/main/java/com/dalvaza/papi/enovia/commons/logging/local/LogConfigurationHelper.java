package com.dalvaza.papi.enovia.commons.logging.local;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.slf4j.LoggerFactory;

/**
 * Log configuration helper utility class.
 */
public class LogConfigurationHelper {

	/**
	 * Log configuration
	 */
	private LogConfig config;

	/**
	 * Create a configuration helper from a given configuration
	 * @param aConfig configuration to render on the associated
	 *   SLF4J logger instance
	 */
	public LogConfigurationHelper(LogConfig aConfig) {
		this.config = aConfig;
	}

	/**
	 * Configure the associated SLF4J logger file appender with
	 * the log configuration data passed when creating this object.
	 */
	public void configure() {

		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		Logger rootLogger = loggerContext.getLogger("ROOT");

		PatternLayoutEncoder encoderLogger = new PatternLayoutEncoder();
		RollingFileAppender<ILoggingEvent> erFile = new RollingFileAppender<ILoggingEvent>();
		SizeAndTimeBasedRollingPolicy<ILoggingEvent> pRolling = new SizeAndTimeBasedRollingPolicy<ILoggingEvent>();

		String targetLogFile = new File(config.getLogDir(), config.getLogFileName()).getAbsolutePath();
		// This drops the last four characters of the path, which assumes the file name ends in a
		// four-character extension such as ".log". For "app.log" the rolled files are named
		// "app_2024-01-31_0.log", where %i counts the files within one day.
		String fileNamePattern = targetLogFile.substring(0, targetLogFile.length() - 4) + "_%d{yyyy-MM-dd}_%i.log";

		System.out.println("Adding log file appender '" + targetLogFile + "'");

		File logdir = new File(config.getLogDir());
		if(!logdir.exists()){
			logdir.mkdirs();
		}

		// Encoder
		encoderLogger.setCharset(StandardCharsets.UTF_8);
		encoderLogger.setContext(loggerContext);
		encoderLogger.setPattern("%d{yyyy-MM-dd HH:mm:ss} %-5p [%t:%c{1}@%L] - %m%n");
		encoderLogger.start();

		ThresholdFilter filter = new ThresholdFilter();
		// The filter drops events below the configured level for this appender, while the root
		// level set further down gates logging as a whole.
		filter.setLevel(config.getLogLevel());
		filter.start();

		// Rolling policy: 40 files kept at most, 64 MB per file
		pRolling.setContext(loggerContext);
		// The policy must know its parent appender and be started before the appender, because
		// erFile.start() needs a started rolling policy.
		pRolling.setParent(erFile);
		pRolling.setFileNamePattern(fileNamePattern);
		// With a daily date pattern, 40 history periods means about 40 days of files are kept.
		pRolling.setMaxHistory(40);
		// 67108864 bytes is 64 MB per file before it rolls over to the next %i index.
		pRolling.setMaxFileSize(new FileSize(67108864L));
		pRolling.start();

		// File appender regarding configuration 
		erFile.setContext(loggerContext);
		erFile.setName("ERFileAppender");
		erFile.setEncoder(encoderLogger);
		erFile.addFilter(filter);
		erFile.setAppend(true);
		erFile.setFile(targetLogFile);
		erFile.setRollingPolicy(pRolling);
		erFile.start();

		//Remove and close old appenders
		rootLogger.detachAndStopAllAppenders();

		//Add the new appenders
		rootLogger.addAppender(erFile);
		// Any level text that is not recognised falls back to WARN.
		rootLogger.setLevel(parseLogLevel(config.getLogLevel()));
		rootLogger.setAdditive(false);
		
		if(config.isLogToConsole()) {
			ConsoleAppender consoleAppender = new ConsoleAppender();
			consoleAppender.setName("console");
			// The console appender shares the file encoder, so both outputs use the same pattern
			// and charset.
			consoleAppender.setEncoder(encoderLogger);
			consoleAppender.start();
			rootLogger.addAppender(consoleAppender);
		}
	}

	/**
	 * Transform a string property into a Level
	 * 
	 * @param aLevelString text representing a log level
	 * @return a log Level object, 'warn' if the text does not represent a valid log
	 *  level
	 */
	private Level parseLogLevel(String aLevelString) {
		if ("trace".equalsIgnoreCase(aLevelString)) {
			return Level.TRACE;
		}
		if ("debug".equalsIgnoreCase(aLevelString)) {
			return Level.DEBUG;
		}
		if ("info".equalsIgnoreCase(aLevelString)) {
			return Level.INFO;
		}
		if ("warn".equalsIgnoreCase(aLevelString)) {
			return Level.WARN;
		}
		if ("error".equalsIgnoreCase(aLevelString)) {
			return Level.ERROR;
		}
		// Null, empty and unknown strings all map to WARN.
		return Level.WARN;
	}
}
