/*
 * Part of a stand-in for the vendor's CIM client API (com.ibm.cim), written
 * for this project because no package registry serves it.
 */
package com.ibm.cim;

import java.io.Serializable;

/**
 * A value together with its CIM data type.
 */
public class CIMValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;

    /**
     * Creates a value.
     * @param value the plain value (a String, a CIMObjectPath, ...)
     * @param type its CIM data type (not kept: nothing reads it)
     */
    public CIMValue(Object value, CIMDataType type) {
        this.value = value;
    }

    /** Returns the plain value. */
    public Object getValue() {
        return value;
    }

    /** Returns the plain value's string form. */
    public String toString() {
        return String.valueOf(value);
    }
}
