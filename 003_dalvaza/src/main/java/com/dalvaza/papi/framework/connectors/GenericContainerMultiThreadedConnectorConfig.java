/*
 * Bean configuration of the multithreaded connectors, built on ConnectorConfig. Each setting keeps
 * its default in its field and pairs a getter with a setter that carries the label, the
 * description and the mandatory flag; only the root paths setter is marked mandatory. getMethods
 * appends these property names to the parent's list. Boolean settings are set through
 * BooleanChecked, and indexNames also has a String setter.
 */
package com.dalvaza.papi.framework.connectors;

import com.dalvaza.config.bean.BooleanChecked;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Configuration of the multithreaded connectors: root paths, the folder and document thread
 * pools, deletion, and how containers (archives) found in the source are expanded.
 */
public class GenericContainerMultiThreadedConnectorConfig extends ConnectorConfig {
    /**
     * These are the keys passed to buildStartKeyFromConf when a scan starts. If the value is null,
     * the scan queues nothing, runs a clean-up with no helpers and still sets the end checkpoint.
     */
    protected RootPathConfig[] rootPaths;
    protected boolean indexNames = false;
    /**
     * The default is 100 × 1024 × 1024 = 104,857,600 bytes; the L suffix makes the product a long.
     */
    protected long maxInputSize = 100L * 1024 * 1024;
    protected boolean neverSendDelete = false;
    /**
     * Sets the capacity of the document and folder queues. newPool in
     * GenericMultiThreadedConnector raises values below 1 to 1, and a full queue makes the
     * submitting thread run the operation itself.
     */
    protected int maxDocQueued = 1000;
    protected int maxFolderQueued = 1000;
    /**
     * Sets the thread counts of the document and folder pools, used as both core and maximum size;
     * a value below 1 makes the ThreadPoolExecutor constructor throw IllegalArgumentException when
     * a scan starts.
     */
    protected int nbPipelineDocumentThread = 4;
    protected int nbPipelineFolderThread = 2;

    /**
     * When false, GenericContainerMultiThreadedConnector adds container keys as plain documents;
     * the flag is read as each add operation runs, not when it is built.
     */
    protected boolean enableContainers = false;
    protected int maxContainerDepth = 2;
    protected int maxContainerDocumentsPerLevel = 10000;
    protected int maxContainerDocumentsTotal = 10000;
    protected String cPathStopFilter;
    protected String containerMimeFilter;
    protected String itemMimeFilter;
    protected String itemExtensions;
    protected String containerConvertAddress;
    /**
     * Timeouts are in milliseconds, so the default of 30000 ms is 30 seconds.
     */
    protected int containerTimeoutMs = 30000;
    protected int containerTimeoutFetchMs = 30000;
    protected String mainPartParentMimeFilter;

    public RootPathConfig[] getRootPaths() {
        return rootPaths;
    }

    @IsMandatory(true)
    @PropertyLabel("Root paths")
    @PropertyDescription("The keys the scan starts from")
    public void setRootPaths(RootPathConfig[] rootPaths) {
        this.rootPaths = rootPaths;
    }

    public boolean getIndexNames() {
        return indexNames;
    }

    @IsMandatory(false)
    @PropertyLabel("Index names")
    @PropertyDescription("Index the metas of the items that are filtered out")
    public void setIndexNames(BooleanChecked indexNames) {
        // A null BooleanChecked throws NullPointerException from booleanValue, and the field keeps
        // its previous value.
        this.indexNames = indexNames.booleanValue();
    }

    public void setIndexNames(String indexNames) {
        // The text is trimmed and then parsed without regard to case: " TRUE " gives true, while
        // "yes" or "1" give false. A null string throws NullPointerException from trim.
        this.indexNames = Boolean.parseBoolean(indexNames.trim());
    }

    public long getMaxInputSize() {
        return maxInputSize;
    }

    /**
     * Reads the same long field as getMaxInputSize.
     */
    public long getMaxInputSizeLong() {
        return maxInputSize;
    }

    @IsMandatory(false)
    @PropertyLabel("Maximum input size")
    @PropertyDescription("Maximum size in bytes of a content to push")
    public void setMaxInputSize(long maxInputSize) {
        this.maxInputSize = maxInputSize;
    }

    public boolean getNeverSendDelete() {
        return neverSendDelete;
    }

    @IsMandatory(false)
    @PropertyLabel("Never send delete")
    @PropertyDescription("Keep in the index the documents that disappeared from the source")
    public void setNeverSendDelete(BooleanChecked neverSendDelete) {
        // When true, GenericMultiThreadedConnector.cleanUp skips every commitDeletes call, so the
        // clean-up of a scan deletes nothing.
        this.neverSendDelete = neverSendDelete.booleanValue();
    }

    public int getMaxDocQueued() {
        return maxDocQueued;
    }

    @IsMandatory(false)
    @PropertyLabel("Maximum queued documents")
    public void setMaxDocQueued(int maxDocQueued) {
        this.maxDocQueued = maxDocQueued;
    }

    public int getMaxFolderQueued() {
        return maxFolderQueued;
    }

    @IsMandatory(false)
    @PropertyLabel("Maximum queued folders")
    public void setMaxFolderQueued(int maxFolderQueued) {
        this.maxFolderQueued = maxFolderQueued;
    }

    public int getNbPipelineDocumentThread() {
        return nbPipelineDocumentThread;
    }

    @IsMandatory(false)
    @PropertyLabel("Document threads")
    public void setNbPipelineDocumentThread(int nbPipelineDocumentThread) {
        this.nbPipelineDocumentThread = nbPipelineDocumentThread;
    }

    public int getNbPipelineFolderThread() {
        return nbPipelineFolderThread;
    }

    @IsMandatory(false)
    @PropertyLabel("Folder threads")
    public void setNbPipelineFolderThread(int nbPipelineFolderThread) {
        this.nbPipelineFolderThread = nbPipelineFolderThread;
    }

    public boolean getEnableContainers() {
        return enableContainers;
    }

    @IsMandatory(false)
    @PropertyLabel("Enable containers")
    @PropertyDescription("Index the items of containers (archives) one by one")
    public void setEnableContainers(BooleanChecked enableContainers) {
        this.enableContainers = enableContainers.booleanValue();
    }

    public int getMaxContainerDepth() {
        return maxContainerDepth;
    }

    @IsMandatory(false)
    @PropertyLabel("Maximum container depth")
    public void setMaxContainerDepth(int maxContainerDepth) {
        this.maxContainerDepth = maxContainerDepth;
    }

    public int getMaxContainerDocumentsPerLevel() {
        return maxContainerDocumentsPerLevel;
    }

    @IsMandatory(false)
    @PropertyLabel("Maximum container documents per level")
    public void setMaxContainerDocumentsPerLevel(int maxContainerDocumentsPerLevel) {
        this.maxContainerDocumentsPerLevel = maxContainerDocumentsPerLevel;
    }

    public int getMaxContainerDocumentsTotal() {
        return maxContainerDocumentsTotal;
    }

    @IsMandatory(false)
    @PropertyLabel("Maximum container documents")
    public void setMaxContainerDocumentsTotal(int maxContainerDocumentsTotal) {
        this.maxContainerDocumentsTotal = maxContainerDocumentsTotal;
    }

    public String getCPathStopFilter() {
        return cPathStopFilter;
    }

    @IsMandatory(false)
    @PropertyLabel("Category path stop filter")
    public void setCPathStopFilter(String cPathStopFilter) {
        this.cPathStopFilter = cPathStopFilter;
    }

    public String getContainerMimeFilter() {
        return containerMimeFilter;
    }

    @IsMandatory(false)
    @PropertyLabel("Container MIME filter")
    public void setContainerMimeFilter(String containerMimeFilter) {
        this.containerMimeFilter = containerMimeFilter;
    }

    public String getItemMimeFilter() {
        return itemMimeFilter;
    }

    @IsMandatory(false)
    @PropertyLabel("Item MIME filter")
    public void setItemMimeFilter(String itemMimeFilter) {
        this.itemMimeFilter = itemMimeFilter;
    }

    public String getItemExtensions() {
        return itemExtensions;
    }

    @IsMandatory(false)
    @PropertyLabel("Item extensions")
    public void setItemExtensions(String itemExtensions) {
        this.itemExtensions = itemExtensions;
    }

    public String getContainerConvertAddress() {
        return containerConvertAddress;
    }

    @IsMandatory(false)
    @PropertyLabel("Container converter address")
    public void setContainerConvertAddress(String containerConvertAddress) {
        this.containerConvertAddress = containerConvertAddress;
    }

    public int getContainerTimeoutMs() {
        return containerTimeoutMs;
    }

    @IsMandatory(false)
    @PropertyLabel("Container timeout (ms)")
    public void setContainerTimeoutMs(int containerTimeoutMs) {
        this.containerTimeoutMs = containerTimeoutMs;
    }

    public int getContainerTimeoutFetchMs() {
        return containerTimeoutFetchMs;
    }

    @IsMandatory(false)
    @PropertyLabel("Container fetch timeout (ms)")
    public void setContainerTimeoutFetchMs(int containerTimeoutFetchMs) {
        this.containerTimeoutFetchMs = containerTimeoutFetchMs;
    }

    public String getMainPartParentMimeFilter() {
        return mainPartParentMimeFilter;
    }

    @IsMandatory(false)
    @PropertyLabel("Main part parent MIME filter")
    public void setMainPartParentMimeFilter(String mainPartParentMimeFilter) {
        this.mainPartParentMimeFilter = mainPartParentMimeFilter;
    }

    public static String[] getMethods() {
        // Arrays.asList gives a fixed-size list, so the parent's names are copied into an
        // ArrayList before addAll; the parent's array is left unchanged.
        List<String> list = new ArrayList<String>(Arrays.asList(ConnectorConfig.getMethods()));
        // Each name is a getter and setter pair of this class without its get or set prefix, e.g.
        // RootPaths for getRootPaths and setRootPaths.
        list.addAll(Arrays.asList("RootPaths", "IndexNames", "MaxInputSize", "NeverSendDelete",
                "NbPipelineFolderThread", "NbPipelineDocumentThread", "MaxFolderQueued", "MaxDocQueued",
                "EnableContainers", "MaxContainerDepth", "MaxContainerDocumentsPerLevel",
                "MaxContainerDocumentsTotal", "CPathStopFilter", "ContainerMimeFilter", "ItemMimeFilter",
                "ItemExtensions", "ContainerConvertAddress", "ContainerTimeoutMs", "ContainerTimeoutFetchMs",
                "MainPartParentMimeFilter"));
        // The zero-length array makes toArray allocate a new String array of the list's size.
        return list.toArray(new String[0]);
    }
}
