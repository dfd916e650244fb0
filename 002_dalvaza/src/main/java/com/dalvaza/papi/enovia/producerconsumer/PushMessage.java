/*
 * Immutable apart from its link list, a PushMessage holds one queued operation for a PushAPI. It
 * is built only through static factories. Each private constructor fixes the command and leaves
 * the fields that command does not use as null or false, so which getters return data depends on
 * getCommand. performAction replays the operation against a given PushAPI, and toString gives a
 * short label for logs.
 */
package com.dalvaza.papi.enovia.producerconsumer;

import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.item.ItemLink;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.helper.Document;
import com.dalvaza.papi.helper.PushAPI;
import com.dalvaza.papi.helper.PushAPIException;
import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * Holds executable operation to a push API
 */
public final  class PushMessage {

    private final PushCommand command;
    private final String uri;
    private final Document document;
    private final Item item;
    private final String name;
    private final String value;
    private final boolean sync;
    /**
     * This list is never null and is owned by the message. Only addItem(Item, Collection) fills
     * it; every other message keeps it empty. getLinks returns the live list itself.
     */
    private final Collection<ItemLink> links = Lists.newArrayList();
    private final String id;

    /**
     * Only delete(String) uses this constructor, so the command is always DELETE.
     */
    private PushMessage(final String uri) {
        this.command = PushCommand.DELETE;
        this.uri = uri;
        this.document = null;
        this.item = null;
        this.name = null;
        this.value = null;
        this.sync = false;
        this.id = null;
    }

    /**
     * Only setCheckPoint uses this constructor. The checkpoint is the only command that sets sync.
     */
    private PushMessage(final String name, final String value, final boolean sync) {
        this.command = PushCommand.CHECKPOINT;
        this.name = name;
        this.value = value;
        this.uri = null;
        this.document = null;
        this.item = null;
        this.sync = sync;
        this.id = null;
    }

    /**
     * This is used with ADD or UPDATE. It leaves item null, which is what performAction checks.
     */
    private PushMessage(final PushCommand command, final Document document) {
        this.command = command;
        this.document = document;
        this.uri = null;
        this.item = null;
        this.name = null;
        this.value = null;
        this.sync = false;
        this.id = null;
    }

    /**
     * This is used with ADD or UPDATE. It leaves document null, so performAction sends nothing for
     * these messages.
     */
    private PushMessage(final PushCommand command, final Item item) {
        this.command = command;
        this.item = item;
        this.uri = null;
        this.document = null;
        this.name = null;
        this.value = null;
        this.sync = false;
        this.id = null;
    }

    /**
     * Only flush uses this constructor, with FLUSH. The id does not affect performAction.
     */
    private PushMessage(final PushCommand command, final String id) {
        this.command = command;
        this.item = null;
        this.uri = null;
        this.document = null;
        this.name = null;
        this.value = null;
        this.sync = false;
        this.id = id;
    }

    public PushCommand getCommand() {
        return command;
    }

    /**
     * @return the uri
     */
    public String getUri() {
        return uri;
    }

    /**
     * @return the document
     */
    public Document getDocument() {
        return document;
    }

    /**
     * @return the item
     */
    public Item getItem() {
        return item;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the sync
     */
    public boolean isSync() {
        return sync;
    }

    /**
     * @return the links
     */
    public Collection<ItemLink> getLinks() {
        return links;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    public static final PushMessage addDocument(final Document document) {
        return new PushMessage(PushCommand.ADD, document);
    }

    public static final PushMessage addItem(final Item item) {
        return new PushMessage(PushCommand.ADD, item);
    }

    /**
     * The links are copied into the message's own list. Null or empty input leaves that list
     * empty, and later changes to the caller's collection do not reach the message.
     */
    public static final PushMessage addItem(final Item item, final Collection<ItemLink> links) {
        final PushMessage message = new PushMessage(PushCommand.ADD, item);
        if(CollectionUtils.isNotEmpty(links)) {
            message.links.addAll(links);
        }
        return message;
    }

    public static final PushMessage updateDocument(final Document document) {
        return new PushMessage(PushCommand.UPDATE, document);
    }

    public static final PushMessage updateItem(final Item item) {
        return new PushMessage(PushCommand.UPDATE, item);
    }

    public static final PushMessage delete(final String uri) {
        return new PushMessage(uri);
    }

    public static final PushMessage setCheckPoint(final String name, final String value, final boolean sync) {
        return new PushMessage(name, value, sync);
    }

    public static final PushMessage flush(final String id) {
        return new PushMessage(PushCommand.FLUSH, id);
    }


    /**
     * ADD and UPDATE both send the document through addDocument. They do nothing when only an item
     * is set. CHECKPOINT forwards the name, value and sync flag. FLUSH calls sync and ignores the
     * id. PARTIAL_UPDATE always throws.
     */
    public void performAction(final PushAPI api) throws PushAPIException {
        switch (command) {
        case ADD:
            if (document != null) {
                api.addDocument(document);
            }
            break;
        case UPDATE:
            if (document != null) {
                api.addDocument(document);
            }
            break;
        case CHECKPOINT:
            api.setCheckpoint(value, name, sync);
            break;
        case DELETE:
            api.deleteDocument(uri);
            break;
        case DELETE_PREFIX:
            api.deleteDocumentsWithPrefix(uri);
            break;
        case PARTIAL_UPDATE:
            throw new PushAPIException("Not supported yet");
        case FLUSH:
            api.sync();
            break;
        default:
            break;
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // DELETE and DELETE_PREFIX with a null uri break out of the switch and reach the final
        // return. FLUSH takes the default branch. Both of these cases give "NO_OPERATION"; for
        // example, flush("x").toString() returns that label.
        switch (command) {
        case ADD:
            if (document != null) {
                return new StringBuilder("ADD::").append(document.getUri()).toString();
            }
            return "ADD:NO_DOCUMENT";
        case UPDATE:
            if (document != null) {
                return new StringBuilder("UPDATE::").append(document.getUri()).toString();
            }
            return "UPDATE:NO_DOCUMENT";
        case CHECKPOINT:
            return new StringBuilder("CHECKPOINT::'").append(name).append("'::'").append(value).append("' sync=").append(sync)
                    .toString();
        case DELETE:
            if (uri != null) {
                return new StringBuilder("DELETE::").append(uri).toString();
            }
            break;
        case DELETE_PREFIX:
            if (uri != null) {
                return new StringBuilder("DELETE_PREFIX::").append(uri).toString();
            }
            break;
        case PARTIAL_UPDATE:
            return "PARTIAL_UPDATE:NOT_SUPPORTED";
        default:
            return "NO_OPERATION";
        }
        return "NO_OPERATION";
    }
}
