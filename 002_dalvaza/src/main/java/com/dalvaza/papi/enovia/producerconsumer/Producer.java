/*
 * A producer is a Callable that returns its ReportStrategy when run. Through IdleDurationLimiter
 * it also exposes an idle-time check. It offers add, update, delete and checkpoint operations for
 * documents and items, and each of them may throw any exception.
 */
package com.dalvaza.papi.enovia.producerconsumer;

import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.helper.Document;

import java.util.Collection;
import java.util.concurrent.Callable;

public interface Producer extends Callable<ReportStrategy>,
                               IdleDurationLimiter {
    /**
     * name of the producer
     * 
     * @return
     */
    public String getName();

    /**
     * Launch jobs
     * 
     * @return
     * @throws Exception
     */
    public ReportStrategy call() throws Exception;


    public void addDocument(Document document) throws Exception;

    public void addItem(Item item) throws Exception;

    /**
     * This overload also carries the item's links, unlike addItem(Item).
     */
    public void addItem(Item item, Collection<ItemLink> links) throws Exception;

    public void updateDocument(Document document) throws Exception;

    public void updateItem(Item item) throws Exception;

    public void  delete(String uri)  throws Exception;

    public void  deleteWithPrefix(String uri) throws Exception;

    /**
     * Next to the three-argument overload, this one omits the sync flag.
     */
    public void setCheckPoint(String name, String value) throws Exception;

    public void setCheckPoint(String name, String value, boolean sync) throws Exception;

    public void sync() throws Exception;

}
