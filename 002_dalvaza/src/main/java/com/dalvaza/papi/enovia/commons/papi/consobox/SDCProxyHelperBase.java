/*
 * Implements ConsolidationHelperProxy on top of SDCHelpers, reaching that class only by reflection
 * on its fully qualified name. The constructor resolves the setDocumentType, getDocumentType and
 * four-string addRelation methods once and keeps them in final fields, while the subclasses
 * resolve their own overloads for the three-argument arc methods. Every reflective call targets a
 * static method with a null receiver and rethrows any failure as a RuntimeException. Besides
 * handling types and arcs, it reports itself as an SDC instance, builds SdcConsolidationRules, and
 * decides whether aggregation applies to the scan entities.
 */
package com.dalvaza.papi.enovia.commons.papi.consobox;

import com.dalvaza.enovia.commons.config.EnoviaConnectorConfig;
import com.dalvaza.enovia.commons.consolidation.ConsolidationHelperProxy;
import com.dalvaza.enovia.commons.consolidation.ConsolidationRules;
import com.dalvaza.enovia.commons.consolidation.SdcConsolidationRules;
import com.dalvaza.papi.framework.connectors.Connector;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPI;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/** Helps to access SDCHelpers - hides dependency against dataintegration.sdc.sources API.
 */
/*package*/ abstract class SDCProxyHelperBase extends ConsolidationHelperProxy {

    /**
     * Throws if SDCHelpers or any of the three methods is missing, so a helper can only be
     * constructed when the API has all of them.
     */
    protected SDCProxyHelperBase() throws Exception {
        Class<?> helperClass = Class.forName("com.dalvaza.dataintegration.sdc.sources.SDCHelpers");
        this.mthSetDocumentType_DocStr = helperClass.getMethod("setDocumentType", Document.class, String.class);
        this.mthAddRelation_DocStrStrStr = helperClass.getMethod("addRelation", Document.class, String.class, String.class, String.class);
        this.mthGetDocumentType_Doc = helperClass.getMethod("getDocumentType", Document.class);
    }

    @Override
    public final void setType(Document document, String type)
    {
        try {
            if (logger.isDebugEnabled())
                logger.debug("Setting type '" + type + "' on document '" + document.getUri() + "'");
            this.mthSetDocumentType_DocStr.invoke(null, document, type);
        } catch(Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final String getType(Document document)
    {
        try {
            if (logger.isDebugEnabled())
                logger.debug("Getting type on document '" + document.getUri() + "'");
            // A non-String result makes cast throw, which ends up wrapped in a RuntimeException; a
            // null result passes through as null.
            return String.class.cast(this.mthGetDocumentType_Doc.invoke(null,
                    new Object[] { document }));
        } catch(Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addArcFrom(Document document, String typeName, String sourceTypeName, String arcName)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("[addArcFrom] : Adding arc '" + typeName + "' from '" + sourceTypeName + "' to '" + arcName + "' on document '"
                    + document.getUri() + "'");
        }
        // Delegates with arcName and typeName swapped. Since addArcTo passes its arcName third and
        // its typeName fourth, addArcFrom(doc, t, s, a) ends as addRelation(doc, s, t, a).
        addArcTo(document, arcName, sourceTypeName, typeName);
    }

    @Override
    public void addArcTo(Document document, String typeName, String sourceTypeName, String arcName)
    {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("[addArcTo] : Adding arc '" + typeName + "' to '" + sourceTypeName + "' from '" + arcName + "' on document '" + document.getUri()
                        + "'");
            }
            this.mthAddRelation_DocStrStrStr.invoke(null, document, sourceTypeName, arcName, typeName);
        } catch(Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean hasAggregationEnabled(PushAPI api, String entity, Connector connector)
    {
        // Only the two scan entities can enable aggregation; every other entity returns false
        // without reading the configuration.
        if("SDC_SCAN".equals(entity) || "SDC_INITIAL_SCAN".equals(entity)) {
            try {
                EnoviaConnectorConfig config = new EnoviaConnectorConfig(connector.getConnectorConfig());
                if(config.getIndexing().getIndexFiles()) {
                    // fails when the SDC API has no FETCH_PARTS_ON_DEMAND field
                    Class<?> clsSDCHelpers = Class.forName("com.dalvaza.dataintegration.sdc.sources.SDCHelpers");
                    // Only the field's existence matters and its value is never read; a missing
                    // field or class becomes a RuntimeException rather than a false result.
                    clsSDCHelpers.getField("FETCH_PARTS_ON_DEMAND");
                }
                return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    @Override
    public boolean isSdcInstance() {
        return true;
    }

    @Override
    public ConsolidationRules newConsolidationRules(ConnectorConfig config) {
        return new SdcConsolidationRules(config);
    }

    private final Method mthSetDocumentType_DocStr;
    private final Method mthAddRelation_DocStrStrStr;
    private final Method mthGetDocumentType_Doc;

    private static final Logger logger = Logger.getLogger(SDCProxyHelperBase.class);
}
