package com.ibm.storage.hw;

import com.ibm.storage.hw.results.GenericPathStateResult;

/**
 * Local interface that provides hardware layer generic path information.
 */

public interface IHardwareInterfacesLocal {
    /**
     * Query all existing (mapped) generic paths (logical disk and target port pairings).
     * 
     * @return The result of the operation, containing the contents of the paths (generic path objects) with an
     *         associated status message.
     */
    GenericPathStateResult queryAllGenericPaths();
}
