/*
 * Holds the flat settings of the simple XML connector on top of the filesystem connector settings,
 * and SimpleXMLConnector.translateConfiguration reads its fields to build the full processor
 * graph. Most options arrive as strings, and each setter parses them to booleans with its own rule
 * for what counts as true. The constructor and samplify both default index names to false and file
 * extensions to xml. callAfterFill checks that a stylesheet exists whenever any extraction is
 * placed after XSLT.
 */
package com.dalvaza.papi.connectors.filesystem.xml;

import com.dalvaza.config.bean.BeeKeyValueType;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigSamplify;
import com.dalvaza.papi.connectors.filesystem.FilesystemConnectorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XMLElementMap;
import com.dalvaza.papi.connectors.filesystem.xml.config.XPathMap;
import com.dalvaza.papi.framework.log.StandardLogger;

import java.util.logging.Level;

/** A bunch of convenient parameters to quickly configure the XML connector */
public class SimpleXMLConnectorConfig extends FilesystemConnectorConfig implements CVComponentConfigSamplify{

    protected boolean failsOnXmlError  =true;
    /** throws an error on xml/xpath extraction error */
    @IsMandatory(false)
    @PropertyDescription("Fails at the first malformed XML document error, or try to process as many as possible")
    @PropertyLabel("Fails on XML error")
    public void setFailsOnXmlError(boolean b){failsOnXmlError = b;}
    public boolean getFailsOnXmlError(){ return failsOnXmlError;}
    
    /**
     * Set only through setSplit and false by default; it picks the split processor as entry point
     * and also limits the connector's own split flag.
     */
    protected boolean split;
    /**
     * Filled by both setXPaths and the deprecated setXPath, so whichever runs last wins.
     */
    protected XPathMap[] xpathMaps;
    
    
    
    @Override
    public void samplify(){
        // Applies the parent's sample values first, then restores the same XML defaults the
        // constructor sets.
        super.samplify();
        setIndexNames("false");
        setFileExtensions("xml");
    }
    
    /** whether to split each document into chunks */
    @IsMandatory(false)
    @BeeKeyValueType("boolean")
    public void setSplit(String splitString) {
        // Trimmed and case-insensitive, so ' TRUE ' gives true and any other text gives false; a
        // null argument throws NullPointerException.
        split = splitString.trim().equalsIgnoreCase("true");
    }

    
    /** xpaths */
    @IsMandatory(false)
    @PropertyLabel("XPaths")
    @PropertyDescription("The XML Connector will apply the list of xpath in each document and append their string content to the specific meta."
            +  "The XML Element include/exlude list is not taken into account for these XPath. ")    
    public void setXPaths(XPathMap[] xpathMaps) {
        // Delegates so both property names fill the same field and log the same message.
        setXPath(xpathMaps);
    }
    
    @Deprecated
    @IsMandatory(false)
    @PropertyLabel("XPath (deprecated)")
    @PropertyDescription("deprecated, use XPaths instead")
    public void setXPath(XPathMap[] xpathMaps) {
        StandardLogger.getLogger().log(Level.INFO, "Setting xpath");
        this.xpathMaps = xpathMaps;
    }
    
    
    
    /** whether to index the whole XML document as a meta or not */
    protected boolean sendXMLBodyAsMeta = false;
    @IsMandatory(false)
    @BeeKeyValueType("boolean")
    @PropertyLabel("Push XML as meta")
    @PropertyDescription("Push the whole xml document as a meta")
    public void setSendXMLBodyAsMeta(String s){
        // Only the exact text true has an effect, and any other value leaves the field unchanged,
        // so this setter cannot turn the option back to false once it is true.
        if (s.equals("true"))  sendXMLBodyAsMeta = true;
    }
    
    protected boolean addClassicFileMetas = true;
    /** add  classic files metas (LAST_MODIFIED,...) */
    @IsMandatory(false)
    @BeeKeyValueType("boolean")
    @PropertyLabel("Push file metas")
    @PropertyDescription("Push classic last_modified, path, ... file metas")
    public void setAddClassicFileMetas(String s){
        // Case-insensitive and trimmed; the result is logged either way.
        boolean b = s.toLowerCase().trim().equals("true");
        addClassicFileMetas = b;
        if (b){
            StandardLogger.getLogger().log(Level.INFO, "XMLConnector: adding standard files meta datas");
        } else {
            StandardLogger.getLogger().log(Level.INFO, "XMLConnector: do not add standardfiles meta datas");
        }
    }

    protected boolean normalizeMetaNames = false;
    /** normalize meta names: lowercase and spaces replaced by '_' */
    @IsMandatory(false)
    @BeeKeyValueType("boolean")
    @PropertyLabel("Normalize meta names")
    @PropertyDescription("Normalize meta names: lowercase and spaces replaced by '_'")
    public void setNormalizeMetaNames(String s){
        // Same parsing as setAddClassicFileMetas, but only the enabled case is logged.
        boolean b = s.toLowerCase().trim().equals("true");
        normalizeMetaNames = b;
        if (b){
            StandardLogger.getLogger().log(Level.INFO, "XMLConnector: normalizing meta names enabled");
        } 
    }
    
    protected boolean verbose = false;
    /** enable verbose logging */
    @IsMandatory(false)
    @BeeKeyValueType("boolean")
    @PropertyLabel("Verbose")
    @PropertyDescription("Enable verbosity")
    public void setVerbose(String b){
        // An exact, case-sensitive match, unlike setSplit: True with a capital letter leaves
        // verbosity off.
        verbose = b.equals("true");
        if (verbose){
            StandardLogger.getLogger().log(Level.INFO, "XMLConnector: enabling verbosity");
            // Raises the logger returned by StandardLogger.getLogger() to Level.ALL; nothing here
            // lowers it again when verbose is false.
            StandardLogger.getLogger().setLevel(Level.ALL);
            StandardLogger.getLogger().log(Level.INFO, "XMLConnector: verbosity enabled....!");
        }
    }

    protected boolean incremental  = true;    
    protected XMLElementMap[] includeElements;
    protected String[] excludeElements;
    /**
     * Null means no XSLT step, and translateConfiguration then creates no XSLT config.
     */
    protected String stylesheet;
    

    /** incremental mode based on last modification date */
    @IsMandatory(false)
    @BeeKeyValueType("boolean")
    @PropertyLabel("Incremental")
    @PropertyDescription("Enable incrementality (stamp based on last modified)")
    public void setIncremental(String b) {
        // Defaults to true, and any text other than the exact, case-sensitive true switches it
        // off.
        incremental = b.equals("true");
    }

    /** element to include in the XML document */
    @IsMandatory(false)
    @PropertyLabel("Include elements")
    @PropertyDescription("List of XML elements to include. Each of the specified elements is used for display")
    public void setIncludeElements(XMLElementMap[] includeElements) {
        this.includeElements = includeElements;
    }

    /** element to exclude from the XMLelement[] */
    @IsMandatory(false)
    @PropertyLabel("Exclude elements")
    @PropertyDescription("List of XML elements to exclude")
    public void setExcludeElements(String[] excludeElements) {
        this.excludeElements = excludeElements;
    }
    
    /** xml stylesheet to apply to each XML document */
    @IsMandatory(false)
    @PropertyLabel("Stylesheet")
    @PropertyDescription("XSL file to apply")
    public void setStylesheet(String stylesheet) {
        this.stylesheet = stylesheet;
   }
    

    protected boolean plugXPathAfterXSLT=false;
    /** plug the xpath (meta extraction) after XSLT transformation **/
    @IsMandatory(false)
    @BeeKeyValueType("boolean")
    @PropertyLabel("XPath after XSLT")
    @PropertyDescription("XPath extraction is performed on XSLT result")
    public void setPlugXPathAfterXSLT(String b) {
        // Lowercased but not trimmed, so TRUE counts but ' true' does not.
        plugXPathAfterXSLT = b.toLowerCase().equals("true");
    }
    

    protected boolean plugElementsAfterXSLT=false;
    /** plug the element extraction (meta extraction) after XSLT transformation **/
    @IsMandatory(false)
    @BeeKeyValueType("boolean")
    @PropertyLabel("Element extraction after XSLT")
    @PropertyDescription("Element extraction is performed on XSLT result")
    public void setPlugElementsAfterXSLT(String b) {
        // Same parsing as setPlugXPathAfterXSLT.
        plugElementsAfterXSLT = b.toLowerCase().equals("true");
    }
    
    /**
     * Starts with the same defaults as samplify: index names off and file extensions set to xml.
     */
    public SimpleXMLConnectorConfig() throws Exception {
        setIndexNames("false");
        setFileExtensions("xml");
        StandardLogger.getLogger().log(Level.INFO, "Creating SimpleXMLConnectorConfig");
    }
    
    /**
     * Either plug flag needs a stylesheet. translateConfiguration puts those processors only in
     * the XSLT processor's following list, which it creates only when a stylesheet is set, so
     * without one they would be reached from nowhere.
     */
    public void callAfterFill(){
        if((plugElementsAfterXSLT || plugXPathAfterXSLT) 
                && stylesheet== null) 
            throw new IllegalStateException("a stylesheet should be supplied when plugXPathAfterXSLT or plugElementsAfterXSLT are enabled");
    }
    
}
