package com.dalvaza.papi.enovia.commons.item;

/**
 * 
 * An interface to ease modification of an {@link Item}
 * 
 *
 */
public interface ItemModifier {

	ItemModifier changeURI(String uri);

	ItemModifier changeStamp(String stamp);
	
	ItemModifier changeType(String type);

	ItemModifier deleteKeyValues(String key);

	ItemModifier addKeyValue(String key, String value);

	ItemModifier addKeyValues(String key, Iterable<String> values);

	/**
	 * Replaces all existing values of the key, unlike addKeyValue which appends.
	 */
	ItemModifier overwrtiteKeyValue(String key, String value);

	ItemModifier overwrtiteKeyValues(String key, Iterable<String> values);

    /**
     * Attaches a binary built from the given content.
     *
     * @param key
     * @param fileName
     * @param mime
     * @param transfert
     * @param content
     * @throws Exception
     */
    ItemModifier attachBinary(final String key, final String fileName, final String mime,
                              final boolean transfert, final byte[] content) throws Exception;


    ItemModifier attachBinary(final String key, final String fileName, final String mime,
                              final boolean transfert, final OutputStreamSource content) throws Exception;
    
	ItemModifier addLink(ItemLink link);

	ItemModifier withSecurity(String security);

	ItemModifier withSecurity(Iterable<String> security);

	/**
	 * Produces the resulting item after all queued changes; the modifier methods return this
	 * interface so they can be chained.
	 */
	Item modify();
}
