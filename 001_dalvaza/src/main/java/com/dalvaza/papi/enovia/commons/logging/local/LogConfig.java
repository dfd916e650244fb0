package com.dalvaza.papi.enovia.commons.logging.local;

/**
 * Local log file configuration: level, directory, file name and whether to log on the console too.
 */
public class LogConfig {

	/**
	 * The fields are final and set only by the constructor, so a config never changes once built.
	 * Nothing here checks the level name or the paths.
	 */
	private final String logLevel;
	private final String logDir;
	private final String logFileName;
	private final boolean logToConsole;

	/**
	 * @param aLogLevel level name (trace, debug, info, warn or error)
	 * @param aLogDir directory holding the log file
	 * @param aLogFileName log file name
	 * @param aLogToConsole whether messages also go to the console
	 */
	public LogConfig(String aLogLevel, String aLogDir, String aLogFileName, boolean aLogToConsole) {
		this.logLevel = aLogLevel;
		this.logDir = aLogDir;
		this.logFileName = aLogFileName;
		this.logToConsole = aLogToConsole;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public String getLogDir() {
		return logDir;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public boolean isLogToConsole() {
		return logToConsole;
	}
}
