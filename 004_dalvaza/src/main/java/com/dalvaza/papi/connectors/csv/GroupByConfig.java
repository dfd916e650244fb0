/*
 * Holds the accumulate columns on which consecutive lines are merged, and whether a value repeated
 * within a group is kept only once, which is on unless set otherwise.
 */
package com.dalvaza.papi.connectors.csv;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.WithSuggest;

/**
 * Columns on which consecutive lines are grouped into one document.
 */
public class GroupByConfig {
	private String[] columnNames;
	private boolean distinct = true;

	@IsMandatory(false)
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public boolean isDistinct(){
		return distinct;
	}

	@WithSuggest
	@IsMandatory(false)
	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}

	public String[] getColumnNames(){
		return columnNames;
	}
}
