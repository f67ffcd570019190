package com.ibm.storage.hw;

import com.ibm.storage.hw.common.Relationship;
import com.ibm.storage.hw.common.VolumeIdentification;

/**
 * This class provides get relationship operation on the hardware.
 * This abstract class is a layer of abstraction class for a hardware interface.
 * This provides the hardware with 'get relationship' and 'get relationships'
 * operations.
 */
public abstract class StateProcessor {
    /**
     * Set once in the constructor and never reassigned, so each processor is tied to a single
     * hardware connection for its whole life. Subclasses implement the two relationship queries
     * against that connection, reporting failures as HardwareException.
     */
    private HardwareClient hardwareClient = null;

    /**
     * Construct the processor for the specified HardwareClient representation.
     * 
     * @param clientInstance The remote hardware connection
     */
    public StateProcessor(HardwareClient clientInstance) {
        // The client is kept for subclasses to query relationships through getHardwareClient(); it
        // is stored without checks.
        hardwareClient = clientInstance;
    }

    /**
     * Returns the HardwareClient.
     * 
     * @return The hardware connection.
     */
    public final HardwareClient getHardwareClient() {
        // Final so that all relationship queries use the client given at construction.
        return hardwareClient;
    }

    /**
     * Get for all discovered relationships.
     * 
     * @param volume 
     *            This contains the desired discovered relationship.
     * 
     * @return A Relationship array.
     * @throws HardwareException If the request failed.
     */
    public abstract Relationship[] getRelationships(VolumeIdentification volume) throws HardwareException;

    /**
     * Get for a particular relationship.
     * 
     * @param resource The Volume Identification of the disk to query the relationship.
     * @param clone The Volume Identification of the clone to query the relationship.
     * 
     * @return The relationship describing the pairs between a resource volume and its clone.
     * @throws HardwareException Encounters an error in performing the operation.
     */
    public abstract Relationship getRelationship(VolumeIdentification resource, VolumeIdentification clone)
            throws HardwareException;
}
