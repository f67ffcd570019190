/*
 * Part of a stand-in for the vendor's CIM client API (com.ibm.cim), written
 * for this project because no package registry serves it.
 */
package com.ibm.cim;

/**
 * Receives indications added through {@link CIMClient#addListener(CIMListener)}.
 */
public interface CIMListener {

    /** Called, on a delivery thread, when an indication arrives. */
    void indicationOccured(CIMEvent event);
}
