package com.ibm.storage.hw.cim;

import com.ibm.cim.CIMClient;
import com.ibm.cim.CIMException;
import com.ibm.cim.CIMNameSpace;
import com.ibm.storage.hw.ConcurentRefreshCache;
import com.ibm.storage.hw.log.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Description: This class is used to handle and manage the creation of CIMClients
 * used in creating all requested operations done to the CIMOM.  All CIMClients
 * are created, managed, and destroyed in this class. All CIMClients that are
 * managed are expected to be checked out before using them, and must be
 * subsequently checked back in to allow the manager to destroy them or recreate
 * them.  In order to retrieve a CIMClient, the checkOutCIMClient() method should
 * be used; to check in a CIMClient, the checkInCIMClient() method should be used.
 * No methods should be performed on a CIMClient after it has been checked in,
 * otherwise unexpected results may occur.
 * </p>
 */
final class CIMClientManager extends Thread {

    /**
     * The number of seconds a client queue thread waits before retrying to
     * create a CIMClient after a failed attempt.
     */
    private static final int WAIT_TIME_INITIALIZATION = 2;

    /**
     * The number of queue threads that create CIMClients.  Clients are handed
     * to the queues one at a time, moving round-robin across the queues.
     */
    private static final int MAX_ACCEPT_CONNECTION_QUEUE = 4;

    /**
     * The maximum number of CIM clients that can be created per physical location.
     */
    protected static final int MAX_TOTAL_CIM_CLIENTS = 256;

    /**
     * The total number of client connections to the CIM-O-matic service.
     * This is set to the MAX_TOTAL_CIM_CLIENTS by default but can be lowered
     * at creation time.
     */
    private int MAX_CIM_CLIENTS = MAX_TOTAL_CIM_CLIENTS;

    /**
     * Used for creating and initializing the CIMClients used in this class
     */
    private CIMClientInitializer clientInitializer = null;

    /**
     * The CIMNameSpace to use for every CIMClient created.
     */
    private CIMNameSpace cimClientNameSpace = null;

    /**
     * The list of reusable CIMClients that are not checked out and ready to be
     * used for CIM-O-matic operations.  These CIMClients should not be checked
     * out by the user of this class; internal use only.
     */
    private CIMClient cimClientsNotInUse[] = null;

    /**
     * The list of of CIMClients that have been checked out, not to be reused
     * until they have been checked back in.
     */
    private CIMClient cimClientsInUse[] = null;

    /**
     * A private flag used to determine if the creation of the CIMClients has
     * already been requested for the whole pool.
     */
    private boolean hasCimClientsBeenCreated = false;

    /**
     * The index value for the client pool retrievals to use the used clients as
     * they are received.
     */
    private int clientRetrievalIndex = 0;

    /**
     * Used for determining if the CIMClient creation should continue if the
     * starting point has been reached.
     */
    private boolean createClients = false;

    /**
     * The flag the shows if this thread is running and operating on the CIMClient
     * creation.  This flag is also used for the main loop in this class.
     */
    private boolean threadRunning = false;

    /**
     * The main hardware client for this class.  The hardware client location will
     * be used as an identification method for this class instead of the hardware
     * object value itself.
     */
    private CIMHardwareClient hardwareClient = null;

    /**
     * The user name used to log into the CIM O Matic.
     */
    private String cimomUsername = null;

    /**
     * The password needed to log into the CIM O Matic.
     */
    private String cimomPassword = null;

    /**
     * Cache used for sleeping this thread until CIMClients are needed to be
     * created.  Alows one point for this thread to wait and just one point of
     * notification for when it should create CIMClients.
     */
    private ConcurentRefreshCache cimClientCreationCache = null;

    /**
     * Constructor.  Sets up the pool and starts the initializer thread; the
     * CIMClients themselves are created later, once startCIMClientCreation()
     * has been called.
     *
     * @param hardwareClient the main hardware client.
     * @param maxCimClients the maximum number of CIMClients to create; values above
     * MAX_TOTAL_CIM_CLIENTS are capped to it.
     * @param cimClientNameSpace The CIMNameSpace created from the CIM-O-matic associated
     * with the server we want to connect to.
     * @param cimomUsername The user name used to log into the CIM O Matic.
     * @param cimomPassword The password needed to log into the CIM O Matic.
     */
    public CIMClientManager(CIMHardwareClient hardwareClient, int maxCimClients,
                            CIMNameSpace cimClientNameSpace,
                            String cimomUsername, String cimomPassword) {

        this.hardwareClient = hardwareClient;

        // Never allow more clients than the overall maximum
        MAX_CIM_CLIENTS = (maxCimClients < MAX_TOTAL_CIM_CLIENTS) ? maxCimClients : MAX_TOTAL_CIM_CLIENTS;
        this.cimClientNameSpace = cimClientNameSpace;
        this.cimomUsername = cimomUsername;
        this.cimomPassword = cimomPassword;
        // Notification is switched on before any thread starts, so a startCIMClientCreation() call
        // arriving early still reaches the waiting run() loop.
        cimClientCreationCache = new ConcurentRefreshCache();
        cimClientCreationCache.turnCacheNotifyOn();

        // Both arrays share one index space: a slot holds its client in at most one of them, moved
        // across by checkOut and cleared by checkIn.
        cimClientsNotInUse = new CIMClient[MAX_CIM_CLIENTS];
        cimClientsInUse = new CIMClient[MAX_CIM_CLIENTS];

        for (int i = 0; i < MAX_CIM_CLIENTS; i++) {
            cimClientsNotInUse[i] = null;
            cimClientsInUse[i] = null;
        }

        // This constructor only logs intent; no CIMClient exists until run() has been started and
        // startCIMClientCreation() has set createClients.
        Trace.trace(8192L, this, "CIMClientManager()",
                "(" + hardwareClient.getHardwareLocation() + ") CIMClientManager will create " + MAX_CIM_CLIENTS + " CIM clients when connection is established.");

        // The initializer and its four queue threads start here, before this manager's own thread
        // is started, so they must tolerate createClients being false and simply wait.
        clientInitializer = new CIMClientInitializer(this, MAX_ACCEPT_CONNECTION_QUEUE);
        clientInitializer.start();
    }

    /**
     * Updates the connection information information for the refreshing of the
     * CIMClient pool when it's created.
     *
     * @param cimClientNameSpace The CIMNameSpace created from the CIM-O-matic associated
     * with the server we want to connect to.
     * @param cimomUsername The user name used to log into the CIM O Matic.
     * @param cimomPassword The password needed to log into the CIM O Matic.
     */
    public synchronized void updateConnectionInformation(CIMNameSpace cimClientNameSpace, String cimomUsername, String cimomPassword) {
        // Only clients created after this call use the new values; clients already in the pool
        // keep their old connection.
        this.cimClientNameSpace = cimClientNameSpace;
        this.cimomUsername = cimomUsername;
        this.cimomPassword = cimomPassword;
    }

    /**
     * Cleans up the caches and notifications used for this class and its
     * dependent non-daemon threads.  All CIMClients are destroyed and all
     * immediate communications are stopped.
     */
    public synchronized void stopThread() {
        // The flag is cleared first so that setNewCimClient rejects clients that queue threads
        // finish while the pool is being torn down; the notify wakes run() from its wait to see it.
        threadRunning = false;
        cimClientCreationCache.callNotify();
        clientInitializer.stopThread();
        // destroyCIMClients returns at once when createClients is false, so stopping a manager
        // that never started creation closes nothing.
        destroyCIMClients();
    }

    /**
     * Creates an intial number of CIMClients to be used as a pool.
     */
    public void run() {
        // createClients is left as it is: the heartbeat connection may already have asked for the
        // pool (startCIMClientCreation) before this thread runs.
        threadRunning = true;
        hasCimClientsBeenCreated = false;

        while (threadRunning) {
            // Blocks until startCIMClientCreation() or another notification; each wake-up makes at
            // most one full pool request.
            cimClientCreationCache.callWait();

            // hasCimClientsBeenCreated stops a second notification from queueing every slot again
            // while the first batch is still being built.
            if (!hasCimClientsBeenCreated && createClients && hardwareClient.isRunning() && threadRunning) {

                Trace.trace(8192L, this, "run()",
                        "(" + hardwareClient.getHardwareLocation() + ") Initializing CIMClients for CIMClientManager...");

                // This only queues slot numbers; the actual connections are made asynchronously by
                // the queue threads, so the pool fills over time.
                for (int i = 0; i < MAX_CIM_CLIENTS; i++) {
                    clientInitializer.createCimClient(i);
                }

                // Set only after all slots are queued, so a checkOut in between simply sees empty
                // slots and returns null.
                synchronized (this) {
                    hasCimClientsBeenCreated = true;
                }

                Trace.trace(8192L, this, "run()",
                        "(" + hardwareClient.getHardwareLocation() + ") CIMClients for CIMClientManager are now being created...");
            } else {

                Trace.trace(8192L, this, "run()",
                        "(" + hardwareClient.getHardwareLocation() + ") CIMClientManager is unable to create the CIMClients for "
                        + "one of the following reasons:  " + "hasCimClientsBeenCreated=" + hasCimClientsBeenCreated
                        + ", createClients=" + createClients + ", hardwareClient.isRunning()=" + hardwareClient.isRunning()
                        + ", threadRunning=" + threadRunning);
            }

            // Checked after the work so a stopThread() that woke this thread ends the loop without
            // another wait.
            if (!threadRunning) {
                break;
            }
        }
    }

    /**
     * Starts the creation of CIMClients if there aren't any already created.<br>
     * <br>
     * <u>CIMClients should not be created if the following circumstances exist:</u>
     * <br> <ul>
     * <li>The hardwareClient is not started/running</li>
     * <li><i>Note: The exceptions thrown when creating a CIMClient will be
     * thrown non-deterministically after this method is called depending on
     * the state of the CIMClients.</i></li>
     * </ul>
     */
    public synchronized void startCIMClientCreation() {
        Trace.entry(this, "startCIMClientCreation()",
                "(" + hardwareClient.getHardwareLocation() + ") CIMClientManager has been called to create CIMClients if there aren't any already created");

        // Without a running hardware client no flag is set, so a later call is needed once it
        // runs.
        if (!hardwareClient.isRunning()) {
            Trace.exit(this, "startCIMClientCreation()",
                    "(" + hardwareClient.getHardwareLocation() + ") CIMClientManager is unable to start up CIMClients because the CIMHardwareClient wasn't running");
            return;
        }

        // Set before the notify so the woken run() loop sees it; the queue threads also read this
        // flag to decide whether to keep retrying.
        createClients = true;
        cimClientCreationCache.callNotify();

        Trace.exit(this, "startCIMClientCreation()",
                "(" + hardwareClient.getHardwareLocation() + ") CIMClientManager is now going to start up the creation of CIMClients if they haven't been created already");
    }

    /**
     * Used to check whether CIMClient creation has been requested.
     * 
     * @return True, if createClients has been set to true; false, if set to false.
     */
    public synchronized boolean hasCreatedClients() {
        return createClients;
    }

    /**
     * Destroys the CIMClients that are used for this class.
     */
    public void destroyCIMClients() {
        // If we don't have anything that's been created then there's no point to destroying anything
        if (!createClients) {
            return;
        }

        Trace.trace(8192L, this, "destroyCIMClients()",
                "(" + hardwareClient.getHardwareLocation() + ") Initial destroy setup before destroying CIMClients");

        synchronized (this) {
            Trace.trace(8192L, this, "destroyCIMClients()",
                    "(" + hardwareClient.getHardwareLocation() + ") Initial destroy setup complete, will now destroy all CIMClients");

            // Clearing createClients first makes queue threads stop retrying and makes
            // setNewCimClient refuse any client finished after this point.
            createClients = false;
            hasCimClientsBeenCreated = false;

            // Pending slot numbers are dropped so that no client is recreated for a pool that is
            // being emptied.
            if (clientInitializer != null) {
                clientInitializer.clearInputQueue();
            }

            for (int i = 0; i < MAX_CIM_CLIENTS; i++) {
                // A slot holds at most one client, so else-if covers both arrays; clients already
                // checked out are closed too, which ends their callers' use of them.
                if (cimClientsNotInUse[i] != null) {
                    boolean closedSuccessfully = hardwareClient.closeCimClient(cimClientsNotInUse[i]);

                    cimClientsNotInUse[i] = null;

                    Trace.trace(8192L, this, "destroyCIMClients()",
                            "(" + hardwareClient.getHardwareLocation() + ") CIMClient"
                            + " in manager at " + i + " has been destroyed (not in use); closedSuccessfully=" + closedSuccessfully);
                } else if (cimClientsInUse[i] != null) {
                    boolean closedSuccessfully = hardwareClient.closeCimClient(cimClientsInUse[i]);

                    cimClientsInUse[i] = null;

                    Trace.trace(8192L, this, "destroyCIMClients()",
                            "(" + hardwareClient.getHardwareLocation() + ") CIMClient"
                            + " in manager at " + i + " has been destroyed (in use); closedSuccessfully=" + closedSuccessfully);
                }
            }
        }

        Trace.trace(8192L, this, "destroyCIMClients()",
                "(" + hardwareClient.getHardwareLocation() + ") CIMClient destruction has been completed");
    }

    /**
     * Places a new CIMClient into the pool of available clients at the given
     * location, closing any client already held there.
     *
     * @param location the zero based location to place a CIMClient in the list
     * @param theClient the CIMClient to be placed into the list.
     * @return True, if client was set successfully; false, if the client wasn't set (if the client was null,
     * the location was out of range, or the manager isn't creating clients).
     */
    private synchronized boolean setNewCimClient(int location, CIMClient theClient) {
        // The createClients test discards clients finished after a destroy, and the threadRunning
        // test discards those finished after a stop, so neither repopulates the pool.
        if ((location >= 0) && (location < MAX_CIM_CLIENTS)
                && threadRunning && createClients && (theClient != null)) {
            // Probably wouldn't happen but can't hurt
            if (cimClientsNotInUse[location] != null) {
                boolean closedSuccessfully = hardwareClient.closeCimClient(cimClientsNotInUse[location]);

                Trace.trace(8192L, this, "setNewCimClient(int,CIMClient)",
                        "(" + hardwareClient.getHardwareLocation() + ") CIMClient"
                        + " at pool index " + location + " was not null when new CIMClient was created for this location; " + "closedSuccessfully=" + closedSuccessfully);
            }

            Trace.trace(8192L, this, "setNewCimClient(int,CIMClient)",
                    "(" + hardwareClient.getHardwareLocation() + ") CIMClient has been set"
                    + " for the pool index " + location);
            cimClientsNotInUse[location] = theClient;
            return true;
        }

        Trace.trace(2048L, this, "setNewCimClient(int,CIMClient)",
                "(" + hardwareClient.getHardwareLocation() + ") CIMClient not set to "
                + location + ", threadRunning=" + threadRunning + ", createClients=" + createClients + ", theClient=" + theClient);
        return false;
    }

    /**
     * Returns one of the many CIMClients in the list being pooled--if this method is called
     * again before this particular CIMClient is checked back in, another one will be
     * checked out and given to the caller.  If no CIMClients are available null will be returned.
     * <br><br>
     * <i>Note: If no CIMClients are currently available the caller should wait
     * until they are checked back in. No extra clients will be created
     * or destroyed based on the number of clients are checked out at a given time.</i>
     *
     * @return CIMClient A valid active CIMClient to be used for CIM operations, or null.
     */
    public synchronized CIMClient checkOutCIMClient() {
        int index = -1;
        CIMClient returnClient = null;

        // Try every pool slot available; if none are available, give up
        for (int i = 0; i < MAX_CIM_CLIENTS; i++) {
            index = clientRetrievalIndex;

            // Move to the next index; when the max amount is reached, move to the beginning
            clientRetrievalIndex++;

            if (clientRetrievalIndex >= MAX_CIM_CLIENTS) {
                clientRetrievalIndex = 0;
            }

            // Empty slots are skipped: their client is still being created, checked out, or
            // destroyed.
            if (cimClientsNotInUse[index] != null) {
                cimClientsInUse[index] = cimClientsNotInUse[index];
                cimClientsNotInUse[index] = null;

                returnClient = cimClientsInUse[index];

                Trace.trace(8192L, this, "checkOutCIMClient()",
                        "(" + hardwareClient.getHardwareLocation() + ") CIMClient at " + index + " in manager has been checked OUT");

                // The retrieval index has already moved past this slot, so the next call starts at
                // the following one.
                return returnClient;
            }
        }

        // A null return means every slot was empty during this scan; no client is created on
        // demand.
        return null;
    }

    /**
     * Checks a CIMClient back in--once it's returned the client is closed and no longer
     * safe to use; doing so will cause undesired results.
     *
     * @param theClient the CIMClient to be checked in
     * @return True, if the CIMClient was found and successfully checked back in (and wasn't null); false, if the CIMClient was null or wasn't found.
     */
    public synchronized boolean checkInCIMClient(CIMClient theClient) {
        if (theClient == null) {

            Trace.trace(2048L, this, "checkInCIMClient(CIMClient)",
                    "(" + hardwareClient.getHardwareLocation() + ") CIMClient was null that was being checked in");
            return false;
        }

        for (int i = 0; i < MAX_CIM_CLIENTS; i++) {
            // Clients are matched by identity, not equals(), so only the exact instance handed out
            // frees its slot.
            if (cimClientsInUse[i] == theClient) {
                cimClientsNotInUse[i] = null;
                cimClientsInUse[i] = null;

                // Queue a fresh CIMClient for this pool slot
                clientInitializer.createCimClient(i);

                // A checked-in client is always closed, never reused, so callers must drop their
                // reference.
                boolean closedSuccessfully = hardwareClient.closeCimClient(theClient);

                Trace.trace(8192L, this, "checkInCIMClient(CIMClient)",
                        "(" + hardwareClient.getHardwareLocation() + ") CIMClient at " + i + " in manager has been checked IN, creating new CIMClient for this location; " + "closedSuccessfully=" + closedSuccessfully);
                return true;
            }
        }

        // The client isn't tracked by the pool (e.g. the pool was already
        // destroyed); close it anyway.
        boolean closedSuccessfully = hardwareClient.closeCimClient(theClient);

        Trace.trace(8192L, this, "checkInCIMClient(CIMClient)",
                "(" + hardwareClient.getHardwareLocation() + ") CIMClient was not found in the manager as it may have already been stopped; " + "closedSuccessfully=" + closedSuccessfully);
        // Returns false although the client was closed, since no pool slot was freed.
        return false;
    }

    /**
     * Creates the CIMClients in a series of threads that have their own sublist,
     * instead of one large sleep period.  Clients are created a few at a time.
     */
    private static class CIMClientInitializer extends Thread {

        /**
         * The number of queue threads used in creating the CIMClients, much
         * like a Thread pool would be.
         */
        private int numberAcceptionQueueSpots = -1;

        /**
         * The queue threads that the pool locations are delegated to.
         */
        private CIMOMConnectionQueuePlaceHolder[] cimClientCreators = null;

        /**
         * The pool locations waiting to be handed to a client queue.  Every
         * entry is removed as it is handed off.
         */
        private List poolLocations = null;

        /**
         * The cache that will control the initializer thread and wait the thread
         * until properly notified.
         */
        private ConcurentRefreshCache poolLocationRefreshCache = null;

        /**
         * The flag the shows if this thread is running and operating on the CIMClient
         * initialization.  This flag is also used for the main loop in this class.
         */
        private boolean initThreadRunning = false;

        /**
         * The index of the queue that the next pool location is handed to.
         */
        private int connectionQueueIndex = -1;

        /**
         * A final reference to the CIMClientManager that started this thread up
         */
        private final CIMClientManager clientManager;

        /**
         * Creates the initializer object which will be used to start the CIMClient
         * client creation for the CIMClientManager; this initializer will spawn
         * a number of persistent queue threads that the client creations are
         * delivered to
         *
         * @param clientManager the client manager that holds the pool
         * @param numberAcceptionQueueSpots the number of queue positions to maintain while creating CIMClients
         */
        protected CIMClientInitializer(CIMClientManager clientManager, int numberAcceptionQueueSpots) {
            this.clientManager = clientManager;
            this.initThreadRunning = false;
            connectionQueueIndex = -1;

            this.numberAcceptionQueueSpots = numberAcceptionQueueSpots;
            // The list is synchronized because createCimClient adds from other threads while run()
            // removes.
            this.poolLocations = Collections.synchronizedList(new ArrayList());
            this.poolLocationRefreshCache = new ConcurentRefreshCache();
            this.poolLocationRefreshCache.turnCacheNotifyOn();
            // A non-positive count gives no queues; run() would then fail on index 0 when it first
            // hands out a slot.
            this.cimClientCreators = new CIMOMConnectionQueuePlaceHolder[this.numberAcceptionQueueSpots];

            for (int i = 0; i < numberAcceptionQueueSpots; i++) {
                this.cimClientCreators[i] = new CIMOMConnectionQueuePlaceHolder(this, i);
                this.cimClientCreators[i].start();
            }
        }

        /**
         * Works through all pool connections that are to be created.
         */
        public void run() {
            initThreadRunning = true;

            connectionQueueIndex = 0;

            while (initThreadRunning) {
                // When creation has been cancelled, queued slots are discarded instead of being
                // handed out.
                if (!this.clientManager.createClients) {
                    poolLocations.clear();
                }

                while (poolLocations.size() > 0 && initThreadRunning && this.clientManager.createClients) {
                    int location = -1;

                    try {
                        // The size check and this remove are not atomic; clearInputQueue can empty
                        // the list in between, and the exception path just retries the loop test.
                        location = ((Integer) poolLocations.remove(0)).intValue();
                    } catch (IndexOutOfBoundsException ibe) {
                        Trace.trace(8192L, this, "run()",
                                "(" + this.clientManager.hardwareClient.getHardwareLocation() + ") Unable to get the pool location from the pool location list"
                                + " as there wasn't any in the list: " + ibe.getMessage());
                        continue;
                    }

                    // Hand the work off to the current queue
                    cimClientCreators[connectionQueueIndex].createCIMClient(location);

                    // Shift to the next queue
                    connectionQueueIndex++;

                    // If the number of queues was reached, start over
                    if (connectionQueueIndex >= numberAcceptionQueueSpots) {
                        connectionQueueIndex = 0;
                    }
                }

                // Pause until more pool locations are added or the thread is stopped
                if (initThreadRunning) {
                    // Waits for createCimClient or stopThread to notify.
                    poolLocationRefreshCache.callWait();
                }
            }
        }

        /**
         * Creates a new CIMClient to be placed into a pool.
         *
         * @param poolLocation The zero based location of where to place the new CIMClient in the pool
         */
        public synchronized void createCimClient(int poolLocation) {
            // Duplicate slot numbers are not filtered; a second client created for the same slot
            // closes the first in setNewCimClient.
            poolLocations.add(new Integer(poolLocation));
            poolLocationRefreshCache.callNotify();
        }

        /**
         * Shuts down all threads associated with this class and stop the client thread associated,
         * working on the CIMClient pool
         */
        public void stopThread() {
            initThreadRunning = false;

            // The notify wakes run() out of its wait so it can see the cleared flag and exit.
            poolLocationRefreshCache.callNotify();

            for (int i = 0; i < numberAcceptionQueueSpots; i++) {
                if (cimClientCreators[i] != null) {
                    cimClientCreators[i].stopThread();
                }
            }
        }

        /**
         * Clears the input queues for the CIMClient input locations of the clients to be created.
         */
        public synchronized void clearInputQueue() {
            // Clears slots not yet dealt out as well as those already sitting in each queue.
            poolLocations.clear();

            for (int i = 0; i < numberAcceptionQueueSpots; i++) {
                if (cimClientCreators[i] != null) {
                    cimClientCreators[i].clearInputQueue();
                }
            }
        }

        /**
         * A queue thread that creates a new CIMClient for every pool location
         * handed to it and places the client into the CIMClientManager's pool.
         */
        private static class CIMOMConnectionQueuePlaceHolder extends Thread {

            /**
             * The pool locations that will have a new client connection created
             * and placed into them.
             */
            private List clientPoolLocations = null;

            /**
             * Cache used for sleeping this thread until more locations are added to be created
             */
            private ConcurentRefreshCache clientCreatorRefreshCache = null;

            /**
             * The flag the shows if this thread is running and operating on client connections.  This
             * flag is also used for the main loop in this class.
             */
            private boolean queueThreadRunning = false;

            /**
             * The index to be used for displaying which queue this thread actually is.
             */
            private int queueIndex = -1;

            /**
             * A final reference to the initializer object that create this queue entity.
             */
            private final CIMClientInitializer clientInitializer;

            /**
             * Creates a connection queue entity for creating CIMClients.
             *
             * @param clientInitializer the initializer that creates the queueing objects
             * @param queueIndex the index for this queueing object
             */
            protected CIMOMConnectionQueuePlaceHolder(CIMClientInitializer clientInitializer, int queueIndex) {
                this.clientInitializer = clientInitializer;
                this.queueThreadRunning = false;
                this.queueIndex = queueIndex;

                clientPoolLocations = Collections.synchronizedList(new ArrayList());
                clientCreatorRefreshCache = new ConcurentRefreshCache();
                clientCreatorRefreshCache.turnCacheNotifyOn();
            }

            /**
             * Creates the new CIMClients when they are listed to be created, and then places
             * each newly constructed client into the CIMClientManager's pool.
             */
            public void run() {
                queueThreadRunning = true;

                while (queueThreadRunning) {
                    while (clientPoolLocations.size() > 0 && queueThreadRunning && this.clientInitializer.clientManager.createClients) {
                        // The client is created before a slot is taken, so a failure keeps the
                        // slot queued for the retry.
                        CIMClient newCimClient = getNewCimClient();

                        if (newCimClient == null) {
                            Trace.trace(8192L, this, "run()",
                                    "(" + this.clientInitializer.clientManager.hardwareClient.getHardwareLocation() + ") New CIMClient was null at queue index " + queueIndex + ", will try again");

                            // A null client means creation was stopped; leftover slots are then
                            // dropped so this loop does not spin on them.
                            if (!this.clientInitializer.clientManager.createClients) {
                                clientPoolLocations.clear();
                            }
                            continue;
                        }

                        int poolLocation = -1;

                        try {
                            // If the list was cleared while connecting, the finished client has no
                            // slot and is closed rather than leaked.
                            poolLocation = ((Integer) clientPoolLocations.remove(0)).intValue();
                        } catch (IndexOutOfBoundsException ibe) {
                            Trace.trace(8192L, this, "run()",
                                    "(" + this.clientInitializer.clientManager.hardwareClient.getHardwareLocation() + ") Unable to get the pool location from the pool location list"
                                    + " as there wasn't any in the list: " + ibe.getMessage());
                            this.clientInitializer.clientManager.hardwareClient.closeCimClient(newCimClient);
                            newCimClient = null;
                            continue;
                        }

                        // Attempt to set the cim client at that pool location into the pool; a refused
                        // client is closed rather than leaked.
                        if (!this.clientInitializer.clientManager.setNewCimClient(poolLocation, newCimClient)) {
                            Trace.trace(2048L, this, "run()",
                                    "(" + this.clientInitializer.clientManager.hardwareClient.getHardwareLocation() + ") Unable to set CIMClient"
                                    + " at location " + poolLocation + " at queue index " + queueIndex);
                            this.clientInitializer.clientManager.hardwareClient.closeCimClient(newCimClient);
                        }

                        // Yields between clients so the other queue threads and callers get CPU
                        // time.
                        yield();
                    }

                    // Pause this thread until a valid notification is given that this thread should try and create more connections
                    if (queueThreadRunning) {
                        clientCreatorRefreshCache.callWait();
                    }
                }
            }

            /**
             * Creates a new CIMClient, retrying every WAIT_TIME_INITIALIZATION seconds
             * after a failure.  Retries continue until a client is created, this queue
             * is stopped, or the manager stops creating clients, in which case null is
             * returned.
             * 
             * @return CIMClient A newly created CIMClient instance, or null if creation was stopped.
             */
            private CIMClient getNewCimClient() {
                // Both flags are checked on every attempt so a stop or destroy ends the retry loop
                // within one sleep period.
                while (this.queueThreadRunning && this.clientInitializer.clientManager.createClients) {
                    CIMClient newClient = null;
                    CIMNameSpace nameSpace = null;
                    String username = null;
                    String password = null;

                    // Read together under the lock updateConnectionInformation holds, so a client is
                    // never built from a mix of old and new settings.
                    synchronized (this.clientInitializer.clientManager) {
                        nameSpace = this.clientInitializer.clientManager.cimClientNameSpace;
                        username = this.clientInitializer.clientManager.cimomUsername;
                        password = this.clientInitializer.clientManager.cimomPassword;
                    }

                    try {
                        newClient = new CIMClient(nameSpace, username, password);
                    } catch (CIMException ce) {
                        Trace.trace(2048L, this, "getNewCimClient()",
                                "(" + this.clientInitializer.clientManager.hardwareClient.getHardwareLocation() + ") Queue index " + queueIndex
                                + " was unable to create a CIMClient because of an exception, " + "will try again: " + ce.getID());
                        Trace.exception(this, "getNewCimClient()", ce);
                        newClient = null;
                    } catch (Throwable t) {
                        Trace.trace(2048L, this, "getNewCimClient()",
                                "(" + this.clientInitializer.clientManager.hardwareClient.getHardwareLocation() + ") Queue index " + queueIndex
                                + " was unable to create a CIMClient because of an exception, " + "will try again: " + t.getMessage());
                        Trace.exception(this, "getNewCimClient()", t);
                        newClient = null;
                    }

                    if (newClient != null) {
                        return newClient;
                    }

                    Trace.trace(2048L, this, "run()",
                            "(" + this.clientInitializer.clientManager.hardwareClient.getHardwareLocation() + ") Null CIMClient returned when creating at queue index "
                            + queueIndex + ", will try again");

                    try {
                        // WAIT_TIME_INITIALIZATION is in seconds, so 2 gives a 2000 ms pause
                        // between attempts.
                        Thread.sleep(WAIT_TIME_INITIALIZATION * 1000L);
                    } catch (InterruptedException ie) {
                    }
                }

                return null;
            }
            
            /**
             * Adds a new pool location for a new CIMClient to be created and placed into.
             *
             * @param poolLocation the pool location that will have the new CIMClient placed into it
             */
            public synchronized void createCIMClient(int poolLocation) {
                clientPoolLocations.add(new Integer(poolLocation));
                clientCreatorRefreshCache.callNotify();
            }

            /**
             * Cleans up the threads and cache information used on this object.
             */
            public void stopThread() {
                queueThreadRunning = false;
                // Wakes the thread from callWait so it can see the cleared flag and exit.
                clientCreatorRefreshCache.callNotify();
            }

            /**
             * Clears out all current pool locations to be worked on.
             */
            public void clearInputQueue() {
                clientPoolLocations.clear();
            }
        }
    }
}
