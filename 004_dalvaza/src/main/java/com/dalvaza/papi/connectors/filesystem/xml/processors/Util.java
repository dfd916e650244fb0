package com.dalvaza.papi.connectors.filesystem.xml.processors;

import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.Meta;
import com.dalvaza.papi.helper.MetaContainer;

/**
 * Collection of utilities functions
 *
 */


public class Util {

    /** Check whether a given document is empty
    * @param doc a non null object
    * @return return true if the given document does not contain any metas or parts
    */
    static public boolean isEmpty(Document doc) {
        // doc must not be null; a document with no metas and no parts counts as empty.
        return doc.getMetaContainer().getList().isEmpty() && doc.getPartContainer().getList().isEmpty();
    }

    /** Name metas are required to be
     * <li>lowercase</li>
     * <li>use underscore instead of space characters </li>
     * @param metaContainer the container of the metas
     */
    static public void normalizeMetas(MetaContainer metaContainer) {
        for(Meta m : metaContainer.getList()) {
            String n = m.getName();
            // toLowerCase without an explicit locale follows the default locale. Example: "Page
            // Count" becomes "page_count"; each whitespace character becomes its own underscore,
            // so a tab becomes one as well.
            n = n.toLowerCase();
            n = n.replaceAll("\\s","_");
            m.setName(n);
        }
    }
    /** This overload calls MetaContainer version.
     *
     * @param papiDocument the document containing about to normalized metas
     */
    static public void normalizeMetas(Document papiDocument) {
        normalizeMetas(papiDocument.getMetaContainer());
    }
}
