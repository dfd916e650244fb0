/*
 * A runtime annotation for a field or method that supplies a config value under key;
 * PropertiesIntrospector decrypts non-empty encrypted string values when they are registered.
 */
package com.dalvaza.papi.enovia.commons.ctx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Property {
    String key();
    boolean required() default false;
    boolean encrypted() default false;
}
