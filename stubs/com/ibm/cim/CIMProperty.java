/*
 * Part of a stand-in for the vendor's CIM client API (com.ibm.cim), written
 * for this project because no package registry serves it.
 */
package com.ibm.cim;

import java.io.Serializable;

/**
 * A named value of an instance, or a key of an object path.
 */
public class CIMProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final CIMValue value;

    /**
     * Creates a property.
     * @param name the property name
     * @param value its value
     */
    public CIMProperty(String name, CIMValue value) {
        this.name = name;
        this.value = value;
    }

    /** Returns the property name. */
    public String getName() {
        return name;
    }

    /** Returns the property value. */
    public CIMValue getValue() {
        return value;
    }

    /** Returns the property as name=value. */
    public String toString() {
        return name + "=" + value;
    }
}
