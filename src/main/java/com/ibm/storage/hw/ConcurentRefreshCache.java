package com.ibm.storage.hw;

/**
 * Helper class for threads using a simple cache.  The ConcurentRefreshCache allows threads to utilize cached
 * states and wait efficiently for the one thread that has been designed to actually go do the real work and 
 * then notify accordingly.  This approach allows only one thread to do the real work, as opposed to every 
 * thread independently trying to do the real work.
 */
public final class ConcurentRefreshCache
{
  /**
   * While false, callNotify wakes a waiter but leaves nothing pending, so a notify sent before
   * callWait is lost.
   */
  private boolean cacheNotify = false;   // Notify Cache Flag
  /**
   * False means a notification arrived with no waiter, so the next callWait returns at once
   * instead of blocking.
   */
  private boolean performWait = true;    // Cache Valid Flag
  
  /**
   * Constructs a ConcurentRefreshCache.
   */
  public ConcurentRefreshCache()
  {
    cacheNotify = false;
    performWait = true;
  }
  
  /**
   * Turns notification caching on.
   */
  public synchronized void turnCacheNotifyOn()
  {
    cacheNotify = true;
  }
  
  /**
   * Turns notification caching off.
   */
  public synchronized void turnCacheNotifyOff()
  {
    cacheNotify = false;
  }

  /**
   * Issues notification by calling notify() on this ConcurentRefreshCache.
   */
  public synchronized void callNotify()
  {
    // Only with caching on is the notification remembered for a thread that has not yet reached
    // callWait.
    if(cacheNotify)
      performWait = false;
    notify();
  }
  
  /**
   * Issues notification by calling notifyAll() on this ConcurentRefreshCache.
   */
  public synchronized void callNotifyAll()
  {
    if(cacheNotify)
      performWait = false;
    notifyAll();
  }

  /**
   * Issues a pending wait by calling wait() on this ConcurentRefreshCache.
   */
  public synchronized void callWait()
  {
    // A pending notification is consumed without waiting; an interrupt simply ends the wait as if
    // notified.
    if(performWait)
      {
        try { wait(); } catch(InterruptedException ex) { }
      }
    // Resetting here means one pending notification satisfies exactly one callWait.
    performWait = true;
  }

  /**
   * Issues a pending wait for a maximum of timeout milliseconds by calling wait(int timeout) on 
   * this ConcurentRefreshCache.
   *
   * @param timeout The time to wait in milliseconds
   */
  public synchronized void callWait(int timeout)
  {
    if(performWait)
      {
        try { wait(timeout); } catch(InterruptedException ex) { }
      }
    performWait = true;
  }

  /**
   * Clears any pending notification.
   */
  public synchronized void clearCache()
  {
    performWait = true;
  }

  /**
   * Returns true if this ConcurentRefreshCache has a notification pending, otherwise false.
   *
   * @return whether this ConcurentRefreshCache has a notification pending
   */
  public synchronized boolean hasCachedRefresh()
  {
    // The answer may already be stale when the caller acts on it.
    return !performWait;
  }
}
