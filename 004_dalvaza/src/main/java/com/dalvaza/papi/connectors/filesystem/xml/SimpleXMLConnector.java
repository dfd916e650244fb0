/*
 * Expands the flat options of SimpleXMLConnectorConfig into the full XMLConnectorConfig processor
 * graph, copies the filesystem, container and thread settings across, and hands the result to
 * XMLConnector. translateConfiguration wires fixed ids together. The entry point is either the
 * child split processor or the XML attach processor, split chunks go to XML attach, XML attach
 * feeds the tee, and the tee fans out to the XML element, XPath and XSLT processors. The XSLT
 * processor exists only when a stylesheet is set and feeds the PAPI document processor plus
 * whichever extractors were placed after it.
 */
package com.dalvaza.papi.connectors.filesystem.xml;

import com.dalvaza.config.bean.BooleanChecked;
import com.dalvaza.mercury.component.CVComponentDescription;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.connectors.filesystem.xml.config.ChildSplitProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.PAPIDocumentProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.TeeProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XMLAttachProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XMLElementProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XPathProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XSLTProcessorConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The simple XML connector is just an aggregation of other processors
 */
@CVComponentDescription("XML (simple)")
@CVComponentConfigClass(configClass=SimpleXMLConnectorConfig.class)
public class SimpleXMLConnector extends XMLConnector{

    /**
     * These ids are how the generated configs refer to each other, and ProcessorBuilder looks them
     * up across all config arrays. They must stay distinct, because a shared id would resolve to
     * whichever config type is searched first.
     */
    public static String PAPI_DOCUMENT_ID = "PAPIDocumentProcessor"; 
    public static String XML_ELEMENT_ID = "XMLElementProcessor"; 
    public static String XPATH_ID = "XPathProcessor"; 
    public static String XSLT_ID = "XSLTProcessor"; 
    public static String TEE_ID = "TeeProcessor"; 
    public static String XML_ATTACH_ID = "XMLAttachProcessor"; 
    public static String SPLIT_ID = "SplitProcessor";
    

    public static XMLConnectorConfig translateConfiguration(SimpleXMLConnectorConfig conf) throws Exception {
        XMLConnectorConfig result = new XMLConnectorConfig();

        // id management
        List<String> xsltFollowingProcessors = new ArrayList<String>();
        // These two lists collect ids in order and become the following-processor arrays of the
        // XSLT and tee configs; each extractor goes into exactly one of them.
        List<String> teeFollowingProcessors = new ArrayList<String>();

        //papi doc
        PAPIDocumentProcessorConfig papiDocumentProcessor = new PAPIDocumentProcessorConfig();
        papiDocumentProcessor.setId(PAPI_DOCUMENT_ID); 
        // The PAPI document processor is always first in the XSLT following list and is listed
        // nowhere else, so without a stylesheet no config built here refers to it.
        xsltFollowingProcessors.add(PAPI_DOCUMENT_ID);
        result.setPAPIDocumentProcessors(new PAPIDocumentProcessorConfig[]{papiDocumentProcessor});

        // XML ELEMENT p
        XMLElementProcessorConfig xmlElementProcessor = new XMLElementProcessorConfig();
        xmlElementProcessor.setId(XML_ELEMENT_ID); 
        xmlElementProcessor.setIncludeElements(conf.includeElements);
        xmlElementProcessor.setExcludeElements(conf.excludeElements);
        // Example: with plugElementsAfterXSLT true, plugXPathAfterXSLT false and a stylesheet,
        // XSLT follows [PAPIDocumentProcessor, XMLElementProcessor] and the tee follows
        // [XPathProcessor, XSLTProcessor].
        if (conf.plugElementsAfterXSLT) {
            xsltFollowingProcessors.add(XML_ELEMENT_ID);
        } else {
            teeFollowingProcessors.add(XML_ELEMENT_ID);
        }
        result.setXMLElementProcessors(
                new XMLElementProcessorConfig[]{xmlElementProcessor});

        // XPATH
        XPathProcessorConfig xPathProcessor = new XPathProcessorConfig();
        xPathProcessor.setId(XPATH_ID); 
        xPathProcessor.setXPath(conf.xpathMaps);
        if (conf.plugXPathAfterXSLT) { 
            xsltFollowingProcessors.add(XPATH_ID);
        } else {
            teeFollowingProcessors.add(XPATH_ID);
        }
        result.setXPathProcessors(new XPathProcessorConfig[] {xPathProcessor});
        // The XSLT following list is copied to an array inside this block, so both plug decisions
        // above must already be made.
        if (conf.stylesheet != null) {
            XSLTProcessorConfig xsltProcessor = new XSLTProcessorConfig();
            xsltProcessor.setId(XSLT_ID); 
            xsltProcessor.setStylesheet(conf.stylesheet);
            xsltProcessor.setFollowingProcessorIds(xsltFollowingProcessors.toArray(new String[0]));
            result.setXSLTProcessors(new XSLTProcessorConfig[] {xsltProcessor});
            // XSLT is appended last, so the tee lists it after any extractor that works on the raw
            // document.
            teeFollowingProcessors.add(XSLT_ID);
        }
        TeeProcessorConfig teeProcessor = new TeeProcessorConfig();
        teeProcessor.setId(TEE_ID); 
        // If a plug flag is set without a stylesheet, that processor ends up in neither list;
        // SimpleXMLConnectorConfig.callAfterFill rejects that combination.
        teeProcessor.setFollowingProcessorIds(teeFollowingProcessors.toArray(new String[0]));
        result.setTeeProcessors(new TeeProcessorConfig[]{teeProcessor});
        XMLAttachProcessorConfig xmlAttachProcessor = new XMLAttachProcessorConfig();
        xmlAttachProcessor.setId(XML_ATTACH_ID);
        // A null meta name is passed when the body is not to be sent as a meta.
        xmlAttachProcessor.setMetaName(conf.sendXMLBodyAsMeta ? "xmlbody":null);
        xmlAttachProcessor.setFollowingProcessorId(TEE_ID);
        result.setXMLAttachProcessors(new XMLAttachProcessorConfig[]{xmlAttachProcessor});
        ChildSplitProcessorConfig childSplitProcessor = new ChildSplitProcessorConfig();
        childSplitProcessor.setId(SPLIT_ID); 
        // Each chunk from the split goes through the same attach-and-tee chain as an unsplit
        // document.
        childSplitProcessor.setChunkProcessorId(XML_ATTACH_ID);
        // The child split config is always created, but it becomes the root only when split is
        // set; otherwise XML attach is the entry point.
        result.setChildSplitProcessors(new ChildSplitProcessorConfig[]{childSplitProcessor});
        // setup entrypoint
        result.setEntryPointId(conf.split ? SPLIT_ID:  XML_ATTACH_ID);

        //FilesystemConnectorConfig
        result.setFilesystemRootPaths(conf.getFilesystemRootPaths());
        result.setFileExtensions(conf.getFileExtensions());
        
        //include/exclude
        result.setIncludeRules(conf.getIncludeRules());
        result.setExcludeRules(conf.getExcludeRules());
        
        //various options
        result.setRecursive(new BooleanChecked (conf.getRecursive()));
        // Each flag is wrapped in BooleanChecked, which is the type these setters take.
        result.setEnableSecurity(new BooleanChecked (conf.getEnableSecurity()));
        result.setKeepLocalSecurityMetas(new BooleanChecked (conf.getKeepLocalSecurityMetas()));
        result.setSkipDirectorySymbolicLinks(new BooleanChecked (conf.getSkipDirectorySymbolicLinks()));
        result.setDefaultTextEncoding(conf.getDefaultTextEncoding());
        //containers
        result.setEnableContainers(new BooleanChecked (conf.getEnableContainers()));
        result.setMaxContainerDepth(conf.getMaxContainerDepth());
        result.setMaxContainerDocumentsPerLevel(conf.getMaxContainerDocumentsPerLevel());
        result.setMaxContainerDocumentsTotal(conf.getMaxContainerDocumentsTotal());
        result.setCPathStopFilter(conf.getCPathStopFilter());
        result.setContainerMimeFilter(conf.getContainerMimeFilter());
        result.setItemMimeFilter(conf.getItemMimeFilter());
        result.setItemExtensions(conf.getItemExtensions());
        result.setIndexNames(new BooleanChecked(conf.getIndexNames()));
        result.setMaxInputSize(conf.getMaxInputSize());
        result.setContainerConvertAddress(conf.getContainerConvertAddress());
        result.setContainerTimeoutMs(conf.getContainerTimeoutMs());
        result.setContainerTimeoutFetchMs(conf.getContainerTimeoutFetchMs());
        result.setMainPartParentMimeFilter(conf.getMainPartParentMimeFilter());
        
        result.setPushAPIFilters(conf.getPushAPIFilters());
        
        result.setNeverSendDelete(new BooleanChecked(conf.getNeverSendDelete()));
        
        //threads
        result.setMaxDocQueued(conf.getMaxDocQueued());
        result.setMaxFolderQueued(conf.getMaxFolderQueued());
        result.setNbPipelineDocumentThread(conf.getNbPipelineDocumentThread());
        result.setNbPipelineFolderThread(conf.getNbPipelineFolderThread());
        
        //FilesystemConnectorConfig
        result.setMaxInputSize(conf.getMaxInputSize());
        // This block sets index names, file extensions and root paths a second time, and the later
        // call decides the final value. Here index names come from isIndexNames rather than
        // getIndexNames.
        result.setIndexNames(new BooleanChecked(conf.isIndexNames()));
        result.setFileExtensions(conf.getFileExtensions());
        result.setFilesystemRootPaths(conf.getFilesystemRootPaths());
        
        //simple configuration
        result.setAddClassicFileMetas(conf.addClassicFileMetas ? "true":"false");
        // The simple boolean flags are turned into the strings true and false, which these setters
        // take.
        result.setNormalizeMetaNames(conf.normalizeMetaNames ? "true":"false");        
        result.setVerbose(conf.verbose ? "true":"false");
        
        return result;
    }

     
    public SimpleXMLConnector(SimpleXMLConnectorConfig simpleConfig)throws Exception{
        // The translated config is built first and passed to the XMLConnector constructor, which
        // is why translateConfiguration is static.
        super(translateConfiguration(simpleConfig));
        // Splitting stays on only if the value inherited from XMLConnector and the simple split
        // flag are both true; the simple flag can turn splitting off but never on.
        super.shouldSplitDocuments = shouldSplitDocuments && simpleConfig.split ;
    }
}
