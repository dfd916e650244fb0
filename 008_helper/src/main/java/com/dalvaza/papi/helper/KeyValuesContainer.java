package com.dalvaza.papi.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A container that can contain several values for one key.
 */
public class KeyValuesContainer<Type1, Type2> implements Iterable<Map.Entry<Type1, List<Type2>>>
{
    /**
     * Constructor
     */
    protected KeyValuesContainer()
    {    
    }
    
    /**
     * The dictionary that contains every values 
     */
    private HashMap<Type1, List<Type2>> dictionary = new HashMap<Type1, List<Type2>>();
    
    /**
     * Set all the values for a key. All previous values are lost.
     * @param key
     * @param values
     */
    public void setKeyValues(Type1 key, List<Type2> values)
    {
        // Stores the list itself, so later changes made through the caller's list show in this
        // container.
        dictionary.put(key, values);
    }
    
    /**
     * Set ONE value for a key. This value can have a previous value. Previous values are lost.
     * @param key
     * @param value
     */
    public void setKeyValue(Type1 key, Type2 value)
    {   
        // Always a new single-element list, even when value is null, so getFirstValue returns null
        // yet the key stays present.
        ArrayList<Type2> val = new ArrayList<Type2>();
        val.add(value);
        dictionary.put(key, val);
    }
    
    /**
     * Add all the values for a key
     * @param key
     * @param values
     */
    public void addKeyValues(Type1 key, List<Type2> values)
    {
        // If the key was set with setKeyValues, this appends to the caller's own list, and an
        // immutable list throws here.
        List<Type2> vals = dictionary.get(key);
        if (vals == null)
        {
            //if the value doesn't exists, we create it
            vals = new ArrayList<Type2>();
            dictionary.put(key, vals);
        }
        
        // A null values list throws NullPointerException, but only after an empty entry has been
        // created for the key.
        vals.addAll(values);
    }
    
    /**
     * Add ONE value for a key to the current value list
     * @param key
     * @param value
     */
    public void addKeyValue(Type1 key, Type2 value)
    {
        List<Type2> vals = dictionary.get(key);
        if (vals == null)
        {
            //if the value doesn't exists, we create it
            vals = new ArrayList<Type2>();
            dictionary.put(key, vals);
        }
        
        vals.add(value);
    }

    /**
     * Get all the values for a key.
     * @param key
     * @return
     */
    public List<Type2> getValues(Type1 key)
    {
         // Null when the key is absent; otherwise the live list, not a copy.
         return dictionary.get(key);
    }
    
    /**
     * Get the first value corresponding to the key.
     * If null is return, two cases can be available :
     * - there is no value for the key.
     * - the corresponding value is null.
     * @param key
     * @return
     */
    public Type2 getFirstValue(Type1 key)
    {
        List<Type2> result = dictionary.get(key);
        if (result == null)
            return null;
        // An empty list, for example from addKeyValues with no values, is treated like a missing
        // key.
        if (result.size() == 0)
            return null;
        return result.get(0);
    }

    public Iterator<Map.Entry<Type1, List<Type2>>> iterator()
    {
        // Iteration order follows HashMap order and is not insertion order.
        return dictionary.entrySet().iterator();
    }

}
