package com.ibm.storage.hw;

import com.ibm.storage.hw.results.ServerMappingResult;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Mapping hardware interfaces.
 * This interface requires the current implementation to add, update and 
 * remove a mapping of a device. ServerMappingResult is the result object 
 * retrieved by adding, updating or removing a device.
 */
public interface IHardwareMapping extends Remote {
    /**
     * Adds a mapping to a device.
     * 
     * @param params The hardware layer parameters.
     * @return The result of the operation, containing the mapping identification with an 
     *            associated status message.
     * @throws RemoteException If the request failed.
     */
    ServerMappingResult addHardwareMapping(String[] params) throws RemoteException;

    /**
     * Updates a mapping to a device.
     * 
     * @param mappingId The mapping_ID of the mapping to update.
     * @param params The hardware layer parameters.
     * @return The result of the operation, containing the mapping identification with an 
     *            associated status message.
     * @throws RemoteException If the request failed.
     */
    ServerMappingResult updateHardwareMapping(String mappingId, String[] params) throws RemoteException;

    /**
     * Removes a mapping to a device.
     * 
     * @param mappingId The mapping_ID of the mapping to remove.
     * @return The result of the operation, containing the mapping identification with an 
     *            associated status message.
     * @throws RemoteException If the request failed.
     */
    ServerMappingResult removeHardwareMapping(String mappingId) throws RemoteException;

}
