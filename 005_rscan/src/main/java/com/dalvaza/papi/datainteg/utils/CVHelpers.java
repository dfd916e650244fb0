package com.dalvaza.papi.datainteg.utils;

import com.dalvaza.cloudview.mami.client.MAMIClient;
import com.dalvaza.papi.enovia.commons.papi.consobox.ConsolidationHelper;

/** Access to the platform's services from a connector. */
public class CVHelpers {

    /** The management client of the platform's gateway, found as the commons find it. */
    public static MAMIClient getMamiClient() {
        // Each call asks the consolidation helper again; nothing is kept here.
        return ConsolidationHelper.getMamiClient();
    }
}
