/*
 * Forwards every ReportStrategy call unchanged to the wrapped instance. Subclasses can override
 * selected methods and reach the target through the protected field.
 */
package com.dalvaza.papi.enovia.producerconsumer;

import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.helper.Document;

public class ReportStrategyWrapper implements ReportStrategy {

    protected final ReportStrategy wrapped;

    /**
     * A null target is not rejected here. It fails on the first forwarded call.
     */
    public ReportStrategyWrapper(ReportStrategy wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public String getName() {
        return wrapped.getName();
    }

    @Override
    public int reportAdd(Document document) {
        return wrapped.reportAdd(document);
    }

    @Override
    public int reportAdd(Item item) {
        return wrapped.reportAdd(item);
    }

    @Override
    public int reportUpdate(Document document) {
        return wrapped.reportUpdate(document);
    }

    @Override
    public int reportUpdate(Item item) {
        return wrapped.reportUpdate(item);
    }

    @Override
    public int reportDelete() {
        return wrapped.reportDelete();
    }

    @Override
    public int reportCheckPoint(String checkpointValue) {
        return wrapped.reportCheckPoint(checkpointValue);
    }

    @Override
    public String getReport(boolean clear) {
        return wrapped.getReport(clear);
    }
}
