/*
 * Holds the column filter: one flag choosing include or exclude mode and the column names it
 * applies to, which the CsvConnector constructor turns into a name-to-flag map.
 */
package com.dalvaza.papi.connectors.csv;

import com.dalvaza.config.bean.EnumFieldType;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PossibleValueType;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;
import com.dalvaza.config.bean.WithSuggest;

public class ColumnsConfig {
  protected boolean includeColumns;
  protected String[] columns;

  @PropertyLabel("Include or exclude columns")
  @EnumFieldType(possibleValue = {
      @PossibleValueType("Exclude columns"),
      @PossibleValueType("Include columns")
  })
  public void setIncludeOrExcludeColumns(String includeOrExcludeColumns) {
    // Only the exact label "Include columns" selects include mode; any other string selects
    // exclude, and null throws NullPointerException.
    if (includeOrExcludeColumns.equals("Include columns"))
      includeColumns = true;
    else
      includeColumns = false;
  }

  @IsMandatory(false)
  @PropertyLabel("Columns")
  @PropertyDescription("If \"include columns\" is selected, only columns selected here will be processed." +
      "If \"exclude columns\" is selected, all columns but those specified here will be processed.")
  @WithSuggest(0)
  public void setColumns(String[] columns) {
    this.columns = columns;
  }

}
