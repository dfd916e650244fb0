package com.dalvaza.papi.enovia.commons.item;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple representation of an {@link Item} link.
 *
 */
public final class ItemLink
{
    private final String fromURI;

    private final String toURI;

    private final String linkName;

    /**
     * Exactly one of fromURI and toURI is set; the other end is the item that the link is attached
     * to.
     */
    private ItemLink(final String fromURI, final String toURI, final String linkName)
    {
        this.fromURI = fromURI;
        this.toURI = toURI;
        this.linkName = linkName;
    }

    public String getFromURI()
    {
        return fromURI;
    }

    public String getToURI()
    {
        return toURI;
    }

    public String getLinkName()
    {
        return linkName;
    }

    /**
     * Creates a link from fromURI to a given URI (must be set by
     * {@link MapItemBuilder#withURI(String)}) with name of linkName
     *
     * @param fromURI
     * @param linkName
     */
    public static final ItemLink from(final String fromURI, final String linkName)
    {
        if (StringUtils.isEmpty(linkName))
        {
            throw new IllegalArgumentException("LinkName is empty");
        }
        if (StringUtils.isEmpty(fromURI))
        {
            throw new IllegalArgumentException("FromURI is empty");
        }
        return new ItemLink(fromURI, null, linkName);
    }

    /**
     * Creates a link from the related item (set by
     * {@link MapItemBuilder#withURI(String)}) and towards toURI with name of
     * linkName
     *
     * @param toURI
     * @param linkName
     */
    public static final ItemLink to(final String toURI, final String linkName)
    {
        if (StringUtils.isEmpty(linkName))
        {
            throw new IllegalArgumentException("LinkName is empty");
        }
        if (StringUtils.isEmpty(toURI))
        {
            throw new IllegalArgumentException("ToURI is empty");
        }
        return new ItemLink(null, toURI, linkName);
    }
}
