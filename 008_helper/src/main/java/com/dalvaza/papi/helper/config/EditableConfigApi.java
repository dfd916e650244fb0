/*
 * ConfigApi that can also be changed in memory, emptied, and saved with persistentStore.
 */
package com.dalvaza.papi.helper.config;

public interface EditableConfigApi extends ConfigApi
{
   void setValueList(String key, String[] values) throws ConfigApiException;
   void setValue(String key, String value) throws ConfigApiException;
   void clear() throws ConfigApiException;
   void persistentStore() throws ConfigApiException;
}
