/*
 * Checks the servlet settings in three steps and throws at the first failure: settings present,
 * non-blank host, port from 1 to 65535.
 */
package com.dalvaza.papi.datainteg.connectors.rscan;

import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.mercury.component.config.CVComponentConfigCheck;

/** The remote scan servlet must be named: a host and a port. */
public class RScanConnectorConfigCheck implements CVComponentConfigCheck<RScanConnectorConfig> {
    @Override
    public void check(RScanConnectorConfig config, boolean useNow) throws ConfigurationException {
        RScanConnectorConfig.RemoteScanServletConfig servlet = config.getRemoteScanServlet();
        if (servlet == null) {
            throw new ConfigurationException("RemoteScanServlet is mandatory");
        }
        // Trimming first means a host of only spaces, such as "  ", fails like an empty one.
        if (servlet.getHost() == null || servlet.getHost().trim().isEmpty()) {
            ConfigurationException e = new ConfigurationException("the remote scan servlet host is mandatory");
            // Ties the error to the property path of the host.
            e.defineConfigKey("RemoteScanServlet.Host");
            throw e;
        }
        // For example, the default port 0 fails here, as does 70000; 1 and 65535 pass.
        if (servlet.getPort() <= 0 || servlet.getPort() > 65535) {
            ConfigurationException e = new ConfigurationException("invalid remote scan servlet port " + servlet.getPort());
            e.defineConfigKey("RemoteScanServlet.Port");
            throw e;
        }
    }
}
