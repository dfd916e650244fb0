package com.dalvaza.papi.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Container for the parts of the document.
 */
public class PartContainer implements Iterable<Part>
{
    /**
     * Container for the parts
     */
    protected ArrayList<Part> partList = new ArrayList<Part>();
     
    /**
     * Get an iterator on the part list.
     */
    public Iterator<Part> iterator()
    {
        // Ordered list of parts; duplicate names are accepted.
        return partList.iterator();
    }
    
    /**
     * Check if a part already exist in the part list.
     * @param testPart the part to check
     * @return true if a part already exists with the same name, else false
     */
    protected boolean isPartExit(Part testPart)
    {
        // Throws NullPointerException if a listed part has a null name; a null name in testPart
        // just gives false.
        for(Part part:partList)
        {
            if (part.name.equals(testPart.name))
                return true;
        }
        
        return false;
    }
    
    /**
     * Add a part to the part list.
     * @param newPart
     */
    public void addPart(Part newPart) 
    {
        // No duplicate check is made here, and isPartExit is not called.
        partList.add(newPart);
    }
    
    /**
     * Create a part from a partName/partData and add it to the partList.
     * @param partName the name of the part to add
     * @param partData the part data
     */
    public void addPart(String partName, byte[] partData) 
    {
        addPart(new Part(partName, partData));
    }

    /**
     * Get the list object
     */
    public List<Part> getList()
    {
        // Live list; changes made through it change this container.
        return partList;
    }

    /**
     * 2 PartContainer are equals if they contains same part collection
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof PartContainer)
        {
            PartContainer partContainer = (PartContainer) obj;
            // Element comparison uses Part.equals, which Part does not override, so equal parts
            // must be the same objects.
            return partList.equals(partContainer.partList);
        }
        else
            return false;
    }

    /**
     * Get a string representing the object
     */
    public String toString()
    {
        return partList.toString() + "\n";
    }
}
