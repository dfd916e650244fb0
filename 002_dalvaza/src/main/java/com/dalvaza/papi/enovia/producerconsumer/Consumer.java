package com.dalvaza.papi.enovia.producerconsumer;

import java.util.concurrent.Callable;

/**
 * A queue consumer whose call returns its report when it ends.
 */
public interface Consumer extends Callable<ReportStrategy> {

    /**
     * name of the consumer
     * 
     * @return
     */
    public String getName();

    /**
     * Asks the consumer to end its loop.
     */
    public void stop();

}
