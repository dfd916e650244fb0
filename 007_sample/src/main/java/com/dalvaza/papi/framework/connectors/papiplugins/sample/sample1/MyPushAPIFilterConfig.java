package com.dalvaza.papi.framework.connectors.papiplugins.sample.sample1;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;

/** Sample for a source pipeline component.  */
@PropertyLabel("My PushAPI Filter Config Sample: Add Meta")
@CVComponentConfigClass(configClass = MyPushAPIFilterConfig.class)
public class MyPushAPIFilterConfig extends PushAPIFilterConfig.DefaultImpl {

  /** Meta-data injected in pushed document. */
  public static class MetaData {
    /** Meta key. */
    protected String key;
    /** Meta value. */
    protected String value;
    /** Delete existing meta. */
    protected boolean deleteExistingMeta = false;
    /** Default constructor. */
    public MetaData() {}
    /** Constructor.
     * @param key Meta key
     * @param value Meta value
     */
    public MetaData(String key, String value) {
      // This constructor leaves deleteExistingMeta at false.
      this.key = key;
      this.value = value;
    }
    /**
     * Set Key.
     * @param key Key 
     */
    @IsMandatory(value=true)
    @PropertyDescription("Meta-data key")
    public void setKey(String key) {
      this.key = key;
    }
    /**
     * Get Key.
     * @return Key 
     */
    public String getKey() {
      return this.key;
    }
    /**
     * Set Value.
     * @param value Value
     */
    @IsMandatory(value = true)
    @PropertyDescription("Meta-data value")
    public void setValue(String value) {
      this.value = value;
    }
    /**
     * Get Value.
     * @return Value
     */
    public String getValue() {
      return this.value;
    }
    /**
     * Set Delete Existing Meta.
     * @param value Value
     */
    @IsMandatory(value = false)
    @PropertyDescription("Delete existing meta")
    public void setDeleteExistingMeta(boolean value) {
      this.deleteExistingMeta = value;
    }
    /**
     * Get Delete Existing Meta.
     * @return Value
     */
    public boolean getDeleteExistingMeta() {      
      return this.deleteExistingMeta;
    }
    /** Return the list of methods with @PropertyDescription metadata.
     * @return List of methods (property descriptions in writing order).
     */
    public static String[] getMethods(){
      // The names follow the setter and getter suffixes, in the order the properties are
      // described. Adding a property means adding its name here.
      return new String[]{"Key", "Value", "DeleteExistingMeta"};
    }
  }

  /** Default meta data. */
  protected MetaData[] metas = new MetaData[] { new MetaData("MyMeta", "Hello, world!") };

  /** Constructor. */
  public MyPushAPIFilterConfig() {
    // This ties the config to the filter class, so the configured component is built as
    // MyPushAPIFilter.
    this.setComponentClassName(MyPushAPIFilter.class.getName());
  }

  /** Set meta data.
   * @param metas the meta data
   */
  @IsMandatory(value = false)
  @PropertyDescription("Meta-data to inject in all pushed documents")
  public void setMetaData(MetaData[] metas) {
    // The array replaces the default entry and is stored without copying. The filter iterates it,
    // so it must not be null.
    this.metas = metas;
  }

  /**
   * Get meta data.
   * @return the meta data
   */
  public MetaData[] getMetaData() {
    // This returns the stored array itself, which the filter keeps by reference.
    return this.metas;
  }

}
