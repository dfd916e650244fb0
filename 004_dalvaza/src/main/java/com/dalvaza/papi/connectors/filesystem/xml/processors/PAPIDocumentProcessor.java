package com.dalvaza.papi.connectors.filesystem.xml.processors;

import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPIDOMProcessor;
import com.dalvaza.papi.framework.log.StandardLogger;

import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * PAPIXMLProcessor implementation. Processes the metas from a XML Document using the following
 * structure:
 * <pre>
 * {@code
 * <PAPI_document>
 *   <PAPI_meta name="[name]">[value]</PAPI_meta>
 * </PAPI_document>
 * }
 * </pre>
 * The processor uses the root element of the DOM document.
 *
 */
public class PAPIDocumentProcessor extends PAPIDOMProcessor {

    private boolean verbose=false;
    /**
     * Constructor
     */
    public PAPIDocumentProcessor(boolean verbose) {
        this.verbose=verbose;
    }

    public PAPIDocumentProcessor() {
        this(false);
    }


    /**
     * Implementation of PAPIDOMProcessor::process(Document domDocument)
     * Processes the DOM document that corresponds to the following structure:
     *    <PAPI_document>
     *       <PAPI_meta name="name">value</PAPI_meta>
     *    </PAPI_document>
     */
    @Override
    public void process(Document domDocument) {
        // The root element of the document is checked, skipping any doctype, comment or
        // processing instruction that comes before it.
        Node connectorTypeListElem = domDocument.getDocumentElement();
        if(connectorTypeListElem != null && connectorTypeListElem.getNodeName().equals("PAPI_document"))
        {
            NodeList nl = connectorTypeListElem.getChildNodes();
            int cnt = nl.getLength();
            for (int i = 0; i < cnt; i++)
            {
                Node childNode = nl.item(i);
                if (childNode instanceof Element
                        && childNode.getNodeName().equals("PAPI_meta"))
                {
                    Element child = (Element) childNode;
                    // getAttribute returns an empty string for a missing attribute, so unnamed
                    // metas are skipped by the length check below.
                    String metaName = child.getAttribute("name");
                    Node firstChild = child.getFirstChild();
                    if(metaName!=null && metaName.length()>0 && firstChild!=null)
                    {
                        // Only the first child's value is used: an empty PAPI_meta is skipped, and
                        // if the first child is an element, its value is null and the meta is
                        // discarded.
                        String metaValue=firstChild.getNodeValue();
                        if(metaValue==null) {
                            StandardLogger.getLogger().log(Level.WARNING, "Discarding meta " + metaName + " because its value is null");
                        } else
                        {
                            if(verbose) {
                                StandardLogger.getLogger().log(Level.INFO,"Adding meta " + metaName + ":" + metaValue);
                            }
                            papiDocument.getMetaContainer().addMeta(metaName, metaValue);
                        }
                    }

                }
            }
        }
    }

}
