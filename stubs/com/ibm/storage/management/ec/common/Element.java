/*
 * Part of a stand-in for the Element Catalog's client library, written for
 * this project because no package registry serves it.
 */
package com.ibm.storage.management.ec.common;

import java.io.Serializable;

/**
 * An element held by the Element Catalog, identified by its element ID.
 */
public class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String elementID;

    /** Creates an element with the given (non-null) element ID. */
    public Element(String elementID) {
        if (null == elementID) throw new IllegalArgumentException("An element needs an element ID");
        this.elementID = elementID;
    }

    /** @return the element ID */
    public String getElementID() {
        return (elementID);
    }
}
