/*
 * Expands container documents, such as the archive-like files ConvertCollectionContainerHelper can
 * open, into one indexed document per item, and fetches single nested items back by URI. During a
 * scan the target connector pushes through a wrapping PushAPIHelper, whose addDocument sends any
 * container-typed document to process. process walks the items, recurses into nested containers,
 * pushes each item under a derived URI and stamp, deletes stored children that are gone, and
 * finally pushes either a merged main document or a metadata-only container marker. For an item
 * URI, fetch reopens the root document from the target connector and descends one container per
 * URI segment. parent.path is shared across every recursion level, so each downLevel must be
 * matched by an upLevel.
 */
package com.dalvaza.papi.framework.connectors.container;

import com.dalvaza.container.CollectionContainer;
import com.dalvaza.container.ContainerInput;
import com.dalvaza.container.ContainerItem;
import com.dalvaza.converter.ConvertCollectionContainerHelper;
import com.dalvaza.mimedetect.MIMETools;
import com.dalvaza.papi.framework.connectors.v20.ConnectorAbortingException;
import com.dalvaza.papi.framework.connectors.v20.ConnectorInterface;
import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.Part;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SecurityMeta;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.stream.ContentStreamSafe;
import com.dalvaza.util.TypedException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Implements the connector interface by delegating raw fetching, scanning, security lookups and
 * abort checks to a ContainerConnectorTarget, and adding container expansion on top of them.
 */
public class ConnectorContainerHelper implements ConnectorInterface {
    
    /**
     * Results of updateStart. In process, STATUS_NEW goes through the default branch and adds
     * items. STATUS_UPDATE also turns on per-item stamp checks and the final deletion sweep.
     * STATUS_FRESH stops the container before any item is read.
     */
    protected static final int STATUS_NEW = 1;
    protected static final int STATUS_UPDATE = 2;
    protected static final int STATUS_FRESH = 3;
    
    /**
     * The wrapped target connector. It supplies the logger and is the only source of root
     * documents and security tokens.
     */
    protected final ContainerConnectorTarget connector; 
    protected final Logger logger;
    /**
     * When null, getCollectionHelper uses the ConvertCollectionContainerHelper constructor that
     * takes no address; otherwise the address is passed as its first argument.
     */
    protected String convertAddress;
    /**
     * Read each time a collection helper is created, so a change applies only to containers opened
     * afterwards.
     */
    protected int timeoutMs = 30000;
    /**
     * When true, items rejected by filterItem or holding no data are still indexed as
     * metadata-only documents with no part, instead of being skipped.
     */
    protected boolean indexNames = false;
    
    /**
     * Name given to the master parts already in a merged main document when getMainPart supplies a
     * master part of its own. The original container part then keeps the master role on its own.
     */
    public static final String CONVERTED_MASTER_PART = "convertedMasterDocument";
    
    // -----
    // Class for connector-specific operations
    
    public static interface ContainerConnectorTarget extends ConnectorInterface {
        /**
         * Called once, in the helper's constructor. All helper logging goes to the logger it
         * returns.
         */
        Logger getLogger();
        
        /**
         * Receives the root container URI from getRootItem, or the plain URI from fetch when the
         * URI is not a container item. For container roots, the last non-null part of the document
         * must carry the stream.
         */
        Document fetchInternal (
                String uri,
                String securityTokens [],
                boolean securityCheck) 
        throws Exception;
       
        /**
         * For container item URIs this always receives the root container URI, so every nested
         * item reports the security tokens of the outermost document.
         */
        MetaContainer getDocumentSecurityTokensInternal (
                String uri) 
        throws IOException;
        
        /**
         * Receives the wrapping ContainerPushAPI rather than the caller's PushAPI, so
         * container-typed documents the target pushes are expanded automatically.
         */
        void scanInternal (
                ContainerPushAPI papi,
                String scanMode, 
                Object scanModeConfig) 
        throws Exception;
        
        Document buildDocument (
                String uri, 
                String stamp, 
                PartContainer partContainer, 
                MetaContainer metaContainer) throws PushAPIException;
    }
    /**
     * Reads the logger from parent right away, so parent must not be null and must already be able
     * to return its logger.
     */
    public ConnectorContainerHelper(ContainerConnectorTarget parent, String convertAddress) {
        this.connector = parent;
        this.logger = this.connector.getLogger();
        this.convertAddress = convertAddress;
    }
    
    /**
     * Passes a null address, which selects the address-less collection helper constructor.
     */
    public ConnectorContainerHelper(ContainerConnectorTarget parent) {
        this(parent,null);
    }
    
    /**
     * Affects only collection helpers created after the call; helpers already open keep the
     * address they were built with.
     */
    public void setConvertAddress(String convertAddress) {
        this.convertAddress = convertAddress;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * Value in milliseconds, forwarded to each ConvertCollectionContainerHelper created later.
     */
    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public boolean isIndexNames() {
        return indexNames;
    }

    /**
     * Read at the start of each item in process, so changing it mid-scan affects the items that
     * follow.
     */
    public void setIndexNames(boolean indexNames) {
        this.indexNames = indexNames;
    }

    public static class NotFoundException extends IOException {
        public NotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Picks the constructor according to convertAddress. Both variants receive the stream, the
     * current container URI, the MIME type and the timeout. The caller owns the result and must
     * close it.
     */
    protected ConvertCollectionContainerHelper getCollectionHelper
    (ContainerInput input, String curi, String mime) 
    throws IOException, TypedException
    {
        if (convertAddress == null) {
            return new ConvertCollectionContainerHelper (input,curi,mime,timeoutMs);
        }
        return new ConvertCollectionContainerHelper (convertAddress,input,curi,mime,timeoutMs);
    }

    // -----
    // Scanning globals

    public abstract class ContainerPushAPI extends PushAPI {
        /**
         * Deletes that receive the entry or status object itself, so wrappers carrying a container
         * stamp can also remove the subtree beneath that URI.
         */
        public abstract void deleteDocument (SyncedEntry entry) throws PushAPIException;
        public abstract void deleteDocument (DocumentStatus status) throws PushAPIException;
    }

    /**
     * Nested item URIs are mapped to their root container URI, so tokens are looked up only for
     * documents the target actually stores.
     */
    public MetaContainer getDocumentSecurityTokens(String uri) throws IOException {
        if ( ConnectorContainersCommon.isContainerItem(uri) ) {
            String rootUri = ConnectorContainersCommon.getRootContainerUri(uri);
            return connector.getDocumentSecurityTokensInternal(rootUri);
        } else {
            return connector.getDocumentSecurityTokensInternal(uri);    
        }
    }

    /**
     * A new PushAPIHelper wraps papi on each scan. Every document the target pushes passes through
     * its addDocument container detection.
     */
    public void scan(PushAPI papi, String scanMode, Object scanModeConfig) throws Exception {
        ContainerPushAPI containerPapi = new PushAPIHelper(papi);
        connector.scanInternal (containerPapi, scanMode, scanModeConfig);
    }

    /**
     * Forwards the abort request unchanged to the target connector.
     */
    public void selfAbortScan(String reason) {
        connector.selfAbortScan(reason);
    }
    
    // -----
    // Fetching globals
    
    /** Returns how the given container item should be used as main (master) part; null by default. */
    protected ContainerMainPartInfos getMainPartInfo
        (ConnectorRootStream root, ContainerItem item) {
        // With this default no item is ever chosen as main. Every item is then pushed as its own
        // document, mainDoc stays null, and updateEnd pushes the container marker.
        return null;
    }
    
    /**
     * Returns an extra part to append to the merged main document. Null, the default, appends
     * nothing and skips the master-part renaming.
     */
    protected Part getMainPart(ConnectorRootStream parent) {
        return null;
    }
    
    /**
     * process calls this twice per item, once before the item's data is fetched and once after.
     * PushAPIHelper.addDocument also calls it for a whole pushed document. Returning false
     * anywhere rejects the item, apart from metadata-only indexing.
     */
    protected boolean filterItem(ContainerItem item, boolean isContainer) {
        return true;
    }
    
    /**
     * Compares the stored stamp with the container form of stamp. An equal stored stamp gives
     * STATUS_FRESH. A different or missing stored stamp for an existing document gives
     * STATUS_UPDATE. A document that does not exist gives STATUS_NEW.
     */
    protected int updateStart(PushAPI papi, String url, String stamp) throws PushAPIException {
        
        String containerStamp = ConnectorContainersCommon.getContainerStamp(stamp);
        
        DocumentStatus ds = papi.getDocumentStatus(url);
        boolean isUpdate = ds.isExist();
        String papiStamp = isUpdate ? ds.getStamp() : null;       
        
        // Freshness needs both an existing entry and a non-null stored stamp. A document stored
        // without a stamp is always treated as an update.
        if (isUpdate && papiStamp != null && papiStamp.equals(containerStamp) ) return STATUS_FRESH;
                
        log (Level.DEBUG, "Updating container stamp: " + url 
                + " == " + containerStamp
                + (papiStamp!=null ? ( " previous == " + papiStamp ) : "" ));

        return isUpdate ? STATUS_UPDATE : STATUS_NEW;
    }
    
    /**
     * Pushes the container's own marker document unless noDocument is true. process passes true
     * exactly when a main document was built, because that document already occupies the container
     * URI.
     */
    protected void updateEnd(PushAPI papi, ConnectorRootStream root, boolean noDocument) throws PushAPIException {
        
        String url = root.uri;
        String stamp = root.stamp;
        List<Meta> props = root.props;
        // root.security must not be null here, even when noDocument is true, because getList is
        // called before the check.
        List<Meta> securityList = root.security.getList();
        
        if (!noDocument) {
            // The marker has no parts. It carries only the isContainer flag, the root's properties
            // and its security metas, under the container form of the stamp.
            PartContainer pc = new PartContainer();
            
            String containerStamp = ConnectorContainersCommon.getContainerStamp(stamp);
            
            MetaContainer metaContainer = new MetaContainer();
            // The flag is the first meta added. Root properties and security metas follow, each in
            // list order.
            metaContainer.addMeta("isContainer", String.valueOf(true));
            if (props != null) {
                for (Meta meta : props)
                    metaContainer.addMeta(meta);
            }
            if (securityList != null) {
                for (Meta meta : securityList)
                    metaContainer.addMeta(meta);
            }
            
            
            // Uses the stamp from getContainerStamp rather than the raw stamp. updateStart
            // compares against the same form on the next scan.
            Document d = buildDocument(url, containerStamp, pc, metaContainer);
             
            log(Level.DEBUG, "Updated container stamp: " + url + " == " + containerStamp);
            papi.addDocument(d);
        }
    }
    
    /**
     * Indexes every item of the container that parent describes. This method catches and logs
     * exceptions from its own body, so callers only see failures from opening the collection
     * helper. Nested containers are handled by calling it recursively with a child stream that
     * shares parent.path and parent.security.
     */
    public void process(PushAPI papi, ConnectorRootStream parent) throws Exception {
        // Created outside the try block, so a failure to open the container propagates to the
        // caller instead of being logged here. The finally clause closes the helper on every other
        // path.
        ConvertCollectionContainerHelper helper = getCollectionHelper(
                parent.input, parent.uri, parent.mime);
        try  {
            
            // Process start
            
            Set<String> urlSeen = null;
            // urlSeen is created only for STATUS_UPDATE. It is then the signal for per-item stamp
            // checks, for "Updating" wording in logs and for the deletion sweep after the loop.
            switch (updateStart(papi, parent.uri,parent.stamp)) {
            default:
                log(Level.DEBUG, "Container is to be added: " + parent.uri);
                break;
            case STATUS_UPDATE:
                log(Level.DEBUG, "Container is to be updated: " + parent.uri);
                urlSeen = new HashSet<String>();
                break;
            case STATUS_FRESH:
                log(Level.DEBUG, "Container is up-to-date: " + parent.uri);
                // Returning here still runs the finally clause, which closes the helper. Items of
                // an up-to-date container, including nested ones, are never opened.
                return;
            }
        
            // Only the first item for which getMainPartInfo returns non-null becomes the main
            // item. For every later item, the returned info is used only for MIME deduplication.
            boolean mainSeen = false;
            // Collects a reference for each item that is not held back as the main document. If a
            // main document is built, these become its numbered attachment metas.
            ArrayList<ContainerChildrensReference> childrensRefs = new ArrayList<ContainerChildrensReference>();
            Document mainDoc = null;
            
            // Taken from the main item's info. They limit which child references survive as
            // attachment metas; a max of zero means no limit.
            MIMEFilter childLinksDedupFilter = null;
            int childLinksDedupMax = 0;
            
            //State
            int nDocsSeen=0, nDocsProcessed=0, nDocsFresh=0, nDocsFailed=0;
            
            // The container is iterated once. Each item's data is loaded only when fetchElement is
            // called on it.
            CollectionContainer container = helper.getContainer();
            
            //Parsing the document
            
            for (ContainerItem item : container) {
                // Checked before each item, so an abort takes effect between items rather than in
                // the middle of one.
                checkAbortingOperation();
                
                // Bit 1 of flags marks real items. Entries without it are never counted,
                // referenced, or added to urlSeen.
                if ( (item.flags & 1) == 0) {
                    log (Level.DEBUG, "Document was skipped because not an item: " + item.filename);
                    continue;
                }
                
                // Decided from MIME and filename alone, before the item's data is fetched.
                boolean isContainer = ConvertCollectionContainerHelper.isMimeSupported(item.mime, item.filename);
                
                String itemMime;
                boolean accept = filterItem(item,isContainer);
                boolean itemSkipped = !accept;
                // Metadata-only indexing is decided by the global indexNames setting, never per
                // item.
                boolean itemMeta = indexNames;
                boolean hasData=false;
                              
                // Case the item contains a stream
                if (accept) {
                    try {
                        // Fills item.data. A NoSuchElementException leaves hasData false, and the
                        // item is then at most indexed as metadata.
                        container.fetchElement(item);
                        // When a size is declared, the fetched data must have exactly that length.
                        // This RuntimeException is not caught by the inner handler, so it ends the
                        // whole container at the outer catch, before the deletion sweep and
                        // updateEnd.
                        if ( item.size != 0 && item.data.length != item.size) {
                            throw new RuntimeException("item.size != 0 && item.data.length != item.size");
                        }
                        // An item still without an identifier after fetching is dropped with no
                        // document, reference or count. Because it is also not added to urlSeen,
                        // the sweep deletes any stored copy of it.
                        if ( item.identifier==null || item.identifier.length()==0 ) {
                            continue;
                        }
                        else if (item.size > 0) {
                            // Only a positive size counts as data. An empty item can therefore
                            // never be accepted, only indexed as metadata.
                            hasData = true;
                        }
                    } catch (NoSuchElementException e) {
                        log (Level.WARN, "data could not be fetched: " + item.filename, e);
                    }
                }
                            
                // Once we know that the stream has been parsed rerun the filter if necessary
                accept = accept 
                && hasData
                && filterItem(item,isContainer); 
                // After this pass, acceptance needs the first filter result, real data and a
                // second filterItem call that can look at the fetched item. Example: a 0-byte item
                // that passed the first filter is now rejected, and with indexNames on it
                // continues as a metadata-only document.
                itemSkipped = !accept;
                
                // A rejected item is skipped only when metadata-only indexing is off. Otherwise it
                // continues with accept still false, which later routes it to the plain-document
                // branch without a part.
                if (itemSkipped && !itemMeta) {
                    itemMime = item.mime;
                    log (Level.DEBUG, "Item was skipped: " + item.filename + 
                            " (mime=" + ( itemMime!=null ? itemMime : "unknown") + ")" );
                    continue;
                }                               
                else {
                    itemMime = item.mime;
                    if (accept)
                        log (Level.TRACE, "Item was accepted: " + item.filename +  " (mime=" + ( itemMime!=null ? itemMime : "unknown") + ")" );
                    else
                        log (Level.TRACE, "Item (meta-data only) was accepted: " + item.filename +  " (mime=" + ( itemMime!=null ? itemMime : "unknown") + ")" );
                }
                
                ContainerMainPartInfos mainItem = null;
                boolean keepThisPartForPartInfo = false;
                
                // The main item is searched for only until one is found, so items after it never
                // become main.
                if (!mainSeen) {
                    mainItem = getMainPartInfo(parent, item);
                    if (mainItem != null) {
                        mainSeen =true;
                        // With addLinks true the item is held back as mainDoc rather than pushed,
                        // and it gets no child reference of its own.
                        if (mainItem.addLinks)
                            keepThisPartForPartInfo=true;
                        else
                            keepThisPartForPartInfo=false;
                        childLinksDedupFilter = mainItem.dedupFilter;
                        childLinksDedupMax = mainItem.dedupMax;
                        log (Level.TRACE, "Document will be merged in parent container as uri: " + parent.uri);
                    }
                } else {
                    // For later items, getMainPartInfo may drop the item when its dedupFilter
                    // accepts the item's MIME. Such an item is neither counted nor added to
                    // urlSeen, so the sweep removes any stored copy of it.
                    ContainerMainPartInfos mainInfo = getMainPartInfo(parent, item);
                    if (mainInfo != null && mainInfo.dedupFilter != null 
                            && item.mime != null && mainInfo.dedupFilter.accept(item.mime)) {
                        log (Level.DEBUG, "Document was deduped: " + item.filename);
                        continue;
                    }
                }
                
                // With inParent, the main item is indexed under the container's own URI and stamp
                // instead of a URI and stamp derived from the item.
                boolean useContainerUri = (mainItem != null) && mainItem.inParent;
                String itemUrl = !useContainerUri ? ConnectorContainersCommon.getContainerItemUri(parent.uri,item) : parent.uri;
                List<Meta> props = ConnectorContainersCommon.getContainerItemMetas(item);
                
                // Stores only the part of itemUrl after parent.uri, so itemUrl must begin with
                // parent.uri. The sweep compares the same suffix taken from each stored entry: for
                // a parent URI P and an item URI P+S, S is stored and matched.
                if (urlSeen != null && !useContainerUri) urlSeen.add(itemUrl.substring(parent.uri.length()));
                nDocsSeen++;
                
                // Derived from the item and the container's stamp, so a changed container stamp
                // also changes the stamp of every item inside it.
                String itemStamp = !useContainerUri ? ConnectorContainersCommon.getStamp(item,parent.stamp) : parent.stamp;
                
                // A reference is recorded before the freshness check, so unchanged items still
                // appear as attachments of the main document. For an inParent item that is not
                // held back, the suffix is the empty string.
                if ( !keepThisPartForPartInfo ) {
                    ContainerChildrensReference childRef = new ContainerChildrensReference();
                    childRef.urlSuffix = itemUrl.substring(parent.uri.length());
                    childRef.mime = itemMime;
                    childRef.size = item.size;
                    childRef.name = ConnectorContainersCommon.getContainerItemName(item);
                    childrensRefs.add(childRef);
                }
                
                // Per-item freshness is checked only when the container is being updated and the
                // item has its own URI. New containers push every item without lookups.
                if (!useContainerUri && urlSeen != null) {
                    
                    DocumentStatus ds = papi.getDocumentStatus(itemUrl);
                    if (ds.isExist()) log (Level.TRACE, "Stamp check: " + itemUrl + " == " + ds.getStamp() + " <=> " + itemStamp);
                    if ( ds.isExist() && ds.getStamp().equals(itemStamp)) {
                        log (Level.DEBUG, "Document is up-to-date: " + itemUrl);
                        nDocsFresh++;
                        // A fresh nested container is skipped entirely, so its own items are
                        // neither read nor re-checked.
                        continue;
                    }
                }
                nDocsProcessed++;
                
                // Only accepted containers are descended into. No document is pushed for them
                // here; the recursive call pushes their marker or main document through updateEnd.
                if (accept && isContainer) {
                    log (Level.TRACE,"Document is a container: " + item.filename);
                    // downLevel here is paired with upLevel in the finally clause, so the shared
                    // depth stays correct even when the child fails.
                    parent.path.downLevel(item);
                    try {
                        // Chain the new fetcher
                        ContainerInput itemStream = new ContainerInput(item.data);
                        // The child shares parent.path and parent.security, and takes this item's
                        // URI, MIME and stamp as its own root values.
                        ConnectorRootStream child = new ConnectorRootStream(parent.path, itemStream, 
                                itemUrl, itemMime, itemStamp, props, parent.security);
                        // canDownLevel enforces the container depth limit. Past that limit the
                        // nested container is neither expanded nor pushed as a document.
                        if (parent.path.canDownLevel()) {
                            log (Level.TRACE, "Can go down for " + item.filename + ": depth=" 
                                    + parent.uri 
                                    + Integer.toString(parent.path.currentDepth)
                                    + " ; "
                                    + "maxContainerDepth=" 
                                    + Integer.toString(parent.path.getMaxContainerDepth()) );
                            process(papi,child);
                        } else {
                            // At trace level, the exception is thrown and caught only so that the
                            // debug entry carries a stack trace of the current recursion.
                            if (logger.isTraceEnabled()) {
                                try {
                                    throw new Exception ("debug");
                                } catch (Exception exc) {
                                    log (Level.DEBUG, "Can not go down for " + item.filename + ": depth=" 
                                        + parent.uri 
                                        + Integer.toString(parent.path.currentDepth)
                                        + " ; "
                                        + "maxContainerDepth=" 
                                        + Integer.toString(parent.path.getMaxContainerDepth()),
                                        exc);
                                }
                            }  else {
                                log (Level.DEBUG, "Can not go down for " + item.filename + ": depth=" 
                                        + parent.uri 
                                        + Integer.toString(parent.path.currentDepth)
                                        + " ; "
                                        + "maxContainerDepth=" 
                                        + Integer.toString(parent.path.getMaxContainerDepth()) );
                            }    
                        }
                    } catch (Exception exc) {
                        // The recursive process logs its own failures, so errors arriving here
                        // mostly come from opening the nested helper, which happens outside that
                        // method's try block.
                        log (Level.WARN, "Unable to open: " + parent.uri, exc);
                        nDocsFailed++;
                    } finally {
                        parent.path.upLevel();
                    }
                } else {
                    // Reached by non-containers, by rejected containers kept as metadata, and by
                    // accepted items that are not containers.
                    if (isContainer)
                        log (Level.TRACE, "Container was refused: " + item.filename);
                    else if (itemSkipped)
                        log (Level.TRACE, "Document was refused: " + item.filename);
                    else
                        log (Level.TRACE, "Document processed: " + item.filename);
                    try {
                        PartContainer pc = new PartContainer();
                        // Items without data get an empty part container, which makes the document
                        // metadata-only.
                        if (hasData) {
                            Part part = ConnectorContainersCommon.getContainerItemPart(item);
                            pc.addPart(part);
                        }
                        
                        String newCpath = ( parent.path.getCPath() != null 
                                ? parent.path.getCPath() + "" : "" );
                        
                        // Both metas are written into props before any merging, so the merge below
                        // treats them like ordinary item properties.
                        ConnectorContainersCommon.setMetasCPath(props, newCpath);
                        ConnectorContainersCommon.setMetasDisplay(props, itemUrl);
                        
                        // Merge container childrens metas to parent metas
                        if (mainItem != null && mainItem.mergeMetas) {
                            
                            // Plan:
                            // Merge child props / container children props into an hashmap
                            // Then merge container childs into parent if not present
                            // Finally rebuild props
                            HashMap<String,String> mapProps = new HashMap<String,String>(); 
                            
                            // Item properties go in first. Entries with a null name or value are
                            // left out of the map and are lost when props is rebuilt.
                            props: {
                                for (Meta prop : props) {
                                    String key = prop.getName();
                                    String value = prop.getValue();
                                    if (key == null || value == null) {
                                        logger.trace( "skipped item prop: " + key + "=" + value );
                                        continue;
                                    }
                                    logger.trace( "merged item prop: " + key + "=" + value );
                                    mapProps.put(key,value);
                                }
                            }

                            // Container-level properties come as a flat array of alternating keys
                            // and values, read two at a time, so the array length must be even.
                            // Item values win over them.
                            containerProps: {
                                if (container.getProps()!=null) {
                                    String[] containerProps = container.getProps(); 
                                    for (int i=0; i<containerProps.length;i+=2) {
                                        String key = containerProps[i+0];
                                        String value = containerProps[i+1];
                                        if (!mapProps.containsKey(key)) {
                                            logger.trace( "merged container prop: " + key + "=" + value );
                                            mapProps.put(key,value);
                                        } else {
                                            logger.trace( "skipped container prop: " + key + "=" + value );
                                        }
                                    }
                                }
                            }
                            
                            // Properties of the container file itself. For an inParent main item
                            // they overwrite matching item and container values. Otherwise they
                            // only fill missing keys. Example: with "title" set on the item, the
                            // file's "title" replaces it only when useContainerUri is true.
                            containerFileProps: {
                                for (Meta prop : parent.props) {
                                    String key = prop.getName();
                                    String value = prop.getValue();
                                    if ( !useContainerUri && mapProps.containsKey(key) ) {
                                        logger.trace( "skipped container file prop: " + key + "=" + value );
                                        continue;
                                    }
                                    logger.trace( "merged container file prop: " + key + "=" + value );
                                    mapProps.put(key,value);    
                                }
                            }                          
                            
                            
                            // remove previous props values before creating new props values according to mapProps
                            props.clear();
                            // props is rebuilt from a HashMap, so duplicate names collapse to one
                            // value and the original meta order is not kept.
                            Iterator<Map.Entry<String,String>> it = mapProps.entrySet().iterator();
                            for ( ; it.hasNext(); ) {
                                Map.Entry<String,String> kv = it.next();
                                String key = kv.getKey();
                                String value = kv.getValue();
                                logger.trace( "added final prop: " + key + "=" + value );
                                props.add(new Meta(key,value));
                            }
                        }
                        
                        // Metas are added in this order: the item's properties, then the
                        // container's security metas, then parent_url pointing at the enclosing
                        // container.
                        MetaContainer mc = new MetaContainer();
                        mc.addMetas(props.toArray(new Meta[0]));
                        mc.addMetas(parent.security);
                        mc.addMeta(new Meta("parent_url", parent.uri));
                        
                        Document d = buildDocument(itemUrl, itemStamp, pc, mc);
                        // An item is either pushed now or held as the main document. A held item
                        // is pushed later, after its attachment metas are added.
                        if ( !keepThisPartForPartInfo ) {
                            log (Level.DEBUG, (urlSeen != null ? "Updating" : "Adding") 
                                    + " " + ( accept ? "document" : "metadata document") + 
                                    ": " + itemUrl + " stamp=" + itemStamp);
                            papi.addDocument(d);
                        }
                        else {
                            // Only the first main item can be held, because mainSeen is set once,
                            // so a second held document is treated as a broken invariant.
                            if (mainDoc != null) {
                                throw new RuntimeException("mainDocument != null");
                            }
                            mainDoc = d;

                            Part part = getMainPart(parent);
                            if (part!=null) {
                                // When the added part is a master part, every master part already
                                // in d is renamed first, so the appended part is the only part
                                // still carrying the master name.
                                if (part.isMaster()) {
                                    for (Part p : d.getPartContainer().getList()) {
                                        if (p.isMaster()) {
                                            log(Level.TRACE, "renaming part "+p.getName()+" into "+CONVERTED_MASTER_PART+" as we have an original container master part");
                                            p.setName(CONVERTED_MASTER_PART);
                                        }
                                    }
                                }
                                d.getPartContainer().addPart(part);
                            }
                        }
                        // incDocument counts the document on the shared path, and checkQuota may
                        // throw NeedInterruptException. That ends the loop, but the sweep and
                        // updateEnd still run, and items not yet reached are absent from urlSeen.
                        parent.path.incDocument();
                        parent.path.checkQuota();
                    } catch (ConnectorContainerPath.NeedInterruptException np) {
                        log (Level.DEBUG, "Interrupted enumeration: " +  np.getMessage());
                        break;
                    } catch (PushAPIException pp) {
                        // A push failure affects only this item; the loop goes on with the next
                        // one.
                        log (Level.ERROR, "Document could not be sent to PushAPI: " + itemUrl, pp);
                    }
                }
            } // for items
            
            
            // Do not forget to delete the already not present urls
            if (urlSeen != null) {
                // To simplify handling, get it as iterable w/o recursive and thats it. Don't go recursive
                for (SyncedEntry doc: papi.enumerateSyncedEntries(parent.uri, EnumerationMode.NOT_RECURSIVE_DOCUMENTS)) {
                    // Only direct children are compared. Any stored child whose suffix was not
                    // recorded in urlSeen during this pass is deleted.
                    if (!urlSeen.contains(doc.getUri().substring(parent.uri.length()))) {
                        log (Level.TRACE, "Document was deleted: " + doc.getUri());
                        // When papi is a PushAPIHelper, this routes through its status lookup,
                        // which also removes the subtree of children stored with container stamps.
                        papi.deleteDocument(doc.getUri());
                    }
                    // A vanished child carrying a container stamp owns its own subtree of nested items;
                    // deleteDocumentRootPath clears those descendants, because the non-recursive
                    // enumeration above never reaches them.
                    if ( !urlSeen.contains(doc.getUri().substring(parent.uri.length()))
                            && ConnectorContainersCommon.isContainerStamp(doc.getStamp()) ) {
                        // Case was a container, remove the data from index
                        log (Level.DEBUG, "Deleting sub-container structure " + doc.getUri()  );
                        papi.deleteDocumentRootPath(doc.getUri(),true);
                    }
                }
            }
            
            
            if (mainDoc != null) {
                
                // Dedup child links according to specified deduplication filter
                for (int i=0;i < childrensRefs.size();i++) {
                    // Removes references whose MIME the filter accepts, and i-- compensates for
                    // the shift after a removal. A non-zero max caps the removals. Example: max 2
                    // with matches at positions 1, 3 and 4 removes the first two matches and keeps
                    // the last one.
                    if (childLinksDedupFilter != null && childLinksDedupFilter.accept(childrensRefs.get(i).mime)) {
                        childrensRefs.remove(i);
                        i--;
                        if (childLinksDedupMax != 0) {
                            childLinksDedupMax--;
                            if (childLinksDedupMax == 0) 
                                break;
                        }
                    }
                }
                // The main document records the container URI as fetch_url, even when the document
                // itself was indexed under an item URI.
                mainDoc.addMeta(new Meta ("fetch_url",parent.uri));
                if (childrensRefs.size() != 0) {
                    // Add links to meta container
                    int attachId =1;
                    // Attachments are numbered from 1. Example: two references give
                    // attachments_count 2, with attachment.1.* and attachment.2.* carrying
                    // url_suffix, mime and size. Each suffix is appended to attachments_url_prefix
                    // to form the child URI.
                    mainDoc.addMeta(new Meta("attachments_count", Integer.toString(childrensRefs.size())));
                    mainDoc.addMeta(new Meta("attachments_url_prefix", parent.uri));
                    
                    for (ContainerChildrensReference child: childrensRefs) {
                        //Child as an url suffix
                        String localPrefix = "attachment."+attachId+".";
                        mainDoc.addMeta(new Meta(localPrefix+"url_suffix", child.urlSuffix));
                        mainDoc.addMeta(new Meta(localPrefix+"mime",child.mime));
                        mainDoc.addMeta(new Meta(localPrefix+"size",Long.toString(child.size)));
                        // item_name is written only for non-empty names, so it may be missing for
                        // some numbers.
                        if (child.name != null && child.name.length() != 0) {
                            mainDoc.addMeta(new Meta(localPrefix+"item_name",child.name ));
                        }
                        attachId++;
                    }
                }
                
                // Always true here, so the log always says "document".
                boolean accept=true;
                log (Level.DEBUG, (urlSeen != null ? "Updating" : "Adding") 
                        + " " + ( accept ? "document" : "metadata document") + 
                        " with " 
                        + childrensRefs.size() 
                        + " attachment(s): " + mainDoc.getUri() + " stamp=" + mainDoc.getStamp());
                // Pushed only after the sweep and the attachment metas are done, so deletions of
                // vanished children come before it.
                papi.addDocument(mainDoc);
                
            }
            
            // A main document stands in for the container marker, so updateEnd skips the marker
            // whenever one was built.
            boolean attachementDeleted = mainDoc != null;
            updateEnd(papi,parent,attachementDeleted);
            log(Level.DEBUG, "Done enumeration: " + parent.uri + 
                    " (" + nDocsSeen + " documents seen, " + nDocsProcessed + " documents processed, " +
                    nDocsFresh + " documents up-to-date, " +
                    nDocsFailed + " documents in error)");
            helper.close();
        } catch (Exception e) {
            // Every exception raised in the body, including aborts, sweep failures and updateEnd
            // failures, is logged at INFO and not rethrown. Callers then see a normal return.
            log (Level.INFO, "Aborting enumeration: " + parent.uri, e);
        } finally {
            safeClose(helper);
        }
    }
    
    /**
     * Resolves an item URI by descending from the root stream one container per URI segment,
     * matching items by identifier. It builds the document only at the last segment. parent is
     * always closed. A missing item ends in NoSuchElementException.
     */
    public Document fetch(ConnectorRootStream parent) throws Exception {
        Document rootFetched = null;
        String uri = parent.uri;
        String rootUri = ConnectorContainersCommon.getRootContainerUri(uri);
        log (Level.TRACE, "fetching root: " + rootUri);
 
        try {
            // A null result means the URI cannot be split into container segments, which is
            // reported as an illegal argument.
            String segments [] = ConnectorContainersCommon.getContainerSegments(uri);
            if (segments == null) {
                throw new IllegalArgumentException("illegal container URI: " + uri);
            }
    
            // For each, open the container
            ContainerInput current = parent.input;
            // curi, mime and stamp are carried from level to level. Each matched item replaces
            // them, mirroring how process derives a child's URI and stamp from its parent.
            String curi =  rootUri;
            String mime = parent.mime;
            String stamp = parent.stamp; 
    
            // Each pass opens the current stream as a container, looks for the item named by one
            // segment, and either builds the final document or moves into that item.
            for ( int i=0; i<segments.length; i++ ) {
                String segment = segments[i];
                String identifier = ConnectorContainersCommon.getContainerIdentifierFromSegment(segment);
                log (Level.TRACE, "fetching next container segment: " + segment + ", item identifier: " + identifier);
    
                // For each step, fetch the given URI:
                ConvertCollectionContainerHelper helper = getCollectionHelper(current,curi,mime);
                // Reset before the search. If it stays null and nothing was built, the segment was
                // not found.
                current = null;
                try {
                    CollectionContainer container = helper.getContainer();
        
                    for (ContainerItem item : container) {
                        // Call aborting operation here too.
                        checkAbortingOperation();
                        if ( (item.flags & 1) == 0)
                            continue;
                        // Some containers supply identifiers only after a fetch, so a fetch is
                        // tried first. A NoSuchElementException just leaves the identifier empty
                        // and the item is skipped.
                        if ( item.identifier==null || item.identifier.length()==0 ) {
                            try { container.fetchElement(item); } catch (NoSuchElementException e) {}
                        }
                        if ( item.identifier==null || item.identifier.length()==0 ) {
                            log(Level.DEBUG, "item not fetched");
                            continue;
                        }
                        if (!item.identifier.equals(identifier)) continue;
                        
                        log (Level.TRACE, "found item: " + identifier);
    
                        // Found ? Fetch the stream data
                        container.fetchElement(item);
    
                        // Set the current uri
                        curi = ConnectorContainersCommon.getContainerItemUri(curi, item);
                        mime = item.mime;
                        // If the item declares no MIME, it falls back to the MIME encoded in the
                        // URI segment.
                        if (mime==null) mime = ConnectorContainersCommon.getContainerMimeFromSegment(segment);
                        // Chained from the previous level's stamp, so a document fetched here gets
                        // the same stamp process gives it during a scan.
                        stamp = ConnectorContainersCommon.getStamp(item,stamp);
    
                        // Last item?
                        if (i == segments.length-1) {
                            // Metas are built from the item with cpath and display set, and the
                            // root stream's security metas are appended. No parent_url meta or
                            // property merging is applied on this path.
                            List<Meta> metas = ConnectorContainersCommon.getContainerItemMetas(item);
                            ConnectorContainersCommon.setMetasCPath(metas, parent.path.getCPath());
                            ConnectorContainersCommon.setMetasDisplay(metas, uri);
                            MetaContainer mc = new MetaContainer();
                            mc.addMetas(metas.toArray(new Meta[0]));
                            mc.addMetas(parent.security);
                            
                            PartContainer pr = new PartContainer();
                            Part part = ConnectorContainersCommon.getContainerItemPart(item);
                            pr.addPart(part);
                            
                            rootFetched = buildDocument(uri,stamp,pr,mc);
                        } else {
                            // Work on the current container
                            current = new ContainerInput(item.data);
                            // Only intermediate segments move down a level; a match on the last
                            // segment builds the document instead.
                            parent.path.downLevel(item);
                        }
                        // Stops at the first item whose identifier matches; later duplicates are
                        // ignored.
                        break;
                    }
                    helper.close();
                } finally {
                    safeClose(helper);
                }
                // Leaving a level without a new stream means either the final document was built
                // or the segment was not found.
                if (current == null) {
                    if (rootFetched == null) {
                        throw new NoSuchElementException("could not find '" + uri + "': "
                                + "sub item '" + identifier + "' not found in '" + curi + "'");
                    }
                    break;
                }
            }
            // parent is closed here and again by safeClose, which ignores IOException.
            parent.close();
        } finally {
            safeClose(parent);
        }
        // Catches the case where the loop ended without building a document or throwing.
        if (rootFetched == null) {
            throw new NoSuchElementException("could not find " + uri);
        }
        return rootFetched;
    }
    
    /**
     * Reports whether the converter class can be loaded. Any Exception from the lookup gives
     * false.
     */
    public static boolean isAvailable() {
        try {
            Class.forName("com.dalvaza.converter.ConvertCollectionContainerHelper");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /** Closes the given object, ignoring any {@link IOException}. */
    protected static void safeClose(Closeable obj) {
        // A null argument is allowed and nothing happens. Errors other than IOException still
        // propagate.
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException e) {}
        }
    }
    
    
    // -----
    // Indexing helper

    protected interface IsContainerInterface {
        /**
         * Implemented by the wrappers for entries stored with container stamps. Both
         * implementations return true.
         */
        public boolean isContainer();
        public String getContainerStamp();
    }
    
    /**
     * Wraps a PushAPI. addDocument expands container-typed documents, lookups replace container
     * stamps with their original form, and deletes of containers also remove their subtree. Most
     * other methods pass through unchanged.
     */
    protected class PushAPIHelper extends ContainerPushAPI {
        protected final PushAPI parent;

        /**
         * Copies a stored entry, keeping the stored container stamp apart while getStamp returns
         * the original form. Callers can then compare it with a stamp the connector computes
         * itself.
         */
        protected class ContainerSyncedEntry extends SyncedEntry implements IsContainerInterface {
            protected final String containerStamp;              
            public ContainerSyncedEntry(SyncedEntry entry) {
                super();
                this.folder = entry.isFolder();
                this.parentIterator = entry.getParentIterator();
                
                this.containerStamp = entry.getStamp();
                // The original stamp is derived from the stored container stamp with
                // getContainerStampOriginal.
                this.stamp = ConnectorContainersCommon.getContainerStampOriginal(containerStamp);
                this.uri = entry.getUri();
            }
            public boolean isContainer() { return true; }
            public String getContainerStamp() { return containerStamp; }
        }
        
        /**
         * The same stamp split as ContainerSyncedEntry, applied to a document status lookup.
         */
        protected class ContainerDocumentStatus extends DocumentStatus implements IsContainerInterface {
            protected final String containerStamp;              
            public ContainerDocumentStatus(DocumentStatus status) {
                super();
                this.exist = status.isExist();
                
                this.containerStamp = status.getStamp();
                this.stamp = ConnectorContainersCommon.getContainerStampOriginal(containerStamp);
                this.uri = status.getUri();
            }
            public boolean isContainer() { return true; }
            public String getContainerStamp() { return containerStamp; }
        }

        public PushAPIHelper (PushAPI parent) {
            super();
            this.parent = parent;
        }
        @Override
        public void addDocument(Document document) throws PushAPIException {
            // The part used is whatever getFirstPart returns, which is the last non-null part. A
            // document without parts is passed through.
            Part firstPart = getFirstPart (document);
            if (firstPart!=null) {             
                // Run a dummy filter, in order to retrieve potential new converted mime
                String mime = getMime (firstPart);
                String filename = firstPart.getFileName();
                
                // Detection uses the converted MIME when present, so a part whose certified type
                // is a container type is expanded even if its filename says otherwise.
                boolean isContainer = ConvertCollectionContainerHelper.isMimeSupported(mime, filename);
                if (isContainer) {
                    ContentStreamSafe cs = firstPart.getContentStreamSafe();
                    
                    ContainerItem item = new ContainerItem();
                    item.charset = firstPart.getEncoding();
                    item.separator = '/';
                    item.filename = filename;
                    // Always 1 here, because this code runs only when isContainer is true. That
                    // marks the synthetic item as a real item for filterItem.
                    item.flags = isContainer ? 1 : 0;
                    item.identifier = null;
                    item.mime = mime;
                    item.size = cs.getStreamLength();
                    // filterItem sees no identifier and no data here. A rejection sends the whole
                    // document unexpanded to the wrapped PushAPI.
                    if (filterItem(item,isContainer)) {
                        try {

                            // The part's stream and declared length become the root input of a new
                            // container walk.
                            ContainerInput output = new ContainerInput(
                                    cs.getContentInputStream().getStreamReference(),item.size);
                            // The root stream takes the pushed document's URI, stamp and metas,
                            // plus the security metas taken from its meta container.
                            ConnectorRootStream parentStream = new ConnectorRootStream(output, document.getUri(),
                                    mime, document.getStamp(), document.getMetaContainer().getList(), SecurityMeta.getSecurityMetas(document.getMetaContainer()));
                            // process receives the wrapped PushAPI, not this wrapper, so items and
                            // markers go straight through without detection here; nested
                            // containers are handled by process recursing. The pushed document
                            // itself is never sent on.
                            process(parent, parentStream);
                            return;
                        } catch (Exception cs_were_are_unable_to_open) {
                            // Failures from building the stream or opening the container reach the
                            // caller as a PushAPIException.
                            throw new PushAPIException (cs_were_are_unable_to_open);
                        }
                    }
                }
            }
            // Documents that are not containers, that have no part, or that filterItem rejects
            // reach the wrapped PushAPI unchanged.
            parent.addDocument(document);
        }
        @Override
        public void addDocumentList(Document[] documents) throws PushAPIException {
            // The abort check runs after each document. An abort silently ends the batch and the
            // remaining documents are not pushed.
            for (Document d : documents) {
                addDocument(d);
                try {
                    checkAbortingOperation();
                } catch (ConnectorAbortingException interrupted) {
                    break;
                }
            }
        }
        @Override
        public boolean areDocumentsSearchable(BigInteger serialNumber) throws PushAPIException {
            return parent.areDocumentsSearchable(serialNumber);
        }
        @Override
        public void clearAllCheckpoints() throws PushAPIException {
            parent.clearAllCheckpoints();
        }
        @Override
        public long countSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
            return parent.countSyncedEntries(rootPath, mode);
        }
        @Override
        @Deprecated
        public void deleteDocument(String uri) throws PushAPIException {
            // A status lookup comes first, so URIs stored with container stamps have their subtree
            // deleted too.
            deleteDocument (getDocumentStatus(uri));
        }
        @Override
        @Deprecated
        public void deleteDocumentList(String[] uris) throws PushAPIException {
            for (String uri : uris) {
                // Goes through the overriding deleteDocument above, so each URI gets the same
                // container-aware handling.
                deleteDocument(uri);
                try {
                    checkAbortingOperation();
                } catch (ConnectorAbortingException interrupted) {
                    break;
                }
            }
        }
        @Override
        @Deprecated
        public void deleteDocumentList(int[] documentId, int[] sliceId) throws PushAPIException {
            parent.deleteDocumentList(documentId, sliceId);
        }
        @Override
        public void deleteDocumentRootPath(String rootPath, boolean recursive) throws PushAPIException {
            parent.deleteDocumentRootPath(rootPath, recursive);
        }
        @Override
        public void deleteDocumentRootPath(String rootPath, boolean deleteContainedDocuments, boolean deleteFromCache) throws PushAPIException {
            parent.deleteDocumentRootPath(rootPath, deleteContainedDocuments, deleteFromCache);
        }
        @Override
        public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
            return parent.enumerateCheckpointInfo();
        }
        @Override
        public Iterable<CheckpointInfo> enumerateCheckpointInfo(
                boolean includeSynchronizedCheckpoints) throws PushAPIException {
            return parent.enumerateCheckpointInfo(includeSynchronizedCheckpoints);
        }
        @Override
        public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode recursiveMode) 
        throws PushAPIException {
            // The whole enumeration is copied into a list before returning. Entries with container
            // stamps are wrapped, so deletes passed back through this API clear their subtree.
            List<SyncedEntry> results = new ArrayList<SyncedEntry>();
            Iterable<SyncedEntry> entries = parent.enumerateSyncedEntries(rootPath,recursiveMode);
            for (SyncedEntry entry : entries) {
                if (ConnectorContainersCommon.isContainerStamp(entry.getStamp())) {
                    results.add(new ContainerSyncedEntry(entry));
                } else {
                    results.add(entry);
                }
            }
            return results;
        }
        @Override
        public String getCheckpoint(String name) throws PushAPIException {
            return parent.getCheckpoint(name);
        }
        @Override
        public CheckpointInfo getCheckpoint(String name, boolean includeSynchronizedCheckpoints) throws PushAPIException {
            return parent.getCheckpoint(name, includeSynchronizedCheckpoints);
        }
        @Override
        public String getConnectorName() {
            return parent.getConnectorName();
        }
        @Override
        public DocumentStatus getDocumentStatus(String uri) throws PushAPIException {
            DocumentStatus status = parent.getDocumentStatus(uri); 
            // Only statuses with container stamps are wrapped. Any other status is returned as the
            // wrapped PushAPI produced it.
            if (ConnectorContainersCommon.isContainerStamp(status.getStamp())) {
                return new ContainerDocumentStatus(status);
            }
            return status;
        }
        @Override
        public DocumentStatus[] getDocumentStatusList(String[] urls) throws PushAPIException {
            DocumentStatus[] status =  parent.getDocumentStatusList(urls);
            // Replaced in place in the array from the wrapped PushAPI, which is then returned.
            for (int i=0;i<status.length;i++) {
                if ( ConnectorContainersCommon.isContainerStamp(status[i].getStamp()) ) {
                    status[i] = new ContainerDocumentStatus(status[i]);
                }
            }
            return status;
        }
        @Override
        public void ping() throws PushAPIException {
            parent.ping();
        }
        @Override
        public BigInteger setCheckpoint(String value, String checkpointName, boolean asynchronous) throws PushAPIException {
            return parent.setCheckpoint(value, checkpointName,asynchronous);
        }
        @Override
        public void startPushSession() throws PushAPIException {
            parent.startPushSession();
        }
        @Override
        public void stopPushSession(boolean terminate) throws PushAPIException {
            parent.stopPushSession(terminate);
        }
        @Deprecated
        public void sync() throws PushAPIException {
            // Delegates to synchronize and drops the serial number it returns.
            synchronize();
        }
        @Override
        public BigInteger synchronize() throws PushAPIException {
            return parent.synchronize();
        }
        @Override
        public void triggerIndexingJob() throws PushAPIException {
            parent.triggerIndexingJob();
        }
        @Override
        public void updateDocument(Document document,String[] fields) throws PushAPIException {
            parent.updateDocument(document,fields);
        }
        @Override
        public void updateDocumentList(Document[] documents,String[][] fields) throws PushAPIException {
            parent.updateDocumentList(documents,fields);
        }
        @Override
        public void updateDocumentMetas(String uri, String stamp, MetaContainer metaContainer) throws PushAPIException {
            parent.updateDocumentMetas(uri, stamp, metaContainer);
        }
        @Override
        public void updateDocumentMetasList(String[] uri, String[] stamp, MetaContainer[] metaContainer) throws PushAPIException {
            parent.updateDocumentMetasList(uri,stamp,metaContainer);
        }
        @Override
        public void deleteDocument(DocumentStatus status) throws PushAPIException {
            // Only the container wrappers implement IsContainerInterface. Any other status is
            // deleted as a plain document.
            if (status instanceof IsContainerInterface) {
                IsContainerInterface is = IsContainerInterface.class.cast(status);
                deleteDocument(status.getUri(), is.isContainer());
            } else {
                deleteDocument(status.getUri(), false);
            }
        }
        @Override
        public void deleteDocument(SyncedEntry entry) throws PushAPIException {
            // Follows the same dispatch as the status variant, here for entries from
            // enumerateSyncedEntries.
            if (entry instanceof IsContainerInterface) {
                IsContainerInterface is = IsContainerInterface.class.cast(entry);
                deleteDocument(entry.getUri(), is.isContainer());
            } else {
                deleteDocument(entry.getUri(), false);
            }
        }
        /**
         * For a container, everything under uri plus "/" is deleted before the entry itself. The
         * entry is deleted in both cases.
         */
        protected void deleteDocument(String uri, boolean isContainer) throws PushAPIException {
            if (isContainer) {
                parent.deleteDocumentRootPath(uri + "/");
            }
            parent.deleteDocument(uri);
        }
    }

    /**
     * Walks all parts and keeps the last non-null one seen. Returns null when the container has no
     * non-null part.
     */
    protected static Part getFirstPart(Document document) {
        Part part = null;
        for (Part p: document.getPartContainer()) {
            if (p!=null) part=p;    
        }
        return part;
    }
    
    /**
     * Order of precedence: the certified MIME, then the MIME hint, then a type derived from the
     * filename. Returns null when all three are missing.
     */
    protected static String getMime(Part part) {
        String converted = part.getCertifiedMime();
        if (converted == null) {
            converted = part.getMimeHint();
            if (converted == null) {
                String filename = part.getFileName();
                if (filename!=null) {
                    converted = MIMETools.getFilenameMime(filename);
                }
            }
        }
        return converted;
    }

    /**
     * Opens the root container of uri through the target connector and wraps the stream of its
     * part with the declared length. The root stream keeps the full item URI so fetch can split it
     * into segments.
     */
    public ConnectorRootStream getRootItem(String uri, String[] securityTokens, boolean securityCheck) throws Exception {
        Document doc = connector.fetchInternal (ConnectorContainersCommon.getRootContainerUri(uri),securityTokens,securityCheck);
        
        Part part = getFirstPart(doc);
        // A root document without any part cannot be opened as a container.
        if (part==null) 
            throw new Exception ("part does not contain any data stream");
        MetaContainer mreader = doc.getMetaContainer();
        InputStream is = part.getStream();
        long length = part.getLength();
        ContainerInput input = new ContainerInput(is,length);
        
        String sMime = getMime(part);    
        MetaContainer mc = new MetaContainer();
          
        // Security metas are built only from the caller's tokens, not from the fetched document.
        // Null tokens give an empty security container.
        if (securityTokens != null) {
            for (String token : securityTokens) {
                mc.addMeta(new SecurityMeta(token));
            }
        }
        return new ConnectorRootStream (input,uri,sMime,doc.getStamp(),mreader.getList(),mc);
    }

    /**
     * Every document this helper creates passes through here, so overriding it changes item, main
     * and marker documents alike.
     */
    public Document buildDocument(String uri, String stamp, 
            PartContainer pc, MetaContainer mc) throws PushAPIException {
        return new Document(uri,stamp,pc,mc);
    }

    /**
     * Scan lifecycle callbacks are accepted and ignored, since the helper keeps no scan state
     * between calls.
     */
    public void onScanAborted() { }

    public void onScanSuspended() throws Exception { }
    
    public void onScanResumed() throws Exception { }

    /**
     * Item URIs are resolved through the container walk. Any other URI goes straight to the target
     * connector.
     */
    public Document fetch(String uri, String[] securityTokens, boolean securityCheck) throws Exception {
        if (ConnectorContainersCommon.isContainerItem(uri)) {
            ConnectorRootStream source = getRootItem(uri, securityTokens, securityCheck);
            return fetch(source);
        } else {
            return connector.fetchInternal (uri,securityTokens,securityCheck);
        }
    }

    /**
     * Forwards to the target connector, so aborts requested there stop the item loops in process,
     * fetch and the batch methods.
     */
    public void checkAbortingOperation() throws ConnectorAbortingException {
        connector.checkAbortingOperation();
    }
    
    /**
     * Both overloads forward to the connector's logger. The Level constants passed throughout are
     * Priority values in log4j.
     */
    protected void log(Priority priority, Object message) {
        logger.log(priority, message);
    }

    protected void log(Priority priority, Object message, Throwable t) {
        logger.log(priority, message, t);
    }
}
