/*
 * Callback for objects that must react when the CIM client is refreshed or replaced;
 * CIMStateMonitor implements it and passes the call on.
 */
package com.ibm.storage.hw.cim;

public interface ICIMClientRefreshListener
{
    /**
     * CIMStateMonitor also calls this during its own shutdown, after stopping its indication
     * monitor.
     */
    public void cimClientRefresh();
}
