/*
 * Merges consecutive lines of one CSV file into pushed documents. The reader calls addLine for
 * each row: while the accumulate columns hold the same value as the stored group, cells pile up in
 * per-column lists, and a row that differs first pushes the stored group through
 * sendCurrentDocument. flushStoredData pushes whatever remains after the last row. Without
 * accumulate columns every line after the first pushes the previous one, so each line becomes its
 * own document. The constructor works out once, per header position, the meta name and whether the
 * column feeds the URI.
 */
package com.dalvaza.papi.connectors.csv;

import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.SecurityMeta;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Represent a composite "document" generated from a CSV file line.
 */
public class CsvVirtualDocument {
	protected final CsvConnector connector;
	protected final String[] columnName;
	/**
	 * True at positions of columns whose values form the document URI; null when no URI columns
	 * are configured.
	 */
	protected final boolean[] uriIndex;
	/**
	 * Meta name for each header position, or null when the column is not indexed.
	 */
	protected final String[] metaName;
	/**
	 * Values gathered per column across the current group; only non-empty cells are stored.
	 */
	protected final List<String>[] columns;
	protected final CsvConnectorConfig config;
	/**
	 * Header positions of the accumulate columns; null when none are configured.
	 */
	protected final int[] indexToAccumulate;
	protected final int colSize;
	/**
	 * Rows stored in the current group; zero means nothing is pending.
	 */
	protected int numberOfLine;

	protected final PushAPI papi;
	protected final long last_modified_date;
	protected final long size;
	protected final long creation_date;
	protected final String fileName;
	protected final String owner_name;

	private static final Logger LOGGER = Logger.getLogger(CsvVirtualDocument.class);
	
	public CsvVirtualDocument(CsvConnector connector, String[] colName, PushAPI papi, CsvConnectorConfig config, long last_modified_date, long size, long creation_date, String fileName, String owner_name) {
		this.connector = connector;
		numberOfLine = 0;
		this.papi = papi;
		this.config = config;
		this.last_modified_date = last_modified_date;
		this.size = size;
		this.creation_date = creation_date;
		this.fileName = fileName;
		this.owner_name = owner_name;

		//Init variable
		this.columnName = colName;
		colSize = colName.length;

		if(config.getAccumulateOnColumn().getColumnNames() != null){
		indexToAccumulate = new int [config.getAccumulateOnColumn().getColumnNames().length];
		}else{
			indexToAccumulate = null;
		}

		int j = 0;

		//init column
		columns = new ArrayList[colSize];
		// Accumulate positions are stored in header order, not in the order of the configured
		// names, and name matching ignores case.
		for(int i = 0; i< colSize; i++){
			columns[i] = new ArrayList<String>();
			//Get index of the accumulartive column
			if(config.getAccumulateOnColumn().getColumnNames() != null){
				for(String colToAccu : config.getAccumulateOnColumn().getColumnNames()){
					if(colToAccu.equalsIgnoreCase(colName[i])){
						indexToAccumulate[j] = i;
						j++;
						break;
					}
				}
			}

		}

		metaName = new String[colSize];
		for (int i = 0; i < colSize; ++i) {

			//Get meta name with mapping
			if (config.columnsConfig != null && config.columnsConfig.columns != null) {
				// The XOR keeps a column when mode and membership agree, include with the column
				// listed or exclude with it unlisted; the two other cases get null and produce no
				// meta.
				if (config.columnsConfig.includeColumns ^ config.colNameToProcess.containsKey(colName[i])) {
					metaName[i] = null;
					continue;
				}
			} else if (config.columnsConfig != null && config.columnsConfig.includeColumns) {
				metaName[i] = null;
				continue;
			}
			StringBuilder buffer = new StringBuilder();
			if (config.metaPrefix != null) {
				buffer.append(config.metaPrefix);
			}
			if (config.metaMappings != null && config.metaMapping.containsKey(colName[i])) {
				buffer.append(config.metaMapping.get(colName[i]));
			} else {
				buffer.append(colName[i]);
			}

			// E.g. prefix "csv_" and column "Unit Price" give "csv_unit_price"; only spaces are
			// replaced.
			if (config.normalizeMeta) {
				metaName[i] = buffer.toString().trim().toLowerCase().replace(' ', '_');
			} else {
				metaName[i] = buffer.toString();
			}
		}

		//Index for uri
		if(this.config.geturiRewriter() == null || this.config.geturiRewriter().getColumnNames() == null || this.config.geturiRewriter().getColumnNames().length == 0){
			uriIndex = null;
		}else{
			uriIndex = new boolean[colSize];

			for(int i = 0 ; i < colSize ; i++){
				uriIndex[i] = false;
				for(String uri : config.geturiRewriter().getColumnNames()){
					if(uri.equalsIgnoreCase(colName[i])){
						uriIndex[i] = true;
						break;
					}
				}
			}
		}

	}

	/**
	 * Builds metas for the stored group and pushes it; every column list is cleared and the line
	 * count reset whether or not the push takes place.
	 */
	protected void sendCurrentDocument(long lineNumber, String uriPrefix) throws Exception{
		MetaContainer metas = new MetaContainer();

		StringBuilder uri = new StringBuilder();

		//Build uri
		if(uriIndex == null){
			uri.append(uriPrefix);
			uri.append(lineNumber);
		}

		if (last_modified_date != 0) {
			metas.addMeta("lastmodifieddate", new Date(last_modified_date).toString());
		}

		if (creation_date != 0) {
			metas.addMeta("creationdate", new Date(creation_date).toString());
		}
		metas.addMeta("file_path", uriPrefix);
		metas.addMeta("file_name", fileName);
		metas.addMeta("displayurl", uriPrefix);
		metas.addMeta("file_size", Long.toString(size));

		int j = fileName.lastIndexOf('.');
		if(j != -1){
			metas.addMeta("file_extension", fileName.substring(j + 1).toLowerCase());
		}

		metas.addMeta("line_number", Long.toString(lineNumber));

		if(!owner_name.equals("")){
			metas.addMeta("owner_name", owner_name);
		}

		if (config.publicSecurity) {
			metas.addMeta(SecurityMeta.PUBLIC);
		}

		// Columns are read in header order, so URI parts follow that order; columns with a null
		// meta name add neither metas nor URI parts but are still cleared.
		for (int i = 0; i < colSize; i++) {
			if(metaName[i] != null){
				boolean firstValue = true;
				for (String value : columns[i]) {
					if (!value.equals("")){
						//Build URI part
						if(uriIndex != null && uriIndex[i]){
							if(firstValue){
								uri.append(config.geturiRewriter().getSeparator());
								uri.append(value);
								firstValue = false;
							}else{
								LOGGER.warn("Custom URI builder, meta '" + metaName[i] + "' multivalued, using only first one ");
							}
						}
						metas.addMeta(metaName[i], value);
					}
				}
			}
			columns[i].clear();
		}

		numberOfLine = 0;

		//Send document
		if (uri.length() == 0) {
			// Custom URI columns all empty on this group: there is no URI to push it under.
			LOGGER.warn("Custom URI builder: no URI value for line " + lineNumber + " of " + uriPrefix + ", document not sent");
			return;
		}
		// The first character is dropped; with URI columns it is the separator put before the
		// first value, e.g. with "/" the values "a" and "b" give "/a/b", pushed as "a/b".
		this.papi.addDocument(new Document(uri.toString().substring(1), "", new PartContainer(), metas));
		// Counted only for documents actually handed to the push API.
		connector.getState().incPushed();
	}

	/**
	 * The lineNumber of the row that ends a group is what sendCurrentDocument records as
	 * line_number and, without URI columns, appends to the URI.
	 */
	public void addLine(String[] line, long lineNumber, String uriPrefix) throws Exception {
		boolean accumulate = false;

		//Test whether the document have to be sent
		if (indexToAccumulate != null && numberOfLine > 0) {
			accumulate = true;
			for(int accumulateIndex : indexToAccumulate){
				String tmp;

				if (columns[accumulateIndex].isEmpty()) {
					tmp = "";
				}else {
					tmp = columns[accumulateIndex].get(0);
				}
				// An empty stored value stands for "", so it matches an empty cell. A line shorter
				// than the accumulate index is treated as having an empty cell.
				String cell = (accumulateIndex < line.length && line[accumulateIndex] != null) ? line[accumulateIndex] : "";
				if (! (tmp.equalsIgnoreCase(cell))) {
					accumulate = false;
				}
			}
		}

		//If it have to be sent but not first line
		if (!accumulate && numberOfLine > 0) {
			sendCurrentDocument(lineNumber, uriPrefix);
		}

		int lineSize = line.length;

		//Accumulate value in column
		for (int i = 0; i < colSize; i++) {
			if (i < lineSize && line[i] != null && line[i].length() != 0) {
				// With distinct on, a repeated value is stored once per group: rows x,1 then x,1
				// then x,2 grouped on the first column leave values 1 and 2 for the second column.
				if (!columns[i].isEmpty() && columns[i].contains(line[i]) && config.getAccumulateOnColumn().isDistinct()){
					continue;
				}
				columns[i].add(line[i]);
			}
		}

		++numberOfLine;
	}

	/**
	 * Push the document as is.
	 * Called once the file has been fully consumed.
	 */
	public void flushStoredData(long lineNumber, String uriPrefix) throws Exception {
		if (numberOfLine > 0) {
			sendCurrentDocument(lineNumber, uriPrefix);
		}

	}
}
