/*
 * Reflective description of one class that the context creates and fills. The constructor scans
 * every field once, sorts @Inject fields into property, named-bean, system-bean and provided
 * lists, and keeps other fields whose type falls in the accepted packages. newInstance picks the
 * first registered constructor whose parameters can all be resolved, then inject fills the sorted
 * fields from the InternalContext and recurses into the kept unannotated field values through
 * ctx.inject. Problems that do not stop the work are appended to validationErrors, which the
 * holder keeps across calls; a named bean missing from the context instead raises
 * MissingBeanException.
 */
package com.dalvaza.papi.enovia.commons.ctx;

import static com.dalvaza.papi.enovia.commons.utils.ReflectionUtils.acceptPackage;
import static com.dalvaza.papi.enovia.commons.utils.ReflectionUtils.getAllFields;
import static com.dalvaza.papi.enovia.commons.utils.ReflectionUtils.getAnnotation;
import static com.dalvaza.papi.enovia.commons.utils.ReflectionUtils.getConstructorSignature;
import static com.dalvaza.papi.enovia.commons.utils.ReflectionUtils.getConstructors;
import static com.dalvaza.papi.enovia.commons.utils.ReflectionUtils.getFieldSignature;
import static com.dalvaza.papi.enovia.commons.utils.ReflectionUtils.getValue;
import static com.dalvaza.papi.enovia.commons.utils.ReflectionUtils.isAssignable;
import static com.dalvaza.papi.enovia.commons.utils.ReflectionUtils.isBasic;
import static com.dalvaza.papi.enovia.commons.utils.ReflectionUtils.isPrimitive;
import static com.dalvaza.papi.enovia.commons.utils.ReflectionUtils.isSystem;
import static com.dalvaza.papi.enovia.commons.utils.ReflectionUtils.setValue;

import com.dalvaza.papi.enovia.commons.ctx.annotations.Inject;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortChecker;
import com.dalvaza.papi.enovia.commons.ctx.api.CheckPointHelper;
import com.dalvaza.papi.enovia.commons.ctx.api.ObjectProvider;
import com.dalvaza.papi.enovia.commons.ctx.api.ProductVersion;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.dalvaza.papi.enovia.commons.utils.ReflectionUtils.ConstructorHolder;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Structure that represents an object that must be instantiated and managed by the context.
 *
 */
public class ObjectHolder
{


    /**
     * Class instanciated by this object holder
     */
    private final Class<?> objectType;

    /**
     * These are tried in list order by newInternalInstance, and the first constructor whose
     * parameters all resolve is the one used.
     */
    private final Collection<ConstructorHolder> constructors = Lists.newArrayList();

    /**
     * Fields that are injected from properties.
     */
    private final Collection<Pair<Inject, Field>> propertyFields = Lists.newArrayList();

    /**
     * Fields that are injected with context beans.
     */
    private final Collection<Pair<Inject, Field>> beanFields = Lists.newArrayList();

    /**
     * Fields that are injected from providers.
     */
    private final Collection<Pair<Inject, Field>> providedFields = Lists.newArrayList();

    /**
     * Fields that are injected with system beans.
     */
    private final Collection<Pair<Inject, Field>> systemBeanFields = Lists.newArrayList();

    /**
     * The non annotated fields that might have annotations (thoses fields are not necesseraly instantiated though)
     */
    private final Collection<Field> nonAnnotatedFields = Lists.newArrayList();

    /**
     * Errors returned by the holder when validating the object
     */
    private final Collection<String> validationErrors = Lists.newArrayList();

    /**
     * The prefixes are copied into a set, so changes to the caller's collection later do not reach
     * the holder, and duplicate prefixes collapse to one.
     */
    private final Collection<String> packagePrefixes = Sets.newHashSet();

    /**
     * Constructor with dedicated parameters. NOTE, this constructor also registers the constructors and the
     * injectable fields of the given class.
     *
     */
    public ObjectHolder(Class<?> clazz, Collection<String> packagePrefixes)
    {
        this.objectType = clazz;
        this.packagePrefixes.addAll(packagePrefixes);

        // register all constructors
        constructors.addAll(getConstructors(clazz));

        // register injected fields
        for (Field field : getAllFields(clazz))
        {
            Optional<Inject> optionalInject = getAnnotation(field, Inject.class);
            if (optionalInject.isPresent())
            {
                Inject inject = optionalInject.get();
                // The annotation's combination of bean name, property key and provided flag
                // decides which list the field joins.
                InjectType injectType = getInjectionType(inject);
                switch (injectType)
                {
                    case PROPERTY:
                    {
                        propertyFields.add(Pair.of(inject, field));
                        break;
                    }
                    case CONTEXT_BEAN:
                    {
                        beanFields.add(Pair.of(inject, field));
                        break;
                    }
                    case SYSTEM_BEAN:
                    {
                        systemBeanFields.add(Pair.of(inject, field));
                        break;
                    }
                    case PROVIDED:
                    {
                        providedFields.add(Pair.of(inject, field));
                        break;
                    }
                    case NONE:
                    {
                        // A field with a conflicting combination is never injected; only a
                        // validation error is recorded for it.
                        logInvalidAnnotation(field);
                        break;
                    }
                }
            }
            else if (acceptPackage(field.getType(), packagePrefixes) && !isBasic(field.getType()) && !isSystem(field.getType()))
            {
                // Unannotated fields are kept only when their type is in an accepted package and
                // is neither basic nor system. inject later reads their current values and injects
                // into those objects recursively.
                nonAnnotatedFields.add(field);
            }
        }
    }

    /**
     * Construct a new dynamic object of this holder, with the correct values taken or constructed from the context
     *
     * @param ctx Context
     * @param args Constructors arguments
     * @return The new object, or null if no constructor matches the arguments
     */
    protected Object newInstance(InternalContext ctx, Object... args) throws Exception
    {
        Object item = newInternalInstance(ctx, args);

        // inject
        if (item != null)
        {
            inject(ctx, item);
            // The check runs after inject, so a Context built this way has already been injected
            // when the exception is thrown.
            if (item instanceof Context<?, ?>)
            {
                throw new Exception("Internal error, an object of type Context has been dynamicly created");
            }
        }

        // Null means no constructor could be satisfied; the reasons are usually in
        // validationErrors.
        return item;
    }

    /**
     * With null args, or with an empty args array when no constructors were registered, the
     * class's no-arg constructor is used through Class.newInstance. Any other case goes through
     * construct for each registered constructor. An empty args array therefore still works when
     * every parameter resolves from the context.
     */
    private Object newInternalInstance(InternalContext ctx, Object... args) throws Exception
    {
        // check number of args
        if (args == null || (args != null && args.length == 0 && CollectionUtils.isEmpty(constructors)))
        {
            // instanciate default
            return objectType.newInstance();
        }
        else
        {
            // instantiate a class with parameters
            // that are assignable one to one

            for (ConstructorHolder ch : constructors)
            {
                Optional<Object> constructed = construct(ctx, args, ch);
                if (constructed.isPresent())
                {
                    return constructed.get();
                }
            }

            // This is reached when no registered constructor could be satisfied. It is also
            // reached when none are registered but arguments were given; in that case no error is
            // recorded.
            return null;
        }
    }

    /**
     * Inject all the context in the object
     *
     * @param ctx The actual context of the object
     * @param o The object to inject
     * @return This
     * @throws Exception Any exception that occured
     */
    protected ObjectHolder inject(InternalContext ctx, Object o) throws Exception
    {
        // on system object, only inject context
        if (ContextConstants.isSystemObjectInstance(o) && !(o instanceof Context<?, ?>))
        {
            // System objects other than a Context receive no injection at all. A Context falls
            // through and is injected like any other object.
            return this;
        }

        // inject properties and beans

        // properties
        if (ctx.getContext().isVerbose() && CollectionUtils.isEmpty(propertyFields))
        {
            // This is logged only in verbose mode, and only when the class declares no property
            // fields.
            ctx.getContext().getLogger(getClass()).verbose("No properties on object of type '{}'", o.getClass());
        }

        for (Pair<Inject, Field> i : propertyFields)
        {
            // Property fields are overwritten whenever the property exists, unlike the other
            // kinds, which skip fields that already hold a value. An undefined key leaves the
            // field unchanged and records an error.
            Optional<Object> property = ctx.getProperty(i.getValue0().propertyKey());
            if (property.isPresent())
            {
                setValue(o, i.getValue1(), property.get());
            }
            else
            {
                validationErrors.add("Property '" + i.getValue0().propertyKey() + "' is never defined");
            }
        }

        // beans
        for (Pair<Inject, Field> i : beanFields)
        {
            // only if the field is not already set
            if (!getValue(o, i.getValue1()).isPresent())
            {
                // if no bean, then throw an exception
                if (!ctx.containsBean(i.getValue0().beanName()))
                {
                    // A bean name unknown to the context aborts the whole injection, so the
                    // system-bean, provided and recursive steps below do not run.
                    throw new MissingBeanException("Cannot inject bean '" + i.getValue0().beanName() + "' on field '" + getFieldSignature(this.objectType, i.getValue1()), i.getValue0().beanName());
                }
                else
                {
                    // When the name is known but its value is absent, the field is simply left
                    // unset, with no error.
                    Optional<Object> bean = ctx.getBean(i.getValue0().beanName());
                    if (bean.isPresent())
                    {
                        setValue(o, i.getValue1(), bean.get());
                    }
                }
            }
        }

        // system beans
        for (Pair<Inject, Field> i : systemBeanFields)
        {
            // only if the field is not already set
            if (!getValue(o, i.getValue1()).isPresent())
            {
                // System beans are chosen by the field's declared type, not by any name in the
                // annotation.
                Optional<Object> optionalBean = getSystemObject(ctx, i.getValue1().getType());
                if (optionalBean.isPresent())
                {
                    setValue(o, i.getValue1(), optionalBean.get());
                    ctx.getContext().getLogger(getClass()).verbose("Set system bean '{}' to field '{}'", i.getValue0().beanName(), getFieldSignature(o.getClass(), i.getValue1()));
                }
                else
                {
                    validationErrors.add("No system bean found for injection point '" + getFieldSignature(o.getClass(), i.getValue1()) + "' type '" + i.getValue1().getType() + "'");
                }
            }
        }

        // provided fields
        for (Pair<Inject, Field> i : providedFields)
        {
            // only if the field is not already set
            if (!getValue(o, i.getValue1()).isPresent())
            {
                // The provider is looked up by the field's declared type. The provided object goes
                // through ctx.inject before it is stored, so its own injection points are filled
                // first.
                Optional<ObjectProvider<Context<?, ?>, ?>> provider = ctx.getProvider(i.getValue1().getType());
                if (provider.isPresent())
                {
                    Object providedObj = provider.get().provide(new InjectionPoint(objectType, i.getValue1()), ctx.getContext());
                    ctx.inject(providedObj);
                    setValue(o, i.getValue1(), providedObj);
                    ctx.getContext().getLogger(getClass()).verbose("Set provided bean '{}' to field '{}'", i.getValue0().beanName(), getFieldSignature(o.getClass(), i.getValue1()));
                }
                else
                {
                    validationErrors.add("Cannot find provider for field '" + getFieldSignature(objectType, i.getValue1()) + "' with type '" + i.getValue1().getType() + "'");
                }
            }
        }

        // check non annotated object fields that have annotations
        for (Field objectField : this.nonAnnotatedFields)
        {
            // Only non-null values that are not system instances, and whose field type is not an
            // enum, are injected recursively. ctx.inject catches bean-injection failures and
            // records them in the context's own list.
            Optional<Object> fieldObject = getValue(o, objectField);
            if (fieldObject.isPresent() && !ContextConstants.isSystemObjectInstance(fieldObject.get()) && !objectField.getType().isEnum())
            {
                ctx.inject(fieldObject.get());
            }
        }

        return this;
    }

    private Optional<Object> construct(InternalContext ctx, Object[] args, ConstructorHolder ch) throws Exception
    {
        int idx = 0;
        Object[] constructorArgs = new Object[ch.getArgs().length];
        int iConstructor = 0;
        // for each argument of the constructor:
        for (ConstructorHolder.ConstructorArgHolder argHolder : ch.getArgs())
        {
            boolean isValid = false;

            // system object
            Optional<Object> system = getSystemObject(ctx, argHolder.getArgType());

            // context object
            Optional<Object> context = getContextObject(ctx, ch.getConstructor(), argHolder.getArgType(), argHolder.getAnnotations());

            // check type and get it
            if (system.isPresent())
            {
                isValid = true;
                constructorArgs[iConstructor] = system.get();
            }
            else if (context.isPresent())
            {
                isValid = true;
                constructorArgs[iConstructor] = context.get();
            }
            else if (idx < args.length)
            {
                // get the associated argument
                if (args[idx] == null)
                {
                    // assert that the expected type can in fact be null
                    if (isPrimitive(argHolder.getArgType()))
                    {
                        // A null argument is accepted only when isPrimitive rejects the parameter
                        // type. Otherwise construction fails outright instead of moving on to the
                        // next constructor.
                        throw new NullPointerException("Cannot assign null to type '" + argHolder.getArgType() + "' in constructor '" + getConstructorSignature(objectType, ch.getConstructor()));
                    }
                    else
                    {
                        constructorArgs[iConstructor] = null;
                        isValid = true;
                    }
                }
                else if (isAssignable(args[idx].getClass(), argHolder.getArgType()))
                {
                    isValid = true;
                    constructorArgs[iConstructor] = args[idx];
                }
                // go forward in arguments list
                idx++;
            }

            // The parameter position advances on every pass, while idx advances only when a caller
            // argument was examined. For example, with args ("a") and a constructor (annotated
            // bean, String), the bean fills slot 0 and "a" fills slot 1.
            iConstructor++;

            if (!isValid)
            {
                validationErrors.add("Class '" + objectType.getName() + "' has a constructor arg '" + argHolder.getArgType().getName() + "' that is not assignable");
                // One parameter that cannot be resolved rejects this constructor, and
                // newInternalInstance then tries the next one.
                return Optional.absent();
            }
        }

        // Exceptions thrown by the constructor itself propagate to the caller; the next
        // constructor is not tried.
        return Optional.of(ch.getConstructor().newInstance(constructorArgs));
    }

    private Optional<Object> getContextObject(InternalContext ctx, Constructor<?> constructor, Class<?> type, Annotation[] annotations) throws Exception
    {
        if (!ArrayUtils.isEmpty(annotations) || ctx.getProvider(type).isPresent())
        {
            for (Annotation an : annotations)
            {
                if (an.annotationType().equals(Inject.class))
                {
                    Inject inj = (Inject) an;

                    InjectType injectType = getInjectionType(inj);
                    switch (injectType)
                    {
                        case CONTEXT_BEAN:
                        {
                            // check if a bean with this name exists
                            if (!ctx.containsBean(inj.beanName()))
                            {
                                throw new MissingBeanException("Cannot instanciate object '" + getConstructorSignature(objectType, constructor) + "' because a bean is missing", inj.beanName());
                            }
                            else
                            {
                                // If the bean's value is absent, construct falls back to the next
                                // caller argument for this parameter.
                                return ctx.getBean(inj.beanName());
                            }
                        }
                        case SYSTEM_BEAN:
                        {
                            return getSystemObject(ctx, type);
                        }
                        case PROPERTY:
                        {
                            // An undefined property likewise yields absent, so construct falls
                            // back to the caller's arguments.
                            return ctx.getProperty(inj.propertyKey());
                        }
                        case PROVIDED:
                        {
                            Optional<ObjectProvider<Context<?, ?>, ?>> provider = ctx.getProvider(type);
                            if (!provider.isPresent())
                            {
                                validationErrors.add("Provided constructor arg '" + getConstructorSignature(objectType, constructor) + "' is linked to no provider for class '" + type + "'");
                                return Optional.absent();
                            }
                            else
                            {
                                // The injection point is built from the constructor rather than a
                                // field, so providers see which constructor requested the value.
                                return Optional.of(provider.get().provide(new InjectionPoint(objectType, constructor), ctx.getContext()));
                            }
                        }
                        case NONE:
                        {
                            logInvalidAnnotation(constructor);
                            break;
                        }
                    }
                }
            }
        }

        return Optional.absent();
    }

    /**
     * Context-held objects are only matched when ContextConstants classes the type as system.
     * Checks run in order: AbortChecker, ProductVersion, CheckPointHelper, then Context or the
     * concrete context class. The connectivity and query configs are tried for any type by their
     * runtime class and are skipped when null.
     */
    private Optional<Object> getSystemObject(InternalContext ctx, Class<?> argType)
    {
        // check if system object
        if (ContextConstants.isSystemObjectClass(argType))
        {
            if (isAssignable(argType, AbortChecker.class))
            {
                return Optional.of((Object) ctx.getContext().getAbortChecker());
            }
            else if (isAssignable(argType, ProductVersion.class))
            {
                return Optional.of((Object) ctx.getContext().getSourceVersion());
            }
            else if (isAssignable(argType, CheckPointHelper.class))
            {
                return Optional.of((Object) ctx.getContext().getCheckPointHelper());
            }
            else if (isAssignable(argType, Context.class))
            {
                return Optional.of((Object) ctx.getContext());
            }
            else if (isAssignable(argType, ctx.getContext().getClass()))
            {
                // inject the context
                return Optional.of((Object) ctx.getContext());
            }
        }

        if (ctx.getContext().getConnectivityConfig() != null && isAssignable(argType, ctx.getContext().getConnectivityConfig().getClass()))
        {
            return Optional.of((Object) ctx.getContext().getConnectivityConfig());
        }

        if (ctx.getContext().getQueryConfig() != null && isAssignable(argType, ctx.getContext().getQueryConfig().getClass()))
        {
            return Optional.of((Object) ctx.getContext().getQueryConfig());
        }

        return Optional.absent();
    }

    /**
     * Pairs a constructor with the argument array it is to be invoked with.
     */
    private static class ConstructorWithParameters
    {
        private final Constructor<?> constructor;
        private final Object[] args;

        private ConstructorWithParameters(Constructor<?> constructorArg, Object[] parameters)
        {
            this.constructor = constructorArg;
            this.args = parameters;
        }

        private Object construct() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
        {
            return constructor.newInstance(args);
        }
    }

    /**
     * Types of injections supported in the context
     *
     */
    private static enum InjectType
    {
        /**
         * Context bean
         */
        CONTEXT_BEAN,

        /**
         * System bean
         */
        SYSTEM_BEAN,

        /**
         * From a property
         */
        PROPERTY,

        /**
         * From a provider
         */
        PROVIDED,

        /**
         * Invalid annotation
         */
        NONE;
    }

    /**
     * A bean name alone gives CONTEXT_BEAN, a property key alone gives PROPERTY, and the provided
     * flag alone gives PROVIDED. Nothing set gives SYSTEM_BEAN, resolved by type. Any two
     * together, such as bean name "db" with provided set to true, gives NONE.
     */
    private InjectType getInjectionType(Inject i)
    {
        if (StringUtils.isNotEmpty(i.beanName()) && StringUtils.isEmpty(i.propertyKey()) && !i.provided())
        {
            return InjectType.CONTEXT_BEAN;
        }
        else if (StringUtils.isEmpty(i.beanName()) && StringUtils.isEmpty(i.propertyKey()) && !i.provided())
        {
            return InjectType.SYSTEM_BEAN;
        }
        else if (StringUtils.isEmpty(i.beanName()) && StringUtils.isNotEmpty(i.propertyKey()) && !i.provided())
        {
            return InjectType.PROPERTY;
        }
        else if (StringUtils.isEmpty(i.beanName()) && StringUtils.isEmpty(i.propertyKey()) && i.provided())
        {
            return InjectType.PROVIDED;
        }
        else
        {
            return InjectType.NONE;
        }
    }

    private void logInvalidAnnotation(Field field)
    {
        // The same message is used for every NONE combination, including those involving the
        // provided flag.
        validationErrors.add("Field '" + getFieldSignature(objectType, field) + "' is annotated has injectable with both bean and property, this is not valid");
    }

    private void logInvalidAnnotation(Constructor<?> c)
    {
        validationErrors.add("Field '" + getConstructorSignature(objectType, c) + "' is annotated has injectable with both bean and property, this is not valid");
    }

    public Collection<Field> getNonAnnotatedFields()
    {
        // The holder's own list is returned, so changes made by callers alter its state.
        return nonAnnotatedFields;
    }

    public Collection<String> getValidationErrors()
    {
        // This is the holder's own list. Errors from every newInstance and inject call accumulate
        // here and are not cleared by this class.
        return validationErrors;
    }
}
