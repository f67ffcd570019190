package com.ibm.storage.hw.common;

/**
 * A generic path: the pairing of a logical disk with a target port.
 */
public class GenericPathIdentification extends PathIdentification
{
  private String logicalDisk = null;
  private String targetPort = null;

  /**
   * Creates a generic path.
   *
   * @param logicalDisk the logical disk
   * @param targetPort the target port the logical disk is reached through
   */
  public GenericPathIdentification(String logicalDisk, String targetPort)
  {
    this.logicalDisk = logicalDisk;
    this.targetPort = targetPort;
  }

  /**
   * @return the logical disk
   */
  public String getLogicalDisk() { return logicalDisk; }

  /**
   * @return the target port
   */
  public String getTargetPort() { return targetPort; }

  /**
   * @return the logical disk and target port
   */
  public String toString()
  {
    // getPathState in the demo compares paths by this text, so paths with the same disk and port
    // match. Null fields print as "null".
    return logicalDisk + " -> " + targetPort;
  }
}
