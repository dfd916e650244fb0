/*
 * One object serves as both an event and its own fluent builder: setters fill the fields,
 * addContext buffers objects per runtime class, and emit encodes them into a single string before
 * handing off to the subclass's persist. emit first decodes any contexts already stored, merges
 * them with the pending ones, serializes each with ContextUtils, marshals the list with JAXB and
 * then gzips or Base64-encodes the result; getSubContexts runs the reverse steps. Subclasses
 * supply getCurrentInstance, so setters return the concrete type, and persist, the storage step.
 */
package com.dalvaza.papi.framework.connectors.event.impl;

import com.dalvaza.papi.framework.connectors.event.Event;
import com.dalvaza.papi.framework.connectors.event.EventBuilder;
import com.dalvaza.papi.util.Base64Utils;
import com.dalvaza.papi.util.ContextUtils;
import com.dalvaza.papi.enovia.commons.utils.GzipUtils;
import com.dalvaza.papi.enovia.commons.utils.JAXBUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class FlatEvent<E extends FlatEvent<E, B>, B extends FlatEvent<E, B>> implements Event, EventBuilder<E, B> {

	private static final long serialVersionUID = 1L;

	/**
	 * Set to construction time in milliseconds unless withCreationTimeStamp overrides it.
	 */
	private Long creationTimeStamp = System.currentTimeMillis();
	private Long modificationTimeStamp;
	private String code;
	private String componentName;
	private String label;
	private String reportingCodePointer;
	private String identifier;
	/**
	 * Encoded form of all emitted contexts; zippedContexts tells getSubContexts whether to gunzip
	 * or Base64-decode it.
	 */
	private String contexts;
	private boolean zippedContexts = false;

	/**
	 * Contexts added since the last emit, keyed by runtime class; getSubContexts does not see them
	 * until emit.
	 */
	private Map<Class<? extends Serializable>, List<Serializable>> newlyAddedContexts = Maps.newHashMap();

	private Logger connectorLogger;

	/**
	 * Counts every addContext call over the object's lifetime; emit does not reset it, so the cap
	 * of 500 covers all emits together.
	 */
	private AtomicInteger numberOfAddedContexts = new AtomicInteger(0);

	protected FlatEvent(Logger connectorLogger) {
		this.connectorLogger = connectorLogger;
	}

	@Override
	public Long getCreationTimeStamp() {
		return creationTimeStamp;
	}

	@Override
	public Long getModificationTimeStamp() {
		return modificationTimeStamp;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getComponentName() {
		return componentName;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getReportingCodePointer() {
		return reportingCodePointer;
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Returns only emitted contexts, rebuilt on every call from the encoded string; null or empty
	 * contexts gives an empty map.
	 */
	@Override
	public Map<Class<? extends Serializable>, Iterable<? extends Serializable>> getSubContexts() {
		if(StringUtils.isEmpty(contexts)) {
			return ImmutableMap.<Class<? extends Serializable>, Iterable<? extends Serializable>> builder().build();
		}
		String serializedData = contexts;
		SerializedContexts serializedContexts = null;
		try {
			if(zippedContexts) {
				serializedData = GzipUtils.unzipString(serializedData);
			} else {
				serializedData = Base64Utils.decodeToBase64(serializedData);
			}
			serializedContexts = JAXBUtils.unmarshal(SerializedContexts.class, serializedData);
		} catch (Exception e) {
			// Failure to decode the whole string is fatal, unlike failures of single entries
			// below.
			throw new IllegalStateException("Framework error, contexts are corrupted", e);
		}
		Map<Class<? extends Serializable>, List<Serializable>> tempResult = Maps.newHashMap();
		for(ContextUtils.SerializedObjectHolder ctx : serializedContexts.contexts) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Serializable> clazz = (Class<? extends Serializable>) Class.forName(ctx.getClassName());
				if(!tempResult.containsKey(clazz)) {
					List<Serializable> values = Lists.newArrayList();
					tempResult.put(clazz, values);
				}
				tempResult.get(clazz).add(ContextUtils.deserialize(ctx));
			} catch (ClassNotFoundException e) {
				if(!tempResult.containsKey(CorruptedContextError.class)) {
					List<Serializable> values = Lists.newArrayList();
					tempResult.put(CorruptedContextError.class, values);
				}
				CorruptedContextError ctxError = new CorruptedContextError();
				ctxError.className = ctx.getClassName();
				ctxError.contextValue = ctx.getSerializedObject();
				tempResult.get(CorruptedContextError.class).add(ctxError);
				connectorLogger.error("Cannot load class '" + ctx.getClassName() + "'", e);
			} catch (Exception e) {
				if(!tempResult.containsKey(CorruptedContextError.class)) {
					List<Serializable> values = Lists.newArrayList();
					tempResult.put(CorruptedContextError.class, values);
				}
				CorruptedContextError ctxError = new CorruptedContextError();
				ctxError.className = ctx.getClassName();
				ctxError.contextValue = ctx.getSerializedObject();
				tempResult.get(CorruptedContextError.class).add(ctxError);
				connectorLogger.error("Cannot deserialize object of type '" + ctx.getClassName() + "'", e);
			}
		}
		ImmutableMap.Builder<Class<? extends Serializable>, Iterable<? extends Serializable>> mapBuilder = ImmutableMap.<Class<? extends Serializable>, Iterable<? extends Serializable>> builder();
		for(Class<? extends Serializable> clazz : tempResult.keySet()) {
			mapBuilder.put(clazz, tempResult.get(clazz));
		}
		return mapBuilder.build();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Serializable> Iterable<T> getSubContexts(Class<T> aClass) {
		Map<Class<? extends Serializable>, Iterable<? extends Serializable>> index = getSubContexts();
		if(!index.containsKey(aClass)) {
			return Collections.emptyList();
		}
		ImmutableList.Builder<T> listBuilder = ImmutableList.builder();
		for(Serializable value : index.get(aClass)) {
			listBuilder.add((T) value);
		}
		return listBuilder.build();
	}

	@Override
	public B withIdentifier(String identifier) {
		this.identifier = identifier;
		return getCurrentInstance();
	}

	@Override
	public B withCreationTimeStamp(Date timeStamp) {
		this.creationTimeStamp = timeStamp.getTime();
		return getCurrentInstance();
	}

	@Override
	public B withCode(String code) {
		this.code = code;
		return getCurrentInstance();
	}

	@Override
	public B withComponentName(String componentName) {
		this.componentName = componentName;
		return getCurrentInstance();
	}

	@Override
	public B withLabel(String label) {
		this.label = label;
		return getCurrentInstance();
	}

	@Override
	public <CTX extends Serializable> B addContext(CTX object) {
		// With 499 contexts added the next call succeeds and brings the count to 500; every call
		// after that throws.
		if(numberOfAddedContexts.get() >= 500) {
			throw new IllegalAccessError("Too many contexts added (" + numberOfAddedContexts + ")");
		}
		// A null object fails here on getClass().
		if(!newlyAddedContexts.containsKey(object.getClass())) {
			List<Serializable> values = Lists.newArrayList();
			newlyAddedContexts.put(object.getClass(), values);
		}
		newlyAddedContexts.get(object.getClass()).add(object);
		numberOfAddedContexts.incrementAndGet();
		return getCurrentInstance();
	}

	@Override
	public <CTX extends Serializable> B addContexts(Iterable<CTX> contexts) {
		// Stops at the first failing object; those added before it stay pending.
		for(CTX object : contexts) {
			addContext(object);
		}
		return getCurrentInstance();
	}

	@Override
	public E emit() {
		SerializedContexts serializedContexts = new SerializedContexts();
		// Previously emitted contexts are decoded and encoded again together with the new ones, so
		// each emit rewrites the whole set; unreadable entries come back as CorruptedContextError
		// objects and are stored under that class.
		Map<Class<? extends Serializable>, Iterable<? extends Serializable>> existingContexts = getSubContexts();
		for(Class<?> clazz : existingContexts.keySet()) {
			for(Serializable serializable : existingContexts.get(clazz)) {
				try {
					serializedContexts.contexts.add(ContextUtils.serialize(serializable));
				} catch (Exception e) {
					connectorLogger.error("Failed to serialize object of type '" + clazz.getName() + "'", e);
					throw new IllegalAccessError("Object of type '" + clazz.getName() + "' is not serializable in java nor with JAXB, see logs for more informations");
				}
			}
		}
		for(Class<?> clazz : newlyAddedContexts.keySet()) {
			for(Serializable serializable : newlyAddedContexts.get(clazz)) {
				try {
					serializedContexts.contexts.add(ContextUtils.serialize(serializable));
				} catch (Exception e) {
					connectorLogger.error("Failed to serialize object of type '" + clazz.getName() + "'", e);
					throw new IllegalAccessError("Object of type '" + clazz.getName() + "' is not serializable in java nor with JAXB, see logs for more informations");
				}
			}
		}
		try {
			contexts = JAXBUtils.marshal(serializedContexts);
			// Marshalled XML longer than 1,000,000 characters is gzipped and the flag set; shorter
			// output is Base64-encoded.
			if(contexts.length() > 1000000) {
				contexts = GzipUtils.zipString(contexts);
				zippedContexts = true;
			} else {
				contexts = Base64Utils.encodeToBase64(contexts);
			}
		} catch(JAXBException e) {
			connectorLogger.error("Cannot serialize backend objects", e);
			throw new IllegalStateException("Cannot serialize backend objects", e);
		} catch (IOException e) {
			connectorLogger.error("Cannot serialize backend objects", e);
			throw new IllegalStateException("Cannot serialize backend objects", e);
		}
		// Element 2 is taken as the caller of emit, element 0 being getStackTrace and element 1
		// emit itself.
		StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
		if(stacktrace.length > 1) {
			reportingCodePointer = stacktrace[2].getClassName() + "#" + stacktrace[2].getMethodName() + ":" + stacktrace[2].getLineNumber();
		}
		// Limit is 10 * 1024 * 1024 = 10,485,760 bytes in the platform charset. When it throws,
		// contexts already holds the new encoding, while the pending contexts are not cleared and
		// persist is not called.
		if(contexts.getBytes().length > 1024 * 1024 * 10) {
			throw new IllegalAccessError("You cannot add so much data in your contexts, maximum size is set to 10MB of storage");
		}
		// Cleared because these objects are now part of contexts; keeping them would store them
		// twice on the next emit.
		newlyAddedContexts.clear();
		persist();
		// Unchecked cast that relies on each subclass using its own type as E.
		return (E) this;
	}

	protected abstract B getCurrentInstance();
	
	protected abstract void persist();
	
	@Override
	public String toString() {
		// Prints the encoded contexts' length rather than their content.
		return "FlatEvent [creationTimeStamp=" + creationTimeStamp + ", modificationTimeStamp=" + modificationTimeStamp + ", code=" + code + ", componentName=" + componentName + ", label=" + label + ", contextsSize="
				+ (contexts == null ? 0 : contexts.length()) + ", reportingCodePointer=" + reportingCodePointer + ", identifier=" + identifier + ", zippedContexts=" + zippedContexts + ", connectorLogger=" + connectorLogger + "]";
	}

	/**
	 * JAXB wrapper for the list of serialized holders, each written as a context element.
	 */
	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class SerializedContexts {

		@XmlElement(name="context")
		private List<ContextUtils.SerializedObjectHolder> contexts = Lists.newArrayList();

	}

	public static class CorruptedContextError implements Serializable {

		private static final long serialVersionUID = 1L;

		private String className;
		private String contextValue;

		public String getClassName() {
			return className;
		}

		public String getContextValue() {
			return contextValue;
		}

	}

}
