/* Stand-in for the java.util.logging to log4j bridge that the framework's StandardLogger uses (not served by Maven Central). */
package org.apache.logging.julbridge;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** Turns a java.util.logging record into a log4j event of the matching level. */
public class JULLog4jEventConverter {
    public LoggingEvent convert(LogRecord record) {
        String name = record.getLoggerName() == null ? "" : record.getLoggerName();
        return new LoggingEvent(Logger.class.getName(), Logger.getLogger(name), record.getMillis(),
                level(record.getLevel()), record.getMessage(), record.getThrown());
    }

    private static org.apache.log4j.Level level(Level level) {
        int v = level.intValue();
        if (v >= Level.SEVERE.intValue()) return org.apache.log4j.Level.ERROR;
        if (v >= Level.WARNING.intValue()) return org.apache.log4j.Level.WARN;
        if (v >= Level.INFO.intValue()) return org.apache.log4j.Level.INFO;
        if (v >= Level.FINE.intValue()) return org.apache.log4j.Level.DEBUG;
        return org.apache.log4j.Level.TRACE;
    }
}
