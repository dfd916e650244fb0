/* Stand-in for the host platform's component API (the platform that loads connectors is not available here). */
package com.dalvaza.mercury.component.config;

import java.util.logging.Logger;

public interface CVComponentLoggerHolder {
    void setLogger(Logger logger);
}
