/*
 * Holds the meta names for which the sample3 filter emits sub-documents, and binds this config to
 * that filter class.
 */
package com.dalvaza.papi.framework.connectors.papiplugins.sample.sample3;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;

/**
 * Configuration for this PushAPI
 */
@PropertyLabel("My PushAPI Filter Config Sample: Produce Subdocuments")
@CVComponentConfigClass(configClass = MyPushAPIFilterConfig.class)
public class MyPushAPIFilterConfig
        extends PushAPIFilterConfig.DefaultImpl
{
    /**
     * Defaults apply until setMetas replaces the whole array; the filter matches these names
     * ignoring case and surrounding spaces.
     */
    protected String[] metas = { "file_size", "file_name", "file_path", "lastmodifieddate", "displayurl" };

    public MyPushAPIFilterConfig() {
        setComponentClassName(MyPushAPIFilter.class.getName());
    }

    @IsMandatory(true)
    @PropertyDescription("Meta-data to be included as subdocuments")
    public void setMetas(String[] metas) {
        this.metas = metas;
    }
    public String[] getMetas() { return metas; }
}
