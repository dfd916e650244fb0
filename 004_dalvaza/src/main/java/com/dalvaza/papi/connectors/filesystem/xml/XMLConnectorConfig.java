/*
 * Configuration bean for the XML connector. The constructor applies sample defaults: the parent's,
 * then index names off and only the "xml" extension. Setters receive string or array values from
 * the configuration framework. Boolean setters parse their text and log the outcome. entryPointId
 * names the first processor of the chain, and the connector hands it to ProcessorBuilder. Each
 * processor type has its own array, stored as given and left null when not configured.
 */
package com.dalvaza.papi.connectors.filesystem.xml;

import com.dalvaza.config.bean.BeeKeyValueType;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigSamplify;
import com.dalvaza.papi.connectors.filesystem.FilesystemConnectorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.ChildSplitProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.CustomProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.PAPIDocumentProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.TeeProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XMLAttachProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XMLElementProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XPathProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XPathSplitProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XSLTProcessorConfig;
import com.dalvaza.papi.framework.log.StandardLogger;

import java.util.logging.Level;

public class XMLConnectorConfig extends FilesystemConnectorConfig
    implements CVComponentConfigSamplify {

  public XMLConnectorConfig()
  {
    // Runs after field initialisers, so the defaults below override the parent's and setters
    // applied later override both.
    samplify();
  }

  public void samplify()
  {
    super.samplify();
    // Passed as text, like all values this bean's setters take.
    setIndexNames("false");
    setFileExtensions("xml");
  }

  /*
   * Add file meta parameter
   */
  protected boolean addClassicFileMetas = true;

  public boolean isAddClassicFileMetas() {
    return this.addClassicFileMetas;
  }

  @IsMandatory(false)
  @BeeKeyValueType("boolean")
  @PropertyLabel("Push file metas")
  @PropertyDescription("Push classic last_modified, path, ... file metas")
  public void setAddClassicFileMetas(String c) {
    // Case-insensitive and trimmed, so " TRUE " enables and anything else disables. A null
    // argument throws NullPointerException.
    final boolean enable = c.toLowerCase().trim().equals("true") ? true : false;

    this.addClassicFileMetas = enable;

    // Both branches log, so the chosen setting always appears in the log.
    if (enable) { 
      StandardLogger.getLogger().log(Level.INFO, "XMLConnector: adding standard files meta datas");
    } else {
      StandardLogger.getLogger().log(Level.INFO, "XMLConnector: do not add standardfiles meta datas");
    }
  }
  
  /*
   * normalize meta names 
   */
  protected boolean normalizeMetaNames = false;

  @IsMandatory(false)
  @BeeKeyValueType("boolean")
  @PropertyLabel("Normalize meta names")
  @PropertyDescription("Normalize meta names: lowercase and spaces replaced by '_'")
  public void setNormalizeMetaNames(String c) {
    // Same parsing as setAddClassicFileMetas, but only the enabled case is logged.
    final boolean enable = c.toLowerCase().trim().equals("true") ? true : false;

    this.normalizeMetaNames = enable;

    if (enable) { 
      StandardLogger.getLogger().log(Level.INFO, "XMLConnector: normalizing meta names enabled");
    } 
  }

  /**
   * Off unless setVerbose receives exactly "true".
   */
  protected boolean verbose = false;
  /**
   * Required; the connector constructor looks it up to decide whether documents are split.
   */
  protected String entryPointId;
  /**
   * One array per processor type, kept by reference.
   */
  protected ChildSplitProcessorConfig[] childSplitProcessors;
  protected CustomProcessorConfig[] customProcessors;
  protected PAPIDocumentProcessorConfig[] papiDocumentProcessors;
  protected TeeProcessorConfig[] teeProcessors;
  protected XMLAttachProcessorConfig[] xmlAttachProcessors;
  protected XMLElementProcessorConfig[] xmlElementProcessors;
  protected XPathProcessorConfig[] xPathProcessors;
  protected XPathSplitProcessorConfig[] xPathSplitProcessors;
  protected XSLTProcessorConfig[] xsltProcessors;

  @IsMandatory(false)
  @BeeKeyValueType("boolean")
  @PropertyLabel("Verbose")
  @PropertyDescription("Enable verbosity")
  public void setVerbose(String e) {
    // Unlike the other boolean setters, this one matches exactly, without trimming or case
    // folding, so "True" leaves verbosity off.
    this.verbose = e.equals("true") ? true : false;
    if (this.verbose) {
      StandardLogger.getLogger().log(Level.INFO, "XMLConnector: enabling verbosity");
      // Raises the level of the logger returned by StandardLogger.getLogger() to ALL. Passing
      // false later does not lower it.
      StandardLogger.getLogger().setLevel(Level.ALL);
      StandardLogger.getLogger().log(Level.INFO, "XMLConnector: verbosity enabled....!");
    }
  }

  /**
   * setEntryPointId the id of the entry point operation
   * @param c the id
   */
  @IsMandatory(true)
  @PropertyDescription("Id of the processor at the <b>beginning</b> of the chain of processors.")
  @PropertyLabel("Entry point id")
  public void setEntryPointId(String c) {
    // Stored without checks, so a null or unknown id is only found later when the chain is built.
    this.entryPointId = c;
  }
  public String getEntryPointId() {
    return this.entryPointId;
  }

  /**
   * ChildSplitProcessor
   */
  @IsMandatory(false)
  @PropertyDescription("Splits XML documents in several chunks. Every first level child of the XML document will be extracted. Every chunk is then handled as a separate document by a child processor.")
  @PropertyLabel("Child split processors")
  public void setChildSplitProcessors(ChildSplitProcessorConfig c[]) {
    // Stored as given; a null array means none of this type.
    childSplitProcessors = c;
  }

  /**
   * CustomProcessor
   */
  @IsMandatory(false)
  @PropertyLabel("Custom processors")
  public void setCustomProcessors(CustomProcessorConfig c[]) {
    customProcessors = c;
  }

  /**
   * PAPIDocumentProcessor
   */
  @IsMandatory(false)
  @PropertyDescription("Extracts data from documents that look like:</br>"
      +"&lt;PAPI_document&gt;\n"
      +"  &lt;PAPI_meta name=\"name\"&gt;value&lt;/PAPI_meta&gt;\n"
      +"  &lt;!-- ... --&gt;\n"
      +"&lt;/PAPI_document&gt;")
  @PropertyLabel("PAPI document processors")
  public void setPAPIDocumentProcessors(PAPIDocumentProcessorConfig c[]) {
    papiDocumentProcessors = c;
  }

  /* TeePrcessor */
  @IsMandatory(false)
  @PropertyDescription("Relays processing events to a number of following processors. No data extraction is performed on the XML document.")
  @PropertyLabel("Tee processors")
  public void setTeeProcessors(TeeProcessorConfig[] teeProcessors) {
    // Stored as given; a null array means none of this type.
    this.teeProcessors = teeProcessors;
  }

  /* XMLAttachProcessor */
  @IsMandatory(false)
  @PropertyDescription("Dumps the current XML document and add it as a part or a meta. Can be inserted anywhere in the pipeline. It will relay processing events to the next processor.")
  @PropertyLabel("XML attach processors")
  public void setXMLAttachProcessors(XMLAttachProcessorConfig[] xmlAttachProcessors) {
    this.xmlAttachProcessors = xmlAttachProcessors;
  }

  /* XMLElementProcessor */
  @IsMandatory(false)
  @PropertyDescription("Performs a by-name node (or attribute) selection and push their values as metas. The connector selects nodes/attributes according to an include and an exclude list.")
  @PropertyLabel("XML element processors")
  public void setXMLElementProcessors(XMLElementProcessorConfig[] XMLElementProcessors) {
    this.xmlElementProcessors = XMLElementProcessors;
  }

  /* XPathProcessors */
  @IsMandatory(false)
  @PropertyDescription("Selects the meta according to an XPath expression.")
  @PropertyLabel("XPath processors")
  public void setXPathProcessors(XPathProcessorConfig[] xpathProcessors) {
    this.xPathProcessors = xpathProcessors;
  }


  /* XPathSpliProcessors */
  @IsMandatory(false)
  @PropertyDescription("Splits XML documents into several chunks according to a small subset of an XPath expression. Your XPath expression must only include direct child selection, for example, <code>/a/b/c</code> selects the <code>c</code> node in an<tt>&lt;a&gt;&lt;b&gt;&lt;c&gt;&lt;/c&gt;&lt;/b&gt;&lt;/a&gt;</tt>.")
  @PropertyLabel("XPATH split processors")
  public void setXPathSplitProcessors(XPathSplitProcessorConfig[] xPathSplitProcessors) {
    // Per the description, only direct child steps such as /a/b/c are accepted.
    this.xPathSplitProcessors = xPathSplitProcessors;
  }

  /*
   * XSLTProcessors
   */
  @IsMandatory(false)
  @PropertyDescription("Performs XSL transformations on XML documents and passes the result to its following processors.")
  @PropertyLabel("XSLT processors")
  public void setXSLTProcessors(XSLTProcessorConfig[] xsltProcessors) {
    this.xsltProcessors = xsltProcessors;
  }

}
