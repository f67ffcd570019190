/*
 * Part of a stand-in for the vendor's CIM client API (com.ibm.cim), written
 * for this project because no package registry serves it.
 */
package com.ibm.cim;

/**
 * An indication delivered to a {@link CIMListener}.
 */
public class CIMEvent {

    private final CIMInstance indication;

    /** Creates an event. */
    public CIMEvent(CIMInstance indication) {
        this.indication = indication;
    }

    /** Returns the indication instance. */
    public CIMInstance getIndication() {
        return indication;
    }
}
