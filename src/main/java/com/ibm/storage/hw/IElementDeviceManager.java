package com.ibm.storage.hw;

import java.util.List;

/**
 * Interface to send Element Catalog updates.
 * This interface collects lists of elements to be added, 
 * revived, killed or destroyed in the Element Catalog.
 */
public interface IElementDeviceManager {
    /** Collect elements to be added, revived, killed or destroyed from Element Catalog
     * 
     * @param theElementsToAdd The elements to be added 
     * @param theElementsToRevive The elements to be revived
     * @param theElementsToKill The elements to be killed 
     * @param theElementsToDestroy The elements to be destroyed
     */
    void elementUpdate(List theElementsToAdd, List theElementsToRevive, List theElementsToKill,
            List theElementsToDestroy);
}
