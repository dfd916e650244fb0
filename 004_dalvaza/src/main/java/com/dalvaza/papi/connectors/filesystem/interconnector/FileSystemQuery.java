package com.dalvaza.papi.connectors.filesystem.interconnector;

import com.dalvaza.connector.Query;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Query about one file, sent to the filesystem connector through the interconnector service: the
 * file's path is its UID.
 */
@XmlRootElement
public class FileSystemQuery implements Query {
    protected String uid;

    /**
     * JAXB needs this no-arg constructor and setUID to rebuild the query from XML.
     */
    public FileSystemQuery() {
    }

    public FileSystemQuery(String uid) {
        this.uid = uid;
    }

    @Override
    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }
}
