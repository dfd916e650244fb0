/*
 * Adds arcs between documents by reflectively calling the four-argument addRelation overloads of
 * SDCHelpers, which end in a boolean that both methods pass as true. The constructor throws when
 * the class or either overload cannot be found. Both methods place fromName before toName;
 * addArcFrom puts the document second and addArcTo puts it first.
 */
package com.dalvaza.papi.enovia.commons.papi.consobox;

import com.dalvaza.papi.helper.Document;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

final class SDCProxyHelper2014 extends SDCProxyHelperBase {
    public SDCProxyHelper2014() throws Exception {
        Class<?> helperClass = Class.forName("com.dalvaza.dataintegration.sdc.sources.SDCHelpers");
        // Lookup is by exact parameter types, including the primitive boolean.class, so an
        // overload taking Boolean would not match.
        mthAddRelation_DocStrStrBool = helperClass.getMethod("addRelation", Document.class, String.class, String.class, boolean.class);
        mthAddRelation_StrDocuStrBool = helperClass.getMethod("addRelation", String.class, Document.class, String.class, boolean.class);
    }

    @Override
    public void addArcFrom(Document document, String toName, String fromName) {
        if (logger.isDebugEnabled())
            logger.debug("[addArcFrom] : Adding arc '" + toName + "' from '" + fromName + "' on document '" + document.getUri()
                         + "'");
        try {
            // Reflection errors and exceptions thrown by addRelation are wrapped in a
            // RuntimeException rather than declared.
            mthAddRelation_StrDocuStrBool.invoke(null, fromName, document, toName, true);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addArcTo(Document document, String toName, String fromName) {
        if (logger.isDebugEnabled())
            logger.debug("[addArcTo] : Adding arc '" + toName + "' to '" + fromName + "' on document '" + document.getUri() + "'");
        try {
            mthAddRelation_DocStrStrBool.invoke(null, document, fromName, toName, true);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private final Method mthAddRelation_DocStrStrBool;
    private final Method mthAddRelation_StrDocuStrBool;

    private static final Logger logger = Logger.getLogger(SDCProxyHelper2014.class);
}
