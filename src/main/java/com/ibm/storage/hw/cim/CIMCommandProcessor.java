package com.ibm.storage.hw.cim;

import com.ibm.cim.CIMDataType;
import com.ibm.cim.CIMObjectPath;
import com.ibm.cim.CIMValue;
import com.ibm.storage.hw.log.Trace;

import java.util.Vector;

/**
 * Subclasses supply the class names and naming rule for one storage configuration service; this
 * class builds its object path and invokes methods on it.
 */
abstract public class CIMCommandProcessor
{
    /**
     * The CIMHardwareClient to use for processing CIM commands.
     */
    private CIMHardwareClient hardwareClient = null;

    /**
     * CIMCommandProcessor (constructor).
     */
    public CIMCommandProcessor (CIMHardwareClient hardwareClient)
        throws CIMCommandProcessorStartupException
    {
        // The client is stored without a null check; every later command dereferences it.
        this.hardwareClient = hardwareClient;
    }

    /**
     * Constructs a CIMObjectPath for the StorageConfigurationService
     * for the system.
     */
    protected final CIMObjectPath getStorageConfigurationService (String cimSystemName)
    {
        return createStorageConfigServiceCOP (cimSystemName);
    }

    /**
     * Returns the CIM class name of the storage configuration service.
     */
    abstract protected String getStorageConfigurationConstant ();
    /**
     * Value used as the SystemCreationClassName key of the service path.
     */
    abstract protected String getStorageSystemConstant ();

    /**
     * Value used as the Name key of the service path for the given system.
     */
    abstract protected String getStorageConfigurationName (String systemName);

    /**
     * Creates the CIMObjectPath for the StorageConfigurationService.
     *
     * @return CIMObjectPath the CIMObjectPath to the storageConfigurationService.
     */
    final protected CIMObjectPath createStorageConfigServiceCOP (String systemName)
    {
        // The path is built fresh on every call, from the hardware client's current namespace.
        CIMObjectPath volCOP = new CIMObjectPath (getStorageConfigurationConstant (),
            this.hardwareClient.getNameSpace ());

        // All four keys are string-typed values built with CIMDataType.STRING.
        volCOP.addKey ("SystemCreationClassName",
            new CIMValue (this.getStorageSystemConstant (),
            new CIMDataType (CIMDataType.STRING)));
        volCOP.addKey ("SystemName", new CIMValue (systemName,
            new CIMDataType (CIMDataType.STRING)));
        volCOP.addKey ("CreationClassName",
            new CIMValue (getStorageConfigurationConstant (),
            new CIMDataType (CIMDataType.STRING)));
        volCOP.addKey ("Name", new CIMValue (
            getStorageConfigurationName (systemName),
            new CIMDataType (CIMDataType.STRING)));
        return volCOP;
    }

    /**
     * This method should be called by any subclasses that wish to use
     * the dynamic CIM-O-matic command calling. Taking advantage of the
     * overriders that the subclasses can create, new CIM commands can be
     * processed simply by adding a new method and using the runCommand() method.<br>
     * <br>
     * Returns the result of the command invocation verbatim from the CIM service.
     * No formatting is done on the returned value because each service has its
     * own set of return codes.
     * <br>
     *
     * @param systemName the system whose storage configuration service is called
     * @param cimCommand the command to execute
     * @param inputParams the parameters for the command (actual parameter values, not parameter names)
     * @param outputParams any returned parameters from the call. If a parameter is an [OUT] or [IN, OUT]
     * then only a position needs to be defined in the vector. The vector position after translation will
     * be overwritten by the output parameter.
     *
     * @return int the return code from the CIM command invocation in integer value form.
     *
     * @throws CIMCommandException something went wrong issuing the command
     */
    final protected int runCommand (String systemName, String cimCommand, Vector inputParams, Vector outputParams)
        throws CIMCommandException
    {
        Trace.entry (this, "runCommand(String,String,Vector,Vector)",
            "(" + this.getHardwareClient ().getHardwareLocation () +
            ") Entering method for the command " + cimCommand +
            " to the system configuration service at " + systemName);

        // Is the CIMClient running?
        if (!this.getHardwareClient ().isRunning ())
        {
            throw new CIMCommandException ("IWNH1005E",
                new String[]
                {this.getHardwareClient ().getHardwareLocation ()},
                "CIMCommandProcessor: runCommand: The CIMHardwareClient is not connected " +
                "to the location " + this.getHardwareClient ().getHardwareLocation ());
        }

        // Create obj. path to storageconfig svc.
        CIMObjectPath storageConfigurationService = getStorageConfigurationService (systemName);

        // Don't proceed w/ call if store cfg svc null
        if (storageConfigurationService == null)
        {

            throw new CIMCommandException ("IWNH1353E",
                new String[]
                {this.hardwareClient.getHardwareLocation ()},
                "getCOPbyProperty: Unable to get the storage configuration " +
                "service for the location " +
                this.hardwareClient.getHardwareLocation ());
        }

        // DEBUG log details on the command about to be executed
        Trace.trace (8192L, this,
            "runCommand(String,String,Vector,Vector)",
            "(" + this.getHardwareClient ().getHardwareLocation () +
            ") Preparing to issue CIM command " + cimCommand);

        // and execute it...
        long timeStamp1 = System.currentTimeMillis ();
        CIMValue returnValue = this.getHardwareClient ().invokeMethod (storageConfigurationService,
            cimCommand, inputParams, outputParams);
        long timeStamp2 = System.currentTimeMillis ();

        // Assumes the return value is a decimal string; a null value or non-numeric text throws an
        // unchecked exception here, before the command result is returned.
        Trace.exit (this, "runCommand(String,String,Vector,Vector)",
            "(" + this.getHardwareClient ().getHardwareLocation () +
            ") [Command=" + cimCommand + "] " +
            "The returned value is: " + returnValue + ", " +
            returnValue.getValue () + " => " +
            Integer.toHexString (Integer.parseInt (returnValue.getValue ().toString ())) +
            " [runtime=" + (timeStamp2 - timeStamp1) + "]");

        // The cast requires the value to be a String; any other type throws ClassCastException.
        return Integer.parseInt ( (String) returnValue.getValue ());

    }

    protected final CIMHardwareClient getHardwareClient ()
    {
        return this.hardwareClient;
    }

    /**
     * Writes a debug message to the trace.
     *
     * @param method the name of the method debugging from
     * @param message the message to trace
     */
    private void debugMessage (String method, String message)
    {
        Trace.trace (4096L, this, method, message);
    }

}
