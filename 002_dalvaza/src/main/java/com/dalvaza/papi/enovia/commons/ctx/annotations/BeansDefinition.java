/*
 * Holds one required class reference; it declares no retention policy or target.
 */
package com.dalvaza.papi.enovia.commons.ctx.annotations;

public @interface BeansDefinition {
    Class<?> definition();
}
