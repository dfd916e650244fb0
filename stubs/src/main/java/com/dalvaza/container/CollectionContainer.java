/* Stand-in for the host platform's document converter: the entries of an opened container. */
package com.dalvaza.container;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * The entries of a container, listed in their stored order. The content is read in one pass, so the
 * data of an entry can only be fetched while it is the current one.
 */
public interface CollectionContainer extends Iterable<ContainerItem> {
    /** Reads the data of the current entry into item.data and sets item.size to its length. */
    void fetchElement(ContainerItem item) throws IOException, NoSuchElementException;

    /** Properties of the container itself, keys and values alternating; null when it has none. */
    String[] getProps();
}
