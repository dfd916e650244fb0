/*
 * Crawls the configured paths for files with matching extensions and indexes their CSV rows
 * through a CsvVirtualDocument pushed via PushAPI. scan creates the thread pool and walks each
 * start path with process, which recurses into directories and queues each matching file on the
 * pool; scan then waits for every queued file before logging the count and elapsed time.
 * processFile deletes the file's earlier documents, reads headers and rows, optionally groups rows
 * by key columns, and flushes the document. An abort shuts the pool down and sets action to STOP,
 * which the row loops check.
 */
package com.dalvaza.papi.connectors.csv;

import au.com.bytecode.opencsv.CSVReader;

import com.dalvaza.papi.enovia.commons.protocols.URLPathResolver;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.IntrospectableComponent;
import com.dalvaza.mercury.component.SupportedQuery;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.ostools.ACInfo;
import com.dalvaza.ostools.ACList;
import com.dalvaza.ostools.FileACL;
import com.dalvaza.ostools.FileAttributes;
import com.dalvaza.papi.framework.connectors.Connector;
import com.dalvaza.papi.framework.connectors.ConnectorCapabilities;
import com.dalvaza.papi.framework.connectors.ConnectorStatus;
import com.dalvaza.papi.framework.connectors.introspection.SuggestOption;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.SecurityMeta;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;

@CVComponentDescription("CSV")
@CVComponentConfigClass(configClass = CsvConnectorConfig.class, configCheckClass = CsvConnectorConfigCheck.class)
@PropertyLabel("CSV connector")
@IntrospectableComponent(
  introspectorV2Class = CsvConnectorIntrospector.class,
  supportedQueries = @SupportedQuery(queryClass = SuggestOption.class))
@ConnectorCapabilities(canFetch = false)
public class CsvConnector extends Connector {

  private final CsvConnectorConfig config;

  /**
   * Derives lookup structures from the raw config: a column-to-meta name map, the split extension
   * list, and a column-name map where every listed column carries the same include flag.
   */
  public CsvConnector(CsvConnectorConfig config) throws Exception {
    super(config);
    this.config = config;
    this.maxRow = config.maxRow;
    if (config.metaMappings != null) {
      config.metaMapping = new HashMap<String, String>();
      for (MetaMapping met : config.metaMappings) {
        config.metaMapping.put(met.columnName, met.targetName);
      }
    }
    // Splits on single spaces: "csv txt" gives ["csv", "txt"]; two adjacent spaces give an empty
    // entry, which matches every file name in checkExtension.
    config.fileExtensionList = config.fileExtensions.split(" ");
    if (config.columnsConfig != null && config.columnsConfig.columns != null) {
      config.colNameToProcess = new HashMap<String, Boolean>();
      for (String col : config.columnsConfig.columns) {
        config.colNameToProcess.put(col, config.columnsConfig.includeColumns);
      }
    }

  }

  @Override
  public void init() throws Exception {
    super.init();
  }

  /**
   * Returns how many matching files were queued, not how many were indexed, since the parsing runs
   * later on the executor; scan must have created that executor first.
   */
  protected int process(final String scanMode, final PushAPI papi, final File file) {
    int processedFiles = 0;
    // Checked on every call, so an abort stops the directory walk at the next file or folder.
    if (this.getStatus(scanMode) == ConnectorStatus.ABORTING) {
      return 0;
    }
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children == null) {
        getLogger().warn("cannot list directory : " + file.getAbsolutePath());
        return 0;
      }
      for (File child : children) {
        processedFiles += process(scanMode, papi, child);
      }
    } else if (checkExtension(file.getName())) {
      processedFiles++;

      // The file is parsed on a pool thread; errors are only logged, so one bad file does not stop
      // the others.
      executor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            processFile(papi, file);
          } catch (FileNotFoundException e) {
            getLogger().warn("error while processing file : " + file.getAbsolutePath(), e);
          } catch (Exception e) {
            getLogger().warn("error while processing file : " + file.getAbsolutePath(), e);
          }
        }
      });
    }
    return processedFiles;
  }

  protected void processFile(PushAPI papi, File file) throws Exception {
    String filePath = file.getAbsolutePath();
    String fileName = file.getName();
    long last_modified_date = file.lastModified();
    FileAttributes attributes = FileAttributes.getAttributes(file);
    long creation_date = attributes.creation();
    ACList acl = FileACL.getACL(file);

    // Stays empty when the ACL has no owner or the owner cannot be resolved to a name.
    String owner_name = "";
    if (!Strings.isNullOrEmpty(acl.owner)) {
      String nextOwnerName;
      try {
        nextOwnerName = Strings.nullToEmpty(ACInfo.getName(acl.owner));
      } catch (NoSuchElementException nse) {
        nextOwnerName = "";
      }
      owner_name = nextOwnerName;
    }

    long size = attributes.length();
    getLogger().info("deleting previous documents of file " + filePath);
    // Earlier documents are deleted by path prefix before anything is read, with the first
    // character of the absolute path dropped, so "/data/a.csv" becomes "data/a.csv"; this happens
    // even when the file turns out to be empty.
    papi.deleteDocumentsWithPrefix(filePath.substring(1));
    getLogger().info("processing file " + filePath.substring(1));
    CSVReader reader;

    // With no encoding set, FileReader uses the platform default charset; otherwise BOMInputStream
    // strips a leading byte-order mark before decoding.
    if (config.encoding == null)
      reader = new CSVReader(new BufferedReader(new FileReader(file.getAbsolutePath())), config.delimiter, config.quoteChar, config.escapeChar);
    else
      reader = new CSVReader(new BufferedReader(new InputStreamReader(new BOMInputStream(new FileInputStream(file)), config.encoding)),
          config.delimiter, config.quoteChar, config.escapeChar);

    String[] record;
    String[] headers;
    if (config.hasHeaders) {
      if ((headers = reader.readNext()) == null) {
        IOUtils.closeQuietly(reader);
        return;
      }
      // Removes a leading "#" and one whitespace character, so "# id" becomes "id" while "#id"
      // stays unchanged.
      if (headers.length > 0 && headers[0].startsWith("#")) {
        headers[0] = headers[0].replaceAll("^#\\s", "");
      }
      if ((record = reader.readNext()) == null) {
        IOUtils.closeQuietly(reader);
        return;
      }
    } else {
      if ((record = reader.readNext()) == null) {
        IOUtils.closeQuietly(reader);
        return;
      }
      // Without headers, columns are named by position from the first row's length: a three-field
      // row gives "0", "1" and "2".
      headers = new String[record.length];
      for (int i = 0; i < headers.length; i++) {
        headers[i] = Integer.toString(i);
      }
    }
    long docIndice = 0;

    CsvVirtualDocument doc = new CsvVirtualDocument(this, headers, papi, config, last_modified_date, size, creation_date, fileName, owner_name);
    try {
      //if we need to accumulate on columns, we use a map :
      //for each line, we concatenate column values and store the line in the map
      //When finished, we index all lines lists value of the map
      if (config.getAccumulateOnColumn().getColumnNames() != null) {
        Map<String, List<String[]>> sortedFile = new HashMap<String, List<String[]>>();

        //we compute once the list of columns which can make the key
        ArrayList<Integer> colIndexToSort = new ArrayList<Integer>();

        for (int i = 0; i < headers.length; i++) {
          for (String colName : config.getAccumulateOnColumn().getColumnNames()) {
            if (colName.equals(headers[i]))
              colIndexToSort.add(i);
          }
        }

        // Each configured key column is looked up by header name; a missing one is logged and left
        // out of the key.
        for (String colName : config.getAccumulateOnColumn().getColumnNames()) {
          int foundAt;
          for (foundAt = 0; foundAt < headers.length && !headers[foundAt].equals(colName); foundAt++);
          if (headers.length > 0 && foundAt < headers.length)
            colIndexToSort.add(foundAt);
          else
            getLogger().warn("cannot find column " + colName + " in headers to accumulate");
        }

        while (action != STOP) {
          // Rows whose key-column values concatenate to the same string end up in the same group,
          // in file order.
          StringBuilder key = new StringBuilder();
          for (Integer i : colIndexToSort) {
            // A row shorter than a key column index contributes nothing for that column.
            if (i < record.length)
              key.append(record[i]);
          }
          if (!sortedFile.containsKey(key.toString()))
            sortedFile.put(key.toString(), new ArrayList<String[]>());
          sortedFile.get(key.toString()).add(record);

          if ((record = reader.readNext()) == null)
            break;
        }

        // Groups come out in HashMap order, not file order, and docIndice numbers the lines across
        // all groups consecutively.
        for (List<String[]> lines : sortedFile.values()) {
          for (String[] line : lines) {
            doc.addLine(line, docIndice++, filePath);
          }
        }
      } else {
        // With maxRow 2, row 0 is added (docIndice 1); 1 is not 2, so the next row is read and
        // added (docIndice 2), and the loop stops. The STOP check lets an abort end the file
        // early.
        if (maxRow > 0) {
          do {
            doc.addLine(record, docIndice++, filePath);
          } while (!(maxRow > 0 && maxRow == docIndice) && action != STOP && (record = reader.readNext()) != null);
        } else {
          do {
            doc.addLine(record, docIndice++, filePath);
          } while (action != STOP && (record = reader.readNext()) != null);
        }
      }

      // Receives the total number of lines added for this file.
      doc.flushStoredData(docIndice, filePath);
    } finally {
      // Closes the reader on normal end and on exceptions; the early returns above sit before this
      // try block, so they close it themselves.
      reader.close();
    }
  }

  @Override
  public Document fetch(String id) throws Exception {
    return new Document(id, id);
  }

  @Override
  public MetaContainer getDocumentSecurityTokens(String id) {
    MetaContainer result = new MetaContainer();
    // Every id gets the same public token; nothing about the file is read.
    result.addMeta(SecurityMeta.PUBLIC);
    return result;
  }

  protected boolean checkExtension(String name) {
    for (String ext : config.fileExtensionList) {
      if (name.endsWith(ext))
        return true;
    }
    return false;
  }

  @Override
  public void scan(PushAPI papi, String scanMode, Object scanModeConfig) throws Exception {
    // Creates a new pool for each scan, sized by threadsCount; onScanAborted acts only while this
    // field is non-null.
    executor = Executors.newFixedThreadPool(config.threadsCount);
    long scanBegin = System.currentTimeMillis();

    int processedFiles = 0;
    action = RUN;
    try {
      for (String path : config.startPath) {
        try {
          processedFiles += process(scanMode, papi, URLPathResolver.resolvePathRO(path));
        } catch (FileNotFoundException e) {
          getLogger().error("while scanning file or directory : " + path + ": " + e);
        } catch (Exception e) {
          getLogger().error("while scanning file or directory : " + path + ": " + e, e);
        }
      }
    } finally {
      executor.shutdown();
      // Waits with no practical limit for all queued files, so the count logged below comes only
      // after they finish; the field is then cleared so a late abort does nothing.
      executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
      executor = null;
    }
    // Converts the elapsed time to seconds, so 3725 s prints as "1h:02m:05s".
    long s = (System.currentTimeMillis() - scanBegin) / 1000;
    getLogger().info("" + processedFiles + " files scanned in " + String.format("%dh:%02dm:%02ds", s / 3600, (s % 3600) / 60, (s % 60)));

  }

  @Override
  public void onScanAborted(String scanMode) throws Exception {
    if (executor != null) {
      // shutdownNow drops queued files and interrupts running ones; STOP makes the row loops in
      // processFile end after their current row.
      executor.shutdownNow();
      action = STOP;
    }
  }

  ExecutorService executor = null;
  protected long maxRow;

  /**
   * action is written by the thread handling the abort and read by pool threads, which is why it
   * is volatile; scan resets it to RUN.
   */
  public static final int STOP = 0;
  public static final int RUN = 1;
  // initial state is RUN
  protected volatile int action = RUN;
}
