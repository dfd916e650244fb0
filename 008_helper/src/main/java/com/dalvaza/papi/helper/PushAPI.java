package com.dalvaza.papi.helper;

import java.math.BigInteger;

/**
 * Interface for the pushAPI.
 */
public abstract class PushAPI
{
    /**
     * Check if the server is up to use the pushAPI interface
     */
    public abstract void ping() throws PushAPIException;
    
    /**
     * Add a document to the server.
     * @param document document to add
     */
    public abstract void addDocument(Document document) throws PushAPIException;
    
    /**
     * Add a list of documents to the server.
     * @param documents list of documents to add
     */
    public abstract void addDocumentList(Document[] documents) throws PushAPIException;
    
    /**
     * Update a document on the server.
     * @param documentUpdate document to update
     */
    public abstract void updateDocument(DocumentUpdate documentUpdate) throws PushAPIException;
    
    /**
     * Update a list of documents on the server.
     * @param documentUpdateList document to update
     */
    public abstract void updateDocumentList(DocumentUpdate[] documentUpdateList) throws PushAPIException;

    /**
     * Delete a document from the server.
     * @param uri uri of the document to delete.
     */
    public abstract void deleteDocument(String uri) throws PushAPIException;
    
    /**
     * Delete a list of documents from the server.
     * @param uris uri of the documents to delete.
     */
    public abstract void deleteDocumentList(String[] uris) throws PushAPIException;
    
    /**
     * Delete all the documents of the connector corresponding to a given root path. If the rootPath ends with a "/" 
     * then all the documents of this folder will be recursively deleted.
     * So to clear all the documents of a connector you can use deleteDocumentRootPath("/");
     * @param rootPath the folder to delete https://company.example/public/ will remove all the documents 
     * below /public/, and https://company.example/public will delete only the file public and no documents in
     * this folder.
     * @param waitDeletion if true, the method wait that the deletion is done before returning.
     */
    public abstract void deleteDocumentRootPath(String rootPath, boolean waitDeletion) throws PushAPIException;

    /**
     * Delete all the documents of the connector corresponding to a given root path, waiting for the deletion.
     * If the rootPath ends with a "/" then all the documents of this folder will be recursively deleted.
     * So to clear all the documents of a connector you can use deleteDocumentRootPath("/");
     * @param rootPath the folder to delete https://company.example/public/ will remove all the documents 
     * below /public/, and https://company.example/public will delete only the file public and no documents in
     * this folder.
     */
    public void deleteDocumentRootPath(String rootPath) throws PushAPIException
    {
        // The single-argument form always waits for the deletion to finish.
        deleteDocumentRootPath(rootPath, true);
    }

    /**
     * Get the status of a document.
     * @param uri
     * @return the status of the document
     */
    public abstract DocumentStatus getDocumentStatus(String uri) throws PushAPIException;
    
    /**
     * Get the status of a list of documents.
     * @param uris
     * @return the status of each document
     */
    public abstract DocumentStatus[] getDocumentStatusList(String[] uris) throws PushAPIException;
    
    /**
     * Default checkpoint name.
     */
    public static final String DEFAULT_CHECKPOINT_NAME = "";
    
    /**
     * Add a new checkpoint.
     * @param checkpoint checkpoint to set.
     * @param name name of the checkpoint.
     * @param autoCommit the auto commit flag.
     * @return the number id of the checkpoint.
     */
    public abstract BigInteger setCheckpoint(String checkpoint, String name, boolean autoCommit) throws PushAPIException;

    /**
     * Add a new checkpoint without auto commit.
     * @param checkpoint checkpoint to set.
     * @param name name of the checkpoint.
     * @return the number id of the checkpoint.
     */
    public BigInteger setCheckpoint(String checkpoint, String name) throws PushAPIException
    {
        // Overloads default autoCommit to false and the name to DEFAULT_CHECKPOINT_NAME.
        return setCheckpoint(checkpoint, name, false);
    }    

    /**
     * Add a new checkpoint with the default name.
     * @param checkpoint checkpoint to set.
     * @param autoCommit the auto commit flag.
     * @return the number id of the checkpoint.
     */
    public BigInteger setCheckpoint(String checkpoint, boolean autoCommit) throws PushAPIException
    {
        // Same as the full form, using the default name.
        return setCheckpoint(checkpoint, DEFAULT_CHECKPOINT_NAME, autoCommit);
    }    
    
    /**
     * Add a new checkpoint with the default name, without auto commit.
     * @param checkpoint checkpoint to set.
     * @return the number id of the checkpoint.
     */
    public BigInteger setCheckpoint(String checkpoint) throws PushAPIException
    {
        return setCheckpoint(checkpoint, DEFAULT_CHECKPOINT_NAME, false);
    }
    
    /**
     * Get the current checkpoint for a given name.
     * @param name name of the checkpoint ("" if you just have one checkpoint).
     * @return checkpoint associated with this name
     */
    public abstract String getCheckpoint(String name) throws PushAPIException;

    /**
     * Get the current checkpoint for the default name.
     * @return checkpoint associated with the default name
     */
    public String getCheckpoint() throws PushAPIException
    {
        // Reads the checkpoint written by the nameless setCheckpoint overloads.
        return getCheckpoint(DEFAULT_CHECKPOINT_NAME);
    }
    
    /**
     * Clear all the checkpoints for the connector.
     */
    public abstract void clearAllCheckpoints() throws PushAPIException;

    /**
     * Count synced entries from a folder.
     * @param rootPath
     * @param enumerationMode the enumeration mode
     * @return
     * @throws PushAPIException
     */
    public abstract long countSyncedEntries(String rootPath, EnumerationMode enumerationMode) throws PushAPIException;

    
    /**
     * Enumerate informations about checkpoints
     * @throws PushAPIException
     */
    public abstract Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException; 
    
    /**
     * Enumerate synced entries for a given root path.
     * @throws PushAPIException
     */
    public abstract Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode enumerationMode) throws PushAPIException;
    
}
