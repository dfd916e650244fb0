/*
 * Names the columns whose values build a document URI and the separator placed before each value,
 * "/" unless set otherwise.
 */
package com.dalvaza.papi.connectors.csv;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.WithSuggest;

/**
 * Config for URI rewriting
 */
public class URIRewriterConfig {
	private String separator = "/";
	private String[] metas;

	@WithSuggest
	@IsMandatory(false)
	public void setColumnNames(String[] metas) {
		this.metas = metas;
	}

	public String[] getColumnNames(){
		return this.metas;
	}

	@IsMandatory(false)
	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getSeparator(){
		return this.separator;
	}
}
