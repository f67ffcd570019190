package com.ibm.storage.hw;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Defines property names for setting the thread pool sizes for the thread
 * pools. The default thread pool sizes are defined in CommandThreadPool.
 * <p>
 * The values are read from the HardwareLayer resource bundle. If the bundle
 * or a property is missing, or a value is not a number, the default value
 * given by the caller is used.
 * </p>
 * <p>
 * For example:
 * </p>
 * <pre>#Thread pool sizes for hardware
 *VOLUME_STATE_THREAD_POOL_INITIAL_SIZE = 32
 *VOLUME_STATE_THREAD_POOL_INCREASE = 16
 *VOLUME_STATE_THREAD_POOL_MAX_SIZE = 64
 *
 *RELATIONSHIP_THREAD_POOL_INITIAL_SIZE = 32
 *RELATIONSHIP_THREAD_POOL_INCREASE = 16
 *RELATIONSHIP_THREAD_POOL_MAX_SIZE = 64
 * </pre>
 */
public final class CommandThreadPoolProperties {

  /** property for specifying the initial number of threads to allocate for
   * issuing VolumeState commands using the CommandThreadPool.
   * */
  public final static String VOLUME_STATE_THREAD_POOL_INITIAL_SIZE =
      "VOLUME_STATE_THREAD_POOL_INITIAL_SIZE";
  
  /** property for specifying the number of additional threads to allocate
   * when all existing VolumeState threads are busy and a new work request is
   * received.
   * */
  public final static String VOLUME_STATE_THREAD_POOL_INCREASE =
      "VOLUME_STATE_THREAD_POOL_INCREASE";

  /** property for specifying the maximum number of threads available in the
   * VolumeState thread pool.
   * */
  public final static String VOLUME_STATE_THREAD_POOL_MAX_SIZE =
        "VOLUME_STATE_THREAD_POOL_MAX_SIZE";
  
  /** property for specifying the initial number of threads to allocate for
   * issuing Relationship commands using the CommandThreadPool.
   * */
  public final static String RELATIONSHIP_THREAD_POOL_INITIAL_SIZE =
      "RELATIONSHIP_THREAD_POOL_INITIAL_SIZE";
  
  /** property for specifying the number of additional threads to allocate
   * when all existing Relationship threads are busy and a new work request is
   * received.
   * */
  public final static String RELATIONSHIP_THREAD_POOL_INCREASE =
      "RELATIONSHIP_THREAD_POOL_INCREASE";

  /** property for specifying the maximum number of threads available in the
   * Relationship thread pool.
   * */
  public final static String RELATIONSHIP_THREAD_POOL_MAX_SIZE =
      "RELATIONSHIP_THREAD_POOL_MAX_SIZE";

  /** property for specifying the initial number of threads to allocate for
   * issuing PathState commands using the CommandThreadPool.
   * */
  public final static String PATH_STATE_THREAD_POOL_INITIAL_SIZE =
      "PATH_STATE_THREAD_POOL_INITIAL_SIZE";
  
  /** property for specifying the number of additional threads to allocate
   * when all existing PathState threads are busy and a new work request is
   * received.
   * */
  public final static String PATH_STATE_THREAD_POOL_INCREASE =
      "PATH_STATE_THREAD_POOL_INCREASE";

  /** property for specifying the maximum number of threads available in the
   * PathState thread pool.
   * */
  public final static String PATH_STATE_THREAD_POOL_MAX_SIZE =
      "PATH_STATE_THREAD_POOL_MAX_SIZE";

  /** property for specifying the initial number of threads to allocate for
   * issuing commands in the CommandThreadPool.
   * */
  public final static String COMMAND_THREAD_POOL_INITIAL_SIZE =
  	  "COMMAND_THREAD_POOL_INITIAL_SIZE";

  /** property for specifying the number of additional threads to allocate
   * when all existing command threads are busy and a new work request is
   * received.
   * */
  public final static String COMMAND_THREAD_POOL_INCREASE =
      "COMMAND_THREAD_POOL_INCREASE";

  /** property for specifying the maximum number of threads available in the
   * command thread pool.
   * */
  public final static String COMMAND_THREAD_POOL_MAX_SIZE =
        "COMMAND_THREAD_POOL_MAX_SIZE";

  /** property for specifying the initial number of threads to allocate for
   * issuing synchronous relationship queries using the CommandThreadPool.
   * */
  public final static String SYNC_QUERY_RELATIONSHIP_THREAD_POOL_INITIAL_SIZE =
      "SYNC_QUERY_RELATIONSHIP_THREAD_POOL_INITIAL_SIZE";
  
  /** property for specifying the number of additional threads to allocate
   * when all existing synchronous relationship query threads are busy and a
   * new work request is received.
   * */
  public final static String SYNC_QUERY_RELATIONSHIP_THREAD_POOL_INCREASE =
      "SYNC_QUERY_RELATIONSHIP_THREAD_POOL_INCREASE";

  /** property for specifying the maximum number of threads available in the
   * synchronous relationship query thread pool.
   * */
  public final static String SYNC_QUERY_RELATIONSHIP_THREAD_POOL_MAX_SIZE =
      "SYNC_QUERY_RELATIONSHIP_THREAD_POOL_MAX_SIZE";

  /** the internally cached resource bundle */
  private static ResourceBundle rb = null;
  
  /**
   * Loads the HardwareLayer resource bundle if it has not been loaded yet.
   */
  private static void setupResourceBundle() {
    if (rb == null) {
      // try to load the HardwareLayer resource bundle
      try {
        // If loading fails, rb stays null, and loading is retried on every later call.
        rb = ResourceBundle.getBundle("HardwareLayer");
      } catch (MissingResourceException ex) {
        // no bundle available, the default values are used
        return;
      }
    }
  }

  /**
   * Convenience method for obtaining a resource bundle value.
   * 
   * @param propertyKey
   *          the property key related to the property being retrieved
   * @param defaultValue
   *          the default value to use if value cannot be found
   * @return propertyValue
   *          the value in the resource bundle for key passed which may be
   *          different than the default value or the default value passed
   */
  public static int getPropertyValue(String propertyKey, int defaultValue) {
    setupResourceBundle();
    if (rb != null) {
      try {
        // A value that is not a number causes a NumberFormatException, which falls to the default
        // value.
        return Integer.parseInt(rb.getString(propertyKey));
      } catch (MissingResourceException ex) {
        return defaultValue;
      } catch (Throwable ex) {
    	return defaultValue;
      }
    }
    // the resource bundle isn't set to anything
    // use the default value passed in
    return defaultValue;
  }

  /**
   * Validates the thread pool size increase value against the difference
   * between the max and the initial size. If the difference is not a multiple
   * of the increase value, then the difference itself is used as the increase.
   *
   * @param initialSize the initial thread pool size
   * @param increaseSize the thread pool increase size
   * @param maxSize the maximum thread pool size
   * @return the validated thread pool size increase value.
   */
  public static int validateThreadPoolParameters(int initialSize,
         int increaseSize, int maxSize) {
    int difference = maxSize - initialSize;
    if (difference > 0) {
      // Throws ArithmeticException when increaseSize is 0 and the difference is positive. For
      // example, with initial 32, max 64 and increase 20, the difference is 32, so the increase
      // becomes 32. With increase 16 it stays 16.
      if (difference % increaseSize > 0) {
        // the maximum range is not a perfect multiple
        // of the increase size, so set the increaseSize
        // equal to the difference between the max size
        // and the initial size
        increaseSize = difference;
      }
    }
    return increaseSize;
  }
        
}
