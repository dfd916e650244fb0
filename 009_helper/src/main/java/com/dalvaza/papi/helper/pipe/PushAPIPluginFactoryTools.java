package com.dalvaza.papi.helper.pipe;

import java.util.NoSuchElementException;

/**
 * Helper class to parse plugin options given as parallel arrays of keys
 * and values.
 *
 * <p>If parsing fails (option is missing or malformed) an exception
 * is thrown, unless a default value is given.</p>
 */
public class PushAPIPluginFactoryTools {

    /*
     * Get the value for the given key.
     * Never fail but use defaultValue if needed.
     * @param keys options keys
     * @param values options values
     * @param key key you need
     * @param defaultValue value to use if key is missing
     * @return value for the key or defaultValue
     */
    public static String get(String keys[], String values[], String key,
                             String defaultValue) {
        // Checked only when assertions are on; otherwise values shorter than keys throws
        // ArrayIndexOutOfBoundsException on a later match.
        assert(keys.length == values.length);
        for(int i=0; i<keys.length; i++) {
            // Linear search, first match wins, so a duplicated key yields its first value. A null
            // entry in keys throws NullPointerException.
            if(keys[i].equals(key))
                return values[i];
        }
        return defaultValue;
    }

    /*
     * Get the value for the given key.
     * @param keys options keys
     * @param values options values
     * @param key key you need
     * @return value for the key
     * @throws NoSuchElementException if key is missing
     */
    public static String get(String keys[], String values[], String key)
        throws NoSuchElementException {
        // A key present with a null value is treated as missing and throws, the same as an absent
        // key.
        String res = get(keys, values, key, null);
        if(res == null)
            throw new NoSuchElementException("no such key '"+key+"'");
        return res;
    }

    /*
     * Get value for the given key as an int.
     * @param keys options keys
     * @param values options values
     * @param key key you need
     * @return value for the key as an int
     * @throws NoSuchElementException if key is missing
     * @throws NumberFormatException if value is not an int value
     */
    public static int getInt(String keys[], String values[], String key)
        throws NoSuchElementException, NumberFormatException {
        // A missing key throws NoSuchElementException before any parsing happens; a value such as
        // "12 " with a space, or one out of int range, throws NumberFormatException.
        return Integer.valueOf(get(keys, values, key));
    }

    /*
     * Get value for the given key as an int, or return
     * given defaultValue if key is missing.
     * @param keys options keys
     * @param values options values
     * @param defaultValue value to use if key is missing
     * @return value for the key as an int
     * @throws NumberFormatException if value is not an int value
     */
    public static int getInt(String keys[], String values[], String key,
                             int defaultValue)
        throws NumberFormatException {
        // The default applies only when the key is absent; a present but malformed value still
        // throws rather than falling back.
        String res = get(keys, values, key, null);
        if(res != null)
            return Integer.valueOf(res);
        return defaultValue;
    }

    /*
     * Get a value for the given key as a long.
     * @param keys options keys
     * @param values options values
     * @param key key you need
     * @return value for the key as an long
     * @throws NoSuchElementException if key is missing
     * @throws NumberFormatException if value is not an long value
     */
    public static long getLong(String keys[], String values[], String key)
        throws NoSuchElementException, NumberFormatException {
        return Long.valueOf(get(keys, values, key));
    }

    /*
     * Get a value for the given key as a long, or return
     * given defaultValue if key is missing.
     * @param keys options keys
     * @param values options values
     * @param defaultValue value to use if key is missing
     * @return value for the key as a long
     * @throws NumberFormatException if value is not an long value
     */
    public static long getLong(String keys[], String values[], String key,
                               long defaultValue)
        throws NumberFormatException {
        // Same rule as getInt: "abc" throws NumberFormatException, it does not return
        // defaultValue.
        String res = get(keys, values, key, null);
        if(res != null)
            return Long.valueOf(res);
        return defaultValue;
    }

    /*
     * Get a value for the given key as a boolean.
     * @param keys options keys
     * @param values options values
     * @param key key you need
     * @return value for the key as a boolean
     * @throws NoSuchElementException if key is missing
     *
     * <p>Use Boolean.valueOf(String) semantics: 'true' is returned for
     * ignoreCase('true') and any other value is returned as false.</p>
     *
     * @see Boolean#valueOf(String)
     */
    public static boolean getBoolean(String keys[], String values[], String key)
        throws NoSuchElementException {
        // Never fails on content: "TRUE" gives true, while "yes" or "1" give false.
        return Boolean.valueOf(get(keys, values, key));
    }

    /*
     * Get a value for the given key as a boolean, or return
     * given defaultValue if key is missing.
     * @param keys options keys
     * @param values options values
     * @param defaultValue value to use if key is missing
     * @return value for the key as a boolean
     *
     * <p>Use Boolean.valueOf(String) semantics: 'true' is returned for
     * ignoreCase('true') and any other value is returned as false.</p>
     *
     * @see Boolean#valueOf(String)
     */
    public static boolean getBoolean(String keys[], String values[], String key,
                                     boolean defaultValue) {
        // A present value that is not "true" in any case gives false even when defaultValue is
        // true.
        String res = get(keys, values, key, null);
        if(res != null)
            return Boolean.valueOf(res);
        return defaultValue;
    }

}
