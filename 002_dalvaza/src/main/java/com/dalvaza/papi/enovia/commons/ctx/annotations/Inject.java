/*
 * A runtime field annotation naming a property key or bean name to inject; both default to empty
 * strings and provided defaults to false.
 */
package com.dalvaza.papi.enovia.commons.ctx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Inject {
    String propertyKey() default "";
    String beanName() default "";
    boolean provided() default false;
}
