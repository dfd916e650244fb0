package com.dalvaza.papi.connectors.filesystem.xml.processors;

import com.dalvaza.papi.connectors.filesystem.xml.processors.common.ConfigurationException;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.DataException;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPIDOMProcessor;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPIXMLProcessor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * DOM Processor, that duplicates the flow of incoming DOM documents into an ordered set of
 * PAPIXMLProcessors.
 *
 */
public class TeeProcessor extends PAPIDOMProcessor {
    /** List of following processors */
    protected List<PAPIXMLProcessor> followingProcessors;

    /**
     * Constructor
     */
    public TeeProcessor() {
        followingProcessors= new ArrayList<PAPIXMLProcessor>();
    }

    /**
     * Appends a processor at the end of current following processors list
     * @param processor Processor to be added to the following processors list
     */
    public void addFollowingProcessor(PAPIXMLProcessor processor) {
        followingProcessors.add(processor);
    }

    /**
     * implementation of PAPIDOMProcessor::process(Document domDocument)
     */
    @Override
    public void process(Document domDocument) throws DataException, ConfigurationException {
        // The processors run in the order they were added and all write into the same PAPI
        // document; the first exception stops the rest.
        for(PAPIXMLProcessor processor : followingProcessors) {
            processor.process(domDocument,getPAPIDocument());
        }
    }
}
