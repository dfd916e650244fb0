/*
 * Product version made of a name and a double. Objects are ordered only by the number; the name
 * appears in the text form but takes no part in comparison.
 */
package com.dalvaza.papi.enovia.commons.ctx;

import com.dalvaza.papi.enovia.commons.ctx.api.ProductVersion;

/**
 *  Simple numerical product version
 */
public class NumericalProductVersion implements ProductVersion<NumericalProductVersion>
{

    private final String name;
    private final double version;


    public NumericalProductVersion(String name, double version)
    {
        this.name = name;
        this.version = version;
    }

    @Override
    public String toString()
    {
        return "ProductVersion::" + getProductVersion();
    }

    @Override
    public int compareTo(NumericalProductVersion o)
    {
        // The difference is reduced to its sign, so 2.5 against 3.0 gives -0.5 and returns -1, and
        // equal numbers with different names return 0.
        double compare = this.version - o.version;
        if (compare == 0)
        {
            return 0;
        }
        else if (compare < 0)
        {
            return -1;
        }
        else
        {
            return 1;
        }
    }

    @Override
    public String getProductVersion()
    {
        return name + "-" + version;
    }

}
