/*
 * Builds a ConfigApi for a source from a ConfigType and a varargs list whose meaning depends on
 * that type. Only the argument count is checked before the casts.
 */
package com.dalvaza.papi.helper.config;

import com.dalvaza.papi.helper.config.V2.HTTPConfigAPI;
import com.dalvaza.papi.helper.config.local.PropertyFile;

import java.io.File;

public class ConfigApiFactory
{
    public static ConfigApi create(ConfigType configType, String sourceName, Object ... parameter) throws Exception
    {
        switch (configType)
        {
            case LOCAL :
                // LOCAL needs exactly one argument, the directory path as a String.
                if (parameter.length != 1)
                    throw new Exception("Invalid parameter for local config API custom parameter is : (String) fileName");
                return new PropertyFile(sourceName, new File((String) parameter[0]));

            case ONE_ENTERPRISE :
                // ONE_ENTERPRISE needs host, port, login and password in that order; an argument
                // of the wrong type fails at the cast with ClassCastException.
                if (parameter.length != 4)
                    throw new Exception("Invalid parameters for config API 4.6 , customs parameters are : (String)host,(String)port,(String)login(can be null),(String)password(can be null)");
                return new HTTPConfigAPI((String) parameter[0], (String) parameter[1], sourceName, (String) parameter[2], (String) parameter[3]);
        }
        // Reached only for a ConfigType with no case above.
        throw new ConfigApiException("ConfigType not supported");

    }

}
