/*
 * Turns Serializable objects into a SerializedObjectHolder that records the class name, the chosen
 * encoding and the encoded text, and rebuilds objects from such holders. On the first serialize
 * call for a class, JAXB XML is tried before Base64 Java serialization, and the outcome is cached
 * per class in a static map that every later call reads. Holder, KeyValues and KeyValuesObject are
 * JAXB-annotated so they can be marshalled as XML themselves. KeyValuesMarshaller builds
 * reflection tables of public fields that have matching getters and setters.
 */
package com.dalvaza.papi.util;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;

/**
 * Util for context
 *
 */
public abstract class ContextUtils {

    private static Logger log = Logger.getLogger(ContextUtils.class);

    /**
     * Per-class cache of the encoding chosen by serialize; an entry is written once per class and
     * never removed, so a class marked NONE fails on every later call without another attempt.
     */
    private static final Map<Class<?>, SerializationType> objectsSerizalizationMethods = Maps.newHashMap();

    /**
     * XML means JAXB marshalling, JAVA means Base64 text of Java object serialization, NONE means
     * both attempts failed.
     */
    public enum SerializationType {
        XML, JAVA, NONE
    }

    private ContextUtils() {

    }

    /**
     * Reflection tables for a class, filled only by fromClass; a field's name appears in
     * fieldsNames, getters and setters only when both accessors were found.
     */
    public static class KeyValuesMarshaller {

        // fields which can be handle by getters and setters
        private Map<String, Method> getters = Maps.newHashMap();
        private Map<String, Method> setters = Maps.newHashMap();
        // basic fields
        private Map<String, Class<?>> basicFieldTypes = Maps.newHashMap();
        // collection fields
        private Map<String, Class<?>> collectionFieldTypes = Maps.newHashMap();
        private Map<String, Class<?>> collectionEmbedFieldTypes = Maps.newHashMap();
        // other field types
        private Map<String, Class<?>> otherFieldTypes = Maps.newHashMap();
        // all field names
        private Set<String> fieldsNames = Sets.newHashSet();

        /**
         * Matched by exact class equality, so types not listed here, such as short or Character,
         * are neither basic nor handled.
         */
        private static final Class<?>[] basicTypes = new Class<?>[] {boolean.class, int.class, double.class, long.class, float.class, String.class, Date.class,
                                                                     Integer.class, Double.class, Long.class, Float.class, java.math.BigInteger.class};

        private static KeyValuesMarshaller fromClass(Class<?> aClass) {
            KeyValuesMarshaller result = new KeyValuesMarshaller();
            // getFields returns public fields only, including inherited ones.
            for (Field field: aClass.getFields()) {
                Class<?> fieldType = field.getType();
                // boolean to check what is the field type
                boolean isBasicType = false;
                boolean isCollection = false;
                // check field type
                for (Class<?> basicClass: basicTypes) {
                    if (basicClass.equals(fieldType)) {
                        isBasicType = true;
                        break;
                    }
                }
                // check collection
                for (Class<?> parent: fieldType.getInterfaces()) {
                    if (parent.equals(Collection.class)) {
                        isCollection = true;
                    }
                }

                // if basic type or collection, then check for getter and setter
                if (isBasicType || isCollection) {
                    // Bean-style accessor suffix: field "name" gives "Name", so getName() and
                    // setName(String) are looked up; a one-letter field "x" gives "X".
                    String suffixName = field.getName().substring(0, 1).toUpperCase();
                    if (field.getName().length() > 1) {
                        suffixName += field.getName().substring(1);
                    }
                    try {
                        Method getter = aClass.getMethod("get" + suffixName);
                        // The setter must take exactly the field's declared type; a setter for a
                        // supertype or subtype is not found.
                        Method setter = aClass.getMethod("set" + suffixName, new Class<?>[]{fieldType});

                        // Reached only when both lookups succeeded, so a missing accessor leaves
                        // the field out of every map.
                        result.getters.put(field.getName(), getter);
                        result.setters.put(field.getName(), setter);
                        result.fieldsNames.add(field.getName());

                        if (isBasicType) {
                            result.basicFieldTypes.put(field.getName(), fieldType);
                        } else if (isCollection) {
                            result.collectionFieldTypes.put(field.getName(), fieldType);
                            if (field.getGenericType() instanceof ParameterizedType) {
                                ParameterizedType aType = (ParameterizedType) field.getGenericType();
                                Type[] fieldArgTypes = aType.getActualTypeArguments();
                                for (Type fieldArgType : fieldArgTypes) {
                                    // Each type argument is stored under the same field name, so a
                                    // later argument overwrites an earlier one; for List<String>
                                    // the stored class is String.
                                    Class<?> fieldArgClass = (Class) fieldArgType;
                                    result.collectionEmbedFieldTypes.put(field.getName(), fieldArgClass);
                                }
                            }
                        } else {
                            result.otherFieldTypes.put(field.getName(), fieldType);
                        }
                    } catch (SecurityException e) {
                        log.debug("Missing getter or setter for field '" + field.getName() + "' on class '" + aClass.getName() + " (awaited methods are " +
                                "'get" + suffixName + "()' and 'set" + suffixName + "(" + fieldType.getName() + ")'");
                    } catch (NoSuchMethodException e) {
                        log.debug("Missing getter or setter for field '" + field.getName() + "' on class '" + aClass.getName() + " (awaited methods are " +
                                "'get" + suffixName + "()' and 'set" + suffixName + "(" + fieldType.getName() + ")'");
                    }
                }
            }
            return result;
        }

    }


    /**
     * Returns null for a null object. For a class not yet cached, JAXB validation success selects
     * XML; otherwise Java serialization is tried and its text kept so it is not computed twice.
     * Any failure caches NONE and throws.
     */
    public static <T extends Serializable> SerializedObjectHolder serialize(T object) throws Exception {
        if (object == null) {
            return null;
        }

        // Holds the Java-serialized text produced during detection in this call, so the JAVA
        // branch below can reuse it.
        Optional<String> javaSerializedObject = Optional.absent();
        if (!objectsSerizalizationMethods.containsKey(object.getClass())) {
            // first test JAXB + XML serialization
            try {
                // try to generate a jaxb context
                JAXBUtils.validateClass(object.getClass());
                objectsSerizalizationMethods.put(object.getClass(), SerializationType.XML);
            } catch (Throwable t) {
                // cannot generate jaxb context, then test java serialiazable with all its attributes serializable
                try {
                    String javaSerialization = JAVASerializationUtils.toString(object);
                    // An empty Java serialization result is treated as failure; the exception
                    // thrown here is caught by the next catch, which caches NONE again and throws
                    // a new exception with this one as its cause.
                    if (!StringUtils.isNotEmpty(javaSerialization)) {
                        objectsSerizalizationMethods.put(object.getClass(), SerializationType.NONE);
                        throw new Exception("Object of class '" + object.getClass() + "' cannot neither be serialized into XML using JAXB nor using java serialization", t);
                    } else {
                        javaSerializedObject = Optional.of(javaSerialization);
                        objectsSerizalizationMethods.put(object.getClass(), SerializationType.JAVA);
                    }
                } catch (Throwable t2) {
                    // cannot serialize using java
                    objectsSerizalizationMethods.put(object.getClass(), SerializationType.NONE);
                    throw new Exception("Object of class '" + object.getClass() + "' cannot neither be serialized into XML using JAXB nor using java serialization", t2);
                }
            }
        }

        // check serializable type
        SerializationType type = objectsSerizalizationMethods.get(object.getClass());
        switch (type) {
            case JAVA:
                // Present only when detection ran in this call; on later calls the object is
                // serialized again.
                if (javaSerializedObject.isPresent()) {
                    return new SerializedObjectHolder(object.getClass().getName(), type, javaSerializedObject.get());
                } else {
                    return new SerializedObjectHolder(object.getClass().getName(), type, JAVASerializationUtils.toString(object));
                }
            case XML:
                return new SerializedObjectHolder(object.getClass().getName(), type, JAXBUtils.marshal(object));
            case NONE:
                // Reached when the cache already says NONE for this class.
                throw new Exception("Object of type '" + object.getClass().getName() + "' cannot be serialized neither using JAXB nor JAVA (implements Serializable and all " +
                        "fields that implements Serializable)");
            default:
                return null;
        }

    }

    @SuppressWarnings("unchecked")
    public static <C extends Serializable> C deserialize(SerializedObjectHolder holder) throws Exception {
        if (holder == null) {
            return null;
        }
        if (holder.getSerializationType() == SerializationType.NONE) {
            return null;
        }
        switch (holder.getSerializationType()) {
            case JAVA:
                return JAVASerializationUtils.fromString(holder.getSerializedObject());
            case XML:
                // The class is loaded by the stored name, which serialize wrote with getName, so
                // the class must be loadable here by Class.forName.
                return (C) JAXBUtils.unmarshal(Class.forName(holder.className), holder.getSerializedObject());
            default:
                return null;
        }
    }

    /**
     * Serialized form of one object; JAXB binds its private fields directly, and the empty
     * constructor lets JAXB create it when unmarshalling.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SerializedObjectHolder {

        @XmlElement
        private String className;
        @XmlElement
        private SerializationType serializationType;
        @XmlElement
        private String serializedObject;

        public SerializedObjectHolder() {
        }

        public SerializedObjectHolder(String className, SerializationType serializationType, String serializedObject) {
            this.className = className;
            this.serializationType = serializationType;
            this.serializedObject = serializedObject;
        }

        public String getClassName() {
            return className;
        }

        public SerializationType getSerializationType() {
            return serializationType;
        }

        public String getSerializedObject() {
            return serializedObject;
        }
    }

    /**
     * One key with its list of string values, marshalled as a values element wrapping one value
     * element per entry.
     */
    @XmlRootElement
    @XmlAccessorType (XmlAccessType.FIELD)
    public static class KeyValues {

        @XmlElement
        private String key;

        @XmlElementWrapper(name = "values")
        @XmlElement (name="value")
        private List<String> values = Lists.newArrayList();

        public KeyValues() {
        }

        public KeyValues(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public List<String> getValues() {
            return values;
        }
    }

    /**
     * Root element holding a list of KeyValues; with FIELD access the unannotated list is still
     * bound.
     */
    @XmlRootElement
    @XmlAccessorType (XmlAccessType.FIELD)
    public static class KeyValuesObject {

        private List<KeyValues> keyValues = Lists.newArrayList();

        public List<KeyValues> getKeyValues() {
            return keyValues;
        }
    }

}
