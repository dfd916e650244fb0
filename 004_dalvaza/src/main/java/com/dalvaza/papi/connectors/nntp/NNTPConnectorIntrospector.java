/*
 * Runs introspection queries for the NNTP connector: it checks that the config is an
 * NNTPConnectorConfig, builds a temporary connector from it, and returns the connector's answer.
 */
package com.dalvaza.papi.connectors.nntp;

import com.dalvaza.mercury.component.CVComponentIntrospector;
import com.dalvaza.mercury.component.IntrospectionQuery;
import com.dalvaza.mercury.component.config.CVComponentConfig;

public class NNTPConnectorIntrospector implements CVComponentIntrospector
{
    // TODO make a generic template here in papi-connector framework
    public Object execute(CVComponentConfig cfg, IntrospectionQuery query)
            throws Exception
    {
        // A null or foreign config class is rejected with a message naming the problem.
        if ((cfg == null) || !(cfg instanceof NNTPConnectorConfig)) {
            if (cfg == null) {
                throw new Exception("null config");
            } else {
                throw new Exception("Invalid config class: "+cfg.getClass().getName());
            }
        }
        NNTPConnectorConfig conf =  NNTPConnectorConfig.class.cast(cfg);


        // Built without a PushAPI, since a query only needs the config.
        NNTPConnector nntp = new NNTPConnector(conf);
        try {
            return nntp.introspectorExecute(query);
        } finally {
            // Runs whether the query succeeds or throws, so the temporary connector is always torn
            // down.
            nntp.callBeforeDestruction();
        }
    }
}
