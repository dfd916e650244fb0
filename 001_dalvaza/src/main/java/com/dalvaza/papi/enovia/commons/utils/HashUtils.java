/*
 * XORs 31 times each element's hash, so order is ignored; null iterables and null elements add
 * zero.
 */
package com.dalvaza.papi.enovia.commons.utils;

public class HashUtils
{
	public static int hashCode(Iterable<?> values)
	{
		if(values == null)
			return 0;

		int ret = 0;
		for(Object o : values)
		{
			if (o == null)
			{
				ret ^= 0;
			}
			else
			{
				ret ^= 31 * o.hashCode();
			}
		}
		return ret;
	}
}
