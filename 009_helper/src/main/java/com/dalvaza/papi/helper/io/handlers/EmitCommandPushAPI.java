/*
 * Serializes PushAPI calls into a command stream and dispatches such a stream back to a handler.
 * EmitCommandPushAPI implements each PushAPI method by asking a subclass for an output stream
 * through startSendCommand, writing the command enum, then writing the call's arguments in a fixed
 * order. The static receiveCommand reads that enum, reads the same fields in the same order and
 * calls the matching CommandHandler callback, ending with endHandler. Query-style methods only
 * send the request and return local placeholder values, because no reply is read back. Changing
 * the field order on one side requires the same change on the other.
 */
package com.dalvaza.papi.helper.io.handlers;

import com.dalvaza.papi.helper.CheckpointInfo;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.DocumentStatus;
import com.dalvaza.papi.helper.EnumerationMode;
import com.dalvaza.papi.helper.MetaContainer;
import com.dalvaza.papi.helper.PartContainer;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.dalvaza.papi.helper.SyncedEntry;
import com.dalvaza.papi.helper.http.replay.CloseableDataOutput;
import com.dalvaza.papi.helper.io.ExternalizableUtils;
import com.dalvaza.papi.helper.io.PAPI_COMMAND;

import java.io.DataInput;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Base class for a PushAPI implementation that will serialize every documents and commands in a format compatible with papi-handlers.
 * This class defers the actual net transport to an implementing class
 * 
 * ONLY the documents are serialized, there is NO encoding
 * Streaming encoding must be done by a subclass.
 *
 */
public abstract class EmitCommandPushAPI extends PushAPI {
    /**
     * Subclasses supply the transport: return a stream for one command, already open. Each caller
     * writes the whole payload into it and closes it through try-with-resources. The command is
     * passed here and is also written as the first field of the stream, so the subclass can route
     * on it without parsing.
     */
    protected abstract CloseableDataOutput startSendCommand(PAPI_COMMAND command) throws PushAPIException;

    @Override
    public void ping() throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.PING;
        // Every sender follows the same pattern. Open the stream for the command, write the
        // payload, and let try-with-resources close it even when a write fails. An IOException is
        // rethrown as PushAPIException naming the command.
        try (CloseableDataOutput out = startSendCommand(command)) {
            // The enum is always written first, because receiveCommand reads it first to choose
            // which payload fields to read next.
            ExternalizableUtils.writeEnum(out, command);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public String getConnectorName() {
        // Returns null without sending anything, so callers must not expect a connector name from
        // this implementation.
        return null;
        // Not supported thru papi-handlers
    }

    @Override
    public void startPushSession() throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.START_SESSION;
        try (CloseableDataOutput out = startSendCommand(command)) {
            // START_SESSION carries no payload beyond the enum, and the receiver calls
            // onStartPushSession directly.
            ExternalizableUtils.writeEnum(out, command);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public void stopPushSession(boolean releaseConnections) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.STOP_SESSION;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            // The flag follows the enum, matching the single readBoolean in the STOP_SESSION case
            // of receiveCommand.
            out.writeBoolean(releaseConnections);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public void addDocument(Document document) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.ADD_DOCUMENT;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            // A single document is sent as a one-element list so both add commands share
            // writeDocumentList. The receiver logs a warning, without failing, if the count it
            // reads is not 1.
            ExternalizableUtils.writeDocumentList(out, new Document[] { document });
        } catch (Exception e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public void addDocumentList(Document[] documents) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.ADD_DOCUMENT_LIST;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            ExternalizableUtils.writeDocumentList(out, documents);
        } catch (Exception e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public void updateDocument(Document doc, String[] fields) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.UPDATE_DOCUMENT;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            // Fields go before the document because the UPDATE_DOCUMENT reader builds its document
            // consumer from the fields it has already read.
            ExternalizableUtils.writeStringArray(out, fields);
            ExternalizableUtils.writeDocumentList(out, new Document[] { doc });
        } catch (Exception e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public void updateDocumentMetas(String uri, String stamp, MetaContainer metaContainer) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.UPDATE_DOCUMENT_METAS;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            ExternalizableUtils.writeString(out, uri);
            ExternalizableUtils.writeString(out, stamp);
            // The metas travel inside a wrapper Document with a new empty PartContainer and a null
            // second argument. The uri and stamp are written separately, before it, and the
            // receiver reads them first to build its consumer.
            ExternalizableUtils.writeDocumentList(out, new Document[] { new Document("", null, new PartContainer(), metaContainer) });
        } catch (Exception e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public void updateDocumentList(Document[] docList, String[][] fieldsList) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.UPDATE_DOCUMENT_LIST;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            // The fields matrix precedes the list so onUpdateDocumentList can receive it before
            // any document is read. The code keeps row order aligned with docList order.
            ExternalizableUtils.writeStringMatrix(out, fieldsList);
            ExternalizableUtils.writeDocumentList(out, docList);
        } catch (Exception e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public void updateDocumentMetasList(String[] uriList, String[] stampList, MetaContainer[] metaContainerList) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.UPDATE_DOCUMENT_METAS_LIST;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            ExternalizableUtils.writeStringArray(out, uriList);
            ExternalizableUtils.writeStringArray(out, stampList);

            Document[] docList;
            // A null container array becomes a null document list passed straight to
            // writeDocumentList. No empty array is substituted.
            if (metaContainerList == null) {
                docList = null;
            } else {
                docList = new Document[metaContainerList.length];
                for (int i=0; i<metaContainerList.length; i++) {
                    // Each container gets its own wrapper at the same index. For example, three
                    // containers yield three documents, in order, which keeps position i aligned
                    // with uriList[i] and stampList[i] as written above.
                    docList[i] = new Document("", null, new PartContainer(), metaContainerList[i]);
                }
            }

            ExternalizableUtils.writeDocumentList(out, docList);
        } catch (Exception e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public void deleteDocument(String uri) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.DELETE_DOCUMENT;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            // Only the uri follows the enum, and the DELETE_DOCUMENT case reads it back with
            // readString.
            ExternalizableUtils.writeString(out, uri);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public void deleteDocumentList(String[] uris) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.DELETE_DOCUMENT_LIST_URIS;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            // The URI overload and the id overload send different enum values, so the receiver can
            // tell them apart by the command alone.
            ExternalizableUtils.writeStringArray(out, uris);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public void deleteDocumentList(int[] did, int[] slices) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.DELETE_DOCUMENT_LIST_DIDS;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            ExternalizableUtils.writeIntArray(out, did);
            // The two int arrays are written as given. No check here ensures that the did and
            // slices arrays have the same length.
            ExternalizableUtils.writeIntArray(out, slices);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public void deleteDocumentRootPath(String rootPath, boolean recursive, boolean clearCache) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.DELETE_DOCUMENTS_ROOT_PATH;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            ExternalizableUtils.writeString(out, rootPath);
            // The order is recursive, then clearCache. The receiver reads them in that order,
            // taking the second one as wipeCacheData.
            out.writeBoolean(recursive);
            out.writeBoolean(clearCache);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public void deleteDocumentsWithPrefix(String prefix, boolean clearCache) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.DELETE_DOCUMENTS_PREFIX;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            ExternalizableUtils.writeString(out, prefix);
            // The DELETE_DOCUMENTS_PREFIX reader takes this boolean as wipeCacheData after reading
            // the prefix.
            out.writeBoolean(clearCache);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public DocumentStatus getDocumentStatus(String uri) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.GET_DOCUMENTS_STATUS;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            // The request is sent, but nothing is read back.
            ExternalizableUtils.writeString(out, uri);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
        // Not supported thru papi-handlers
        return new DocumentStatus();
    }

    @Override
    public DocumentStatus[] getDocumentStatusList(String[] uris) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.GET_DOCUMENTS_STATUS_LIST;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            // A status request is sent for the whole uri array at once.
            ExternalizableUtils.writeStringArray(out, uris);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
        // Not supported thru papi-handlers
        return new DocumentStatus[0];
    }

    @Override
    public BigInteger setCheckpoint(String value, String name, boolean sync) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.SET_CHECKPOINT;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            ExternalizableUtils.writeString(out, value);
            ExternalizableUtils.writeString(out, name);

            // The argument is written third, after value and name. receiveCommand reads those two
            // strings in this same position before this boolean.
            out.writeBoolean(sync);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
        // Not supported thru papi-handlers
        return BigInteger.valueOf(System.currentTimeMillis());
    }

    @Override
    public String getCheckpoint(String name) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.GET_CHECKPOINT;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            ExternalizableUtils.writeString(out, name);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
        // Not supported thru papi-handlers
        return "";
    }

    @Override
    public CheckpointInfo getCheckpoint(String name, boolean showSynchronizedOnly) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.GET_CHECKPOINT_INFO;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            ExternalizableUtils.writeString(out, name);
            // The flag follows the name and is read back in that order by the GET_CHECKPOINT_INFO
            // case.
            out.writeBoolean(showSynchronizedOnly);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
        // Not supported thru papi-handlers
        return new CheckpointInfo();
    }

    @Override
    public void clearCheckpoints(String namePrefix) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.CLEAR_CHECKPOINTS;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            // The prefix is sent as the only payload. The receiver passes it unchanged to
            // onClearCheckpoints.
            ExternalizableUtils.writeString(out, namePrefix);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public void clearAllCheckpoints() throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.CLEAR_ALL_CHECKPOINTS;
        try (CloseableDataOutput out = startSendCommand(command)) {
            // CLEAR_ALL_CHECKPOINTS carries no arguments, so only the enum is written.
            ExternalizableUtils.writeEnum(out, command);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public Iterable<CheckpointInfo> enumerateCheckpointInfo() throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.ENUMERATE_CHECKPOINTS_INFO;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
        // Not supported thru papi-handlers
        return Collections.emptyList();
    }

    @Override
    public Iterable<CheckpointInfo> enumerateCheckpointInfo(boolean showSynchronizedOnly) throws PushAPIException {
        // Not supported thru papi-handlers, and cannot be distinguished from enumerateCheckpointInfo()
        return enumerateCheckpointInfo();
    }

    @Override
    public void sync() throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.SYNC;
        try (CloseableDataOutput out = startSendCommand(command)) {
            // SYNC and SYNCHRONIZE are sent as distinct enum values, and each maps to its own
            // handler callback.
            ExternalizableUtils.writeEnum(out, command);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public BigInteger synchronize() throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.SYNCHRONIZE;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
        // Not supported thru papi-handlers
        return null;
    }

    @Override
    public void triggerIndexingJob() throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.TRIGGER_INDEXING_JOB;
        try (CloseableDataOutput out = startSendCommand(command)) {
            // Only the command is sent. The receiver calls onTriggerIndexingJob with no arguments.
            ExternalizableUtils.writeEnum(out, command);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
    }

    @Override
    public boolean areDocumentsSearchable(BigInteger serial) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.ARE_DOCUMENTS_SEARCHABLE;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            // The serial is written with writeBigInteger and read back with readBigInteger in the
            // ARE_DOCUMENTS_SEARCHABLE case.
            ExternalizableUtils.writeBigInteger(out, serial);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
        // Not supported thru papi-handlers
        return false;
    }

    @Override
    public Iterable<SyncedEntry> enumerateSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.ENUMERATE_SYNCED_ENTRIES;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            ExternalizableUtils.writeString(out, rootPath);
            // The mode enum follows rootPath. It is read back with readEnum using
            // EnumerationMode.class.
            ExternalizableUtils.writeEnum(out, mode);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
        // Not supported thru papi-handlers
        return Collections.emptyList();
    }

    @Override
    public long countSyncedEntries(String rootPath, EnumerationMode mode) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.COUNT_SYNCED_ENTRIES;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            ExternalizableUtils.writeString(out, rootPath);
            ExternalizableUtils.writeEnum(out, mode);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
        // Not supported thru papi-handlers
        return 0;
    }

    @Override
    public Document.DidAndSlice[] getDocumentDidsAndSlices(String[] uris) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.GET_DOCUMENT_DIDS_AND_SLICES;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            // All uris go in one string array, read back as a single array by the receiver.
            ExternalizableUtils.writeStringArray(out, uris);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
        // Not supported thru papi-handlers
        return new Document.DidAndSlice[0];
    }


    @Override
    public boolean areDocumentsSearchable(BigInteger serial, boolean onAllReplicas, boolean ignoreDetachedReplicas) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.ARE_DOCUMENTS_SEARCHABLE_2xBOOL;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            ExternalizableUtils.writeBigInteger(out, serial);
            // The two booleans follow the serial in argument order. The receiver reads the second
            // one as onlyOnNonDetachedReplicas.
            out.writeBoolean(onAllReplicas);
            out.writeBoolean(ignoreDetachedReplicas);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
        // Not supported thru papi-handlers
        return false;
    }
    @Override
    public String[] suggestSyncedEntries(String rootPath, int limit) throws PushAPIException {
        PAPI_COMMAND command = PAPI_COMMAND.SUGGEST_SYNCED_ENTRIES;
        try (CloseableDataOutput out = startSendCommand(command)) {
            ExternalizableUtils.writeEnum(out, command);
            ExternalizableUtils.writeString(out, rootPath);
            // The limit is a plain int after the path, read with readInt as maxReturnedPaths.
            out.writeInt(limit);
        } catch (IOException e) {
            throw new PushAPIException("Failed to send " + command, e);
        }
        // Not supported thru papi-handlers
        return new String[0];
    }


    /**
     * Decodes one command from the stream and forwards it to the handler. It returns the decoded
     * enum so the caller can tell which command was handled. Exceptions from reading or from the
     * handler propagate unchanged, and in that case endHandler is not reached.
     */
    public static PAPI_COMMAND receiveCommand(DataInput in, CommandHandler handler) throws Exception {
        // Command is streamed first
        PAPI_COMMAND command = ExternalizableUtils.readEnum(in, PAPI_COMMAND.class);
        switch (command) {
            case ADD_DOCUMENT: {
                // Document commands pass a consumer obtained from the handler to readDocumentList.
                // The documents are delivered to it as they are read, and the count is returned.
                int nbDoc = ExternalizableUtils.readDocumentList(in, handler.onAddDocument());
                // A count other than 1 is only logged, and processing still continues to
                // endHandler.
                if (nbDoc != 1)
                    Logger.getLogger(EmitCommandPushAPI.class).warn("addDocument contained "+nbDoc+" instead of a single document");
                break;
            }
            case ADD_DOCUMENT_LIST: {
                ExternalizableUtils.readDocumentList(in, handler.onAddDocumentList());
                break;
            }
            case UPDATE_DOCUMENT: {
                // The fields are read before the documents, so the handler's consumer can be built
                // with them.
                String[] fields = ExternalizableUtils.readStringArray(in);
                ExternalizableUtils.readDocumentList(in, handler.onUpdateDocument(fields));
                break;
            }
            case UPDATE_DOCUMENT_LIST: {
                // The matrix comes first, mirroring updateDocumentList, and is given to the
                // handler before the documents stream in.
                String[][] fields = ExternalizableUtils.readStringMatrix(in);
                ExternalizableUtils.readDocumentList(in, handler.onUpdateDocumentList(fields));
                break;
            }
            case UPDATE_DOCUMENT_METAS: {
                String uri = ExternalizableUtils.readString(in);
                String stamp = ExternalizableUtils.readString(in);
                // The uri and stamp select the consumer. The following document list carries the
                // wrapped MetaContainer.
                ExternalizableUtils.readDocumentList(in, handler.onUpdateDocumentMetas(uri, stamp));
                break;
            }
            case UPDATE_DOCUMENT_METAS_LIST: {
                String[] uriList = ExternalizableUtils.readStringArray(in);
                String[] stampList = ExternalizableUtils.readStringArray(in);
                // Both string arrays are read before the wrapper documents, in the same order they
                // were written.
                ExternalizableUtils.readDocumentList(in, handler.onUpdateDocumentMetasList(uriList, stampList));
                break;
            }
            case ARE_DOCUMENTS_SEARCHABLE: {
                BigInteger serial = ExternalizableUtils.readBigInteger(in);
                handler.onAreDocumentsSearchable(serial);
                break;
            }
            case ARE_DOCUMENTS_SEARCHABLE_2xBOOL: {
                BigInteger serial = ExternalizableUtils.readBigInteger(in);
                boolean onAllReplicas = in.readBoolean();
                // The second boolean is passed to the handler in the same position the sender
                // wrote it.
                boolean onlyOnNonDetachedReplicas = in.readBoolean();
                handler.onAreDocumentsSearchable(serial, onAllReplicas, onlyOnNonDetachedReplicas);
                break;
            }
            case CLEAR_ALL_CHECKPOINTS: {
                handler.onClearAllCheckpoints();
                break;
            }
            case COUNT_SYNCED_ENTRIES: {
                String rootPath = ExternalizableUtils.readString(in);
                // rootPath is read before mode, matching the order used by both countSyncedEntries
                // and enumerateSyncedEntries.
                EnumerationMode mode = ExternalizableUtils.readEnum(in, EnumerationMode.class);
                handler.onCountSyncedEntries(rootPath, mode);
                break;
            }
            case DELETE_DOCUMENT: {
                String uri = ExternalizableUtils.readString(in);
                handler.onDeleteDocument(uri);
                break;
            }
            case DELETE_DOCUMENTS_ROOT_PATH: {
                String rootPath = ExternalizableUtils.readString(in);
                boolean recursive = in.readBoolean();
                // The second flag of deleteDocumentRootPath arrives here and is passed on as the
                // third handler argument.
                boolean wipeCacheData = in.readBoolean();
                handler.onDeleteDocumentRootPath(rootPath, recursive, wipeCacheData);
                break;
            }
            case DELETE_DOCUMENT_LIST_DIDS: {
                // The did array is read before the slices array, in the order
                // deleteDocumentList(int[], int[]) wrote them.
                int[] did = ExternalizableUtils.readIntArray(in);
                int[] slices = ExternalizableUtils.readIntArray(in);
                handler.onDeleteDocumentList(did, slices);
                break;
            }
            case DELETE_DOCUMENT_LIST_URIS: {
                String[] uris = ExternalizableUtils.readStringArray(in);
                handler.onDeleteDocumentList(uris);
                break;
            }
            case DELETE_DOCUMENTS_PREFIX: {
                String prefix = ExternalizableUtils.readString(in);
                // The prefix is read first, then the boolean that deleteDocumentsWithPrefix wrote
                // as clearCache.
                boolean wipeCacheData = in.readBoolean();
                handler.onDeleteDocumentsWithPrefix(prefix, wipeCacheData);
                break;
            }
            case ENUMERATE_CHECKPOINTS_INFO: {
                handler.onEnumerateCheckpointInfo();
                break;
            }
            case ENUMERATE_SYNCED_ENTRIES: {
                String rootPath = ExternalizableUtils.readString(in);
                EnumerationMode mode = ExternalizableUtils.readEnum(in, EnumerationMode.class);
                handler.onEnumerateSyncedEntries(rootPath, mode);
                break;
            }
            case SUGGEST_SYNCED_ENTRIES: {
                String rootPath = ExternalizableUtils.readString(in);
                // This reads the int that suggestSyncedEntries wrote as limit.
                int maxReturnedPaths = in.readInt();
                handler.onSuggestSyncedEntries(rootPath, maxReturnedPaths);
                break;
            }
            case GET_CHECKPOINT: {
                String name = ExternalizableUtils.readString(in);
                handler.onGetCheckpoint(name);
                break;
            }
            case GET_CHECKPOINT_INFO: {
                String name = ExternalizableUtils.readString(in);
                boolean showSynchronizedOnly = in.readBoolean();
                handler.onGetCheckpointInfo(name, showSynchronizedOnly);
                break;
            }
            case GET_DOCUMENTS_STATUS: {
                String uri = ExternalizableUtils.readString(in);
                handler.onGetDocumentStatus(uri);
                break;
            }
            case GET_DOCUMENTS_STATUS_LIST: {
                String[] uris = ExternalizableUtils.readStringArray(in);
                handler.onGetDocumentStatusList(uris);
                break;
            }
            case TRIGGER_INDEXING_JOB: {
                handler.onTriggerIndexingJob();
                break;
            }
            case PING: {
                handler.onPing();
                break;
            }
            case SET_CHECKPOINT: {
                String requestName = ExternalizableUtils.readString(in);
                // Two strings, then the sync flag, are read in the positions written by
                // setCheckpoint.
                String checkpoint = ExternalizableUtils.readString(in);
                boolean sync = in.readBoolean();
                handler.onSetCheckpoint(requestName, checkpoint, sync);
                break;
            }
            case START_SESSION: {
                handler.onStartPushSession();
                break;
            }
            case STOP_SESSION: {
                // The only payload of STOP_SESSION is the releaseConnections flag written by
                // stopPushSession.
                boolean releaseCnx = in.readBoolean();
                handler.onStopPushSession(releaseCnx);
                break;
            }
            case SYNC: {
                handler.onSync();
                break;
            }
            case SYNCHRONIZE: {
                handler.onSynchronize();
                break;
            }
            case GET_DOCUMENT_DIDS_AND_SLICES: {
                String[] uris = ExternalizableUtils.readStringArray(in);
                handler.onGetDocumentDidsAndSlices(uris);
                break;
            }
            case CLEAR_CHECKPOINTS: {
                String namePrefix = ExternalizableUtils.readString(in);
                handler.onClearCheckpoints(namePrefix);
                break;
            }
            // A command value without a case here reads no payload and calls no callback, but
            // still reaches endHandler below.
            default: {
                // Unknown command
                break;
            }
        }
        // This runs after every case that completes normally, including the default one. The
        // handler can use it to close per-command work.
        handler.endHandler();
        return command;
    }
}
