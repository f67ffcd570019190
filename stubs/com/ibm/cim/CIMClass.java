/*
 * Part of a stand-in for the vendor's CIM client API (com.ibm.cim), written
 * for this project because no package registry serves it.
 */
package com.ibm.cim;

import java.io.Serializable;

/**
 * A CIM class: its name and the names of its key properties.
 */
public class CIMClass implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String[] keyNames;

    /** Creates a class; classes are made by {@link CIMOM#addClass(String, String[])}. */
    CIMClass(String name, String[] keyNames) {
        this.name = name;
        this.keyNames = keyNames == null ? new String[0] : (String[]) keyNames.clone();
    }

    /** Returns the key property names, in key order. */
    public String[] getKeyNames() {
        return (String[]) keyNames.clone();
    }

    /** Creates an empty instance of this class. */
    public CIMInstance newInstance() {
        return new CIMInstance(name, keyNames);
    }
}
