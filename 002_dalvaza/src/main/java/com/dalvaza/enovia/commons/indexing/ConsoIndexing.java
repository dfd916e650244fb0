package com.dalvaza.enovia.commons.indexing;

/**
 * An indexed type as consolidation sees it: its type name and, when it has one, its data model
 * class.
 */
public interface ConsoIndexing {

	String getType();

	/**
	 * Only meaningful for a type that has a data model class.
	 */
	String getDataModelClass();
}
