package com.ibm.storage.hw;

/**
 * Serves as a general exception to be thrown by CommandThreadPool constructor
 * calls.
 */
public class CommandThreadPoolCreationException extends Exception {

  
  /**
   * Leaves the exception message null.
   */
  public CommandThreadPoolCreationException() {
  }
  
  /**
   * Constructs a new CommandThreadPoolCreationException.
   * 
   * @param message the message passed into the exception
   */
  public CommandThreadPoolCreationException(String message) {
    // The message is the only detail; no cause is attached.
    super(message);
  }
  

}
