/*
 * Declares two SDC-prefixed string keys naming document deletion and its deletion root path.
 */
package com.dalvaza.enovia.commons.consolidation.graph;

public interface ConsoBoxConstants {
	String DOCUMENT_DELETE = "SDC:DOCUMENT-DELETE";
	String DOCUMENT_DELETE_ROOT_PATH = "SDC:DOCUMENT-DELETE-ROOT-PATH";

}
