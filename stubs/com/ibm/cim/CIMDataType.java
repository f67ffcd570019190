/*
 * Part of a stand-in for the vendor's CIM client API (com.ibm.cim), written
 * for this project because no package registry serves it.
 */
package com.ibm.cim;

import java.io.Serializable;

/**
 * The CIM type of a value, given by its numeric type code.
 */
public class CIMDataType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Type code of a string. */
    public static final int STRING = 9;

    /** Type code of a reference (an object path). */
    public static final int REFERENCE = 41;

    /** Creates a data type; the code is not kept, as nothing reads it. */
    public CIMDataType(int type) {
    }
}
