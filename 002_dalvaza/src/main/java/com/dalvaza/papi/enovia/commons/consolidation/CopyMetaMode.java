/*
 * Selects whether listed meta names are copied exclusively or skipped.
 */
package com.dalvaza.papi.enovia.commons.consolidation;

public enum CopyMetaMode
{
   INCLUDE,
   EXCLUDE
}
