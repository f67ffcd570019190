package com.ibm.storage.hw;

import com.ibm.storage.hw.log.Trace;
import com.ibm.storage.management.ec.events.MessageEvent;
import com.ibm.storage.management.ec.events.MessageEventException;
import com.ibm.storage.management.ec.proxy.ServiceProviderProxy;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * The ElementCatalogEventNotifier class manages a thread that controls event notification
 * to specific jmsTopic nodes.
 *
 * Queued events are keyed by <factory JNDI>:<topic JNDI>:<event class>.  For each key an
 * ElementCatalogJMSTopicEventNotifier thread is created on demand, and every event with that key is
 * handed to that thread, which sends it to the corresponding JMS Topic.
 *
 * Each ElementCatalogJMSTopicEventNotifier thread implements the IElementCatalogListener and is woken
 * up on each elementCatalogEvent to send its pending events.
 *
 * Any errors that occur when sending the events are only available in the contained Trace repository.
 * Events that failed to be sent are kept and sent again later.
 */
public final class ElementCatalogEventNotifier extends Thread implements IElementCatalogListener
{
  /**
   * The HardwareClient associated with this notifier
   */
  private HardwareClient hardwareClient = null;
  /**
   * Controls the iteration of the run loop.
   */
  private ConcurentRefreshCache refreshCache = null;
  /**
   * Queue of TheEventInfo objects waiting to be dispatched.
   */
  private List eventList = null;
  /**
   * If true the thread is to continue running, if false the thread will die
   */
  private boolean threadRunning = true;
  /**
   * The collection of ElementCatalogJMSTopicEventNotifier threads
   */
  private Hashtable eventNotifiers = null;
  
  /**
   * Starting size of the per-key notifier table; it grows as more keys appear.
   */
  private final static int INITIAL_CAPACITY_EVENT_NOTIFIERS = 10;
 
  /**
   * Creates a new ElementCatalogEventNotifier.  
   *
   * @param hardwareClient The HardwareClient associated with this ElementCatalogEventNotifier.
   */
  public ElementCatalogEventNotifier(HardwareClient hardwareClient)
  {
    this.hardwareClient = hardwareClient;
    eventList = new ArrayList();
    eventNotifiers = new Hashtable(INITIAL_CAPACITY_EVENT_NOTIFIERS);
    refreshCache = new ConcurentRefreshCache();
    // We must turn cache notify ON so that we ensure that the thread that does the refresh
    // is the one that is evented.
    refreshCache.turnCacheNotifyOn();
  }

  /**
   * Instructs the thread to stop and perform its final resource cleanups.
   */
  public void stopThread()
  {
    // Set before notifying so the woken run loop sees the stop and exits.
    threadRunning = false;
    // Make sure we don't die in the refreshCache.callWait() call
    refreshCache.callNotify();
    // Held while iterating so no new notifier is added during the stop pass.
    synchronized(eventNotifiers)
      {
        Iterator theIterator = eventNotifiers.values().iterator();
        while(theIterator.hasNext())
          {
            ElementCatalogJMSTopicEventNotifier eNotifier = (ElementCatalogJMSTopicEventNotifier)theIterator.next();
            if(eNotifier != null)
              eNotifier.stopThread();
          }
      }
  }
  
  /**
   * Do not call this from any class other than the ElementCatalogEventNotifier class.
   *
   * The core of the ElementCatalogEventNotifier thread.  If the thread hasn't been stopped, it
   * processes all of the available events provided by others.
   */
  public void run()
  {
    // A stopThread call made before start is overridden here.
    threadRunning = true;
    while(threadRunning)
      {
        // The size check is unsynchronized; the remove under the lock below is the only one, so
        // one consumer thread is assumed.
        while((eventList.size() > 0) && threadRunning)
          {
            // Get the next available TheEventInfo
            TheEventInfo theEvent = null;
            // Lock matches addToQueue, which is synchronized on this same object.
            synchronized(this)
              {
                  theEvent = (TheEventInfo)eventList.remove(0);
              }
              // Check to see if we have a ElementCatalogJMSTopicEventNotifier thread available.
              // If so get the handle to it, if not go create a new one.
              ElementCatalogJMSTopicEventNotifier eventNotifier = 
                (ElementCatalogJMSTopicEventNotifier)eventNotifiers.get(theEvent.jmsTopicNotifierKey());
              // Only this thread creates notifiers, so no second check is needed inside the lock.
              if(eventNotifier == null)
                {
                  // Keep others away from the notifier table until the new notifier is registered
                  synchronized(eventNotifiers)
                    {
                      try
                        {
                          eventNotifier = 
                            new ElementCatalogJMSTopicEventNotifier(this, 
                                                                    theEvent.factoryJNDI, 
                                                                    theEvent.topicJNDI, 
                                                                    theEvent.theEventType);
                        }
                      catch(RuntimeException ex)
                        {
                          // On failure the event is traced and dropped; it is never re-queued.
                          Trace.trace(2048L, this, "run()", "Failure creating event notifier for " + theEvent.toString() + ": " + ex.getMessage());
                          Trace.exception(this, "run()", ex);
                          // The continue only skips this event, and the inner loop goes on with
                          // the next one.
                          continue;
                        }
                      // Start the new thread off and running
                      eventNotifier.start();
                      
                      // Add to the eventNotifiers Table
                      eventNotifiers.put(theEvent.jmsTopicNotifierKey(), eventNotifier);
                    }
                  // Reached only after a successful create and registration.
                  Trace.trace(8192L, this, "run()", "(" + hardwareClient.getHardwareLocation() + ") New JMS topic event notifier has been created for " + theEvent.jmsTopicNotifierKey());
                }
              // Send the event
              eventNotifier.addToQueue(theEvent.theEvent);
            }
        // Events added after the queue empties were already recorded in the cache, so this wait
        // does not miss them.
        if(threadRunning)
          refreshCache.callWait();
      }
  }

  /**
   * This is called whenever the Element Catalog has been updated with new information.  It wakes
   * up this thread and every ElementCatalogJMSTopicEventNotifier thread.
   */
  public void elementCatalogEvent()
  {
    // Each ElementCatalogJMSTopicEventNotifier has its own cache and it needs to be notified
    // as well as ourself
    refreshCache.callNotify();
    // Locks the table so notifiers added by run do not disturb the iteration.
    synchronized(eventNotifiers)
      {
        Iterator theIterator = eventNotifiers.values().iterator();
        while(theIterator.hasNext())
          {
            ElementCatalogJMSTopicEventNotifier eNotifier = (ElementCatalogJMSTopicEventNotifier)theIterator.next();
            if(eNotifier != null)
              eNotifier.elementCatalogEvent();
          }
      }
  }

  /**
   * Helper class that associates a factory JNDI name, a topic JNDI name and the event to be sent.
   */
  final class TheEventInfo
  {
    public String factoryJNDI = null;
    public String topicJNDI = null;
    public Serializable theEvent = null;
    public Class theEventType = null;
    
    /**
     * Creates a new TheEventInfo object.
     *
     * @param factoryJNDI The factory connection name that this event is to be sent to
     * @param topicJNDI The JMS Topic that this event needs to be sent to.
     * @param theEvent The Serializable object that contains the event to send 
     */
    public TheEventInfo(String factoryJNDI, String topicJNDI, Serializable theEvent)
    {
      this.factoryJNDI = factoryJNDI;
      this.topicJNDI = topicJNDI;
      this.theEvent = theEvent;
      // The runtime class is captured because notifiers are keyed and type-checked by the exact
      // class.
      this.theEventType = theEvent.getClass();
    }

    /**
     * Returns the jmsTopicNotifierKey that associates the to JNDI names and the element type required for notification.
     *
     * @return The jmsTopicNotifierKey that owns this event
     */
    public String jmsTopicNotifierKey()
    {
      // Example: "F", "T" and a java.lang.String event give the key "F:T:java.lang.String".
      return ( factoryJNDI + ":" + 
               topicJNDI + ":" + 
               theEventType.getName() );
    }
    
    /**
     * Returns a String representation of this TheEventInfo
     *
     * @return This TheEventInfo object as a String
     */
    public String toString()
    {
      return ( factoryJNDI + ":" + 
               topicJNDI + ":" + 
               theEventType.getName() + ":" + 
               theEvent.toString() );
    }
  }

  /**
   * Allows other classes within the Element Catalog the ability to add themselves to a thread-safe
   * fifo list of events waiting to be dispatched.
   *
   * Any errors that may occur will be dealt later when we retrieve it.
   *
   * @param factoryJNDI The factory conneciton name that this event is to be sent to
   * @param topicJNDI The remote JMS Topic that this event needs to be sent to.
   * @param theEvent The event object to send 
   */
  public synchronized void addToQueue(String factoryJNDI, String topicJNDI, Serializable theEvent)
  {
    // Incomplete requests are dropped silently, with no trace.
    if( (factoryJNDI == null) || 
        (topicJNDI == null) ||
        (theEvent == null) )
      // Ignore incomplete requests
      return;

    // Create a new TheEventInfo
    eventList.add(new TheEventInfo(factoryJNDI, topicJNDI, theEvent));
    // Make sure we have the right object to refresh
    refreshCache.callNotify();
  }
  
  /**
   * A helper class that uniquely identifies a remote JMS Topic keyed by the local JMS Topic's factory name, 
   * topic name and the class of elements which require event notification to the remote JMS Topic.
   */
  public static final class ElementCatalogJMSTopicEventNotifier extends Thread implements IElementCatalogListener
  {
    /**
     * The instance of the parent container
     */
    private final ElementCatalogEventNotifier outer;
    /**
     * Controls the iteration of the run loop that sends elements to remote JMSTopics
     */
    private ConcurentRefreshCache topicRefreshCache = null;
    /**
     * All of the element events that need to be sent to the associated remoteJMSTopic
     */
    private List eventList = null;
    /**
     * If true the thread is to continue running, if false the thread will die
     */
    private boolean topicThreadRunning = true;
    /**
     * The factory connection name that manages this connection to the topic
     */
    private String factoryJNDI = null;
    /**
     * The remote topic connection name that this object will send all its events to
     */
    private String topicJNDI = null;
    /**
     * The type of element that this ElementCatalogJMSTopicEventNotifier is responsible for
     */
    private Class eventType = null;
    
    /**
     * Creates a new ElementCatalogJMSTopicEventNotifier.  
     *
     * @param outer The owning ElementCatalogEventNotifier
     * @param factoryJNDI The factory connection name that manages this connection to the topic
     * @param topicJNDI The remote topic connection name that this object will send all its events to
     * @param eventType The type of event this notifier accepts
     * @throws RuntimeException Will throw a RuntimeException if the eventType is null
     */
    public ElementCatalogJMSTopicEventNotifier(ElementCatalogEventNotifier outer, String factoryJNDI, String topicJNDI, Class eventType)
    {
        // Gives access to the owner's hardwareClient, since this nested class is static.
        this.outer = outer;

        // Initialize everything
        topicThreadRunning = true;
        this.factoryJNDI = factoryJNDI;
        this.topicJNDI = topicJNDI;
        this.eventType = eventType;
        // Create our event ArrayList
        eventList = new ArrayList();
        // Checked after the list is created, but a throw still leaves the object unusable; the
        // caller catches it and drops the event.
        if(this.eventType == null)
          throw new RuntimeException("Invalid null event type for factoryJNDI=" + factoryJNDI + ", topicJNDI=" + topicJNDI);
        // Create the refresh cache
        topicRefreshCache = new ConcurentRefreshCache();
        // We must turn cache notify ON so that we ensure that the thread that does the refresh
        // is the one that is evented.
        topicRefreshCache.turnCacheNotifyOn();
    }

    /**
     * Instructs the thread to stop and perform its final resource cleanups.
     */
    public void stopThread()
    {
      // Set before notifying so the loop leaves callWait and sees the stop.
      topicThreadRunning = false;
      // Make sure we don't die in the refreshCache.callWait() call
      topicRefreshCache.callNotify();
    }

    /**
     * Do not call this from any class other than the ElementCatalogJMSTopicEventNotifier class.
     *
     * The core of the ElementCatalogJMSTopicEventNotifier thread where it processes the element events
     * and sends them to the remote JMS topic.
     */
    public void run()
    {
      // A stopThread call made before start is overridden here.
      topicThreadRunning = true;
      while(topicThreadRunning)
          {
              boolean hadToWaitForECSetup = false;
              // While we are not connected to the EC and the thread is running
              while(!outer.hardwareClient.isConnectedToEC() && topicThreadRunning)
                  {
                      // Each pass blocks until an elementCatalogEvent, addToQueue or stop wakes
                      // it, then checks the connection again.
                      hadToWaitForECSetup = true;
                      Trace.trace(4096L, this, "run()", "(" + outer.hardwareClient.getHardwareLocation() + ") Element Catalog Setup has not been completed, EC Notifier will wait until completed");
                      topicRefreshCache.callWait();
                  }
              if(hadToWaitForECSetup)
                  Trace.trace(8192L, this, "run()", "(" + outer.hardwareClient.getHardwareLocation() + ") Element Catalog Setup has been completed, EC Notifier will now continue");
              // Each pass sends a whole batch, all events queued so far, in one message.
              while((eventList.size() > 0) && topicThreadRunning)
                {
                  ServiceProviderProxy serviceProvider = outer.hardwareClient.getServiceProvider();
                  // Events stay queued; the pending notify makes the next callWait return at once
                  // so the loop retries.
                  if(serviceProvider == null)
                      {
                          Trace.trace(4096L, this, "run()", "(" + outer.hardwareClient.getHardwareLocation() + ") The service provider was null, will wait for EC connection to establish");
                          // Notify so we don't get stuck
                          topicRefreshCache.callNotify();
                          // Ask the hardware layer to reconnect to the EC
                          outer.hardwareClient.getHardwareLayer().reconnectToEC();
                          // Leaves the send loop without losing the queued events.
                          break;
                      }

                  // Create our array
                  Object[] theEvents = null;
                  // Taken before locking; events added meanwhile are still picked up by toArray,
                  // which sizes the array to the list, and arrLen is then set to the array's length.
                  int arrLen = eventList.size();
                  // Lock matches the synchronized addToQueue, so snapshot and clear are atomic
                  // with respect to additions.
                  synchronized(this)
                    {
                      // we must synchronize on this
                      theEvents = eventList.toArray((Object[])Array.newInstance(eventType, arrLen));
                      // Clear out the list;
                      eventList.clear();
                    }
                    arrLen = theEvents.length;
                    String[] eventStrings = new String[arrLen];
                    for(int i = 0 ; i < arrLen ; i++)
                      eventStrings[i] = theEvents[i].toString();
                    Trace.trace(8192L, this, "run()", "(" + outer.hardwareClient.getHardwareLocation() + ") Sending " + theEvents.length + " events: ", eventStrings);
                  // Create a message event with the array of elements
                  boolean wasSuccessful = false;
                  try
                    {
                      // Send to the remote JMS Topic
                      serviceProvider.event(factoryJNDI, topicJNDI, new MessageEvent(theEvents));
                      // Set only if event() returned without throwing.
                      wasSuccessful = true;
                      Trace.trace(8192L, this, "run()", "(" + outer.hardwareClient.getHardwareLocation() + ") " + theEvents.length + " events have been successfully sent");
                    }
                  catch(MessageEventException ex)
                    {
                      // Failure building the message event
                      Trace.trace(4096L, this, "run()", "Failure building notify events: " + ex.getMessage());
                      Trace.exception(this, "run()", ex);
                    }
                  catch(Exception ex)
                    {
                      // Everything else
                      Trace.trace(4096L, this, "run()", "Failure sending notify events: " + ex.getMessage());
                      Trace.exception(this, "run()", ex);
                    }
                  // Failed events go back at the head so the order is kept ahead of anything
                  // queued since.
                  if(!wasSuccessful)
                    {
                        Trace.trace(8192L, this, "run()", "(" + outer.hardwareClient.getHardwareLocation() + ") " + theEvents.length + " events have failed to be sent, will try again...", eventStrings);
                      // Put the messages back into the list, in the correct order
                      synchronized(this)
                        {
                          // Inserting at index 0 from last to first restores the original order,
                          // so {a,b} ends up as a,b,... again.
                          for(int i = (arrLen - 1) ; i >= 0 ; i--)
                            eventList.add(0, theEvents[i]);
                        }
                      // Notify so we don't get stuck
                      topicRefreshCache.callNotify();
                      // Ask the hardware layer to reconnect to the EC
                      outer.hardwareClient.getHardwareLayer().reconnectToEC();
                      // The notify above makes the next callWait return at once, so the retry
                      // follows without waiting for a new event.
                      break;
                    }
                }
              // A notify that is already pending makes this return at once, so new events are
              // never left waiting.
              if(topicThreadRunning)
                // We only wait if nothing has come in, otherwise we potentially hog the whole queue that we shouldn't
                topicRefreshCache.callWait();
            }
    }

    /**
     * This is called whenever the Element Catalog has been updated with new information.  This
     * provides us with an event that we can use as an indicator to send the events to the remote
     * JMS Topic.
     */
    public void elementCatalogEvent()
    {
      // Remembered if this thread is not yet waiting, because cache notify is on.
      topicRefreshCache.callNotify();
    }

    /**
     * Allows other classes within the Element Catalog the ability to add themselves to a thread-safe
     * fifo list given it has the same type and associated topic as this JMS Topic Event Notifier.
     *
     * @param theEvent The event that is to be sent
     */
    public synchronized void addToQueue(Serializable theEvent)
    {
      // Null events are dropped silently.
      if(theEvent == null)
        // Just ignore it
        return;

      // Check to make sure we were passed the proper class
      if(eventType.getName().equals(theEvent.getClass().getName()) == false)
        {
          // Only the exact class is accepted; subclasses are rejected because toArray builds an
          // array of eventType.
          Trace.trace(2048L, this, "addToQueue(Serializable)", "(" + outer.hardwareClient.getHardwareLocation() + ") Invalid event type for the event " + theEvent + ", must be of the type " + eventType.getName());
          // Throw it away, for now
          return;
        }
      // Queue the event
      eventList.add(theEvent);
      // Wakes the sender, or leaves a pending notification if it is busy.
      topicRefreshCache.callNotify();
    }
  }
}
