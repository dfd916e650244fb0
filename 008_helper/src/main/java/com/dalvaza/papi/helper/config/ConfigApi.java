/*
 * Read-only configuration lookup: one value or a list of values by key, or the whole configuration
 * as a map.
 */
package com.dalvaza.papi.helper.config;

import com.dalvaza.papi.helper.InvalidConnectorNameException;

import java.util.Map;

public interface ConfigApi
{
    String getValue(String key) throws ConfigApiException, InvalidConnectorNameException;
    String[] getValueList(String key) throws ConfigApiException, InvalidConnectorNameException;
    Map getConf() throws ConfigApiException, InvalidConnectorNameException;
}
