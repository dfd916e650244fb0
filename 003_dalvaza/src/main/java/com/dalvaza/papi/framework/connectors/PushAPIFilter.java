package com.dalvaza.papi.framework.connectors;

/**
 * Marker interface; getFilterClasses lists plugin components registered under its name.
 */
public interface PushAPIFilter {

	// Techniquement aucune opération n'est ajoutée.
	public interface Fetch {

	}
}
