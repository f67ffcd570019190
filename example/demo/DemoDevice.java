package demo;

import com.ibm.cim.CIMClass;
import com.ibm.cim.CIMDataType;
import com.ibm.cim.CIMException;
import com.ibm.cim.CIMInstance;
import com.ibm.cim.CIMOM;
import com.ibm.cim.CIMObjectPath;
import com.ibm.cim.CIMValue;

import java.util.Vector;

/**
 * The demo device: a CIM object manager (the CIMOM stand-in) holding one storage system with a few
 * volumes and target ports, the volume to port mappings, the four indication filters, the classes
 * of the indication handler and subscription, a storage configuration service and the method that
 * creates a volume.
 */
public final class DemoDevice
{
  /** Port the CIM agents listen on (CIMHardwareClient always connects to it). */
  public static final int CIMOM_PORT = 5989;

  /**
   * These class names must match those looked up by the client, the command processor and the
   * indication monitor.
   */
  public static final String SYSTEM_CLASS = "DEMO_StorageSystem";
  public static final String VOLUME_CLASS = "DEMO_StorageVolume";
  public static final String PORT_CLASS = "DEMO_FCPort";
  public static final String MAPPING_CLASS = "DEMO_VolumeMapping";
  public static final String CONFIGURATION_SERVICE_CLASS = "DEMO_StorageConfigurationService";
  public static final String FILTER_CLASS = "CIM_IndicationFilter";
  public static final String HANDLER_CLASS = "CIM_IndicationHandlerCIMXML";
  public static final String SUBSCRIPTION_CLASS = "CIM_IndicationSubscription";
  public static final String CREATE_VOLUME_METHOD = "CreateOrModifyElementFromStoragePool";

  private static final CIMDataType STRING = new CIMDataType(CIMDataType.STRING);
  private static final CIMDataType REFERENCE = new CIMDataType(CIMDataType.REFERENCE);
  /**
   * The service, filter and handler classes share these four keys.
   */
  private static final String[] SERVICE_KEYS = { "SystemCreationClassName", "SystemName", "CreationClassName", "Name" };
  private static final String[] FILTER_NAMES = { "CIM_InstCreation", "CIM_InstDeletion", "CIM_InstModification", "CIM_ProcessIndication" };

  private final CIMOM cimom;
  private final String systemName;
  private CIMClass volumeClass = null;
  private CIMClass mappingClass = null;
  /**
   * This counter is the source of volume DeviceIDs. fill uses vol0 to vol2, so the first volume
   * created through the method is vol3, which DemoMain waits for.
   */
  private int volumeCount = 0;

  private DemoDevice(CIMOM cimom, String systemName)
  {
    this.cimom = cimom;
    this.systemName = systemName;
  }

  /**
   * Starts the demo device's CIMOM at the given host and fills it.
   *
   * @param host the host the CIM agent runs on (the hardware location of its mapping)
   * @param systemName the name of the storage system the agent manages
   * @param username the CIM agent's user
   * @param password the CIM agent's password
   * @return the running CIMOM
   * @throws CIMException if the CIMOM cannot be filled
   */
  public static CIMOM start(String host, String systemName, String username, String password) throws CIMException
  {
    // The CIMOM always listens on CIMOM_PORT. Only the host comes from the caller.
    DemoDevice device = new DemoDevice(CIMOM.start(host, CIMOM_PORT, username, password), systemName);
    device.fill();
    return device.cimom;
  }

  private void fill() throws CIMException
  {
    // Classes are added before any instance is created from them.
    CIMClass system = cimom.addClass(SYSTEM_CLASS, new String[] { "Name" });
    volumeClass = cimom.addClass(VOLUME_CLASS, new String[] { "SystemName", "DeviceID" });
    CIMClass port = cimom.addClass(PORT_CLASS, new String[] { "SystemName", "DeviceID" });
    mappingClass = cimom.addClass(MAPPING_CLASS, new String[] { "Volume", "Port" });
    CIMClass service = cimom.addClass(CONFIGURATION_SERVICE_CLASS, SERVICE_KEYS);
    CIMClass filter = cimom.addClass(FILTER_CLASS, SERVICE_KEYS);
    cimom.addClass(HANDLER_CLASS, SERVICE_KEYS);
    cimom.addClass(SUBSCRIPTION_CLASS, new String[] { "Filter", "Handler" });

    CIMInstance theSystem = system.newInstance();
    theSystem.setProperty("Name", new CIMValue(systemName, STRING));
    cimom.createInstance(theSystem);

    // Two ports, port0 and port1, are created.
    CIMObjectPath[] ports = new CIMObjectPath[2];
    for (int i = 0; i < ports.length; i++) {
      CIMInstance thePort = port.newInstance();
      thePort.setProperty("SystemName", new CIMValue(systemName, STRING));
      thePort.setProperty("DeviceID", new CIMValue("port" + i, STRING));
      ports[i] = cimom.createInstance(thePort);
    }
    // i % 2 spreads the volumes over the ports: volume0 to port0, volume1 to port1, volume2 to
    // port0.
    for (int i = 0; i < 3; i++) {
      createVolume("volume" + i, ports[i % ports.length]);
    }

    CIMInstance theService = service.newInstance();
    theService.setProperty("SystemCreationClassName", new CIMValue(SYSTEM_CLASS, STRING));
    theService.setProperty("SystemName", new CIMValue(systemName, STRING));
    theService.setProperty("CreationClassName", new CIMValue(CONFIGURATION_SERVICE_CLASS, STRING));
    // The command processor finds the service by this Name.
    theService.setProperty("Name", new CIMValue(configurationServiceName(systemName), STRING));
    cimom.createInstance(theService);

    // One filter is created for each entry in FILTER_NAMES.
    for (int i = 0; i < FILTER_NAMES.length; i++) {
      CIMInstance theFilter = filter.newInstance();
      theFilter.setProperty("SystemCreationClassName", new CIMValue(SYSTEM_CLASS, STRING));
      theFilter.setProperty("SystemName", new CIMValue(systemName, STRING));
      theFilter.setProperty("CreationClassName", new CIMValue(FILTER_CLASS, STRING));
      theFilter.setProperty("Name", new CIMValue(FILTER_NAMES[i], STRING));
      cimom.createInstance(theFilter);
    }

    // This is final so the handler can capture it. Every volume created through the method is
    // mapped to port0.
    final CIMObjectPath firstPort = ports[0];
    cimom.addMethodHandler(CONFIGURATION_SERVICE_CLASS, CREATE_VOLUME_METHOD, new CIMOM.MethodHandler() {
      /**
       * Creates a volume named by the first input value and maps it to the first port.
       */
      public CIMValue invoke(CIMOM theCimom, CIMObjectPath target, Vector inParams, Vector outParams) throws CIMException
      {
        // Input element 0 must be present. String.valueOf turns a null value into the text "null".
        createVolume(String.valueOf(((CIMValue) inParams.elementAt(0)).getValue()), firstPort);
        return new CIMValue("0", STRING);
      }
    });
  }

  /**
   * Returns the Name of the storage configuration service of a system.
   *
   * @param systemName the storage system's name
   * @return the service's name
   */
  public static String configurationServiceName(String systemName)
  {
    return "StorageConfigurationService:" + systemName;
  }

  /**
   * Synchronized so that method calls and fill never hand out the same DeviceID twice. The volume
   * is created before its mapping because the mapping refers to the volume's path.
   */
  private synchronized CIMObjectPath createVolume(String elementName, CIMObjectPath port) throws CIMException
  {
    CIMInstance volume = volumeClass.newInstance();
    volume.setProperty("SystemName", new CIMValue(systemName, STRING));
    volume.setProperty("DeviceID", new CIMValue("vol" + (volumeCount++), STRING));
    volume.setProperty("ElementName", new CIMValue(elementName, STRING));
    CIMObjectPath volumePath = cimom.createInstance(volume);
    CIMInstance mapping = mappingClass.newInstance();
    mapping.setProperty("Volume", new CIMValue(volumePath, REFERENCE));
    mapping.setProperty("Port", new CIMValue(port, REFERENCE));
    cimom.createInstance(mapping);
    return volumePath;
  }
}
