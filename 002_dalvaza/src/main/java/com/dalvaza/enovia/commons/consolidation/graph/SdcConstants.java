/*
 * Gathers SDC string markers for adding, deleting and clearing aggregation rules, relations and
 * documents, plus payload keys and a next-revision label. The nested interfaces give integer codes
 * for the last-version manager and joiner modes, each using 0 for none and 1 and 2 for the other
 * modes.
 */
package com.dalvaza.enovia.commons.consolidation.graph;

public interface SdcConstants {
	String SDC_NEXT_REVISION_LABEL = "__next_revision";

	String	AGG_RULE_ADDITION				= "SDC:AGG-RULE-ADDITION";
	String	RELATIONS_ADDITION				= "SDC:RELATIONS-ADDITION";
	String	DOCUMENT_ADDITION				= "SDC:DOCUMENT-ADDITION";
	String	AGG_RULE_DELETION				= "SDC:AGG-RULE-DELETION";
	String	RELATIONS_DELETION				= "SDC:RELATIONS-DELETION";
	String	DOCUMENT_DELETION				= "SDC:DOCUMENT-DELETION";
	String	NO_PAYLOAD	= "SDC:NO_PAYLOAD";
	String AGG_RULE_CLEAR         = "SDC:AGG-RULE-CLEAR";
	String CUSTOM_PAYLOAD_METAS  = "SDC:CUSTOM_PAYLOAD_METAS";
	String CUSTOM_PAYLOAD_DIRECTIVES  = "SDC:CUSTOM_PAYLOAD_DIRECTIVES";

	/**
	 * Last version manager values.
	 */
	public interface LastVersionManager {
		int LAST_VERSION_NONE = 0;
		int LAST_VERSION_LINK_REVISIONS = 1;
		int LAST_VERSION_MASTER_OBJECT = 2;
	}

	/**
	 * Last version joiner values.
	 */
	public interface LastVersionJoiner {
		int LAST_VERSION_JOINER_NONE = 0;
		int LAST_VERSION_JOINER_VTN = 1;
		int LAST_VERSION_JOINER_LOGICALID =2;
	}
}
