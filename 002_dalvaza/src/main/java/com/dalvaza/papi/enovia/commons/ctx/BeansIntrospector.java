/*
 * Scans objects by reflection for fields and no-argument methods marked @Bean, @Provider or @Pool,
 * and registers the beans, value providers and commons-pool object pools it finds in this
 * instance's maps. Singleton beans and pools live in a SingletonsContainer handed to the
 * constructor, so a new introspector reuses those instances and pools instead of building them
 * again. Each registered bean is built or injected through a per-class ObjectHolder and then
 * scanned in turn. Work that fails with a MissingBeanException is parked as a BeanHolder and
 * retried by onContextLoaded, which then calls initialize on every InitializingBean. Most problems
 * become strings read through getValidatiomErros, and destroy closes only the pools the container
 * does not hold.
 */
package com.dalvaza.papi.enovia.commons.ctx;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.config.pool.PoolableObjectFactory;
import com.dalvaza.papi.enovia.commons.config.pool.PoolableObjectFactoryWrapper;
import com.dalvaza.papi.enovia.commons.ctx.annotations.Bean;
import com.dalvaza.papi.enovia.commons.ctx.annotations.BeanScope;
import com.dalvaza.papi.enovia.commons.ctx.annotations.Pool;
import com.dalvaza.papi.enovia.commons.ctx.annotations.PoolExhaustStrategy;
import com.dalvaza.papi.enovia.commons.ctx.annotations.Provider;
import com.dalvaza.papi.enovia.commons.ctx.api.Delegate;
import com.dalvaza.papi.enovia.commons.ctx.api.ObjectProvider;
import com.dalvaza.papi.enovia.commons.ctx.api.ResourceExecutor;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.ReflectionUtils;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPoolFactory;

/**
 * This class is a container, introspector for a set of beans and providers defined in an {@link InternalContext}
 */
public class BeansIntrospector {

	/**
	 * Package prefixes that limit which classes getAllBeans scans, through
	 * ReflectionUtils.acceptPackage; they are also handed to every ObjectHolder built after the
	 * constructor.
	 */
	private final Collection<String>					packagePrefixes		= Sets.newHashSet();
	/**
	 * Providers keyed by the class they provide; a second registration for the same key replaces
	 * the first.
	 */
	private final Map<Class<?>, ObjectProvider<Context<?, ?>, ?>>	providers			= Maps.newHashMap();
	/**
	 * Beans of scope SCAN, local to this introspector.
	 */
	private final Map<String, Object>					scanBeans			= Maps.newHashMap();
	/**
	 * Singleton beans seen by this introspector, both recycled from the container and newly
	 * created.
	 */
	private final Map<String, Object>					singletonBeans		= Maps.newHashMap();
	/**
	 * Every registered bean name mapped to its class, whatever the scope and even if building it
	 * failed or was deferred; onContextLoaded tests missing names against this map.
	 */
	private final Map<String, Class<?>>					knownBeans			= Maps.newHashMap();
	/**
	 * Cache of one ObjectHolder per class, filled by getObjectHolder and by the constructor for
	 * recycled singletons.
	 */
	private final Map<Class<?>, ObjectHolder>			objectHolders		= Maps.newHashMap();
	/**
	 * Registrations deferred because a bean they need was not yet known; onContextLoaded retries
	 * them.
	 */
	private final Collection<BeanHolder>				beansWithMissingBean= Lists.newArrayList();
	private final Collection<String>					validationErrors	= Lists.newArrayList();
	/**
	 * Pools by name, holding both recycled singleton pools and pools created here; the
	 * ResourceExecutor reads this map at call time.
	 */
	private final Map<String, ObjectPool>				pools				= Maps.newHashMap();
	/**
	 * Factories of the pools created here, kept so onContextLoaded can initialize them; factories
	 * of recycled pools are not added.
	 */
	private final Collection<PoolableObjectFactory<?>>	poolableObjectFactories = Lists.newArrayList();
	private final Context<?, ?>							context;
	private final SingletonsContainer					singletonsContainer;
	

	/**
	 * Creates an introspector, recycling the beans and pools of the given singletons container
	 */
	public BeansIntrospector(final Context<?, ?> context, final SingletonsContainer singletons, final Collection<String> packages) {
		this.context = context;
		// With no container given, a fresh one is used, so singletons created here can still be
		// shared by whoever reads it back through getSingletonsContainer.
		if (singletons == null) {
			this.singletonsContainer = new SingletonsContainer();
		} else {
			this.singletonsContainer = singletons;
		}
		
		// Adding all singletons object
		for (final Map.Entry<String, Object> singles: singletonsContainer.getBeans().entrySet()) {
			getLogger().debug("Bean '{}' is in scope singleton, recycling it", singles.getKey());
			singletonBeans.put(singles.getKey(), singles.getValue());
			knownBeans.put(singles.getKey(), singles.getValue().getClass());
			// The holder takes the packages argument because packagePrefixes is only filled
			// further down.
			objectHolders.put(singles.getValue().getClass(), new ObjectHolder(singles.getValue().getClass(), packages));			
		}

		// Adding all singletons pool
		for (final Map.Entry<String, ObjectPool> singles: singletonsContainer.getPools().entrySet()) {
			getLogger().debug("Pool '{}' is in scope singleton, recycling it", singles.getKey());
			// Recycled pools stay in the singleton container, which is why destroy leaves them
			// open.
			this.pools.put(singles.getKey(), singles.getValue());
		}
		
		this.packagePrefixes.addAll(packages);
		
		// Adding Logger provider
		this.providers.put(LoggerWrapper.class, new SystemProvider<Context<?, ?>, LoggerWrapper>() {

			// Built-in provider that returns a logger for the class that owns the injection point.
			@Override
			public LoggerWrapper provide(final InjectionPoint injectionPoint, final Context<?, ?> context) throws Exception {
				return context.getLogger(injectionPoint.getInjectionClass());
			}
		});

		// Adding ResourceExecutor provider
		this.providers.put(ResourceExecutor.class, new SystemProvider<Context<?, ?>, ResourceExecutor<Context<?, ?>>>() {

			// Built-in provider that returns a new executor for each injection point; the executor
			// keeps that point for its log lines and reads this introspector's pools map when
			// called, so pools registered after injection are still found.
			@Override
			public ResourceExecutor<Context<?, ?>> provide(InjectionPoint injectionPoint, final Context<?, ?>context) throws Exception {

				return new ResourceExecutor<Context<?,?>>() {

					@SuppressWarnings("unchecked")
					@Override
					public <C, R> R execute(final Delegate<Context<?, ?>, C, R> delegate, final String poolName) throws Exception {

						// Borrows one object from the named pool, passes it to the delegate with
						// the context, and always gives it back.
						checkNotNull(delegate);
						checkNotNull(poolName);

						// An unknown pool name fails here, before anything is borrowed.
						if (!pools.containsKey(poolName)) {
							throw new Exception("No pool named '" + poolName + "' is defined by annotation @Pool");
						}

						Object connection = null;

						// Throwable is caught so that even an Error from the pool reaches the
						// caller as a checked Exception with its cause.
						try {
							connection = pools.get(poolName).borrowObject();
						}
						catch (final Throwable e) {
							throw new Exception("An error has occured while getting an object from pool '" + poolName + "'", e);
						}

						if (ConnectorsEnvironment.isTraceConnections()) {
							getLogger().info("[{}_Pool] Connection '{}' loaded", poolName, connection);
						}

						R result = null;
						
						// Timing covers only the delegate call, not the borrow.
						final Date d1 = new Date();
						try {
							// The cast to C is unchecked, so a type mismatch appears inside the
							// delegate call and is wrapped by the catch below.
							result = delegate.execute(context, (C) connection);
							if (context.isVerbose()) {
								getLogger().verbose("[{}] Time to run delegate '{}' on pool '{}' is {}ms", injectionPoint.toString(), delegate.getClass(), poolName, new Date().getTime() - d1.getTime()); 
							}
						}
						catch (final Throwable e) {
							// The failure is logged and then rethrown with its cause, so the
							// caller still sees it.
							getLogger().error("[{}] An error has occured while executing delegate '{}' on pool '{}'", e, injectionPoint.toString(), delegate.getClass().getName(), poolName);
							throw new Exception("An error has occured while executing delegate '" + delegate.getClass().getName() + "' on pool '" + poolName + "'", e);
						}
						finally {
							// Runs whether the delegate returned or threw, looking the pool up
							// again by the same name.
							pools.get(poolName).returnObject(connection);
							if (ConnectorsEnvironment.isTraceConnections()) {
								getLogger().info("[{}_Pool] Connection '{}' returned", poolName, connection);
							}							
						}
						return result;
					}
				};
			}
		});
		
	}

	/**
	 * This function is in charge to register any object in this level
	 * @param context 
	 * 
	 * @param object
	 */
	protected void registerObject(final InternalContext context, final Object object) throws Exception {
		// Registering object and any other things inside
		getAllBeans(context, object.getClass(), object, Sets.<String>newHashSet());
	}

	/**
	 * This function is in charge of registering a new provider inside this level of context
	 */
	@SuppressWarnings("unchecked")
	protected void registerProvider(final InternalContext context, final Class<?> providerClass, final Class<?> providedClass) {

		// Builds the provider through an ObjectHolder so that its own dependencies are injected;
		// any failure to build it becomes a validation error and nothing is registered.
		checkNotNull(providerClass);
		checkNotNull(providedClass);

		ObjectProvider<Context<?, ?>, ?> provider = null;
		try {
			// Using object holder so that the provider gets its dependencies injected
			provider = (ObjectProvider<Context<?, ?>, ?>) new ObjectHolder(providerClass, this.packagePrefixes).newInstance(context);
		} catch (Exception e) {
			getLogger().info("Cannot register a provider of type '{}'", providerClass);
			validationErrors.add("Cannot register a provider of type '" + providerClass + "'");
			return;
		}
		
		// In this overload any existing entry counts as a duplicate, even one of the same class;
		// the new provider still replaces it.
		if (providers.containsKey(providedClass)) {
			validationErrors.add("2 providers found for class '" + providedClass + "', '" + provider.getClass() + "', '" + providers.get(providedClass).getClass() + "'");
		}

		this.providers.put(providedClass, provider);
	}
	
	/**
	 * This function is in charge of registering a new provider inside this level of context
	 */
	protected void registerProvider(final InternalContext context, final ObjectProvider<Context<?, ?>, ?> provider, final Class<?> providedClass) {

		checkNotNull(provider);

		// Only a provider of a different class counts as a duplicate, so the same provider object
		// found again on a later scan replaces itself without error.
		if (providers.containsKey(providedClass) && !providers.get(providedClass).getClass().equals(provider.getClass())) {
			validationErrors.add("2 providers found for class '" + providedClass + "', '" + provider.getClass() + "', '" + providers.get(providedClass).getClass() + "'");
		}

		this.providers.put(providedClass, provider);
	}
	
		
	/**
	 * Creates, or recycles, the commons-pool pool for one definition. A null factory or name
	 * throws NullPointerException and a size of 0 or less throws IllegalStateException, which is
	 * why callers check name and size first.
	 */
	protected <C> void registerPool(final InternalContext context, final PoolableObjectFactory<C> objectFactory, final PoolDefinition pool) {
		
		checkNotNull(objectFactory);
		checkNotNull(pool.getName());
		checkState(pool.getSize() > 0);
		
		// A singleton pool already in the container is reused as is, and its factory is not added
		// to poolableObjectFactories.
		if (isSingletonPoolAlreadyAvailable(pool.getName(), pool.getScope())) {
			getLogger().info("Pool '{}' is a singleton pool and already exist", pool.getName());
			this.pools.put(pool.getName(), this.singletonsContainer.getPools().get(pool.getName()));
			return;
		}
		
		// Built through GenericObjectPoolFactory with size as both max active and max idle, min
		// idle fixed at 1, objects tested on borrow and while idle, idle checks every
		// keepAliveFrequency ms, and idle eviction by age disabled (-1).
		getLogger().info("Creating a new pool '{}' with size {}, maxWait {}, on exhausted '{}'", pool.getName(), pool.getSize(), pool.getMaxWait(), pool.getOnExhausted());
		
		// Creating the pool
		this.pools.put(pool.getName(), new GenericObjectPoolFactory(new PoolableObjectFactoryWrapper<C>(this.context.getLogger(getClass()), objectFactory, pool.getName()), 
				pool.getSize(), 			// MaxActive (Size of pool)
				pool.getOnExhausted().getPoolStrategyByte(), 				// whenExhaustedAction
				pool.getMaxWait(),          // maxWait  
				pool.getSize(),            // maxIdle  
				1,              // minIdle  
				true,         // testOnBorrow  
				false,          // testOnReturn  
				pool.getKeepAliveFrequency(), //  timeBetweenEvictionRunsMillis - how often idle resources are checked. -1 = never
				-1,         // numTestsPerEvictionRun
				-1L, // minEvictableIdleTimeMillis - Number of milliseconds targeted for a connection in the idle resource queue. -1 = disabled.
				true,        // testWhileIdle  
				-1L         // softMinEvictableIdleTimeMillis  
		).createPool());
		
		
		// A new singleton pool is put in the shared container, so later introspectors recycle it
		// and destroy does not close it.
		if (pool.getScope() == BeanScope.SINGLETON) {
			getLogger().info("Pool '{}' is a singleton adding it to singletons container", pool.getName());
			this.singletonsContainer.getPools().put(pool.getName(), this.pools.get(pool.getName()));
		}
		
		// Only pools created here reach this line, so only their factories are initialized later.
		poolableObjectFactories.add(objectFactory);
	}
	
	
	/**
	 * This function is in charge of registering a new bean inside this level of context
	 * 
	 * @param name
	 * @param scope
	 * @param beanClass
	 */
	protected void registerBean(final InternalContext context, final String name, final BeanScope scope, final Class<?>beanClass) {

		// Registers a bean by class: it builds or recycles the instance, stores it by scope and
		// scans it for nested beans, providers and pools.
		checkNotNull(name);
		checkNotNull(scope);
		checkNotNull(beanClass);

		// A known name with another class is a duplicate unless it names a singleton already in
		// the container, in which case the recycled instance wins; the same class under the same
		// name is accepted silently.
		if (knownBeans.containsKey(name) && !knownBeans.get(name).equals(beanClass)) {
			// Check if this is not a singleton
			if (!isSingletonBeanAlreadyAvailable(name, scope)) {
				validationErrors.add("2 beans with the same name '" + name + "'");
			}
		}
		// The name is recorded before building, so a bean that is later parked or fails still
		// counts as known. For example, if A was parked waiting for "b", then registering "b" here
		// lets onContextLoaded retry A.
		knownBeans.put(name, beanClass);
		
		try {
			final ObjectHolder holder = getObjectHolder(beanClass);
			// Tells a deferred bean apart from a holder that returned null, so only the latter is
			// reported as an error.
			boolean parked = false;

			Object object = null;			
			try {
				// Check potential singleton
				if (!isSingletonBeanAlreadyAvailable(name, scope)) {
					object = holder.newInstance(context);
				} else {
					object = singletonBeans.get(name);
				}
			}
			catch (final MissingBeanException e) {
				// The missing name comes from the exception; the outer catch handles a
				// MissingBeanException thrown elsewhere, such as during the nested scan.
				getLogger().info("Missing bean '" + e.getBeanName() + "' while instanciating bean '" + name + "'");
				beansWithMissingBean.add(BeanHolder.cannotInstanciateBean(name, e.getBeanName(), scope, beanClass));
				parked = true;
			}
			
			validationErrors.addAll(holder.getValidationErrors());
			
			// SCAN beans go to scanBeans and new SINGLETON beans to both the local map and the
			// shared container; a bean of any other scope is only in knownBeans, so getBean cannot
			// return it.
			if (object != null) {
				if (scope == BeanScope.SCAN) {
					scanBeans.put(name, object);
				} else if (scope == BeanScope.SINGLETON && !isSingletonBeanAlreadyAvailable(name, scope)) {
					singletonBeans.put(name, object);
					singletonsContainer.getBeans().put(name, object);
				}
				// The nested scan starts with a new visited set through registerObject.
				registerObject(context, object);
			} else if (!parked) {
				validationErrors.add("Bean '" + name + "' with class '" + beanClass + "' is null after instanciation");
			}
		}		
		catch (final MissingBeanException e) {
			// The bean is deferred by class, so onContextLoaded will build it again from scratch.
			getLogger().verbose("Bean '{}' is temporary missing", name);
			beansWithMissingBean.add(BeanHolder.cannotInstanciateBean(name, e.getBeanName(), scope,beanClass));
		}
		catch (final Exception e) {
			getLogger().error("Cannot instanciate bean '{}' of type '{}'", e, name, beanClass);
			// Other failures are logged with their cause and recorded; the bean stays in
			// knownBeans.
			validationErrors.add("Cannot instanciate bean '" + name + "' of type '" + beanClass + "'");
		}
	}
	
	
	/**
	 * This function is in charge of registering a new bean inside this level of context
	 * 
	 * @param name
	 * @param scope
	 * @param bean
	 */
	protected void registerBean(final InternalContext context, final String name, final BeanScope scope, final Object bean) {

		// Registers an object that already exists: it injects it, stores it by scope and scans it.
		checkNotNull(name);
		checkNotNull(scope);
		checkNotNull(bean);

		// Same duplicate rule as the class-based overload above.
		if (knownBeans.containsKey(name) && !knownBeans.get(name).equals(bean.getClass())) {
			if (!isSingletonBeanAlreadyAvailable(name, scope)) {
				validationErrors.add("2 beans with the same name '" + name + "'");
			}
		}
		knownBeans.put(name, bean.getClass());
		
		
		try {
			final ObjectHolder holder = getObjectHolder(bean.getClass());
			
			// Check for singleton
			if (!isSingletonBeanAlreadyAvailable(name, scope)) {
				holder.inject(context, bean);
			} else {
				holder.inject(context, singletonBeans.get(name));
			}

			validationErrors.addAll(holder.getValidationErrors());
			
			// Reached only if injection did not throw, so a deferred bean is not yet stored in any
			// scope map.
			if (scope == BeanScope.SCAN) {
				scanBeans.put(name, bean);
			} else if (scope == BeanScope.SINGLETON && !isSingletonBeanAlreadyAvailable(name, scope)) {
				singletonBeans.put(name, bean);
				singletonsContainer.getBeans().put(name, bean);
			}
			
			
			// A new singleton was just put in the container, so this check now holds for it as
			// well and the branch below scans the same object.
			if (!isSingletonBeanAlreadyAvailable(name, scope)) {
				registerObject(context, bean);
			} else {
				registerObject(context, singletonBeans.get(name));
			}
		}
		catch (final MissingBeanException e) {
			getLogger().verbose("Bean '{}' is temporary missing", name);
			// Deferred as an instance holder; onContextLoaded later only injects it again and does
			// not store it by scope.
			beansWithMissingBean.add(BeanHolder.cannotInjectBeanInstance(name, e.getBeanName(), scope, bean));
		}
		catch (final Exception e) {
			getLogger().error("Cannot inject bean '{}' of type '{}'", e, name, bean.getClass());
			validationErrors.add("Cannot instanciate bean '" + name + "' of type '" + bean.getClass() + "'");
		}
	}
		
	
	/**
	 * Get all beans, providers, pools
	 * @param context 
	 */
	@SuppressWarnings("unchecked")
	private void getAllBeans(final InternalContext context, final Class<?> clazz, final Object object, final Collection<String> visitedField) throws Exception {
		// Walks the fields, then the getter methods, of clazz and then of each superclass in turn
		// on the same object. The walk stops at a null class, a basic type or a class outside the
		// package prefixes.
		checkNotNull(object);

		if (clazz != null && !ReflectionUtils.isBasic(clazz) && ReflectionUtils.acceptPackage(clazz, this.packagePrefixes)) {
			// Scanning object fields
			for (final Field field: ReflectionUtils.getAllFields(clazz)) {
				// The visited key is built from class and field, not from the object, and the set
				// is shared across the whole walk. This ends cycles, but a second object of the
				// same class reached in one walk is not scanned again.
				final String signature = ReflectionUtils.getFieldSignature(clazz, field);
				
				// Check if this has already been visited
				if (!visitedField.contains(signature)) {

					visitedField.add(signature);
					final Optional<Bean> bean = ReflectionUtils.getAnnotation(field, Bean.class);
					// A non-null @Bean field is registered as an instance; an empty one is
					// registered by its declared type and then filled with whatever getBean finds.
					if (bean.isPresent()) {
						
						// This is a bean
						final Optional<Object> fieldValue = ReflectionUtils.getValue(object, field);
						if (fieldValue.isPresent()) {
							registerBean(context, bean.get().name(), bean.get().scope(), fieldValue.get());
						} else {
							// Registering Bean
							registerBean(context, bean.get().name(), bean.get().scope(), field.getType());
							
							// Setting the object
							final Optional<Object> beanObject = getBean(bean.get().name());
							// Absent when the bean was deferred, failed, or was stored in neither
							// scanBeans nor singletonBeans; the field then stays empty and an
							// error is recorded.
							if (beanObject.isPresent()) {
								ReflectionUtils.setValue(object, field, beanObject.get());
							} else {
								validationErrors.add("Cannot set bean '" + bean.get().name() + "' on field '" + signature + "'");
							}
						}
						
					} else {
						
						// This is not a bean
						final Optional<Object> fieldValue = ReflectionUtils.getValue(object, field);
						final Optional<Pool> pool = ReflectionUtils.getAnnotation(field, Pool.class);
						final Optional<Provider> provider = ReflectionUtils.getAnnotation(field, Provider.class);
						
						// Non-null values that are system objects, collections, iterables, or of
						// basic or system declared type are skipped entirely.
						if (fieldValue.isPresent()) {
							
							// This is a value
							if (!ContextConstants.isSystemObjectInstance(fieldValue.get()) && !(fieldValue.get() instanceof Collection<?>) && !(fieldValue.get() instanceof Iterable<?>) && !ReflectionUtils.isBasic(field.getType()) && !ReflectionUtils.isSystem(field.getType())) {
								
								// This is an object with potential bean or pool inside
								
								if (fieldValue.get() instanceof ObjectProvider<?,?>) {
									// A provider value is registered only if the field also
									// carries @Provider; without it, it is neither registered nor
									// scanned further.
									if (provider.isPresent()) {
										getLogger().verbose("===========> Registering provider '{}' on field '{}'", fieldValue.get().getClass(), ReflectionUtils.getFieldSignature(clazz, field));
										registerProvider(context, (ObjectProvider<Context<?, ?>, ?>) fieldValue.get(), provider.get().providedClass());										
									}									
								} else if (fieldValue.get() instanceof PoolableObjectFactory<?>) {
									if (pool.isPresent()) {
										PoolDefinition poolDefinition = getPoolDefinition(context, pool.get(), clazz, null, field);
										// Invalid definitions are rejected here, because
										// registerPool would otherwise throw on its checks.
										if (StringUtils.isNotEmpty(poolDefinition.getName()) && poolDefinition.getSize() > 0) {
											getLogger().verbose("===========> Registering pool '{}' on field '{}'", poolDefinition.getName(), ReflectionUtils.getFieldSignature(clazz, field));
											registerPool(context, (PoolableObjectFactory<?>) fieldValue.get(), poolDefinition);
										} else {
											validationErrors.add("Pool defined on '" + signature + "' is not valid (name empty or size <= 0)");
										}
									}
								} else {
									// This is not a provider or a pool, we have to recurse
									getAllBeans(context, fieldValue.get().getClass(), fieldValue.get(), visitedField);
								}								
								
							}
						
						} else {
							// An empty @Provider field is filled by building its declared type;
							// the new instance is registered but not assigned to the field.
							if (provider.isPresent()) {
								
								// This is a provider with an empty value. We have to instanciate it

								final ObjectHolder holder = getObjectHolder(field.getType());
								Object fieldInstance = null;			
								try {
									fieldInstance = holder.newInstance(context);
								}
								catch (final MissingBeanException e) {
									// Deferred as a PROVIDER holder that keeps the provider class
									// and the provided class.
									beansWithMissingBean.add(BeanHolder.cannotInstanciateProvider(e.getBeanName(), field.getType(), provider.get().providedClass()));
								}
								
								if (fieldInstance != null) {
									registerProvider(context,  (ObjectProvider<Context<?, ?>, ?>) fieldInstance, provider.get().providedClass());
								}
								
							} else if (pool.isPresent()) {
								// The definition is checked before the factory is built, so an
								// invalid pool never builds its factory.
								PoolDefinition poolDefinition = getPoolDefinition(context, pool.get(), clazz, null, field);
								if (StringUtils.isNotEmpty(poolDefinition.getName()) && poolDefinition.getSize() > 0) {
									final ObjectHolder holder = getObjectHolder(field.getType());
									Object fieldInstance = null;			
									try {
										fieldInstance = holder.newInstance(context);
									}
									catch (final MissingBeanException e) {
										beansWithMissingBean.add(BeanHolder.cannotInstanciatePool(e.getBeanName(), field.getType(), poolDefinition));
									}
									if (fieldInstance != null) {
										registerPool(context, (PoolableObjectFactory<?>) fieldInstance, poolDefinition);
									}
								} else {
									validationErrors.add("Pool defined on '" + signature + "' is not valid (name empty or size <= 0)");
								}
							}
						}

					}
				}
			}
			
			// Scanning object methods
			for (final Method method: ReflectionUtils.getAllMethods(clazz)) {
				
				// Only no-argument methods whose return type is neither basic nor system, and that
				// carry @Provider or @Pool, are called as getters.
				final Optional<Provider> provider = ReflectionUtils.getAnnotation(method, Provider.class);
				final Optional<Pool> pool = ReflectionUtils.getAnnotation(method, Pool.class);
				
				if ((provider.isPresent() || pool.isPresent()) && ArrayUtils.isEmpty(method.getParameterTypes()) && !ReflectionUtils.isSystem(method.getReturnType()) && !ReflectionUtils.isBasic(method.getReturnType()) && method.getReturnType() != null) {
					// Only on getter
					Optional<Object> result = Optional.absent();
					// A failing getter is only logged at verbose level and its method is skipped.
					try {
						result = ReflectionUtils.getValue(object, method);
					}
					catch (final Exception e) {
						getLogger().verbose("Cannot invoke method to get its value", e);
					}
					
					if (result.isPresent()) {
						if (result.get() instanceof ObjectProvider<?,?> && provider.isPresent()) {
							// This is a provider, we have to configure
							getLogger().verbose("===========> Registering provider '{}' on field '{}'", result.get(), ReflectionUtils.getMethodSignature(clazz, method));
							registerProvider(context, (ObjectProvider<Context<?, ?>, ?>) result.get(), provider.get().providedClass());
						} else if (result.get() instanceof PoolableObjectFactory<?> && pool.isPresent()) {
							// This is a pool we have to configure
							PoolDefinition poolDefinition = getPoolDefinition(context, pool.get(), clazz, method, null);
							// Unlike the field paths, an invalid definition adds no error here
							// beyond those getPoolDefinition already recorded.
							if (StringUtils.isNotEmpty(poolDefinition.getName()) && poolDefinition.getSize() > 0) {
								getLogger().verbose("===========> Registering pool '{}' on field '{}'", poolDefinition.getName(), ReflectionUtils.getMethodSignature(clazz, method));
								registerPool(context, (PoolableObjectFactory<?>) result.get(), poolDefinition);
							}
						}
					}
				}
			}
			
			// recurse upper class
			getAllBeans(context, clazz.getSuperclass(), object, visitedField);
		}
	}
	
	
	/**
	 * Injects dependencies into target through its cached holder and keeps the holder's errors;
	 * the target is neither registered nor scanned.
	 */
	public void inject(final InternalContext context, final Object target) throws Exception {
		final ObjectHolder holder = getObjectHolder(target.getClass());
		validationErrors.addAll(holder.inject(context, target).getValidationErrors());
	}
	
	/**
	 * This function is in charge of checking if the given bean name already registered
	 */
	protected boolean contains(final String beanName) {
		return this.knownBeans.containsKey(beanName);
	}
	
	/**
	 * Creates holders lazily with the current package prefixes and caches them for the life of
	 * this introspector.
	 */
	protected ObjectHolder getObjectHolder(final Class<?> clazz) {
		if (!this.objectHolders.containsKey(clazz)) {
			final ObjectHolder holder = new ObjectHolder(clazz, this.packagePrefixes);
			this.objectHolders.put(clazz, holder);
		}
		return this.objectHolders.get(clazz);
	}
	
	

	private LoggerWrapper getLogger() {
		return context.getLogger(getClass());
	}
	
	protected Optional<ObjectProvider<Context<?, ?>, ?>> getProvider(final Class<?> clazz) {
		if (!this.providers.containsKey(clazz)) {
			return Optional.absent();
		}
		return Optional.<ObjectProvider<Context<?, ?>, ?>>of(this.providers.get(clazz));
	}
	
	/**
	 * The name must be known; singletons are looked up before SCAN beans, and known names of other
	 * scopes or deferred beans give absent.
	 */
	protected Optional<Object> getBean(final String name) {
		if (!this.knownBeans.containsKey(name)) {
			return Optional.absent();
		} 
		if (singletonBeans.containsKey(name)) {
			return Optional.of(singletonBeans.get(name));
		}
		if (scanBeans.containsKey(name)) {
			return Optional.of(scanBeans.get(name));
		}
		return Optional.absent();
	}
	
	/**
	 * True only for SINGLETON scope with the name already in the shared container; once a new
	 * singleton is put there, later checks for it return true.
	 */
	private boolean isSingletonBeanAlreadyAvailable(final String bean, final BeanScope scope) {
		return scope != null && scope == BeanScope.SINGLETON && singletonsContainer != null && singletonsContainer.getBeans().containsKey(bean);
	}
	
	private boolean isSingletonPoolAlreadyAvailable(final String pool, final BeanScope scope) {
		return scope != null && scope == BeanScope.SINGLETON && singletonsContainer != null && singletonsContainer.getPools().containsKey(pool);
	}

	
	/**
	 * Second pass, run once loading is done. It retries deferred beans by class, then deferred
	 * instances, then providers and pools, and finally calls initialize on InitializingBean
	 * objects.
	 */
	@SuppressWarnings("unchecked")
	protected void onContextLoaded(final InternalContext context) throws Exception {
				
		// Iterates a copy, because registerBean may add new deferred entries; entries added during
		// this loop are not retried in this pass.
		for (final BeanHolder holder: Lists.newArrayList(beansWithMissingBean)) {
			// A class-based bean is retried only if its missing name is now known. For example, A
			// waiting for "b" is built again once "b" is in knownBeans; otherwise an error is
			// recorded.
			if (holder.type != null && holder.bean == null && holder.category == ObjectCategory.BEAN) {
				if (this.knownBeans.containsKey(holder.missingBeanName)) {
					registerBean(context, holder.name, holder.scope, holder.type);
				} else {
					validationErrors.add("No bean with name '" + holder.missingBeanName + "' were found in type '" + holder.type.getName() + "' and category '" + holder.category + "'");					
				}
			}
		}

		// The live list is iterated here; inject does not add entries to it.
		for (final BeanHolder holder: beansWithMissingBean) {
			if (holder.type == null && holder.bean != null && holder.category == ObjectCategory.BEAN) {
				if (this.knownBeans.containsKey(holder.missingBeanName)) {
					inject(context, holder.bean);
				} else {
					validationErrors.add("No bean with name '" + holder.missingBeanName + "' were found in type '" + holder.bean.getClass().getName() + "' and category '" + holder.category + "'");					
				}
			}
		}
				
		for (final BeanHolder holder: beansWithMissingBean) {
			// A provider or pool reuses a held instance after injecting it, or else builds a new
			// one from the held class, and then registers it under its category.
			if (holder.category == ObjectCategory.PROVIDER || holder.category == ObjectCategory.POOL) {
				if (this.knownBeans.containsKey(holder.missingBeanName)) {
					Object instance = null;
					if (holder.bean != null) {
						inject(context, holder.bean);
						instance = holder.bean;
					} else if (holder.type != null) {
						instance = getObjectHolder(holder.type).newInstance(context);
					}
					
					if (instance != null) {
						if (holder.category == ObjectCategory.PROVIDER) {
							this.registerProvider(context, (ObjectProvider<Context<?, ?>, ?>) instance, holder.providedType);
						} else if (holder.category == ObjectCategory.POOL) {
							this.registerPool(context, (PoolableObjectFactory<?>) instance, holder.poolDefinition);
						}
					}					
				} else {
					if (holder.type != null) {
						validationErrors.add("No bean with name '" + holder.missingBeanName + "' were found in type '" + holder.type.getName() + "' and category '" + holder.category + "'");
					}
					if (holder.bean != null) {
						validationErrors.add("No bean with name '" + holder.missingBeanName + "' were found in type '" + holder.bean.getClass().getName() + "' and category '" + holder.category + "'");
					}
				}
			}
		}

				
		// Calling initialization interface
		for (final Object beanObject: this.scanBeans.values()) {
			if (beanObject instanceof InitializingBean) {
				((InitializingBean) beanObject).initialize(context.getContext());
			}
		}

		// Calling initialization interface
		for (final Object beanObject: this.singletonBeans.values()) {
			if (beanObject instanceof InitializingBean) {
				((InitializingBean) beanObject).initialize(context.getContext());
			}
		}

		// Calling initialization interface
		for (final Object beanObject: this.providers.values()) {
			if (beanObject instanceof InitializingBean) {
				((InitializingBean) beanObject).initialize(context.getContext());
			}
		}

		// Calling initialization interface
		for (final PoolableObjectFactory<?> beanObject: this.poolableObjectFactories) {
			if (beanObject instanceof InitializingBean) {
				((InitializingBean) beanObject).initialize(context.getContext());
			}
		}

	}
	
	/**
	 * Callers pass this container to the next introspector so that singleton beans and pools carry
	 * over.
	 */
	protected SingletonsContainer getSingletonsContainer() {
		return singletonsContainer;
	}
	
	
	/**
	 * This class is an object holder that can help to keep in memory bean that were not correctly
	 * instanciated the first time
	 */
	private static class BeanHolder {
		
		/**
		 * Bean name; null for provider and pool entries.
		 */
		private final String name;
		
		/**
		 * Name of the bean whose absence caused the deferral, later looked up in knownBeans.
		 */
		private final String missingBeanName;

		private final BeanScope scope;
		
		/**
		 * Class to build again; for a bean entry exactly one of type and bean is set.
		 */
		private final Class<?> type;
		
		/**
		 * Existing instance to inject again, for entries made from an object.
		 */
		private final Object bean;
		
		private final ObjectCategory category;
		
		/**
		 * Class the provider provides; set only for PROVIDER entries.
		 */
		private final Class<?> providedType;
		
		/**
		 * Resolved pool settings; set only for POOL entries.
		 */
		private final PoolDefinition poolDefinition;
		
		private BeanHolder(final String name, final String missingBeanName, final BeanScope scope, final Object bean) {
			this.name = name;
			this.missingBeanName = missingBeanName;
			this.scope = scope;
			this.bean = bean;
			this.type = null;
			this.category = ObjectCategory.BEAN;
			this.poolDefinition = null;
			this.providedType = null;
		}
		
		private BeanHolder(final String name, final String missingBeanName, final BeanScope scope, final Class<?> type) {
			this.name = name;
			this.missingBeanName = missingBeanName;
			this.scope = scope;
			this.type = type;
			this.bean = null;
			this.category = ObjectCategory.BEAN;
			this.poolDefinition = null;
			this.providedType = null;
		}

		/**
		 * Constructor for a provider
		 * @param missingBeanName
		 * @param providerClass
		 * @param providedType
		 */
		public BeanHolder(final String missingBeanName, final Class<?> providerClass, final Class<?> providedType) {
			this.type = providerClass;
			this.bean = null;
			this.name = null;
			this.scope = null;
			this.missingBeanName = missingBeanName;
			this.category = ObjectCategory.PROVIDER;
			this.poolDefinition = null;
			this.providedType = providedType;
		}
		
		/**
		 * Constructor for a pool
		 * @param missingBeanName
		 * @param poolClass
		 * @param poolDefinition
		 */
		public BeanHolder(final String missingBeanName, final Class<?> poolClass, final PoolDefinition poolDefinition) {
			// The scope is read from the definition, so a null definition fails here with
			// NullPointerException.
			this.type = poolClass;
			this.bean = null;
			this.name = null;
			this.scope = poolDefinition.getScope();
			this.missingBeanName = missingBeanName;
			this.category = ObjectCategory.POOL;
			this.poolDefinition = poolDefinition;
			this.providedType = null;
		}

		/**
		 * The factories reject null arguments before building a holder; the pool and provider ones
		 * leave their last argument unchecked.
		 */
		static final BeanHolder cannotInjectBeanInstance(final String name, final String missingBeanName, final BeanScope scope, final Object bean) {
			checkNotNull(name);
			checkNotNull(missingBeanName);
			checkNotNull(scope);
			checkNotNull(bean);
			return new BeanHolder(name, missingBeanName, scope, bean);
		}

		static final BeanHolder cannotInstanciateBean(final String name, final String missingBeanName, final BeanScope scope, final Class<?> type) {
			checkNotNull(name);
			checkNotNull(missingBeanName);
			checkNotNull(scope);
			checkNotNull(type);
			return new BeanHolder(name, missingBeanName, scope, type);
		}
		
		static final BeanHolder cannotInstanciatePool(final String missingBeanName, final Class<?> type, final PoolDefinition definition) {
			checkNotNull(missingBeanName);
			checkNotNull(type);
			return new BeanHolder(missingBeanName, type, definition);
		}
		
		static final BeanHolder cannotInstanciateProvider(final String missingBeanName, final Class<?> providerClass, final Class<?> providedType) {
			checkNotNull(missingBeanName);
			checkNotNull(providerClass);
			return new BeanHolder(missingBeanName, providerClass, providedType);
		}
		
	}

	/**
	 * Describes the type of object
	 */
	private enum ObjectCategory {
		BEAN,
		PROVIDER,
		POOL
	}

	/**
	 * Returns all validation errors that were found while binding beans
	 * @return
	 */
	protected Collection<String> getValidatiomErros() {
		// Returns an immutable snapshot; errors added later do not appear in it.
		return new ImmutableList.Builder<String>().addAll(this.validationErrors).build();
	}

	
	private PoolDefinition getPoolDefinition(final InternalContext context, final Pool pool, final Class<?> clazz, final Method method, final Field field) {
		String poolName = pool.name();
		int size = pool.size();
		// For example, maxWait 5 with unit SECONDS becomes 5000 ms.
		long maxWait = pool.maxWaitTimeUnit().toMillis(pool.maxWait());
		int minIdle = pool.minIdleCount();
		long keepAliveFreq = pool.keepAliveFrequency();

		if (StringUtils.isEmpty(poolName)) {
			if (StringUtils.isNotEmpty(pool.nameProperty())) {
				final Optional<Object> poolProperty = context.getProperty(pool.nameProperty());
				if (poolProperty.isPresent()) {
					poolName = poolProperty.get().toString();
				} else {
					validationErrors.add("Pool on method '" + getSignature(clazz, field, method) + "' cannot be created because name property '" + pool.nameProperty() + "' does not exist");
				}
			} else {
				validationErrors.add("Pool on method '" + getSignature(clazz, field, method) + "' has no name or nameProperty defined");
			}
		}
		
		// A negative size means unset and triggers the property lookup; a size of 0 skips it and
		// is later rejected by callers.
		if (size < 0) {
			if (StringUtils.isNotEmpty(pool.sizeProperty())) {
				final Optional<Object> sizeProperty = context.getProperty(pool.sizeProperty());
				if (sizeProperty.isPresent()) {
					// The property value must be an Integer, or the cast throws
					// ClassCastException.
					size = (Integer) sizeProperty.get();
				} else {
					validationErrors.add("Pool on method '" + getSignature(clazz, field, method) + "' cannot be created because size property '" + pool.sizeProperty() + "' does not exist");
				}
			} else {
				validationErrors.add("Pool on method '" + getSignature(clazz, field, method) + "' has no size or sizeProperty defined");
			}
		}
		
		// Once named, the property overrides the annotation value; the same holds for the
		// keep-alive frequency below, whose value must be a Long.
		if (StringUtils.isNotEmpty(pool.minIdleCountProperty())) {
			final Optional<Object> minProperty = context.getProperty(pool.minIdleCountProperty());
			if (minProperty.isPresent()) {
				minIdle = (Integer) minProperty.get();
			} else {
				validationErrors.add("Pool on method '" + getSignature(clazz, field, method) + "' cannot be created because min idle property '" + pool.minIdleCountProperty() + "' does not exist");
			}
		}

		if (StringUtils.isNotEmpty(pool.keepAliveFrequencyProperty())) {
			final Optional<Object> freqProperty = context.getProperty(pool.keepAliveFrequencyProperty());
			if (freqProperty.isPresent()) {
				keepAliveFreq = (Long) freqProperty.get();
			} else {
				validationErrors.add("Pool on method '" + getSignature(clazz, field, method) + "' cannot be created because keep alive frequency property '" + pool.keepAliveFrequencyProperty() + "' does not exist");
			}
		}
		return new PoolDefinition(poolName, size, minIdle, keepAliveFreq, maxWait, pool.onExhausted(), pool.scope());
	}
	
	/**
	 * Prefers the field signature over the method signature and gives an empty string when neither
	 * is given.
	 */
	private String getSignature(final Class<?> clazz, final Field field, final Method method) {
		if (field != null) {
			return ReflectionUtils.getFieldSignature(clazz, field);
		}
		if (method != null) {
			return ReflectionUtils.getMethodSignature(clazz, method);
		}
		return "";
	}
	

	/**
	 * Closes every pool not held in the singleton container, so recycled pools and singleton pools
	 * created here stay open; a failing close is logged and the loop goes on.
	 */
	protected void destroy(final InternalContext context) {
		for (final String poolName: this.pools.keySet()) {
			final ObjectPool pool = this.pools.get(poolName);
			if (singletonsContainer == null || !singletonsContainer.getPools().containsKey(poolName)) {
				context.getContext().getLogger(getClass()).info("Closing pool '{}'", poolName);
				try {
					pool.close();
				}
				catch (final Exception e) {
					context.getContext().getLogger(getClass()).error("Cannot close pool '{}'", e, poolName);
				}
				context.getContext().getLogger(getClass()).info("Pool '{}' closed", poolName);				
			}
		}
	}
	
	
	/**
	 * Immutable pool settings after annotation values and properties are resolved.
	 */
	private final static class PoolDefinition {
		
		
		/**
		 * The heartBeatFrequency argument is stored as keepAliveFrequency, which registerPool uses
		 * as the idle-check interval in ms.
		 */
		public PoolDefinition(final String name, final int size, final int minIdleCount, final long heartBeatFrequency, final long maxWait, final PoolExhaustStrategy onExhausted, final BeanScope scope) {
			super();
			this.name = name;
			this.size = size;
			this.minIdleCount = minIdleCount;
			this.keepAliveFrequency = heartBeatFrequency;
			this.maxWait = maxWait;
			this.onExhausted = onExhausted;
			this.scope = scope;
		}
		private final String name;
		private final int size;
		private final int minIdleCount;
		/**
		 * Milliseconds between idle checks; -1 means never.
		 */
		private final long keepAliveFrequency;
		/**
		 * Maximum borrow wait in milliseconds, already converted from the annotation's unit.
		 */
		private final long maxWait;
		private final PoolExhaustStrategy onExhausted;
		private final BeanScope scope;
		
		public String getName() {
			return name;
		}
		public int getSize() {
			return size;
		}
		public int getMinIdleCount() {
			return minIdleCount;
		}
		public long getKeepAliveFrequency() {
			return keepAliveFrequency;
		}
		public long getMaxWait() {
			return maxWait;
		}
		public PoolExhaustStrategy getOnExhausted() {
			return onExhausted;
		}
		public BeanScope getScope() {
			return scope;
		}
	}
	
	
	
}
