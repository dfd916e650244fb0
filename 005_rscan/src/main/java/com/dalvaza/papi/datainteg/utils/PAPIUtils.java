/*
 * Walks a configuration bean by reflection into a KeyValue tree. addProperties keeps each property
 * that has both a getter and a setter, and toKV turns each value into a leaf, an indexed list or a
 * nested tree. For a nested bean toKV calls addProperties again, so the recursion follows the bean
 * graph.
 */
package com.dalvaza.papi.datainteg.utils;

import com.dalvaza.mercury.component.config.CVComponentConfig;

import exa.bee.KeyValue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Configuration beans as the platform stores them. */
public class PAPIUtils {

    /**
     * The bean's properties (a getter with its setter) as key/value pairs: a plain value as is, a
     * bean or an array as nested pairs (array elements keyed by index, with ComponentClassName
     * where the declared type is abstract). Unset properties are left out; a null bean gives an
     * empty pair.
     */
    public static KeyValue cvComponent2KV(CVComponentConfig config) throws Exception {
        KeyValue kv = new KeyValue();
        if (config != null) {
            addProperties(kv, config);
        }
        return kv;
    }

    private static void addProperties(KeyValue parent, Object bean) throws Exception {
        // getMethods lists public methods, inherited ones included, such as getClass, which has no
        // setClass and is therefore skipped.
        for (Method getter : bean.getClass().getMethods()) {
            String name = getter.getName().startsWith("get") ? getter.getName().substring(3)
                : getter.getName().startsWith("is") ? getter.getName().substring(2) : null;
            if (name == null || name.isEmpty() || getter.getParameterCount() != 0 || Modifier.isStatic(getter.getModifiers())
                || !hasSetter(bean.getClass(), name, getter.getReturnType())) {
                continue;
            }
            KeyValue value = toKV(name, getter.getReturnType(), getter.invoke(bean));
            if (value != null) {
                parent.getKeyValue().add(value);
            }
        }
    }

    private static boolean hasSetter(Class<?> c, String name, Class<?> type) {
        try {
            c.getMethod("set" + name, type);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static boolean isPlain(Class<?> type) {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class
            || type == Character.class || type.isEnum() || type == File.class;
    }

    /**
     * Plainness is tested on the runtime class, so an Object property holding an Integer becomes a
     * leaf.
     */
    private static KeyValue toKV(String key, Class<?> declared, Object value) throws Exception {
        if (value == null) {
            return null;
        }
        if (value instanceof KeyValue) {
            KeyValue kv = (KeyValue) value;
            // A KeyValue property becomes one leaf whose text is its key=value, not a nested node.
            return new KeyValue(key, kv.getKey() + "=" + kv.getValue());
        }
        if (isPlain(value.getClass())) {
            // Enums are stored by name() rather than toString().
            return new KeyValue(key, value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value));
        }
        KeyValue kv = new KeyValue().withKey(key);
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                // Null elements are skipped, so indexes can have gaps: [a, null, b] gives keys 0
                // and 2.
                KeyValue element = toKV(String.valueOf(i), declared.getComponentType(), Array.get(value, i));
                if (element != null) {
                    kv.getKeyValue().add(element);
                }
            }
            return kv;
        }
        // When the declared type is an interface or abstract, the concrete class is recorded
        // before the properties.
        if (declared.isInterface() || Modifier.isAbstract(declared.getModifiers())) {
            kv.getKeyValue().add(new KeyValue("ComponentClassName", value.getClass().getName()));
        }
        addProperties(kv, value);
        return kv;
    }
}
