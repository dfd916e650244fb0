/*
 * Bundles what is needed to update one document: its URI, its stamp, a byte array of document
 * content and an array of field names. Each value can be replaced through its setter.
 */
package com.dalvaza.papi.helper;

/**
 * A document update.
 */
public class DocumentUpdate
{
    /**
     * Constructor
     */
    public DocumentUpdate(String iUri, String iStamp, byte[] iDalvazaDocuments, String [] iFields)
    {
        uri = iUri;
        stamp = iStamp;
        // Both arrays are stored and later returned as the same references, so a caller's later
        // changes to them show up here.
        dalvazaDocuments = iDalvazaDocuments;
        fields = iFields;
    }
    
    protected String uri;
    protected String stamp;
    protected byte[] dalvazaDocuments;
    protected String [] fields;

    public byte[] getDalvazaDocuments()
    {
        return dalvazaDocuments;
    }
    public void setDalvazaDocuments(byte[] dalvazaDocuments)
    {
        this.dalvazaDocuments = dalvazaDocuments;
    }
    public String[] getFields()
    {
        return fields;
    }
    public void setFields(String[] fields)
    {
        this.fields = fields;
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
