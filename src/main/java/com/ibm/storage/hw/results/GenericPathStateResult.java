package com.ibm.storage.hw.results;

import com.ibm.storage.hw.common.GenericPathIdentification;

/**
 * Result of querying the generic paths (logical disk and target port pairings) of a device.
 */
public class GenericPathStateResult extends HWCmdResult
{
  /**
   * Starts as an empty array so a success with no paths can be walked without a null check.
   */
  private GenericPathIdentification[] genericPaths = new GenericPathIdentification[0];

  /**
   * Creates a success result with no paths.
   */
  public GenericPathStateResult() { }

  /**
   * Creates a success result holding the given paths.
   *
   * @param genericPaths the paths found
   */
  public GenericPathStateResult(GenericPathIdentification[] genericPaths)
  {
    // Stored as given, so passing null replaces the empty default with null.
    this.genericPaths = genericPaths;
  }

  /**
   * @return the paths found
   */
  public GenericPathIdentification[] getGenericPaths() { return genericPaths; }
}
