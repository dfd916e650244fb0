/*
 * Selects which ConfigApi backend ConfigApiFactory builds.
 */
package com.dalvaza.papi.helper.config;

public enum ConfigType
{
    ONE_ENTERPRISE,
    LOCAL
}
