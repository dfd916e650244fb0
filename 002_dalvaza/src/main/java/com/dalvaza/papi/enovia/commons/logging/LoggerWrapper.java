/*
 * Wraps either a log4j 1.x logger or an SLF4J logger behind one API with six levels, the extra one
 * being verbose. Every public trace/debug/verbose/info/warn/error overload ends in log(). log()
 * asks the matching Level constant whether the wrapper is enabled, prepends a "[Class.prefix] : "
 * tag and dispatches to a protected logX method. Those methods send the message to whichever
 * logger is set: SLF4J gets the raw pattern and arguments, while log4j gets text assembled by
 * buildMessage. The logger, prefix and verbose flag are fixed at construction; fork and the static
 * getLogger methods are the usual ways to get instances.
 */
package com.dalvaza.papi.enovia.commons.logging;

import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.google.common.base.Strings;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public class LoggerWrapper {

    /**
     * Appended after the class name inside the tag that log() prepends; null or empty leaves just
     * the class name.
     */
    protected final String messagePrefix;
    /**
     * The public constructors set at most one of these two loggers, and the protected constructor
     * sets neither.
     */
    private final org.apache.log4j.Logger log4jLogger;
    private final org.slf4j.Logger sl4jLogger;
    /**
     * When true, verbose messages count as enabled whenever info is, not only when debug is.
     */
    private final boolean verbose;
    /**
     * Its simple name tags every message; when null, messages go out untagged.
     */
    private final Class<?> loggingClass;


    /**
     * For subclasses that hold their own logger and override the level checks and log methods.
     */
    protected LoggerWrapper(Class<?> loggingClass, String messagePrefix) {
        this.messagePrefix = messagePrefix;
        this.log4jLogger = null;
        this.sl4jLogger = null;
        this.verbose = false;
        this.loggingClass = loggingClass;
    }

    /**
     * The four public constructors differ only in which logger they set and whether a prefix is
     * kept; fork uses the forms without a prefix.
     */
    public LoggerWrapper(org.slf4j.Logger logger, boolean verbose, Class<?> loggingClass) {
        this.messagePrefix = null;
        this.sl4jLogger = logger;
        this.log4jLogger = null;
        this.verbose = verbose;
        this.loggingClass = loggingClass;
    }

    public LoggerWrapper(org.apache.log4j.Logger logger, boolean verbose, Class<?> loggingClass) {
        this.messagePrefix = null;
        this.log4jLogger = logger;
        this.sl4jLogger = null;
        this.verbose = verbose;
        this.loggingClass = loggingClass;
    }

    public LoggerWrapper(String messagePrefix, org.apache.log4j.Logger logger, boolean verbose, Class<?> loggingClass) {
        this.messagePrefix = messagePrefix;
        this.log4jLogger = logger;
        this.sl4jLogger = null;
        this.verbose = verbose;
        this.loggingClass = loggingClass;
    }

    public LoggerWrapper(String messagePrefix, org.slf4j.Logger logger, boolean verbose, Class<?> loggingClass) {
        this.messagePrefix = messagePrefix;
        this.log4jLogger = null;
        this.sl4jLogger = logger;
        this.verbose = verbose;
        this.loggingClass = loggingClass;
    }


    /**
     * Verbose is on if the flag is set and info is enabled, or, whatever the flag, if debug is
     * enabled on either logger. Example: at level INFO with the flag false this returns false, and
     * with the flag true it returns true.
     */
    public boolean isVerboseEnabled(){
        if (verbose && isInfoEnabled()){
            return true;
        }
        if (sl4jLogger != null && sl4jLogger.isDebugEnabled()){
            return true;
        }
        if (log4jLogger != null && log4jLogger.isDebugEnabled()){
            return true;
        }

        return false;

    }

    /**
     * Builds a wrapper on the same underlying logger and verbose flag, but it tags messages with
     * clazz. The message prefix is not carried over, because the constructors used here set it to
     * null. With neither logger set, as after the protected constructor, it falls back to an SLF4J
     * logger named after clazz.
     */
    public LoggerWrapper fork(Class<?> clazz){

        if (log4jLogger != null){
            return new LoggerWrapper(log4jLogger, verbose, clazz);
        }

        if (sl4jLogger != null){
            return new LoggerWrapper(sl4jLogger, verbose, clazz);
        }

        return new LoggerWrapper(LoggerFactory.getLogger(clazz), verbose, clazz);

    }


    /**
     * Each check is true if either present logger enables the level. With neither logger set,
     * every check is false unless a subclass overrides it.
     */
    public boolean isTraceEnabled(){
        return (sl4jLogger != null && sl4jLogger.isTraceEnabled() || (log4jLogger != null && log4jLogger.isTraceEnabled()));
    }

    public boolean isDebugEnabled(){
        return (sl4jLogger != null && sl4jLogger.isDebugEnabled() || (log4jLogger != null && log4jLogger.isDebugEnabled()));
    }


    public boolean isInfoEnabled(){
        return (sl4jLogger != null && sl4jLogger.isInfoEnabled() || (log4jLogger != null && log4jLogger.isInfoEnabled()));
    }


    /**
     * For log4j, the warn check is true whenever that logger is present, without consulting its
     * level; the error check below behaves the same way.
     */
    public boolean isWarnEnabled(){
        return (sl4jLogger != null && sl4jLogger.isWarnEnabled() || (log4jLogger != null));
    }


    public boolean isErrorEnabled(){
        return (sl4jLogger != null && sl4jLogger.isErrorEnabled() || (log4jLogger != null));
    }

    /**
     * These overloads pass an empty array when there are no arguments and null when there is no
     * throwable. All of them end in log() with the matching Level.
     */
    public void trace(String message){
        trace(message, new Object[0]);
    }

    public void trace(String message, Object... vars){
        trace(message, null, vars);
    }

    public void trace(String message, Throwable t){
        trace(message, t, new Object[0]);
    }

    public void trace(String message, Throwable t, Object... vars){
        log(Level.TRACE, message, vars, t);
    }

    public void debug(String message){
        debug(message, new Object[0]);
    }

    public void debug(String message, Object... vars){
        debug(message, null, vars);
    }

    public void debug(String message, Throwable t){
        debug(message, t, new Object[0]);
    }

    public void debug(String message, Throwable t, Object... vars){
        log(Level.DEBUG, message, vars, t);
    }

    public void verbose(String message){
        verbose(message, new Object[0]);
    }

    public void verbose(String message, Object... vars){
        verbose(message, null, vars);
    }

    public void verbose(String message, Throwable t){
        verbose(message, t, new Object[0]);
    }

    public void verbose(String message, Throwable t, Object... vars){
        log(Level.VERBOSE, message, vars, t);
    }

    public void info(String message){
        info(message, new Object[0]);
    }

    public void info(String message, Object... vars){
        info(message, null, vars);
    }

    public void info(String message, Throwable t){
        info(message, t, new Object[0]);
    }

    public void info(String message, Throwable t, Object... vars){
        log(Level.INFO, message, vars, t);
    }

    public void warn(String message){
        warn(message, new Object[0]);
    }


    public void warn(String message, Object... vars){
        warn(message, null, vars);
    }

    public void warn(String message, Throwable t){
        warn(message, t, new Object[0]);
    }

    public void warn(String message, Throwable t, Object... vars){
        log(Level.WARN, message, vars, t);
    }

    public void error(String message){
        error(message, new Object[0]);
    }

    public void error(String message, Object... vars){
        error(message, null, vars);
    }

    public void error(String message, Throwable t){
        error(message, t, new Object[0]);
    }

    public void error(String message, Throwable t, Object... vars){
        log(Level.ERROR, message, vars, t);
    }


    /**
     * Each constant maps to one of the wrapper's own enabled checks, so log() can gate any level
     * with one call. A subclass that overrides those checks changes the gating as well.
     */
    private enum Level {
        VERBOSE{
            @Override
            public boolean isLogging(LoggerWrapper logger) {
                return logger.isVerboseEnabled();
            }
        },
        TRACE{
            @Override
            public boolean isLogging(LoggerWrapper logger) {
                return logger.isTraceEnabled();
            }
        },
        DEBUG{
            @Override
            public boolean isLogging(LoggerWrapper logger) {
                return logger.isDebugEnabled();
            }
        },
        INFO{
            @Override
            public boolean isLogging(LoggerWrapper logger) {
                return logger.isInfoEnabled();
            }
        },
        WARN{
            @Override
            public boolean isLogging(LoggerWrapper logger) {
                return logger.isWarnEnabled();
            }
        },

        ERROR{
            @Override
            public boolean isLogging(LoggerWrapper logger) {
                return logger.isErrorEnabled();
            }
        };

        public abstract boolean isLogging(LoggerWrapper logger);
    }



    /**
     * Returns before any string work when the level is off, so a disabled call costs only the
     * check.
     */
    private void log (Level level, String message, Object[] vars, Throwable t){
        if (!level.isLogging(this)){
            return;
        }
        // Tags the message: class LoggerWrapper with prefix "db" turns "hi" into
        // "[LoggerWrapper.db] : hi". The capacity adds the five tag characters, plus one for the
        // dot.
        if (loggingClass != null){
            final String loggingClassName = loggingClass.getSimpleName();
            final StringBuilder sb = new StringBuilder(message.length() +
                    Strings.nullToEmpty(messagePrefix).length() + 1 + loggingClassName.length() + 5); // log message, pattern characters
            sb.append('[').append(loggingClass.getSimpleName());
            if (StringUtils.isNotEmpty(messagePrefix)){
                sb.append('.').append(messagePrefix);
            }
            sb.append("] : ");
            sb.append(message);
            message = sb.toString();
        }
        switch (level){
            case TRACE:
                logTrace(message, vars, t);
                break;
            // Verbose has no native level. It is written at debug when debug is on, and otherwise
            // at info, which in this class is the only other way isVerboseEnabled can have passed.
            case VERBOSE:
                if (isDebugEnabled()){
                    logDebug(message, vars, t);
                }
                else {
                    logInfo(message, vars, t);
                }
                break;
            case DEBUG:
                logDebug(message, vars, t);
                break;
            case INFO:
                logInfo(message, vars, t);
                break;
            case WARN:
                logWarn(message, vars, t);
                break;
            case ERROR:
                logError(message, vars, t);
                break;
            default:
        }
    }

    /** vars followed by t, in an Object[] whatever the runtime type of vars, so SLF4J takes t as the exception. */
    private static Object[] withThrowable(Object[] vars, Throwable t){
        final Object[] args = Arrays.copyOf(vars, vars.length + 1, Object[].class);
        args[vars.length] = t;
        return args;
    }

    /**
     * SLF4J formats "{}" placeholders itself, so vars are passed as they are, with the throwable
     * last; the four branches pick the overload that matches which of them are present.
     */
    protected void logTrace(String message, Object[] vars, Throwable t){
        if (sl4jLogger != null){
            if (t == null){
                if (isEmpty(vars)){
                    sl4jLogger.trace(message);
                }
                else {
                    sl4jLogger.trace(message, vars);
                }
            }
            else {
                if (isEmpty(vars)){
                    sl4jLogger.trace(message, t);
                }
                else {
                    sl4jLogger.trace(message, withThrowable(vars, t));
                }
            }
        }
        // Log4j 1.x does no placeholder formatting, so buildMessage assembles the text first; a
        // throwable goes to the overload that takes it as the exception.
        if (log4jLogger != null){
            if (t == null){
                log4jLogger.trace(buildMessage(message, vars));
            }
            else {
                log4jLogger.trace(buildMessage(message, vars), t);
            }
        }
    }

    /**
     * Same branching as logTrace, at debug level; a subclass can override any of these five
     * methods to redirect output.
     */
    protected void logDebug(String message, Object[] vars, Throwable t){
        if (sl4jLogger != null){
            if (t == null){
                if (isEmpty(vars)){
                    sl4jLogger.debug(message);
                }
                else {
                    sl4jLogger.debug(message, vars);
                }
            }
            else {
                if (isEmpty(vars)){
                    sl4jLogger.debug(message, t);
                }
                else {
                    sl4jLogger.debug(message, withThrowable(vars, t));
                }
            }
        }
        if (log4jLogger != null){
            if (t == null){
                log4jLogger.debug(buildMessage(message, vars));
            }
            else {
                log4jLogger.debug(buildMessage(message, vars), t);
            }
        }
    }

    /**
     * Same branching as logTrace, at info level; verbose messages also arrive here when debug is
     * off.
     */
    protected void logInfo(String message, Object[] vars, Throwable t){
        if (sl4jLogger != null){
            if (t == null){
                if (isEmpty(vars)){
                    sl4jLogger.info(message);
                }
                else {
                    sl4jLogger.info(message, vars);
                }
            }
            else {
                if (isEmpty(vars)){
                    sl4jLogger.info(message, t);
                }
                else {
                    sl4jLogger.info(message, withThrowable(vars, t));
                }
            }
        }
        if (log4jLogger != null){
            if (t == null){
                log4jLogger.info(buildMessage(message, vars));
            }
            else {
                log4jLogger.info(buildMessage(message, vars), t);
            }
        }
    }

    /**
     * Same branching as logTrace, at warn level.
     */
    protected void logWarn (String message, Object[] vars, Throwable t){
        if (sl4jLogger != null){
            if (t == null){
                if (isEmpty(vars)){
                    sl4jLogger.warn(message);
                }
                else {
                    sl4jLogger.warn(message, vars);
                }
            }
            else {
                if (isEmpty(vars)){
                    sl4jLogger.warn(message, t);
                }
                else {
                    sl4jLogger.warn(message, withThrowable(vars, t));
                }
            }
        }
        if (log4jLogger != null){
            if (t == null){
                log4jLogger.warn(buildMessage(message, vars));
            }
            else {
                log4jLogger.warn(buildMessage(message, vars), t);
            }
        }
    }

    /**
     * Same branching as logTrace, at error level.
     */
    protected void logError (String message, Object[] vars, Throwable t){
        if (sl4jLogger != null){
            if (t == null){
                if (isEmpty(vars)){
                    sl4jLogger.error(message);
                }
                else {
                    sl4jLogger.error(message, vars);
                }
            }
            else {
                if (isEmpty(vars)){
                    sl4jLogger.error(message, t);
                }
                else {
                    sl4jLogger.error(message, withThrowable(vars, t));
                }
            }
        }
        if (log4jLogger != null){
            if (t == null){
                log4jLogger.error(buildMessage(message, vars));
            }
            else {
                log4jLogger.error(buildMessage(message, vars), t);
            }
        }
    }

    /**
     * Treats null and zero-length alike, so callers need not tell an absent array from an empty
     * one.
     */
    protected <T> boolean isEmpty(T[] vars){
        return (vars == null || vars.length <= 0);
    }

    /**
     * StringUtils.split treats each '{' and '}' as a separator, merges adjacent ones and drops
     * empty pieces, so every "{}" becomes a token boundary, and so does any lone brace. Example:
     * "a {} b {} c" with vars (1, 2) splits into "a ", " b ", " c" and yields "a 1 b 2 c".
     */
    protected String buildMessage(String message, Object... vars){
        if (isEmpty(vars)){
            return message;
        }
        String[] tokens = StringUtils.split(message, "{}");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tokens.length; i++){
            sb.append(tokens[i]);
            // Surplus vars are dropped. When vars run out, {MISSING_VAR} fills each remaining gap
            // between tokens, but nothing is added after the last token.
            if (i < vars.length){
                sb.append(vars[i]);
            }
            else if (i < tokens.length - 1){
                sb.append("{MISSING_VAR}");
            }
        }
        return sb.toString();
    }


    /**
     * Each factory builds a log4j-backed wrapper tagged with clazz and without a message prefix.
     */
    public static LoggerWrapper getLogger(final Class<?> clazz){
        return new LoggerWrapper(org.apache.log4j.Logger.getLogger(clazz), false, clazz);
    }

    /**
     * The prefix names the log4j logger; it does not become the message prefix, which stays null.
     */
    public static LoggerWrapper getLogger(final String prefix, final Class<?> clazz){
        return new LoggerWrapper(org.apache.log4j.Logger.getLogger(prefix), false, clazz);
    }

    /**
     * Same as the single-argument factory, but the verbose flag is chosen by the caller.
     */
    public static LoggerWrapper getLogger(final Class<?> clazz, final boolean verbose){
        return new LoggerWrapper(org.apache.log4j.Logger.getLogger(clazz), verbose, clazz);
    }


    /**
     * Manual demonstration that configures logging from a LogConfig at level INFO, then emits one
     * formatted line per level. The output shows which levels pass and how placeholders are
     * filled.
     */
    public static void main(String[] args){


        final LogConfig logConfig = new LogConfig(
                "INFO",
                "/ng10/src/jdoe/svn/connectors/enovia-monitor-java-connector/trunk/work/" +
                        "logs",
                "test.log",
                true
        );
        LogConfigurationHelper configurationHelper = new LogConfigurationHelper(logConfig);
        configurationHelper.configure();

        // The verbose flag is true, so verbose lines come out at info whenever debug is off but
        // info is on.
        final LoggerWrapper logger = new LoggerWrapper(org.apache.log4j.Logger.getLogger(LoggerWrapper.class), true, LoggerWrapper.class);

        if (logger.isVerboseEnabled()){
            logger.info("Verbose is active");
        }

        // Each call fills six placeholders with six values. With trace on, this line renders as
        // "[LoggerWrapper] : [TRACE] Message with vars to test the messagebuilder (level true)".
        logger.trace("[{}] Message {} vars {} {} the {} (level {})", "TRACE", "with", "to", "test", "messagebuilder", "" + logger.isTraceEnabled());
        logger.debug("[{}] Message {} vars {} {} the {} (level {})", "DEBUG", "with", "to", "test", "messagebuilder", "" + logger.isDebugEnabled());
        logger.verbose("[{}] Message {} vars {} {} the {} (level {})", "VERBOSE", "with", "to", "test", "messagebuilder", "" + logger.isVerboseEnabled());
        logger.info("[{}] Message {} vars {} {} the {} (level {})", "INFO", "with", "to", "test", "messagebuilder", "" + logger.isInfoEnabled());
        logger.warn("[{}] Message {} vars {} {} the {} (level {})", "WARN", "with", "to", "test", "messagebuilder", "" + logger.isWarnEnabled());
        logger.error("[{}] Message {} vars {} {} the {} (level {})", "ERROR", "with", "to", "test", "messagebuilder", "true");
    }



}
