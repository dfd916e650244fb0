package com.dalvaza.enovia.commons.consolidation;

import com.dalvaza.papi.framework.connectors.Connector;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPI;

/**
 * Proxy allowing connectors to call the same methods whatever consolidation helper
 * classes (SDC or consobox) are used underneath.
 */
public abstract class ConsolidationHelperProxy {

	/**
	 * Fully qualified helper class names, kept as strings so that either backend can be used
	 * without being a compile-time dependency.
	 */
	protected static final String SDCHELPER_CLASSNAME = "com.dalvaza.dataintegration.sdc.sources.SDCHelpers";

	protected static final String CONSOBOXHELPER_CLASSNAME = "com.dalvaza.cloudview.consolidationapi.PushAPITransformationHelpers";
	
	/**
	 * Add a directive declaring an arc coming to the document from the given BO type
	 * 
	 * @param doc
	 * @param currentBoType
	 *            - the BO type of the document to aggregate
	 * @param defautLabel
	 **/
	public abstract void addArcFrom(final Document doc, final String currentBoType, final String defautLabel);

	/**
	 * Add a directive declaring an arc coming to the document, using the given aggregation function
	 */
	public abstract void addArcFrom(final Document doc, final String theBoTypesToAggregate, final String theDefautLabel, final String aggregationFct);

	/**
	 * Add a directive declaring an arc starting from the document to the given value
	 * 
	 * @param doc
	 * @param arcValue
	 * @param theDefautLabel
	 */
	public abstract void addArcTo(final Document doc, final String arcValue, final String theDefautLabel);

	/**
	 * Add a directive declaring an arc starting from the document to the given value,
	 * using the given aggregation function
	 * 
	 * @param doc
	 * @param arcValue
	 * @param theDefautLabel
	 * @param theAggregationFct
	 */
	public abstract void addArcTo(final Document doc, final String arcValue, final String theDefautLabel, final String theAggregationFct);
	
	/**
	 * Sets the type that consolidation rules are keyed on; getType reads the same value back.
	 */
	public abstract void setType(final Document doc, final String type);
	
	public abstract String getType(final Document doc);
	
	/**
	 * Reports whether aggregation is enabled for the given type name on the given pusher and
	 * connector.
	 */
	public abstract boolean hasAggregationEnabled(final PushAPI docPusher, final String typeName, final Connector connector);
	
	/**
	 * Tells whether the SDC helpers are underneath rather than consobox, so callers can choose
	 * SDC-specific behaviour.
	 */
	public abstract boolean isSdcInstance();
	
	/**
	 * Returns the rule builder that matches the helper backend underneath.
	 */
	public abstract ConsolidationRules newConsolidationRules(final ConnectorConfig cfg);
}
