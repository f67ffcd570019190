package com.ibm.storage.hw;

import com.ibm.storage.hw.log.Trace;
import com.ibm.storage.management.ec.common.Element;
import com.ibm.storage.management.ec.proxy.ElementProviderProxy;
import com.ibm.storage.management.ec.results.ElementCatalogResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The ElementCatalogCommunicator thread sends the element updates of one device to the Element
 * Catalog.
 *
 * Elements to add, revive, kill and destroy are queued by the HardwareClientManager.  Once the
 * Hardware Layer is connected to the Element Catalog, the thread sends the queued updates through
 * the layer's ElementProviderProxy in the order they were queued (within one addToQueue: add,
 * revive, kill, destroy).  If there is no element provider, or a call to it fails, the updates not
 * yet sent are put back at the head of the queue, in order, the Hardware Layer is asked to
 * reconnect, and the thread waits for the next elementCatalogEvent before trying again.
 */
public final class ElementCatalogCommunicator extends Thread implements IElementCatalogListener
{
  /**
   * The operations, in the order addToQueue queues them.
   */
  private static final int ADD = 0;
  private static final int REVIVE = 1;
  private static final int KILL = 2;
  private static final int DESTROY = 3;
  /**
   * Indexed by the operation values above, so the names must stay in ADD to DESTROY order.
   */
  private static final String[] OPERATION_NAMES = { "add", "revive", "kill", "destroy" };

  /**
   * The Hardware Layer whose Element Catalog connection is used
   */
  private final HardwareLayer hardwareLayer;
  /**
   * The device whose elements this thread sends
   */
  private final String deviceName;
  /**
   * Controls the iteration of the run loop
   */
  private ConcurentRefreshCache refreshCache = null;
  /**
   * The queued updates, oldest first: each is an Object[] of the operation (Integer) and its
   * elements (List)
   */
  private List updateQueue = null;
  /**
   * If true the thread is to continue running, if false the thread will die
   */
  private boolean threadRunning = true;

  /**
   * Creates a new ElementCatalogCommunicator.
   *
   * @param hardwareLayer The Hardware Layer whose Element Catalog connection is used
   * @param deviceName The device whose elements this thread sends
   */
  public ElementCatalogCommunicator(HardwareLayer hardwareLayer, String deviceName)
  {
    this.hardwareLayer = hardwareLayer;
    this.deviceName = deviceName;
    updateQueue = new ArrayList();
    refreshCache = new ConcurentRefreshCache();
    // We must turn cache notify ON so that a request made while the thread is busy is not lost.
    refreshCache.turnCacheNotifyOn();
  }

  /**
   * Queues elements to be sent to the Element Catalog, after everything queued before them.
   *
   * @param elementsToAdd the elements to add
   * @param elementsToRevive the elements to revive
   * @param elementsToKill the elements to kill
   * @param elementsToDestroy the elements to destroy
   */
  public synchronized void addToQueue(List elementsToAdd, List elementsToRevive, List elementsToKill, List elementsToDestroy)
  {
    // Indexed by operation, so this array's order must match ADD, REVIVE, KILL, DESTROY.
    List[] elements = { elementsToAdd, elementsToRevive, elementsToKill, elementsToDestroy };
    // Empty lists are not queued. Each list is copied, so the caller may change it after the call.
    for (int operation = ADD; operation <= DESTROY; operation++)
      if (!elements[operation].isEmpty())
        updateQueue.add(new Object[] { new Integer(operation), new ArrayList(elements[operation]) });
    // With cache notify on, a notify given while the thread is sending is kept for its next wait.
    refreshCache.callNotify();
  }

  /**
   * This is called whenever the Element Catalog connection has been set up.  It wakes up the
   * thread to send what is queued.
   */
  public void elementCatalogEvent()
  {
    refreshCache.callNotify();
  }

  /**
   * Instructs the thread to stop.
   */
  public void stopThread()
  {
    // The thread sees this at its next check; a batch already being sent is sent to the end first.
    threadRunning = false;
    // Make sure we don't die in the refreshCache.callWait() call
    refreshCache.callNotify();
  }

  /**
   * Do not call this from any class other than the ElementCatalogCommunicator class.
   *
   * The core of the thread: waits for the Element Catalog connection, then sends the queued
   * elements and waits for more.
   */
  public void run()
  {
    threadRunning = true;
    while (threadRunning)
      {
        boolean hadToWaitForECSetup = false;
        // Nothing is sent until the Hardware Layer reports a connection; elementCatalogEvent or a
        // new queue entry wakes the thread to check again.
        while (!hardwareLayer.isConnectedToEC() && threadRunning)
          {
            hadToWaitForECSetup = true;
            Trace.trace(4096L, this, "run()", "(" + deviceName + ") Element Catalog Setup has not been completed, EC Communicator will wait until completed");
            refreshCache.callWait();
          }
        if (hadToWaitForECSetup)
          Trace.trace(8192L, this, "run()", "(" + deviceName + ") Element Catalog Setup has been completed, EC Communicator will now continue");
        if (threadRunning)
          sendQueuedElements();
        // A request queued meanwhile is remembered, so this returns at once in that case.
        if (threadRunning)
          refreshCache.callWait();
      }
  }

  /**
   * Sends the queued updates in order; on a failure, puts back what was not sent and asks the
   * Hardware Layer to reconnect to the Element Catalog.
   */
  private void sendQueuedElements()
  {
    List updates = null;
    synchronized(this)
      {
        // The queue is swapped under the lock so that addToQueue can keep queuing while the sends
        // run without it.
        updates = updateQueue;
        updateQueue = new ArrayList();
      }
    // Taken once for the batch; a null provider fails the first update, which puts the whole batch
    // back.
    ElementProviderProxy elementProvider = hardwareLayer.getElementProvider();
    for (int update = 0; update < updates.size(); update++)
      {
        int operation = ((Integer)((Object[])updates.get(update))[0]).intValue();
        List elements = (List)((Object[])updates.get(update))[1];
        ElementCatalogResult ecResult = null;
        if (elementProvider != null)
          {
            Element[] theElements = (Element[])elements.toArray(new Element[elements.size()]);
            Trace.trace(8192L, this, "run()", "(" + deviceName + ") Sending " + theElements.length + " elements to " + OPERATION_NAMES[operation]);
            try
              {
                ecResult = send(elementProvider, operation, theElements);
              }
            catch (Exception ex)
              {
                Trace.trace(4096L, this, "run()", "(" + deviceName + ") Failure sending the elements to " + OPERATION_NAMES[operation] + ": " + ex.getMessage());
                Trace.exception(this, "run()", ex);
              }
          }
        // Null means there is no provider or the call threw. A non-null result counts as sent even
        // when it reports errors.
        if (ecResult == null)
          {
            Trace.trace(4096L, this, "run()", "(" + deviceName + ") The elements could not be sent, will try again once the Element Catalog connection is set up again");
            // The failed update and all after it go back ahead of anything queued meanwhile, e.g.
            // a failure at 1 of updates 0..3 puts 1..3 first.
            requeue(updates.subList(update, updates.size()));
            // The run loop then waits for the next notify before trying to send again.
            hardwareLayer.reconnectToEC();
            return;
          }
        // A result that reports failures is traced; the elements are not sent again.
        hardwareLayer.handleECResult("(" + deviceName + ") Error occured sending the elements to " + OPERATION_NAMES[operation], ecResult);
      }
  }

  private ElementCatalogResult send(ElementProviderProxy elementProvider, int operation, Element[] theElements) throws Exception
  {
    switch (operation)
      {
      case ADD:
        return elementProvider.createElements(theElements);
      case REVIVE:
        return elementProvider.registerElements(theElements);
      case KILL:
        return elementProvider.deregisterElements(theElements);
      // Only 0 to 3 are ever queued, so the default case is DESTROY.
      default:
        return elementProvider.destroyElements(theElements);
      }
  }

  /**
   * Puts the given updates back at the head of the queue, keeping their order.
   */
  private synchronized void requeue(List unsent)
  {
    // A copy, so the queue no longer depends on the batch list the sublist was taken from.
    List queue = new ArrayList(unsent);
    queue.addAll(updateQueue);
    updateQueue = queue;
  }

  /**
   * Returns a String representation of this ElementCatalogCommunicator.
   *
   * @return the name of the device this thread sends elements for
   */
  public String toString()
  {
    return "ElementCatalogCommunicator(" + deviceName + ")";
  }
}
