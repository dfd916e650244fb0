package com.dalvaza.papi.framework.operations.container;

import com.dalvaza.mimedetect.MIMETools;
import com.dalvaza.papi.framework.connectors.container.ConnectorContainersCommon;
import com.dalvaza.papi.framework.source.adapter.Key;

/**
 * The container helpers of the framework, for keys.
 */
public class ContainersCommon extends ConnectorContainersCommon {

    /** Whether the document of the key is a container, judged on its original file name. */
    public static boolean isContainer(Key key) {
        // Folders are never containers, and nothing is one while container support is unavailable.
        if (key.isFolder() || !isAvailable()) return false;
        // The original file name wins over the key name, because the MIME type is judged from it.
        String filename = key.getContentMeta() != null && key.getContentMeta().getOriginalFilename() != null
                ? key.getContentMeta().getOriginalFilename() : key.getName();
        return isContainer(MIMETools.getFilenameMime(filename), filename);
    }
}
