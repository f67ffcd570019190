package com.ibm.storage.hw.ec;

/**
 * Constants of the Element Catalog element IDs.  A device box element ID has the form
 * <code>&lt;type&gt;:DeviceBox:&lt;device&gt;</code>; any other element ID has the form
 * <code>&lt;type&gt;:&lt;device&gt;:&lt;object&gt;</code>.
 */
public final class ECConstants
{
  /**
   * The middle token of a device box element ID, e.g. DEMO:DeviceBox:S1; other IDs have the device
   * there.
   */
  private static final String DEVICE_BOX = "DeviceBox";

  private ECConstants() { }

  /**
   * Returns the token that marks a device box element ID.
   *
   * @return "DeviceBox"
   */
  public static String deviceBoxConstant()
  {
    return DEVICE_BOX;
  }
}
