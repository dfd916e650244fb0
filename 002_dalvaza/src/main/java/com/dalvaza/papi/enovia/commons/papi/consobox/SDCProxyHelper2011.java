/*
 * Adds arcs between documents through the SDCHelpers class, which is resolved by reflection so
 * there is no compile-time dependency on it. The constructor looks up the two three-argument
 * addRelation overloads and throws if the class or either overload is absent. Both arc methods
 * pass fromName before toName; addArcFrom puts the document second and addArcTo puts it first.
 */
package com.dalvaza.papi.enovia.commons.papi.consobox;

import com.dalvaza.papi.helper.Document;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

final class SDCProxyHelper2011 extends SDCProxyHelperBase {
    public SDCProxyHelper2011() throws Exception {
        Class<?> helperClass = Class.forName("com.dalvaza.dataintegration.sdc.sources.SDCHelpers");
        mthAddRelation_DocStrStr = helperClass.getMethod("addRelation", Document.class, String.class, String.class);
        mthAddRelation_StrDocuStr = helperClass.getMethod("addRelation",String.class, Document.class, String.class);
    }

    @Override
    public void addArcFrom(Document document, String toName, String fromName)
    {
        if (logger.isDebugEnabled())
                logger.debug("[addArcFrom] : Adding arc '" + toName + "' from '" + fromName + "' on document '" + document.getUri() + "'");
        try {
            // The static method is invoked with a null target. Any failure, including one raised
            // inside addRelation, is rethrown wrapped in a RuntimeException.
            mthAddRelation_StrDocuStr.invoke(null, fromName, document, toName);
        } catch(Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addArcTo(Document document, String toName, String fromName)
    {
        if (logger.isDebugEnabled())
        logger.debug("[addArcTo] : Adding arc '" + toName + "' to '" + fromName + "' on document '" + document.getUri() + "'");
        try {
            mthAddRelation_DocStrStr.invoke(null, document, fromName, toName);
        } catch(Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private final Method mthAddRelation_DocStrStr;
    private final Method mthAddRelation_StrDocuStr;

    private static final Logger logger = Logger.getLogger(SDCProxyHelper2011.class);
}
