package com.dalvaza.papi.enovia.commons.ctx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Bean is any object that can be managed by context.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Bean {
    /**
     * @return the name of the bean
     */
    String name();
    /**
     * @return the scope of the bean
     */
    BeanScope scope() default BeanScope.SCAN;
}
