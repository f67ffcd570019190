/*
 * Part of a stand-in for the Element Catalog's client library, written for
 * this project because no package registry serves it.
 */
package com.ibm.storage.management.ec.events;

/**
 * Thrown when a MessageEvent cannot be built.
 */
public class MessageEventException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Creates an exception with the given message. */
    public MessageEventException(String message) {
        super(message);
    }
}
