/*
 * Creates a component from a class name, checks that it is of the requested type, and offers
 * name-based subtype tests. loadPluginInstance builds the object directly when the class is on the
 * classpath and otherwise through the current plugin manager. It then checks the type, passes the
 * optional config to any setConfig methods and returns the object cast. Creation, type and
 * configuration failures reach the caller as IllegalArgumentException. The isInstanceOf pair
 * compares classes by name while walking interfaces and superclasses.
 */
package com.dalvaza.papi.enovia.commons.helpers;

import com.dalvaza.mercury.plugin.CVPluginManager;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.ReflectionUtils;
import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper about object and interfaces
 */
public final class PluginHelper {

  private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(PluginHelper.class);

  private PluginHelper() {
    /* private constructor for utility classes */
  }

  /**
   * config may be null, which skips configuration. An empty class name makes Preconditions throw
   * IllegalArgumentException.
   */
  public static <I, C> I loadPluginInstance(C config, String componentClassName, Class<I> interfaceClass) {
    Preconditions.checkArgument(!StringUtils.isEmpty(componentClassName), "No component class name provided");
    Object instance;
    if (ReflectionUtils.existsInClassPath(componentClassName)) {
      /* Exists in classpath, just load component */
      instance = ReflectionUtils.newInstanceOf(componentClassName);
    } else {
      /* Try to initialize component in context of plugin manager */
      try {
        // The builder is given this class's class loader and an empty argument array.
        instance = CVPluginManager.getCurrentInstance().getComponentBuilder(componentClassName, PluginHelper.class.getClassLoader())
            .buildComponent(new Object[0]);
      } catch (final NoSuchMethodException exception) {
        // Every failure from the plugin manager is wrapped with the same message, so callers only
        // handle IllegalArgumentException.
        throw new IllegalArgumentException("Cannot instanciate component of class '" + componentClassName + "'", exception);
      } catch (final InstantiationException exception) {
        throw new IllegalArgumentException("Cannot instanciate component of class '" + componentClassName + "'", exception);
      } catch (final IllegalAccessException exception) {
        throw new IllegalArgumentException("Cannot instanciate component of class '" + componentClassName + "'", exception);
      } catch (final IllegalArgumentException exception) {
        throw new IllegalArgumentException("Cannot instanciate component of class '" + componentClassName + "'", exception);
      } catch (final InvocationTargetException exception) {
        throw new IllegalArgumentException("Cannot instanciate component of class '" + componentClassName + "'", exception);
      } catch (final NoSuchElementException exception) {
        throw new IllegalArgumentException("Cannot instanciate component of class '" + componentClassName + "'", exception);
      } catch (final Exception exception) {
        throw new IllegalArgumentException("Cannot instanciate component of class '" + componentClassName + "'", exception);
      }
    }

    if (!ReflectionUtils.isAssignable(instance.getClass(), interfaceClass, true)) {
      throw new IllegalArgumentException("Class '" + instance.getClass().getName() + "' does not implement '" + interfaceClass + "'");
    } else {
      if (config != null) {
        /* Set configuaration */
        for (Method method : instance.getClass().getMethods()) {
          // Every public setConfig, inherited ones included, is called with config. A setConfig
          // whose parameter does not accept config makes invoke throw IllegalArgumentException,
          // which is logged and rethrown. A class that also declares a setConfig for another
          // config type therefore fails here.
          if (method.getName().equals("setConfig")) {
            try {
              method.invoke(instance, config);
            } catch (IllegalAccessException e) {
              logger.error("Cannot invoke method setConfig on holder class '" + instance.getClass().getName() + "' with config class '" + config.getClass().getName() + "'", e);
              throw new IllegalArgumentException("Cannot invoke method setConfig on holder class '" + instance.getClass().getName() + "' with config class '" + config.getClass().getName() + "'", e);
            } catch (IllegalArgumentException e) {
              logger.error("Cannot invoke method setConfig on holder class '" + instance.getClass().getName() + "' with config class '" + config.getClass().getName() + "'", e);
              throw new IllegalArgumentException("Cannot invoke method setConfig on holder class '" + instance.getClass().getName() + "' with config class '" + config.getClass().getName() + "'", e);
            } catch (InvocationTargetException e) {
              logger.error("Cannot invoke method setConfig on holder class '" + instance.getClass().getName() + "' with config class '" + config.getClass().getName() + "'", e);
              throw new IllegalArgumentException("Cannot invoke method setConfig on holder class '" + instance.getClass().getName() + "' with config class '" + config.getClass().getName() + "'", e);
            }
          }
        }
      }
      // Unchecked cast, backed only by the assignability test above.
      @SuppressWarnings("unchecked")
      I res = (I) instance;
      return res;
    }

  }

  /**
   * Check if object implement interface, comparing class names.
   *
   * @param object
   * @param interfaceClass
   * @return true if object's class is, extends or implements interfaceClass
   */
  public static <T, I> boolean isInstanceOf(T object, Class<I> interfaceClass) {
    // Comparing names rather than Class objects lets a class from another class loader match one
    // of the same name. An Object target always matches.
    if (Object.class.getName().equals(interfaceClass.getName())) {
      return true;
    }
    if (object.getClass().getName().equals(interfaceClass.getName())) {
      return true;
    }
    return isInstanceOf(object.getClass(), interfaceClass);
  }

  /**
   * Check if objectClass implement interface
   *
   * @param objectClass
   * @param interfaceClass
   * @return true if objectClass is, extends or implements interfaceClass
   */
  public static <T, I> boolean isInstanceOf(Class<T> objectClass, Class<I> interfaceClass) {
    // Recursion ends at null, which is the superclass of Object and of any interface.
    if (objectClass == null) {
      return false;
    }
    // Reaching Object means the walk found no match, unless Object itself is the target.
    if (objectClass.getName().equals(Object.class.getName()) && !interfaceClass.getName().equals(Object.class.getName())) {
      return false;
    }
    if (objectClass.getName().equals(interfaceClass.getName())) {
      return true;
    }
    // Each direct interface is checked, then its superinterfaces recursively, before moving to the
    // superclass. For example, ArrayList matches Collection through List, which extends
    // Collection.
    for (Class<?> subi : objectClass.getInterfaces()) {
      if (subi.getName().equals(interfaceClass.getName())) {
        return true;
      }
      if (isInstanceOf(subi, interfaceClass)) {
        return true;
      }
    }
    return isInstanceOf(objectClass.getSuperclass(), interfaceClass);
  }
}
