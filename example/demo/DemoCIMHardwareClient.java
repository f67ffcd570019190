package demo;

import com.ibm.cim.CIMObjectPath;
import com.ibm.storage.hw.ClientStartupException;
import com.ibm.storage.hw.CommandThreadPool;
import com.ibm.storage.hw.CommandThreadPoolCreationException;
import com.ibm.storage.hw.CommandThreadPoolProperties;
import com.ibm.storage.hw.HardwareException;
import com.ibm.storage.hw.HardwareLayer;
import com.ibm.storage.hw.StateMonitor;
import com.ibm.storage.hw.cim.CIMCommandException;
import com.ibm.storage.hw.cim.CIMCommandProcessorStartupException;
import com.ibm.storage.hw.cim.CIMHardwareClient;
import com.ibm.storage.hw.cim.CIMHardwareException;
import com.ibm.storage.hw.ec.ECConstants;
import com.ibm.storage.hw.results.CommandResult;
import com.ibm.storage.hw.results.GenericPathStateResult;
import com.ibm.storage.management.ec.common.Element;

/**
 * The demo layer's client of one CIM agent.  It keeps the memory map of the agent's storage
 * systems, the state monitor that populates the Element Catalog and receives indications, and a
 * command thread pool that runs volume creations through the command processor.
 */
public class DemoCIMHardwareClient extends CIMHardwareClient
{
  /**
   * Heartbeat timeout used when the property file sets none; short, so a lost agent is seen soon.
   */
  public static final int DEFAULT_HEARTBEAT_TIMEOUT_SECS = 3;

  /** Command thread pool sizes used when the property file sets none. */
  private static final int DEFAULT_COMMAND_POOL_INITIAL_SIZE = 2;
  private static final int DEFAULT_COMMAND_POOL_INCREASE = 2;
  private static final int DEFAULT_COMMAND_POOL_MAX_SIZE = 4;

  private DemoMemoryMap memoryMap = null;
  private DemoCommandProcessor commandProcessor = null;
  private DemoPathStateProcessor pathStateProcessor = null;
  private CommandThreadPool commandPool = null;
  private volatile DemoStateMonitor stateMonitor = null;

  /**
   * Starts a client of the CIM agent at the given location.
   *
   * @param hardwareLayer the demo layer
   * @param location the hardware location of the CIM agent
   * @param username the CIM agent's user
   * @param password the CIM agent's password
   * @param notificationPort the port the agent's indications are delivered to
   * @throws ClientStartupException if the client's parts cannot be started
   */
  public DemoCIMHardwareClient(HardwareLayer hardwareLayer, String location, String username, String password,
      int notificationPort) throws ClientStartupException
  {
    // The location is passed twice to the superclass constructor, once in each of two parameter
    // positions.
    super(hardwareLayer, location, username, password, location, notificationPort, DEFAULT_NAMESPACE);
    memoryMap = new DemoMemoryMap();
    pathStateProcessor = new DemoPathStateProcessor(this);
    // Pool sizes come from the property file, or from the defaults. With the defaults (2, 2, 4),
    // the pool starts with 2 workers and grows by 2 up to 4.
    int initialSize = CommandThreadPoolProperties.getPropertyValue(CommandThreadPoolProperties.COMMAND_THREAD_POOL_INITIAL_SIZE, DEFAULT_COMMAND_POOL_INITIAL_SIZE);
    // The pool maximum is taken from calculateMaxServerAccessThreads, so the pool never runs more
    // commands than the client allows at once against the agent.
    int maxSize = calculateMaxServerAccessThreads();
    // The increase is checked against the initial and maximum sizes before the pool is built.
    int increase = CommandThreadPoolProperties.validateThreadPoolParameters(initialSize,
        CommandThreadPoolProperties.getPropertyValue(CommandThreadPoolProperties.COMMAND_THREAD_POOL_INCREASE, DEFAULT_COMMAND_POOL_INCREASE), maxSize);
    try {
      // The processor must exist before the pool. The pool is given it with the method name and
      // parameter types, which must match DemoCommandProcessor.createVolume(String, String).
      commandProcessor = new DemoCommandProcessor(this);
      commandPool = new CommandThreadPool(location, initialSize, increase, maxSize, commandProcessor, "createVolume",
          CommandResult.class, new Class[] { String.class, String.class });
    } catch (CIMCommandProcessorStartupException ex) {
      // A processor startup failure keeps its own message key and inserts.
      throw new ClientStartupException(ex.hwMessage(), ex.messageInserts(), ex.getMessage());
    } catch (CommandThreadPoolCreationException ex) {
      // A pool creation failure has no message key of its own, so a fixed key with no inserts is
      // used, and the cause's text is kept.
      throw new ClientStartupException("IWNH9999E", new String[0], ex.getMessage());
    }
    // The monitor is created after the pool, so a startup failure above leaves no monitor. The
    // field is volatile, so a thread calling getStateMonitor sees either null or the finished
    // monitor.
    stateMonitor = new DemoStateMonitor(this);
    // A connection made before the monitor was stored notified nobody, so pass the refresh on once.
    stateMonitor.cimClientRefresh();
  }

  /**
   * Creates a volume on a storage system of this agent, on a worker of the command thread pool.
   *
   * @param systemName the storage system
   * @param volumeName the new volume's name
   * @return the command's result
   */
  public CommandResult createVolume(String systemName, String volumeName)
  {
    // The argument order must follow the parameter types given to the pool: system name first,
    // then volume name.
    return (CommandResult) commandPool.getWorkResult(commandPool.issueCommand(new Object[] { systemName, volumeName }));
  }

  /**
   * @return the generic paths of this agent's devices, or the failure's message key
   */
  public GenericPathStateResult queryAllGenericPaths()
  {
    try {
      return new GenericPathStateResult(pathStateProcessor.queryAllGenericPaths());
    } catch (HardwareException ex) {
      // A failure is returned as a result that carries a message key, not thrown. The cast ties
      // this client to DemoHardwareLayer.
      return (GenericPathStateResult) ((DemoHardwareLayer) getHardwareLayer()).failureResult(ex, GenericPathStateResult.class);
    }
  }

  /**
   * @return the memory map of this agent's storage systems
   */
  public DemoMemoryMap getMemoryMap()
  {
    return memoryMap;
  }

  /**
   * @return the state monitor, or null while the client is being constructed
   */
  public StateMonitor getStateMonitor()
  {
    return stateMonitor;
  }

  /**
   * @param deviceName the storage system
   * @return the storage system's device box element
   */
  protected Element createElement(String deviceName)
  {
    // For storage system DS0001, DemoMain expects the ID DEMO:DeviceBox:DS0001.
    return new Element(DemoHardwareLayer.DEVICE_TYPE + ":" + ECConstants.deviceBoxConstant() + ":" + deviceName);
  }

  /**
   * @return the heartbeat timeout: DEMO_MAX_HEARTBEAT_TIMEOUT_SECS, or the short demo default
   */
  protected int getMaxHeartbeatTimeoutValue()
  {
    // 3 seconds, unless the property file sets a value.
    return getMaxHeartbeatTimeoutValue(DEFAULT_HEARTBEAT_TIMEOUT_SECS);
  }

  /**
   * @return the CIM class enumerated by the heartbeat
   */
  protected String getSpecificSystemReference()
  {
    return DemoDevice.SYSTEM_CLASS;
  }

  /**
   * @return false: the default heartbeat enumeration is used
   */
  protected boolean performSpecificHeartbeatCheck()
  {
    return false;
  }

  /**
   * Checks the connection by enumerating the storage systems through the CIMClient pool; not used
   * while performSpecificHeartbeatCheck is false.
   */
  protected void specificHeartbeatCheck() throws CIMCommandException
  {
    try {
      enumInstances(new CIMObjectPath(DemoDevice.SYSTEM_CLASS, getNameSpace()), false, false);
    } catch (CIMHardwareException ex) {
      // The message key and inserts are kept, so the heartbeat reports the agent's own failure.
      throw new CIMCommandException(ex.hwMessage(), ex.messageInserts(), ex.getMessage());
    }
  }

  /**
   * @return the number of commands that may run on the agent at once: the command pool's maximum
   */
  protected int calculateMaxServerAccessThreads()
  {
    // The property is read on every call. The constructor uses this value as the pool maximum.
    return CommandThreadPoolProperties.getPropertyValue(CommandThreadPoolProperties.COMMAND_THREAD_POOL_MAX_SIZE, DEFAULT_COMMAND_POOL_MAX_SIZE);
  }

  /**
   * Stops the command thread pool.
   */
  protected void deviceStopClient(boolean destroyClientInformation)
  {
    // The pool is stopped whether or not destroyClientInformation is set.
    commandPool.stopThreads();
  }
}
