package com.ibm.storage.hw;

import com.ibm.storage.hw.log.Trace;
import com.ibm.storage.hw.results.CommandResult;
import com.ibm.storage.hw.results.HWCmdResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Worker thread that invokes the pool's command method with the parameters
 * it is given and holds the result until it is collected.
 */
final class CommandWorkerThread extends Thread {

  // the cache used for waiting to do work
  private ConcurentRefreshCache workerWorkCache = null;
  // the cache used for waiting for the results from completed work
  private ConcurentRefreshCache workerCompletedCache = null;

  // commonly used fields for deriving the method to execute, etc.
  private String identifier = null;
  private Object invocationTarget = null;
  private Class returnType = null;
  private Method theMethod = null;

  // Thread state fields
  private boolean workerThreadRunning = true;

  // private fields associated the work performed
  private HWCmdResult cmdResult = null;
  // set once the work is done, even when no result could be created
  private volatile boolean workCompleted = false;
  private Object[] parameters = null;
  private boolean isBusy = false;
  
  public CommandWorkerThread(String identifier, Object invocationTarget, 
      Class returnType, Method theMethod) {
    this.identifier = identifier;
    this.invocationTarget = invocationTarget;
    this.returnType = returnType;
    this.theMethod = theMethod;

    workerWorkCache = new ConcurentRefreshCache();
    workerWorkCache.turnCacheNotifyOn();
    workerCompletedCache = new ConcurentRefreshCache();
    workerCompletedCache.turnCacheNotifyOn();
  }

  public void run() {
    workerThreadRunning = true;
    while (workerThreadRunning) {
      // The parameters are set by completeWork and cleared only by workerIsReady, so this check is
      // what separates real work from a wake-up with nothing to do.
      if (parameters != null) {
        try {
          // With a null return type, any value the method returns is discarded, and a fixed
          // CommandResult is reported below instead.
          if (returnType == null) {
            theMethod.invoke(invocationTarget, parameters);
          } else {
            cmdResult = (HWCmdResult) theMethod.invoke(invocationTarget, 
                parameters);
          }
        } catch (java.lang.IllegalAccessException ex) {
          Trace.trace(4096L, this, "run()", 
              "(" + identifier + ") IllegalAccessException: " +
              theMethod.getName() + " [" + ex.getMessage() + "]");
          Trace.exception(this, "run()", ex);
          if (returnType != null) {
            // generate an error result of the return type
            cmdResult = createResult("IWNH1215E", new String[0]);
          }
        } catch (java.lang.IllegalArgumentException ex) {
          Trace.trace(4096L, this, "run()", 
              "(" + identifier + ") IllegalArgumentException: " +
              theMethod.getName() + " [" + ex.getMessage() + "]");
          Trace.exception(this, "run()", ex);
          if (returnType != null) {
            // generate an error result of the return type
            cmdResult = createResult("IWNH1215E", new String[0]);
          }
        } catch (InvocationTargetException ex) {
          Trace.trace(4096L, this, "run()", 
              "(" + identifier + ") InvocationTargetException: " +
              theMethod.getName() + " [" + ex.getMessage() + "]");
          Trace.exception(this, "run()", ex);
          if (returnType != null) {
            // generate an error result of the return type
            cmdResult = createResult("IWNH1215E", new String[0]);
          }
        } catch (java.lang.NullPointerException ex) {
          Trace.trace(4096L, this, "run()", 
              "(" + identifier + ") NullPointerException: " +
              theMethod.getName() + " [" + ex.getMessage() + "]");
          Trace.exception(this, "run()", ex);
          if (returnType != null) {
            // generate an error result of the return type
            cmdResult = createResult("IWNH1215E", new String[0]);
          }
        } catch (java.lang.ExceptionInInitializerError ex) {
          Trace.trace(4096L, this, "run()", 
              "(" + identifier + ") ExceptionInInitializerError: " + 
              theMethod.getName() + " [" + ex.getMessage() + "]");
          // Unlike the other cases, this one is printed to stderr instead of being recorded with
          // Trace.exception.
          ex.printStackTrace();
          if (returnType != null) {
            // generate an error result of the return type
            cmdResult = createResult("IWNH1215E", new String[0]);
          }
        }
        // A void-style command always reports the fixed result key, even after an exception.
        if (returnType == null) {
          cmdResult = new CommandResult("IWNH1000I", new String[0]);
        } else {
          if (cmdResult == null) {
            Trace.trace(4096L, this, "run()", 
                "(" + identifier + ") Null command result from method " + 
                theMethod.getName());
            // createResult can itself return null, and getResult then returns null.
            cmdResult = createResult("IWNH1215E", new String[0]);
          }
        }
        // notify anyone waiting on the work was completed
        workCompleted = true;
        workerCompletedCache.callNotify();
      }
      if (workerThreadRunning) {
        // After a result is set, the loop waits again until completeWork or stopThread notifies.
        workerWorkCache.callWait();
      }
    }
  }

  /**
   * Returns true if the worker thread is working on another command
   * Returns false if the worker thread is ready to accept work.
   */
  public synchronized boolean isBusy() {
    return isBusy;
  }
  
  /**
   * Sets the parameters needed to process the command and interally will
   * indicate the worker thread is busy working. If the worker thread is
   * already working on a command then false will be returned.
   * 
   * @return true if the work thread was not busy, true indicates that the worker
   *         thread was set busy and will be working the input parameters.
   */
  public synchronized boolean completeWork(Object[] parameters) {
    // Checking and setting isBusy under the same lock keeps two callers from both claiming this
    // worker.
    if (isBusy()) {
      // the worker thread is already busy so return false
      return false;
    }
    isBusy = true;
    // The old result is cleared so that getResult waits for the new one and does not return a
    // stale value.
    cmdResult = null;
    workCompleted = false;
    this.parameters = parameters;
    // notify the worker the work can be completed
    workerWorkCache.callNotify();
    return true;
  }
  
  /**
   * Waits for the completion of the command and returns the results, or
   * returns null if the worker has no work or no result could be created.
   */
  public HWCmdResult getResult() {
    // If the worker is not busy, null is returned without waiting; this also covers a second
    // collection of the same result.
    if (!isBusy()) {
      // there is no work for the client
      return null;
    }
    // The wait occurs outside of a synchronized block so the worker
    // thread can still be given and complete its work meanwhile.
    while (!workCompleted) {
      workerCompletedCache.callWait();
    }
    // read before the worker is ready: completeWork may then give it new work
    // and clear the result
    HWCmdResult theResult = cmdResult;
    // indicate the work was consummated and the worker is
    // now ready for additional work
    workerIsReady();
    return theResult;
  }
  
  /**
   * Indicates that the work for the given worker was completed and the client
   * has collected the results. The parameters are cleared and the worker is
   * ready to perform additional work.
   */
  private synchronized void workerIsReady() {
    // the work completed
    isBusy = false;
    // reset parameters
    parameters = null;
  }
  
  public void stopThread() {
    workerThreadRunning = false;
    // in case the worker thread is waiting
    // for work to host then get out of the wait
    workerWorkCache.callNotify();
    // in case the worker thread completed the work
    // and the client is waiting to consume the work
    workerCompletedCache.callNotify();
  }
  
  /**
   * Generates an instance of the hardware result and sets the messageKey and
   * the result inserts for the returned message. If the instantiation of the
   * object fails, then return null.
   * 
   * @param msgKey the msgKey found in the messages resource bundle
   * @param inserts the inserts for the message related to the msgKey passed
   *        in this method.
   * @return the hardware result with the message key and inserts set, it there
   *         is a problem and null is returned there will be an exception
   *         package in the trace log.
   */
  private HWCmdResult createResult(String msgKey, String[] inserts) {
    HWCmdResult theResult = null;
    try {
      // This requires the return type to have an accessible no-argument constructor and to
      // implement HWCmdResult, or the cast fails.
      theResult = (HWCmdResult)returnType.newInstance();
    } catch (java.lang.InstantiationException ex) {
      Trace.exception(this, "createResult(String,String[])", ex);
      return null;
    } catch (java.lang.IllegalAccessException ex) {
      Trace.exception(this, "createResult(String,String[])", ex);
      return null;
    }
    // set the message key and inserts for the result
    theResult.setMsgKey(msgKey);
    theResult.setInserts(inserts);
    return theResult;
  }

}
