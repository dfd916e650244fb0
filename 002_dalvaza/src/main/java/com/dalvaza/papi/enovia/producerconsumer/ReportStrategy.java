/*
 * Counts the operations pushed by a producer or consumer and renders them as a report.
 */
package com.dalvaza.papi.enovia.producerconsumer;

import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.helper.Document;

public interface ReportStrategy {


    /**
     * name of consumer
     *
     * @return
     */
    public String getName();

    public int reportAdd(Document document);

    public int reportAdd(Item item);

    public int reportUpdate(Document document);

    public int reportUpdate(Item item);


    public int reportDelete();

    public int reportCheckPoint(final String checkpointValue);

    /**
     * The clear flag lets the caller ask for the counts to be reset as they are read.
     */
    public String getReport(boolean clear);
}
