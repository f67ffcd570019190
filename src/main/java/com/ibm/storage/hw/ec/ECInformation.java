package com.ibm.storage.hw.ec;

import com.ibm.storage.hw.common.HardwareProperties;
import com.ibm.storage.rm.util.PropertyException;

/**
 * The Element Catalog's endpoint, read from the EC_HOSTNAME, EC_PORT, EC_USERNAME and
 * EC_PASSWORD keys of the HardwareLayer property file.
 */
public class ECInformation extends HardwareProperties
{
  /**
   * Reads the Element Catalog's endpoint.
   *
   * @param propertyFileKey placeholder for the property file's key; the file is read as it is
   * @throws PropertyException if the property file cannot be read or the port is not a number
   */
  public ECInformation(byte[] propertyFileKey) throws PropertyException
  {
    // Same file and rules as HardwareProperties; only the prefix differs, so EC_HOSTNAME, EC_PORT,
    // EC_USERNAME and EC_PASSWORD are read.
    super(propertyFileKey, "EC_");
  }
}
