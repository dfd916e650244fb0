/*
 * Holds the CSV connector settings as annotated setters that the configuration framework displays
 * and fills in, with defaults in the field initializers. Several setters parse strings into chars
 * or numbers. The CsvConnector constructor later fills fileExtensionList, metaMapping and
 * colNameToProcess from the raw settings. samplify fills in a sample start path and escape
 * character.
 */
package com.dalvaza.papi.connectors.csv;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.Path;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigSamplify;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;
import com.google.common.base.Charsets;

import java.util.Map;

public class CsvConnectorConfig extends ConnectorConfig implements CVComponentConfigSamplify {

  /**
   * Paths that scan resolves and walks, with one process call each.
   */
  protected String[] startPath;
  /**
   * A default instance exists, so the CsvConnector constructor's null check matters only when
   * setColumnNameToProcess receives null.
   */
  protected ColumnsConfig columnsConfig = new ColumnsConfig();

  protected MetaMapping[] metaMappings;

  public static String[] getMethods() {
    return new String[] {
        "Encoding", "Delimiter", "EscapeChar", "QuoteChar", "MaxRow",
        "MetaPrefix", "HasHeaders", "FileExtensions", "NormalizeMeta", "PublicSecurity", "ThreadsCount", "StartPath", "URIRewriter",
        "ColumnNameToProcess", "MetaMappings", "AccumulateOnColumn"};
  }

  protected char delimiter = ',';
  /**
   * Defaults to '\0', meaning no escaping, until a setter or samplify sets it.
   */
  protected char escapeChar;
  protected char quoteChar = '"';
  protected String metaPrefix;

  protected boolean normalizeMeta = true;
  protected boolean hasHeaders = true;
  protected boolean publicSecurity = true;
  /**
   * Maps column names to meta names; CsvConnector builds it from metaMappings, and it stays null
   * when no mappings are set.
   */
  protected Map<String, String> metaMapping;
  /**
   * Maps column names to the include flag of columnsConfig; CsvConnector builds it, and it stays
   * null when no columns are listed.
   */
  protected Map<String, Boolean> colNameToProcess;
  /**
   * Zero or less means no row limit in CsvConnector.processFile.
   */
  protected long maxRow = 0;
  /**
   * Null makes CsvConnector read with FileReader and the platform charset, with no BOM handling.
   */
  protected String encoding = Charsets.UTF_8.name();
  protected String fileExtensions = "csv";
  /**
   * Derived from fileExtensions in the CsvConnector constructor by splitting on spaces.
   */
  protected String[] fileExtensionList;
  /**
   * Size of the fixed thread pool, that is, how many files are parsed at once.
   */
  protected int threadsCount = 3;
  /**
   * Sample values: one resource path and a backslash as the escape character.
   */
  public void samplify() {
    this.startPath = new String[1];
    this.startPath[0] = "resource:///path/to/file.csv";
    this.escapeChar = '\\';
  }

  @IsMandatory(true)
  @Path
  @PropertyLabel("Filesystem paths")
  @PropertyDescription("Specifies the absolute filesystem path(s) to crawl. Paths can be prefixed by:<ul>" +
      "<li><i>data://</i> - relative to the <code>DATADIR</code></li>" +
      "<li><i>resource://</i> - relative to the <code>NGRESOURCEPATH</code> (see definition on <code>DATADIR/bin/ngstart.env</code>)</li>" +
      "<li><i>kit://</i> - relative to the <code>ROOTDIR</code></li>" +
      "<li><i>file://</i> - absolute path, for example <code>file:///tmp/csv-data/</code></ul></br>")
  public void setStartPath(String[] startPath) {
    this.startPath = startPath;
  }

  public String[] getStartPath() {
    return startPath;
  }

  @IsMandatory(false)
  @PropertyLabel("File extensions")
  @PropertyDescription("Specifies the file extension(s) to process, by default, <b>csv</b>.<br/>Separate extensions with spaces.")
  public void setFileExtensions(String fileExtensions) {
    this.fileExtensions=fileExtensions;
  }

  public String getFileExtensions() {
    return fileExtensions;
  }

  @IsMandatory(false)
  @PropertyLabel("Columns selection")
  @PropertyDescription("By default, the connector crawls all CSV file columns unless you set a filter.<br/>" +
      "You can set a filter to exclude or include the columns specified, for example, column D.<br/>" +
      "If the <b>Treat first row as header</b> option is selected, you can click in the <b>Columns</b> field to get column name suggestions.")
  public void setColumnNameToProcess(ColumnsConfig columnsConfig) {
    this.columnsConfig = columnsConfig;
  }

  @IsMandatory(false)
  @PropertyLabel("Custom column names")
  @PropertyDescription("To rename a column name to a meta name that will be used in the CloudView index. This is particularly useful for CSV files that do not contain a header which generate column names 0, 1, 2, ...")
  public void setMetaMappings(MetaMapping[] metaMappings) {
    this.metaMappings = metaMappings;
  }

  @IsMandatory(false)
  @PropertyLabel("Custom URI")
  @PropertyDescription("Specifies the separator and the list of columns to concatenate and build the URI. " +
      "Beware in case of multivalued metas, only first value will be used. If empty, the URI will be generated automatically.")
  public void setURIRewriter(URIRewriterConfig URIRewriter) { this.URIRewriter = URIRewriter; }
  public URIRewriterConfig geturiRewriter() { return URIRewriter; }
  /**
   * Defaults to a fresh URIRewriterConfig, so geturiRewriter returns null only after a caller sets
   * null.
   */
  private URIRewriterConfig URIRewriter = new URIRewriterConfig();

  @IsMandatory(false)
  @PropertyLabel("Group by")
  @PropertyDescription("Specifies the list of columns to accumulate on. " +
      "The Distinct option ensures that if column values are identical, the value will appear only once.")
  public void setAccumulateOnColumn(GroupByConfig accumulateOnColumn) { this.accumulateOnColumn = accumulateOnColumn; }
  public GroupByConfig getAccumulateOnColumn() { return accumulateOnColumn; }
  /**
   * Defaults to a fresh GroupByConfig, which processFile relies on when it calls getColumnNames
   * with no null check.
   */
  private GroupByConfig accumulateOnColumn = new GroupByConfig();

  @IsMandatory(false)
  @PropertyLabel("Column delimiter")
  @PropertyDescription("Specifies the column delimiter")
  public void setDelimiter(String value) {
    // The two-character text "\t" selects a tab; otherwise only the first character counts, so
    // ";;" gives ';'. Null keeps the current delimiter, and an empty string throws
    // StringIndexOutOfBoundsException.
    if ("\\t".equals(value)) {
      delimiter = '\t';
    } else if (value != null) {
      delimiter = value.charAt(0);
    }
  }

  public String getDelimiter() {
    // A tab comes back as the tab character itself, which setDelimiter also accepts because it
    // takes the first character.
    return "" + delimiter;
  }

  @IsMandatory(false)
  @PropertyLabel("Escaping character")
  @PropertyDescription("Specifies the character to use to escape special characters. It can be used before the quoting character, the column delimiter and the escaping character itself. Use <code>\\0</code> if you don\u2019t want to escape characters.")
  public void setEscapeChar(String value) {
    // Null (what the getter reports for no escaping), empty or "\0" turns escaping off.
    if ("\\0".equals(value) || value == null || value.equals("")) {
      escapeChar = '\0';
    } else {
      escapeChar = value.charAt(0);
    }
  }

  public String getEscapeChar() {
    // The disabled escape is reported as null, which the setter takes back as disabled.
    if (escapeChar == '\0')
      return null;
    else
      return "" + escapeChar;
  }

  @IsMandatory(false)
  @PropertyLabel("Quoting character")
  @PropertyDescription("Specifies the characters used to begin and end a string. Use <code>\\0</code> if you don't want to index quoting characters.")
  public void setQuoteChar(String value) {
    // "\0" turns quoting off; null keeps the current quote, and an empty string throws
    // StringIndexOutOfBoundsException.
    if ("\\0".equals(value)) {
      quoteChar = '\0';
    } else if (value != null) {
      quoteChar = value.charAt(0);
    }
  }

  public String getQuoteChar() {
    // A disabled quote comes back as a one-character string holding '\0', not as the text "\0".
    return "" + quoteChar;
  }

  @IsMandatory(false)
  @PropertyLabel("Encoding")
  @PropertyDescription("Specifies the encoding to use, by default, <code>utf-8</code>")
  public void setEncoding(String value) {
    encoding = value;
  }

  public String getEncoding() {
    return encoding;
  }

  @IsMandatory(false)
  @PropertyLabel("Max. row")
  @PropertyDescription("Specifies the maximum number of rows to crawl")
  public void setMaxRow(String value) {
    // Null or empty keeps the current limit; non-numeric text throws NumberFormatException.
    if (value != null && value.length() > 0) {
      maxRow = Long.parseLong(value);
    }
  }

  @IsMandatory(false)
  @PropertyLabel("Prefix")
  @PropertyDescription("Specifies the prefix to prepend to each meta")
  public void setMetaPrefix(String value) {
    metaPrefix = value;
  }

  @IsMandatory(false)
  @PropertyLabel("Treat first row as header")
  @PropertyDescription("Treats the columns of the first row of your CSV files as column headers. These column headers will be used as meta names." +
      "<br/>If you do not have headers in your CSV files deselect this option. The column names will then be imported as 0, 1, 2, 3. " +
      "You can customize these names in <b>Custom column names</b>.")
  public void setHasHeaders(boolean value) {
    hasHeaders = value;
  }

  public boolean isHasHeaders() {
    return hasHeaders;
  }

  @IsMandatory(false)
  @PropertyLabel("Meta normalization")
  @PropertyDescription("Normalizes meta names by converting names to lowercase and spaces to underscores.")
  public void setNormalizeMeta(boolean value) {
    normalizeMeta = value;
  }

  public boolean isNormalizeMeta() {
    return normalizeMeta;
  }

  @IsMandatory(false)
  @PropertyLabel("Public security")
  @PropertyDescription("Pushes to <code>Everybody</code> security token with the document")
  public void setPublicSecurity(boolean value) {
    publicSecurity = value;
  }

  public boolean isPublicSecurity() {
    return publicSecurity;
  }

  @IsMandatory(false)
  @PropertyDescription("Specifies the number of files processed simultaneously")
  public void setThreadsCount(int threadsCount) {
    this.threadsCount = threadsCount;
  }

  public int getThreadsCount() {
    return threadsCount;
  }

}
