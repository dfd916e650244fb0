/*
 * Describes one element rule: an element name, an optional attribute name, an action and a meta
 * name. Writing the element as "name@attr" marks the rule as an attribute rule. From then on
 * adjustAction maps INCLUDE and EXCLUDE to their attribute variants whenever the element or the
 * action is set.
 */
package com.dalvaza.papi.connectors.filesystem.xml.config;

import com.dalvaza.config.bean.BeeKeyValueType;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyLabel;

public class XMLElementSpec {
  public enum Action {
    INCLUDE,
    EXCLUDE,
    INCLUDEATTRIBUTE,
    EXCLUDEATTRIBUTE
  }

  public String elementName;
  public String attributeName;
  /**
   * Set only by setElement and never reset, so once a name with '@' has been given, later actions
   * keep mapping to attribute variants.
   */
  private boolean attributeAction = false;
  public Action action = Action.INCLUDE;

  public String meta;

  /**
   * Leaves the action unchanged when the spec is not an attribute rule, or when the action is
   * already an attribute variant.
   */
  private void adjustAction() {
    if (this.attributeAction) {
      if (this.action == Action.INCLUDE) {
        this.action = Action.INCLUDEATTRIBUTE;
      } else if (this.action == Action.EXCLUDE) {
        this.action = Action.EXCLUDEATTRIBUTE;
      }
    }
  }

  @IsMandatory(true)
  @PropertyLabel("XML Element Name")
  public void setElement(final String elementName) {

    // A null name throws NullPointerException here. Only the first '@' splits, so "book@id" gives
    // element "book" and attribute "id", and "@id" gives an empty element name.
    int index = elementName.indexOf('@');
    if (index != -1) {
      this.attributeAction = true;
      this.attributeName = elementName.substring(index + 1);
      this.elementName = elementName.substring(0, index);
      adjustAction();
    } else {
      this.elementName = elementName;
    }
  }

  @IsMandatory(false)
  @PropertyLabel("Action")
  @BeeKeyValueType("enum:include,exclude")
  public void setAction(final String action) throws Exception {
    // The match is case-sensitive, so "Include" or any other value throws
    // IllegalArgumentException, and a null action throws NullPointerException.
    if (action.equals("include")) {
      this.action = Action.INCLUDE;
    } else if (action.equals("exclude")) {
      this.action = Action.EXCLUDE;
    } else {
      throw new IllegalArgumentException("Illegal Parameter: include or exclude");
    }
    adjustAction();
  }

  /**
   * Used by XMLElementProcessorConfig; it also calls adjustAction, so passing INCLUDE after an '@'
   * element stores INCLUDEATTRIBUTE.
   */
  public void setAction(final Action action) {
    this.action = action;
    adjustAction();
  }

  @IsMandatory(false)
  @PropertyLabel("Meta name. If none, is XML Element Name")
  public void setMeta(final String meta) {
    this.meta = meta;
  }
}
