package com.dalvaza.papi.helper.utils;

import java.util.ArrayList;

/**
 * Parse context that builds a list: the object being read, pushed to the list when complete.
 */
public class ObjectListParserContext
{
    protected final ArrayList<Object> objectList = new ArrayList<Object>();
    protected Object currentObject;

    public void setNewCurrentObject(Object object)
    {
        currentObject = object;
    }

    public Object getCurrentObject()
    {
        return currentObject;
    }

    /**
     * The current object is added even when it is null. It is then cleared so the next element
     * starts with none.
     */
    public void pushCurrentObject()
    {
        objectList.add(currentObject);
        currentObject = null;
    }

    /**
     * This returns the live list, so later pushes show up in a list already handed out.
     */
    public ArrayList<Object> getObjectList()
    {
        return objectList;
    }
}
