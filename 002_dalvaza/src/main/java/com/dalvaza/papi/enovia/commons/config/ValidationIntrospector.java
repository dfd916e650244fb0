/*
 * Walks a configuration object graph by reflection and gathers errors from each Validable object
 * it reaches. The public validate stores the logger in a field that introspect reads, then runs
 * the root's own check and hands the root to introspect. introspect reads each declared field
 * through its public getter. Validable values and Validable collection elements are checked, and
 * introspect recurses into each value and each element. Errors travel upward as message lists
 * inside ConfigurationException.
 */
package com.dalvaza.papi.enovia.commons.config;

import com.dalvaza.papi.enovia.commons.config.Validable.ConfigurationException;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Generic validation of a configuration tree<br/>
 * If validable root object and all fields are instances of {@link Validable}, their validation method is called as well as recursively for its children
 */
public class ValidationIntrospector {
    
    /**
     * Set by the public validate on each call and read by introspect, so it must be set before
     * introspection starts.
     */
    private LoggerWrapper logger;
    
    /**
     * Returns true when nothing failed. Root errors are prefixed with the root's validationId: id
     * "x" and message "m" give "[x] : m".
     */
    public boolean validate(final Object rootObject, final LoggerWrapper l) throws ConfigurationException {
        logger = l;
        final List<String> validationErrors = Lists.newArrayList();
        final List<String> paths = Lists.newArrayList();

        if (rootObject instanceof Validable) {
            paths.add(((Validable) rootObject).validationId());
            try {
                if (logger.isVerboseEnabled()) {
                    logger.verbose("Validating '" + rootObject.getClass().getName() + "'");
                }
                ((Validable) rootObject).validate(new Validable.Validator());
            } catch (ConfigurationException e) {
                for (String msg : e.getErrorMessages()) {
                    validationErrors.add("[" + ((Validable) rootObject).validationId() + "] : " + msg);
                }
            }
        } else {
            paths.add(rootObject.getClass().getSimpleName());
        }
        
        // Errors found below the root leave as the ConfigurationException thrown by introspect,
        // which is not caught here.
        introspect(rootObject);
        
        if (Iterables.isEmpty(validationErrors)) {
            return true;
        }
        throw new ConfigurationException("Configuration error : " + rootObject.getClass().getName(), validationErrors);        
    }

    /**
     * Returns true, or throws with every message gathered for obj's fields and everything
     * reachable below them.
     */
    private boolean introspect(Object obj) throws ConfigurationException {
        if (logger.isVerboseEnabled()) {
            logger.verbose("Introspecting object '" + obj.getClass().getName() + "'");
        }
        
        final List<String> validationErrors = Lists.newArrayList();
        // getDeclaredFields covers only fields declared on obj's own class, static ones included,
        // so superclass fields are not visited.
        for (final Field f : obj.getClass().getDeclaredFields()) {
            final Method getter;
            try {
                getter = getGetter(f, obj);
            } catch (final ConfigurationException e) {
                for (String msg : e.getErrorMessages()) {
                    validationErrors.add(msg);
                }
                continue;
            }
            // A field without a matching public getter is skipped silently.
            if (getter != null) {
                if (logger.isVerboseEnabled()) {
                    logger.verbose("Getting field '" + f.getName() + "' with method '" + getter.getName() + "()'");
                }
                // If invoking the getter fails, the error is recorded and o stays null, so nothing
                // below this field is visited.
                Object o = null;
                try {
                    o = getter.invoke(obj);
                } catch (final IllegalAccessException e) {
                    validationErrors.add("Unknwon error when calling '" + getter.getName() + "' on class '" + obj.getClass().getName() + "': "
                            + e.getMessage());
                } catch (final IllegalArgumentException e) {
                    validationErrors.add("Unknwon error when calling '" + getter.getName() + "' on class '" + obj.getClass().getName() + "': "
                            + e.getMessage());
                } catch (final InvocationTargetException e) {
                    validationErrors.add("Unknwon error when calling '" + getter.getName() + "' on class '" + obj.getClass().getName() + "': "
                            + e.getMessage());
                }
                if (o != null) {
                    // A Validable child's messages get its simple class name as a prefix: class
                    // Foo and message "m" give "[Foo] : m".
                    if (o instanceof Validable) {
                        try {
                            validate((Validable) o);
                        } catch (ConfigurationException e) {
                            for (String msg : e.getErrorMessages()) {
                                validationErrors.add("[" + o.getClass().getSimpleName() + "] : " + msg);
                            }
                        }
                    } else if (o instanceof Collection<?>) {
                        // Every element is introspected whether or not it is Validable. Only
                        // Validable elements are also checked directly.
                        for (Object object : (Collection<?>) o) {
                            if (object instanceof Validable) {
                                try {
                                    validate((Validable) object);
                                } catch (ConfigurationException e) {
                                    for (String msg : e.getErrorMessages()) {
                                        validationErrors.add("[" + object.getClass().getSimpleName() + "] : " + msg);
                                    }
                                }
                            }
                            try {
                                introspect(object);
                            } catch (final ConfigurationException e) {
                                for (String msg : e.getErrorMessages()) {
                                    validationErrors.add(msg);
                                }
                            }
                        }
                    }
                    // Runs for collections as well as plain values, so getters on the collection
                    // object's own class are followed too. Messages from deeper levels are added
                    // without a prefix.
                    try {
                        introspect(o);
                    } catch (final ConfigurationException e) {
                        for (String msg : e.getErrorMessages()) {
                            validationErrors.add(msg);
                        }
                    }
                }
            }
        }
        
        // An empty list means every field reachable from obj passed.
        if (Iterables.isEmpty(validationErrors)) {
            return true;
        }
        throw new ConfigurationException("Configuration error : " + obj.getClass().getName(), validationErrors);
    }

    /**
     * Builds the getter name by upper-casing the field name's first letter, so customFields gives
     * getCustomFields. getMethod sees public methods only, inherited ones included. Returns null
     * when no such method exists or access is denied.
     */
    private Method getGetter(Field f, Object obj) throws ConfigurationException {
        final String currentFieldName = f.getName();
        try {
            return obj.getClass().getMethod("get" + StringUtils.substring(currentFieldName, 0, 1).toUpperCase() + StringUtils.substring(currentFieldName, 1));
        } catch (final NoSuchMethodException e) {
            // Fields doesn't always have getters, and it is normal sometimes
            return null;
        } catch (final SecurityException e) {
            return null;
        }
    }
    
    /**
     * Runs o's own check with a fresh Validator and rethrows its messages under a new exception
     * that names o's class.
     */
    private boolean validate(Validable o) throws ConfigurationException {
        final List<String> validationErrors = Lists.newArrayList();

        try {
            o.validate(new Validable.Validator());
        } catch (ConfigurationException e) {
            for (String msg : e.getErrorMessages()) {
                validationErrors.add(msg);
            }
        }
        if (Iterables.isEmpty(validationErrors)) {
            return true;
        }
        throw new ConfigurationException("Configuration error : " + o.getClass().getName(), validationErrors);
    }

}
