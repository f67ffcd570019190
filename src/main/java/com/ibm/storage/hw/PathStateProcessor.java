package com.ibm.storage.hw;

import com.ibm.storage.hw.common.GenericPathIdentification;
import com.ibm.storage.hw.common.PathIdentification;

/**
 * This class provides get path and query all generic path operation.
 */
public abstract class PathStateProcessor {
    private HardwareClient hardwareClient = null;

    /**
     * Construct the path object for the specified HardwareClient representation.
     * 
     * @param clientInstance The hardware client to communicate with the hardware.
     */
    public PathStateProcessor(HardwareClient clientInstance) {
        // Subclasses reach the client through getHardwareClient(); a null client is stored as
        // given.
        hardwareClient = clientInstance;
    }

    /**
     * Returns the hardware client.
     * 
     * @return The hardware client.
     */
    public final HardwareClient getHardwareClient() {
        // Final so that subclasses cannot swap in a different client from the one passed to the
        // constructor.
        return hardwareClient;
    }

    /**
     * Queries a path.
     * 
     * @param targetPath Generic path with data needed to locate the state.
     * 
     * @return The specific path with its state and status.
     * @throws HardwareException Encounters an error in performing the operation.
     */
    public abstract PathIdentification getPathState(PathIdentification targetPath) throws HardwareException;

    /**
     * Queries all generic paths.
     * 
     * @return The GenericPathIdentification array.
     * @throws HardwareException Encounters an error in performing the operation.
     */
    public abstract GenericPathIdentification[] queryAllGenericPaths() throws HardwareException;
}
