package com.dalvaza.papi.enovia.commons.item;

import com.google.common.base.Preconditions;

/**
 * Represents the directives that can be provided to an {@link Item}
 */
public enum ItemDirectives
{
    ER_TYPE_NAME, ER_KIND, ER_ID, ER_PHYSICAL_ID;

    /**
     * Returns the {@link ItemDirectives} instance related to a given name
     * Returns null if not found
     */
    public static ItemDirectives fromName(final String name)
    {
        // A null name is rejected with an exception, while an unknown name returns null.
        Preconditions.checkNotNull(name, "Must provide a valid name");
        for (final ItemDirectives dir : values())
        {
            if (dir.name().hashCode() == name.hashCode() && dir.name().equals(name))
            {
                return dir;
            }
        }
        return null;
    }

}
