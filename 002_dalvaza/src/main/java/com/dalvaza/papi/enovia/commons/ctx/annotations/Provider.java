package com.dalvaza.papi.enovia.commons.ctx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Provider is any object that provides other objects.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Provider {
    /**
     * @return the class of the object provided
     */
    Class<?> providedClass();
}
