/*
 * Part of a stand-in for the Element Catalog's client library, written for
 * this project because no package registry serves it.
 */
package com.ibm.storage.management.ec.results;

import java.io.Serializable;

/**
 * One entry of an Element Catalog result: a message key saying what happened,
 * and the ID of the element it is about (null if it is not about an element).
 */
public class ECResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String msgKey;
    private final String elementID;

    /** Creates an entry, such as ("ELEMENT_NOT_FOUND", id). */
    public ECResult(String msgKey, String elementID) {
        this.msgKey = msgKey;
        this.elementID = elementID;
    }

    /** @return the message key */
    public String getMsgKey() {
        return (msgKey);
    }
}
