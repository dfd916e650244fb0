package com.dalvaza.papi.connectors.filesystem.interconnector;

import com.dalvaza.cloudview.consolidationapi.PushAPITransformationHelpers;
import com.dalvaza.papi.connectors.filesystem.FilesystemConnectorConfig;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIDelegator;
import com.dalvaza.papi.helper.PushAPIException;

import java.util.Collection;
import java.util.Iterator;

/**
 * PushAPI helper adaptation for interconnector.
 */
public class InterconnectorPushAPI extends PushAPIDelegator {
  
    /** The filesystem connector configuration. */
    protected FilesystemConnectorConfig config;
    
    /**
     * Interconnector specialization of PushAPI helper.
     * @param underlyingPAPI the underlying PushAPI.
     * @param config the filesystem connector configuration.
     */
    public InterconnectorPushAPI(final PushAPI underlyingPAPI, final FilesystemConnectorConfig config) {
        super(underlyingPAPI);
        this.config = config;
    }

    
    @Override
    public void addDocument(Document doc) throws PushAPIException {
        // Transform parent_uri 
        Collection<Meta> parents_meta = doc.getMetaContainer().getMetaValues("parent_uri");
        // Documents with no parent_uri pass through unchanged.
        if ((parents_meta != null) && (!parents_meta.isEmpty())) {
            Iterator<Meta> iterator = parents_meta.iterator();
            while (iterator.hasNext()) {
                final String uri = iterator.next().getValue();
                // Create a simple document associated to this relation.
                PushAPITransformationHelpers.createUnmanagedDocument(doc, uri + "_REL", "relation", new String[0]);
                
                // Link the new document to this document
                PushAPITransformationHelpers.addArcFrom(doc, "rel", uri + "_REL");
            }
            
            // Mark this document as a child
            PushAPITransformationHelpers.setType(doc, "child", new String[0]);
            
        }        
        
        // Forward to underlying driver
        super.addDocument(doc);
    }

}
