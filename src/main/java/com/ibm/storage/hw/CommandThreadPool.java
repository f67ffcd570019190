package com.ibm.storage.hw;

import com.ibm.storage.hw.log.Trace;
import com.ibm.storage.hw.results.HWCmdResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * This class provides a threading interface for the execution of commands.
 * Having multiple threads allows for multiple commands to be executed
 * concurrently. Each command issued is handed to a free worker thread, which
 * is searched for in round-robin order; the worker index is returned as the
 * request identifier.
 * <p>
 * The initial number of worker threads is created in the background when the
 * pool is constructed. If all worker threads are busy, the pool is grown by the
 * size increment (up to the max pool size) and the new request is placed in the
 * queue under a request identifier starting at the max pool size, and is
 * handed to a worker thread once one becomes available.
 * </p>
 */
public final class CommandThreadPool {

  // pool size default constants
  public final static int DEFAULT_WORKER_POOL_INITIAL_SIZE = 128;
  /**
   * Used only when the constructor is given a size increment of zero or less.
   */
  public final static int DEFAULT_WORKER_POOL_SIZE_INCREASE = 64;
  public final static int DEFAULT_WORKER_POOL_MAX_SIZE = 256;

  // high-level command identifier
  private String identifier = null;

  // key information to initialize the command thread pool
  private List workerThreads = null;
  /**
   * Each of these three stays at its default unless the constructor receives a value above zero.
   */
  private int WORKER_POOL_INITIAL_SIZE = DEFAULT_WORKER_POOL_INITIAL_SIZE;
  private int WORKER_POOL_SIZE_INCREASE = DEFAULT_WORKER_POOL_SIZE_INCREASE;
  private int WORKER_POOL_MAX_SIZE = DEFAULT_WORKER_POOL_MAX_SIZE;
  private Object invocationTarget = null;
  private String command = null;
  private Class returnType = null;
  private Class paramTypes[] = null;
  private Method theMethod = null;
  private WorkerThreadCreator threadCreator = null;
  /**
   * Round-robin cursor; it may run one past the end of the list, and getFreeWorker wraps it back
   * to zero.
   */
  private int nextAvailableWorker = 0;
  private List workerThreadQueue = null;
  private Map workerThreadCompletion = null;
  /**
   * Next queued request identifier. It starts at the max pool size so that queued identifiers
   * never collide with worker indexes.
   */
  private int workerRequestIdentifierPosition = -1;
  private WorkerThreadQueueListener workerRequestListener = null;
  private ConcurentRefreshCache workerThreadReadyCache = null;
  private ConcurentRefreshCache workerRemovedFromQueueCache = null;
  /**
   * Cleared by stopThreads so that getQueuedWorkResult stops waiting.
   */
  private boolean isThreadPoolRunning = true;

  /**
   * Inner class thread for watching the workerQueue.
   */
  static class WorkerThreadQueueListener extends Thread {

    private boolean workerThreadQueueListenerRunning = false;
    private CommandThreadPool threadPool = null;
    private final CommandThreadPool owner;

    protected WorkerThreadQueueListener(CommandThreadPool owner,
        CommandThreadPool threadPool) {
      this.owner = owner;
      this.workerThreadQueueListenerRunning = true;
      this.threadPool = threadPool;
    }

    public void run() {
      workerThreadQueueListenerRunning = true;
      while (workerThreadQueueListenerRunning) {
        // if there is a request waiting to be worked on
        // then get the next available thread or else wait
        // for a worker to become available
        if (owner.workerThreadQueue.size() > 0) {
          // Locks the pool so this hand-off cannot interleave with issueCommand or getFreeWorker,
          // which are synchronized on the same object.
          synchronized (threadPool) {
             int workerIndex = owner.getFreeWorker(false);
             if (workerIndex >= 0) {
                WorkerRequestInformation request =
                 (WorkerRequestInformation) owner.workerThreadQueue.remove(0);
                CommandWorkerThread worker = (CommandWorkerThread)
                  owner.workerThreads.get(workerIndex);
                // If false was returned, then a worker thread became
                // busy before we could give it the work to perform.
                // Put the work back at the front of the workerThreadQueue.
                if (worker.completeWork(request.commandParameters) == false) {
                  // Reinserting at index 0 keeps the request ahead of later ones, so FIFO order is
                  // kept.
                  owner.workerThreadQueue.add(0, request);
                } else {
                  // Else add the work to the workerThreadCompletion
                  // map so the results can be retrieved when needed
                  // and notify any threads waiting that a worker thread
                  // was removed from the queue.
                  request.workerIndex = workerIndex;
                  // Must be recorded before the notify below, or a waiting getQueuedWorkResult
                  // would wake and find nothing.
                  owner.workerThreadCompletion.put(new Integer
                      (request.workerRequestIdentifier), request);
                  owner.workerRemovedFromQueueCache.callNotifyAll();
                }
              }
          }
        }
        // The listener is woken by getWorkResult after each result is collected, because
        // collecting a result frees a worker, and by the creator thread after it adds workers.
        if (workerThreadQueueListenerRunning) {
          // wait for a notification that a worker has returned a result
          owner.workerThreadReadyCache.callWait();
        }
      }
    }

    public void stopThread() {
      workerThreadQueueListenerRunning = false;
      // wakeup every call that might be waiting on a queued request
      owner.workerRemovedFromQueueCache.callNotifyAll();
      // and this thread, if it waits for a worker to become ready
      owner.workerThreadReadyCache.callNotify();
    }

  }

  /**
   * Inner class for setting up new worker threads.
   */
  static class WorkerThreadCreator extends Thread {

    private boolean workerThreadCreatorRunning = false;
    private int totalWorkerThreads = -1;
    private ConcurentRefreshCache workerThreadCreatorCache = null;
    private final CommandThreadPool owner;

    protected WorkerThreadCreator(CommandThreadPool owner) {
      this.owner = owner;
      workerThreadCreatorRunning = true;
      totalWorkerThreads = -1;
      workerThreadCreatorCache = new ConcurentRefreshCache();
      workerThreadCreatorCache.turnCacheNotifyOn();
    }

    public void run() {
      workerThreadCreatorRunning = true;
      totalWorkerThreads = owner.WORKER_POOL_INITIAL_SIZE;
      while (workerThreadCreatorRunning) {
        // A null from createNewWorker is still added, so the list size counts failed creations;
        // countValidWorkers excludes them.
        while (owner.workerThreads.size() < totalWorkerThreads) {
          // add workers up to the current total size
          owner.workerThreads.add(owner.createNewWorker());
        }
        // wake the queue listener, so that a queued request goes to a new worker at once
        owner.workerThreadReadyCache.callNotify();
        Trace.trace(4096L, this, "run()", "(" + owner.identifier + ") [" +
                  owner.command + "] Worker size=" + owner.workerThreads.size() +
                  "; valid worders=" + owner.countValidWorkers());
        if (workerThreadCreatorRunning) {
          // wait to be notified when we need to increase the pool size 
          workerThreadCreatorCache.callWait();
		}
	  }
    }

    /**
     * Grows the target only once the pool has reached its current target, and never beyond the
     * maximum. For example, with a target of 128, an increment of 64 and a max of 256, the target
     * becomes 192, then 256, then stays at 256.
     */
    public synchronized void increaseWorkers(int numberOfWorkersToAdd) {
	  if (owner.workerThreads.size() >= totalWorkerThreads) {
		if (totalWorkerThreads + numberOfWorkersToAdd <= owner.WORKER_POOL_MAX_SIZE) {
          // increase thread pool size if
          // we don't exceed max thread pool size
	  	  totalWorkerThreads += numberOfWorkersToAdd;
	    }
      }
      // notify the creator thread to dynamically increase the pool
	  workerThreadCreatorCache.callNotify();
    }

    public void stopThread() {
       workerThreadCreatorRunning = false;
       // notify in case this is waiting to increase the worker pool
	   workerThreadCreatorCache.callNotify();
    }

  }

  /**
   * Construct a new CommandThreadPool, which manages the Hardware
   * commands.
   * 
   * @param identifier
   *          used to identify object in Traces
   * @param initialSize
   *          number of worker threads to create at startup
   * @param sizeIncrement
   *          number of worker threads to add as the number of work requests
   *          increase
   * @param maxSize
   *          maximum number of worker threads allowed, if the maximum worker
   *          threads are busy, then additional work requests are placed into
   *          a queue
   * @param invocationTarget
   *          the object to execute the command on
   * @param command
   *          the method to execute
   * @param returnType
   *          the return type of the command being executed
   * @param paramTypes
   *          the parameter types used for the command being executed
   * @throws CommandThreadPoolCreationException
   *           If a parameter is null or the command method for the given
   *           hardware cannot be found.
   */
  public CommandThreadPool(String identifier, int initialSize,
      int sizeIncrement, int maxSize, Object invocationTarget,
      String command, Class returnType, Class paramTypes[])
      throws CommandThreadPoolCreationException {

    this.identifier = identifier;
    // returnType may be null; it marks a command whose result is not returned by the method.
    if (invocationTarget == null || command == null || paramTypes == null) {
      Trace.trace(8192L, this, "CommandThreadPool()",
          "(" + identifier + ") There was a Null paramater in the Constructor: " +
          returnType + " <- " +
          (invocationTarget == null ? "null" : invocationTarget.getClass().toString()) +
          "." + command);
      throw new CommandThreadPoolCreationException("Null Parameter");
    }
    // Synchronized because the creator thread appends to this list while callers read from it.
    workerThreads = Collections.synchronizedList(new ArrayList(initialSize));
    if (initialSize > 0) {
      WORKER_POOL_INITIAL_SIZE = initialSize;
    }
    if (sizeIncrement > 0) {
      WORKER_POOL_SIZE_INCREASE = sizeIncrement;
    }
    if (maxSize > 0) {
      WORKER_POOL_MAX_SIZE = maxSize;
    }

    this.invocationTarget = invocationTarget;
    this.command = command;
    this.returnType = returnType;
    this.paramTypes = paramTypes;

    workerThreadQueue = Collections.synchronizedList(new ArrayList());
    workerThreadCompletion = new Hashtable();
    // Requires that queued identifiers stay at or above WORKER_POOL_MAX_SIZE, so getWorkResult can
    // tell them apart from worker indexes while the pool is below max.
    workerRequestIdentifierPosition = WORKER_POOL_MAX_SIZE;
    workerThreadReadyCache = new ConcurentRefreshCache();
    // allow the worker threads to notify that they are ready
    workerThreadReadyCache.turnCacheNotifyOn();
    workerRemovedFromQueueCache = new ConcurentRefreshCache();
    // allow a thread waiting on a results to be notified that a request
    // has been added to the worker completion map.
    workerRemovedFromQueueCache.turnCacheNotifyOn();

    try {
      // Only public methods are found, matching the exact parameter types given.
      theMethod = invocationTarget.getClass().getMethod(command, paramTypes);
    } catch (NoSuchMethodException ex) {
      String errMessage = "(" + identifier + ") NoSuchMethodException: " +
          invocationTarget.getClass().toString() + "." + command + " [" +
          ex.getMessage() + "]";
      Trace.trace(4096L, this, "CommandThreadPool()", 
          errMessage);
      Trace.exception(this, "CommandThreadPool()", ex);
      throw new CommandThreadPoolCreationException(errMessage);
    } catch (SecurityException ex) {
      String errMessage = "(" + identifier + ") SecurityException: " +
          invocationTarget.getClass().toString() + ", " + command + " [" +
          ex.getMessage() + "]";
      Trace.trace(4096L, this, "CommandThreadPool()", 
          errMessage);
      Trace.exception(this, "CommandThreadPool()", ex);
      throw new CommandThreadPoolCreationException(errMessage);
    }
    Trace.trace(8192L, this, "CommandThreadPool()",
        "(" + identifier + ") Creating thread pool for the command " + command +
        " with the following settings:  initial=" + WORKER_POOL_INITIAL_SIZE +
        ", increment=" + WORKER_POOL_SIZE_INCREASE + ", max=" + 
        WORKER_POOL_MAX_SIZE);

    // start thread for initially building the thread pool
    threadCreator = new WorkerThreadCreator(this);
    // Workers are created in the background, so issueCommand may find no workers at first and
    // queue the request.
    threadCreator.start();
    workerRequestListener = new WorkerThreadQueueListener(this, this);
    workerRequestListener.start();
    nextAvailableWorker = 0;
  }

  /**
   * Requests that the designated command be completed asynchronously on a
   * worker thread. The request is added to a queue in the event all worker
   * threads are busy.
   * 
   * @param commandParameters
   *          the input parameters for carrying out the command execution
   * @return the request identifier to be used for obtaining the command result,
   *         or -1 if the parameters are null or the chosen worker could not
   *         take the work. If a worker was free, this is the worker index.
   *         Otherwise it is a queued request identifier, sequential from
   *         WORKER_POOL_MAX_SIZE and starting over there once
   *         Integer.MAX_VALUE is reached.
   */
  public synchronized int issueCommand(Object commandParameters[]) {
    // if null parameters were passed in return -1
    if (commandParameters == null) {
      return -1;
    }
    // Passing true keeps new work behind anything already queued.
    int workerIndex = getFreeWorker(true);
    if (workerIndex < 0) {
      // there are no workers available, so place on queue and return the
      // the worker request identifier for the caller check on the status
      // of the request
      WorkerRequestInformation request = new WorkerRequestInformation(
          getNewWorkerRequestIdentifier(), commandParameters);
      workerThreadQueue.add(request);
      // grow the pool; the creator wakes the queue listener once it has added workers
      threadCreator.increaseWorkers(WORKER_POOL_SIZE_INCREASE);
      return request.workerRequestIdentifier;
    }
    // there is a worker available so have that worker do the work
    CommandWorkerThread worker = (CommandWorkerThread)
        workerThreads.get(workerIndex);
    if (worker != null && worker.completeWork(commandParameters)) {
      return workerIndex;
    } else {
      // Returns -1 if the chosen worker is null or is no longer free.
      return -1;
    }
  }

  /**
   * Returns the command results based on the request identifier returned from
   * the issueCommand call. An identifier below the current number of worker
   * threads is read directly from that worker; any other identifier is treated
   * as a queued request, and this call blocks until it has been handed to a
   * worker thread and completed.
   * 
   * @param requestIdentifier
   *          the request identifier returned from the issueCommand method
   * @return the command results from the worker thread, or null if no worker
   *         thread was assigned to the request identifier (as for the -1 that
   *         issueCommand returns when no worker took the work).
   */
  public HWCmdResult getWorkResult(int requestIdentifier) {

    if (requestIdentifier < 0) {
      return null;
    }
    HWCmdResult theResult = null;
    // if the identifier is less than the workerThreads size then this
    // request was completed by a worker thread so return the result,
    // else wait for the request to be assigned to a worker thread
    if (requestIdentifier < workerThreads.size()) {
      theResult = ((CommandWorkerThread) workerThreads.get(
          requestIdentifier)).getResult();
    } else {
      // this will block until the completed response is available.
      theResult = getQueuedWorkResult(requestIdentifier);
    }
    // Wakes the queue listener, since the worker just read is free again.
    workerThreadReadyCache.callNotify();
    return theResult;
  }

  /**
   * Waits until the queued request has been handed to a worker thread and
   * returns that worker's result.
   * 
   * @param workerRequestIndentifier
   *          the queued request identifier returned by issueCommand
   * @return the command result, or null if the request was not found or the
   *         pool was stopped before a worker was assigned.
   */
  private HWCmdResult getQueuedWorkResult(int workerRequestIndentifier) {

    // Wait until the request shows up in workerThreadCompletion. If the
    // request is neither there nor still in the workerThreadQueue, sleep
    // briefly and check again; give up after more than 10 such checks.

    Integer requestIdentKey = new Integer(workerRequestIndentifier);
    boolean checkInQueue = false;
    int checkQueueCount = 0;
    // Exits when the request is completed, the pool stops, or the retry limit is hit.
    while (isThreadPoolRunning &&
           !workerThreadCompletion.containsKey(requestIdentKey)) {
      if (!checkInQueue) {
        checkInQueue = true;
        checkQueueCount++;
        // report if we check whether the request identifier is in 
        // the workerThreadQueue more than 10 times and still not found.
        if (checkQueueCount > 10) {
          Trace.trace(2048L, this, "getQueuedWorkResult(int)", 
              "(" + identifier + ") [" + command + 
              "] Error getting worker request identifier " +
              workerRequestIndentifier);
          break;
        }
        WorkerRequestInformation check = new WorkerRequestInformation(
            workerRequestIndentifier, null);
        // Uses WorkerRequestInformation.equals, which compares only the request identifier, so the
        // null parameters here do not matter.
        if (!workerThreadQueue.contains(check)) {
          checkInQueue = false;
          // sleep for a moment and then check again 
          // (in case a workers assignment was missed)
          try {
            Thread.sleep(100); // 100 ms
          } catch (InterruptedException ex) {}
          continue;
        }
      }
      if (isThreadPoolRunning) {
        // wait until the listener moves a request out of the queue
        workerRemovedFromQueueCache.callWait();
      }
    }

    // getting the requestInformation to check if the worker index was assigned
    WorkerRequestInformation request =
      (WorkerRequestInformation) workerThreadCompletion.remove(requestIdentKey);

    // make sure the request information was assigned to a worker
    if (request != null && request.workerIndex >= 0) {
      // obtaining the result will also reset the worker thread
      // and make it ready for additional work
      return ((CommandWorkerThread)workerThreads.get(request.workerIndex)).getResult();
    } else {
      return null;
    }
  }

  /**
   * Searches for an available worker to complete the assigned work, starting
   * after the last worker handed out.
   * 
   * @param addToQueueIfNoWorkers
   *          if true and there are already work items on the worker queue,
   *          no worker is returned so that the queued items are worked before
   *          any new incoming work.
   * @return the index of the next available worker thread in the master worker
   *         table, or -1 if none is available.
   */
  private synchronized int getFreeWorker(boolean addToQueueIfNoWorkers) {
    // check to see if there is any thing else on the queue
    // that needs to be worked
    if (addToQueueIfNoWorkers && workerThreadQueue.size() > 0) {
      return -1;
    }
    // Looks at each slot once; the wrap-around step does not use up an iteration.
    for (int i = 0; i < workerThreads.size(); i++) {
      CommandWorkerThread worker = null;
      // use a try/catch to wrap around to the first worker.
      try {
        worker = (CommandWorkerThread)
          workerThreads.get(nextAvailableWorker++);
      } catch (IndexOutOfBoundsException ex) {
        // Reaching the end of the list throws, and that is what wraps the cursor back to the
        // start.
        nextAvailableWorker = 0;
        // decrement i the next for loop will 
        // increment it back to it's current value
        i--;
        continue;
      }
      if (worker != null) {
        if (!worker.isBusy()) {
          // Subtracting 1 is needed because the cursor was already advanced past this worker.
          return nextAvailableWorker-1;
        }
        // else the worker is busy, so move progress onto the next worker
      }
    }
    // there were no workers available
    return -1;
  }

  private int getNewWorkerRequestIdentifier() {
    int newWorkerRequestIdentifier = workerRequestIdentifierPosition;
    // Wraps back to the max pool size instead of overflowing. For example, MAX_VALUE-1 is handed
    // out, and the next identifier is the max pool size again.
    if (workerRequestIdentifierPosition + 1 >= Integer.MAX_VALUE) {
      workerRequestIdentifierPosition = WORKER_POOL_MAX_SIZE;
    } else {
      workerRequestIdentifierPosition++;
    }
    return newWorkerRequestIdentifier;
  }

  /**
   * Creates and starts a new worker thread to be added to the worker list.
   * 
   * @return CommandWorkerThread the new worker thread, or null if it could
   *         not be created
   */
  private CommandWorkerThread createNewWorker() {
    try {
      CommandWorkerThread newWorker = new CommandWorkerThread(identifier,
          invocationTarget, returnType, theMethod);
      newWorker.start();
      return newWorker;
    } catch (OutOfMemoryError ex) {
      // Returns null instead of throwing, so the creator loop keeps running.
      Trace.trace(2048L, this, "createNewWorker()", 
          "(" + identifier + ") [" + command + 
          "] Error creating new worker thread due to memory constraints, there are currently " +
          countValidWorkers() + " worker threads created.");
      Trace.exception(this, "CommandThreadPool()", ex);
    } catch (Throwable ex) {
      Trace.trace(2048L, this, "createNewWorker()", 
          "(" + identifier + ") [" + command + 
          "] Error creating new worker thread due to an unknown error, there are currently " +
          countValidWorkers() + " worker threads created.");
      Trace.exception(this, "CommandThreadPool()", ex);
    }
    return null;
  }

  /**
   * Returns the number of worker threads that have been successfully
   * created. This method does not determine how many worker threads are busy.
   * 
   * @return the number of non-null entries in the worker list
   */
  private int countValidWorkers() {
    int validCount = 0;
    try {
      for (int i = 0; i < workerThreads.size(); i++) {
        if (workerThreads.get(i) != null) {
          validCount++;
        }
      }
      return validCount;
    } catch (Exception ex) {
      return validCount;
    }
  }

  /**
   * Stops the threads that are part of this instance of CommandThreadPool.
   */
  public void stopThreads() {
    // Set first, so that waiters woken below see the pool as stopped.
    isThreadPoolRunning = false;
    threadCreator.stopThread();
    workerRequestListener.stopThread();
    int arrLen = workerThreads.size();
    for (int i = 0; i < arrLen; i++) {
      // Removes the worker at index 0 each time, so the loop runs the snapshot count of times; a
      // null entry throws and is skipped.
      try {
        ((CommandWorkerThread)
            workerThreads.remove(0)).stopThread();
      } catch (Exception ex) {}
    }
  }

  /**
   * Working information regarding a queued request identifier. Once a
   * worker takes the request, the worker index is recorded so the result
   * can be retrieved from that worker.
   */
  private class WorkerRequestInformation {
    
    public int workerRequestIdentifier = -1;
    public Object[] commandParameters = null;
    public int workerIndex = -1;
    
    WorkerRequestInformation(int workerRequestIdentifier, 
        Object[] commandParameters) {
      this.workerRequestIdentifier = workerRequestIdentifier;
      this.commandParameters = commandParameters;
    }
    
    /**
     * compares the worker request identifier of the object passed in to the
     * worker request identifier of this object.
     * 
     * @param obj the object used for the comparison
     * @return true if the worker request identifiers are the same
     *         false if the object is not a WorkerRequestInformation or the
     *         worker request identifiers are not the same
     */
    public boolean equals(Object obj) {
      if (obj instanceof WorkerRequestInformation == false) {
        return false;
      }
      WorkerRequestInformation theObj = (WorkerRequestInformation) obj;
      // Equality uses the identifier alone, which is what lets the queue lookup find a request by
      // its identifier.
      return this.workerRequestIdentifier == theObj.workerRequestIdentifier;
    }
    
    public int hashCode() {
      return this.workerRequestIdentifier;
    }
    
  }
  
}
