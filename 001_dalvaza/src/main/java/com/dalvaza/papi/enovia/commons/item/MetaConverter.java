package com.dalvaza.papi.enovia.commons.item;

/**
 * Represents a governing interface to implement as "converter" of a meta value. Converters allows to modify the value of a given key to return one or more string values
 */
public interface MetaConverter {

	/**
	 * The name of the converter. This should be unique. This name will be used to converts the specified meta key.<br /><br />
	 * 
	 * <br />The invocation signature would look like that <code>#NAME(value or another converter, arg1, arg2)</code>
	 * @return
	 */
	String getName();
	/**
	 * 
	 * Convert the metadata value for the given key name
	 * 
	 * @param value Could be the first argument of the converter (see {@link #getName()}) or the result of another converter (which will be the first argument of the current converter)
	 * 		  null if the converter is chained to another
	 * @param follows Other arguments of the converter
	 * @return the converted value
	 */
	String convert(String value, String ... follows);
}
