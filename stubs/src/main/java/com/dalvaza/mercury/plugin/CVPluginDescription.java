/* Stand-in for the host platform's plug-in API (the platform that loads connectors is not available here). */
package com.dalvaza.mercury.plugin;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CVPluginDescription {
    String value();
}
