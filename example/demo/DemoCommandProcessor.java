package demo;

import com.ibm.cim.CIMDataType;
import com.ibm.cim.CIMValue;
import com.ibm.storage.hw.cim.CIMCommandException;
import com.ibm.storage.hw.cim.CIMCommandProcessor;
import com.ibm.storage.hw.cim.CIMCommandProcessorStartupException;
import com.ibm.storage.hw.results.CommandResult;

import java.util.Vector;

/**
 * Runs the demo device's commands on its storage configuration service.
 */
public class DemoCommandProcessor extends CIMCommandProcessor
{
  /**
   * @param hardwareClient the client of the CIM agent the commands go to
   * @throws CIMCommandProcessorStartupException never: the demo processor needs nothing more
   */
  public DemoCommandProcessor(DemoCIMHardwareClient hardwareClient) throws CIMCommandProcessorStartupException
  {
    // The processor needs nothing beyond the superclass, so it never throws the declared exception
    // itself.
    super(hardwareClient);
  }

  /**
   * Creates a volume on a storage system.
   *
   * @param systemName the storage system
   * @param volumeName the new volume's name
   * @return the device's return code, or the failure's message key
   */
  public CommandResult createVolume(String systemName, String volumeName)
  {
    Vector inParams = new Vector();
    // The volume name is the only input value. The device's method handler reads it as input
    // element 0.
    inParams.addElement(new CIMValue(volumeName, new CIMDataType(CIMDataType.STRING)));
    try {
      // No output values are expected. The demo device answers "0" when the volume is created.
      int returnCode = runCommand(systemName, DemoDevice.CREATE_VOLUME_METHOD, inParams, new Vector());
      return new CommandResult(returnCode, null, null, new String[0]);
    } catch (CIMCommandException ex) {
      // A failure is returned as a result, not thrown, so a pool worker always gets a
      // CommandResult back.
      return (CommandResult) ((DemoHardwareLayer) getHardwareClient().getHardwareLayer()).failureResult(ex, CommandResult.class);
    }
  }

  protected String getStorageConfigurationConstant()
  {
    return DemoDevice.CONFIGURATION_SERVICE_CLASS;
  }

  protected String getStorageSystemConstant()
  {
    return DemoDevice.SYSTEM_CLASS;
  }

  protected String getStorageConfigurationName(String systemName)
  {
    // This must equal the Name that DemoDevice gives its service. Both use the same helper, for
    // example StorageConfigurationService:DS0001.
    return DemoDevice.configurationServiceName(systemName);
  }
}
