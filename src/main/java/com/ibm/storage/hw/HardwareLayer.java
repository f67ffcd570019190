package com.ibm.storage.hw;

import com.ibm.storage.hw.common.HardwareProperties;
import com.ibm.storage.hw.ec.ECInformation;
import com.ibm.storage.hw.log.Trace;
import com.ibm.storage.hw.results.CommandResult;
import com.ibm.storage.hw.results.HWCmdResult;
import com.ibm.storage.hw.results.ServerMappingResult;
import com.ibm.storage.management.ec.common.Service;
import com.ibm.storage.management.ec.proxy.ElementProviderProxy;
import com.ibm.storage.management.ec.proxy.ServiceProviderProxy;
import com.ibm.storage.management.ec.results.ECResult;
import com.ibm.storage.management.ec.results.ElementCatalogResult;
import com.ibm.storage.rm.util.PropertyException;

import java.net.InetAddress;
import java.rmi.dgc.VMID;
import java.util.Iterator;
import java.util.List;

import javax.rmi.PortableRemoteObject;

import proxy.soap.ibm.mdm.ProxyException;

/**
 * Base for device-specific layers: the constructor binds this object into the naming service, then
 * starts a connector thread that keeps an Element Catalog connection and a memory monitor thread.
 * Subclasses supply the device type, the mapping DB reset and the start-up logic, which run()
 * invokes in that order.
 */
public abstract class HardwareLayer extends PortableRemoteObject implements IHardwareLayer, Runnable, IElementCatalogProvider, IElementDeviceManager {
	/*
	 * Constants
	 */
	private static final int START_RETRY_WAIT_SECS = 4;
	/**
	 * Attempt bound for the connector's retry loop; with a four-second wait per attempt the loop
	 * in effect retries until the thread is stopped or setup succeeds.
	 */
	private static final int START_RETRY_TIMES = 99999999;

	/*
	 * Instance members
	 */
	private HardwareClientManager hwClientManager = null;

	// Element Catalog instance members
	private ECInformation elementCatalog = null;
	private ElementProviderProxy elementProvider = null;
	private ServiceProviderProxy serviceProvider = null;
	private Service theService = null;
	private ElementCatalogConnector ecConnector = null;
	private boolean connectedToEC = false;

	// Memory monitoring thread to display debug for memory use information
	private MemoryMonitor memMonitor = null;

	// Cached service name for the Hardware Layer
	private String hardwareLayerServiceName = null;

	/**
	 * Creates a Hardware Layer with the specified iHardwareLayer RMI bind location (name)
	 * and hardware layer client manager.
	 *
	 * @param rmiBindLocation the RMI name to try to bind this Hardware Layer's stub to
	 * @param hwClientManager the HardwareClientManager for this Hardware Layer
	 */

	public HardwareLayer(String rmiBindLocation, HardwareClientManager hwClientManager)
    throws HardwareException, java.rmi.RemoteException {
        // The PortableRemoteObject constructor exports this object, so remote calls may arrive
        // before the rest of this constructor finishes.
        super();

        // check that HardwareClientManager is not null
        if (null == hwClientManager) {
	       // Message inserts for the error key; the single insert names the offending parameter.
	       String[] parms = {"hwClientManager"};
			throw new HardwareException("IWNH1210E", parms, "Null hwClientManager");
		}
		// Assigned before the manager is told about this layer, since every delegate method below
		// dereferences hwClientManager.
		this.hwClientManager = hwClientManager;
		
		//
		// Send the Hardware Layer assigned to this HardwareClientManager to the HardwareClientManager
	    //
		this.hwClientManager.setHardwareLayer(this);

        // Set security manager to avoid class not found exception when loading stub
        if (System.getSecurityManager() == null) {
            // Installed only when none is present, so an existing manager set by the host process
            // is kept.
            System.setSecurityManager(new java.rmi.RMISecurityManager());
        }

        // get initial RMI context to use to rebind the object
        javax.naming.Context initialContext = null;
        try {
        	// Wrapped in a HardwareException so callers see one checked exception type for all
        	// start-up failures.
        	initialContext = new javax.naming.InitialContext();
        } catch (javax.naming.NamingException ex) {
        	throw new HardwareException("IWNH1100E", "Unable to create initial context: " + ex.getMessage());
        }

        // rebind this hardware layer class to RMI registry using the specified rmi bind location
        try {
        	// rebind replaces any object already bound under the same name rather than failing, so
        	// a restarted layer takes over its old name.
        	initialContext.rebind(rmiBindLocation, this);
        } catch (javax.naming.NamingException ex) {
        	throw new HardwareException("IWNH1101E", "Unable to bind the Hardware Layer " + rmiBindLocation + " to the RMI registry: " + ex.getMessage());
        }

        //
        // Set up a connection between this Hardware Layer and the Element Catalog
        //
        ecConnector = new ElementCatalogConnector(this);
        // Connector starts before the memory monitor; ecConnector must be non-null by the time
        // shutDown() or reconnectToEC() can be called.
        ecConnector.start();

        // Start the memory monitoring thread
        memMonitor = new MemoryMonitor(this);
        // Both threads hold a reference to this layer and are only ended by shutDown().
        memMonitor.start();

		// start up messsage
        Trace.message("IWNH0001I", new String[]{});
	}

	// ==================================================================================
	// Base Hardware Layer stuff that subclasses shouldn't need to duplicate
	// ==================================================================================

	/**
	 * Creates a GUID using java.rmi.dgc.VMID's toString() method.  This is used to create a unique
	 * ID for another class to use.
	 *
	 * @return Returns a unique ID to be used for other classes to substitute for an element catalog
	 * lock's identifier.  This needs to be used as an updatetoken value when declaring a lock for
	 * an element on the Element Catalog.
	 */
	public static final String createGUID() {
		// VMID text contains colons; replacing each with 'S' keeps the ID free of that separator,
		// which getHardwareLayerServiceName also uses.
		return (new VMID()).toString().replace(':', 'S');
	}

	/**
	 * Sets up a connection to Element Catalog.  This Hardware Layer will create/dereg/reg elements
	 * on the Element Catalog.  This Hardware Layer will not use any Element Catalog locking (could
	 * try to lock elements to succeed the operation, perhaps?) - only an Element Catalog connection.
	 *
	 * @return Returns true if an Element Catalog connection was successfully made, false otherwise.  Exceptions
	 * is largely ignored - additional exception information should be output to the Trace and Log as it occurs.
	 */
	private synchronized boolean setupElementCatalogConnection() {
		// PLACEHOLDER: property file key
		byte[] propertyFileKey = {0x00};

		// Element Catalog properties
		String ecLocation = null;

		// clear the current connection property
		connectedToEC = false;

		// get Element Catalog property file information
		try {
			// current EC connection information
			elementCatalog = getElementCatalogInfo(propertyFileKey);
			// Kept for the error messages below; stays null if reading the catalog info itself
			// throws.
			ecLocation = elementCatalog.getHostName();

			//
			// Create a service for the hardware layer
			//
			theService = createService(propertyFileKey);
			// A null service means the property file could not be read; the partially set fields
			// are left as they are on this path rather than cleared below.
			if (null == theService) return (false);

			//
			// Create an ElementProviderProxy to the element catalog
			//
			elementProvider = createElementProvider(elementCatalog);

			//
			// Create a ServiceProviderProxy to the element catalog
			//
			serviceProvider = createServiceProvider(elementCatalog);

			//
			// Register a service for the Hardware Layer on the Element Catalog
			//
			if (!registerService(theService)) {
				// Returning here also skips the cleanup block, so elementCatalog and both proxies
				// stay set while connectedToEC remains false.
				return (false);
			}

			// mark Hardware Layer as setup successful
			Trace.trace(4096L, this, "setupElementCatalogConnection()", "Setup of the Element Catalog connection completed successfully at " + ecLocation + ".  The Element Catalog will be populated with elements." );
			// Set only after registration succeeds, so getElementProvider and getServiceProvider
			// never hand out a proxy from an unfinished setup.
			connectedToEC = true;
			Trace.message("IWNH0004I", new String[]{});

			// Synchronized with isConnectedToEC and reconnectToEC, so readers never see
			// connectedToEC true while fields are being replaced.
			return (true);	// successful setup
		} catch (HardwareException ex) {
			// HardwareException is already traced where it was created, so only a debug line is
			// written here.
			debugMessage("setupElementCatalogConnection()", "ERROR: Unable to set up Element Catalog connection to " + ecLocation + " (EC will not be populated): " + ex.getMessage());
		} catch (Throwable ex) {	// Api Exceptions
			// Throwable catches runtime errors from the proxy library too, so the connector thread
			// keeps retrying instead of dying.
			debugMessage("setupElementCatalogConnection()", "ERROR: Unable to set up Element Catalog connection to " + ecLocation + " (EC will not be populated): " + ex.getMessage());
			// Unexpected failures get a full stack trace in addition to the debug line.
			Trace.exception(this, "setupElementCatalogConnection()", ex);
		}

		//
		// Failure - clean up first
		//
		elementCatalog = null;
		// Cleared so a later attempt starts fresh and no stale proxy survives a failed exception
		// path.
		theService = null;
		elementProvider = null;
		serviceProvider = null;

		return (false);		// failure
	}



	/**
	 * Creates an ElementProviderProxy for use so that the element catalog
	 * can be refreshed, and elements created.
	 *
	 * @param ecInfo the ECInformation specifying the Element Catalog connection provider information
	 * @return Returns an ElementProviderProxy for use to communication to the Element Catalog
	 * @exception HardwareException is thrown if the ElementProviderProxy can not be obtained.
	 */
	private static ElementProviderProxy createElementProvider(ECInformation ecInfo) throws HardwareException {
		try {
			// Connection details come straight from the catalog property info; each call opens a
			// new proxy.
			return (new ElementProviderProxy(ecInfo.getHostName(), ecInfo.getPortNumber(), ecInfo.getUsername(), ecInfo.getPassword()));
		} catch (ProxyException ex) {
			Trace.exception(HardwareLayer.class, "createElementProvider(ECInformation)", ex);
			// Same message key as the service-provider and property failures, so all setup
			// failures share one code.
			throw new HardwareException("IWNH1310E", new String[]{}, "Unable to setup element provider for the Element Catalog (will not populate EC): " + ex.getMessage());
		}
	}

	/**
	 * Creates a ServiceProviderProxy for use so that the service can be registered
	 * with the element catalog and events sent.
	 *
	 * @param ecInfo the ECInformation specifying the Element Catalog connection provider information
	 * @return Returns a ServiceProviderProxy for use to communication to the Element Catalog
	 * @exception HardwareException is thrown if the ServiceProviderProxy can not be obtained.
	 */
	private static ServiceProviderProxy createServiceProvider(ECInformation ecInfo) throws HardwareException {

		try {
			return(new ServiceProviderProxy(ecInfo.getHostName(), ecInfo.getPortNumber(), ecInfo.getUsername(), ecInfo.getPassword()));
		} catch (ProxyException ex) {
			Trace.exception(HardwareLayer.class, "createServiceProvider(ECInformation)", ex);
			// Distinguished from the element-provider failure only by the text.
			throw new HardwareException("IWNH1310E", new String[]{}, "Unable to setup service provider for the Element Catalog (will not register with EC or send events): " + ex.getMessage());
		}
	}

	/**
	 * Creates a new com.ibm.storage.management.ec.common.Service instance for this Hardware Layer
	 *
	 * @param propertyFileKey containing location of the HardwarePropeties
	 * @return Returns a new Service class, or null if the HardwareProperties could not be read
	 */
	private Service createService(byte[] propertyFileKey) {
		HardwareProperties hwProps = null;
		try {
			hwProps = new HardwareProperties(propertyFileKey);
		} catch (PropertyException ex) {
			Trace.trace(2048L, this, "createService(byte[])", "Unable to obtain EC service information from the HardwareLayer property file: " + ex.getMessage());
			// Null here is what setupElementCatalogConnection treats as a failed attempt to retry.
			return(null);
		}

		// The service's own name is built from the device type and host name; the host, port and
		// credentials come from the property file.
		return(new Service(getHardwareLayerServiceName(), "HWLayer", hwProps.getHostName(), hwProps.getPortNumber(), hwProps.getUsername(), hwProps.getPassword()));
    }

	/**
	 * Registers a specific service on the Element Catalog.
	 *
	 * @param theService the com.ibm.storage.management.ec.common.Service to register with the Element Catalog
	 * @return Returns true if the service was successfully registered, false if the service or the service provider was null
	 * @exception HardwareException is thrown if there are errors registering the service on the Element Catalog.
	 */
	private boolean registerService(Service theService) throws HardwareException {

		//
		// Make sure service is valid
		//
		if (null == theService) {
			// Null inputs yield false rather than an exception, so the caller retries without a
			// trace of an exception.
			Trace.trace(2048L, this, "registerService(Service)", "The service being registered was null => can not register a null service.");
			return (false);
		}

		//
		// Make sure the serviceProvider is valid
		//
		if (null == serviceProvider) {
			Trace.trace(2048L, this, "registerService(Service)", "The service provider was null => can not register service at " + theService.getHostName() + ".");
			// serviceProvider must be created before calling this; setupElementCatalogConnection
			// does that just before.
			return (false);
		}

		//
		// Register the service with the Element Catalog
		//
		Trace.trace(8192L, this, "registerService(Service)", "Registering the service " + theService.toString() + " with the element catalog at " + theService.getHostName() + ".");
		ElementCatalogResult ecResult = null;
		try {
			// The key is constant, so re-registering after a reconnect presents the same
			// registration key.
			ecResult = serviceProvider.registerService(theService, getHWServiceLockingKey());
		} catch (Exception ex) {
			debugMessage("registerService(Service)", "ERROR: Unable to register the service with the Element Catalog at " + theService.getHostName() + ": " + ex.getMessage());
			Trace.exception(this, "registerService(theService)", ex);
			// Any proxy failure becomes a HardwareException, which the setup method catches and
			// turns into a retry.
			throw new HardwareException("IWNH1311E", new String[]{}, "Error registering the service with the Element Catalog at " + theService.getHostName() + ": " + ex.getMessage());
		}

		// handle element catalog result of the register service request
		if (! handleECResult("Error occured registering the service with the Element Catalog at " + theService.getHostName(), ecResult)) {
			// A non-success result is also fatal for this attempt; handleECResult has already
			// logged each failing message key.
			throw new HardwareException("IWNH1311E", new String[]{}, "Failure registering the service with the Element Catalog at " + theService.getHostName());
		}

		return (true);
	}

	/**
	 * Processes an Element Catalog result from a proxy call.  This message will determine if the
	 * message was successful or not.
	 *
	 * @param errorMessage a String generic error message to include in any output messages
	 * @param ecResult the ElementCatalogResult to process
	 * @return Returns true if the result type of ecResult indicates success, false if it does not,
	 * and false if ecResult == null.
	 */
	protected final boolean handleECResult(String errorMessage, ElementCatalogResult ecResult) {
		// check for connection failure - communication failure
		if (null == ecResult) return (false);

		// examine the returned result (0 => success)
		if (ecResult.getResultType() == 0) return (true);

		// non-success - get link results out of the result
		ECResult[] results = ecResult.getECresults();

		// process failed results (debug trace messages for now)
		for (int i = 0; i < results.length; i++) {
			// Only message keys are logged; the result is reported as failure whatever the
			// individual entries say.
			debugMessage("handleECResult(String,ElementCatalogResult)", "EC RESULT: " + errorMessage + ": " + results[i].getMsgKey());
		}

		// A null result counts as a communication failure and also yields false.
		return (false);
	}

	/**
	 * Retrieves Element Catalog connection information from Hardware Layer Properties.
	 *
	 * @return Returns an ECInformation containing Element Catalog connection information.
	 * @exception HardwareException is thrown if there are problems accssing properties
	 */
	protected final static ECInformation getElementCatalogInfo(byte[] propertyFileKey) throws HardwareException {
		try {
			// Any property read problem becomes HardwareException IWNH1310E for the caller.
			return (new ECInformation(propertyFileKey));
		} catch (PropertyException ex) {
			throw new HardwareException("IWNH1310E", new String[]{}, "Unable to get Element Catalog Property File information (will not populate EC): " + ex.getMessage());
		}
	}

	/**
	 * Returns the current host name for the Hardware Layer.  The Hardware Layer's theService host
	 * name will be used if the theService has been set up.  If the theService has not been set
	 * up yet (the Element Catalog hasn't been connected to yet), then the HardwareLayer property
	 * file will be read in to determine the host name for the Hardware Layer.  If none of these information
	 * exists, attempt to get the host address from the local system.
	 *
	 * @return Returns the current host name for the Hardware Layer.
	 */
	private String getHardwareLayerHostName() {

		// get the host name out of the Hardware Layer Service if it has been set up
		Service service = theService;
		// Read through a local copy so a concurrent reconnect clearing theService cannot null it
		// between the check and the return.
		if ((null != service) && (null != service.getHostName())) {
			return(service.getHostName());
		}

		// PLACEHOLDER: property file key
		byte[] propertyFileKey = {0x00};

		// attempt to get the host name out of the HardwareProperties property file
		HardwareProperties hwProps = null;
		
		try {
		   // Falls back to the property file when no service exists yet, as during the first
		   // connection attempt.
		   hwProps = new HardwareProperties(propertyFileKey);
		} catch (PropertyException ex) {
		   // Used only if both the property file and the local address lookup fail.
		   String hostName = "localhost";
		   
		   try {
	          // Gives the numeric address, not a host name; lookup failures are ignored and keep
	          // "localhost".
	          hostName = InetAddress.getLocalHost().getHostAddress();
		   } catch (Exception e) {	}

		   // The property file path is skipped entirely once it fails, so no host name from it is
		   // tried.
		   return(hostName);			// default localhost
		}

		// May be null if the property file has no host entry.
		return(hwProps.getHostName());
	}

	/**
	 * Returns a String service name for the Hardware Layer using the following format:
	 *
	 * <device type>HWLayer:<hardware layer host name>
	 *
	 * @return Returns a String service name for the Hardware Layer using the following format:
	 * <device type>HWLayer:<hardware layer host name>
     */
	public final String getHardwareLayerServiceName() {
		// Computed once and cached; later host changes do not alter the name. Not synchronized, so
		// two first callers may both compute it.
		if (null == hardwareLayerServiceName) {
			hardwareLayerServiceName = getHardwareLayerDeviceType() + "HWLayer" + ":" + getHardwareLayerHostName();
		}

		return (hardwareLayerServiceName);
	}

	/**
	 * Returns a String representing the device type of the Hardware Layer.  This is used as the
	 * prefix of the Hardware Layer's service name.
	 *
	 * @return Returns a String of the device type for the Hardware Layer.
	 */
	public abstract String getHardwareLayerDeviceType();

	/**
	 * Gets the locking key used by the Hardware Layer as the ServiceProviderRegKey when
	 * registering the Hardware Layer with the Element Catalog.
	 *
	 * @return Returns the locking key used.  This call is guaranteed to return the same
	 * value each time it is called.
	 */
	protected final String getHWServiceLockingKey() {
		// Hardware Layer's locking key (will be registered with EC)
		String hw_locking_key = new String("HW_LOCKING_KEY_PLACEHOLDER");

		// prefix the key with the service type
		String lockingKey = "HWLayer:" + hw_locking_key;

		// ensure locking key is not longer than 128 characters
		return (lockingKey.substring(0, Math.min(lockingKey.length(), 128)));	// truncate if necessary and return
	}

    /**
     * Adds a new mapping from the device to this HardwareLayer.
     *
     * @param deviceParms devices parameters used for messaging, the implementer is responsble for specifying the parameters into the String[]
     * @return ServerMappingResult indicating the success of the operation
     */
    public final ServerMappingResult addHardwareMapping(String[] deviceParms) {
        // All mapping operations are delegated; the manager owns the mapping state.
        return(hwClientManager.addHardwareMapping(deviceParms));
    }

	/**
	 * Updates the ServerMapping associated with the specified location parm; this can be used
	 * after a deviceParms (eg. location) change is requested.
	 *
	 * @param serverLocation location specifying the location (String of a ServerMapping's getLocation()) to update  
	 * @param deviceParms devices parameters used for messaging, the implementer is responsble for specifying the parameters into the String[]
	 * @return ServerMappingResult indicating the success of the operation
	 */
	public ServerMappingResult updateHardwareMapping(String serverLocation, String[] deviceParms) {
		return(hwClientManager.updateHardwareMapping(serverLocation, deviceParms));
	}

	/**
     * Removes an existing device box mapping to this HardwareLayer based upon the location parameter as contained
     * within a ServerMapping.
     *
     * @param location String specifying location of a device, format of the location depends upon the underlying device type
     * @return ServerMappingResult indicating the success of the operation
     */
    public final ServerMappingResult removeHardwareMapping(String location) {
        return(hwClientManager.removeHardwareMapping(location));
    }

	/**
	 * Access the HardwareClient for the specified location parm.
	 *
	 * @param location DeviceServerMapping specifying the location to return the HardwareClient for
	 * @return HardwareClient assigned to the specified location, as returned by the HardwareClientManager.
	 */
	protected final HardwareClient getHardwareClient(DeviceServerMapping location) {
		return (hwClientManager.getHardwareClient(location));
	}

	/**
	 * Provide a way for the element catalog to tell us to update our element list
	 *
	 * @param elementsToAdd list of ElementInstance's to add to the Element Catalog
	 * @param elementsToRevive list of ElementInstance's to revive on the Element Catalog
	 * @param elementsToKill list of ElementInstance's to kill (dereg) on the Element Catalog
	 * @param elementsToDestroy list of ElementInstance's that keyed on serial to destroy (dereg) on the Element Catalog
	 */
	public final void elementUpdate(List elementsToAdd, List elementsToRevive, List elementsToKill, List elementsToDestroy) {
		hwClientManager.elementUpdate(elementsToAdd, elementsToRevive, elementsToKill, elementsToDestroy);
	}
	
	/**
	 * Returns iterator of current HardwareClients.
	 *
	 * @return Returns iterator of current HardwareClients.
	 */
	protected final Iterator getHardwareClientIterator() {
		return(hwClientManager.getHardwareClientIterator());
	}
	
	/**
	 * Initializes a shutdown of the Hardware Layer.
	 */
	public final void shutDown() {
		hwClientManager.shutDown();
		// Stops the connector after clients, so no refresh is triggered for clients already shut
		// down.
		ecConnector.stopThread();
		// The monitor only notices the stop after its current sleep of up to 15 seconds.
		memMonitor.stopThread();
	}

    /**
     * A CommandResult from a Hardware Device returned a HardwareException, CommandException, CommandTimeoutException, or a general
     * Exception.  This method uses the information from that Exception to generate and return the correct
     * HWCmdResult of the specified resultType.  If this method is
     * not able to handle the Exception identify, then an Exception message will be printed.
     *
     * -- Class cast exceptions:
     * The Class resultType must be of an HWCmdResult implementation type (since all hardware command responses
     * no implement the HWCmdResult interface or subclass).
     * The resultType must have a no-argument constructor.
     *
     * @param theException the device's Exception to process such as a Device Exception (bucket exception), or general catch Exception
     * @param resultType the Class of type com.ibm.storage.hw.results.HWCmdResult to be returned
     * @return Returns an HWCmdResult instance of the specified resultType.  Null will be returned on an Exception.
     */
    protected final HWCmdResult handleCommandException(Exception theException, Class resultType) {
    	HWCmdResult theResult = null;
    	
    	// set up the result type for the response to return
    	try {
    		// resultType must be an HWCmdResult with an accessible no-arg constructor; otherwise
    		// null is returned, and a type that is not an HWCmdResult throws ClassCastException.
    		theResult = (HWCmdResult)resultType.newInstance();
    	} catch (InstantiationException ex) {
    		Trace.exception(this, "handleCommandException(Exception,Class)", ex);
    		return (null);
    	} catch (IllegalAccessException ex) {
    		Trace.exception(this, "handleCommandException(Exception,Class)", ex);
    		return (null);
    	}

    	// process the exception depending on its type
    	if (theException instanceof CommandException) {	// command exception template for now?
    		// CommandException is checked first and replaces the instantiated result with a
    		// CommandResult, ignoring resultType.
    		CommandException ce = (CommandException)theException;
    		// The leading 0 is passed as is to CommandResult.
    		theResult = new CommandResult(0, ce.commandResults(), ce.hwMessage(), ce.messageInserts());
    	} else if (theException instanceof HardwareDeviceException) {
    		// The instanceof order matters if these types share a hierarchy: the first matching
    		// branch wins, so HardwareException, the most general, is tested last.
    		HardwareDeviceException de = (HardwareDeviceException)theException;
    		debugMessage("handleCommandException(Exception,Class)", "DEVICE EXCEPTION: " + theException.getMessage());
    		theResult.setMsgKey(de.hwMessage());
    		theResult.setInserts(de.messageInserts());
    	} else if (theException instanceof CommandTimeoutException) {
    		CommandTimeoutException cte = (CommandTimeoutException)theException;
    		debugMessage("handleCommandException(Exception,Class)", "COMMAND TIMEOUT EXCEPTION: " + theException.getMessage());
    		theResult.setMsgKey(cte.hwMessage());
    		theResult.setInserts(cte.messageInserts());
    	} else if (theException instanceof HardwareException) {
    		HardwareException he = (HardwareException)theException;
    		debugMessage("handleCommandException(Exception,Class)", "UNKNOWN HARDWARE EXCEPTION: " + theException.getMessage());
    		theResult.setMsgKey(he.hwMessage());
    		theResult.setInserts(he.messageInserts());
    	} else {
    		debugMessage("handleCommandException(Exception,Class)", "UNKNOWN EXCEPTION: " + theException.getMessage());
    		Trace.exception(this, "handleCommandException(Exception,Class)", theException);
    		// Exceptions outside the hardware types map to this generic failure key with no
    		// inserts.
    		theResult.setMsgKey("IWNH9999E");		// unknown failure
    		theResult.setInserts(new String[]{});
    	}

    	return(theResult);
    }

    /**
     * This method should clean up the ServerMappingDatabase.  This is to remove device box mappings
     * that have not been removed correctly so that the Hardware Layer gets a clean cache back of
     * ServerMappings to manage this time around.
     */
    protected abstract void resetDeviceBoxMappingDB();

    /**
     * This function should start up the Hardware Layer.  It will use a ServerMappingRepository (DB) to setup all mappings from VICs to server defined by a HardwareClient.
     */
    protected abstract void startHardwareLayer();

	// ========================================================================
	// class Runnable interface
	// ========================================================================
	/**
	 * The run() method resets the device box mapping DB and then starts up the Hardware Layer
	 * by running startHardwareLayer().
	 */
	public void run() {
		// clean up local hardware layer mapping DB
		try {
			// A failed reset is logged but does not stop start-up.
			resetDeviceBoxMappingDB();
		} catch (Exception ex) {
		    Trace.trace(2048L, this, "run()", "Failed to reset the Hardware Layer device DB: " + ex.getMessage());
			Trace.exception(this, "run()", ex);
		}

		// start up the hardware layer => continue processing here until completion
		try {
			// startHardwareLayer runs on the calling thread until it completes; failures are
			// logged and run() returns.
			startHardwareLayer();
		} catch (Exception ex) {
			Trace.trace(2048L, this, "run()", "Failed to start up Hardware Layer: " + ex.getMessage());
			Trace.exception(this, "run()", ex);
		}

	}

	// ========================================================================
	// class IElementCatalogProvider interface
	// ========================================================================
	/**
	 * Gets the ElementProviderProxy for this Hardware Layer.
	 *
	 * @return Returns the ElementProviderProxy, or null if there is no connection to the Element Catalog.
	 */
	public ElementProviderProxy getElementProvider() {
		// no element catalog connection is available
		if (!isConnectedToEC()) return (null);

		// hand back the element provider
		return (elementProvider);
	}

	/**
	 * Gets the ServiceProviderProxy for this Hardware Layer.
	 *
	 * @return Returns the ServiceProviderProxy, or null if there is not connection to the Element Catalog.
	 */
	public ServiceProviderProxy getServiceProvider() {
		// no element catalog connection is available
		if (!isConnectedToEC()) return (null);

		// hand back the service provider
		return (serviceProvider);
	}

	/**
	 * Gets the com.ibm.storage.management.ec.common.Service instance for this Hardware Layer.
	 *
	 * @return Returns service for the Hardware Layer.
	 */
	public Service getTheService() {
		// Unlike the provider getters, this is not gated on the connection state and may return
		// null.
		return (theService);
	}

	/**
	 * Initiates an Element Catalog refresh by passing an Element Catalog event to the
	 * HardwareClientManager.
	 */
	public void elementCatalogRefresh() {
		// Called by the connector after each successful connection so clients republish their
		// elements.
		hwClientManager.elementCatalogEvent();
	}

	//
	// Element Catalog Connection methods
	//
	/**
	 * Determines if the Hardware Layer is currently connected to the Element Catalog.
	 *
	 * @return Returns true if this Hardware Layer is connected to the Element Catalog, false if it is not
	 */
	public synchronized boolean isConnectedToEC() {
		// Synchronized so the flag is read consistently with the setup and reconnect methods.
		return (connectedToEC);
	}

	/**
	 * This method reestablished a connection (registration for the Hardware Layer service
	 * and registration for Element element requests) to the Element Catalog.
	 */
	protected synchronized void reconnectToEC() {
		// inform why we are trying to reconnect
		if (connectedToEC) {
			// Logged only when a connection was actually lost, not on repeated reconnect requests.
			Trace.message("IWNH0005E", new String[]{});	// lost connection
		}

		// clear connectivity and connection properties
		connectedToEC = false;
		// Cleared under the same lock as setup, so readers never see a half-torn-down connection.
		elementCatalog = null;
		theService = null;
		elementProvider = null;
		serviceProvider = null;

		// signal the element catalog connector thread to run
		ecConnector.reestablishECConnection();
	}

	// =========================================================================
	// Debug
	// =========================================================================
	private void debugMessage(String method, String message) {
		// Debug output uses the same trace level as successful setup messages.
		Trace.trace(4096L, this, method, message);
	}

	// =========================================================================
	//  Element Catalog Connector Thread
	// =========================================================================

    /**
     * This asynchronous process will attempt to establish a connection with
     * the Element Catalog for elements to be created, and services to be added.
     * When the Hardware Layer starts up, or regains a connection to the Element Catalog,
     * this thread will be notified to run.
     * If a connection was successfully made to the Element Catalog, this thread
     * will wait. If an attempt to connect to the Element Catalog was not
     * successful, this thread will wait for START_RETRY_WAIT_SECS before trying
     * to connect again.
     */
    private static class ElementCatalogConnector extends Thread {

    	/**
    	 * Volatile, so stopThread's write is seen by run() even while it retries the setup.
    	 */
    	private volatile boolean threadRunning;
    	/**
    	 * Used as the wait/notify point between reconnectToEC and the run loop.
    	 */
    	private ConcurentRefreshCache refreshCache;

    	// Hardware Layer managed by this connector
    	private final HardwareLayer hardwareLayer;

        /**
         * Creates an ElementCatalogConnector for the specified Hardware Layer.
         *
         * @param hardwareLayer the HardwareLayer managed by this connector thread
         */
        public ElementCatalogConnector(HardwareLayer hardwareLayer) {
        	// The connector calls back into the layer's synchronized setup, so it must not hold
        	// the layer lock while waiting.
        	this.hardwareLayer = hardwareLayer;
        	// Set true before the thread starts, so a stopThread call that comes first is kept.
        	threadRunning = true;

        	//
        	// Create a ConcurentRefreshCache used to wait for and signal reconnection requests
        	//
        	refreshCache = new ConcurentRefreshCache();
        	// Notification must be enabled for callWait to be woken by callNotify.
        	refreshCache.turnCacheNotifyOn();	// used for Hardware Layer refresh calls
        }

		/**
		 * Repeatedly sets up the Element Catalog connection, refreshes the Element Catalog once
		 * connected, and then waits until a reconnection is requested or the thread is stopped.
		 */
		public void run() {
			// Outer loop repeats setup each time a wait ends, whether woken by a reconnect or a
			// stop.
			// thread continues to try to set up the Element Catalog
			while (threadRunning) {

				// start up connection to the Element Catalog
				for (int i = 0; i < START_RETRY_TIMES && !hardwareLayer.setupElementCatalogConnection() && threadRunning; i++) {
					// Setup is tried before each wait, so a stop request is noticed after at most
					// one four-second sleep.
					waitFor(START_RETRY_WAIT_SECS);
				}

				// clear cache
				refreshCache.clearCache();

				// EC connection to be refreshed depending upon success/failure setting up connection
				if (!hardwareLayer.isConnectedToEC()) {
					Trace.trace(2048L, this, "run()", "Failure setting up the Element Catalog.  Communication to the Element Catalog will continue to try to establish successfully.");
				} else {
					//
					// Tell the Hardware Layer to refresh its Element Catalog connections
					//
					hardwareLayer.elementCatalogRefresh();

					//
					// Wait after successful setup of the Element Catalog until notified to
					// reestablish the connection or to stop
					//
					if (threadRunning) refreshCache.callWait();
				}

			}	// end while (threadRunning)
		}

		/**
		 * Reestablishes a connection to the Element Catalog.
		 */
		public void reestablishECConnection() {
			// Wakes the thread blocked in callWait so it runs setup again; the layer fields were
			// already cleared by reconnectToEC.
			refreshCache.callNotify();	// wake the connector thread
		}

		private void waitFor(int secs) {
			try {
				// Interruptions are ignored and just end the wait early.
				sleep(1000*secs);
			} catch (InterruptedException ex ) { 	}
		}

		/**
		 * Stops the connector thread from running.
		 */
		public void stopThread() {
			// The loop exits after the current step; callNotify releases a thread waiting in
			// callWait.
			threadRunning = false;
			// Without this notify a thread blocked after a successful connection would never see
			// the stop.
			refreshCache.callNotify();		// release thread
		}
    }

	// =========================================================================
    //  Memory Monitor
	// =========================================================================
    /**
     * This thread simply monitors the JVM's used and free memory amounts for
     * investigation during development activities.
     */
    private static class MemoryMonitor extends Thread {

    	/**
    	 * Volatile, so stopThread's write is seen; the loop reads it once per 15-second cycle.
    	 */
    	private volatile boolean threadRunning;
		// Hardware Layer being monitored
		private final HardwareLayer hardwareLayer;

        /**
         * Creates a MemoryMonitor with the invoking HardwareLayer.
         *
         * @param hardwareLayer the HardwareLayer monitoring the memory on.
         */
        private MemoryMonitor(HardwareLayer hardwareLayer) {
        	// Kept for the monitored layer; run() itself only reads Runtime figures.
        	this.hardwareLayer = hardwareLayer;
        	// Set true before the thread starts, so a stop that comes first is kept.
        	threadRunning = true;
        }

		/**
		 * The run method implements Runnable => traces basic runtime information every 15 seconds,
		 * including total memory available to the JVM, free memory, and used memory.
		 */
		public void run() {
			// Used memory is derived as total minus free, e.g. 64 MB total and 24 MB free gives 40
			// MB used.
			Runtime runtime = Runtime.getRuntime();

			// display memory information every 15 seconds
			while (threadRunning) {
				// Logged at the registration trace level so it appears only when that level is on.
				Trace.trace(8192L, this, "run()", "Total memory: " + runtime.totalMemory() + " ; Free memory: " + runtime.freeMemory() + " ; Used memory: " + (runtime.totalMemory() - runtime.freeMemory()));
				try {
					// Any exception during sleep is ignored and the loop continues.
					sleep(15 * 1000);		// sleep for 15 seconds
				} catch (Exception ex) { }
			}
		}

		/**
		 * Stops the thread from running.
		 */
		public void stopThread() {
			// Takes effect after the current sleep ends, up to 15 seconds later.
			threadRunning = false;
		}
    }
}
