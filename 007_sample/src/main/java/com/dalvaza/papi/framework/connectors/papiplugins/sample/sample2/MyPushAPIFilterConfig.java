package com.dalvaza.papi.framework.connectors.papiplugins.sample.sample2;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.framework.connectors.PushAPIFilterConfig;

import java.util.regex.Pattern;

/** Sample for a source pipeline component. 
 *
 */
@PropertyLabel("My PushAPI Filter Config Sample: Replace Document Text In Office Documents")
@CVComponentConfigClass(configClass = MyPushAPIFilterConfig.class)
public class MyPushAPIFilterConfig extends PushAPIFilterConfig.DefaultImpl {

  /** Replace is a case-insensitive regular expression replacement. */
  public static class Replace {
    /** Find pattern (text search). */
    protected Pattern find;
    /** Replacement string. */
    protected String replace;
    /** Default constructor. */
    public Replace() {}
    /** Constructor.
     * @param find Find pattern
     * @param replace Replacement string
     */
    public Replace(String find, String replace) {
      // Goes through the setters so the pattern is compiled here as well.
      setFind(find);
      setReplace(replace);
    }
    /**
     * Set Find pattern.
     * @param find Find pattern
     */
    @IsMandatory(value = true)
    @PropertyDescription("Search string")
    public void setFind(String find) {
      // Compiled once, when set. Invalid syntax throws PatternSyntaxException from this setter.
      // Without UNICODE_CASE, case folding covers ASCII only.
      this.find = Pattern.compile(find, Pattern.CASE_INSENSITIVE);
    }
    /**
     * Get Find pattern.
     * @return Find pattern
     */
    public Pattern getFind() {
      return this.find;
    }
    /**
     * Set replacement string.
     * @param replace Replacement string
     */
    @IsMandatory(true)
    @PropertyDescription("Replacement regexp")
    public void setReplace(String replace) {
      // Used as a Matcher.replaceAll replacement. With the default pair, "Some text" becomes "the
      // WONDERFUL text", and "then" becomes "the WONDERFULn", because the find pattern has no word
      // boundaries.
      this.replace = replace;
    }
    /**
     * Get replacement string.
     * @return replacement string
     */
    public String getReplace() {
      return this.replace;
    }
    /** Return the list of methods with @PropertyDescription metadata.
     * @return List of methods (property descriptions in writing order).
     */
    public static String[] getMethods(){
      // The names follow the setter and getter suffixes, in the order the properties are
      // described.
      return new String[]{"Find", "Replace"};
    }
  }

  /** An example with a modest level of regular expressions. */
  protected Replace[] replaces = new Replace[] { 
      new Replace("(the|some)", "the WONDERFUL")
  };

  /** Constructor. */
  public MyPushAPIFilterConfig() {
    // This ties the config to the filter class, so the configured component is built as
    // MyPushAPIFilter.
    this.setComponentClassName(MyPushAPIFilter.class.getName());
  }

  /** Set the replacement table.
   * @param replaces Array of find/replace pairs.
   */
  @IsMandatory(value = false)
  @PropertyDescription("Strings to replace")
  public void setReplace(Replace[] replaces) {
    // Stored without copying, replacing the default pair. The filter iterates it, so it must not
    // be null.
    this.replaces = replaces;
  }

  /**
   * Get the replacement table.
   * @return Array of find/replace pairs.
   */
  public Replace[] getReplace() {
    return this.replaces;
  }

}
