package demo;

import com.ibm.storage.hw.cim.CIMIndicationMonitor;

/**
 * Subscribes the demo state monitor to the CIM agent's indications.
 */
public class DemoIndicationMonitor extends CIMIndicationMonitor
{
  /**
   * @param stateMonitor the state monitor indications go to
   * @param notificationPort the port indications are delivered to
   */
  public DemoIndicationMonitor(DemoStateMonitor stateMonitor, int notificationPort)
  {
    super(stateMonitor, notificationPort);
  }

  /**
   * @return true: the demo device sends indications
   */
  protected boolean areIndicationsEnabled()
  {
    // Indications are always on for the demo device.
    return true;
  }

  protected String getIndicationHandlerClassName()
  {
    // This must match the handler class DemoDevice registers.
    return DemoDevice.HANDLER_CLASS;
  }

  protected String getIndicationFilterClassName()
  {
    // DemoDevice creates one instance of this class for each name in its FILTER_NAMES.
    return DemoDevice.FILTER_CLASS;
  }

  protected String getIndicationSubscriptionClassName()
  {
    return DemoDevice.SUBSCRIPTION_CLASS;
  }
}
