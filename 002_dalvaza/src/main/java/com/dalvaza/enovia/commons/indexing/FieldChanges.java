package com.dalvaza.enovia.commons.indexing;

import com.dalvaza.enovia.commons.consolidation.metaexp.AggExp;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes indexing makes to the fields of a type; the aggregation rules are turned into
 * consolidation rules for that type.
 */
public class FieldChanges {

	/**
	 * Public and mutable: callers add their rules to this list directly.
	 */
	public final List<AggExp> aggregationRules = new ArrayList<AggExp>();
}
