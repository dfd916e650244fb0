/*
 * Reflection helpers for reading and writing fields, finding constructors that accept given
 * argument types, testing type compatibility (boxed-to-primitive included), parsing simple values
 * from strings, and gathering fields, methods and annotations across a class and its superclasses.
 * isAssignable is the common compatibility test behind getConstructor, setValue,
 * containsAssignable and the collection/iterable field filters. getAllFields feeds those filters
 * and toAutoString, and getValue supplies the field values toAutoString prints. All methods are
 * static, and the only shared state is the two name-mapping Function constants; each recursive
 * walk gets its own fresh visited set.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.helpers.MapHelper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ReflectionLightUtils {
	/**
	 * Inject a value for the specified field name
	 */
	public static boolean inject(Object instance, Object value, String fieldName) throws Exception {
		Preconditions.checkNotNull(instance);
		Preconditions.checkNotNull(fieldName);
		return inject( instance.getClass(), instance, value, fieldName );
	}
	
	/**
	 * Searches declared fields of clazz, then recurses to the superclass, so the lowest declaring
	 * class wins when a subclass shadows a name. Returns false once the chain reaches Object or
	 * null without a match. A value of the wrong type makes Field.set throw
	 * IllegalArgumentException rather than return false.
	 */
	private static boolean inject( Class<?> clazz, Object instance, Object value, String fieldName ) throws Exception {
		if( clazz == null || Object.class.equals( clazz ) ){
			return false;
		}
		else {
			for( Field field : clazz.getDeclaredFields() ){
				if( field.getName().equals(fieldName) ){
					field.setAccessible( true );
					field.set( instance, value );
					return true;
				}
			}
			return inject( clazz.getSuperclass(), instance, value, fieldName );
		}
	}
	
	/**
	 * Empty or null globalPackages accepts every class. A class with no Package, such as a
	 * primitive or array type, is rejected whenever a filter list is given.
	 */
	public static final boolean acceptPackage( Class<?> clazz, Collection<String> globalPackages ){
		Preconditions.checkNotNull(clazz);
		if( CollectionUtils.isEmpty(globalPackages) ){
			return true;
		} else if(clazz.getPackage() == null){
			return false;
		} else {
			String className = clazz.getPackage().getName();
			for(String globalPackage : globalPackages) {
				// This is a substring match on the package name, not a prefix match: "utils"
				// accepts "com.dalvaza.papi.enovia.commons.utils".
				if(StringUtils.contains(className, globalPackage)) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * 
	 * Returns a Constructor for given class and parameter types
	 * 
	 * Note : Currently, only mapping the field by type is supported
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static <T> Optional<Constructor<T>> getConstructor( Class<T> clazz, Class<?>[] argsType ) throws Exception {
		Preconditions.checkNotNull(clazz);
		
		if( argsType == null || argsType.length == 0 ){
			return Optional.of(clazz.getConstructor());
		}
		
		for( Constructor<?> constructor : clazz.getDeclaredConstructors() ){
			Class<?>[] declaredArgTypes = constructor.getParameterTypes();
			
			if( declaredArgTypes.length == argsType.length ){
				
				boolean providedArgAreAssignable = true;
				
				for( int i = 0; i < argsType.length; i++ ){
					// Each provided type must be assignable to the declared type, e.g. Integer
					// passes for an int parameter and ArrayList for a List one. A null entry never
					// matches.
					if( !isAssignable(argsType[i], declaredArgTypes[i]) ){
						providedArgAreAssignable = false;
					}
				}
				
				if( providedArgAreAssignable ){
					return Optional.of((Constructor<T>)constructor);
				}
			}
		}
		return Optional.absent();
	}
	
	/**
	 * Test if a type A is assignable to a type B
	 * For example : 
	 * A String class is assignable to an Object type since String extends Object
	 * A Long object type is assignable to a long primitive type
	 */
	public static boolean isAssignable(Class<?> source, Class<?> target){
		return isAssignable( source, target, false);
	}
	
	public static boolean existsInClassPath( String className ){
		try {
			// Class.forName also initialises the class, so static initialisers run here. Catching
			// Throwable turns a null name, linkage errors and initialiser failures into false as
			// well.
			Class.forName(className);
			return true;
		} catch (Throwable _t) {
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T newInstanceOf(String className){
		try {
			// getDeclaredConstructor finds a non-public no-arg constructor too, but newInstance
			// then raises IllegalAccessException. The cast to T is unchecked, so a wrong T
			// surfaces as ClassCastException at the caller.
			return (T)Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch( InstantiationException _e ){
			throw new IllegalArgumentException("Class '" + className + "' has no public default constructor", _e);
		}
		catch( IllegalAccessException _e ){
			throw new IllegalArgumentException("Class '" + className + "' has no public default constructor", _e);
		}
		catch(ClassNotFoundException _e){			
			throw new IllegalArgumentException("Class '" + className + "' is not available in current classpath", _e);
		}
		catch(IllegalArgumentException _e){
			throw new IllegalArgumentException("Empty constructor of '" + className + "' does not exist", _e);
		}
		catch(InvocationTargetException _e){
			throw new IllegalArgumentException("Empty constructor of '" + className + "' raised an exception", _e);
		}
		catch(NoSuchMethodException _e){
			throw new IllegalArgumentException("No empty constructor of '" + className + "'", _e);
		}
		catch(SecurityException _e){
			throw new IllegalArgumentException("Invocation of empty constructor of '" + className + "' triggered a security exception", _e);
		}
	}
/* CLASS COMPATIBILITY TOOLS */	
	public static boolean isAssignable( Class<?> source, Class<?> target, boolean sameNameIsOK ){
		
		if( source == null || target == null ){
			return false;
		}
		
		Preconditions.checkNotNull(source);
		Preconditions.checkNotNull(target);
		
		if( source.equals(target) ){
			return true;
		}
		/* Primitive types */
		else if( (source.equals(Integer.class)) && (target.equals(int.class)) ){
			return true;
		}
		else if( (source.equals(Double.class)) && (target.equals(double.class)) ){
			return true;
		}
		else if( (source.equals(Float.class)) && (target.equals(float.class)) ){
			return true;
		}
		else if( (source.equals(Long.class)) && (target.equals(long.class)) ){
			return true;
		} 
		else if( (source.equals(Boolean.class)) && (target.equals(boolean.class)) ){
			return true;
		} 
		/* Equals type */
		else if( sameNameIsOK && source.getName().equals(target.getName()) ){
			return true;
		}
		else if( isAssignable( source.getSuperclass(), target, sameNameIsOK ) ){
			return true;
		}
		else {
			Class<?>[] interfaces = source.getInterfaces();
			for( Class<?> sourceInterface : interfaces ){
				if( isAssignable( sourceInterface, target, sameNameIsOK ) ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Parse a basic (String, wrapped primitive or primitive) value from its string form
	 */
	@SuppressWarnings("unchecked")
	public static <V> V loadBasicValue( Class<V> clazz, String value ) throws Exception {
		if( clazz.equals(String.class) ){
			return (V)value;
		}
		else if( clazz.equals(Boolean.class) || clazz.equals(boolean.class) ){
			return (V)Boolean.valueOf( value );
		}
		else if( clazz.equals(Integer.class) || clazz.equals(int.class) ){
			return (V)Integer.valueOf( value );
		}
		else if( clazz.equals(Long.class) || clazz.equals(long.class) ){
			return (V)Long.valueOf( value );
		}
		else if( clazz.equals(Double.class) || clazz.equals(double.class) ){
			return (V)Double.valueOf( value );
		}
		else if( clazz.equals(Float.class) || clazz.equals(float.class) ){
			return (V) Float.valueOf( value );
		}
		else {
			throw new Exception("Class '" + clazz.getName() + "' is not a basic class");
		}
	}
	
	/**
	 * Tell if a class is a type of basic class 
	 * (Wrapped primitive)
	 */
	public static boolean isBasic(Class<?> type){
		Preconditions.checkNotNull(type);
		
		if( type.equals(Integer.class) ) return true;
		else if( type.equals(Long.class) ) return true;
		else if( type.equals(Double.class) ) return true;
		else if( type.equals(Float.class) ) return true;
		else if( type.equals(Boolean.class) ) return true;
		else if( type.equals(int.class) ) return true;
		else if( type.equals(long.class) ) return true;
		else if( type.equals(double.class) ) return true;
		else if( type.equals(float.class) ) return true;
		else if( type.equals(boolean.class) ) return true;
		else if( type.equals(boolean.class) ) return true;
		else if( type.equals(String.class) )	return true;
		else if( type.equals(Object.class) ) return true;
		else if( type.equals(Void.class) ) return true;
		
		return false;
	}
	
	public static boolean isPrimitive(Class<?> type){
		
		Preconditions.checkNotNull(type);
		
		if( type.equals(int.class) ) return true;
		else if( type.equals(long.class) ) return true;
		else if( type.equals(double.class) ) return true;
		else if( type.equals(float.class) ) return true;
		else if( type.equals(boolean.class) ) return true;
		else if( type.equals(boolean.class) ) return true;
		
		return false;
	}
	
	/**
	 * A class with no Package, such as a primitive or array type, counts as system. The prefix
	 * tests also match packages like javax.* and sun-prefixed names beyond sun.*.
	 */
	public static boolean isSystem( Class<?> targetClazz ){
		
		Preconditions.checkNotNull(targetClazz);
		
		if( targetClazz.getPackage() == null ){
			return true;
		}
		else if( StringUtils.startsWith(targetClazz.getPackage().getName(), "sun") ){
			return true;
		}
		else if( StringUtils.startsWith(targetClazz.getPackage().getName(), "java") ){
			return true;
		}
		else if( StringUtils.startsWith(targetClazz.getPackage().getName(), "com.sun") ){
			return true;
		}
		else {
			return false;
		}
	}
	
	public static Map<Class<?>, Set<Field>> getFieldsByAnnotationTypes( Class<?> targetClass ){
		return getFieldsByAnnotationTypes(targetClass, Sets.<Class<?>>newHashSet());
	}
	
	/**
	 * Returns the live set stored in the freshly built map for that annotation, or an immutable
	 * empty set when no field in the hierarchy carries it.
	 */
	public static Collection<Field> getAllFieldsForAnnotation( Class<?> annotationType, Class<?> targetClass ){
		
		Map<Class<?>, Set<Field>> fieldsByAnnotationType = getFieldsByAnnotationTypes(targetClass);
		if( fieldsByAnnotationType.containsKey(annotationType) ){
			return fieldsByAnnotationType.get(annotationType);
		}
		else {
			return Collections.emptySet();
		}
	}
	
	
/* FIELDS MANAGMENT TOOLS */	
	
	public static void setValue(Object instance, Field field, Object value ) throws Exception {
		
		Preconditions.checkNotNull(instance);
		Preconditions.checkNotNull(field);
		Preconditions.checkNotNull(value);
		
		// trySetAccessible reports failure by returning false rather than throwing, so a field
		// that stays inaccessible fails later in Field.set.
		field.trySetAccessible();
		
		if( isAssignable( value.getClass(), field.getType() ) ){
			field.set(instance, value);
		}
		else {
			throw new Exception("Cannot assign object of type '" + value.getClass().getName() + "' " +
					"to a field '" + getFieldSignature(instance.getClass(), field) +
					"' of type '" + field.getType().getName() + "'");
		}
	}
	
	/**
	 * A null field value and an absent Optional are indistinguishable to callers, so toAutoString
	 * prints both as {null}.
	 */
	public static Optional<Object> getValue( Object instance, Field field ) throws Exception {
		
		Preconditions.checkNotNull(instance);
		Preconditions.checkNotNull(field);
		
		field.trySetAccessible();
		
		Object value = field.get( instance );
		
		if( value == null ){
			return Optional.absent();
		}
		else {
			return Optional.of(value);
		}
	}
	
	/**
	 * Only parameterless methods are invoked; a method with parameters, like one returning null,
	 * yields absent. Any failure during invocation is rethrown with the method signature in the
	 * message.
	 */
	public static Optional<Object> getValue( Object instance, Method method ) throws Exception {
		Preconditions.checkNotNull(instance);
		Preconditions.checkNotNull(method);
		
		method.trySetAccessible();
		
		if(method.getParameterTypes() == null || method.getParameterTypes().length <= 0 )
		{
			Object value = null;
		
			try { 
				value = method.invoke(instance);
			}
			catch(Throwable _t){
				throw new Exception("Cannot access to '" + getMethodSignature(instance.getClass(), method) + "'", _t);
			}
			
			if( value == null ){
				return Optional.absent();
			}
			else {
				return Optional.of(value);
			}
		}
		else{
			return Optional.absent();
		}
	}
	
	/**
	 * The direction is reversed from the parameter names: it asks whether any listed type is
	 * assignable to type. E.g. type Collection with list {ArrayList} gives true.
	 */
	public static boolean containsAssignable( Class<?> type, Collection<Class<?>> assignableTypes ){
		for( Class<?> assignableType : assignableTypes ){
			if( isAssignable(assignableType, type) ){
				return true;
			}
		}
		return false;
	}
	
	public static <T extends Annotation> Optional<T> getAnnotation( Field field, Class<T> annotationType ){
		
		T annotation = field.getAnnotation(annotationType);
		if( annotation == null ){
			return Optional.absent();
		}
		else {
			return Optional.of(annotation);
		}
	}
	
	/**
	 * 
	 * Extract the annotation declared on the method
	 * 
	 */
	public static <T extends Annotation> Optional<T> getAnnotation( Method method, Class<T> annotationType ){
		
		T annotation = method.getAnnotation( annotationType );
		if( annotation == null ){
			return Optional.absent();
		}
		else {
			return Optional.of(annotation);
		}
	}

	
	
	/**
	 * Get annotation from a class or lately from one of its superclasses
	 */
	public static <T extends Annotation> Optional<T> getAnnotation(Class<?> clazz, Class<T> annotationType) {
		
		if( clazz == null || ReflectionLightUtils.isBasic(clazz) ){
			return Optional.absent();
		}
		
		/* Test current class first */
		T annotation = clazz.getAnnotation( annotationType );
		if( annotation == null ){
			return getAnnotation( clazz.getSuperclass(), annotationType );
		}
		else {
			return Optional.of( annotation );
		}	
	}
	
/* PRIVATE TOOL METHODS */	
	
	private static Map<Class<?>, Set<Field>> getFieldsByAnnotationTypes( Class<?> targetClass, Collection<Class<?>> alreadyExplored ){
		
		if( targetClass == null || Object.class.equals(targetClass) || alreadyExplored.contains(targetClass) ){
			return Maps.newHashMap();
		}
		else {
			Field[] declaredFields = targetClass.getDeclaredFields();
			// Marking the class before recursing keeps a repeated class from being scanned again
			// within one walk.
			alreadyExplored.add(targetClass);
			
			if( declaredFields == null || declaredFields.length == 0 ){
				return getFieldsByAnnotationTypes( targetClass.getSuperclass(), alreadyExplored );
			}
			else {
				Map<Class<?>, Set<Field>> output = Maps.newHashMap();
				for( Field field : declaredFields ){
					
					Annotation[] fieldAnnotations = field.getAnnotations();
					if( fieldAnnotations != null && fieldAnnotations.length > 0 ){
						for( Annotation annotation : fieldAnnotations ){
							MapHelper.appendSet(output, annotation.annotationType(), field);
						}
					}
				}
				
				Map<Class<?>, Set<Field>> superClassFields = getFieldsByAnnotationTypes( targetClass.getSuperclass(), alreadyExplored );
				for( Class<?> superClassAnnotation : superClassFields.keySet() ){
					for( Field superField : superClassFields.get(superClassAnnotation) ){
						MapHelper.appendSet(output, superClassAnnotation, superField);
					}
				}
				return output;
			}
		}
	}
	
	
/* CLASS TOOLS */	
	
	public static  Collection<Field> getAllFields( Class<?> clazz ){
		return getAllFields(clazz, Sets.<Class<?>>newHashSet());
	}
	
	
	/**
	 * Collects declared fields, static and synthetic ones included, subclass first, then each
	 * superclass, ending before Object. Lists.newArrayList copies the lazy transform at once, so
	 * trySetAccessible runs on every field before the list is returned.
	 */
	private static Collection<Field> getAllFields( Class<?> clazz, Collection<Class<?>> alreadyExplored ){
		
		if( clazz == null || Object.class.equals(clazz) || alreadyExplored.contains(clazz) ){
			return Collections.emptyList();
		}
		else {
			
			alreadyExplored.add(clazz);
			Field[] fields = clazz.getDeclaredFields();
			if( fields == null || fields.length == 0 ){
				return getAllFields( clazz.getSuperclass(), alreadyExplored );
			}
			else {
				List<Field> output = Lists.newArrayList(Iterables.transform(Lists.newArrayList(fields), new Function<Field, Field>(){
					public Field apply(Field input) {
						input.trySetAccessible();
						return input;
					}}));
				output.addAll( getAllFields( clazz.getSuperclass(), alreadyExplored ));
				return output;
			}
		}
	}
	
	public static  Collection<Method> getAllMethods( Class<?> clazz ){
		return getAllMethods(clazz, Sets.<Class<?>>newHashSet());
	}
	
	/**
	 * Same walk as getAllFields but for declared methods, so an overridden method appears once for
	 * each class that declares it.
	 */
	private static Collection<Method> getAllMethods( Class<?> clazz, Collection<Class<?>> alreadyExplored ){
		
		if( clazz == null || Object.class.equals(clazz) || alreadyExplored.contains(clazz) ){
			return Collections.emptyList();
		}
		else {
			
			alreadyExplored.add(clazz);
			Method[] methods = clazz.getDeclaredMethods();
			if( methods == null || methods.length == 0 ){
				return getAllMethods( clazz.getSuperclass(), alreadyExplored );
			}
			else {
				List<Method> output = Lists.newArrayList(Iterables.transform(Lists.newArrayList(methods), new Function<Method, Method>(){
					public Method apply(Method method) {
						method.trySetAccessible();
						return method;
					}}));
				output.addAll( getAllMethods( clazz.getSuperclass(), alreadyExplored ));
				return output;
			}
		}
	}
	
	/**
	 * Keeps fields whose declared type is Collection or a subtype, e.g. List or HashSet, but not
	 * Map. Matching is on the declared type, not the runtime value.
	 */
	public static Collection<Field> getCollectionFields( Class<?> clazz ){
		
		Collection<Field> output = Lists.newArrayList();
		for( Field field : getAllFields(clazz) ){
			if( isAssignable(field.getType(), Collection.class) ){
				output.add(field);
			}
		}
		return output;
	}
	
	/**
	 * Same as getCollectionFields but with Iterable as the bound, so every Collection-typed field
	 * also qualifies.
	 */
	public static Collection<Field> getIterableFields( Class<?> clazz ){
		
		Collection<Field> output = Lists.newArrayList();
		for( Field field : getAllFields(clazz) ){
			if( isAssignable(field.getType(), Iterable.class) ){
				output.add(field);
			}
		}
		return output;
	}
	
	
	/**
	 * Example: "com.x.Foo.count".
	 */
	public static String getFieldSignature( Class<?> clazz, Field field ){
		Preconditions.checkNotNull(clazz);
		Preconditions.checkNotNull(field);
		return new StringBuilder( clazz.getName() ).append(".").append( field.getName() ).toString();
	}
	
	/**
	 * Example: "com.x.Foo.Foo(java.lang.String, int)", the parameter names coming from CLASS_NAME.
	 */
	public static String getConstructorSignature( Class<?> targetClass, Constructor<?> constructor ){
		Preconditions.checkNotNull(targetClass);
		Preconditions.checkNotNull(constructor);
		return new StringBuilder( targetClass.getName() ).append(".").append( targetClass.getSimpleName() )
				.append("(").append(Joiner.on(", ").join(Iterables.transform(Lists.newArrayList(constructor.getParameterTypes()), CLASS_NAME))).append(")").toString();
	}
	
	public static String getMethodSignature( Class<?> targetClass, Method method ){
		Preconditions.checkNotNull(targetClass);
		Preconditions.checkNotNull(method);
		
		String argumentTypes = "";
		Class<?>[] args = method.getParameterTypes();
		
		if( args != null && args.length > 0 ){
			// Joiner uses each Class's toString, so parameters read as "class java.lang.String" or
			// "int", unlike the plain names in getConstructorSignature.
			argumentTypes = Joiner.on(", ").join(args);	
		}
		
		return new StringBuilder( targetClass.getName() ).append(".").append( method.getName() )
				.append("(").append(argumentTypes).append(")").toString();
	}
	
	/**
	 * Maps a class to getName, e.g. "java.lang.String" or "[I" for int[].
	 */
	public static final Function<Class<?>, String> CLASS_NAME = 
			new Function<Class<?>, String>(){
				public String apply(Class<?> _input) {
					return _input.getName();
				}};
	
	/**
	 * Maps a class to getSimpleName, e.g. "String" or "int[]".
	 */
	public static final Function<Class<?>, String> CLASS_SIMPLE_NAME = 
			new Function<Class<?>, String>(){
						public String apply(Class<?> _input) {
							return _input.getSimpleName();
						}};
	
	/**
	 * Example output: "com.x.Foo=('a={1}', 'b={null}')", with inherited fields after the
	 * subclass's own. A field whose read throws is printed as name={error::message} instead of
	 * failing the whole string. A null instance throws NullPointerException at getClass.
	 */
	public static String toAutoString( final Object instance ){
		
		return new StringBuilder(instance.getClass().getName()).append("=('")
				.append(Joiner.on("', '").join(Iterables.transform(getAllFields(instance.getClass()), new Function<Field, String>() {
					public String apply(Field input) {
						Optional<Object> value;
						try {
							value = getValue(instance, input);
						} catch (Exception _e) {
							return new StringBuilder(input.getName()).append("={error::").append(_e.getMessage()).append("}").toString(); 
						}
						
						if( value.isPresent() ){
							return new StringBuilder(input.getName()).append("={").append(value.get()).append("}").toString();
						}
						else {
							return new StringBuilder(input.getName()).append("={null}").toString();
						}
					} }) )).append("')").toString();
	}
	
	/**
	 * Every declared constructor, whatever its visibility, is wrapped, after an attempt to make it
	 * accessible. The returned list is immutable.
	 */
	public static Collection<ConstructorHolder> getConstructors( Class<?> clazz ) {
		Preconditions.checkNotNull(clazz);
		
		ImmutableList.Builder<ConstructorHolder> holders = ImmutableList.builder();
		
		for( Constructor<?> constructor : clazz.getDeclaredConstructors() ){
			constructor.trySetAccessible();
			holders.add( new ConstructorHolder(constructor) );
		}
		return holders.build();
	}
	
	/**
	 * Pairs a constructor with one ConstructorArgHolder per parameter, in declaration order, each
	 * keeping that parameter's type and annotations. Its constructor is private, so instances come
	 * only from getConstructors.
	 */
	public static class ConstructorHolder  {
		
		private final Constructor<?> constructor;
		private final List<ConstructorArgHolder> args = Lists.newArrayList();
		
		private ConstructorHolder( Constructor<?> constructor ) {
			this.constructor = constructor;
			
			Class<?>[] parameterTypes = constructor.getParameterTypes();
			Annotation[][] parameterAnnotations = constructor.getParameterAnnotations();
			
			if(parameterTypes != null && parameterTypes.length > 0) {
				for(int i = 0; i < parameterTypes.length; i++) {
					
					// getParameterAnnotations can return fewer rows than there are parameter
					// types, e.g. for implicit parameters; that case is rejected instead of
					// mismatching indices.
					if(i >= parameterAnnotations.length) {
						throw new IllegalStateException("[INTERNAL_ERROR] Wrong size of annotation");
					}
					
					ConstructorArgHolder argHolder = new ConstructorArgHolder(parameterTypes[i]);
					
					for(Annotation parameterAnnotation : parameterAnnotations[i]){
						argHolder.annotations.add(parameterAnnotation);
					}
					args.add(argHolder);
				}
			}
		}
		
		public Constructor<?> getConstructor(){
			return this.constructor;
		}
		
		/**
		 * Returns a new array on each call, so changes to it do not affect the holder's list.
		 */
		public ConstructorArgHolder[] getArgs() {
			return Iterables.toArray(args, ConstructorArgHolder.class);
		}
		
		public static class ConstructorArgHolder {
			private final Class<?> argType;
			private final List<Annotation> annotations= Lists.newArrayList();
			
			public ConstructorArgHolder(Class<?> argType) {
				this.argType = argType;
			}
			
			public Class<?> getArgType() {
				return argType;
			}
			
			/**
			 * Like getArgs, copies into a new array on each call.
			 */
			public Annotation[] getAnnotations() {
				return Iterables.toArray(annotations, Annotation.class);
			}
			
		}
	}
}
