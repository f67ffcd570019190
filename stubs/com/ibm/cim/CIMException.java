/*
 * Part of a stand-in for the vendor's CIM client API (com.ibm.cim), written
 * for this project because no package registry serves it.
 */
package com.ibm.cim;

/**
 * A failure reported by a CIM operation, identified by a CIM error id such
 * as "CIM_ERR_FAILED".
 */
public class CIMException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String id;

    /**
     * Creates an exception with the given error id and detail text.
     * @param id the CIM error id
     * @param detail more about the failure, or null
     */
    public CIMException(String id, String detail) {
        super(detail == null ? id : id + ": " + detail);
        this.id = id;
    }

    /** Returns the CIM error id. */
    public String getID() {
        return id;
    }
}
