/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package com.dalvaza.mercury.component;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntrospectableComponent {
    Class<?> introspectorClass() default Object.class;
    Class<?> introspectorV2Class() default Object.class;
    String defaultQueryClass() default "";
    SupportedQuery[] supportedQueries() default {};
}
