package com.ibm.storage.hw;

import com.ibm.storage.hw.results.ServerMappingResult;

/**
 * Local interface for hardware layer mappings.
 */
public interface IHardwareMappingLocal {
    /**
     * Adds a mapping to a device.
     * 
     * @param params The hardware layer parameters.
     * @return The result of the operation, containing the mapping identification with an associated status message.
     */
    ServerMappingResult addHardwareMapping(String[] params);

    /**
     * Updates a mapping to a device.
     * 
     * @param mappingId The mapping_ID of the mapping to update.
     * @param params The hardware layer parameters.
     * @return The result of the operation, containing the mapping identification with an associated status message.
     */
    ServerMappingResult updateHardwareMapping(String mappingId, String[] params);

    /**
     * Removes a mapping to a device.
     * 
     * @param mappingId The mapping_ID of the mapping to remove.
     * @return The result of the operation, containing the mapping identification with an associated status message.
     */
    ServerMappingResult removeHardwareMapping(String mappingId);
}
