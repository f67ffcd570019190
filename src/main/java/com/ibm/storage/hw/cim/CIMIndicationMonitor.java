package com.ibm.storage.hw.cim;

import com.ibm.cim.CIMClass;
import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMDataType;
import com.ibm.cim.CIMEvent;
import com.ibm.cim.CIMException;
import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMListener;
import com.ibm.cim.CIMObjectPath;
import com.ibm.cim.CIMValue;
import com.ibm.storage.hw.ConcurentRefreshCache;
import com.ibm.storage.hw.common.HardwareProperties;
import com.ibm.storage.hw.log.Trace;
import com.ibm.storage.rm.util.PropertyException;

import java.util.Enumeration;

/**
 * <pre>
 * This class is incharge of registering for real time events (realtime refers to the use of
 * an event instead of polling) and also provides a method for responding to the indications.
 * Concrete subclasses supply the CIM class names of the handler, filter and subscription.
 */
//  @PMD:SUPPRESS:REVIEWED:AvoidSynchronizedMethods: Used as a simple lock
abstract public class CIMIndicationMonitor extends Thread implements CIMListener, ICIMClientRefreshListener {

	/**
	 * Time in seconds to wait for a hostname lookup from the hardware layer file
	 * before trying again
	 */
	private static final int WAIT_HOSTNAME_LOOKUP_FAILURE = 5;

	/**
	 * The CIM string data type
	 */
	private static final CIMDataType CIM_DT_STRING = new CIMDataType(CIMDataType.STRING);

	/**
	 * The CIM reference data type
	 */
	private static final CIMDataType CIM_DT_REFERENCE = new CIMDataType(CIMDataType.REFERENCE);

	/**
	 * The number of seconds to wait before attempting to reregister
	 */
	private static final int WAIT_UNTIL_RESTART = 30;

	/**
	 * The CIMStateMonitor to send indications to
	 */
	private CIMStateMonitor stateMonitor = null;

	/**
	 * Port to listen on for indications
	 */
	private int notificationPort = -1;

	/**
	 * The destination string to inform the CIMOM on where and what port to send
	 * indications to
	 */
	private String indicationDestination = null;

	/**
	 * When this field is true the thread is listening for events otherwise it is not
	 */
	private boolean isListening = false;

	/**
	 * This variable is cleared by the stopThread method; it is set before the thread starts, so a
	 * stop that comes first is kept
	 */
	private volatile boolean threadRunning = true;

	/**
	 * A cache used to wait until the thread is told to refresh via notify
	 */
	private ConcurentRefreshCache refreshCache = null;

	/**
	 * The hardware location
	 */
	private String hardwareLocation = null;

	/**
	 * CIMClient used to receive the asynchronous indication callbacks
	 */
	private CIMClient _notificationCimClient = null;

	/**
	 * Construct an instance of the indication monitor
	 * 
	 * @param stateMonitor
	 *            the state monitor
	 * @param notificationPort
	 *            the notification port
	 */
	public CIMIndicationMonitor(CIMStateMonitor stateMonitor, int notificationPort) {
		// The state monitor must already have its hardware client; its location is read here once
		// and used in every trace message.
		super();
		this.stateMonitor = stateMonitor;
		this.notificationPort = notificationPort;

		hardwareLocation = stateMonitor.getHardwareClient().getHardwareLocation();

		refreshCache = new ConcurentRefreshCache();
		// Notification is switched on before the thread starts, so a refresh or stop that arrives
		// early is kept and not lost.
		refreshCache.turnCacheNotifyOn();
	}

	/**
	 * Gets the name space for this device
	 * 
	 * @return the name space string
	 */
	private String getCIMNamespace() {
		return ((CIMHardwareClient) stateMonitor.getHardwareClient()).getNameSpace();
	}

	/**
	 * When notified the indications will be created again
	 */
	public final void cimClientRefresh() {
		// Wakes the run loop, which then registers the handler, filters and subscriptions on the
		// CIMOM again. Existing ones are found and reused rather than duplicated.
		refreshCache.callNotify();
	}

	/**
	 * Called when the thread is to stop, will destroy any indication references to prevent
	 * duplicates
	 */
	public final synchronized void stopThread() {
		// The flag is cleared before the notify, so a run loop woken from callWait sees false and
		// leaves instead of registering again.
		threadRunning = false;
		refreshCache.callNotify();

		// Remove this object's listener
		removeListener();

		// Close any connections that were opened for indications.
		boolean closedSuccessfully = ((CIMHardwareClient) stateMonitor.getHardwareClient())
				.closeCimClient(_notificationCimClient);
		Trace.trace(8192L, this, "stopThread()", "(" + hardwareLocation
				+ ") Notification CIMClient has been destroyed; closedSuccessfully=" + closedSuccessfully);
	}

	/**
	 * Specifies whether indications should be enabled or disabled. Each specific indication monitor knows the
	 * type of indications it receives and is in the proper position to determine whether indications for that type of
	 * device should
	 * be enabled or disabled.
	 * 
	 * @return - true if indications are enabled for that device type, otherwise false
	 */
	abstract protected boolean areIndicationsEnabled();

	/**
	 * <p>
	 * This code does the following:
	 * <ul>
	 * <li>Obtain hostname for the current machine
	 * <li>Continue to loop below
	 * <li>Wait until the CIMClient is connected to a CIMOM when refresh() is called
	 * <li>Check out a CIMClient from the manager.
	 * <li>Create the indications
	 * <li>Check in the CIMClient to the manager.
	 * <li>Wait until the CIMStateMonitor detects a reconnect scenario
	 * </ul>
	 * </p>
	 */
	public final void run() {
		// If indications are disabled, no listener is added. stopThread can still be called.
		if (!areIndicationsEnabled()) {
			Trace.trace(2048L, this, "run()", "(" + hardwareLocation
					+ ") Indications are DISABLED for this "
					+ stateMonitor.getHardwareClient().getHardwareLayer().getHardwareLayerDeviceType()
					+ " hardware layer");
			return;
		}

		// placeholder for the key of the hardware layer property file
		byte[] propertiesKey = { 0 };
		String hostName = null;
		// Retries until the property file yields a host name, pausing 5 * 1000 = 5000 ms after
		// each failure. A stop request ends the retries.
		while (hostName == null && threadRunning) {
			HardwareProperties hwProps = null;
			try {
				hwProps = new HardwareProperties(propertiesKey);
			} catch (PropertyException ex) {
				Trace.trace(2048L, this, "run()",
						"Unable to obtain hardware hostname from the HardwareLayer property file: " + ex.getMessage());
				try {
					sleep(WAIT_HOSTNAME_LOOKUP_FAILURE * 1000);
				} catch (InterruptedException exInter) {
					// Should never happen and has no meaning
				}
				continue;
			}
			hostName = hwProps.getHostName();
		}

		indicationDestination = "http://" + hostName + ":" + notificationPort;

		// Do the notification registrations here.
		CIMHardwareClient hwClient = ((CIMHardwareClient) stateMonitor.getHardwareClient());
		while (threadRunning) {
			// Reset on every pass, so a failed registration is never reported as listening.
			isListening = false;
			// Drops any refresh queued before this pass. Only a refresh that arrives during or
			// after registration can skip the wait below.
			refreshCache.clearCache();
			boolean hadToWait = false;
			// Blocks until cimClientRefresh or stopThread notifies, then checks again whether the
			// client is running.
			while (!stateMonitor.getHardwareClient().isRunning() && threadRunning) {
				hadToWait = true;
				Trace.trace(4096L, this, "run()", "(" + hardwareLocation
						+ ") CIMHardwareClient is not running, will wait for CIMHardwareClient to connect to the CIMOM");
				refreshCache.callWait();
			}
			if (hadToWait) {
				Trace.trace(4096L, this, "run()", "(" + hardwareLocation
						+ ") CIMClient connection has been set up successfully, will now start "
						+ "indication listener.");
			}

			// A stop during the wait above ends the loop before a client is checked out.
			if (!threadRunning) {
				break;
			}
			CIMClient cimClient = null;
			try {
				cimClient = hwClient.checkOutCimClientFromManager();
			} catch (CIMHardwareException ex) {
				Trace.trace(4096L, this, "run()", "(" + hardwareLocation
						+ ") Unable to check out a CIMClient for the following reason (will try again): "
						+ ex.getMessage());
				// No pause before the next attempt. The loop goes straight back to wait on the
				// client state.
				continue;
			}

			/*
			 * This catch is to ensure that the thread never dies under any reason so that
			 * other errors do not ruin the thread's ability to continue to catch
			 * indications.
			 */
			try {
				// Throwable is caught so the thread survives any failure, and the checked-out
				// client below is always returned.
				isListening = subscribeForIndications(cimClient);
			} catch (Throwable ex) {
				Trace.exception(this, "run()", ex);
			}

			// Returned whether or not the subscription worked. The indications arrive on the
			// separate notification client.
			hwClient.checkInCimClientToManager(cimClient);

			// After success, the thread sleeps until a refresh or stop. After a failure, it
			// retries at once if a refresh was queued meanwhile. Otherwise it waits 30 * 1000 =
			// 30000 ms.
			if (isListening && threadRunning) {
				refreshCache.callWait();
			} else if (!refreshCache.hasCachedRefresh()) {
				// the registration failed at this point; wait before trying to register again

				// only wait if threadRunning
				if (threadRunning) {
					try {
						sleep(WAIT_UNTIL_RESTART * 1000);
					} catch (InterruptedException ex) {
					} // it should not matter if this was
					// interrupted
				}
			} // else a refresh was requested and the listeners have to be recreated on
				// the CIMOM
		}
	}

	/**
	 * Subscribe for the indication types
	 * 
	 * @param cimClient
	 *            the client to subscribe to
	 * @return true when all goes well
	 */
	private boolean subscribeForIndications(CIMClient cimClient) {

		Trace.trace(2048L, this, "subscribeForIndications()",
				"Indication listener registering as " + getIndicationHandlerName()
						+ " for the location of " + indicationDestination);
		CIMObjectPath handler = null;
		CIMObjectPath creationFilter = null;
		CIMObjectPath deletionFilter = null;
		CIMObjectPath modificationFilter = null;
		CIMObjectPath processFilter = null;
		// The listener comes first, so indications sent as soon as a subscription exists already
		// have a receiver.
		try {
			// The listener is added before the subscriptions are created
			addListener();
		} catch (CIMHardwareException ex) {
			Trace.trace(2048L, this, "subscribeForIndications()",
					"(" + hardwareLocation
							+ ") Failed to add the indication listener to the CIMOM in order to receive indications: "
							+ ex.getMessage());
			// Each step stops at its first failure. Subscriptions made earlier in this call stay
			// on the CIMOM and are reused on the next attempt.
			return false;
		}
		try {
			handler = createHandler(cimClient);
		} catch (CIMHardwareException ex) {
			Trace.trace(2048L, this, "subscribeForIndications()",
					"(" + hardwareLocation
							+ ") Failed to create a CIM handler in order to listen for indications: "
							+ ex.getMessage());
			return false;
		}
		try {
			// The four filter names are looked up, not created. Each must already exist on the
			// CIMOM under that Name.
			creationFilter = getFilter("CIM_InstCreation", cimClient);
		} catch (CIMHardwareException ex) {
			Trace.trace(2048L, this, "subscribeForIndications()",
					"(" + hardwareLocation
							+ ") Failed to create a creation event filter in order to listen for CIM_InstCreation indications: "
							+ ex.getMessage());
			return false;
		}
		try {
			createSubscription(handler, creationFilter, cimClient);
		} catch (CIMHardwareException ex) {
			Trace.trace(2048L, this, "subscribeForIndications()",
					"(" + hardwareLocation
							+ ") Failed to create a subscription for the CIM_InstCreation indications: "
							+ ex.getMessage());
			return false;
		}
		try {
			deletionFilter = getFilter("CIM_InstDeletion", cimClient);
		} catch (CIMHardwareException ex) {
			Trace.trace(2048L, this, "subscribeForIndications()",
					"(" + hardwareLocation
							+ ") Failed to create a deletion event filter in order to listen for CIM_InstDeletion indications: "
							+ ex.getMessage());
			return false;
		}
		try {
			createSubscription(handler, deletionFilter, cimClient);
		} catch (CIMHardwareException ex) {
			Trace.trace(2048L, this, "subscribeForIndications()",
					"(" + hardwareLocation
							+ ") Failed to create a subscription for the CIM_InstDeletion indications: "
							+ ex.getMessage());
			return false;
		}
		try {
			modificationFilter = getFilter("CIM_InstModification", cimClient);
		} catch (CIMHardwareException ex) {
			Trace.trace(2048L, this, "subscribeForIndications()",
					"(" + hardwareLocation
							+ ") Failed to create a modification event filter in order to listen for CIM_InstModification indications: "
							+ ex.getMessage());
			return false;
		}
		try {
			createSubscription(handler, modificationFilter, cimClient);
		} catch (CIMHardwareException ex) {
			Trace.trace(2048L, this, "subscribeForIndications()",
					"(" + hardwareLocation
							+ ") Failed to create a subscription for the CIM_InstModification indications: "
							+ ex.getMessage());
			return false;
		}
		try {
			processFilter = getFilter("CIM_ProcessIndication", cimClient);
		} catch (CIMHardwareException ex) {
			Trace.trace(2048L, this, "subscribeForIndications()",
					"(" + hardwareLocation
							+ ") Failed to create a process event filter in order to listen for CIM_ProcessIndication indications: "
							+ ex.getMessage());
			return false;
		}
		try {
			createSubscription(handler, processFilter, cimClient);
		} catch (CIMHardwareException ex) {
			Trace.trace(2048L, this, "subscribeForIndications()",
					"(" + hardwareLocation
							+ ") Failed to create a subscription for the CIM_ProcessIndication indications: "
							+ ex.getMessage());
			return false;
		}

		Trace.trace(2048L, this, "subscribeForIndications()", "(" + hardwareLocation
				+ ") Indication Registration Completed Successfully; will now start receiving indications");
		return true;
	}

	/**
	 * <p>
	 * The indication handler name
	 * </p>
	 * 
	 * @return the indication handler name
	 */
	private String getIndicationHandlerName() {
		// With device type "X" and unique name "u1" this gives "XHWLu1". Only the Name property of
		// the handler holds it.
		return stateMonitor.getHardwareDeviceType() + "HWL" + stateMonitor.getHardwareClient().getUniqueName();
	}

	/**
	 * Abstract text representation of the CIM handler
	 * 
	 * @return the name of the handler
	 */
	abstract protected String getIndicationHandlerClassName();

	/**
	 * Abstract text representation of the CIM filter
	 * 
	 * @return the name of the filter
	 */
	abstract protected String getIndicationFilterClassName();

	/**
	 * Abstract text representation of the CIM subscription
	 * 
	 * @return the name of the subscription
	 */
	abstract protected String getIndicationSubscriptionClassName();

	/**
	 * Create the handler
	 * 
	 * @param cimClient
	 *            the client
	 * @return the handler
	 * @throws CIMHardwareException
	 */
	private CIMObjectPath createHandler(CIMClient cimClient) throws CIMHardwareException {
		// Looks for an existing handler first, so repeated registrations don't pile up handler
		// instances on the CIMOM.
		String handlerClassName = getIndicationHandlerClassName();
		CIMInstance handlerInstance = null;
		Enumeration enumeration = null;

		try {
			enumeration = cimClient.enumInstances(new CIMObjectPath(handlerClassName, getCIMNamespace()),
					true, false);
		} catch (CIMException ex) {
			debugMessage("createHandler()", "(" + hardwareLocation + ") Unable to get handler instance for "
					+ handlerClassName);
			Trace.exception(this, "createHandler()", ex);
			throw new CIMHardwareException("IWNH1350E", new String[] { ex.getID(), hardwareLocation }, "createHandler().1");
		}

		while (enumeration.hasMoreElements()) {
			handlerInstance = (CIMInstance) enumeration.nextElement();

			try {
				// A match on Name is reused even if its Destination differs from
				// indicationDestination.
				if (getIndicationHandlerName().equals(handlerInstance.getProperty("Name").getValue().getValue())) {
					CIMObjectPath hCOP = createCOP(handlerInstance);
					debugMessage("createHandler()", "(" + hardwareLocation + ") " + handlerClassName
							+ " retrieved from CIMOM: " + hCOP);
					return hCOP;
				} else if (indicationDestination
						.equals(handlerInstance.getProperty("Destination").getValue().getValue())) {
					CIMObjectPath hCOP = createCOP(handlerInstance);
					debugMessage("createHandler()", "(" + hardwareLocation + ") " + handlerClassName
							+ " retrieved from CIMOM for matching destination: " + hCOP);
					return hCOP;
				}
			} catch (Exception ex) {
				// Skip instances whose properties cannot be read
			}
		}

		CIMObjectPath handlerCOP = new CIMObjectPath(handlerClassName, getCIMNamespace());

		CIMClass handlerClass = null;
		try {
			handlerClass = cimClient.getClass(handlerCOP, false);
		} catch (CIMException ex) {
			debugMessage("createHandler()", "(" + hardwareLocation + ") Failed on request of the "
					+ handlerClassName + " class");
			Trace.exception(this, "createHandler()", ex);
			throw new CIMHardwareException("IWNH1350E", new String[] { ex.getID(), hardwareLocation }, "createHandler().2");
		}
		handlerInstance = handlerClass.newInstance();

		handlerInstance.setProperty("SystemCreationClassName", new CIMValue(handlerClassName, CIM_DT_STRING));
		handlerInstance.setProperty("CreationClassName", new CIMValue(handlerClassName, CIM_DT_STRING));
		// SystemName is filled with the class name too, like the two creation class names.
		handlerInstance.setProperty("SystemName", new CIMValue(handlerClassName, CIM_DT_STRING));
		handlerInstance.setProperty("Name", new CIMValue(getIndicationHandlerName(), CIM_DT_STRING));
		handlerInstance.setProperty("Destination", new CIMValue(indicationDestination, CIM_DT_STRING));
		// The keys come from the filled instance, so the returned path addresses the instance
		// created below.
		handlerCOP.setKeys(handlerInstance.getKeyValuePairs());

		try {
			cimClient.createInstance(handlerCOP, handlerInstance);
			debugMessage("createHandler()",
					"(" + hardwareLocation + ") " + handlerClassName + " created in CIMOM: " + handlerCOP);
		} catch (CIMException ex) {
			debugMessage("createHandler()",
					"(" + hardwareLocation + ") Failed to created " + handlerClassName + " in CIMOM");
			Trace.exception(this, "createHandler()", ex);
			throw new CIMHardwareException("IWNH1350E", new String[] { ex.getID(), hardwareLocation }, "createHandler().3");
		}

		return handlerCOP;
	}

	/**
	 * <p>
	 * Gets the filter of the given type from the CIMOM
	 * </p>
	 * 
	 * @param filterType
	 *            the name of the filter to look for
	 * @param cimClient
	 *            the client to do this on
	 * @throws CIMHardwareException
	 * @return COP of type filter
	 */
	private CIMObjectPath getFilter(String filterType, CIMClient cimClient) throws CIMHardwareException {
		// Unlike handlers and subscriptions, filters are never created here. If no match is found,
		// IWNH0003E is thrown and registration fails.
		String filterClassName = getIndicationFilterClassName();

		CIMObjectPath filterCOP = new CIMObjectPath(filterClassName, getCIMNamespace());
		Enumeration enumeration = null;
		CIMInstance filterInstance = null;

		try {
			enumeration = cimClient.enumInstances(filterCOP, true, false);
		} catch (CIMException ex) {
			debugMessage("getFilter(String)",
					"(" + hardwareLocation + ") Failed to get filter instance for " + filterClassName);
			Trace.exception(this, "getFilter(String)", ex);
			throw new CIMHardwareException("IWNH1350E", new String[] { ex.getID(), hardwareLocation }, "getFilter(String).1");
		}

		while (enumeration.hasMoreElements()) {
			filterInstance = (CIMInstance) enumeration.nextElement();

			// The comparison uses the string form of the Name value. A missing value reads as
			// "null" and never matches.
			if (filterType.equals("" + filterInstance.getProperty("Name").getValue())) {
				CIMObjectPath fCOP = createCOP(filterInstance);
				debugMessage("getFilter(String)", "(" + hardwareLocation + ") " + filterClassName
						+ " retrieved from CIMOM for type " + filterType + ": " + fCOP);
				return fCOP;
			}
		}
		throw new CIMHardwareException("IWNH0003E", new String[] { filterClassName }, "getFilter(String).2");
	}

	/**
	 * <p>
	 * Will attempt to create a subscription to filter
	 * </p>
	 * 
	 * @param filter
	 *            to subscribe to
	 * @param handler
	 *            to subscribe with
	 * @param cimClient
	 *            the client to subscribe on
	 * @return the subscription object produced
	 * @throws CIMHardwareException
	 */
	private CIMObjectPath createSubscription(CIMObjectPath handler, CIMObjectPath filter, CIMClient cimClient)
			throws CIMHardwareException {
		// Reuses a subscription that already joins this handler and filter, so repeated refreshes
		// don't duplicate event delivery.
		String subscriptionClassName = getIndicationSubscriptionClassName();
		CIMObjectPath subscriptionCOP = new CIMObjectPath(subscriptionClassName, getCIMNamespace());
		CIMInstance subscriptionInstance = null;
		Enumeration enumeration = null;

		try {
			enumeration = cimClient.enumInstances(subscriptionCOP, true, false);
		} catch (CIMException ex) {
			debugMessage("createSubscription()",
					"(" + hardwareLocation + ") Unable to get handler instance for " + subscriptionClassName);
			Trace.exception(this, "createSubscription()", ex);
			throw new CIMHardwareException("IWNH1350E", new String[] { ex.getID(), hardwareLocation },
					"createSubscription().1");
		}

		while (enumeration.hasMoreElements()) {
			subscriptionInstance = (CIMInstance) enumeration.nextElement();

			// The paths are compared by their string form. A match needs the same key order and
			// namespace text as createCOP produces.
			if (("" + handler).equals(("" + subscriptionInstance.getProperty("Handler").getValue()))
					&& ("" + filter).equals(("" + subscriptionInstance.getProperty("Filter").getValue()))) {
				CIMObjectPath sCOP = createCOP(subscriptionInstance);
				debugMessage("createSubscription()", "(" + hardwareLocation + ") " + subscriptionClassName
						+ " retrieved from CIMOM: " + sCOP);
				return sCOP;
			}
		}

		CIMClass subscriptionClass = null;
		try {
			subscriptionClass = cimClient.getClass(subscriptionCOP, false);
		} catch (CIMException ex) {
			debugMessage("createSubscription()", "(" + hardwareLocation
					+ ") Failed to retrieve the " + subscriptionClassName + " class from the CIMOM");
			Trace.exception(this, "createSubscription()", ex);
			throw new CIMHardwareException("IWNH1350E", new String[] { ex.getID(), hardwareLocation },
					"createSubscription().2");
		}
		subscriptionInstance = subscriptionClass.newInstance();

		subscriptionInstance.setProperty("Filter", new CIMValue(filter, CIM_DT_REFERENCE));
		subscriptionInstance.setProperty("Handler", new CIMValue(handler, CIM_DT_REFERENCE));

		// The keys are built from the Filter and Handler references set just above.
		subscriptionCOP.setKeys(subscriptionInstance.getKeyValuePairs());

		try {
			cimClient.createInstance(subscriptionCOP, subscriptionInstance);
			debugMessage("createSubscription()",
					"(" + hardwareLocation + ") Subscription created for " + filter);
		} catch (CIMException ex) {
			debugMessage("createSubscription()", "(" + hardwareLocation
					+ ") Failed to created a " + subscriptionClassName + " instance on the CIMOM");
			Trace.exception(this, "createSubscription()", ex);
			throw new CIMHardwareException("IWNH1350E", new String[] { ex.getID(), hardwareLocation },
					"createSubscription().3");
		}

		return subscriptionCOP;
	}

	/**
	 * Add an indication listener
	 * 
	 * @throws CIMHardwareException
	 */
	private final synchronized void addListener() throws CIMHardwareException {
		// The notification client is made once and kept across passes until removeListener clears
		// it. A refresh does not make a new one. Synchronized with stopThread, so none is made
		// after a stop.
		if (_notificationCimClient == null && threadRunning) {
			CIMHardwareClient hwClient = ((CIMHardwareClient) stateMonitor.getHardwareClient());
			try {
				// It opens on the notification namespace with the same credentials as the hardware
				// client, not the device namespace.
				_notificationCimClient = new CIMClient(hwClient.getNotificationNameSpace(),
						hwClient.getUsername(), hwClient.getPassword());
			} catch (CIMException ex) {
				debugMessage("addListener()",
						"(" + hardwareLocation + ") Failed to create the notification CIMClient");
				Trace.exception(this, "addListener()", ex);
				throw new CIMHardwareException("IWNH1350E", new String[] { ex.getID(),
						hardwareLocation }, "addListener().1");
			}

			try {
				_notificationCimClient.addListener(this);
				debugMessage("addListener()", "(" + hardwareLocation
						+ ") Added IndicationMonitor as an CIM Indication Listener.  Should now start receiving CIM Indication events "
						+ "once registration has been completed.");
			} catch (CIMException ex) {
				debugMessage("addListener()",
						"(" + hardwareLocation + ") Failed to add the Indication Listener to the CIMOM");
				Trace.exception(this, "addListener()", ex);
				// Dropped, so the next pass makes a new client and adds the listener to it
				hwClient.closeCimClient(_notificationCimClient);
				_notificationCimClient = null;
				throw new CIMHardwareException("IWNH1350E", new String[] { ex.getID(),
						hardwareLocation }, "addListener().1");
			}
		}
	}

	/**
	 * Remove the indication listener
	 */

	private final void removeListener() {
		// The field is cleared only when removal succeeds. After a failure the old client is kept,
		// and a later addListener reuses it.
		if (_notificationCimClient != null) {
			try {
				_notificationCimClient.removeListener(this);
				debugMessage("removeListener()", "(" + hardwareLocation
						+ ") Removed IndicationMonitor as an CIM Indication Listener.  Should not receive any CIM Indication events.");
				((CIMHardwareClient) stateMonitor.getHardwareClient()).closeCimClient(_notificationCimClient);
				_notificationCimClient = null;
			} catch (CIMException ex) {
				debugMessage("removeListener()", "(" + hardwareLocation
						+ ") Failed to remove the Indication Listener from the CIMOM");
				Trace.exception(this, "removeListener()", ex);
			} catch (NullPointerException ex) {
				debugMessage("removeListener()", "(" + hardwareLocation
						+ ") Failed to remove the Indication Listener from the CIMOM as the CIMClient was null");
			}
		}
	}

	/**
	 * Creates a CIMObjectPath for a given CIMInstance.
	 * 
	 * @param instance
	 *            The CIM Instance for which you wish to obtain a CIMObjectPath. This argument is assumed
	 *            to be correctly filled in with information that can be used to locate a CIMObjectPath for it.
	 * @return A CIMObjectPath corresponding to the given CIMInstance.
	 */
	private CIMObjectPath createCOP(CIMInstance instance) {
		// The namespace always comes from the device, not from the instance, so every path built
		// here can be compared with the others.
		CIMObjectPath cop = new CIMObjectPath(instance.getClassName());
		cop.setNameSpace(getCIMNamespace());
		cop.setKeys(instance.getKeyValuePairs());
		return cop;
	}

	/**
	 * Called when the indication occurs to notify the stateMonitor that a indication has occured
	 * 
	 * @param event
	 *            the indication that has occured
	 */
	public final void indicationOccured(CIMEvent event) {
		// Runs on the CIM client's callback thread, not on this monitor thread.
		stateMonitor.indicationOccured(event);
	}

	/**
	 * Call debug trace
	 * 
	 * @param method
	 * @param message
	 */
	private void debugMessage(String method, String message) {
		Trace.trace(4096L, this, method, message);
	}
}
