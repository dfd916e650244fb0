/*
 * Answers suggestion queries from a configuration editor for a CSV connector: each query names a
 * config key, and the result lists candidate values sorted ascending. execute routes SuggestOption
 * queries to suggestOption, which picks a helper by key prefix. Column helpers read the header
 * rows of the files under startPath or take the configured column list, then drop values already
 * chosen at other positions of the same list. Meta-name suggestions instead walk the data model
 * class chain tied to the connector's build group. The class keeps no state, so calls can come in
 * any order.
 */
package com.dalvaza.papi.connectors.csv;

import au.com.bytecode.opencsv.CSVReader;

import com.dalvaza.datamodel.v10.DataModel;
import com.dalvaza.datamodel.v10.DataModelClass;
import com.dalvaza.datamodel.v10.DataModelList;
import com.dalvaza.datamodel.v10.DataProperty;
import com.dalvaza.datamodel.v10.Property;
import com.dalvaza.mercury.component.CVComponentIntrospectorV2;
import com.dalvaza.mercury.component.IntrospectionQuery;
import com.dalvaza.mercury.component.config.CVComponentConfig;
import com.dalvaza.mercury.mami.connect.v10.Connector;
import com.dalvaza.mercury.mami.connect.v10.ConnectorList;
import com.dalvaza.mercury.mami.deploy.v10.BuildGroupConfig;
import com.dalvaza.mercury.mami.deploy.v10.BuildGroupConfigList;
import com.dalvaza.papi.framework.connectors.introspection.SuggestOption;
import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.input.BOMInputStream;

/**
 * Introspector for the Csv connector.
 */
public class CsvConnectorIntrospector implements CVComponentIntrospectorV2 {

    /**
     * Only SuggestOption queries are served; any other query type raises IllegalArgumentException,
     * and a config that is not a CsvConnectorConfig fails on the cast.
     */
    @Override
    public Object execute(CVComponentConfig componentConfig, IntrospectionQuery query) throws Exception {
        if (query instanceof SuggestOption) {
            return suggestOption((CsvConnectorConfig) componentConfig, (SuggestOption) query);
        }
        throw new IllegalArgumentException("Unexpected introspection query class " + query.getClass().getName());
    }

    /**
     * The scan mode and its config play no part here; the call falls through to the two-argument
     * form.
     */
    @Override
    public Object execute(
    	      CVComponentConfig componentConfig,
    	      IntrospectionQuery query,
    	      String scanMode,
    	      CVComponentConfig scanModeConfig) throws Exception {
    		return execute(componentConfig, query);
    }
    
    /**
     * Returns null, meaning no suggestion, for a null config, for an unknown key, and for a column
     * key when hasHeaders is false, since names then cannot be read from the files.
     * Column-name-to-process suggestions also need at least one start path to scan.
     */
    private SuggestOption.SuggestResult suggestOption(CsvConnectorConfig config, SuggestOption query) {
        if (config == null) {
            return null;
        }
        // Set to "" so the helpers can call toLowerCase and startsWith without a null check; with
        // "" every candidate matches.
        if (query.getCurrentValue() == null) {
            query.setCurrentValue("");
        }
        if (query.getConfigKey().startsWith("ColumnNameToProcess.Columns.")) {
            if (config.hasHeaders && config.startPath != null && config.startPath.length > 0) {
                return this.suggestColumnsNameToProcess(config, query);
            }
        } else if (query.getConfigKey().startsWith("MetaMappings.")) {
            // Meta mapping keys have the form MetaMappings.<index>.ColumnName or
            // MetaMappings.<index>.MetaName; the meta name branch needs no headers because it
            // reads the data model, not the files.
            if (query.getConfigKey().endsWith("ColumnName")) {
                if (config.hasHeaders) {
                    return this.suggestMetaMappingColumn(config, query);
                }
            } else if (query.getConfigKey().endsWith("MetaName")) {
                return suggestMetaMappingMeta(query.getComponentName(), query.getCurrentValue().toLowerCase());
            }
        } else if (query.getConfigKey().startsWith("URIRewriter.ColumnNames")) {
        	if(config.hasHeaders) {
        		return this.suggestURIColumns(config, query);
        	}
        } else if (query.getConfigKey().startsWith("AccumulateOnColumn")) {
        	if(config.hasHeaders) {
        		return this.suggestGroupByColumns(config, query);
        	}
        }
        return null;
    }

    
    /**
     * Get columns not used in other context
     * @param config Configuration
     * @param query The user request
     * @return set of columns
     */
    private SuggestOption.SuggestResult suggestGroupByColumns(CsvConnectorConfig config, SuggestOption query) {
    	// Offers only columns that will become metas, then removes names already picked at other
    	// positions of the AccumulateOnColumn list.
    	TreeSet<String> availableColumns = this.getIndexedColumns(config, query);

    	if(config.getAccumulateOnColumn().getColumnNames() != null){
    		//Remove the already selected column (except the current one) from available
    		int sep = query.getConfigKey().lastIndexOf('.');
    		// The position is the number after the last dot, so a key ending in .2 gives 2 and
    		// entry 2 keeps its own value among the choices; a non-numeric tail throws
    		// NumberFormatException.
    		int currentSelection = Integer.parseInt(query.getConfigKey().substring(sep + 1));
    		for (int i = 0; i < config.getAccumulateOnColumn().getColumnNames().length; ++i) {
    			if (i != currentSelection) {
    				availableColumns.remove(config.getAccumulateOnColumn().getColumnNames()[i]);
    			}
    		}
    	}
    	
    	return this.buildSuggestResult(availableColumns);
    }

    /**
     * Get columns not used in other context
     * @param config Configuration
     * @param query The user request
     * @return set of columns
     */
    private SuggestOption.SuggestResult suggestURIColumns(CsvConnectorConfig config, SuggestOption query) {
    	// Same filtering as the group-by suggestion, applied to the URI rewriter's column list.
    	TreeSet<String> availableColumns = this.getIndexedColumns(config, query);

    	if(config.geturiRewriter().getColumnNames() != null){
    		//Remove the already selected column (except the current one) from available
    		int sep = query.getConfigKey().lastIndexOf('.');
    		// For URIRewriter.ColumnNames.0 this is 0, so the value at position 0 is not removed
    		// and the user can keep it.
    		int currentSelection = Integer.parseInt(query.getConfigKey().substring(sep + 1));
    		for (int i = 0; i < config.geturiRewriter().getColumnNames().length; ++i) {
    			if (i != currentSelection) {
    				availableColumns.remove(config.geturiRewriter().getColumnNames()[i]);
    			}
    		}
    	}
    	
    	return this.buildSuggestResult(availableColumns);
    }

    /**
     * Follows the connector, then its build group, then that group's data model; a missing
     * connector, build group name or build group gives null. prefix arrives already lowercased
     * from suggestOption, and each candidate is lowercased before the startsWith test.
     */
    private SuggestOption.SuggestResult suggestMetaMappingMeta(String connectorName, String prefix) {
        ConnectorList connectors = CVHelper.getConnectorList();
        Connector connector = connectors.getConnectorByName(connectorName);
        if (connector == null) {
            return null;
        }
        String bg = connector.buildGroup;
        if (bg == null) {
            return null;
        }
        BuildGroupConfigList buildGroups = CVHelper.getBuildGroupConfigList();
        BuildGroupConfig buildGroup = buildGroups.getBuildGroupConfigByBuildGroup(bg);
        if (buildGroup == null) {
            return null;
        }
        DataModelList dataModels = CVHelper.getDataModelList();

        DataModel dataModel = dataModels.getDataModelByName(buildGroup.dataModel);
        // The connector's own default class takes precedence over the data model's default class.
        String dataModelClass = connector.defaultDataModelClass != null ? connector.defaultDataModelClass : dataModel.defaultClass;
        DataModelClass clazz = dataModel.getClass(dataModelClass);

        TreeSet<String> attributes = new TreeSet<String>();
        // Climbs from the class to each parentClass until one has none, so inherited properties
        // are offered too; the TreeSet keeps a single copy of a name seen at several levels.
        while (clazz != null) {
            for (Property property : clazz.getProperty()) {
                if (property.name.toLowerCase().startsWith(prefix)) {
                    attributes.add(property.name);
                }
                if (property instanceof DataProperty) {
                    DataProperty dp = (DataProperty) property;
                    if (dp.additionalMetaNames != null) {
                        // additionalMetaNames is comma-separated; each trimmed entry is offered as
                        // its own meta name, e.g. "title, label" gives title and label.
                        for (String meta : dp.additionalMetaNames.split(",")) {
                            meta = meta.trim();
                            if (meta.toLowerCase().startsWith(prefix)) {
                                attributes.add(meta);
                            }
                        }
                    }
                }
            }
            if (clazz.parentClass != null) {
                clazz = dataModel.getClass(clazz.parentClass);
            } else {
                clazz = null;
            }
        }
        return buildSuggestResult(attributes);
    }

    private SuggestOption.SuggestResult suggestMetaMappingColumn(CsvConnectorConfig config, SuggestOption query) {
        TreeSet<String> availableColumns = getIndexedColumns(config, query);

        // The index sits between the first and second dots: MetaMappings.2.ColumnName gives
        // firstSep 12, secondSep 14 and the substring "2".
        int firstSep = query.getConfigKey().indexOf('.');
        int secondSep = query.getConfigKey().indexOf('.', firstSep + 1);
        int currentSelection = Integer.parseInt(query.getConfigKey().substring(firstSep + 1, secondSep));
        if (config.metaMappings != null) {
            for (int i = 0; i < config.metaMappings.length; ++i) {
                if (i != currentSelection) {
                    // Columns mapped by other entries are removed, leaving the column of the entry
                    // being edited selectable.
                    availableColumns.remove(config.metaMappings[i].columnName);
                }
            }
        }
        return buildSuggestResult(availableColumns);
    }

    /**
     * Returns the columns that end up as metas, limited to those starting with the current value,
     * ignoring case. In include mode the listed columns are the answer and no file is read; in
     * exclude mode every header found under startPath is gathered and the listed columns are
     * dropped. Include mode with no list yields an empty set.
     */
    private TreeSet<String> getIndexedColumns(CsvConnectorConfig config, SuggestOption query) {
        TreeSet<String> result = new TreeSet<String>();
        if (config.columnsConfig.includeColumns) {
        	//In include mode
            if (config.columnsConfig.columns != null) {
                //columns names = indexed names
                String prefixLower = query.getCurrentValue().toLowerCase();
                for (String column : config.columnsConfig.columns) {
                    if (column.toLowerCase().startsWith(prefixLower)) {
                        result.add(column);
                    }
                }
            }
        } else {
        	//Scan all columns and remove indexed
            result = this.exploreAvailableColumns(config, query.getCurrentValue());
            if (config.columnsConfig.columns != null) {
                for (String column : config.columnsConfig.columns) {
                    result.remove(column);
                }
            }
        }
        return result;
    }

    /**
     * Gathers headers from every start path into one sorted set, so a column present in several
     * files appears once.
     */
    final TreeSet<String> exploreAvailableColumns(CsvConnectorConfig config, String prefix) {
        TreeSet<String> result = new TreeSet<String>();
        for (String path : config.startPath) {
            exploreAvailableColumns(config, new File(path), prefix, result);
        }
        return result;
    }

    /**
     * Walks directories recursively; for each regular file only the first row is read, as the
     * header, and other kinds of entries are ignored.
     */
    private void exploreAvailableColumns(CsvConnectorConfig config, File file, String prefix, Set<String> result) {
        if (file.isDirectory()) {
            for (File listFile : file.listFiles()) {
                exploreAvailableColumns(config, listFile, prefix, result);
            }
        } else if (file.isFile()) {

            // An unreadable file contributes no columns: its IOException is swallowed so the scan
            // of the remaining files goes on.
            try {
                // BOMInputStream strips a leading byte order mark so it does not stick to the
                // first header; text is decoded as UTF-8 with the connector's delimiter, quote and
                // escape characters.
                CSVReader csvReader = new CSVReader(new BufferedReader(new InputStreamReader(new BOMInputStream(new FileInputStream(file)), Charsets.UTF_8.name())), config.delimiter, config.quoteChar, config.escapeChar);
                try {
                    String[] headers = csvReader.readNext();
                    if (headers == null) {
                        // Empty file: no header row
                        return;
                    }

                    if (headers.length > 0 && headers[0].startsWith("#")) {
                        // A first header "# id" becomes "id"; the pattern needs one whitespace
                        // after the hash, so "#id" is left unchanged.
                        headers[0] = headers[0].replaceAll("^#\\s", "");
                    }

                    for (String column : headers) {
                        if (column.toLowerCase().startsWith(prefix.toLowerCase())) {
                            result.add(column);
                        }
                    }
                } finally {
                    // Runs on the empty-file return above as well, so the file handle is released
                    // on every path.
                    csvReader.close();
                }
            } catch (IOException ex) {
                // Do nothing
            }
        }
    }

    /**
     * Get columns not used in other context
     * @param config Configuration
     * @param query The user request
     * @return set of columns
     */
    private SuggestOption.SuggestResult suggestColumnsNameToProcess(CsvConnectorConfig config, SuggestOption query) {
        // Candidates come straight from the file headers rather than from getIndexedColumns, since
        // this key edits the very list that getIndexedColumns reads.
        Set<String> pickedColumns = new HashSet<String>();

        String prefix = query.getCurrentValue() == null ? "" : query.getCurrentValue();
        int lastSep = query.getConfigKey().lastIndexOf('.');
        // Stays -1 when the key has no dot; then no position is spared and every listed column is
        // removed.
        int currentColumn = -1;
        if (lastSep != -1) {
            currentColumn = Integer.parseInt(query.getConfigKey().substring(lastSep + 1));
        }
        if (config.columnsConfig.columns != null) {
            for (int i = 0; i < config.columnsConfig.columns.length; ++i) {
                if (i != currentColumn) {
                    pickedColumns.add(config.columnsConfig.columns[i]);
                }
            }
        }

		TreeSet<String> availableColumns = this.exploreAvailableColumns(config, prefix);

        for (String alreadyPicked : pickedColumns) {
            availableColumns.remove(alreadyPicked);
        }
        
        return this.buildSuggestResult(availableColumns);
    }
    
    /**
     * Build a SuggestResult from a set of string results
     * @param suggestions Results
     * @return result
     */
    private SuggestOption.SuggestResult buildSuggestResult(TreeSet<String> suggestions) {
    	SuggestOption.SuggestResult answer = new SuggestOption.SuggestResult();
    	// Produces names in ascending, case-sensitive order; an empty set gives an empty array,
    	// not null.
    	answer.setSuggestedValues(suggestions.toArray(new String[0]));

    	return answer;
    }
}
