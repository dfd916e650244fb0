/*
 * Settings for the sample CSV connector: the directory scanned for .csv files, whose path text is
 * stripped to form relative paths, and optional column mappings. The default empty mappings array
 * makes every column a meta named by its position.
 */
package com.dalvaza.papi.framework.connectors.event.impl.sample;

import com.dalvaza.papi.framework.connectors.ConnectorConfig;

public class SampleCSVConnectorConfig extends ConnectorConfig {
	
	private String storageDir;
	
	private ColumnMapping[] mappings = new ColumnMapping[0];

	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	public ColumnMapping[] getMappings() {
		return mappings;
	}

	public void setMappings(ColumnMapping[] mappings) {
		this.mappings = mappings;
	}

	/**
	 * Maps a zero-based column position to a meta name; a column past the end of a line is
	 * skipped.
	 */
	public static class ColumnMapping {
		
		private Integer index; //Index of the column
		
		private String metaName; //The name of the column in the Meta Container

		public Integer getIndex() {
			return index;
		}

		public void setIndex(Integer index) {
			this.index = index;
		}

		public String getMetaName() {
			return metaName;
		}

		public void setMetaName(String metaName) {
			this.metaName = metaName;
		}
	}
}
