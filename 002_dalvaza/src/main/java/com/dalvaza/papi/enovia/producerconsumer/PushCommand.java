/*
 * Lists the operations a PushMessage can carry; performAction handles each one.
 */
package com.dalvaza.papi.enovia.producerconsumer;

public enum PushCommand {
    ADD,
    UPDATE,
    PARTIAL_UPDATE,
    DELETE,
    DELETE_PREFIX,
    CHECKPOINT,
    FLUSH;

    
}
