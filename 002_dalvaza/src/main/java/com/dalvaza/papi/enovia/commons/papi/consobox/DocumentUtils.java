/*
 * Resolves a document's type in three steps: the consolidation helper's answer, then the first
 * "datamodel_class" directive, then absent. Empty strings count as missing at each step.
 */
package com.dalvaza.papi.enovia.commons.papi.consobox;

import com.dalvaza.enovia.commons.consolidation.ConsolidationHelperProxy;
import com.dalvaza.papi.helper.Document;
import com.google.common.base.Optional;

import org.apache.commons.lang3.StringUtils;

public final class DocumentUtils {

  /**
   * Throws, so the utility class cannot be instantiated even through reflection.
   */
  private DocumentUtils() {
    throw new IllegalAccessError("Forbidden");
  }


  public static Optional<String> getType(final Document doc, final ConsolidationHelperProxy helper) {
    final String type = helper.getType(doc);
    if (StringUtils.isNotEmpty(type)) {
      return Optional.of(type);
    }
    final String oType = doc.getDirectiveContainer().getFirstValue("datamodel_class");
    if (StringUtils.isNotEmpty(oType)) {
      return Optional.of(oType);
    }
    return Optional.absent();
  }

}
