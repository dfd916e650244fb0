package com.dalvaza.papi.enovia.commons.item;

import com.google.common.collect.Lists;

import java.util.Collection;

import lombok.Getter;

/**
 * Representation of a page of {@link Item}s
 *
 */
public class ItemPage
{
    /**
     * @return the items of the page
     */
    @Getter
    private final Collection<Item> keyValueContainers = Lists.newArrayList();

}
