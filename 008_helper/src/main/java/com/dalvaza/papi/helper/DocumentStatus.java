/*
 * Holds what is known about one document: its URI, its stamp and whether it exists. Each of the
 * three fields can be changed through its setter.
 */
package com.dalvaza.papi.helper;

/**
 * General information about a document.
 */
public class DocumentStatus
{
    /**
     * Constructor
     */
    public DocumentStatus()
    {
        // The default status has an empty URI, no stamp and exist set to false.
        this("", null, false);
    }
    
    /**
     * Constructor
     */
    public DocumentStatus(String iUri, String iStamp, boolean iExist)
    {
        uri = iUri;
        stamp = iStamp;
        exist = iExist;
    }
    
    protected String uri;
    protected String stamp;
    protected boolean exist;

    public boolean isExist()
    {
        return exist;
    }
    public void setExist(boolean exist)
    {
        this.exist = exist;
    }
    public String getStamp()
    {
        return stamp;
    }
    public void setStamp(String stamp)
    {
        this.stamp = stamp;
    }
    public String getUri()
    {
        return uri;
    }
    public void setUri(String uri)
    {
        this.uri = uri;
    }

}
