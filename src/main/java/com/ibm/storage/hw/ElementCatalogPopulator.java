package com.ibm.storage.hw;

import com.ibm.storage.hw.log.Trace;
import com.ibm.storage.management.ec.common.Element;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Defines the base interface to the Element Catalog Populator.  The ElementCatalogPopulator
 * is a thread responsible for the creation and update of specific hardware elements
 * contained within the Element Catalog.
 */
public abstract class ElementCatalogPopulator extends Thread implements IElementCatalogListener
{
  /**
   * Defines the separator character used to seperate objectIds with deviceId.
   */
  public static final String SEPARATOR = ":";
  /**
   * Defines the amount of time to wait before retrying a failed population, in seconds.
   */
  private static final int WAIT_UNTIL_RESTART = 15; // seconds
  /**
   * The hardwareClient for this ElementCatalogPopulator
   */
  private HardwareClient hardwareClient = null;
  /**
   * Controls the iteration of the run loop that calls refresh()
   */
  private ConcurentRefreshCache refreshCache = null;
  /**
   * Notified on each element catalog event
   */
  private ConcurentRefreshCache ecRefreshCache = null;
  /**
   * If true the thread is to continue running, if false the thread will die
   */
  private boolean threadRunning = false;
  /**
   * If true the initialization of the populator has completed.
   */
  private boolean hasInitialized = false;
  /**
   * The current hardware location for the device
   */
  protected String hardwareLocation = null;
  
  /**
   * Creates a new ElementCatalogPopulator.  
   *
   * @param hardwareClient The HardwareClient for this ElementCatalogPopulator
   */
  public ElementCatalogPopulator(HardwareClient hardwareClient)
  {
    this.hardwareClient = hardwareClient;
    // Captured once; later changes in the client do not show here.
    hardwareLocation = hardwareClient.getHardwareLocation();
    refreshCache = new ConcurentRefreshCache();
    // We must turn cache notify ON so that we ensure that the thread that does the refresh
    // is the one that is evented.
    refreshCache.turnCacheNotifyOn();
    ecRefreshCache = new ConcurentRefreshCache();
    // Cache notify is on, but nothing waits on this cache.
    ecRefreshCache.turnCacheNotifyOn();
  }

  /**
   * Instructs the thread to stop and perform its final resource cleanups.
   */
  public final synchronized void stopThread()
  {
    // Cleared before refresh so the woken run loop exits instead of populating again.
    threadRunning = false;
    // The subclass stops its own work before the final wake-up.
    specificStopThread();
    refresh();
  }

  /**
   * Instructs the thread to perform its specific device stopThread implementation.
   */
  protected abstract void specificStopThread();
  
  /**
   * Instructs the thread to refresh the hardware elements.  This wakes up the populator loop,
   * issues an element catalog event and then performs the specific refresh implementation.
   */
  public final synchronized void refresh()
  {
    Trace.trace(8192L, this, "run()", "(" + hardwareLocation + ") Element Catalog Populator Refresh has been Issued for " + threadName());
    // Wakes run from callWait, or leaves a pending notification so the next wait returns at once.
    refreshCache.callNotify();
    // Wake up anything waiting on element catalog events
    elementCatalogEvent();
    // The subclass refresh runs under this object's lock, which also blocks stopThread and other
    // refresh calls.
    try
      {
        // Hey we need to do some specific refreshing stuff in a moment.
        specificRefresh();
      }
    catch(Exception ex)
      {
        // Just make sure that no exeptions gets out before we return
        Trace.exception(this, "refresh()", ex);
      }
  }

  /**
   * Instructs the thread to perform its specific refresh implementation
   */
  protected abstract void specificRefresh();

  /**
   * This is called whenever the EC has been fully populated; it also runs the specific element
   * catalog event implementation.
   */
  public final void elementCatalogEvent()
  {
    ecRefreshCache.callNotify();
    specificElementCatalogEvent();
  }

  /**
   * Specific implementations of this will make sure that any mirror landscapes refresh.
   *
   * This is called whenever the EC has been fully populated.
   */
  protected abstract void specificElementCatalogEvent();
  
  /**
   * Specifies whether or not the thread is currently running, true, or false otherwise.
   *
   * @return Returns true if the thread associated with this component is running, otherwise returns false.
   */
  public final boolean isRunning()
  {
    // Unsynchronized read; true only between run starting and a stopThread.
    return threadRunning;
  }
  
  /**
   * Do not call this from any class other than the ElementCatalogPopulator class.
   *
   * The core of the ElementCatalogPopulator thread.  It populates the Element Catalog and then sends
   * the collected elements to the EC through the state monitor.
   */
  public final void run()
  {
    Trace.trace(8192L, this, "run()", "(" + hardwareLocation + ") Element Catalog Populator Start has been Issued for " + threadName());
    threadRunning = true;
    // Set false here, but nothing reads it.
    hasInitialized = false;
    while(threadRunning)
      {
        boolean wasSuccessful = false;
        // Populate these lists
        List ecElementsToAdd = new ArrayList();
        List ecElementsToRemove = new ArrayList();
        try
          {
            // An exception counts as a failure and leads to the timed retry below.
            wasSuccessful = populateElementCatalog(ecElementsToAdd, ecElementsToRemove);
          }
        catch(Exception ex)
          {
            // Just make sure that no exeptions gets out before we return
            Trace.exception(this, "run()", ex);
          }
        // Elements are not sent if a stop came in during population.
        if(wasSuccessful && threadRunning)
          {
            // Go send them
            hardwareClient.getStateMonitor().sendElementsToEC(ecElementsToAdd, new ArrayList(), ecElementsToRemove, new ArrayList());
            // Wait for something else to wake us up
            refreshCache.callWait();
          }
        else if(threadRunning)
          {
            // Failed to run, let's sleep a bit and try again
            try
              {
                // 15 * 1000 = 15000 ms between retries; this sleep is not cut short by refresh.
                sleep(WAIT_UNTIL_RESTART * 1000);
              }
            catch(InterruptedException ex)
              {
                // we don't care
              }
          }
      }
      // Reached only once threadRunning is false.
      Trace.trace(8192L, this, "run()", "(" + hardwareLocation + ") Element Catalog Populator Ended for " + threadName());
  }
  
  /**
   * Populates the Element Catalog for the devices physical and logical elements
   *
   * @param elementsToAdd a list of hardware elements that need to be added to the EC
   * @param elementsToRemove a list of hardware elements that need to be removed from the EC
   * @return If true was successful for the given field, if false the operation failed for the field
   */
  protected abstract boolean populateElementCatalog(List elementsToAdd, List elementsToRemove);

  /**
   * Returns true if the populator thread has completely populated the EC Elements for this
   * hardware location.
   *
   * @return If true initialization has completed, if false initialization is in progress
   */
  public final boolean hasInitializationCompleted()
  {
    return checkInitialization();
  }

  /**
   * Specific implementations of this will indicate if initialization has completed if its
   * populators have already ran.
   *
   * @return If true initialization has completed, if false initialization is in progress
   */
  protected abstract boolean checkInitialization();
  
  /**
   * Specifies that this ElementCatalogPopulator has not registered for events and that
   * initialization has not been completed.
   */
  protected abstract void resetInitialization();

  /**
   * Returns the devices HardwareClient instance
   *
   * @return The devices HardwareClient instance
   */
  protected final HardwareClient getHardwareClient()
  {
    return hardwareClient;
  }

  /**
   * The bitmap needs to know about this request
   *
   * @param theElement The element that needs to be removed from the bitmap
   */
  protected abstract void removeFromBitmap(Element theElement);
  
  /**
   * Checks that the keys found within currentElements are all present in elementCheckList.
   * Elements that are missing are removed from currentElements and from the bitmap.
   *
   * @param currentElements the elements from the devices memory map which need to be checked
   * @param elementCheckList the hardware elements that were actually found
   * @return a list of elements that were found to be dead inside the device
   */
  protected final Element[] checkForRemovedElements(Map currentElements, Map elementCheckList)
  {
    List elementList = new ArrayList();
    // Removal goes through iterator.remove so the key set can be changed while iterating.
    Iterator iterator = currentElements.keySet().iterator();
    while(iterator.hasNext())
      {
        String elementKey = (String)iterator.next();
        // Only keys are compared; an element whose key is still present counts as alive even if
        // its value changed.
        if(elementCheckList.containsKey(elementKey) == false)
          {
            // The element has gone away
            Trace.trace(4096L, this, "checkForRemovedElements(Map,Map)", "(" + hardwareLocation + ") ElementID: " + elementKey + " is dead");
            // Get the element
            Element theElement = (Element)currentElements.get(elementKey);
            // Tell the bitmap
            removeFromBitmap(theElement);
            // Remove it from the device's map
            iterator.remove();
            // Add it to the remove list
            elementList.add(theElement);
          }
      }
    // Empty if every current key was found.
    return (Element[])elementList.toArray(new Element[elementList.size()]);
  }
  
  /**
   * Specific implementations of this will provide a mapping for the elements they are trying to connect.
   *
   * @return the threads name
   */
  protected abstract String threadName();
  
  /**
   * Returns a String representation of this ElementCatalogPopulator.
   *
   * @return A String representation of this ElementCatalogPopulator.
   */
  public final String toString()
  {
    return threadName();
  }
  
  /**
   * Determines whether two ElementCatalogPopulator objects are equal.  The two components are
   * equal if their String representations are equal.
   *
   * @return If true ElementCatalogPopulator is same as argument, otherwise false.
   */
  public final boolean equals(Object obj)
  {
    // Equality is by threadName, so two populators with the same name are equal even if they are
    // different threads.
    if(obj == null)
      return false;

    return(toString().equals(obj.toString()));
  }

  /**
   * Built from toString, matching equals.
   */
  public final int hashCode()
  {
    return toString().hashCode();
  }
}
