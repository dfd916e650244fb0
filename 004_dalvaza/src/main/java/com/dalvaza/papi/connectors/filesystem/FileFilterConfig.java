package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.BooleanChecked;
import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.config.bean.IsHidden;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * FileFilterConfig.
 * Configuration sub-component which validates the "config.filter" sub-component.
 *
 **/
public class FileFilterConfig {

  /**
   * Defaults to plain string matching when the Regexp option is never set.
   */
  protected boolean isRegexp = false;
  protected String  filter;

  /**
   * Gets the filter.
   * @return the filter
   */
  public String getFilter() {
    return filter;
  }

  /**
   * Sets the file extension filter.
   * @param filter The file extension filter to be set
   **/
  @PropertyLabel("Filter")
  @PropertyDescription("The filter (string or regexp)")
  @IsMandatory(false)
  public void setFilter(String filter) {
    this.filter = filter;
  }

  /**
   * Used the filter content as a regular expression on the absolute filename
   * @param isRegexp boolean representing if it is a regexp
   **/
  @PropertyLabel("Regular expression")
  @PropertyDescription("If set, the filter is a regular expression")
  @IsMandatory(false)
  public void setRegexp(BooleanChecked isRegexp) {
    this.isRegexp = isRegexp.booleanValue();
  }

  /**
   * Return the value of the variable isRegex.
   * @return isRegexp.
   **/
  public boolean isRegexp() {
    return isRegexp;
  }
  
  /** Get the list of all the sub-component methods of the FileFilterConfig class */
  public static String[] getMethods() {
    return new String[]{ "Filter", "Regexp" };
  }

  /**
   * Checks the configuration.
   * @throws ConfigurationException if the configuration is not valid
   **/
  public void checkConfig() throws ConfigurationException {
    // Only regular expressions are validated; a plain string filter is always accepted, including
    // null.
    if(this.isRegexp()) {
      try {
        // Compiled with the same case-insensitive flag used when the rule is applied, so
        // validation matches runtime behaviour.
        Pattern.compile(this.getFilter(), Pattern.CASE_INSENSITIVE);
      } catch(PatternSyntaxException pse) {
        throw new ConfigurationException("Invalid regexp (" + pse.getMessage() + ")", pse);
      }
    }
  }

  /**
   * Checks whether the filter rule is empty.
   * @return <i>true</i> if rule is empty, <i>false</i> otherwise
   **/
  @IsHidden
  protected boolean isRuleEmpty() {
    return (this.filter == null || this.filter.length() == 0);
  }
  
  /**
   * Checks whether the configuration rules are empty.
   * @param rules
   * @return <i>true</i> if all rules are empty, <i>false</i> otherwise
   **/
  protected static boolean areRulesEmpty(FileFilterConfig [] rules) {
    // A single rule with an empty filter counts as no rules; an empty array does not, and neither
    // do two empty rules.
    return (rules == null || (rules.length == 1 && rules[0].isRuleEmpty()));
  }
  
  public static void checkConfigs(FileFilterConfig [] rules) throws ConfigurationException {
    // A null array is treated as an empty configuration and passes the check.
    if(rules == null) {
      return;
    }
    
    // Stops at the first invalid rule; later rules are not checked.
    for(FileFilterConfig rule : rules) {
      rule.checkConfig();
    }
  }
  
}
