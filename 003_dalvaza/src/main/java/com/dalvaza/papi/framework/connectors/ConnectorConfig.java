package com.dalvaza.papi.framework.connectors;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfig;
import com.dalvaza.mercury.component.config.CVComponentConfigSamplify;

/**
 * ConnectorConfig component sent so that Connector implementers fill their data sources
 * information. This interface has to be filled by the user and will be dynamically used within the
 * mercury framework.
 */
public class ConnectorConfig extends com.dalvaza.papi.framework.connectors.v10.ConnectorConfig implements CVComponentConfig,
        ConnectorConfigCheckInterface,
        CVComponentConfigSamplify {
    protected PushAPIFilterConfig[] customPushAPIFilters;
    /**
     * The thresholds field has no setter and is not listed in getMethods().
     */
    protected ThresholdConfig thresholds[];

    /**
     * The body is empty, so no sample values are filled in.
     */
    public void samplify() {
        // This method is used to show the minimum info necessary to configure this connector
    }

    @IsMandatory(false)
    @PropertyLabel(value="PushAPI filters")
    public void setPushAPIFilters(PushAPIFilterConfig[] plugins) {
        this.customPushAPIFilters = plugins;
    }

    public PushAPIFilterConfig[] getPushAPIFilters() {
        return this.customPushAPIFilters;
    }

    /**
     * Lists the bean property names. The name "PushAPIFilters" matches the setPushAPIFilters and
     * getPushAPIFilters pair.
     */
    public static String[] getMethods() {
        return new String[] {"PushAPIFilters"};
    }
}
