package com.dalvaza.papi.helper.http.V4A;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * This enum lists all the available actions and their command names.
 */
public enum Action {
	/** The documents are added. */
	ADD_DOCUMENTS ("addDocuments"),
	/** The documents are updated. */
	UPDATE_DOCUMENTS ("updateDocuments"),
	/** The document will be added. */
	ADD_DOCUMENT_MONOPART (""),
    /** The document will be updated. */
    UPDATE_DOCUMENT_MONOPART (" "),
	/** The documents are deleted. */
	DELETE_DOCUMENTS ("deleteDocuments"),
	/** The status of a list of documents. */
	GET_DOCUMENTS_STATUS ("getDocumentStatus"),
	/** Remove the documents under the supplied root path. */
	DELETE_DOCUMENTS_ROOT_PATH ("deleteDocumentsRootPath"),
	/** Remove the documents with the supplied prefix. */
    DELETE_DOCUMENTS_WITH_PREFIX ("deleteDocumentsWithPrefix"),
	/** The current PAPI session id is returned. */
	GET_CURRENT_SESSION_ID ("getCurrentSessionID"),
	/** Ping the PAPI session. */
	PING ("ping"),
	/** The dids of a list of documents. */
	GET_DIDS ("getDids"),
	/** Enumerates the synced entries. */
	ENUMERATE_SYNCED_ENTRIES ("enumerateSyncedEntries"),
	/** Counts the synced entries. */
	COUNT_SYNCED_ENTRIES ("countSyncedEntries"),
	/** Suggests synced entries. */
	SUGGEST_SYNCED_ENTRIES ("suggestSyncedEntries"),
	/** Set a checkpoint. */
	SET_CHECKPOINT ("setCheckpoint"),
	/** Get a checkpoint. */
	GET_CHECKPOINT ("getCheckpoint"),
	/** Get the checkpoint info. */
	GET_CHECKPOINT_INFO ("getCheckpointInfo"),
	/** Clear all checkpoints. */
	CLEAR_ALL_CHECKPOINTS ("clearAllCheckpoints"),
	/** Clear checkpoints. */
	CLEAR_CHECKPOINTS ("clearCheckpoints"),
	/** List the checkpoints. */
	ENUMERATE_CHECKPOINTS_INFO ("enumerateCheckpointInfo"),
	/** List the stated checkpoints. */
	ENUMERATE_STATED_CHECKPOINTS_INFO ("enumerateStatedCheckpointInfo"),
	/** Check whether the documents are searchable. */
	ARE_DOCUMENTS_SEARCHABLE ("areDocumentsSearchable"),
	/** Synchronize. */
	SYNC ("sync"),
	/** Ask to trigger an indexing job. */
	TRIGGER_INDEXING_JOB ("triggerIndexingJob");

	/** The command's action. */
	private final String command;
	/** The map of available commands. */
    private static final ImmutableMap<String, Action> AVAILABLE_COMMANDS = createCommandMap();

	/**
	 * Create an action with the supplied command.
	 * 
	 * @param command 
	 * 		The command's name
	 */
	private Action (final String command) {
		this.command = command;
	}

	/**
     * Returns the command's name.
     * 
     * @return
     * 		the command's name.
     */
	public String getCommand() {
		return this.command;
	}
	
	/**
     * Gets the action corresponding to the supplied command.
     * 
     * @param command
     *      The supplied command.
     *      
     * @return
     * 		the corresponding action, if any.
     */
    public static Optional<Action> parse (final String command) {
        // A command that matches no action gives an empty Optional rather than null. Matching is
        // exact and case-sensitive, as with any map lookup.
        return Optional.ofNullable(AVAILABLE_COMMANDS.get(command));
    }

    /**
     * Gets the list of available commands. 
     * 
     * @return
     * 		the list of available commands.
     */
    public static String[] availableCommands () {
    	final List<String> commands = new ArrayList<>();
    	// Commands come back in declaration order and include the entries for the two MONOPART
    	// actions.
    	for (final Action command: values()) {
            commands.add(command.getCommand());
    	}
        return commands.toArray(new String[0]);
    }
    
	/**
	 * Maps each command name to its action.
	 * 
	 * @return
	 * 		the map of available commands.
	 */
    private static ImmutableMap<String, Action> createCommandMap() {
        // ImmutableMap.Builder.build throws on duplicate keys. Every command string must therefore
        // be unique, or class initialization fails. This is why the two MONOPART actions need
        // distinct command strings.
        final ImmutableMap.Builder<String, Action> builder = ImmutableMap.builder();
        // Safe to call values() here because an enum's static fields are initialized after all its
        // constants exist. AVAILABLE_COMMANDS must stay a static field, not be moved into the
        // constructor.
        for (final Action command: values()) {
            builder.put(command.getCommand(), command);
        }
        return builder.build();
    }
}
