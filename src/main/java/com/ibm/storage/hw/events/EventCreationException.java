package com.ibm.storage.hw.events;

/**
 * Thrown when an event cannot be built from the values given.
 */
public class EventCreationException extends Exception
{
  /**
   * Constructs an EventCreationException.
   *
   * @param msg the detail message
   */
  public EventCreationException(String msg)
  {
    // Only the message is kept; no cause is attached.
    super(msg);
  }
}
