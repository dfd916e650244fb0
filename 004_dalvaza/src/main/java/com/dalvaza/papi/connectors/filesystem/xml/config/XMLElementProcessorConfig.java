/*
 * Builds the list of element rules for XML element extraction and keeps a flag for text
 * concatenation. Each include or exclude setter turns its input into XMLElementSpec entries and
 * appends them to one shared Vector, in call order. Calling a setter again adds entries and
 * removes none.
 */
package com.dalvaza.papi.connectors.filesystem.xml.config;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

import java.util.Vector;

public class XMLElementProcessorConfig extends CommonProcessorConfig {
  /**
   * Starts empty rather than null, so getXmlElements can be iterated even when neither setter ran;
   * the getter returns this live Vector.
   */
  protected Vector<XMLElementSpec> xmlElements = new Vector<>();
  /**
   * Defaults to true and is exposed under the Concatenate text content getter and setter.
   */
  protected boolean aggregateTextContent = true;

  public boolean getConcatenateTextContent() {
    return this.aggregateTextContent;
  }

  @IsMandatory(false)
  @PropertyLabel("Concatenate text content")
  @PropertyDescription("Concatenate the text content of XML nodes."
          + " If set to false, each chunk of the text content of an XML node is added as another value to the meta.")
  public void setConcatenateTextContent(boolean concatenate) {
    this.aggregateTextContent = concatenate;
  }

  public Vector<XMLElementSpec> getXmlElements() {
    return this.xmlElements;
  }

  @IsMandatory(false)
  @PropertyLabel("Include elements")
  @PropertyDescription("List of XML elements to include. Each of the specified elements is used for display")
  public void setIncludeElements(final XMLElementMap[] includeElements) {
    // A null array is ignored and leaves the list as it is; an empty array adds nothing.
    if (includeElements != null) {
      for (XMLElementMap element : includeElements) {
        XMLElementSpec s = new XMLElementSpec();
        s.setElement(element.element);
        // Falls back to the raw element string, so an entry "book@id" with no meta gets meta
        // "book@id" while setElement splits the element into "book" and attribute "id".
        if (element.meta == null) {
          s.setMeta(element.element);
        } else {
          s.setMeta(element.meta);
        }
        // Must come after setElement. setElement may mark the spec as an attribute rule, and
        // setAction then turns INCLUDE into INCLUDEATTRIBUTE.
        s.setAction(XMLElementSpec.Action.INCLUDE);
        this.xmlElements.add(s);
      }
    }
  }

  @IsMandatory(false)
  @PropertyLabel("Exclude elements")
  @PropertyDescription("List of XML elements to exclude")
  public void setExcludeElements(final String[] excludeElements) {
    if (excludeElements != null) {
      for (String i : excludeElements) {
        XMLElementSpec s = new XMLElementSpec();
        s.setElement(i);
        // Exclude entries always use the raw string as meta, including any '@' part.
        s.setMeta(i);
        s.setAction(XMLElementSpec.Action.EXCLUDE);
        this.xmlElements.add(s);
      }
    }
  }
}
