package com.dalvaza.papi.connectors.filesystem.xml;

/**
 * Supplies the uuid meta and successive chunk index values used when documents are split.
 */
public interface UniqueIndexGenerator {
    /** attach the unique uuid meta to our documents */
    String getUuid();
    /** this function has basically 2 functions:
     *  - generate a new index identifier
     *  - make sure this identifier is xpath compatible and can be passed as an argument: if (say) the connector has 
     *  been configured to normalize metas, we may have to push the meta with the same name to hit the right path
     *  so that other processors can retrieve it easily later
     */
    String getNextChunkIndex();
}
