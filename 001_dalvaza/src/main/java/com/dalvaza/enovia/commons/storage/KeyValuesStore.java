/*
 * Contract for a store mapping each string key to a list of strings, read singly or in batches.
 */
package com.dalvaza.enovia.commons.storage;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface KeyValuesStore
{
    void store(String key, List<String> values) throws Exception;

    List<String> getValues(String key) throws Exception;

    Map<String, List<String>> getBatchValues(Set<String> keys) throws Exception;

}
