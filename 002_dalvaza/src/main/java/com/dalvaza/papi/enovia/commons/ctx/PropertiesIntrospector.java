/*
 * Gathers configuration values from object graphs by reflection and serves them back for
 * injection. registerObject walks each object's fields and methods, its superclass chain and its
 * non-basic field values. Each member for which ReflectionUtils.getConfigVar returns a Property
 * and a value goes to pushVariable. pushVariable records the member signature as a source of the
 * key and stores the value in the map for its runtime type. getProperty reads those maps, falling
 * back to environment variables and then system properties; inject uses it to fill fields, so
 * objects must be registered before inject is called. Problems are collected in validationErrors
 * rather than thrown.
 */
package com.dalvaza.papi.enovia.commons.ctx;

import com.dalvaza.mercury.security.RSAConfigKey;
import com.dalvaza.papi.enovia.commons.ctx.annotations.Property;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.dalvaza.papi.enovia.commons.utils.ReflectionUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This class gather config vars fields and methods from all objects and beans
 */
public class PropertiesIntrospector {

    /**
     * Classes outside these prefixes are neither scanned nor recursed into; see getAllConfigVars.
     */
    private final Collection<String> packagePrefixes;
    /**
     * One map per value type, keyed by property key; pushVariable puts each value only in the map
     * matching its runtime class, so one key pushed with two types ends up in two maps.
     */
    private final Map<String, Boolean> configVarsBooleans;
    private final Map<String, String> configVarsStrings;
    private final Map<String, Integer> configVarsInts;
    private final Map<String, Long> configVarsLongs;
    private final Map<String, Double> configVarsDoubles;
    private final Map<String, Float> configVarsFloats;
    private final Map<String, Enum<?>> configVarsEnum;
    /**
     * Key to the sources that defined it; contains and getProperty treat presence here as
     * "registered", and more than one source is reported by getRegistrationValidationErrors.
     */
    private final Map<String, Collection<String>> configVarsSources;
    /**
     * Only non-empty lookups are cached, so a missing or empty variable is looked up again on
     * every call.
     */
    private final Map<String, String> envCache;
    private final Map<String, String> sysPropertiesCache;
    /**
     * Filled by pushVariable and inject in the order problems occur; handed out only as a copy by
     * getValidationErrors.
     */
    private final Collection<String> validationErrors;
    private final LoggerWrapper logger;

    /**
     * The prefixes are copied into a set, so duplicates collapse and later changes to the caller's
     * collection do not affect scanning.
     */
    public PropertiesIntrospector(Context<?, ?> context, Collection<String> packagePrefixes) {
        this.packagePrefixes = Sets.newHashSet();
        this.configVarsBooleans = Maps.newHashMap();
        this.configVarsStrings = Maps.newHashMap();
        this.configVarsInts = Maps.newHashMap();
        this.configVarsLongs = Maps.newHashMap();
        this.configVarsDoubles = Maps.newHashMap();
        this.configVarsFloats = Maps.newHashMap();
        this.configVarsEnum = Maps.newHashMap();
        this.configVarsSources = Maps.newHashMap();
        this.envCache = Maps.newHashMap();
        this.sysPropertiesCache = Maps.newHashMap();
        this.validationErrors = Lists.newArrayList();

        this.logger = context.getLogger(this.getClass());
        this.packagePrefixes.addAll(packagePrefixes);
    }

    /**
     * Extract all config variables and bean recursively
     *
     * @param object object to scan
     */
    public void registerObject(Object object) throws Exception {
        if (object == null) {
            logger.warn("Trying to register a null object");
            return;
        }

        // Containers are flattened, each element registered on its own with its own seen-set; the
        // container object itself is never scanned.
        if (object instanceof Collection) {
            for (Object o : (Collection<?>) object) {
                registerObject(o);
            }
            return;
        }
        if (object instanceof Iterable) {
            for (Object o : (Iterable<?>) object) {
                registerObject(o);
            }
            return;
        }
        // A fresh seen-set per top-level object means a class reached from two registered objects
        // is scanned once for each of them.
        getAllConfigVars(object.getClass(), object, Sets.<String>newHashSet());
    }

    /**
     * Return all checks that can be done without injecting properties as this class does not always have all required objects to do more checks.
     * Warning : this method is not a substitute of getValidationErrors, the set of errors can be different (depending of configuration strategies)
     *
     * @return the collection of checks errors.
     */
    public Collection<String> getRegistrationValidationErrors() {
        final ImmutableList.Builder<String> errors = ImmutableList.builder();

        // Verify no duplicate keys
        for (Map.Entry<String, Collection<String>> entry : this.configVarsSources.entrySet()) {
            // A key with more than one source is a duplicate; for example, sources A and B give
            // "Config var 'k' is defined more than one time in 'A', 'B'".
            if (entry.getValue().size() > 1) {
                errors.add("Config var '" + entry.getKey() + "' is defined more than one time in '" + Joiner.on("', '").join(entry.getValue()) + "'");
            }
        }
        return errors.build();
    }

    /**
     * Scans the fields and methods declared for clazz, then recurses with the same object and
     * seen-set into the superclass until null, a basic class or a class outside the prefixes is
     * reached.
     */
    private void getAllConfigVars(Class<?> clazz, Object object, Collection<String> alreadySeen)
            throws Exception {
        Preconditions.checkNotNull(object);
        // Stop if not concerned by scanning
        if ((clazz == null) || ReflectionUtils.isBasic(clazz) || !ReflectionUtils.acceptPackage(clazz, this.packagePrefixes)) {
            return;
        }
        // Scan class fields
        for (Field field : ReflectionUtils.getAllFields(clazz)) {
            final String signature = ReflectionUtils.getFieldSignature(clazz, field);
            // The shared seen-set stops a field signature from being handled twice, which bounds
            // recursion on cyclic graphs but also skips a second instance of the same class
            // elsewhere in the graph.
            if (!alreadySeen.contains(signature)) {
                alreadySeen.add(signature);
                Optional<Pair<Property, Object>> configVar = ReflectionUtils.getConfigVar(object, field);
                // Register the config var
                if (configVar.isPresent()) {
                    this.pushVariable(configVar.get().getValue0(), configVar.get().getValue1(), ReflectionUtils.getFieldSignature(clazz, field));
                } else {
                    // If it is not a config var check if it does not contains properties
                    Optional<Object> value = ReflectionUtils.getValue(object, field);
                    // Recursion only follows present values that are not collections or iterables
                    // and whose declared type is neither basic nor system; it then scans the
                    // value's runtime class, which may be a subclass of the declared type.
                    if (value.isPresent()
                            && (!(value.get() instanceof Collection<?>) && !(value.get() instanceof Iterable<?>))
                            && !ReflectionUtils.isBasic(field.getType())
                            && !ReflectionUtils.isSystem(field.getType())
                            ) {
                        getAllConfigVars(value.get().getClass(), value.get(), alreadySeen);
                    }
                }
            }
        }
        // Scan methods
        for (Method method : ReflectionUtils.getAllMethods(clazz)) {
            // Methods are only checked for config vars; their results are never recursed into.
            final String signature = ReflectionUtils.getMethodSignature(clazz, method);
            if (!alreadySeen.contains(signature)) {
                alreadySeen.add(signature);
                Optional<Pair<Property, Object>> configVar = ReflectionUtils.getConfigVar(object, method);
                // Register the config var
                if (configVar.isPresent()) {
                    this.pushVariable(configVar.get().getValue0(), configVar.get().getValue1(), ReflectionUtils.getMethodSignature(clazz, method));
                }
            }
        }

        // Register fields and methods of super classes
        getAllConfigVars(clazz.getSuperclass(), object, alreadySeen);
    }

    /**
     * The source is recorded before the type dispatch, so even a value of an unsupported type
     * makes the key count as registered.
     */
    private void pushVariable(Property property, Object value, String source) {
        MapHelper.appendSet(this.configVarsSources,
                property.key(),
                // Identification of the field to ease debug
                source
        );

        if (logger.isVerboseEnabled()) {
            logger.verbose("[{}] : Pushing property '{}' with value '{}'", source, property.key(), value);
        }

        // Put the property into the corresponding map
        if (value instanceof String) {
            // Non-empty encrypted strings go through decryptIfEncrypted; if that throws, the raw
            // value is stored and the failure is logged only at verbose level.
            if (!property.encrypted()) {
                this.configVarsStrings.put(property.key(), (String) value);
            } else {
                if (StringUtils.isNotEmpty((String) value)) {
                    try {
                        this.configVarsStrings.put(property.key(), RSAConfigKey.decryptIfEncrypted((String) value));
                    } catch (Exception e) {
                        if (logger.isVerboseEnabled()) {
                            logger.verbose("Cannot decrypt value of '{}'", e, new Object[]{property.key()});
                        }
                        this.configVarsStrings.put(property.key(), (String) value);
                    }
                } else {
                    // The value is a non-null String here, so this branch only handles the empty
                    // string, stored as is.
                    this.configVarsStrings.put(property.key(), "");
                }
            }
        } else if (value instanceof Boolean) {
            this.configVarsBooleans.put(property.key(), (Boolean) value);
        } else if (value instanceof Integer) {
            this.configVarsInts.put(property.key(), (Integer) value);
        } else if (value instanceof Long) {
            this.configVarsLongs.put(property.key(), (Long) value);
        } else if (value instanceof Double) {
            this.configVarsDoubles.put(property.key(), (Double) value);
        } else if (value instanceof Float) {
            this.configVarsFloats.put(property.key(), (Float) value);
        } else if (value instanceof Enum) {
            this.configVarsEnum.put(property.key(), (Enum<?>) value);
        } else {
            // Unsupported types are logged, recorded as validation errors and not stored in any
            // typed map.
            logger.error("Object of type '" + value.getClass() + "' defined by '" + source + "' cannot be added as property, use bean instead");
            this.validationErrors.add("Object of type '" + value.getClass() + "' defined by '" + source + "' cannot be added as property, use bean instead");
        }

        // For an unsupported type this reaches getProperty's environment and system-property
        // fallback, so the error is logged unless one of those supplies the key.
        if (getProperty(property.key()) == null) {
            logger.error("Value of property '{}' is not set", property.key());
        }
    }

    /**
     * Inject values into object
     */
    public void inject(Object object) {
        // Fields are grouped by key, so one value is looked up once and set into every field
        // sharing that key.
        Map<String, Collection<Field>> fields = ReflectionUtils.getAllPropertyInjectableFields(object.getClass());
        for (String key : fields.keySet()) {
            // Injection
            Object value = this.getProperty(key);
            // A key with no value adds one error and injects nothing for that key; other keys are
            // still processed.
            if (value == null) {
                // Verify that variable exists else add it to the error collection
                this.validationErrors.add("Variable '" + key + "' is never defined");
            } else {
                for (Field field : fields.get(key)) {
                    try {
                        // A failure on one field is recorded with the exception message and does
                        // not stop the remaining fields.
                        ReflectionUtils.setValue(object, field, value);
                    } catch (Exception e) {
                        this.validationErrors.add("Cannot set variable '" + key + "' : " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * True for every key pushed, including those whose value type was rejected, and false for keys
     * found only in the environment or system properties.
     */
    protected boolean contains(String key) {
        return this.configVarsSources.containsKey(key);
    }

    /**
     * Return a property value
     *
     * @param key name
     */
    protected Object getProperty(String key) {
        // Unregistered keys return null at once, so the environment and system fallback below only
        // serves keys that were pushed but have no typed value, that is, keys whose value type was
        // rejected.
        if (!this.configVarsSources.containsKey(key)) {
            return null;
        }
        // Get the property from registered properties
        if (this.configVarsBooleans.containsKey(key)) {
            return this.configVarsBooleans.get(key);
        }
        if (this.configVarsStrings.containsKey(key)) {
            return this.configVarsStrings.get(key);
        }
        if (this.configVarsBooleans.containsKey(key)) {
            return this.configVarsBooleans.get(key);
        }
        if (this.configVarsInts.containsKey(key)) {
            return this.configVarsInts.get(key);
        }
        if (this.configVarsLongs.containsKey(key)) {
            return this.configVarsLongs.get(key);
        }
        if (this.configVarsDoubles.containsKey(key)) {
            return this.configVarsDoubles.get(key);
        }
        if (this.configVarsFloats.containsKey(key)) {
            return this.configVarsFloats.get(key);
        }
        if (this.configVarsEnum.containsKey(key)) {
            return this.configVarsEnum.get(key);
        }

        // Get property from environment variable if does not contains it
        if (!this.envCache.containsKey(key)) {
            final String propertyValue = System.getenv(key);
            if (StringUtils.isNotEmpty(propertyValue)) {
                this.envCache.put(key, propertyValue);
                return propertyValue;
            }
            // Get property from system properties
            if (this.sysPropertiesCache.containsKey(key)) {
                return this.sysPropertiesCache.get(key);
            } else {
                final String systemProperty = System.getProperty(key);
                if (StringUtils.isNotEmpty(systemProperty)) {
                    this.sysPropertiesCache.put(key, systemProperty);
                    return systemProperty;
                }
                return null;
            }
        } else {
            return this.envCache.get(key);
        }
    }

    /**
     * Return all config variables found.
     *
     * @return a map of all properties
     */
    protected Map<String, String> getAllConfigVariables() {
        // Guava's ImmutableMap.Builder throws IllegalArgumentException on build when a key was
        // added twice, so a key stored under two value types makes this method fail.
        final ImmutableMap.Builder<String, String> result = ImmutableMap.builder();
        // We have to stringify values
        for (String key : this.configVarsStrings.keySet()) {
            result.put(key, this.configVarsStrings.get(key));
        }
        for (String key : this.configVarsInts.keySet()) {
            // Concatenating with the empty string uses the value's toString; an enum yields its
            // constant name unless toString is overridden.
            result.put(key, this.configVarsInts.get(key) + "");
        }
        for (String key : this.configVarsLongs.keySet()) {
            result.put(key, this.configVarsLongs.get(key) + "");
        }
        for (String key : this.configVarsDoubles.keySet()) {
            result.put(key, this.configVarsDoubles.get(key) + "");
        }
        for (String key : this.configVarsFloats.keySet()) {
            result.put(key, this.configVarsFloats.get(key) + "");
        }
        for (String key : this.configVarsEnum.keySet()) {
            result.put(key, this.configVarsEnum.get(key) + "");
        }
        return result.build();
    }

    public Collection<String> getValidationErrors() {
        // A snapshot: errors added after this call do not appear in the returned list.
        return ImmutableList.<String>builder().addAll(this.validationErrors).build();
    }
}
