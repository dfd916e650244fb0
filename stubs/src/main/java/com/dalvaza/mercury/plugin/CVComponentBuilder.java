/* Stand-in for the host platform's plug-in API (the platform that loads connectors is not available here). */
package com.dalvaza.mercury.plugin;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.dalvaza.config.bean.BeeKeyValueType;
import com.dalvaza.config.bean.BooleanChecked;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.MandatoryKeyMissingException;
import com.dalvaza.config.bean.MillisecondsValue;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.config.CVComponentConfig;
import com.dalvaza.mercury.component.config.CVComponentConfigCheck;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;

import com.google.common.primitives.Primitives;

import exa.bee.KeyValue;

/**
 * Builds a component and its configuration. A configuration is given as flat keys, as the
 * platform stores it: "StorageDir" sets a property, "RootPaths.0.RootKey" a property of the first
 * element of a bean array. Where the declared type is abstract, the key
 * "...ComponentClassName" names the component (whose config class is used) or the class itself.
 */
public class CVComponentBuilder {
    public static final String CLASS_KEY = "ComponentClassName";

    protected final Class<?> componentClass;

    public CVComponentBuilder(Class<?> componentClass) {
        this.componentClass = componentClass;
    }

    public Class<?> getComponentClass() {
        return componentClass;
    }

    public ClassLoader getClassLoader() {
        return componentClass.getClassLoader();
    }

    /** The config annotation of the component, from its class or the nearest superclass. */
    public static CVComponentConfigClass getConfigAnnotation(Class<?> c) {
        for (; c != null; c = c.getSuperclass()) {
            CVComponentConfigClass a = c.getAnnotation(CVComponentConfigClass.class);
            if (a != null) {
                return a;
            }
        }
        return null;
    }

    public Class<?> getConfigClass() {
        CVComponentConfigClass a = getConfigAnnotation(componentClass);
        return a == null ? null : a.configClass();
    }

    public CVComponentConfig getDefaultConfig() throws Exception {
        Class<?> configClass = getConfigClass();
        return configClass == null ? null : (CVComponentConfig) newInstance(configClass);
    }

    @Deprecated
    public KeyValue getDefaultConfigKV() throws Exception {
        Class<?> configClass = getConfigClass();
        return new KeyValue(componentClass.getName(), configClass == null ? "" : configClass.getName());
    }

    /** Builds the configuration from alternating keys and values. */
    public CVComponentConfig buildConfig(String[] keysAndValues) throws Exception {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return buildConfig(values);
    }

    public CVComponentConfig buildConfig(Map<String, String> values) throws Exception {
        Object config = getDefaultConfig();
        if (config == null) {
            throw new IllegalStateException(componentClass.getName() + " has no configuration class");
        }
        fill(config, values);
        return (CVComponentConfig) config;
    }

    /** Refuses mandatory properties (setters marked @IsMandatory) left empty, then runs the configuration's check class, when the component names one that takes this configuration's type. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void checkConfig(Object config, boolean useNow) throws Exception {
        checkMandatory(config);
        CVComponentConfigClass a = getConfigAnnotation(componentClass);
        if (a != null && a.configCheckClass() != Object.class) {
            for (Method m : a.configCheckClass().getMethods()) {
                if (m.getName().equals("check") && m.getParameterCount() == 2 && !m.isBridge() && !m.getParameterTypes()[0].isInstance(config)) {
                    return; // a check for another type of configuration (a filter naming the connectors' check) does not apply
                }
            }
            ((CVComponentConfigCheck) newInstance(a.configCheckClass())).check(config, useNow);
        }
    }

    /** Throws MandatoryKeyMissingException for a mandatory property whose getter gives null or an empty value, in nested beans and bean arrays too. */
    public static void checkMandatory(Object config) throws Exception {
        checkMandatory(config, "");
    }

    /** The path names the key of a nested bean, e.g. "Metas.0." */
    private static void checkMandatory(Object config, String path) throws Exception {
        for (Method setter : config.getClass().getMethods()) {
            if (setter.getParameterCount() != 1 || !setter.getName().startsWith("set")) {
                continue;
            }
            IsMandatory mandatory = setter.getAnnotation(IsMandatory.class);
            String property = setter.getName().substring(3);
            for (Method getter : config.getClass().getMethods()) {
                if (getter.getParameterCount() == 0 && (getter.getName().equalsIgnoreCase("get" + property) || getter.getName().equalsIgnoreCase("is" + property))) {
                    Object v = getter.invoke(config);
                    if (mandatory != null && mandatory.value() && (v == null || "".equals(v) || (v.getClass().isArray() && Array.getLength(v) == 0))) {
                        MandatoryKeyMissingException e = new MandatoryKeyMissingException("mandatory key " + path + property + " is missing");
                        e.defineConfigKey(path + property);
                        throw e;
                    }
                    if (v != null && v.getClass().isArray() && isBean(v.getClass().getComponentType())) {
                        for (int i = 0; i < Array.getLength(v); i++) {
                            Object element = Array.get(v, i);
                            if (element != null) checkMandatory(element, path + property + "." + i + ".");
                        }
                    } else if (v != null && isBean(v.getClass())) {
                        checkMandatory(v, path + property + ".");
                    }
                }
            }
        }
    }

    /** A configuration bean the builder fills from nested keys (not one of the value types it converts). */
    private static boolean isBean(Class<?> c) {
        return c.getName().startsWith("com.dalvaza.") && !c.isEnum() && !c.isAnnotationPresent(BeeKeyValueType.class)
            && c != BooleanChecked.class && c != MillisecondsValue.class;
    }

    public CVComponent buildComponent() throws Exception {
        Object config = getDefaultConfig();
        return config == null ? buildComponent(new Object[0]) : buildComponent(new Object[] { config });
    }

    /** Calls the public constructor that takes these arguments. */
    public CVComponent buildComponent(Object[] args) throws Exception {
        for (Constructor<?> c : componentClass.getConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            if (types.length != args.length) {
                continue;
            }
            boolean ok = true;
            for (int i = 0; i < types.length && ok; i++) {
                ok = args[i] == null ? !types[i].isPrimitive() : Primitives.wrap(types[i]).isInstance(args[i]);
            }
            if (ok) {
                return (CVComponent) c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(componentClass.getName() + " has no constructor for " + args.length + " argument(s)");
    }

    // ---------------------------------------------------------------- flat keys to beans

    public static void fill(Object bean, Map<String, String> values) throws Exception {
        Map<String, Map<String, String>> byProperty = new LinkedHashMap<String, Map<String, String>>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            int dot = e.getKey().indexOf('.');
            String property = dot < 0 ? e.getKey() : e.getKey().substring(0, dot);
            String rest = dot < 0 ? "" : e.getKey().substring(dot + 1);
            byProperty.computeIfAbsent(property, k -> new LinkedHashMap<String, String>()).put(rest, e.getValue());
        }
        for (Map.Entry<String, Map<String, String>> e : byProperty.entrySet()) {
            Method setter = findSetter(bean.getClass(), e.getKey());
            if (setter == null) {
                throw new IllegalArgumentException("unknown configuration key " + e.getKey() + " for " + bean.getClass().getName());
            }
            setter.invoke(bean, build(setter.getParameterTypes()[0], e.getValue(), e.getKey()));
        }
    }

    private static Method findSetter(Class<?> c, String property) {
        Method found = null;
        for (Method m : c.getMethods()) {
            if (m.getParameterTypes().length == 1 && m.getName().equalsIgnoreCase("set" + property)) {
                // a hidden setter (e.g. one a subclass disables) is taken only when there is no other
                boolean hidden = m.isAnnotationPresent(com.dalvaza.config.bean.IsHidden.class);
                if (found == null || !hidden && (m.getParameterTypes()[0] == String.class
                        || found.isAnnotationPresent(com.dalvaza.config.bean.IsHidden.class))) {
                    found = m;
                }
            }
        }
        return found;
    }

    /** Builds a value of that type from the keys under one property ("" is the value itself). */
    private static Object build(Class<?> type, Map<String, String> keys, String path) throws Exception {
        String direct = keys.get("");
        if (type.isArray()) {
            Class<?> element = type.getComponentType();
            if (direct != null && keys.size() == 1) {
                String[] items = direct.isEmpty() ? new String[0] : direct.split(",");
                Object array = Array.newInstance(element, items.length);
                for (int i = 0; i < items.length; i++) {
                    Array.set(array, i, convert(element, items[i].trim(), path));
                }
                return array;
            }
            TreeMap<Integer, Map<String, String>> byIndex = new TreeMap<Integer, Map<String, String>>();
            for (Map.Entry<String, String> e : keys.entrySet()) {
                if (e.getKey().isEmpty()) {
                    continue;
                }
                int dot = e.getKey().indexOf('.');
                int index = Integer.parseInt(dot < 0 ? e.getKey() : e.getKey().substring(0, dot));
                byIndex.computeIfAbsent(index, k -> new LinkedHashMap<String, String>())
                       .put(dot < 0 ? "" : e.getKey().substring(dot + 1), e.getValue());
            }
            Object array = Array.newInstance(element, byIndex.size());
            int i = 0;
            for (Map.Entry<Integer, Map<String, String>> e : byIndex.entrySet()) {
                Array.set(array, i++, build(element, e.getValue(), path + "." + e.getKey()));
            }
            return array;
        }
        if (direct != null && keys.size() == 1) {
            return convert(type, direct, path);
        }
        Class<?> concrete = type;
        String className = keys.get(CLASS_KEY);
        if (className != null && (type.isInterface() || Modifier.isAbstract(type.getModifiers()))) {
            Class<?> named = Class.forName(className);
            CVComponentConfigClass a = getConfigAnnotation(named);
            concrete = type.isAssignableFrom(named) ? named : a.configClass();
        }
        Object bean = newInstance(concrete);
        if (className != null && findSetter(concrete, CLASS_KEY) == null) {
            // the name only picked the class: a config bean without that property takes the rest
            keys = new LinkedHashMap<String, String>(keys);
            keys.remove(CLASS_KEY);
        }
        fill(bean, keys);
        return bean;
    }

    private static Object convert(Class<?> type, String value, String path) throws Exception {
        Class<?> t = Primitives.wrap(type);
        if (t == String.class) return value;
        if (t == Integer.class) return Integer.valueOf(value.trim());
        if (t == Long.class) return Long.valueOf(value.trim());
        if (t == Boolean.class) return Boolean.valueOf(value.trim());
        if (t == Double.class) return Double.valueOf(value.trim());
        if (t == Float.class) return Float.valueOf(value.trim());
        if (t == Short.class) return Short.valueOf(value.trim());
        if (t == Character.class) return value.isEmpty() ? null : value.charAt(0);
        if (t == BooleanChecked.class) return BooleanChecked.valueOf(value.trim());
        if (t == MillisecondsValue.class) return MillisecondsValue.valueOf(value);
        if (t == File.class) return new File(value);
        if (t == KeyValue.class) {
            int eq = value.indexOf('=');
            return eq < 0 ? new KeyValue(value, "") : new KeyValue(value.substring(0, eq), value.substring(eq + 1));
        }
        if (t.isEnum()) {
            for (Object constant : t.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(value.trim()) || constant.toString().equalsIgnoreCase(value.trim())) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("invalid value '" + value + "' for " + path);
        }
        // value classes such as @BeeKeyValueType("enum:none,ssl,starttls") read their text through valueOf
        if (t.isAnnotationPresent(BeeKeyValueType.class)) return t.getMethod("valueOf", String.class).invoke(null, value.trim());
        throw new IllegalArgumentException("unsupported type " + type.getName() + " for " + path);
    }

    private static Object newInstance(Class<?> c) throws Exception {
        Constructor<?> constructor = c.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
