package com.dalvaza.papi.enovia.producerconsumer;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Class that provide access to producer consumers
 * 
 *
 */
public interface ProducerConsumer {

    /**
     * Start producers and consumers
     */
    void start() throws Exception;

    /**
     * Returns false if the timeout runs out before all producers and consumers have finished.
     */
    boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;

    Collection<ReportStrategy> getProducerReport();

    Collection<ReportStrategy> getConsumerReport();

    /**
     * name of the producer consumer
     * 
     * @return
     */
    String getName();
}
