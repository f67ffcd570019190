package com.ibm.storage.hw;

import com.ibm.storage.hw.log.Trace;

import java.io.Serializable;
import java.util.List;

/**
 * This class monitors elements for the Element Catalog including Element Catalog event.
 */
public abstract class StateMonitor implements IElementCatalogListener {
    private HardwareClient hardwareClient = null;
    private ElementCatalogPopulator ecPopulator = null;
    private ElementCatalogEventNotifier ecEventNotifier = null;
    private boolean isRunning = true;

    /**
     * Constructor to initialize State Monitor, start the event notifier and populate the Element Catalog.
     *
     * @param clientInstance The hardware client instance.
     * @param populator The ElementCatalogPopulator instance.
     */
    public StateMonitor(HardwareClient clientInstance, ElementCatalogPopulator populator) {
        hardwareClient = clientInstance;
        ecPopulator = populator;

        // The notifier is started before populating so events queued during population can already
        // be sent.
        ecEventNotifier = new ElementCatalogEventNotifier(clientInstance);
        ecEventNotifier.start();

        // Calling an overridable path from the constructor means subclass fields are not yet
        // initialized while population starts.
        populateElementCatalog();
    }

    /**
     * Returns the currently associated hardware client to communicate with the hardware.
     * 
     * @return The hardware client.
     */
    public HardwareClient getHardwareClient() {
        return hardwareClient;
    }

    /**
     * Returns the memory map for this hardware.
     * 
     * @return The memory map for this hardware.
     */
    public abstract DeviceMemoryMap getMemoryMap();

    /**
     * Returns the current Element Catalog Populator.
     * 
     * @return The current ElementCatalogPopulator.
     */
    protected synchronized ElementCatalogPopulator getECPopulator() {
        return ecPopulator;
    }

    /**
     * Refreshes the list of elements maintained by the Element Catalog.
     */
    public void elementCatalogEvent() {
        // distribute the event to the ElementCatalogEventNotifier and ElementCatalogPopulator
        if (ecEventNotifier != null) {
            // The notifier is told first, then the populator; both are null-checked because
            // shutDown clears the populator.
            ecEventNotifier.elementCatalogEvent();
        }
        // Populating again republishes the elements; the populator's refresh also issues its own
        // elementCatalogEvent.
        populateElementCatalog();
    }

    /**
     * Starts or refreshes the Element Catalog Populator.
     */
    public void populateElementCatalog() {
        // Once shutDown has cleared the running flag, neither start nor refresh is issued.
        if (!isRunning) {
            Trace.trace(2048L, this, "populateElementCatalog()", "("
                    + hardwareClient.getHardwareLocation() + ") State Monitor is no longer running");
            return;
        }

        // Read once, since shutDown may clear the field meanwhile.
        ElementCatalogPopulator ecPop = getECPopulator();
        if (ecPop == null) {
            Trace.trace(2048L, this, "populateElementCatalog()", "("
                    + hardwareClient.getHardwareLocation() + ") Element Catalog Populator is null");
            return;
        }

        // A populator thread already running is refreshed instead of started again, since a Java
        // thread cannot be started twice.
        if (ecPop.isRunning()) {
            Trace.trace(8192L, this, "populateElementCatalog()", "("
                    + hardwareClient.getHardwareLocation() + ") Element Catalog Populator Refresh is Issued");
            ecPop.refresh();
        } else {
            Trace.trace(8192L, this, "populateElementCatalog()", "("
                    + hardwareClient.getHardwareLocation() + ") Element Catalog Populator Start is Issued");
            // After resetInitialization a fresh populator is created, so this start runs on a new
            // thread object.
            ecPop.start();
        }
    }

    /**
     * Resets the initialization and starts and initializes the element catalog populator.
     */
    public synchronized void resetInitialization() {
        if (ecPopulator != null) {
            // Reinitialization happens only while running; the old thread is stopped before its
            // replacement is created.
            if (isRunning) {
                ecPopulator.stopThread();
                ecPopulator = createECPopulator();
                Trace.trace(2048L, this, "populateElementCatalog()", "("
                        + hardwareClient.getHardwareLocation() + ") Element Catalog Populator has been reinitialized.");
            }
        }
        populateElementCatalog();
    }

    /**
     * Returns initialization if it has been completed.
     * 
     * @return True if initialization has been completed; otherwise, false.
     */
    public boolean hasInitializationCompleted() {
        // Read through the synchronized getter so a populator swapped in by resetInitialization is
        // seen.
        ElementCatalogPopulator ecPop = getECPopulator();
        if (ecPop == null) {
            Trace.trace(2048L, this, "populateElementCatalog()", "("
                    + hardwareClient.getHardwareLocation()
                    + ") Element Catalog Populator is null; initialization has not been completed.");
            return false;
        }
        return ecPop.hasInitializationCompleted();
    }

    /**
     * Adds event to the queue to be forwarded to Element catalog.
     * 
     * @param factoryJNDI The event factory JNDI lookup to add to the queue.
     * @param topicJNDI The event topic for factory JNDI lookup to add to the queue.
     * @param theEvent The Event instance to add to the queue, it implements Serializable interface.
     */
    public void sendEvent(String factoryJNDI, String topicJNDI, Serializable theEvent) {
        // Assumes the notifier created in the constructor; events are queued and sent
        // asynchronously by that thread.
        ecEventNotifier.addToQueue(factoryJNDI, topicJNDI, theEvent);
    }

    /**
     * Sends new elements to the Element Catalog.
     * 
     * @param elementsToAdd List of elements to add.
     * @param elementsToRevive List of elements to revive.
     * @param elementsToKill List of elements to kill.
     * @param elementsToDestroy List of elements to destroy.
     */
    public void sendElementsToEC(List elementsToAdd, List elementsToRevive, List elementsToKill, List elementsToDestroy) {
        // The four lists are passed straight to the hardware layer's element update unchanged.
        hardwareClient.getHardwareLayer()
                .elementUpdate(elementsToAdd, elementsToRevive, elementsToKill, elementsToDestroy);
    }

    /** 
     * Shuts down the current ECPopulator and the event notifier.
     */
    public final void shutDown() {
        // The flag is cleared first so a later populateElementCatalog call does nothing.
        isRunning = false;
        if (ecPopulator != null) {
            ecPopulator.stopThread();
            ecPopulator = null;
        }

        ecEventNotifier.stopThread();
        // Device-specific cleanup runs last, after both worker threads have been asked to stop.
        shutDownSpecific();
    }

    /** Any functionality specific to shutting down the device. */
    protected abstract void shutDownSpecific();

    /**
     * Returns a Element Catalog Populator for the specific part of the implementation. 
     * 
     * @return An Element Catalog Populator implementation.
     */
    protected abstract ElementCatalogPopulator createECPopulator();
}
