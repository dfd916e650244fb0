/*
 * Annotation linking package prefixes to a context builder class.
 */
package com.dalvaza.papi.enovia.commons.connector.annotations;

public @interface Context
{
   String[] packagePrefixes();

   Class<? extends com.dalvaza.papi.enovia.commons.ctx.Context.Builder<?, ?, ?>> builder();
}
