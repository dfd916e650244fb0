package com.dalvaza.papi.enovia.commons.ctx;

import com.dalvaza.papi.enovia.commons.ctx.annotations.BeanScope;
import com.dalvaza.papi.enovia.commons.ctx.api.ObjectProvider;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;

/**
 * To document all functionalities that are in the API but not exposed through
 * the context object (injection, internal structure)
 */
public class InternalContext
{

    /** Context of this running instance */
    private final Context<?, ?> context;

    /** Properties introspector */
    private final PropertiesIntrospector properties;

    /** Beans introspector */
    private final BeansIntrospector beans;

    /**
     * Collects failures from registerObject and inject so loading can continue; they are merged
     * with the introspectors' own errors in getValidationErrors.
     */
    private final Collection<String> validationErrors = Lists.newArrayList();

    /**
     * May be null; getSingletons then falls back to the container held by the beans introspector.
     */
    private final SingletonsContainer singletonsContainer;

    /**
     * Constructor
     *
     * @param context The context used by the running instance
     */
    protected InternalContext(Context<?, ?> context, SingletonsContainer singletonsContainer, Collection<String> packagePrefixes)
    {
        this.context = context;
        this.singletonsContainer = singletonsContainer;

        // Both introspectors get the same package prefixes, so properties and beans are scanned
        // over the same set of packages.
        this.beans = new BeansIntrospector(context, singletonsContainer, packagePrefixes);
        this.properties = new PropertiesIntrospector(context, packagePrefixes);
    }

    protected Optional<ObjectProvider<Context<?, ?>, ?>> getProvider(Class<?> clazz)
    {
        return beans.getProvider(clazz);
    }

    protected void registerProvider(Class<?> clazz, Class<?> value)
    {
        Preconditions.checkNotNull(clazz);
        this.beans.registerProvider(this, clazz, value);
    }

    protected void registerProvider(ObjectProvider<Context<?, ?>, ?> value, Class<?> clazz)
    {
        Preconditions.checkNotNull(value);
        this.beans.registerProvider(this, value, clazz);
    }

    /**
     * Register a bean in the internal structure of the loaded context This must be used from the loader
     *
     * @param beanName Name of the bean
     * @param scope Scope of the bean
     * @param beanClass The bean class
     */
    protected void registerBean(String beanName, BeanScope scope, Class<?> beanClass)
    {
        this.beans.registerBean(this, beanName, scope, beanClass);
    }

    protected void registerBean(String beanName, BeanScope scope, Object beanObject)
    {
        this.beans.registerBean(this, beanName, scope, beanObject);
    }

    /**
     * Register all beans and properties on the given object
     *
     * @param item Item to analyze
     */
    protected void registerObject(Object item)
    {
        // register properties
        try
        {
            // Properties and beans are registered in separate try blocks so a failure in one still
            // lets the other run; each failure is recorded as a validation error, not rethrown.
            this.properties.registerObject(item);
            getLogger().verbose("Registered properties on object '{}'", item.getClass());
        }
        catch (Exception e)
        {
            validationErrors.add("Cannot register properties for object of type '" + item.getClass() + "'");
            getLogger().error("Cannot register properties for object of type '{}'", e, item.getClass());
        }

        // register beans
        try
        {
            this.beans.registerObject(this, item);
            getLogger().verbose("Registered beans on object '{}'", item.getClass());
        }
        catch (Exception e)
        {
            validationErrors.add("Cannot register beans for object of type '" + item.getClass() + "'");
            getLogger().error("Cannot register beans for object of type '{}'", e, item.getClass());
        }
    }

    /**
     * Inject in the context all declared properties and beans from the given object
     *
     * @param item The object to inject
     */
    protected void inject(Object item)
    {
        // Unlike bean injection, a failure here is not caught and reaches the caller.
        properties.inject(item);

        try
        {
            beans.inject(this, item);
        }
        catch (Exception e)
        {
            validationErrors.add("Cannot inject beans for object of type '" + item.getClass() + "'");
            getLogger().error("Cannot inject beans for object of type '{}'", e, item.getClass());
        }
    }

    /**
     * Call all callbacks declared on this object that needs to be invoked when the context is fully loaded
     *
     * @throws Exception Any exception that occurs in a callback
     */
    protected void onContextLoaded() throws Exception
    {
        beans.onContextLoaded(this);
    }

    protected Optional<Object> getBean(String beanName)
    {
        return beans.getBean(beanName);
    }

    protected boolean containsBean(String beanName)
    {
        return beans.contains(beanName);
    }

    protected boolean containsProperty(String property)
    {
        return properties.contains(property);
    }

    protected Optional<Object> getProperty(String property)
    {
        // Checked first so a missing key gives absent; Optional.of would throw if the stored value
        // were null.
        if(!containsProperty(property))
        {
            return Optional.absent();
        }
        else
        {
            return Optional.of(properties.getProperty(property));
        }
    }

    protected Context<?, ?> getContext()
    {
        return context;
    }

    protected Map<String, String> getProperties()
    {
        return properties.getAllConfigVariables();
    }

    private LoggerWrapper getLogger()
    {
        return context.getLogger(getClass());
    }

    protected ObjectHolder getObjectHolder(Class<?> clazz)
    {
        return beans.getObjectHolder(clazz);
    }

    protected Collection<String> getValidationErrors()
    {
        // Builds a fresh immutable snapshot each call, so later errors are not seen through an
        // earlier result.
        return ImmutableList.<String>builder().addAll(validationErrors).addAll(properties.getValidationErrors()).addAll(beans.getValidatiomErros()).build();
    }

    protected void destroy()
    {
        beans.destroy(this);
    }

    protected SingletonsContainer getSingletons()
    {
        // A null container given to the constructor means the beans introspector owns the
        // singletons.
        if (singletonsContainer == null)
        {
            return this.beans.getSingletonsContainer();
        }
        return singletonsContainer;
    }

}
