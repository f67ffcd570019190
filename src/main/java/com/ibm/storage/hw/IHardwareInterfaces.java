package com.ibm.storage.hw;

import com.ibm.storage.hw.results.GenericPathStateResult;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Other remote hardware layer interfaces.
 */
public interface IHardwareInterfaces extends Remote {
    /** Index of the mapping parameters. */
    public static final int MAPPING_PARAM_LOCATION = 0;

    /**
     * Query all existing (mapped) generic paths (logical disk and target port pairings). 
     * 
     * @return The result of the operation, containing the contents of the paths (generic path objects) with an 
     * associated status message.
     * @throws RemoteException If the request failed.
     */
    GenericPathStateResult queryAllGenericPaths() throws RemoteException;
}
