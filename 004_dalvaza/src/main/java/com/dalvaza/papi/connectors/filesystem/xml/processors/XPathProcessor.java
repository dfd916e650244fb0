/*
 * Evaluates each configured XPath against a parsed DOM document and adds the results as metadata
 * to the current PAPI document, in list order. A node-set result gives one meta value per matched
 * node, taken from the node's text content. An expression that cannot yield a node set is retried
 * as a plain string and gives a single value.
 */
package com.dalvaza.papi.connectors.filesystem.xml.processors;

import com.dalvaza.papi.connectors.filesystem.xml.config.XPathMap;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.DataException;
import com.dalvaza.papi.connectors.filesystem.xml.processors.common.PAPIDOMProcessor;
import com.dalvaza.papi.helper.MetaContainer;

import java.util.Vector;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Processes an input source file with a list of PushAPI XPaths.
 */

public class XPathProcessor extends PAPIDOMProcessor {

    private boolean          verbose;
    private Vector<XPathMap> xpathMap;

    public XPathProcessor(Vector<XPathMap> xpathMap) {
        this(xpathMap, false);
    }

    public XPathProcessor(Vector<XPathMap> xpathMap, boolean verbose) {
        this.xpathMap = xpathMap;
        this.verbose  = verbose;
    }

    private void addXPathMeta(MetaContainer metas, XPathMap map, String value) {
        metas.addMeta(map.meta, value);
    }

    @Override
    public void process(Document domDocument) throws DataException {
        // Every log call checks for a null connector as well as verbose, so nothing is logged
        // before a connector is set.
        if (verbose && connector != null) connector.getLogger().info("Parsing" + domDocument);
        for (XPathMap map: xpathMap) {
            if (verbose && connector != null) connector.getLogger().info("Evaluating " + map.xpath);
            try {
                // Asking for NODESET makes expressions such as count(//item) or string(/a) throw
                // XPathExpressionException, which sends them to the string fallback below.
                Object result = map.expr.evaluate(domDocument, XPathConstants.NODESET);
                NodeList nodes = (NodeList) result;
                for (int i = 0; i < nodes.getLength(); i++){
                    // A path matching three nodes adds three values under the same meta name; a
                    // path matching nothing adds nothing.
                    addXPathMeta(papiDocument.getMetaContainer(), map, nodes.item(i).getTextContent());
                    if (verbose && connector != null) {
                        connector.getLogger().info("Adding meta " + map.meta + ":" + nodes.item(i).getTextContent());
                    }
                }
            } catch(XPathExpressionException cause) {
                String result;
                // String evaluation converts any result type, e.g. count(//item) over three items
                // yields "3"; only a failure here as well is reported as DataException.
                try {
                    // Maybe this expression is only text
                    result = map.expr.evaluate(domDocument);

                } catch(XPathExpressionException cause2) {
                    throw new DataException("Cannot evalute XPath expression " + map.xpath, cause2);
                }
                addXPathMeta(papiDocument.getMetaContainer(), map, result);
                if (verbose && connector != null) connector.getLogger().info("Adding meta " + map.meta + ":" + result);
            }
        }
    }

}
