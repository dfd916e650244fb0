package com.dalvaza.papi.enovia.commons.utils;

import static com.google.common.base.Preconditions.checkNotNull;

import com.dalvaza.papi.enovia.commons.ctx.annotations.Inject;
import com.dalvaza.papi.enovia.commons.ctx.annotations.Property;
import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ReflectionUtils
{
	/**
	 * Maps a class to its fully qualified name
	 */
	public static final Function<Class<?>,String> CLASS_NAME = new Function<Class<?>,String>()
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String apply(final Class<?> input)
		{
			return input.getName();
		}
	};

	/**
	 * Maps a class to its simple name
	 */
	public static final Function<Class<?>,String> CLASS_SIMPLE_NAME = new Function<Class<?>,String>()
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String apply(final Class<?> input)
		{
			return input.getSimpleName();
		}
	};

	/**
	 * Inject the given value into the named field of the target (searching the class hierarchy)
	 * 
	 * @param pTarget
	 *            The object whose field is set
	 * @param pValue
	 *            The new field value
	 * @param pField
	 *            The name of the field to set
	 * @return TRUE if the value has been injected else FALSE
	 * @throws Exception
	 */
	public static boolean inject(final Object pTarget,
			final Object pValue,
			final String pField) throws Exception
	{
		checkNotNull(pTarget);
		checkNotNull(pField);
		return inject(pTarget.getClass(), pTarget, pValue, pField);
	}

	/**
	 * Walks from the runtime class upwards and sets only the first field with that name, so a
	 * subclass field shadows a same-named superclass field, which is left untouched. The walk
	 * stops at Object and returns false if no class declares the name.
	 */
	private static boolean inject(final Class<?> pType,
			final Object pTarget,
			final Object pValue,
			final String pField) throws Exception
	{
		if ((pType == null) || Object.class.equals(pType))
		{
			return false;
		}
		for (final Field field : pType.getDeclaredFields())
		{
			if (field.getName().equals(pField))
			{
				// Private and protected fields need this before the set call, or it throws
				// IllegalAccessException.
				field.setAccessible(true);
				field.set(pTarget, pValue);
				return true;
			}
		}
		return inject(pType.getSuperclass(), pTarget, pValue, pField);
	}

	/**
	 * Get the constructor for the given type whose parameters accept the given argument types
	 * @param pPropertiesType
	 * @param pClzArgs
	 * @return the matching constructor, or the public no-argument constructor when no argument types are given
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static <T> Optional<Constructor<T>> getConstructor(final Class<T> pPropertiesType,
			final Class<?>[] pClzArgs) throws Exception
	{
		checkNotNull(pPropertiesType);
		// With no argument types, only the public no-argument constructor is looked up. When there
		// is none, this throws NoSuchMethodException instead of returning absent.
		if ((pClzArgs == null) || (pClzArgs.length == 0))
		{
			return Optional.of(pPropertiesType.getConstructor());
		}
		// The first declared constructor whose parameters accept every argument type is returned.
		// The order of getDeclaredConstructors is not specified, so when several constructors
		// match, which one wins is not fixed.
		for (final Constructor<?> constructor : pPropertiesType.getDeclaredConstructors())
		{
			final Class<?>[] constructorTypes = constructor.getParameterTypes();
			if (constructorTypes.length == pClzArgs.length)
			{
				boolean constructorFound = true;
				for (int index = 0; index < pClzArgs.length; index++)
				{
					// Arguments are matched position by position, and wrappers count for
					// primitives. For example, (Integer, ArrayList) matches a constructor taking
					// (int, Collection).
					if (!isAssignable(pClzArgs[index], constructorTypes[index]))
					{
						constructorFound = false;
					}
				}
				if (constructorFound)
				{
					return Optional.of((Constructor<T>) constructor);
				}
			}
		}
		return Optional.absent();
	}

	/**
	 * Check if {@code pFrom} class is assignable to {@code pTo} class This method also check for primitive wrapper class
	 * Example : isAssignable(Integer, int) return TRUE
	 * 
	 * @param pFrom
	 * @param pTo
	 * @return TRUE if source class is assignable to target class FALSE otherwise
	 */
	public static boolean isAssignable(final Class<?> pFrom, final Class<?> pTo)
	{
		return isAssignable(pFrom, pTo, false);
	}

	/**
	 * Check if the given class exists in the current classpath
	 * 
	 * @param pClassName
	 * @return true if class is present in the classpath else false
	 */
	public static boolean existsInClassPath(final String pClassName)
	{
		try
		{
			// forName also runs the class's static initialiser. Any failure there, including an
			// ExceptionInInitializerError, is caught below and reported as "not present".
			Class.forName(pClassName);
			return true;
		}
		catch (final Throwable t)
		{
			// Silent error
			return false;
		}
	}

	/**
	 * Create a new instance of class whose name is <code>className</code>. Use the default no-argument constructor to create the instance.
	 *
	 * @param className
	 * @param <T>
	 * @return new instance of type <code>T</code>.
	 */
	public static<T> T newInstanceOf(String className)
	{
		try
		{
			// The cast is unchecked, so a class of the wrong type only fails with
			// ClassCastException where the caller uses the result.
			return (T) Class.forName(className).newInstance();
		}
		catch (InstantiationException e)
		{
			throw new IllegalArgumentException("Class '" + className + "' has no public default constructor", e);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalArgumentException("Class '" + className+ "' has no public default constructor", e);

		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException("Class '" + className + "' is not available in current classpath", e);
		}
	}
	/**
	 * Check if {@code pFrom} class is assignable to {@code pTo} class This method also check for primitive wrapper class
	 * Example : isAssignable(Integer, int) return TRUE
	 * 
	 * @param pFrom
	 * @param pTo
	 * @param pByClassLoader
	 *            also accept classes that have the same name
	 * @return TRUE if source class is assignable the target class FALSE otherwise
	 */
	public static boolean isAssignable(final Class<?> pFrom,
			final Class<?> pTo,
			final boolean pByClassLoader)
	{
		// Null on either side means "not assignable" rather than an error. This is also how the
		// superclass recursion below ends, since Object and interfaces have no superclass.
		if ((pFrom == null) || (pTo == null))
		{
			// Cannot assign a null object
			return false;
		}
		checkNotNull(pFrom);
		checkNotNull(pTo);
		if (pFrom.equals(pTo))
		{
			return true;
		}
		// Only these five wrapper-to-primitive pairs are accepted. Short, Byte and Character are
		// not, and a primitive is never accepted for its wrapper (int to Integer is false).
		if (pFrom.equals(Integer.class) && pTo.equals(int.class))
		{
			return true;
		}
		if (pFrom.equals(Double.class) && pTo.equals(double.class))
		{
			return true;
		}
		if (pFrom.equals(Float.class) && pTo.equals(float.class))
		{
			return true;
		}
		if (pFrom.equals(Long.class) && pTo.equals(long.class))
		{
			return true;
		}
		if (pFrom.equals(Boolean.class) && pTo.equals(boolean.class))
		{
			return true;
		}
		// This lets the same class loaded by two different class loaders count as compatible.
		// Comparing classes with equals alone would treat them as different.
		if (pByClassLoader && pFrom.getName().equals(pTo.getName()))
		{
			return true;
		}
		// The search is depth-first through superclasses and then through directly implemented
		// interfaces. For example, ArrayList to Collection succeeds through the List interface.
		if (isAssignable(pFrom.getSuperclass(), pTo, pByClassLoader))
		{
			return true;
		}
		for (final Class<?> curInterface : pFrom.getInterfaces())
		{
			if (isAssignable(curInterface, pTo, pByClassLoader))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Parse the given string value into an instance of the given basic class
	 * 
	 * @param pClass
	 * @param pValue
	 * @return the parsed value
	 * @throws Exception if the class is not a basic class
	 */
	@SuppressWarnings("unchecked")
	public static <V> V loadBasicValue(final Class<V> pClass, final String pValue) throws Exception
	{
		if (pClass.equals(String.class))
		{
			return (V) pValue;
		}
		if (pClass.equals(Boolean.class) || pClass.equals(boolean.class))
		{
			// Any value other than "true" in any letter case, including null, gives false. It
			// never fails.
			return (V) new Boolean("true".equalsIgnoreCase(pValue));
		}
		if (pClass.equals(Integer.class) || pClass.equals(int.class))
		{
			// A null or malformed value makes the valueOf calls throw NumberFormatException.
			return (V) Integer.valueOf(pValue);
		}
		if (pClass.equals(Long.class) || pClass.equals(long.class))
		{
			return (V) Long.valueOf(pValue);
		}
		if (pClass.equals(Double.class) || pClass.equals(double.class))
		{
			return (V) Double.valueOf(pValue);
		}
		if (pClass.equals(Float.class) || pClass.equals(float.class))
		{
			return (V) Float.valueOf(pValue);
		}
		// Object and Void count as basic in isBasic, yet they are rejected here.
		throw new Exception("Class '" + pClass.getName() + "' is not a basic class");
	}

	/**
	 * Also accepts String, Object and Void, besides the five primitives and their wrappers.
	 */
	public static boolean isBasic(final Class<?> pClass)
	{
		checkNotNull(pClass);
		if (pClass.equals(Integer.class))
		{
			return true;
		}
		if (pClass.equals(Long.class))
		{
			return true;
		}
		if (pClass.equals(Double.class))
		{
			return true;
		}
		if (pClass.equals(Float.class))
		{
			return true;
		}
		if (pClass.equals(Boolean.class))
		{
			return true;
		}
		if (pClass.equals(int.class))
		{
			return true;
		}
		if (pClass.equals(long.class))
		{
			return true;
		}
		if (pClass.equals(double.class))
		{
			return true;
		}
		if (pClass.equals(float.class))
		{
			return true;
		}
		if (pClass.equals(boolean.class))
		{
			return true;
		}
		if (pClass.equals(boolean.class))
		{
			return true;
		}
		if (pClass.equals(String.class))
		{
			return true;
		}
		if (pClass.equals(Object.class))
		{
			return true;
		}
		if (pClass.equals(Void.class))
		{
			return true;
		}
		return false;
	}

	/**
	 * Covers only int, long, double, float and boolean, not the other primitive types.
	 */
	public static boolean isPrimitive(final Class<?> pClass)
	{
		checkNotNull(pClass);
		if (pClass.equals(int.class))
		{
			return true;
		}
		if (pClass.equals(long.class))
		{
			return true;
		}
		if (pClass.equals(double.class))
		{
			return true;
		}
		if (pClass.equals(float.class))
		{
			return true;
		}
		if (pClass.equals(boolean.class))
		{
			return true;
		}
		if (pClass.equals(boolean.class))
		{
			return true;
		}
		return false;
	}

	/**
	 * Check if the given class is a base java class or a JVM (e.g. Oracle) class
	 * 
	 * @param pClass
	 * @return TRUE if the class has no package or a package starting with sun, java or com.sun
	 */
	public static boolean isSystem(final Class<?> pClass)
	{
		checkNotNull(pClass);
		// Primitive classes and arrays can have no package, so they are treated as system classes.
		if (pClass.getPackage() == null)
		{
			return true; // or primitive class
		}
		if (StringUtils.startsWith(pClass.getPackage().getName(), "sun"))
		{
			return true;
		}
		// This is a plain prefix test, so "javax" packages also match, as does any package name
		// that merely starts with these letters.
		if (StringUtils.startsWith(pClass.getPackage().getName(), "java"))
		{
			return true;
		}
		if (StringUtils.startsWith(pClass.getPackage().getName(), "com.sun"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Check the given class and find fields for each annotation
	 * This method explores in the following order:
	 * <ul>
	 * <li>This class
	 * <li>Parent class
	 * <li>All classes in the hierarchy until java.lang.Object
	 * </ul>
	 * 
	 * @param pClass
	 * @return A Map annotation type/fields
	 */
	public static Map<Class<?>, Collection<Field>> getFieldsByAnnotationTypes(final Class<?> pClass)
	{
		// The visited set is shared by the whole recursive walk, so each class is scanned at most
		// once.
		return getFieldsByAnnotationTypes(pClass, Sets.<Class<?>> newHashSet());
	}

	/**
	 * Looks up the fields found by {@link #getFieldsByAnnotationTypes(Class)} on {@code pAnnotation} under the key
	 * {@code pClass}
	 * 
	 * @param pClass
	 * @param pAnnotation
	 * @return A Collection of the fields, empty if none
	 */
	public static Collection<Field> getAllFieldsForAnnotation(final Class<?> pClass,
			final Class<?> pAnnotation)
	{
		final Map<Class<?>, Collection<Field>> fieldsByClass = getFieldsByAnnotationTypes(pAnnotation);
		if (fieldsByClass.containsKey(pClass))
		{
			return fieldsByClass.get(pClass);
		}
		return Collections.emptyList();
	}

	public static void setValue(final Object pTarget,
			final Field pField,
			final Object pValue) throws Exception
	{
		checkNotNull(pTarget);
		checkNotNull(pField);
		// A null value is rejected, so this method cannot clear a field.
		checkNotNull(pValue);
		// Makes private fields writable. The flag is left set afterwards.
		if (!pField.isAccessible())
		{
			pField.setAccessible(true);
		}
		// The check uses the value's runtime class, so an Integer can be stored into an int field.
		if (isAssignable(pValue.getClass(), pField.getType()))
		{
			// Try to assign
			pField.set(pTarget, pValue);
		}
		else
		{
			throw new Exception("Cannot assign object of type '" + pValue.getClass().getName()
					+ "' to a field '" + getFieldSignature(pTarget.getClass(), pField)
					+ "' of type '" + pField.getType().getName() + "'");
		}
	}

	public static Optional<Object> getValue(final Object pTarget,
			final Field pField) throws Exception
	{
		checkNotNull(pTarget);
		checkNotNull(pField);
		if (!pField.isAccessible())
		{
			pField.setAccessible(true);
		}
		final Object result = pField.get(pTarget);
		if (result == null)
		{
			return Optional.absent();
		}
		return Optional.of(result);
	}

	public static Optional<Object> getValue(final Object pTarget,
			final Method pMethod) throws Exception
	{
		checkNotNull(pTarget);
		checkNotNull(pMethod);
		if (!pMethod.isAccessible())
		{
			pMethod.setAccessible(true);
		}
		// Only no-argument methods are called. Any other method gives absent without being
		// invoked.
		if ((pMethod.getParameterTypes() != null) && (pMethod.getParameterTypes().length > 0))
		{
			return Optional.absent();
		}
		Object result = null;
		try
		{
			// Any failure, including an exception thrown inside the method, is wrapped with the
			// method's signature.
			result = pMethod.invoke(pTarget);
		}
		catch (final Throwable t)
		{
			throw new Exception("Cannot access to '"
					+ getMethodSignature(pTarget.getClass(), pMethod) + "'", t);
		}
		if (result == null)
		{
			return Optional.absent();
		}
		return Optional.of(result);
	}

	/**
	 * Test if <code>pColClasses</code> contains a class that is assignable to <code>pClass</code>
	 * 
	 * @param pClass
	 * @param pColClasses
	 * @return TRUE if a class is assignable else FALSE
	 */
	public static boolean containsAssignable(final Class<?> pClass,
			final Collection<Class<?>> pColClasses)
	{
		for (final Class<?> keyClasses : pColClasses)
		{
			if (isAssignable(keyClasses, pClass))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Check whether the package name of {@code pClass} contains one of {@code pPackages}
	 * 
	 * @param pClass
	 *            Class to check
	 * @param pPackages
	 *            Package names to look for; empty accepts every class
	 * @return TRUE if the class is accepted else FALSE
	 */
	public static final boolean acceptPackage(final Class<?> pClass,
			final Collection<String> pPackages)
	{
		checkNotNull(pClass);
		// A null or empty list accepts every class, even one with no package.
		if (CollectionUtils.isEmpty(pPackages))
		{
			return true;
		}
		if (pClass.getPackage() == null)
		{
			return false; // or primitive class
		}
		final String packageName = pClass.getPackage().getName();
		for (final String key : pPackages)
		{
			// This is substring matching, not prefix matching. For example, the key "util" accepts
			// java.util.List.
			if (StringUtils.contains(packageName, key))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the annotation of the given field
	 * 
	 * @param pField
	 * @param pAnnotation
	 * @return the Annotation object or absent
	 */
	public static <T extends Annotation> Optional<T> getAnnotation(final Field pField,
			final Class<T> pAnnotation)
	{
		final T annotation = pField.getAnnotation(pAnnotation);
		if (annotation == null)
		{
			return Optional.absent();
		}
		return Optional.of(annotation);
	}

	/**
	 * Get the annotation of the given method
	 *
	 * @param pMethod
	 * @param pAnnotation
	 * @return the Annotation object or absent
	 */
	public static <T extends Annotation> Optional<T> getAnnotation(final Method pMethod,
			final Class<T> pAnnotation)
	{
		T annotation = pMethod.getAnnotation(pAnnotation);
		if (annotation == null)
		{
			return Optional.absent();
		}
		return Optional.of(annotation);
	}

	/**
	 * Get the annotation of the given class or of its superclasses (must not be a basic class)
	 *
	 * @param pClass
	 * @param pAnnotation
	 * @return the Annotation object or absent
	 */
	public static <T extends Annotation> Optional<T> getAnnotation(final Class<?> pClass,
			final Class<T> pAnnotation)
	{
		// The walk stops at basic classes such as Object. A null superclass, as with interfaces,
		// ends it with absent.
		if ((pClass == null) || ReflectionUtils.isBasic(pClass))
		{
			return Optional.absent();
		}
		final T annotation = pClass.getAnnotation(pAnnotation);
		if (annotation == null)
		{
			// If no annotation, check the parent class
			return getAnnotation(pClass.getSuperclass(), pAnnotation);
		}
		return Optional.of(annotation);
	}

	/**
	 * Get the annotated fields, grouped by annotation type, for this class and its hierarchy
	 * 
	 * @param pClass
	 * @param pGhostClz
	 *            classes already visited
	 * @return A Map annotation type/fields
	 */
	private static Map<Class<?>, Collection<Field>> getFieldsByAnnotationTypes(final Class<?> pClass,
			final Collection<Class<?>> pGhostClz)
	{
		if ((pClass == null) || Object.class.equals(pClass) || pGhostClz.contains(pClass))
		{
			return Maps.newHashMap();
		}
		// For all field
		final Field[] fields = pClass.getDeclaredFields();
		// The class is marked visited before its fields are read, so it is never scanned again
		// during the same walk.
		pGhostClz.add(pClass);
		if ((fields == null) || (fields.length == 0))
		{
			// The given class has no field
			return getFieldsByAnnotationTypes(pClass.getSuperclass(), pGhostClz);
		}
		// Type = annotation, value = field
		final Map<Class<?>, Collection<Field>> retValue = Maps.newHashMap();
		// Parse all field [1] and register it under each of its annotation types
		for (final Field property : fields)
		{
			final Annotation[] annotations = property.getAnnotations();
			if ((annotations == null) || (annotations.length <= 0))
			{
				// No annotation for this property
				continue;
			}
			for (final Annotation curAnnotation : annotations)
			{
				MapHelper.appendSet(retValue, curAnnotation.annotationType(), property);
			}
		}
		// Check the parent class
		final Map<Class<?>, Collection<Field>> parentValue = getFieldsByAnnotationTypes(pClass.getSuperclass(), pGhostClz);
		// Parse [2] and add properties to original map. Warning : do not
		// override property present in the [1] map (set is the good merger,
		// even for property override. This has perhaps no sense
		for (final Class<?> keyCls : parentValue.keySet())
		{
			for (final Field property : parentValue.get(keyCls))
			{
				MapHelper.appendSet(retValue, keyCls, property);
			}
		}
		return retValue;
	}

	/**
	 * Get the flat field list for the given class and super classes (until java.lang.Object)
	 * 
	 * @param pClass
	 * @return A collection of all fields, made accessible
	 */
	public static Collection<Field> getAllFields(final Class<?> pClass)
	{
		return getAllFields(pClass, Sets.<Class<?>> newHashSet());
	}

	/**
	 * Get the flat field list for the given class and super classes (until java.lang.Object)
	 * 
	 * @param pClass
	 * @param pGhostClz
	 *            classes already visited
	 * @return A collection of all fields, made accessible
	 */
	private static Collection<Field> getAllFields(final Class<?> pClass,
			final Collection<Class<?>> pGhostClz)
	{
		if ((pClass == null) || Object.class.equals(pClass) || pGhostClz.contains(pClass))
		{
			return Collections.emptyList();
		}
		// Fields are listed with this class first, then each superclass in turn.
		pGhostClz.add(pClass);
		// For all field
		final Field[] fields = pClass.getDeclaredFields();
		if ((fields == null) || (fields.length == 0))
		{
			// No field
			return getAllFields(pClass.getSuperclass(), pGhostClz);
		}
		// Prepare list
		final List<Field> retValue = Lists.newArrayList(Iterables.transform(Lists.newArrayList(fields), new Function<Field, Field>()
		{
			/**
			 * {@inheritDoc}
			 */
			@Override
			public Field apply(final Field pInput)
			{
				// Every returned field is made accessible as a side effect, so callers can read
				// private fields directly.
				if (!pInput.isAccessible())
				{
					pInput.setAccessible(true);
				}
				return pInput;
			}
		}));
		// Check the parent class
		retValue.addAll(getAllFields(pClass.getSuperclass(), pGhostClz));
		return retValue;
	}

	/**
	 * Get the flat method list for the given class and super classes (until java.lang.Object)
	 * 
	 * @param pClass
	 * @return A collection of all methods, made accessible
	 */
	public static Collection<Method> getAllMethods(final Class<?> pClass)
	{
		return getAllMethods(pClass, Sets.<Class<?>> newHashSet());
	}

	/**
	 * Get the flat method list for the given class and super classes (until java.lang.Object)
	 * 
	 * @param pClass
	 * @param pGhostClz
	 *            classes already visited
	 * @return A collection of all methods, made accessible
	 */
	private static Collection<Method> getAllMethods(final Class<?> pClass,
			final Collection<Class<?>> pGhostClz)
	{
		if ((pClass == null) || Object.class.equals(pClass) || pGhostClz.contains(pClass))
		{
			return Collections.emptyList();
		}
		pGhostClz.add(pClass);
		// For all method
		final Method[] methods = pClass.getDeclaredMethods();
		if ((methods == null) || (methods.length == 0))
		{
			// No method
			return getAllMethods(pClass.getSuperclass(), pGhostClz);
		}
		// Prepare list
		final List<Method> retValue = Lists.newArrayList(Iterables.transform(Lists.newArrayList(methods), new Function<Method, Method>()
		{
			/**
			 * {@inheritDoc}
			 */
			@Override
			public Method apply(final Method pInput)
			{
				if (!pInput.isAccessible())
				{
					pInput.setAccessible(true);
				}
				return pInput;
			}
		}));
		// Check the parent class
		retValue.addAll(getAllMethods(pClass.getSuperclass(), pGhostClz));
		return retValue;
	}

	/**
	 * Get all property injection points for the given class. Injection point is a field
	 * that has an Inject annotation, with a non-empty property key as value
	 * 
	 * @param pClass
	 * @return A Map with property key as key and associated fields as value : a property key can be associated with multiple fields
	 */
	public static Map<String, Collection<Field>> getAllPropertyInjectableFields(final Class<?> pClass)
	{
		checkNotNull(pClass);
		// A basic class yields an empty map, so primitives and String have no injection points.
		if ((pClass == null) || isBasic(pClass))
		{
			return Maps.newHashMap();
		}
		// Function : get All properties and check / for each property is
		// injectable ?
		final HashMap<String, Collection<Field>> retValue = Maps.newHashMap();
		for (final Field curField : getAllFields(pClass))
		{
			final Optional<String> injectPoint = getPropertyInjectionPoint(curField);
			if (injectPoint.isPresent())
			{
				// One property key can collect several fields, for example one in the class and
				// one in a superclass.
				MapHelper.appendSet(retValue, injectPoint.get(), curField);
			}
		}
		// Check the parent class
		final Map<String, Collection<Field>> parentValue = getAllPropertyInjectableFields(pClass.getSuperclass());
		// Merge the parent entries into the map
		for (final String keyCls : parentValue.keySet())
		{
			for (final Field property : parentValue.get(keyCls))
			{
				MapHelper.appendSet(retValue, keyCls, property);
			}
		}
		return retValue;
	}

	/**
	 * Get the list of field that is of class type {@link List}, {@link Set} or another Collection class
	 * 
	 * @param pClass
	 * @return A Collection of properties
	 */
	public static Collection<Field> getCollectionFields(final Class<?> pClass)
	{
		final Collection<Field> retValue = Lists.newArrayList();
		for (final Field curField : getAllFields(pClass))
		{
			// A field counts when its declared type is Collection or one of its subtypes. Fields
			// typed as Object or Iterable are not included.
			if (isAssignable(curField.getType(), Collection.class))
			{
				// The current field is a collection type class
				retValue.add(curField);
			}
		}
		return retValue;
	}

	/**
	 * Get the list of field that is of an {@link Iterable} class type
	 * 
	 * @param pClass
	 * @return A Collection of properties
	 */
	public static Collection<Field> getIterableFields(final Class<?> pClass)
	{
		final Collection<Field> retValue = Lists.newArrayList();
		for (final Field curField : getAllFields(pClass))
		{
			if (isAssignable(curField.getType(), Iterable.class))
			{
				// The current field is an iterable type class
				retValue.add(curField);
			}
		}
		return retValue;
	}

	/**
	 * Get the property key of the Inject annotation of the given field, if present and not empty
	 * 
	 * @param pProperty
	 * @return Optional key value
	 */
	public static Optional<String> getPropertyInjectionPoint(final Field pProperty)
	{
		checkNotNull(pProperty);
		final Optional<Inject> injectInfo = getAnnotation(pProperty, Inject.class);
		if (!injectInfo.isPresent())
		{
			return Optional.absent();
		}
		// An Inject annotation with an empty property key is not a property injection point.
		if (StringUtils.isEmpty(injectInfo.get().propertyKey()))
		{
			return Optional.absent();
		}
		return Optional.of(injectInfo.get().propertyKey());
	}

	/**
	 * If the field has a Property annotation and a non-null value, returns both
	 *
	 * @param pProperty
	 *            A property in an object
	 * @return The annotation and the value, otherwise absent
	 */
	public static Optional<Pair<Property, Object>> getConfigVar(final Object pTarget,
			final Field pProperty) throws Exception
	{
		checkNotNull(pProperty);
		final Optional<Property> configAnnotation = getAnnotation(pProperty, Property.class);
		if (!configAnnotation.isPresent())
		{
			return Optional.absent();
		}
		// A null field value gives absent, even when the annotation is present.
		final Optional<Object> fieldValue = getValue(pTarget, pProperty);
		if (!fieldValue.isPresent())
		{
			return Optional.absent();
		}
		return Optional.of(Pair.<Property, Object> of(configAnnotation.get(), fieldValue.get()));
	}

	/**
	 * If the method has a Property annotation and returns a non-null value, returns both
	 *
	 * @param pMethod
	 *            A method of an object
	 * @return The annotation and the value, otherwise absent
	 */
	public static Optional<Pair<Property, Object>> getConfigVar(final Object pTarget,
			final Method pMethod) throws Exception
	{
		checkNotNull(pMethod);
		final Optional<Property> configAnnotation = getAnnotation(pMethod, Property.class);
		if (!configAnnotation.isPresent())
		{
			return Optional.absent();
		}
		// A method that takes parameters, or that returns null, gives absent.
		final Optional<Object> fieldValue = getValue(pTarget, pMethod);
		if (!fieldValue.isPresent())
		{
			return Optional.absent();
		}
		return Optional.of(Pair.<Property, Object> of(configAnnotation.get(), fieldValue.get()));
	}

	/**
	 * For the given class, get the signature (e.g. : declaring class.field name)
	 * 
	 * @param pClass
	 * @param pField
	 * @return The fully qualified name of the field
	 */
	public static String getFieldSignature(final Class<?> pClass,
			final Field pField)
	{
		checkNotNull(pClass);
		checkNotNull(pField);
		final StringBuilder retValue = new StringBuilder(pClass.getName());
		retValue.append(".");
		retValue.append(pField.getName());
		return retValue.toString();
	}

	/**
	 * For the given class, get the Constructor signature (e.g. : declaring class.simple name(class1, class2))
	 * 
	 * @param pClass
	 * @param pConstructor
	 * @return The fully qualified signature of the constructor
	 */
	public static String getConstructorSignature(final Class<?> pClass,
			final Constructor<?> pConstructor)
	{
		checkNotNull(pClass);
		checkNotNull(pConstructor);
		final StringBuilder retValue = new StringBuilder(pClass.getName());
		retValue.append(".");
		// The simple name is used here as the constructor name, for example "a.b.Foo.Foo(int,
		// java.lang.String)".
		retValue.append(pClass.getSimpleName());
		retValue.append("(");
		retValue.append(Joiner.on(", ").join(Iterables.transform(Lists.newArrayList(pConstructor.getParameterTypes()), CLASS_NAME)));
		retValue.append(")");
		return retValue.toString();
	}

	/**
	 * For the given class, get the Method signature (e.g. : declaring class.method name(type1, type2))
	 * 
	 * @param pClass
	 * @param pMethod
	 * @return The fully qualified signature of the method
	 */
	public static String getMethodSignature(final Class<?> pClass,
			final Method pMethod)
	{
		checkNotNull(pClass);
		checkNotNull(pMethod);
		String paramList = "";
		final Class<?>[] types = pMethod.getParameterTypes();
		if ((types != null) && (types.length > 0))
		{
			// This joins the Class objects through toString, so each type reads as "class
			// java.lang.String" or "int". That differs from the plain names used for constructors.
			paramList = Joiner.on(", ").join(types);
		}
		final StringBuilder retValue = new StringBuilder(pClass.getName());
		retValue.append(".");
		retValue.append(pMethod.getName());
		retValue.append("(");
		retValue.append(paramList);
		retValue.append(")");
		return retValue.toString();
	}

	/**
	 * Build a string listing every field of the given object with its value
	 * 
	 * @param pObj
	 * @return the string representation
	 */
	public static String toAutoString(final Object pObj)
	{
		// Fields of superclasses are included. For example, an object with x=1 and a null y gives
		// "p.C=('x={1}', 'y={null}')". An object with no fields gives "p.C=('')".
		final StringBuilder stringParams = new StringBuilder(pObj.getClass().getName()).append("=(");
		stringParams.append("'").append(Joiner.on("', '")
				.join(Iterables.transform(getAllFields(pObj.getClass()), new Function<Field, String>()
						{
							/**
							 * {@inheritDoc}
							 */
							@Override
							public String apply(final java.lang.reflect.Field pInput)
							{
								final Optional<Object> value;
								try
								{
									value = getValue(pObj, pInput);
								}
								catch (final Exception e)
								{
									// A field whose value cannot be read is shown with its error
									// message, so the rest of the string is still built.
									return new StringBuilder(pInput.getName()).append("={error::").append(e.getMessage()).append("}").toString();
								}
								if (value.isPresent())
								{
									// The value is shown through its own toString.
									return new StringBuilder(pInput.getName()).append("={").append(value.get()).append("}").toString();
								}
								return new StringBuilder(pInput.getName()).append("={null}").toString();
							}
						})))
						.append("'");
		stringParams.append(")");
		return stringParams.toString();
	}

	public static Collection<ConstructorHolder> getConstructors(final Class<?> pClass)
	{
		checkNotNull(pClass);
		final ImmutableList.Builder<ConstructorHolder> retValue = ImmutableList.builder();
		// All declared constructors are included, private ones too, and each is made accessible.
		for (final Constructor<?> constructor : pClass.getDeclaredConstructors())
		{
			if (!constructor.isAccessible())
			{
				constructor.setAccessible(true);
			}
			retValue.add(new ConstructorHolder(constructor));
		}
		return retValue.build();
	}

	/**
	 * Holds a constructor together with the type and annotations of each of its parameters, in
	 * declaration order.
	 */
	public static class ConstructorHolder
	{
		private final Constructor<?> constructor;
		private final List<ConstructorArgHolder> args = Lists.newArrayList();

		private ConstructorHolder(final Constructor<?> pConstructor)
		{
			constructor = pConstructor;
			final Class<?>[] parameterTypes = constructor.getParameterTypes();
			final Annotation[][] parameterAnnotations = constructor.getParameterAnnotations();
			if ((parameterTypes != null) && (parameterTypes.length > 0))
			{
				// There is any arguments for the constructor
				for (int i = 0; i < parameterTypes.length; i++)
				{
					// The reflection API can report fewer annotation arrays than parameters. This
					// fails here instead of pairing annotations with the wrong parameter.
					if (i >= parameterAnnotations.length)
					{
						throw new IllegalStateException("[INTERNAL_ERROR] Wrong size of annotation");
					}
					final ConstructorArgHolder constructorArgHolder = new ConstructorArgHolder(parameterTypes[i]);
					for (final Annotation curArg : parameterAnnotations[i])
					{
						constructorArgHolder.annotations.add(curArg);
					}
					args.add(constructorArgHolder);
				}
			}
		}

		/**
		 * @return the constructor
		 */
		public Constructor<?> getConstructor()
		{
			return constructor;
		}

		/**
		 * @return the args
		 */
		public ConstructorArgHolder[] getArgs()
		{
			// A new array is returned on each call, so changing it does not affect this holder.
			return Iterables.toArray(args, ConstructorArgHolder.class);
		}

		public static class ConstructorArgHolder
		{
			private final Class<?> argType;
			private final List<Annotation> annotations = Lists.newArrayList();

			public ConstructorArgHolder(final Class<?> pClass)
			{
				argType = pClass;
			}

			/**
			 * @return the argument type
			 */
			public Class<?> getArgType()
			{
				return argType;
			}

			/**
			 * @return the annotations
			 */
			public Annotation[] getAnnotations()
			{
				// A new array is returned on each call. Only ConstructorHolder fills the list,
				// while it is being built.
				return Iterables.toArray(annotations, Annotation.class);
			}
		}
	}
}
