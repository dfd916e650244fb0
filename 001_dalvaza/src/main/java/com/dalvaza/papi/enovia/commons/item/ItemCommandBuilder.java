/*
 * Interface for queuing item additions and prefix deletions, then executing them; execute may
 * throw any Exception.
 */
package com.dalvaza.papi.enovia.commons.item;

public interface ItemCommandBuilder {

    public void addItem(Item item);

    public void deleteWithPrefix(String prefix);

    public void execute() throws Exception;
}
