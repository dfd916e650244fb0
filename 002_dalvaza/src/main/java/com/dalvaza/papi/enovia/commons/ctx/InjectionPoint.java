/*
 * Describes where a value is injected into a class, either through a field or through a
 * constructor. Each constructor sets exactly one of the two and leaves the other null. toString
 * builds a readable signature through ReflectionUtils, falling back to the class name.
 */
package com.dalvaza.papi.enovia.commons.ctx;

import com.dalvaza.papi.enovia.commons.utils.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class InjectionPoint {

	private final Class<?> injectionClass;
	private final Field injectionField;
	private final Constructor<?> injectionConstructor;

	protected InjectionPoint(Class<?> injectionClass, Field injectionField) {
		this.injectionClass = injectionClass;
		this.injectionField = injectionField;
		this.injectionConstructor = null;
	}

	public InjectionPoint(Class<?> injectionClass, Constructor<?> injectionConstructor) {
		this.injectionClass = injectionClass;
		this.injectionField = null;
		this.injectionConstructor = injectionConstructor;
	}

	public Class<?> getInjectionClass() {
		return this.injectionClass;
	}

	public Field getInjectionField() {
		return this.injectionField;
	}

	public Constructor<?> getInjectionConstructor() {
		return this.injectionConstructor;
	}

	@Override
	public String toString() {
		// The field is checked first; if neither is set, for example when null is passed to the
		// public constructor, only the class name is returned.
		if (this.injectionField != null) {
			return ReflectionUtils.getFieldSignature(this.injectionClass, this.injectionField);
		} else if (this.injectionConstructor != null) {
			return ReflectionUtils.getConstructorSignature(this.injectionClass, this.injectionConstructor);
		}

		return this.injectionClass.getName();
	}
}
