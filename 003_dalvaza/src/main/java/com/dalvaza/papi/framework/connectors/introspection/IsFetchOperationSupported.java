package com.dalvaza.papi.framework.connectors.introspection;

import com.dalvaza.mercury.component.IntrospectionQuery;

/**
 * Introspection query used by ecf to know if the connector supports the
 * fetch operation in the current state.<br>
 * 
 * For example this operation used by connectors that supports fetching some of 
 * their configuration from a proxy connector to ensure the proxy connector was 
 * already created and started
 */
public class IsFetchOperationSupported implements IntrospectionQuery { }
