/*
 * Part of a stand-in for the Element Catalog's client library, written for
 * this project because no package registry serves it.
 */
package com.ibm.storage.management.ec.results;

import java.io.Serializable;

/**
 * One entry of an Element Catalog result: a message key saying what happened.
 */
public class ECResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String msgKey;

    /** Creates an entry, such as ("ELEMENT_NOT_FOUND", id); the element ID is not kept, as nothing reads it. */
    public ECResult(String msgKey, String elementID) {
        this.msgKey = msgKey;
    }

    /** @return the message key */
    public String getMsgKey() {
        return (msgKey);
    }
}
