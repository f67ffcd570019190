package com.ibm.storage.hw.events;

import java.io.Serializable;

/**
 * Tells the Element Catalog's listeners that a device box changed its status.  The event is sent
 * to the device box event topic through the JMS factory named by getJmsFactoryJNDI and
 * getJmsTopicJNDI.
 */
public class DeviceBoxEvent implements Serializable
{
  /**
   * Fixed for every event, so all device box events use the same factory and topic.
   */
  private static final String JMS_FACTORY_JNDI = "jms/HardwareLayerTopicConnectionFactory";
  private static final String JMS_TOPIC_JNDI = "jms/DeviceBoxEventTopic";

  private int status;
  private String deviceType = null;
  private String elementID = null;

  /**
   * Creates a device box event.
   *
   * @param status the device's status (the hardware clients send 2 for connected, 1 for
   * disconnected)
   * @param deviceType the device type of the hardware layer
   * @param elementID the device box's element ID
   * @throws EventCreationException if the device type or element ID is null or empty
   */
  public DeviceBoxEvent(int status, String deviceType, String elementID) throws EventCreationException
  {
    // No event is ever built with a null or empty type or element ID. The status is not checked.
    if (deviceType == null || deviceType.length() == 0) {
      throw new EventCreationException("A device box event needs a device type");
    }
    if (elementID == null || elementID.length() == 0) {
      throw new EventCreationException("A device box event needs an element ID");
    }
    // Assigned only after both checks pass, so a rejected event sets nothing.
    this.status = status;
    this.deviceType = deviceType;
    this.elementID = elementID;
  }

  /**
   * @return the JNDI name of the JMS factory device box events are sent through
   */
  public String getJmsFactoryJNDI() { return JMS_FACTORY_JNDI; }

  /**
   * @return the JNDI name of the topic device box events are sent to
   */
  public String getJmsTopicJNDI() { return JMS_TOPIC_JNDI; }

  /**
   * @return the device's status
   */
  public int getStatus() { return status; }

  /**
   * @return the device type
   */
  public String getDeviceType() { return deviceType; }

  /**
   * @return the device box's element ID
   */
  public String getElementID() { return elementID; }

  /**
   * @return the status, device type and element ID
   */
  public String toString()
  {
    return "DeviceBoxEvent(status=" + status + ", type=" + deviceType + ", element=" + elementID + ")";
  }
}
