package com.ibm.storage.hw.common;

import com.ibm.storage.rm.util.PropertyException;
import com.ibm.storage.rm.util.PropertyReader;

/**
 * The hardware layer's own endpoint, read from the HW_HOSTNAME, HW_PORT, HW_USERNAME and
 * HW_PASSWORD keys of the HardwareLayer property file.  A key that is missing gives null (or -1
 * for the port).
 */
public class HardwareProperties
{
  /**
   * Base name passed to PropertyReader; the same file holds the HW_ and EC_ keys and TRACE_MASK.
   */
  private static final String PROPERTY_FILE_NAME = "HardwareLayer";

  private String hostName = null;
  /**
   * Stays -1 when the port key is missing.
   */
  private int portNumber = -1;
  private String username = null;
  private String password = null;

  /**
   * Reads the hardware layer's endpoint.
   *
   * @param propertyFileKey placeholder for the property file's key; the file is read as it is
   * @throws PropertyException if the property file cannot be read or the port is not a number
   */
  public HardwareProperties(byte[] propertyFileKey) throws PropertyException
  {
    this(propertyFileKey, "HW_");
  }

  /**
   * Reads an endpoint from the keys that start with the given prefix.
   *
   * @param propertyFileKey placeholder for the property file's key; the file is read as it is
   * @param keyPrefix the prefix of the HOSTNAME, PORT, USERNAME and PASSWORD keys
   * @throws PropertyException if the property file cannot be read or the port is not a number
   */
  protected HardwareProperties(byte[] propertyFileKey, String keyPrefix) throws PropertyException
  {
    PropertyReader reader = new PropertyReader(PROPERTY_FILE_NAME);
    hostName = reader.getPropertyValue(keyPrefix + "HOSTNAME");
    username = reader.getPropertyValue(keyPrefix + "USERNAME");
    password = reader.getPropertyValue(keyPrefix + "PASSWORD");
    // Each key is the prefix plus the name, e.g. HW_PORT here or EC_PORT for ECInformation.
    String port = reader.getPropertyValue(keyPrefix + "PORT");
    if (port != null) {
      try {
        // Surrounding spaces are not trimmed, so a value like " 1234" is rejected.
        portNumber = Integer.parseInt(port);
      } catch (NumberFormatException ex) {
        // A bad port fails the whole read, so the host, user and password read above are not kept
        // either.
        throw new PropertyException("The value of " + keyPrefix + "PORT is not a port number: " + port);
      }
    }
  }

  /**
   * @return the host name, or null when it is not set
   */
  public String getHostName() { return hostName; }

  /**
   * @return the port number, or -1 when it is not set
   */
  public int getPortNumber() { return portNumber; }

  /**
   * @return the user name, or null when it is not set
   */
  public String getUsername() { return username; }

  /**
   * @return the password, or null when it is not set
   */
  public String getPassword() { return password; }
}
