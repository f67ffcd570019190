package com.ibm.storage.hw.cim;

import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMException;
import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMNameSpace;
import com.ibm.cim.CIMObjectPath;
import com.ibm.cim.CIMValue;
import com.ibm.storage.hw.ClientStartupException;
import com.ibm.storage.hw.ConcurentRefreshCache;
import com.ibm.storage.hw.HardwareClient;
import com.ibm.storage.hw.HardwareLayer;
import com.ibm.storage.hw.log.Trace;
import com.ibm.storage.hw.results.ServerMappingResult;

import java.util.Enumeration;
import java.util.Vector;

public abstract class CIMHardwareClient extends HardwareClient {

	private static final int SERVER_THREAD_EXTRA_ACCESS = 16;

	public static final int NUMBER_UPDATE_CLIENT_PARAMETERS = 2;

	public static final int UPDATE_CLIENT_PARAM_USERNAME = 0;

	public static final int UPDATE_CLIENT_PARAM_PASSWORD = 1;

	// stop running after specific value retried.
	private static final int NUMBER_INITIALIZATION_RETRIES = 100; // 3 seconds = 5min

	// Number of retries when reinitializing a lost connection
	private static final int NUMBER_REINITIALIZATION_RETRIES = 99999999;

	// parameter for displaying reinitialization error message
	private static final int DISPLAY_REINIT_ERROR_MESSAGE = 20; // displays
	// every 20th
	// error in
	// reinit to log

	// wait time in seconds between initialization retries
	private static final int WAIT_TIME_INITIALIZATION = 3;

	// wait time in seconds between reinitialization retries
	private static final int WAIT_TIME_REINITIALIZATION = 20;

	// time to allot for the cim client to close before we assume a dead thread
	private static final int WAIT_TIME_CIM_CLIENT_CLOSE_ALLOTTED_TIME = 5;

	private static final String ACCESS_DENIED_FAILURE = "CIM_ERR_ACCESS_DENIED";

	// wait times for heartbeat failure moderators
	private static final int WAIT_TIME_ACCESS_DENIED_CONNECTION_FAILURE_MIN = 5;

	private static final String NAMESPACE_NOT_IN_MANAGER_FAILURE = "CIM_ERR_NAMESPACE_NOT_IN_MANAGER";

	private static final int WAIT_TIME_NAMESPACE_NOT_IN_MANAGER_CONNECTION_FAILURE_MIN = 10;

	// time to wait getting a cimclient from the CIMClientManager

	private static final int WAIT_TIME_MILLI_CIMCLIENT_CHECKOUT_FAILURE = 1000;

	private static final int NUMBER_CIMCLIENT_CHECKOUT_TRIES = 300; // around
																	// 5
																	// min.

	// CIM indication communication protocol
	public static final String CIM_INDICATION_COMMUNICATION_PROTOCOL = "http"; // HTTP

	// Default CIM namespace
	public static final String DEFAULT_NAMESPACE = "\\root\\ibm";

	// The CIM namespace
	private String _cimNameSpace = DEFAULT_NAMESPACE;

	// The cim client namespace.
	private CIMNameSpace _cimClientNameSpace = null;

	// The notification cim client namespace
	private CIMNameSpace _notificationCimClientNameSpace = null;

	// The CIM client heartbeatCimClient
	private CIMClient _heartbeatCimClient = null;

	// lock for heartbeat client
	private Object heartbeatCimClientLock = new Object();

	// The CIM client monitor
	private CIMClientMonitor clientMonitor = null;

	// The CIM Client Manager
	private CIMClientManager clientManager = null;

	// Username
	private String _cimUsername = null;

	// Password
	private String _cimPassword = null;

	// notification port
	private int notificationPort = -1;

	// Run the connection heartbeat until a successful run or thread is killed.
	// Volatile: specificStopClient clears it on another thread than the monitor's.
	private volatile boolean isRunning = true;

	// refresh cache for access denied type events
	private ConcurentRefreshCache accessDeniedRefreshCache = null;

	/**
	 * Hardware Client
	 *
	 * @param hardwareLayer
	 *            The reference to the CIM Layer that manages the hardware
	 *            client
	 * @param hardwareLocation
	 *            The location of the hardware
	 * @param cimUsername
	 *            The username
	 * @param cimPassword
	 *            The password
	 * @param uniqueName
	 *            unique name string of hardware connection
	 * @param notificationPort
	 *            notification port assigned to this CIMOM's Client
	 * @param cimNameSpace
	 *            The CIM namespace
	 */
	public CIMHardwareClient(HardwareLayer hardwareLayer, String hardwareLocation, String cimUsername,
			String cimPassword, String uniqueName, int notificationPort, String cimNameSpace)
			throws ClientStartupException {
		super(hardwareLayer, hardwareLocation, uniqueName);
		Trace.trace(2048L, this,
				"CIMHardwareClient(HardwareLayer,String,String,String,String,int)",
				"Connecting to the ICAT at " + hardwareLocation);

		_cimUsername = cimUsername;
		_cimPassword = cimPassword;
		this.notificationPort = notificationPort;
		_cimNameSpace = cimNameSpace;

		// Notification is turned on before the monitor starts. Only runConnectionCheck, on the
		// monitor thread, calls callWait on this cache.
		accessDeniedRefreshCache = new ConcurentRefreshCache();
		accessDeniedRefreshCache.turnCacheNotifyOn();

		// Setup the CIM Namespace
		setupCimNamespace(hardwareLocation);

		// setup the client manager
		int maxThreads = SERVER_THREAD_EXTRA_ACCESS + calculateMaxServerAccessThreads();
		// calculateMaxServerAccessThreads runs from this constructor, before subclass field
		// initializers. The pool gets 16 on top of its value, so a return of 10 gives 26.
		clientManager = new CIMClientManager(this, maxThreads, _cimClientNameSpace, _cimUsername, _cimPassword);
		// The manager starts before the monitor, because a successful connection in the monitor
		// calls clientManager.startCIMClientCreation.
		clientManager.start();

		// Start up the monitor
		clientMonitor = new CIMClientMonitor(this);
		// The monitor thread can call the abstract heartbeat methods before the subclass
		// constructor has finished.
		clientMonitor.start();
	}

	private void setupCimNamespace(String hardwareLocation) {
		_cimClientNameSpace = new CIMNameSpace(hardwareLocation, _cimNameSpace);

		// Both namespaces use SSL with digest on port 5989. Only the notification namespace also
		// carries indication settings.
		_cimClientNameSpace.setSSL();
		_cimClientNameSpace.setDigest();
		_cimClientNameSpace.setServerAuthentication(false);
		_cimClientNameSpace.setPort(5989);

		// Setup the notification CIM namespace
		_notificationCimClientNameSpace = new CIMNameSpace(hardwareLocation, _cimNameSpace);
		_notificationCimClientNameSpace.setSSL();
		_notificationCimClientNameSpace.setDigest();
		_notificationCimClientNameSpace.setServerAuthentication(false);
		_notificationCimClientNameSpace.setPort(5989);
		_notificationCimClientNameSpace.setIndProtocol(CIM_INDICATION_COMMUNICATION_PROTOCOL);
		// notificationPort is assigned in the constructor before this runs, so the port that was
		// passed in is used.
		_notificationCimClientNameSpace.setIndPort(notificationPort);
		_notificationCimClientNameSpace.setIndications();
	}

	/**
	 * Calculate the maximum number of threads that will be run on a CIM Client
	 * Connection
	 * 
	 * @return The number
	 */
	protected abstract int calculateMaxServerAccessThreads();

	/**
	 * Updates the hardware client settings. If the client is already using the
	 * settings that were passed in, then nothing is changed. If the hardware
	 * layer is still connected, then this function will fail.
	 * 
	 * @param deviceParms
	 *            The new device settings
	 * @return The result of the update
	 */
	public final synchronized ServerMappingResult updateHardwareClientSettings(String[] deviceParms) {

		/*
		 * Step 1 - verify that this is not called when already connected
		 */
		if (isRunning()) {
			// Updates are allowed only while disconnected. The monitor's next connection attempt
			// reads _cimUsername and _cimPassword, so the new values are picked up there.
			Trace.trace(2048L, this,
					"updateHardwareClientSettings(String[])",
					"(" + getHardwareLocation() + ") "
							+ " Unable to update username/password for the CIMOM because the hardware layer is still connected.");
			return new ServerMappingResult("IWNH1207E", new String[] { getHardwareLocation() });
		}

		/*
		 * Step 2 - check if username and password are different, if so, then
		 * update the device
		 */
		boolean updateClient = false;

		// deviceParms needs at least NUMBER_UPDATE_CLIENT_PARAMETERS (2) entries, with the
		// username at index 0 and the password at index 1. The current values must be non-null,
		// because equals is called on them.
		if (!_cimUsername.equals(deviceParms[UPDATE_CLIENT_PARAM_USERNAME])) {
			updateClient = true;
			_cimUsername = deviceParms[UPDATE_CLIENT_PARAM_USERNAME];
		}

		if (!_cimPassword.equals(deviceParms[UPDATE_CLIENT_PARAM_PASSWORD])) {
			updateClient = true;
			_cimPassword = deviceParms[UPDATE_CLIENT_PARAM_PASSWORD];
		}

		// Stopping also resets state and notifies listeners. callNotify is the counterpart of the
		// callWait calls in runConnectionCheck on the same cache.
		if (updateClient) {
			// update the connection information for the client manager
			if (clientManager != null) {
				// The manager gets the new credentials before the connection is stopped, so the
				// clients it builds later use them.
				clientManager.updateConnectionInformation(_cimClientNameSpace, _cimUsername, _cimPassword);
			}

			// shutdown this connection
			stopCIMConnection(false); // notify the CIMClient listeners
			// reinitialize any moderator
			accessDeniedRefreshCache.callNotify();

			Trace.trace(2048L, this, "updateHardwareClientSettings(String[])", "("
					+ getHardwareLocation() + ") " + " Hardware client connection settings have been updated.");
		} else {
			Trace.trace(2048L, this, "updateHardwareClientSettings(String[])", "("
					+ getHardwareLocation() + ") "
					+ " There was no need to update the client connection settings as it was already using the specified settings.");
		}

		return new ServerMappingResult();
	}

	/**
	 * Stop Client.
	 */
	protected final void specificStopClient(boolean destroyClientInformation) {
		Trace.entry(this, "specificStopClient(boolean)", "(" + getHardwareLocation() + ")"
				+ " Destroying Hardware Client...(destroyClientInformation=" + destroyClientInformation + ")");
		// The flag is cleared first. That stops initializeCimClient retrying, makes isRunning()
		// report false, and makes setHeartbeatCimClient close any connection that finishes opening
		// afterwards instead of installing it.
		isRunning = false;

		// device specific stop client
		deviceStopClient(destroyClientInformation);

		// stop the CIM connection
		stopCIMConnection(destroyClientInformation);

		// stop the client manager and the monitor
		clientManager.stopThread();
		// Both threads are only flagged to stop; neither is joined here.
		clientMonitor.stopThread();

		Trace.exit(this, "specificStopClient(boolean)", "(" + getHardwareLocation() + ")"
				+ " Hardware Client has been Destroyed; destroyClientInformation=" + destroyClientInformation);
	}

	/**
	 * Device specific stop client.
	 * 
	 * @param destroyClientInformation
	 *            Destroy client information value.
	 */
	protected abstract void deviceStopClient(boolean destroyClientInformation);

	/**
	 * Stop the connection
	 */
	private synchronized void stopCIMConnection(boolean clientDestroyed) {
		Trace.trace(2048L, this, "stopCIMConnection()", "(" + getHardwareLocation() + ")"
				+ " Stopping CIM Client connections: clientDestroyed=" + clientDestroyed);

		// The heartbeat client is cleared first so isRunning() turns false and
		// checkOutCimClientFromManager fails fast. Then the pool clients are destroyed, the device
		// is reported down and listeners are told. State initialization is reset last.
		synchronized (heartbeatCimClientLock) {
			/*
			 * Step 1 - notification connection
			 */

			if (_heartbeatCimClient != null) {

				Trace.trace(8192L, this, "stopCIMConnection()", "(" + getHardwareLocation() + ")"
						+ " Stopping the notification CIM Client");

				// This blocks the stop for up to 5 seconds.
				boolean closedSuccessfully = closeCimClient(_heartbeatCimClient);

				// The field is cleared even when the close timed out, and the closer thread is
				// left behind.
				_heartbeatCimClient = null;

				Trace.trace(8192L, this, "stopCIMConnection()", "(" + getHardwareLocation() + ")"
						+ " Notification CIM Client has been stopped; closedSuccessfully=" + closedSuccessfully);
			}
		}

		/*
		 * Step 2: Shutdown all client manager connections
		 */
		clientManager.destroyCIMClients();

		/*
		 * Step 3: Send device events = false
		 */
		sendDeviceEvents(false, clientDestroyed);

		/*
		 * Step 4: Notify CIM Client Listeners
		 */
		notifyCIMClientListeners();

		/*
		 * Step 5: reset state initialization
		 */
		getStateMonitor().resetInitialization();

		Trace.message("IWNH1031E", new String[] { getHardwareLocation() });
		Trace.trace(2048L, this, "stopCIMConnection()", "(" + getHardwareLocation() + ")"
				+ " CIM Client connections have been Stopped");
	}

	/**
	 * Checks if the client is running.
	 * 
	 * @return True if the client is connected to the CIM Agent; False otherwise
	 */
	public final boolean isRunning() {

		// The client is running if the notification client is connected and
		// running
		synchronized (heartbeatCimClientLock) {
			// Both conditions are needed: stopping clears the flag, and losing the connection
			// clears the client.
			return _heartbeatCimClient != null && isRunning;
		}
	}

	/**
	 * Get the notification port.
	 * 
	 * @return The notification port number
	 */
	public final int getNotificationPort() {
		return notificationPort;
	}

	/**
	 * Sets the heartbeat cim client.
	 * 
	 * @param heartbeatCimClient
	 *            The CIM client to set
	 */
	private synchronized void setHeartbeatCimClient(CIMClient heartbeatCimClient) {
		Trace.entry(this, "setHeartbeatCimClient(CIMClient)",
				"(" + getHardwareLocation() + ") Entering with " + heartbeatCimClient);

		// This is checked before taking heartbeatCimClientLock. Once the client has stopped, a
		// connection that was slow to open is closed here and never becomes the heartbeat client.
		if (!isRunning) {
			// we may have taken a really long time on opening a connection and
			// may be finally getting a connection
			// after the CIMHardwareClient has already shutdown. So, if we throw
			// a CIMOM connection over the wall
			// after the client shutdown, just exit and clean up.
			closeCimClient(heartbeatCimClient);
			Trace.exit(this, "setHeartbeatCimClient(CIMClient)",
					"(" + getHardwareLocation() + ") CIMHardwareClient is not running -> exiting");
			return;
		}

		synchronized (heartbeatCimClientLock) {
			if (heartbeatCimClient == null) {
				Trace.exit(this, "setHeartbeatCimClient(CIMClient)",
						"(" + getHardwareLocation() + ") Heartbeat CIMClient was null -> exiting");
				return;
			}

			// The client is assigned under the lock so isRunning() sees it. The pool start, device
			// events and listener call below all run outside the lock.
			_heartbeatCimClient = heartbeatCimClient;

		}

		// Start building up the pool of CIMClients
		clientManager.startCIMClientCreation();

		// Update the state of the device
		sendDeviceEvents(true, false);

		// Notify the CIMClient listeners
		notifyCIMClientListeners();

		Trace.exit(this, "setHeartbeatCimClient(CIMClient)",
				"(" + getHardwareLocation() + ") New heartbeat CIMClient has been set");
	}

	/**
	 * Close the specified CIMClient, wait up to
	 * WAIT_TIME_CIM_CLIENT_CLOSE_ALLOTTED_TIME before a timeout is assumed.
	 * 
	 * @param theCimClient
	 *            The specified CIMClient
	 * @return True if it was closed successfully; False if it timed out
	 */
	protected final boolean closeCimClient(CIMClient theCimClient) {
		// A null client reports false, the same result as a timeout.
		if (theCimClient == null) {
			return false;
		}

		CIMClientCloser clientCloser = new CIMClientCloser(this, theCimClient);

		// wait for the thread to die

		boolean closeSuccessful = true;

		try {
			clientCloser.start();
		} catch (Throwable ex) {
			Trace.exception(this, "closeCimClient(CIMClient)", ex);
			closeSuccessful = false;
		}

		try {
			// The wait is at most 5 * 1000 = 5000 ms, and the closer may still be inside close()
			// afterwards.
			clientCloser.join(WAIT_TIME_CIM_CLIENT_CLOSE_ALLOTTED_TIME * 1000);
		} catch (InterruptedException ex) {
			// ignore this
		}

		// False covers both a failed thread start and a close() still running after the wait. A
		// close() that threw still counts as successful, because CIMClientCloser swallows the
		// exception.
		if (clientCloser.isThreadStillRunning() || !closeSuccessful) {
			Trace.trace(4096L, this, "closeCimClient(CIMClient)", "(" + getHardwareLocation() + ")"
					+ " Unable to close the specified CIMClient; timeout has occured after "
					+ WAIT_TIME_CIM_CLIENT_CLOSE_ALLOTTED_TIME + " seconds.");
			Trace.message("IWNH1354E", new String[] { getHardwareLocation() });
			return false;
		}

		return true;
	}

	/**
	 * Get the CIM name space.
	 * 
	 * @return The CIM name space
	 */
	public final String getNameSpace() {
		return _cimNameSpace;
	}

	/**
	 * Get the notification CIM namespace.
	 * 
	 * @return The notification namespace.
	 */
	public final CIMNameSpace getNotificationNameSpace() {
		return _notificationCimClientNameSpace;
	}

	/**
	 * Get the user name.
	 * 
	 * @return The user name
	 */
	protected final String getUsername() {
		return _cimUsername;
	}

	/**
	 * Get the password.
	 * 
	 * @return The password
	 */
	protected final String getPassword() {
		return _cimPassword;
	}

	/**
	 * Notify the CIMClient listener that the CIMClient has changed.
	 */
	private void notifyCIMClientListeners() {
		Trace.entry(this, "notifyCIMClientListeners()",
				"(" + getHardwareLocation() + ") Notifying CIMClient listeners");

		// The state monitor must implement ICIMClientRefreshListener, or this cast throws
		// ClassCastException. A null monitor is only traced.
		ICIMClientRefreshListener stateMonitor = (ICIMClientRefreshListener) getStateMonitor();

		if (stateMonitor != null) {
			stateMonitor.cimClientRefresh();
		} else {
			Trace.trace(2048L, this, "notifyCIMClientListeners()", "(" + getHardwareLocation() + ")"
					+ " State monitor is null, will not be able to notify the state monitor of CIMClient change");
		}

		Trace.exit(this, "notifyCIMClientListeners()",
				"(" + getHardwareLocation() + ") CIMClient listeners have been notified");
	}

	/**
	 * Checkout a CIMClient from the CIMClientManager. If the HardwareClient is
	 * not connected, a timeout occurs, or the CIMClientManager does not have
	 * any created clients, then a CIMHardwareException is thrown.
	 * 
	 * @return The CIMClient
	 * @throws CIMHardwareException
	 *             Any hardware error; or server mapping error
	 */
	protected final CIMClient checkOutCimClientFromManager() throws CIMHardwareException {
		CIMClient theClient = null;

		// There are up to 300 tries 1000 ms apart, about 5 minutes. Each try re-checks the
		// connection and the pool, so a lost connection ends the wait early with IWNH1351E instead
		// of the timeout.
		for (int i = 0; i < NUMBER_CIMCLIENT_CHECKOUT_TRIES && theClient == null; i++) {
			if (!isRunning()) {
				throw new CIMHardwareException("IWNH1351E", new String[] { getHardwareLocation() },
						"(" + getHardwareLocation() + ")" + " HarwareClient is not connected to the CIMOM for the location "
								+ getHardwareLocation());
			}

			if (!clientManager.hasCreatedClients()) {
				throw new CIMHardwareException("IWNH1351E", new String[] { getHardwareLocation() },
						"(" + getHardwareLocation() + ")" + " CIMClientManager does not have any CIMClients created for the location "
								+ getHardwareLocation());
			}

			theClient = clientManager.checkOutCIMClient();

			if (theClient != null) {
				break;
			}

			Trace.trace(8192L, this, "checkOutCimClientFromManager()", "(" + getHardwareLocation()
					+ ")" + " CIMClientManager -> There are no free CIMClients at this time (" + i + ")");

			try {
				// An interrupt only cuts this sleep short, and the try still counts.
				Thread.sleep(WAIT_TIME_MILLI_CIMCLIENT_CHECKOUT_FAILURE);
			} catch (InterruptedException ex) {
				// ignore this
			}
		}

		if (theClient == null) {
			// The insert is 300 * 1000 = 300000, the timeout in milliseconds.
			throw new CIMHardwareException("IWNH1003E",
					new String[] {
							Integer.toString(NUMBER_CIMCLIENT_CHECKOUT_TRIES * WAIT_TIME_MILLI_CIMCLIENT_CHECKOUT_FAILURE),
							getHardwareLocation() },
					"(" + getHardwareLocation() + ")" + " CIMClient checkout from CIMClientManager has timed out after "
							+ (NUMBER_CIMCLIENT_CHECKOUT_TRIES * WAIT_TIME_MILLI_CIMCLIENT_CHECKOUT_FAILURE)
							+ " milliseconds");
		}

		return theClient;
	}

	/**
	 * Check in the specified CIMClient back in to the CIMClient Manager
	 * 
	 * @param cimClient
	 *            The specified CIMClient
	 * @return True if successful in checking in the CIMClient; False otherwise
	 *         (perhaps a dead thread was killed)
	 */
	protected final boolean checkInCimClientToManager(CIMClient cimClient) {
		return clientManager.checkInCIMClient(cimClient);
	}

	/**
	 * Enumerate the instances.
	 * 
	 * @param path
	 *            Path of objects to enumerate
	 * @param deep
	 *            Enuermate support
	 * @param localOnly
	 *            Enuermate support
	 * @return The enumeration result
	 * @throws CIMHardwareException
	 *             Any CIMOM error
	 */
	public final Enumeration enumInstances(CIMObjectPath path, boolean deep, boolean localOnly)
			throws CIMHardwareException {
		/*
		 * Step 1: Check out a CIMClient
		 */
		CIMClient cimClient = checkOutCimClientFromManager();

		Enumeration enumeration = null;

		// The finally block checks the client back in on every path, including both rethrows
		// below. A failed check-in is only traced.
		try {
			enumeration = cimClient.enumInstances(path, deep, localOnly);
		} catch (CIMException ex) {
			String errMsg = "(" + getHardwareLocation() + ") CIMException has occured issueing the command with "
					+ path.toString() + ": " + ex.getID();
			Trace.trace(4096L, this, "enumInstances(CIMObjectPath,boolean,boolean)", errMsg);
			Trace.exception(this, "enumInstances(CIMObjectPath,boolean,boolean)", ex);

			CIMHardwareException theException = new CIMHardwareException("IWNH1350E", new String[] {
					ex.getID(), getHardwareLocation() }, errMsg);
			theException.setCimException(ex);

			throw theException;
		} catch (Throwable ex) {
			String errMsg = "(" + getHardwareLocation() + ") Unknown error has occured issueing the command with "
					+ path.toString() + ": " + ex.getMessage();
			Trace.trace(4096L, this, "enumInstances(CIMObjectPath,boolean,boolean)", errMsg);
			Trace.exception(this, "enumInstances(CIMObjectPath,boolean,boolean)", ex);

			// Any other Throwable, Errors included, becomes IWNH9999E with no inserts. The cause
			// is only traced, not attached.
			throw new CIMHardwareException("IWNH9999E", new String[0], errMsg);
		} finally {
			// always make sure we check in the CIM Client

			if (!clientManager.checkInCIMClient(cimClient)) {
				Trace.trace(2048L, this, "enumInstances(CIMObjectPath,boolean,boolean)", "("
						+ getHardwareLocation() + ")" + " Unable to check in CIMClient");
			}
		}

		return enumeration;
	}

	/**
	 * This class provides the facilities to enum instances in a separate
	 * thread.
	 */
	private static final class CIMClientEnumInstancesRunner extends Thread {
		/**
		 * Is thread running.
		 */
		private boolean threadRunning;

		/**
		 * Reference to client.
		 */
		private CIMClient cimClient;

		/**
		 * Reference to Object Path.
		 */
		private CIMObjectPath objectPath;

		/**
		 * Deep flag.
		 */
		private boolean deep;

		/**
		 * Local only.
		 */
		private boolean localOnly;

		/**
		 * Enumeration result
		 */
		private Enumeration enumerationResult;

		/**
		 * Reference to CIM exception.
		 */
		private CIMHardwareException exception;

		/**
		 * Reference to Hardware client.
		 */
		private final CIMHardwareClient hardwareClient;

		/**
		 * Constructor
		 * 
		 * @param hardwareClient
		 *            The reference to the hardware client
		 * @param cimClient
		 *            The reference to the client
		 * @param objectPath
		 *            The reference to the object path
		 * @param deep
		 *            The deep flag
		 * @param localOnly
		 *            The local only flag
		 */
		CIMClientEnumInstancesRunner(CIMHardwareClient hardwareClient, CIMClient cimClient, CIMObjectPath objectPath,
				boolean deep, boolean localOnly) {
			this.hardwareClient = hardwareClient;
			this.threadRunning = false;
			this.enumerationResult = null;
			this.exception = null;

			this.cimClient = cimClient;
			this.objectPath = objectPath;
			this.deep = deep;
			this.localOnly = localOnly;
		}

		/**
		 * Run method.
		 */
		public void run() {
			// Exceptions are kept for getException instead of propagating. threadRunning is true
			// only while the call is in progress.
			threadRunning = true;
			exception = null;

			long timeStamp1 = System.currentTimeMillis();

			try {
				enumerationResult = cimClient.enumInstances(objectPath, deep, localOnly);
			} catch (CIMException ex) {
				String errMsg = "(" + hardwareClient.getHardwareLocation() + ") CIMException has occured issueing the command with "
						+ objectPath.toString() + ": " + ex.getID();
				Trace.trace(4096L, this, "enumInstances(CIMObjectPath,boolean,boolean)", errMsg);
				Trace.exception(this, "enumInstances(CIMObjectPath,boolean,boolean)", ex);

				CIMHardwareException theException = new CIMHardwareException("IWNH1350E", new String[] {
						ex.getID(), hardwareClient.getHardwareLocation() }, errMsg);
				theException.setCimException(ex);

				exception = theException;
			} catch (Throwable ex) {
				String errMsg = "(" + hardwareClient.getHardwareLocation()
						+ ") Unknown error has occured issueing the command with " + objectPath.toString() + ": "
						+ ex.getMessage();
				Trace.trace(4096L, this, "enumInstances(CIMObjectPath,boolean,boolean)", errMsg);
				Trace.exception(this, "enumInstances(CIMObjectPath,boolean,boolean)", ex);

				exception = new CIMHardwareException("IWNH9999E", new String[0], errMsg);
			}

			long timeStamp2 = System.currentTimeMillis();

			threadRunning = false;

			String result = enumerationResult != null ? "successful" : "failed";
			Trace.exit(this, "enumInstances(CIMObjectPath,boolean,boolean)", "(" + hardwareClient.getHardwareLocation()
					+ ") [ObjectPath=" + objectPath + "] The command result: " + result + " [runtime="
					+ (timeStamp2 - timeStamp1) + "]");
		}

		/**
		 * Check is thread is still running.
		 */
		public boolean isThreadStillRunning() {
			return threadRunning;
		}

		/**
		 * Check if there was a failure.
		 */
		public boolean hadFailure() {
			return (exception != null);
		}

		/**
		 * Get exception.
		 * 
		 * @return The reference to the exception
		 */
		public CIMHardwareException getException() {
			return exception;
		}

		/**
		 * Get the enumeration results.
		 * 
		 * @return The enumeration result
		 */
		public Enumeration getEnumerationResult() {
			return enumerationResult;
		}
	}

	/**
	 * Get the instance.
	 * 
	 * @param path
	 *            Path of object to get instance
	 * @param localOnly
	 *            Enumerate support
	 * @return The instance
	 * @throws CIMHardwareException
	 *             Any cimom error
	 */
	public final CIMInstance getInstance(CIMObjectPath path, boolean localOnly) throws CIMHardwareException {
		/*
		 * Step 1: Check out a CIMClient
		 */
		CIMClient cimClient = checkOutCimClientFromManager();
		CIMInstance instance = null;

		// The check-in rule is the same as in enumInstances.
		try {
			instance = cimClient.getInstance(path, localOnly);
		} catch (CIMException ex) {
			// CIM_ERR_NOT_FOUND gets one extra trace line only. It is still thrown like any other
			// CIMException.
			if (ex.getID().equals("CIM_ERR_NOT_FOUND")) {
				Trace.trace(4096L, this, "getInstance(CIMObjectPath,boolean)",
						"TEST: ECIM_ERR_NOT_FOUND: " + ex.getID());
			}
			String errMsg = "(" + getHardwareLocation() + ") CIMException has occured issueing the command with "
					+ path.toString() + ": " + ex.getID();
			Trace.trace(4096L, this, "getInstance(CIMObjectPath,boolean)", errMsg);
			Trace.exception(this, "getInstance(CIMObjectPath,boolean)", ex);

			CIMHardwareException theException = new CIMHardwareException("IWNH1350E", new String[] {
					ex.getID(), getHardwareLocation() }, errMsg);
			theException.setCimException(ex);

			throw theException;
		} catch (Throwable ex) {
			String errMsg = "(" + getHardwareLocation() + ") Unknown error has occured issueing the command with "
					+ path.toString() + ": " + ex.getMessage();
			Trace.trace(4096L, this, "getInstance(CIMObjectPath,boolean)", errMsg);
			Trace.exception(this, "getInstance(CIMObjectPath,boolean)", ex);
			
			throw new CIMHardwareException("IWNH9999E", new String[0], errMsg);
		} finally {
			// always make sure we check in the CIM Client

			if (!clientManager.checkInCIMClient(cimClient)) {
				Trace.trace(2048L, this, "getInstance(CIMObjectPath,boolean)", "("
						+ getHardwareLocation() + ")" + " Unable to check in CIMClient");
			}
		}

		return instance;
	}

	/**
	 * Get the references.
	 * 
	 * @param path
	 *            reference instances to this path
	 * @param resultClass
	 *            reference to this class
	 * @param role
	 *            reference using this role
	 * @param includeClassOrigin
	 *            include original class
	 * @param includeQualifiers
	 *            include qualifiers
	 * @param propertyList
	 *            get only instances where this is a property reference
	 * @return The references
	 * @throws CIMHardwareException
	 *             Any CIMOM error
	 */
	public final Enumeration references(CIMObjectPath path, String resultClass, String role, boolean includeQualifiers,
			boolean includeClassOrigin, String[] propertyList) throws CIMHardwareException {
		/*
		 * Step 1: Check out a CIMClient
		 */
		CIMClient cimClient = checkOutCimClientFromManager();
		Enumeration enumeration = null;

		// The check-in rule is the same as in enumInstances.
		try {
			enumeration = cimClient.references(path, resultClass, role, includeQualifiers, includeClassOrigin,
					propertyList);
		} catch (CIMException ex) {
			String errMsg = "(" + getHardwareLocation() + ") CIMException has occured issueing the command with "
					+ path.toString() + ": " + ex.getID();
			Trace.trace(4096L, this,
					"references(CIMObjectPath,String,String,boolean,boolean,String[])", errMsg);
			Trace.exception(this, "references(CIMObjectPath,String,String,boolean,boolean,String[])", ex);

			CIMHardwareException theException = new CIMHardwareException("IWNH1350E", new String[] {
					ex.getID(), getHardwareLocation() }, errMsg);
			theException.setCimException(ex);

			throw theException;
		} catch (Throwable ex) {
			String errMsg = "(" + getHardwareLocation() + ") Unknown error has occured issueing the command with "
					+ path.toString() + ": " + ex.getMessage();
			Trace.trace(4096L, this,
					"references(CIMObjectPath,String,String,boolean,boolean,String[])", errMsg);
			Trace.exception(this, "references(CIMObjectPath,String,String,boolean,boolean,String[])", ex);

			throw new CIMHardwareException("IWNH9999E", new String[0], errMsg);
		} finally {
			// always make sure we check in the CIM Client

			if (!clientManager.checkInCIMClient(cimClient)) {
				Trace.trace(2048L, this,
						"references(CIMObjectPath,String,String,boolean,boolean,String[])",
						"(" + getHardwareLocation() + ") Unable to check in CIMClient");
			}
		}

		return enumeration;
	}

	/**
	 * Query the path.
	 * 
	 * @param path
	 *            path to query
	 * @param query
	 *            query
	 * @param queryLang
	 *            query language
	 * @return The enumration
	 * @throws CIMHardwareException
	 *             Any cimom error
	 */
	public final Enumeration execQuery(CIMObjectPath path, String query, int queryLang) throws CIMHardwareException {
		/*
		 * Step 1: Check out a CIMClient
		 */
		CIMClient cimClient = checkOutCimClientFromManager();
		Enumeration enumeration = null;

		// The check-in rule is the same as in enumInstances.
		try {
			enumeration = cimClient.execQuery(path, query, queryLang);
		} catch (CIMException ex) {
			String errMsg = "(" + getHardwareLocation() + ") CIMException has occured issueing the command with "
					+ path.toString() + ": " + ex.getID();
			Trace.trace(4096L, this, "execQuery(CIMObjectPath,String,int)", errMsg);
			Trace.exception(this, "execQuery(CIMObjectPath,String,int)", ex);

			CIMHardwareException theException = new CIMHardwareException("IWNH1350E", new String[] {
					ex.getID(), getHardwareLocation() }, errMsg);
			theException.setCimException(ex);

			throw theException;
		} catch (Throwable ex) {
			String errMsg = "(" + getHardwareLocation() + ") Unknown error has occured issueing the command with "
					+ path.toString() + ": " + ex.getMessage();
			Trace.trace(4096L, this, "execQuery(CIMObjectPath,String,int)", errMsg);
			Trace.exception(this, "execQuery(CIMObjectPath,String,int)", ex);

			throw new CIMHardwareException("IWNH9999E", new String[0], errMsg);
		} finally {
			// always make sure we check in the CIM Client

			if (!clientManager.checkInCIMClient(cimClient)) {
				Trace.trace(2048L, this, "execQuery(CIMObjectPath,String,int)",
						"(" + getHardwareLocation() + ") Unable to check in CIMClient");
			}
		}

		return enumeration;
	}

	/**
	 * Invoke the method.
	 * 
	 * @param path
	 *            path to invoke
	 * @param methodName
	 *            The method name
	 * @param inParams
	 *            The in parameters
	 * @param outParams
	 *            The out parameters
	 * @return The CIM Value
	 * @throws CIMCommandException
	 *             Any cimom error
	 */
	public final CIMValue invokeMethod(CIMObjectPath path, String methodName, Vector inParams, Vector outParams)
			throws CIMCommandException {
		/*
		 * Step 1: Check out a CIMClient
		 */
		CIMClient cimClient = null;
		// A checkout failure is rethrown as CIMCommandException with the same message ID and
		// inserts, since this method declares only that exception.
		try {
			cimClient = checkOutCimClientFromManager();
		} catch (CIMHardwareException ex) {
			Trace.exception(this, "invokeMethod(CIMObjectPath,String,Vector,Vector)", ex);
			throw new CIMCommandException(ex.hwMessage(), ex.messageInserts(), ex.getMessage());
		}

		CIMValue returnValue = null;

		// The check-in rule is the same as in enumInstances. No client is checked out if the
		// checkout above threw.
		try {
			returnValue = cimClient.invokeMethod(path, methodName, inParams, outParams);
		} catch (CIMException ex) {
			String errMsg = "(" + getHardwareLocation() + ") CIMException has occured issueing the command with "
					+ path.toString() + ": " + ex.getID();
			Trace.trace(4096L, this, "invokeMethod(CIMObjectPath,String,Vector,Vector)", errMsg);
			Trace.exception(this, "invokeMethod(CIMObjectPath,String,Vector,Vector)", ex);

			CIMCommandException theException = new CIMCommandException("IWNH1350E", new String[] {
					ex.getID(), getHardwareLocation() }, errMsg);
			theException.setCimException(ex);

			throw theException;
		} catch (Throwable ex) {
			String errMsg = "(" + getHardwareLocation() + ") Unknown error has occured issueing the command with "
					+ path.toString() + ": " + ex.getMessage();
			Trace.trace(4096L, this, "invokeMethod(CIMObjectPath,String,Vector,Vector)", errMsg);
			Trace.exception(this, "invokeMethod(CIMObjectPath,String,Vector,Vector)", ex);
			
			throw new CIMCommandException("IWNH9999E", new String[0], errMsg);
		} finally {
			// always make sure we check in the CIM Client

			if (!clientManager.checkInCIMClient(cimClient)) {
				Trace.trace(2048L, this, "invokeMethod(CIMObjectPath,String,Vector,Vector)",
						"(" + getHardwareLocation() + ") Unable to check in CIMClient");
			}
		}

		return returnValue;
	}

	/**
	 * This class invokes the method on a separate thread.
	 */
	private static final class CIMClientInvokeMethodRunner extends Thread {
		/**
		 * Is thread is still running.
		 */
		private boolean threadRunning;

		/**
		 * Reference to CIM client.
		 */
		private CIMClient cimClient;

		/**
		 * Reference to service path.
		 */
		private CIMObjectPath servicePath;

		/**
		 * Reference to method name.
		 */
		private String methodName;

		/**
		 * In parameters.
		 */
		private Vector inParams;

		/**
		 * Out parameters.
		 */
		private Vector outParams;

		/**
		 * Reference to the return value.
		 */
		private CIMValue returnValue;

		/**
		 * Reference to CIM exception.
		 */
		private CIMCommandException exception;

		/**
		 * Reference to hardware client
		 */
		private final CIMHardwareClient hardwareClient;

		/**
		 * Constructor.
		 * 
		 * @param hardwareClient
		 *            The reference to the hardware client
		 * @param cimClient
		 *            The reference to the client
		 * @param servicePath
		 *            The reference to the service path
		 * @param methodName
		 *            Reference to the method name
		 * @param inParams
		 *            in parameters
		 * @param outParams
		 *            out parameters
		 */
		CIMClientInvokeMethodRunner(CIMHardwareClient hardwareClient, CIMClient cimClient, CIMObjectPath servicePath,
				String methodName, Vector inParams, Vector outParams) {
			this.hardwareClient = hardwareClient;
			this.threadRunning = false;
			this.returnValue = null;
			this.exception = null;

			this.cimClient = cimClient;
			this.servicePath = servicePath;
			this.methodName = methodName;
			this.inParams = inParams;
			this.outParams = outParams;
		}

		/**
		 * Run method.
		 */
		public void run() {
			// Exceptions are kept for getException instead of propagating. threadRunning is true
			// only while the call is in progress.
			threadRunning = true;
			exception = null;

			try {
				returnValue = cimClient.invokeMethod(servicePath, methodName, inParams, outParams);
			} catch (CIMException ex) {
				String errMsg = "(" + hardwareClient.getHardwareLocation() + ") CIMException has occured issuing the command ["
						+ methodName + "] with " + servicePath.toString() + ": " + ex.getID();
				Trace.trace(4096L, this, "invokeMethod(CIMObjectPath,String,Vector,Vector)", errMsg);
				Trace.exception(this, "invokeMethod(CIMObjectPath,String,Vector,Vector)", ex);

				CIMCommandException theException = new CIMCommandException("IWNH1350E", new String[] {
						ex.getID(), hardwareClient.getHardwareLocation() }, errMsg);
				theException.setCimException(ex);

				exception = theException;
			} catch (Throwable ex) {
				String errMsg = "(" + hardwareClient.getHardwareLocation()
						+ ") Unknown error has occured issuing the command [" + methodName + "] with "
						+ servicePath.toString() + ": " + ex.getMessage();
				Trace.trace(4096L, this, "invokeMethod(CIMObjectPath,String,Vector,Vector)", errMsg);
				Trace.exception(this, "invokeMethod(CIMObjectPath,String,Vector,Vector)", ex);
				
				exception = new CIMCommandException("IWNH9999E", new String[0], errMsg);
			}

			threadRunning = false;
		}

		/**
		 * Check is thread is still running.
		 */
		public boolean isThreadStillRunning() {
			return threadRunning;
		}

		/**
		 * Check if there was a failure.
		 */
		public boolean hadFailure() {
			return (exception != null);
		}

		/**
		 * Get exception.
		 * 
		 * @return The reference to the exception
		 */
		public CIMCommandException getException() {
			return exception;
		}

		/**
		 * Get return value.
		 * 
		 * @return The return value
		 */
		public CIMValue getReturnValue() {
			return returnValue;
		}
	}

	// ******************************
	// ********* Monitor ************
	// ******************************

	/**
	 * Entry point for the monitor
	 */
	private static final class CIMClientMonitor extends Thread {
		/**
		 * Has client been successfully initialized.
		 */
		private boolean hasInitialized;

		/**
		 * Thread running; set before the thread starts, so a stop that comes first is kept, and
		 * volatile, so a stop from another thread is seen.
		 */
		private volatile boolean threadRunning;

		/**
		 * Reference to hardware client.
		 */
		private final CIMHardwareClient hardwareClient;

		/**
		 * Constructor
		 */
		CIMClientMonitor(CIMHardwareClient hardwareClient) {
			this.hardwareClient = hardwareClient;
			this.hasInitialized = false;
			this.threadRunning = true;
		}

		/**
		 * Run method
		 */
		public void run() {
			hasInitialized = false;

			// stopThread only clears the flag. The loop exits once the init or heartbeat call in
			// progress returns, and those calls also end once isRunning is false.
			while (threadRunning) {
				/*
				 * Case 1: We have not initialized
				 */
				if (!hasInitialized && !hardwareClient.isRunning() && threadRunning) {
					// Case 1 and Case 2 can both run in one pass. The first attempt makes up to
					// 100 tries 3 seconds apart, about 5 minutes. If it fails, hasInitialized is
					// already true, so Case 2 goes straight on with 20-second tries until
					// connected or stopped.
					hardwareClient.initializeCimClient(WAIT_TIME_INITIALIZATION, NUMBER_INITIALIZATION_RETRIES);

					// This is set even when initializeCimClient returned false. So the short
					// 3-second schedule is used only on the very first attempt and after each
					// heartbeat failure.
					hasInitialized = true;
				}

				/*
				 * Case 2: We have initialized, just reinitialize
				 */
				if (hasInitialized && !hardwareClient.isRunning() && threadRunning) {
					hardwareClient.initializeCimClient(WAIT_TIME_REINITIALIZATION, NUMBER_REINITIALIZATION_RETRIES);
				}

				/*
				 * Case 3: One last sanity check to make sure we are still
				 * connected
				 */
				if (hardwareClient.isRunning() && threadRunning) {

					// This call blocks for as long as heartbeats keep succeeding.
					if (!hardwareClient.runConnectionCheck()) {

						// runConnectionCheck always returns false, and it returns only after the
						// connection or the client has stopped. Resetting here puts the next
						// reconnect back on the short initial schedule.
						hasInitialized = false;
					}
				}

			}
		}

		/**
		 * Stop the thread.
		 */
		public void stopThread() {
			threadRunning = false;
		}
	}

	/**
	 * Initializes the CIM Client.
	 * 
	 * @param waitTimeSecs
	 *            The wait time in seconds
	 * @param numberRetries
	 *            The number of retries
	 * @return True if connected; False otherwise
	 */
	private boolean initializeCimClient(int waitTimeSecs, int numberRetries) {
		Throwable lastException = null;

		// The loop ends early once the client is stopped. With 99999999 tries 20 seconds apart,
		// reinitialization in practice retries until stopped.
		for (int i = 0; i < numberRetries && isRunning; i++) {

			try {
				// Credentials are read on each attempt, so values changed by
				// updateHardwareClientSettings apply to the next try. Success is reported even
				// when setHeartbeatCimClient closed the client because the client had already
				// stopped.
				setHeartbeatCimClient(new CIMClient(_cimClientNameSpace, _cimUsername, _cimPassword));

				// Successful: the monitor will periodically check
				// if the cim client is still running

				Trace.trace(4096L, this, "initializeCimClient(int,int)",
						"(" + getHardwareLocation() + ") CIM Hardware Client has Successfully Connected");
				Trace.message("IWNH1030I", new String[] { getHardwareLocation() });

				return true;
			} catch (Throwable ex) {
				// A failed attempt leaves no heartbeat client, so isRunning() stays false.
				synchronized (heartbeatCimClientLock) {
					_heartbeatCimClient = null;
				}

				lastException = ex;

				// only display on occasion
				if (i % DISPLAY_REINIT_ERROR_MESSAGE == 0) {
					Trace.trace(4096L, this, "initializeCimClient(int,int)",
							"(" + getHardwareLocation() + ") Error connecting to the ICAT: "
									+ lastException.getMessage());
					Trace.exception(this, "initializeCimClient(int,int)", ex);

					String errorID = ex.getMessage();

					// if this is a a CIMException, then get the ID and display
					// it also
					if (ex instanceof CIMException) {
						errorID = ((CIMException) ex).getID();
					}

					Trace.message("IWNH1032E",
							new String[] { getHardwareLocation(), errorID });
				}

				try {
					// An interrupt only shortens the wait, and the loop goes on.
					Thread.sleep(waitTimeSecs * 1000);
				} catch (InterruptedException iex) {
					// stay in the loop
				}
			}

		}

		return false;
	}

	/**
	 * Get the specific system reference.
	 * 
	 * @return The reference
	 */
	protected abstract String getSpecificSystemReference();

	/**
	 * Get the maximum heartbeat timeout value.
	 * 
	 * @return The Heartbeat timeout
	 */
	protected abstract int getMaxHeartbeatTimeoutValue();

	/**
	 * Perform a specific heartbeat check.
	 */
	protected abstract void specificHeartbeatCheck() throws CIMCommandException;

	/**
	 * Whether the device specific heartbeat check is used instead of the
	 * default heartbeat enumeration.
	 */
	protected abstract boolean performSpecificHeartbeatCheck();

	/**
	 * Periodically run the connection heartbeat until a failure occurs or the
	 * client stops running.
	 * 
	 * @return Always False
	 */
	private boolean runConnectionCheck() {
		while (isRunning()) {

			int maxHeartbeatTimeoutValue = getMaxHeartbeatTimeoutValue();

			Trace.trace(8192L, this, "runConnectionCheck()",
					"(" + getHardwareLocation() + ") Performing Heartbeat with timeout set to "
							+ maxHeartbeatTimeoutValue + " seconds");

			// Each round uses two threads. The waiter only sleeps for the full interval, so after
			// a quick heartbeat the final join pads the round out. With a value of 60 and a
			// heartbeat that takes 2 seconds, the next heartbeat starts about 58 seconds later.
			CIMClientConnectionTimeout cimomHeartbeatWaiter = new CIMClientConnectionTimeout(this,
					maxHeartbeatTimeoutValue);
			CIMClientHeartbeatInitiator cimomHeartbeat = new CIMClientHeartbeatInitiator(this);

			try {
				cimomHeartbeat.start();
				cimomHeartbeatWaiter.start();
			} catch (Throwable ex) {
				Trace.trace(4096L, this, "runConnectionCheck()",
						"(" + getHardwareLocation()
								+ ") Connection Heartbeat Failure.  Unable to start up heartbeat function due to the following exception: "
								+ ex.getMessage());
				Trace.exception(this, "runConnectionCheck()", ex);
				// Only the device events are sent here. The heartbeat client stays in place, and
				// the loop retries after sleeping one interval for as long as isRunning() holds.
				sendDeviceEvents(false, false); // send the device was dropped
				// out
				// wait for the heartbeat timeout before trying again
				try {
					Thread.sleep(maxHeartbeatTimeoutValue * 1000);
				} catch (Throwable ex2) {
					// ignore this
				}
				continue;
			}

			try {
				// The heartbeat thread gets maxHeartbeatTimeoutValue seconds. If it is still
				// running after that, it is left running and the connection is torn down below.
				cimomHeartbeat.join(maxHeartbeatTimeoutValue * 1000);
			} catch (InterruptedException ex) {
				// ignore this
			}

			if (cimomHeartbeat.isThreadStillRunning()) {
				Trace.trace(4096L, this, "runConnectionCheck()", "(" + getHardwareLocation()
						+ ") Connection Heartbeat Timeout:  Connection check took longer than "
						+ maxHeartbeatTimeoutValue + " seconds.");
				Trace.message("IWNH1034E",
						new String[] { Integer.toString(maxHeartbeatTimeoutValue), getHardwareLocation() });

				// shut down communications (this also sends that the device was dropped out), so
				// no new heartbeat shares the client the timed out one is still using
				stopCIMConnection(false);
				// The stop above cleared _heartbeatCimClient, so isRunning() is now false and the
				// monitor goes back to reconnecting.
				return false;
			} else if (cimomHeartbeat.hadFailure()) {

				Trace.trace(4096L, this, "runConnectionCheck()",
						"(" + getHardwareLocation() + ") Connection Failure: "
								+ cimomHeartbeat.getException().getMessage());
				Trace.exception(this, "runConnectionCheck()", cimomHeartbeat.getException());

				// see if we had a CIM exception
				CIMException cimException = null;

				// The default heartbeat throws CIMException directly, while a device-specific
				// check may wrap it in a CIMHardwareException. Both forms are unwrapped so the ID
				// can be read.
				if (cimomHeartbeat.getException() instanceof CIMException) {
					cimException = (CIMException) cimomHeartbeat.getException();
				} else if (cimomHeartbeat.getException() instanceof CIMHardwareException
						&& ((CIMHardwareException) cimomHeartbeat.getException()).getCimException() != null) {
					cimException = ((CIMHardwareException) cimomHeartbeat.getException()).getCimException();
				}

				if (cimException != null) {
					Trace.message("IWNH1033E",
							new String[] { getHardwareLocation(), cimException.getID() });
				}

				// shut down communictions
				stopCIMConnection(false);

				// if this is an access denied problem, then wait for a bit
				// before retrying

				if (cimException != null && cimException.getID() != null) {
					// The ID is matched by substring. Any other ID returns at once, and the
					// monitor starts reconnecting without a pause.
					if (cimException.getID().indexOf(ACCESS_DENIED_FAILURE) >= 0) {
						Trace.trace(8192L, this, "runConnectionCheck()", "(" + getHardwareLocation()
								+ ") " + ACCESS_DENIED_FAILURE + " has occured, will wait for a bit before retrying");
						// 5 * 60 * 1000 = 300000 ms. The wait is on the same cache that
						// updateHardwareClientSettings calls callNotify on after taking new
						// credentials.
						accessDeniedRefreshCache.callWait(WAIT_TIME_ACCESS_DENIED_CONNECTION_FAILURE_MIN * 60 * 1000);
						Trace.trace(8192L, this, "runConnectionCheck()", "(" + getHardwareLocation()
								+ ") " + " Access denied moderator has timed out.  Will try to connect again.");
					} else if (cimException.getID().indexOf(NAMESPACE_NOT_IN_MANAGER_FAILURE) >= 0) {
						Trace.trace(8192L, this, "runConnectionCheck()", "(" + getHardwareLocation()
								+ ") " + NAMESPACE_NOT_IN_MANAGER_FAILURE + " has occured, will wait for a bit before retrying");
						// 10 * 60 * 1000 = 600000 ms, on the same cache as the access-denied wait.
						accessDeniedRefreshCache.callWait(WAIT_TIME_NAMESPACE_NOT_IN_MANAGER_CONNECTION_FAILURE_MIN * 60
								* 1000);
						Trace
								.trace(
										8192L,
										this,
										"runConnectionCheck()",
										"("
												+ getHardwareLocation()
												+ ") "
												+ " Namespace not in manager moderator has timed out.  Will try to connect again.");
					}
				}

				return false;
			}

			// Waiting on this round's waiter limits the loop to one heartbeat per interval instead
			// of spinning.
			try {
				// wait out the rest of the heartbeat interval
				cimomHeartbeatWaiter.join(maxHeartbeatTimeoutValue * 1000);
			} catch (InterruptedException ex) {
				// ignore this
			}

		}

		return false;
	}

	/**
	 * This class will initiate the heartbeat in which is a method to call to
	 * test the functionality of the connection
	 */
	private static final class CIMClientHeartbeatInitiator extends Thread {
		/**
		 * Thread running.
		 */
		private boolean threadRunning;

		/**
		 * Reference to the exception.
		 */
		private Throwable exception;

		/**
		 * Reference to hardware client.
		 */
		private final CIMHardwareClient hardwareClient;

		/**
		 * Constructor
		 */
		CIMClientHeartbeatInitiator(CIMHardwareClient hardwareClient) {
			this.hardwareClient = hardwareClient;
			this.threadRunning = false;
			this.exception = null;
		}

		/**
		 * Run method
		 */
		public void run() {
			threadRunning = true;
			exception = null;

			try {
				// Subclasses choose between their own check and a plain enumeration on the
				// dedicated heartbeat client, which is never checked out from the pool. If
				// stopCIMConnection has already cleared that field, the call throws and is
				// recorded as a failure like any other.
				if (hardwareClient.performSpecificHeartbeatCheck()) {
					hardwareClient.specificHeartbeatCheck();
				} else {
					/*
					 * This will always use the dedicated heartbeat connection.
					 * This avoids the concurrency problem with two threads
					 * trying to execute a request on the same connection. As
					 * the cim client is not thread-safe
					 */
					hardwareClient._heartbeatCimClient.enumInstances(new CIMObjectPath(hardwareClient
							.getSpecificSystemReference(), hardwareClient._cimNameSpace), false);
				}
			} catch (Throwable ex) {

				// Every Throwable is kept for runConnectionCheck to inspect, rather than ending
				// the thread with it.
				exception = ex;
			}

			threadRunning = false;
		}

		/**
		 * Check is thread is still running.
		 */
		public boolean isThreadStillRunning() {
			return threadRunning;
		}

		/**
		 * Check if there was a failure.
		 */
		public boolean hadFailure() {
			return (exception != null);
		}

		/**
		 * Get exception.
		 * 
		 * @return The reference to the exception
		 */
		public Throwable getException() {
			return exception;
		}

	}

	/**
	 * This class will close the CIMClient connection
	 */
	private static final class CIMClientCloser extends Thread {
		/**
		 * Thread running.
		 */
		private boolean threadRunning;

		/**
		 * Reference to CIM client.
		 */
		private CIMClient theCimClient;

		/**
		 * Reference to hardware client.
		 */
		private final CIMHardwareClient hardwareClient;

		/**
		 * Constructor
		 */
		CIMClientCloser(CIMHardwareClient hardwareClient, CIMClient theCimClient) {
			this.hardwareClient = hardwareClient;
			this.threadRunning = false;
			this.theCimClient = theCimClient;
		}

		/**
		 * Run method
		 */
		public void run() {
			threadRunning = true;
			try {
				// Exceptions are swallowed. A finished thread means only that close() returned or
				// threw within the allowed time.
				theCimClient.close();
			} catch (Throwable ex) {
				// ignore any exceptions while trying to close the client
			}

			threadRunning = false;
		}

		/**
		 * Check is thread is still running.
		 */
		public boolean isThreadStillRunning() {
			return threadRunning;
		}
	}

	/**
	 * This class will wait for a certain connection time out before the thread
	 * exits
	 */
	private static final class CIMClientConnectionTimeout extends Thread {
		/**
		 * Timeout value
		 */
		private int timeoutValue;

		/**
		 * Reference to hardware client.
		 */
		private final CIMHardwareClient hardwareClient;

		/**
		 * Constructor
		 */
		CIMClientConnectionTimeout(CIMHardwareClient hardwareClient, int timeoutValue) {
			this.hardwareClient = hardwareClient;
			this.timeoutValue = timeoutValue;
		}

		/**
		 * Run method
		 */
		public void run() {
			try {
				// The thread sleeps timeoutValue seconds, and an interrupt ends it early.
				Thread.sleep(timeoutValue * 1000);
			} catch (Throwable ex) {
				// ignore this
			}
		}
	}
}
