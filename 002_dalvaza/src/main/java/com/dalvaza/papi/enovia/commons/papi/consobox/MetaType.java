/*
 * Declares the three constants meta, directive and part, with no fields or methods.
 */
package com.dalvaza.papi.enovia.commons.papi.consobox;

public enum MetaType {
	meta, directive, part;
}
