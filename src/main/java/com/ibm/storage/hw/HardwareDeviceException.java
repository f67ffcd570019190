/*
 * Device-specific HardwareException that adds no state; each constructor passes its arguments
 * unchanged to the matching HardwareException constructor.
 */
package com.ibm.storage.hw;

public class HardwareDeviceException extends HardwareException
{

  public HardwareDeviceException() { super(); }

  public HardwareDeviceException( String hwMessage, String msg )
  {
    super( hwMessage, msg );
  }

  public HardwareDeviceException( String hwMessage, String[] msgInserts, String msg )
  {
    super( hwMessage, msgInserts, msg );
  }

}
