package com.dalvaza.enovia.commons.consolidation.graph;

/**
 * Supplies the URI, type and relation endpoint lookups used when rules are generated, keyed by
 * object type label or relationship name, plus generic types and flags.
 * withTypeHierarchySupportedBySDC returns an ObjectGraphConfig for the given hierarchy flag.
 */
public interface ObjectGraphConfig {

	String getBOURI(final String objTypeLabel);

	String getRELURI(final String relName);

	String getBOType(final String objTypeLabel);

	String getRELType(final String relName);

	String getToType(final String relName);

	String getFromType(final String relName);

	String getGenericFromType();

	String getGenericToType();

	String getSelectableForDocumentURI();

	ObjectGraphConfig withTypeHierarchySupportedBySDC(boolean value);

	boolean isTypeHierarchySupportedBySDC();

	String consolidatedAttributePrefix();

	boolean isGenericArcBuild();

	String getBusinessObjectGenericType();

	String getRelationshipGenericType();

}
