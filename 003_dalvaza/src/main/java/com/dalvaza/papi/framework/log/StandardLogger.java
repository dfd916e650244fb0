package com.dalvaza.papi.framework.log;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.logging.julbridge.JULLog4jEventConverter;

/**
 * 
 * This class shall be used to configure and retrieve log wrappers stuff.
 * It is based on Log4j using a JULBridge
 *
 */
@Deprecated
public class StandardLogger {

    /**
     * Static name of the wrapper connector logger
     * (to be used inside connectors when calling this method to
     * log some messages)
     */
    public static final String FRAMEWORK_LOGGER = "connectors";
    
    
    /**
     * Log Handler class
     */
    protected static class LogHandler extends Logger {
        /**
         * JUL Logger facade whose records are all routed to a log4j logger of the same name.
         */
        private org.apache.log4j.Logger log4jLogger;
        protected final String name;
        public LogHandler(String name) {
            // The null resource bundle means record messages are passed on untranslated.
            super(name, null);
            this.name = name;
            this.log4jLogger = org.apache.log4j.Logger.getLogger(name); 
        }
        @Override
        public void log(LogRecord record) {
            LoggingEvent event = julBridge.convert(record);
            log4jLogger.callAppenders(event);
        }
    }
    
    /**
     * Builds a new Logger on each call. A Logger created through its constructor is not registered
     * with LogManager, so repeated calls share no JUL configuration.
     */
    public static Logger getCustomLogger(String fullname) {
        return new LogHandler(fullname);
    }
    
    public static Logger getLogger() {
        return getCustomLogger(FRAMEWORK_LOGGER);
    }
    
    public static Logger getSubLogger(String subName) {
        // Example: getSubLogger("scan") gives "connectors.scan", a child of "connectors" in the
        // log4j hierarchy.
        return getCustomLogger(FRAMEWORK_LOGGER + "." + subName);
    }
    
    /**
     * The global JUL to Log4j bridge converter.
     */
    protected static final JULLog4jEventConverter julBridge = new JULLog4jEventConverter();

}
