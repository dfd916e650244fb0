/*
 * Wraps another PushAPI and filters each added document: documents that Util reports as empty are
 * dropped silently, and meta names are normalized when the config asks for it, before the document
 * is passed on.
 */
package com.dalvaza.papi.connectors.filesystem.xml;

import com.dalvaza.papi.connectors.filesystem.xml.processors.Util;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIDelegator;
import com.dalvaza.papi.helper.PushAPIException;
import com.google.common.base.Strings;

public class XMLFilesystemPushAPI extends PushAPIDelegator {
    protected XMLConnectorConfig config;
    public XMLFilesystemPushAPI(PushAPI underlyingPAPI, XMLConnectorConfig config) {
        super(underlyingPAPI);
        this.config = config;
    }
    @Override
    public void addDocument(Document doc) throws PushAPIException {
        // The stamp check runs only when assertions are enabled.
        assert !Strings.isNullOrEmpty(doc.getStamp());
        if (Util.isEmpty(doc)) return;
        if (config.normalizeMetaNames) {
            Util.normalizeMetas(doc);
        }
        super.addDocument(doc);
    }
}
