package com.dalvaza.papi.helper;

import java.util.List;

/**
 * A document.
 */
public class Document implements IDocument
{   
    /**
     * A document made of URI, stamp, parts, metas and directives; forced did and slice are stored
     * as directives.
     */
    protected String uri;
    protected String stamp;
    protected PartContainer partContainer;
    protected MetaContainer metaContainer;
    protected KeyValuesContainer<String, String> directives;
    
    /**
     * Directive keys; setting a custom directive under these names replaces the forced did or
     * slice.
     */
    protected final static String FORCED_DID_NAME = "forcedDid";
    protected final static String FORCED_SLICE_NAME = "forcedSlice";
    
    /**
     * Constructor.
     * @param iUri uri of the document
     * @param iStamp
     * @param iPartContainer
     * @param iMetaContainer
     */
    public Document(String iUri, String iStamp, PartContainer iPartContainer, MetaContainer iMetaContainer)
    {
        uri = iUri;
        stamp = iStamp;
        partContainer = iPartContainer;
        metaContainer = iMetaContainer;
        // Directives always start empty here, whatever containers are given, so getForcedDid
        // returns null until one is set.
        directives = new KeyValuesContainer<String, String>();
    }
    /**
     * Constructor.
     * @param iUri uri of the document
     * @param iStamp
     */
    /** A document's internal identifier and the slice that holds it. */
    public static class DidAndSlice
    {
        protected final long did;
        protected final int slice;

        public DidAndSlice(long did, int slice)
        {
            this.did = did;
            this.slice = slice;
        }

        public long getDid()
        {
            return did;
        }

        public int getSlice()
        {
            return slice;
        }

        @Override
        public String toString()
        {
            return did + ":" + slice;
        }
    }

    public Document(String iUri)
    {
        this(iUri, null);
    }

    public Document(String iUri, String iStamp)
    {
        // Fresh containers, so two documents built this way never share parts or metas.
        this(iUri, iStamp, new PartContainer(), new MetaContainer());
    }
    
    /**
     * Add a meta to the document.
     * @param meta
     */
    public void addMeta(Meta meta)
    {    
     
        metaContainer.addMeta(meta);
    }

    public void addMeta(String name, String value)
    {
        metaContainer.addMeta(name, value);
    }

    public void deleteMeta(String name)
    {
        metaContainer.deleteMeta(name);
    }

    public void deleteMetas()
    {
        metaContainer.getList().clear();
    }

    /**
     * Add a part to the document.
     * @param part the part to add (Use Part.MASTER_PART_NAME to define a master part)
     */
    public void addPart(Part part)
    {
        partContainer.addPart(part);
    }

    public void deletePart(String name)
    {
        java.util.Iterator<Part> it = partContainer.iterator();
        while (it.hasNext())
        {
            Part part = it.next();
            if (name == null ? part.getName() == null : name.equals(part.getName()))
                it.remove();
        }
    }

    public void deleteParts()
    {
        partContainer.getList().clear();
    }

    /**
     * Get the stamp of the document.
     * @return
     */
    public String getStamp()
    {
        return stamp;
    }
    /**
     * Change the stamp of the document
     * @param stamp
     */
    public void setStamp(String stamp)
    {
        this.stamp = stamp;
    }
    /**
     * Get the URI of the document 
     * @return
     */
    public String getUri()
    {
        return uri;
    }
    /**
     * Change the URI of the document
     * @param uri
     */
    public void setUri(String uri)
    {
        this.uri = uri;
    }
    /**
     * Force the did of the document.
     * @param value
     */
    public void setForcedDid(String value)
    {
        // Replaces any earlier value, so only the last call counts.
        directives.setKeyValue(FORCED_DID_NAME, value);
    }
    /**
     * Get the forced did of the document.
     * Null is returned if no forced did is present.
     * @return
     */
    public String getForcedDid()
    {
        return directives.getFirstValue(FORCED_DID_NAME);
    }

    /**
     * Force the slice of the document.
     * @param value
     */
    public void setForcedSlice(String value)
    {
        directives.setKeyValue(FORCED_SLICE_NAME, value);
    }
    /**
     * Get the forced slice of the document.
     * Null is returned if no forced slice is present.
     * @return
     */
    public String getForcedSlice()
    {
        return directives.getFirstValue(FORCED_SLICE_NAME);
    }
    /**
     * Add a custom directive to the document.
     * @param key a custom directive name
     * @param value the corresponding value
     */
    public void addCustomDirective(String key, String value)
    {
        // Appends, so repeated calls with the same key keep every value in order.
        directives.addKeyValue(key, value);
    }
    /**
     * Change all the value for a custom directive to the document.
     * @param key a custom directive name
     * @param value the corresponding value
     */
    public void setCustomDirective(String key, String value)
    {
        directives.setKeyValue(key,value);
    }    
    /**
     * Add all the values for a custom directive to the document.
     * @param key a custom directive name
     * @param values the corresponding values
     */
    public void setCustomDirectives(String key, List<String> values)
    {
        // Appends to the existing values, unlike setCustomDirective, which replaces them.
        directives.addKeyValues(key, values);
    }
    
    /**
     * Get part container.
     * @return
     */        
    public void deleteCustomDirectives()
    {
        String did = getForcedDid();
        String slice = getForcedSlice();
        directives = new KeyValuesContainer<String, String>();
        if (did != null)
            setForcedDid(did);
        if (slice != null)
            setForcedSlice(slice);
    }

    public PartContainer getPartContainer()
    {
        return partContainer;
    }
    /**
     * Get the meta container.
     * @return
     */
    public MetaContainer getMetaContainer()
    {
        return metaContainer;
    }
    /**
     * Get the directives container
     * This is an internal use only method
     * @return the document directives container
     */
    public KeyValuesContainer<String, String> getDirectiveContainer()
    {
        // Returns the live container, so changes made through it also change this document.
        return directives;
    }
    
    /**
     * Get a string representing the object
     */
    @Override
    public String toString()
    {
    // Directives are not included; a null part or meta container throws here.
    return "uri : " + uri + "\n" +
           "stamp : " + stamp + "\n" +
           "PartContainer : " + partContainer.toString() + "\n" +
           "MetaContainer : " + metaContainer.toString();
    }
}
