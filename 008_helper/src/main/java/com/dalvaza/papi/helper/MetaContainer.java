package com.dalvaza.papi.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A container of meta. You can iterate on a MetaContainer.
 */
public class MetaContainer implements Iterable<Meta>
{
    /**
     * Container of metas
     */
    protected ArrayList<Meta> metaList = new ArrayList<Meta>();

    /**
     * Add a meta with name and value
     */
    public void addMeta(String mName, String mValue)
    {
        // Ordered list of metas; duplicates are allowed and kept.
        metaList.add(new Meta(mName, mValue));
    }
    
    /**
     * Add a meta
     * @param meta
     */
    public void addMeta(Meta meta)
    {
        metaList.add(meta);
    }
    
    /**
     * Add metas to the container
     * @param metas
     */
    public void addMetas(Meta[] metas)
    {
        // A null array throws; null elements are added as they are.
        for(int i=0;i<metas.length;i++)
            addMeta(metas[i]);
    }
    
    /**
     * Add the metas from another MetaContainer to the container
     * @param metas
     */
    public void addMetas(MetaContainer metas)
    {
        // Adding a container to itself throws ConcurrentModificationException, because its list
        // grows while it is iterated.
        Iterator<Meta> i = metas.iterator();
        while(i.hasNext())
            metaList.add(i.next());
    }
    
    /**
     * Get an iterator to browse all the metas 
     */
    /** The metas of that name, in order; empty when there is none. */
    public List<Meta> getMetaValues(String name)
    {
        List<Meta> values = new ArrayList<Meta>();
        for (Meta meta : metaList)
        {
            if (name.equals(meta.getName()))
                values.add(meta);
        }
        return values;
    }

    /** Removes every meta of that name. */
    public void deleteMeta(String name)
    {
        Iterator<Meta> i = metaList.iterator();
        while (i.hasNext())
        {
            if (name.equals(i.next().getName()))
                i.remove();
        }
    }

    public Iterator<Meta> iterator()
    {
        return metaList.iterator();
    }
    
    /**
     * Get the list object
     */
    public List<Meta> getList()
    {
        // Live list; changes made through it change this container.
        return metaList;
    }
    
    /**
     * 2 MetaContainer are equals if they contains same meta collection
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof MetaContainer)
        {
            MetaContainer metaContainer = (MetaContainer) obj;
            // Order matters, and no hashCode override goes with this equals.
            return metaList.equals(metaContainer.metaList);
        }
        else
            return false;
    }

    /**
     * Get a string representing the object
     */
    public String toString()
    {
        return metaList.toString() + "\n";
    }
}
