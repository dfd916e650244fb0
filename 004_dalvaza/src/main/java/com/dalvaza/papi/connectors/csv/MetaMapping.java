/*
 * Pairs a CSV column with the meta name its values are published under. The setters are exposed as
 * ColumnName and MetaName, the names getMethods returns, matching the key suffixes the
 * introspector tests for MetaMappings entries.
 */
package com.dalvaza.papi.connectors.csv;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.WithSuggest;

/**
 * Mapping between a column name and a meta name.
 */
public class MetaMapping {
	protected String columnName;
	protected String targetName;

	@PropertyDescription("Specifies the target meta name")
	@IsMandatory(false)
	@WithSuggest
	public void setMetaName(String metaName) {
		this.targetName = metaName;
	}

	@PropertyDescription("Specifies the column to map. Can be a column index number, starting at column 0. A column name can also be specified if option <b>Treat first row as header</b> if enabled.")
	@IsMandatory(false)
	@WithSuggest
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public static String[] getMethods() {
		return new String[] { "ColumnName", "MetaName" };
	}
}
