package com.dalvaza.papi.helper;

/**
 * List of possible enumeration mode.
 */
public enum EnumerationMode
{
    /**
     * Only RECURSIVE_DOCUMENTS descends into subfolders; the other modes see direct children only.
     */
    NOT_RECURSIVE_FOLDERS,    ///< get only the folders
    NOT_RECURSIVE_DOCUMENTS,  ///< get only the documents
    NOT_RECURSIVE_ALL,        ///< get all
    RECURSIVE_DOCUMENTS       ///< get only the documents recursively
}
