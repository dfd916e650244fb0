/*
 * Builds a chain of PushAPI filter components on top of a base PushAPI and exposes the head of
 * that chain as its parent. Each added PushAPI is appended to the filters list and becomes the new
 * parent, so calls passed through PipedPushAPI reach the most recently added one. Filters come
 * from the plugin manager by class name, and each is built with the current head and its config.
 * The filters list, base first, also drives abort, release and close, which reach every member
 * implementing Abortable or Closeable.
 */
package com.dalvaza.papi.framework.connectors;

import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.config.CVComponentConfig;
import com.dalvaza.mercury.component.config.CVComponentLoggerHolder;
import com.dalvaza.mercury.plugin.CVComponentBuilder;
import com.dalvaza.mercury.plugin.CVPluginDescriptor;
import com.dalvaza.mercury.plugin.CVPluginManager;
import com.dalvaza.papi.framework.log.StandardLogger;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.pipe.PipedPushAPI;

import exa.bee.KeyValue;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;

public class PushAPIFilters extends PipedPushAPI implements Closeable, Abortable
{
	public static class InitializationException extends Exception
	{
		private static final long serialVersionUID = 1L;
		public InitializationException(String message) { super(message); }

		public InitializationException(String message,Throwable e) { super(message,e); }

		public InitializationException(Throwable e) { super(e); }
	}

	protected final List<PushAPI> filters;
	protected static final Logger log=Logger.getLogger("papi.filters");


	/**
	 * Returns the current head, which is the last PushAPI added and not necessarily the base
	 * passed to the constructor.
	 */
	public PushAPI getPushAPI() { return getParent(); }

	/**
	 * The base PushAPI becomes the first filters entry and the initial head.
	 */
	public PushAPIFilters(PushAPI parent) {
		super(parent);
		this.filters=new ArrayList<PushAPI>();
		addPushAPI(parent);
	}

	public PushAPIFilters(PushAPI parent,PushAPIFilterConfig confs[]) throws InitializationException {
		this(parent,confs,null);
	}

	public PushAPIFilters(PushAPI parent,PushAPIFilterConfig confs[],Class<?> requiredInterface) throws InitializationException {
		this(parent,confs,requiredInterface,null);
	}
	/**
	 * A null config array leaves just the base in the chain.
	 */
	public PushAPIFilters(PushAPI parent,PushAPIFilterConfig confs[],Class<?> requiredInterface, ClassLoader parentClassLoader) throws InitializationException {
		this(parent);
		if(confs!=null) {
			addPushAPIFiltersFromConfig(confs, requiredInterface, parentClassLoader);
		}
	}
	public void addPushAPIFiltersFromConfig(PushAPIFilterConfig confs[],Class<?> requiredInterface) throws InitializationException {
		addPushAPIFiltersFromConfig(confs, requiredInterface, null);
	}

	/**
	 * Configs are walked from last to first and each new filter is built over the current head, so
	 * confs[0] ends up as the head: with confs {A, B} over base P, B is built over P, then A over
	 * B. Disabled configs, and components whose class does not implement requiredInterface, are
	 * skipped. On any failure, every member built so far, base included, is released before the
	 * exception is rethrown wrapped.
	 */
	public void addPushAPIFiltersFromConfig(PushAPIFilterConfig confs[],Class<?> requiredInterface, ClassLoader parentClassLoader) throws InitializationException {
		CVPluginManager manager=CVPluginManager.getCurrentInstance();
		if(confs==null) return;
		for(int i=confs.length-1;i>=0;i--) {
			PushAPIFilterConfig c = confs[i];
			if(c.getEnabled()) {
				String className=c.getComponentClassName();
				try {
					CVPluginDescriptor.Plugin.Component dcomponent = manager.getComponent(className);
					CVComponentBuilder builder = dcomponent.getBuilder(parentClassLoader);
					if((requiredInterface!=null)&&(!requiredInterface.isAssignableFrom(builder.getComponentClass()))) {
						StandardLogger.getLogger().log(Level.FINE,"Not using "+className+"() because not instance of "+requiredInterface.getName());
					} else {
						System.out.println("Build component class "+c);
						CVComponent component = builder.buildComponent(new Object[]{ this.getParent(), c });
						PushAPI newpapi = PushAPI.class.cast(component);
						// Components that hold a logger get one named after their simple class
						// name.
						if(newpapi instanceof CVComponentLoggerHolder) {
							CVComponentLoggerHolder holder = CVComponentLoggerHolder.class.cast(newpapi);
							String name = holder.getClass().getSimpleName();
							holder.setLogger(StandardLogger.getCustomLogger(name));
						}
						addPushAPI(newpapi);
						StandardLogger.getLogger().log(Level.INFO,"Using "+className+"("+newpapi.getClass().getName()+")");
					}
				} catch(Exception e) {
					this.release();
					throw new InitializationException("unable to instantiate "+className, e);
				}
			}
		}
	}

	public void addPushAPI(PushAPI child) {
		filters.add(child);
		// Moving parent to the newest member is what makes the chain grow outward.
		parent=child;
	}

	/**
	 * Returns one default config per class name, in input order; a component whose default config
	 * is not a PushAPIFilterConfig fails the cast and is reported as an InitializationException.
	 */
	public static PushAPIFilterConfig[] getDefaultConfigs(String classNames[]) throws InitializationException
	{
		CVPluginManager manager=CVPluginManager.getCurrentInstance();
		PushAPIFilterConfig confs[] = new PushAPIFilterConfig[classNames.length];
		int i=0;
		for(String className : classNames) {
			try {
				CVPluginDescriptor.Plugin.Component dcomponent = manager.getComponent(className);
				CVComponentBuilder builder = dcomponent.getBuilder();
				CVComponentConfig conf = builder.getDefaultConfig();
				confs[i++] = PushAPIFilterConfig.class.cast(conf);
			} catch(Exception e) {
				throw new InitializationException("unable to instantiate "+className, e);
			}
		}
		return confs;
	}

	@Deprecated
	public static KeyValue[] getDefaultConfigsKV(String classNames[]) throws InitializationException
	{
		CVPluginManager manager=CVPluginManager.getCurrentInstance();
		KeyValue confs[] = new KeyValue[classNames.length];
		int i=0;
		for(String className : classNames) {
			try {
				CVPluginDescriptor.Plugin.Component dcomponent = manager.getComponent(className);
				CVComponentBuilder builder = dcomponent.getBuilder();
				KeyValue conf = builder.getDefaultConfigKV();
				confs[i++] = conf;
			} catch(Exception e) {
				throw new InitializationException("unable to instantiate "+className, e);
			}
		}
		return confs;
	}

	/**
	 * Lists the fully qualified names of all components registered under the PushAPIFilter
	 * interface name.
	 */
	public static String[] getFilterClasses() throws InitializationException {
		CVPluginManager manager=CVPluginManager.getCurrentInstance();
		Class<PushAPIFilter> searchClass = PushAPIFilter.class;
		try {
			List<CVPluginDescriptor.Plugin.Component> components = manager.getAllComponents(searchClass.getName());
			String[] classNames = new String[components.size()];
			for(int i=0; i<components.size(); ++i) {
				CVPluginDescriptor.Plugin.Component component = components.get(i);
				classNames[i] = component.getFullyQualifiedName();
			}
			return classNames;
		} catch(Exception e) {
			throw new InitializationException("unable to fetch components", e);
		}
	}

	@Deprecated
	public static KeyValue[] getDefaultConfigsKV() throws InitializationException
	{
		// Default key-value configs for every registered filter class.
		return getDefaultConfigsKV(getFilterClasses());
	}

	@Override
	public void abort() {
		// An IOException from one filter is ignored, so the remaining filters are still aborted.
		for(PushAPI f : filters) {
			if(f instanceof Abortable) {
				try { Abortable.class.cast(f).abort(); } catch(IOException e) {}
			}
		}
	}

	/**
	 * Closes each Closeable member, base included, ignoring IOExceptions, then empties the list so
	 * later abort or release calls reach nothing.
	 */
	public void release() {
		for(PushAPI f: filters) {
			if(f instanceof Closeable) {
				try { Closeable.class.cast(f).close(); } catch(IOException e) {}
			}
		}
		filters.clear();
	}

	@Override
	public void close() throws IOException {
		release();
	}
}
