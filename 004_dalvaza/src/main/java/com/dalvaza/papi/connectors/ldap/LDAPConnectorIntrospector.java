/*
 * Answers introspection queries against an LDAP connector configuration. It first checks the
 * config's type, then builds a short-lived LDAPConnector from it and hands the query to that
 * connector.
 */
package com.dalvaza.papi.connectors.ldap;

import com.dalvaza.mercury.component.CVComponentIntrospector;
import com.dalvaza.mercury.component.IntrospectionQuery;
import com.dalvaza.mercury.component.config.CVComponentConfig;

public class LDAPConnectorIntrospector implements CVComponentIntrospector {
	
	@Override
	public Object execute(CVComponentConfig componentConfig,
			IntrospectionQuery query) throws Exception {
		if(componentConfig == null || !(componentConfig instanceof LDAPConnectorConfig) ) {
			if(componentConfig == null)
				throw new Exception("null config");
			else
				throw new Exception("Invalid config class: "+componentConfig.getClass().getName());
		}
		else
		{
		   LDAPConnectorConfig config = LDAPConnectorConfig.class.cast(componentConfig);
		   LDAPConnector connector = new LDAPConnector(config);
		   // The finally block runs callBeforeDestruction even when introspectorExecute throws, so
		   // each call's connector is torn down.
		   try {
		     return connector.introspectorExecute(query);
		   }finally{
			 connector.callBeforeDestruction();
		   }
		}
	}


}
