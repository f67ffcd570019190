package com.ibm.storage.hw.cim;

import com.ibm.cim.CIMEvent;
import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMObjectPath;
import com.ibm.storage.hw.StateMonitor;
import com.ibm.storage.hw.log.Trace;

/**
 * Also listens for CIMClient refreshes, so it can pass a replaced client on to its indication
 * monitor and populator.
 */
public abstract class CIMStateMonitor extends StateMonitor implements ICIMClientRefreshListener
{
    private CIMIndicationMonitor indicationMonitor = null;

    /**
     * Subclasses must provide their own constructor.  This basic constructor is used to obtain
     * and start a CIMIndicationMonitor.
     * @param hardwareClient the CIMHardwareClient
     * @param ecPopulator The Element Catalog Populator
     * @param notificationPort the notification port (not used here)
     */
    public CIMStateMonitor(CIMHardwareClient hardwareClient, CIMElementCatalogPopulator ecPopulator, int notificationPort)
    {
        super(hardwareClient, ecPopulator);
        // The subclass hook runs before subclass constructors and field initializers have run, so
        // getIndicationMonitor must not depend on subclass state; a null return makes the start
        // call throw.
        this.indicationMonitor = getIndicationMonitor();
        this.indicationMonitor.start();
    }

    /**
     * Called once from the constructor; the returned monitor is started there and kept for refresh
     * and shutdown.
     */
    protected abstract CIMIndicationMonitor getIndicationMonitor();

    public abstract String getHardwareDeviceType();

    /**
     * Parse the given CIMEvent and take the corresponding action.
     *
     * @param event The CIMEvent to process.
     */
    public abstract void indicationOccured(CIMEvent event);

    /**
     * Notify any interested parties that the ICIMClient has been refreshed.
     *
     * If the ICIMClient has been replaced, we need to ensure that all consumers are updated with the new ICIMClient.
     */
    public final void cimClientRefresh()
    {
        Trace.trace(4096L, this, "cimClientRefresh()", "CIMClient has been refreshed for the location "
            + getHardwareClient().getHardwareLocation());

        // Notify the indicationMonitor that the CIMClient has changed.
        this.indicationMonitor.cimClientRefresh();

        // Notify the ElementCatalogPopulator that the CIMClient has changed.
        CIMElementCatalogPopulator ecPopulator = (CIMElementCatalogPopulator) getECPopulator();

        // The populator may be absent, so this is guarded, while the indication monitor is not.
        if (ecPopulator != null)
        {
            ecPopulator.cimClientRefresh();
        }
        else
        {
            Trace.trace(4096L, this, "cimClientRefresh()",
                "Element Catalog Populator is null for the location " + getHardwareClient().getHardwareLocation()
                + ", will not be notified of CIMClient change");
        }
    }

    /**
     * Implements the specific shutdown operations for the CIMStateMonitor.
     */
    protected final void shutDownSpecific()
    {
        // Stop the IndicationMonitor.
        this.indicationMonitor.stopThread();
        // Do the device specific shutdowns
        shutDownDeviceSpecific();
        // Notify the indication monitor and populator of the CIMClient refresh.
        cimClientRefresh();
    }

    /**
     * Implements the device specific portion of the shutdown operations for the CIMStateMonitor.
     */
    protected abstract void shutDownDeviceSpecific();

    /**
     * Converts the volumeID number to a hex String, zero-padded to at least four characters.
     */
    public static final String toVolumeHexString(int volumeID)
    {
        // Base 16 output is lowercase and a negative ID keeps its minus sign, so 255 gives "00ff"
        // and -1 gives "00-1".
        return zeroFillString(Integer.toString(volumeID,16),4);
    }

    /**
     * Return zero leading String
     * @param theString The String to pad with zeros (0)
     * @param maxLength The maximum length of the desired String
     * @return the zero leading String
     */
    protected static String zeroFillString(String theString, int maxLength)
    {
        // Strings already at or above maxLength come back unchanged; nothing is truncated.
        for (int i=theString.length(); i<maxLength; i++)
        {
            theString = "0" + theString;
        }

        return theString;
    }

    /**
     * Return the CIMInstance corresponding to the given CIMObjectPath.
     * @param objectCOP the CIMObjectPath of the CIMInstance
     * @return the CIMInstance defined by the given CIMObjectPath.
     */
    public CIMInstance getObjectInstance(CIMObjectPath objectCOP)
    {
        // This sets the namespace on the caller's path object, so the caller sees the change.
        objectCOP.setNameSpace(((CIMHardwareClient) getHardwareClient()).getNameSpace());
        CIMInstance instance = null;
        try {
            // On CIMHardwareException the error is traced and null is returned, so callers must
            // check for null.
            instance = ((CIMHardwareClient) getHardwareClient()).getInstance(objectCOP, false);
        } catch (CIMHardwareException ex) {
            Trace.exception(this, "getObjectInstance(CIMObjectPath)", ex);
        }
        return instance;
    }
}
