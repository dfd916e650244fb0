/*
 * Turns the processor configs held in an XMLConnectorConfig into a live tree of PAPIXMLProcessor
 * objects, starting from the configured entry-point id. buildProcessor looks an id up with
 * findConfig and dispatches on the config's class to a matching build method. Those methods call
 * buildProcessor again for each chunk or following processor id they reference, so the tree is
 * built depth first. Every processor built this way receives the same connector through
 * setConnector. Each call creates new instances, so an id referenced from two places yields two
 * separate processors.
 */
package com.dalvaza.papi.connectors.filesystem.xml;

import com.dalvaza.papi.connectors.filesystem.xml.config.ChildSplitProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.CommonProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.CustomProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.PAPIDocumentProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.TeeProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XMLAttachProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XMLElementProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XPathMap;
import com.dalvaza.papi.connectors.filesystem.xml.config.XPathProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XPathSplitProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.config.XSLTProcessorConfig;
import com.dalvaza.papi.connectors.filesystem.xml.processors.ChildSplitProcessor;
import com.dalvaza.papi.connectors.filesystem.xml.processors.PAPIDocumentProcessor;
import com.dalvaza.papi.connectors.filesystem.xml.processors.TeeProcessor;
import com.dalvaza.papi.connectors.filesystem.xml.processors.XMLAttachProcessor;
import com.dalvaza.papi.connectors.filesystem.xml.processors.XMLElementProcessor;
import com.dalvaza.papi.connectors.filesystem.xml.processors.XPathProcessor;
import com.dalvaza.papi.connectors.filesystem.xml.processors.XPathSplitProcessor;
import com.dalvaza.papi.connectors.filesystem.xml.processors.XSLTransformer;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPIXMLProcessor;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.SplitProcessor;
import com.dalvaza.papi.framework.connectors.GenericMultiThreadedConnector;
import com.dalvaza.papi.framework.source.adapter.Key;

import java.util.Vector;

public class ProcessorBuilder<SKey extends Key> {
    /**
     * Shared with every processor built here, and its logger reports ids that cannot be found.
     */
    final GenericMultiThreadedConnector<SKey> connector;
    /**
     * Supplies the per-type config arrays searched by findConfig, the entry-point id and the
     * verbose flag passed to several processors.
     */
    XMLConnectorConfig connectorConfig;

    public ProcessorBuilder(GenericMultiThreadedConnector<SKey> connector,XMLConnectorConfig connectorConfig) {
        this.connectorConfig=connectorConfig;
        this.connector=connector;
    }

    public PAPIXMLProcessor buildChildSplitProcessor(ChildSplitProcessorConfig c) {
        // The chunk processor is resolved recursively before the split processor is created; an
        // unknown id gives null here.
        PAPIXMLProcessor chunkProcessor = buildProcessor(c.getChunkProcessorId());
        return new ChildSplitProcessor(chunkProcessor,connectorConfig.verbose);
    }
    
    /** Instantiates a custom, user-defined processor */
    public PAPIXMLProcessor buildCustomProcessor(CustomProcessorConfig c) {
        try {
            // asSubclass throws ClassCastException when the named class is not a PAPIXMLProcessor,
            // and newInstance needs an accessible no-argument constructor; either failure, or a
            // class that cannot be found, ends in the catch below.
            Class<? extends PAPIXMLProcessor> p = Class.forName(c.getJavaClass()).asSubclass(PAPIXMLProcessor.class);
            PAPIXMLProcessor proc = p.newInstance();
            // Custom processors get no verbose flag; their connector is set afterwards by
            // buildProcessor.
            proc.setCustomParameters(c.getCustomParameters());          
            return proc;
        } catch (Exception e) {
            e.printStackTrace();
            // The stack trace is printed first, then the failure is reported with the config id
            // and class name.
            throw new IllegalArgumentException("could not instantiate processor " + c.getId() + " of class " + c.getJavaClass());
        }
    }

    public PAPIXMLProcessor buildPAPIDocumentProcessor(PAPIDocumentProcessorConfig c) {
        return new PAPIDocumentProcessor(connectorConfig.verbose);
    }

    public TeeProcessor buildTeeProcessor(TeeProcessorConfig c) {
        TeeProcessor teeProcessor = new TeeProcessor();
        // Following processors are built and added in array order; a null array leaves the tee
        // with none.
        String[] followingProcessorIds = c.getFollowingProcessorIds();
        if (followingProcessorIds != null) {
            for (String id : followingProcessorIds) {
                PAPIXMLProcessor followingProc = buildProcessor(id);
                teeProcessor.addFollowingProcessor(followingProc);
            }
        }
        return teeProcessor;
    }

    public PAPIXMLProcessor buildXMLAttachProcessor(XMLAttachProcessorConfig c) {
        String followingProcessorId = c.getFollowingProcessorId();
        // A null following id builds the attach processor with no following processor.
        PAPIXMLProcessor followingProcessor = followingProcessorId != null ? buildProcessor(followingProcessorId) : null;
        return new XMLAttachProcessor(c.getPartName(), c.getMetaName(), followingProcessor);
    }

    public PAPIXMLProcessor buildXMLElementProcessor(XMLElementProcessorConfig c) {
       return new XMLElementProcessor(c,connectorConfig.verbose);
    }

    public PAPIXMLProcessor buildXPathProcessor(XPathProcessorConfig c) {
        Vector<XPathMap> xpathes = c.getXpathMaps();
        return new XPathProcessor(xpathes, connectorConfig.verbose);
    }

    public PAPIXMLProcessor buildXPathSplitProcessor(XPathSplitProcessorConfig c) {
        PAPIXMLProcessor chunkProcessor = buildProcessor(c.getChunkProcessorId());
        return new XPathSplitProcessor(chunkProcessor, c.getXPath(), connectorConfig.verbose);
    }

    public PAPIXMLProcessor buildXSLTProcessor(XSLTProcessorConfig c) {
        XSLTransformer xsltProcessor = new XSLTransformer(c.getStylesheet(), connectorConfig.verbose);
        // Same following-processor handling as buildTeeProcessor: built in array order, skipped
        // when the array is null.
        String[] followingProcessorIds = c.getFollowingProcessorIds();
        if (followingProcessorIds != null) {
            for (String id : followingProcessorIds) {
                PAPIXMLProcessor followingProc = buildProcessor(id);
                xsltProcessor.addXMLProcessor(followingProc);
            }
        }
        return xsltProcessor;
    }

    public PAPIXMLProcessor buildProcessor(String id) {
        CommonProcessorConfig c = findConfig(id);
        // The checks are not chained with else, so if a config matched more than one type the last
        // matching branch would decide the result. An unknown id leaves c null, no check matches,
        // and null is returned.
        PAPIXMLProcessor result = null;
        if (c instanceof ChildSplitProcessorConfig) {
            result = buildChildSplitProcessor((ChildSplitProcessorConfig) c);
        }
        if (c instanceof CustomProcessorConfig) {
            result = buildCustomProcessor((CustomProcessorConfig) c);
        }
        if (c instanceof PAPIDocumentProcessorConfig) {
            result = buildPAPIDocumentProcessor((PAPIDocumentProcessorConfig) c);
        }
        if (c instanceof TeeProcessorConfig) {
            result = buildTeeProcessor((TeeProcessorConfig) c);
        }
        if (c instanceof XMLAttachProcessorConfig) {
            result = buildXMLAttachProcessor((XMLAttachProcessorConfig) c);
        }
        if (c instanceof XMLElementProcessorConfig) {
            result = buildXMLElementProcessor((XMLElementProcessorConfig) c);
        }
        if (c instanceof XPathProcessorConfig) {
            result = buildXPathProcessor((XPathProcessorConfig) c);
        }
        if (c instanceof XPathSplitProcessorConfig) {
            result = buildXPathSplitProcessor((XPathSplitProcessorConfig) c);
        }
        if (c instanceof XSLTProcessorConfig) {
            result = buildXSLTProcessor((XSLTProcessorConfig) c);
        }
        // Only a built processor gets the connector; a null result is returned as is.
        if (result != null) {
            result.setConnector(connector);
        }

        return result;
    }

    public PAPIXMLProcessor buildEntryPointProcessor() {
        // Root of the whole tree; for example, with entryPointId SplitProcessor this one call also
        // builds the attach processor, the tee and everything below it.
        return buildProcessor(connectorConfig.entryPointId);
    }

    /**
     * Arrays are searched in the order given, and the first config whose id equals the argument
     * wins, so a duplicate id in a later array is never reached. Null arrays, meaning types with
     * no configs, are skipped.
     */
    private CommonProcessorConfig findConfigFromArrays(String id, CommonProcessorConfig[] ... arrays) {
        for (CommonProcessorConfig[] array : arrays) {
            if (array != null) {
                for (CommonProcessorConfig conf : array) {
                    if (conf.getId().equals(id)) {
                        return conf;
                    }
                }
            }
        }
        // Reached only when no array holds the id; the null return flows back through
        // buildProcessor to its caller.
        connector.getLogger().warn("could not find a processor named " + id);
        return null;
    }

    public CommonProcessorConfig findConfig(String id) {
        // The argument order fixes the search precedence: child split, custom, PAPI document, tee,
        // XML attach, XML element, XPath, XPath split, XSLT.
        return findConfigFromArrays(id,
                connectorConfig.childSplitProcessors,
                connectorConfig.customProcessors,
                connectorConfig.papiDocumentProcessors,
                connectorConfig.teeProcessors,
                connectorConfig.xmlAttachProcessors,
                connectorConfig.xmlElementProcessors,
                connectorConfig.xPathProcessors,
                connectorConfig.xPathSplitProcessors,
                connectorConfig.xsltProcessors);
    }

    public boolean isSplitProcessor(String id) {
       // Builds a full processor subtree, custom classes included, only to test its type; the
       // instance is then discarded. An unknown id yields null and so false.
       PAPIXMLProcessor processor = buildProcessor(id);
       return processor instanceof SplitProcessor;
    }
}
