/*
 * Classifies classes and objects as framework system types. The class set covers Context,
 * AbortChecker, CheckPointHelper, SystemProvider, InternalContext, ResourceExecutor,
 * Context.Builder and ProductVersion. The instance check uses its own list, which includes
 * LoggerWrapper and leaves out CheckPointHelper.
 */
package com.dalvaza.papi.enovia.commons.ctx;

import com.dalvaza.papi.enovia.commons.ctx.api.AbortChecker;
import com.dalvaza.papi.enovia.commons.ctx.api.CheckPointHelper;
import com.dalvaza.papi.enovia.commons.ctx.api.ProductVersion;
import com.dalvaza.papi.enovia.commons.ctx.api.ResourceExecutor;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.ReflectionUtils;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;

public class ContextConstants {

	public static final Collection<Class<?>> SYSTEM_OBJECT_CLASSES = ImmutableSet.<Class<?>> builder()
			.add(Context.class).add(AbortChecker.class).add(CheckPointHelper.class).add(SystemProvider.class)
			.add(InternalContext.class).add(ResourceExecutor.class).add(Context.Builder.class)
			.add(ProductVersion.class).build();

	public static boolean isSystemObjectClass(Class<?> clazz) {
		// Exact membership is checked first; otherwise the method tries each listed class with
		// ReflectionUtils.isAssignable(clazz, cl), and it returns false only after every entry
		// fails.
		if (SYSTEM_OBJECT_CLASSES.contains(clazz)) {
			return true;
		} else {
			for (Class<?> cl : SYSTEM_OBJECT_CLASSES) {
				if (ReflectionUtils.isAssignable(clazz, cl)) {
					return true;
				}
			}
			return false;
		}
	}

	public static boolean isSystemObjectInstance(Object object) {
		// Uses instanceof, so subclasses and implementations of each listed type match, and a null
		// object falls through to false.
		if (object instanceof Context) {
			return true;
		} else if (object instanceof LoggerWrapper) {
			return true;
		} else if (object instanceof AbortChecker) {
			return true;
		} else if (object instanceof ProductVersion) {
			return true;
		} else if (object instanceof SystemProvider) {
			return true;
		} else if (object instanceof ResourceExecutor) {
			return true;
		} else if (object instanceof InternalContext) {
			return true;
		} else if (object instanceof Context.Builder<?, ?, ?>) {
			return true;
		} else {
			return false;
		}
	}
}
