package com.dalvaza.papi.enovia.commons.logging;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;

/**
 * Log wrapper for frameworks logs
 */
public final class FrameWorkLoggerWrapper extends LoggerWrapper {

   /**
    * This holds one wrapper per owner class. The first wrapper stored for a class is kept for
    * good, even if a later call passes a different log4j logger.
    */
   private static final ConcurrentMap<Class<?>, LoggerWrapper> KNOWN_LOGGERS = Maps.newConcurrentMap();

   private final org.apache.log4j.Logger log4jLogger;

   private final Logger slf4jLogger;

   /**
    * Private constructor
    * 
    * @param ownerClass
    *           initial class
    */
   private FrameWorkLoggerWrapper(final Class<?> ownerClass) {
      // Exactly one of log4jLogger and slf4jLogger is non-null. fork depends on this to choose
      // which backend to reuse.
      super(org.apache.log4j.Logger.getLogger(ownerClass), ConnectorsEnvironment.getInstance().isFrameworkVerbose(), ownerClass);
      log4jLogger = org.apache.log4j.Logger.getLogger(ownerClass);
      this.slf4jLogger = null;
   }

   /**
    * Private constructor
    * 
    * @param l4Logger
    *           initial simple logger
    * @param ownerClass
    *           initial class
    */
   private FrameWorkLoggerWrapper(final org.apache.log4j.Logger l4Logger, final Class<?> ownerClass) {
      super(l4Logger, ConnectorsEnvironment.getInstance().isFrameworkVerbose(), ownerClass);
      log4jLogger = l4Logger;
      this.slf4jLogger = null;
   }

   /**
    * Private constructor
    * 
    * @param slf4jLogger
    *           initial simple logger
    * @param ownerClass
    *           initial class
    */
   private FrameWorkLoggerWrapper(final Logger slf4jLogger, final Class<?> ownerClass) {
      super(slf4jLogger, ConnectorsEnvironment.getInstance().isFrameworkVerbose(), ownerClass);
      this.slf4jLogger = slf4jLogger;
      this.log4jLogger = null;
   }

   /**
    * Creates a logger wrapper
    * 
    * @param clazz
    *           owner class
    * @return a logger wrapper
    */
   public static LoggerWrapper getFrameWorkLoggerWrapper(final Class<?> clazz) {
      // A new wrapper is built on every call even if one is already stored. putIfAbsent keeps the
      // existing one, so the same instance comes back each time and the new one is dropped.
      KNOWN_LOGGERS.putIfAbsent(clazz, new FrameWorkLoggerWrapper(clazz));
      LoggerWrapper toReturn = KNOWN_LOGGERS.get(clazz);
      Preconditions.checkNotNull(toReturn, "No logger can be null");
      return toReturn;
   }

   /**
    * Creates a logger wrapper for an existing logger
    * 
    * @param l4Logger
    *           initial simple logger
    * @param clazz
    *           owner class
    * @return a logger wrapper
    */
   public static LoggerWrapper getFrameWorkLoggerWrapper(final org.apache.log4j.Logger l4Logger, final Class<?> clazz) {
      KNOWN_LOGGERS.putIfAbsent(clazz, new FrameWorkLoggerWrapper(l4Logger, clazz));
      LoggerWrapper toReturn = KNOWN_LOGGERS.get(clazz);
      Preconditions.checkNotNull(toReturn, "No logger can be null");
      return toReturn;
   }
   
   @Override
   public boolean isVerboseEnabled() {
      // Debug always turns verbose on. At info level, verbose output depends on the
      // framework-verbose setting, and above info it is always off.
      if (isDebugEnabled()) {
         return true;
      } else if (isInfoEnabled()) {
         return ConnectorsEnvironment.getInstance().isFrameworkVerbose();
      } else {
         return false;
      }
   }
   
   @Override
   public FrameWorkLoggerWrapper fork(Class<?> ownerClass) {
      if (log4jLogger != null) {
         return new FrameWorkLoggerWrapper(log4jLogger, ownerClass);
      } else if (slf4jLogger != null) {
         return new FrameWorkLoggerWrapper(slf4jLogger, ownerClass);
      } else {
         throw new IllegalStateException("No logger is avaiblable");
      }
   }

}
