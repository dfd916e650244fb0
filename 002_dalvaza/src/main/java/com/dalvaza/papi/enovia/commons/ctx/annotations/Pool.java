package com.dalvaza.papi.enovia.commons.ctx.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Pool is a special kind of bean that can keep the object alive such as DB connections
 * 
 * <div>
 * Each Pool annotation must define the name of the pool or the property where the name is defined.
 * </div>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Pool {
    /**
     * Name of the pool. 
     * @return name of the pool
     */
    String name() default "";
    
    /**
     * Name of the property containing the name of the pool. 
     * @return name of the property
     */
    String nameProperty() default "";
    
    // A negative size or keep-alive frequency is the unset default; the matching property
    // attribute names where the value is read from instead.
    int size() default -1;
    String sizeProperty() default "";
    
    // By default one idle object is kept.
    int minIdleCount() default 1;
    String minIdleCountProperty() default "";
    
    long keepAliveFrequency() default -1;
    String keepAliveFrequencyProperty() default "";
    
    // The default wait before exhaustion handling is one minute.
    int maxWait() default 1;
    TimeUnit maxWaitTimeUnit() default TimeUnit.MINUTES;
    
    // Unless changed, an exhausted pool fails instead of blocking.
    PoolExhaustStrategy onExhausted() default PoolExhaustStrategy.FAIL;
    
    BeanScope scope() default BeanScope.SCAN;
}
