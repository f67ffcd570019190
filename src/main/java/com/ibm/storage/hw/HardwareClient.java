/*
 * Abstract base for a client tied to one hardware location. It holds the shared hardware layer,
 * the location and an optional unique name, and passes element catalog provider calls through to
 * the layer. Subclasses supply the state monitor, element construction, settings updates, the
 * running flag and their own stop logic. stopClient runs the subclass stop before shutting the
 * state monitor down. On a disconnect, sendDeviceEvents walks the monitor's memory map, marks
 * alive devices dead, publishes a device event for each and hands the affected elements to the
 * catalog as kills or destroys.
 */
package com.ibm.storage.hw;

import com.ibm.storage.hw.events.DeviceBoxEvent;
import com.ibm.storage.hw.events.EventCreationException;
import com.ibm.storage.hw.log.Trace;
import com.ibm.storage.hw.results.ServerMappingResult;
import com.ibm.storage.management.ec.common.Element;
import com.ibm.storage.management.ec.common.Service;
import com.ibm.storage.management.ec.proxy.ElementProviderProxy;
import com.ibm.storage.management.ec.proxy.ServiceProviderProxy;
import com.ibm.storage.rm.util.PropertyException;
import com.ibm.storage.rm.util.PropertyReader;

import java.util.ArrayList;
import java.util.List;

public abstract class HardwareClient implements
  IElementCatalogProvider, IHardwareInterfacesLocal {

  /**
   * Suffix of the property key. getMaxHeartbeatTimeoutValue prefixes it with the layer's device
   * type and an underscore, so device type T is read from T_MAX_HEARTBEAT_TIMEOUT_SECS.
   */
  private static final String MAX_HEARTBEAT_TIMEOUT_KEY = "MAX_HEARTBEAT_TIMEOUT_SECS";

  /**
   * Lowest configured timeout accepted; a smaller value read from properties is replaced by the
   * caller's default.
   */
  private static final int MIN_HEARTBEAT_TIMEOUT_SECS 	= 20;
  /**
   * Never null once the constructor returns, since a null location makes it throw.
   */
  private 	   String hardwareLocation 	  		= null;
  /**
   * Not checked by the constructor, yet most delegating methods here dereference it.
   */
  private 	   HardwareLayer hardwareLayer 	 	= null;
  /**
   * May be null; stored as given and only returned by getUniqueName.
   */
  private      String uniqueName					= null;


  //---------------------------------------------------------------------------------------------------
  // Constructors
  //---------------------------------------------------------------------------------------------------

  public HardwareClient( HardwareLayer hardwareLayer, String hardwareLocation, String uniqueName )
                         throws ClientStartupException
  {
    this.hardwareLayer = hardwareLayer;
    // A null location aborts construction with IWNH1210E and no inserts, so no client is built
    // without a location.
    if( hardwareLocation == null )
    {
      throw new ClientStartupException( "IWNH1210E", new String[]{},"Null Hardware Location given in HardwareClient");
    }

    this.hardwareLocation = hardwareLocation;
    this.uniqueName		  = uniqueName;
    // Startup message IWNH0002I, with the location as its only insert.
    Trace.message( "IWNH0002I", new String[] { getHardwareLocation() } );

  }


  //---------------------------------------------------------------------------------------------------
  // Business Methods
  //---------------------------------------------------------------------------------------------------

  public final String getHardwareLocation() { return hardwareLocation; }

  /**
   * Invoked by the manager's updateHardwareMapping for an existing location; the returned result
   * goes straight back to that method's caller.
   */
  public abstract ServerMappingResult updateHardwareClientSettings( String[] deviceParms );

  /**
   * Subclass cleanup runs first and the state monitor is shut down last. The manager passes true
   * when a mapping is removed and false during its own shutdown.
   */
  public final void stopClient( boolean destroyClientInformation )
  {
    specificStopClient( destroyClientInformation );
    getStateMonitor().shutDown();
  }

  protected abstract void specificStopClient( boolean destroyClientInformation );

  /**
   * The manager combines this with isManagingDevice to pick the client responsible for a device
   * and to decide whether kills and destroys may reach the catalog.
   */
  public abstract boolean isRunning();

  /**
   * True only when the state monitor and its memory map both exist and the map knows the device
   * and reports it alive. Every other case yields false, including a DeviceNotFoundException from
   * the alive check.
   */
  public final boolean isManagingDevice( String deviceName )
  {
    StateMonitor stateMon = getStateMonitor();
    if( stateMon == null ) return false;

    DeviceMemoryMap memMap = stateMon.getMemoryMap();
    if( memMap == null ) return false;

    if( !memMap.containsDevice( deviceName ) ) return false;

    try                                                         { return memMap.isDeviceAlive( deviceName );    }
    catch( DeviceNotFoundException ex )  { return false;  }
  }

  /**
   * Example for default 60: no reader or no property gives 60; "45" gives 45; "abc" fails to
   * parse, is traced and leaves 60; "10" is below 20, is traced and replaced by 60. The minimum
   * check runs whenever the property is present, even after a failed parse, where it compares the
   * default itself.
   */
  protected final int getMaxHeartbeatTimeoutValue( int defaultMaxHeartbeatTimeout )
  {
    String maxHeartbeatValueKey = new StringBuffer().append( hardwareLayer.getHardwareLayerDeviceType() )
                                                        .append( "_" ).append( MAX_HEARTBEAT_TIMEOUT_KEY ).toString();
    int maxHeartbeatTimeoutValue = defaultMaxHeartbeatTimeout;
    PropertyReader propReader = null;
    // A new reader is created on each call; if construction fails, the failure is traced and the
    // default is returned.
    try                                           { propReader = new PropertyReader( "HardwareLayer" ); }
    catch( PropertyException ex )  {
      Trace.trace( 8192L, this, "getMaxHeartbeatTimeoutValue(int)",
                            new StringBuffer().append( "(" ).append( hardwareLocation ).append( ") " )
                                                       .append( "Unable to create property reader in order to read the " )
                                                       .append( "HardwareLayer" ).append( ".properties file to obtain the " )
                                                       .append( maxHeartbeatValueKey ).append( " value: " )
                                                       .append( ex.getMessage() ).toString() );  }
    if( propReader != null )
    {
      String mhbValue = propReader.getPropertyValue( maxHeartbeatValueKey );
      if( mhbValue != null ) {
        try
        {
          maxHeartbeatTimeoutValue = Integer.parseInt( mhbValue );
        }
        catch( Exception ex )
        {
          Trace.trace( 8192L, this, "getMaxHeartbeatTimeoutValue(int)",
                                new StringBuffer().append( "(" ).append( hardwareLocation ).append( ") " )
                                                           .append( "Invalid max heartbeat timeout value for the key " )
                                                           .append( maxHeartbeatValueKey ).append( " in the " )
                                                           .append( "HardwareLayer" ).append( ".properties file: " )
                                                           .append( ex.getMessage() ).toString() );
        }
        if( maxHeartbeatTimeoutValue < MIN_HEARTBEAT_TIMEOUT_SECS ) {
          Trace.trace( 8192L, this, "getMaxHeartbeatTimeoutValue(int)",
                                new StringBuffer().append( "(" ).append( hardwareLocation ).append( ") " )
                                                           .append( "Invalid max heartbeat timeout value for the key " )
                                                           .append( maxHeartbeatValueKey ).append( " in the " )
                                                           .append( "HardwareLayer" ).append( ".properties file is set to " )
                                                           .append( maxHeartbeatTimeoutValue ).append( " (must be greater than or equal to " )
                                                           .append( MIN_HEARTBEAT_TIMEOUT_SECS ).append( ")" ).toString() );
          maxHeartbeatTimeoutValue = defaultMaxHeartbeatTimeout;  }
      }
    }
    return maxHeartbeatTimeoutValue;
  }

  /**
   * Builds the catalog element for a device name, whose element ID names the device in events and
   * catalog updates. sendDeviceEvents calls it twice for each device it kills: once through
   * sendDeviceEvent and once for the catalog list.
   */
  protected abstract Element createElement( String deviceName );

  /**
   * Does real work only when isConnected is false; with true, every branch of the loop is skipped
   * and nothing is sent. Example with A alive and B not: destroyElements false kills A in the map,
   * sends A's event and reports A as killed to the catalog, while B is only traced.
   * destroyElements true does the same for A, adds B without an event, and sends both as destroys.
   */
  protected final void sendDeviceEvents(boolean isConnected, boolean destroyElements) {
    Trace.entry(this, "sendDeviceEvents(boolean,boolean)",
                new StringBuffer().append( "(" ).append( hardwareLocation ).append( ") " )
                                           .append("Entering method with following parameters: " )
                                           .append( " isConnected=" ).append( isConnected ).append( ", " )
                                           .append( "destroyElements=" ).append( destroyElements ).toString() );
    StateMonitor stateMonitor = getStateMonitor();
    DeviceMemoryMap memoryMap = ( stateMonitor == null ? null : stateMonitor.getMemoryMap() );
    if (stateMonitor != null && memoryMap != null) {
      String deviceType = getHardwareLayer().getHardwareLayerDeviceType();
      String[] deviceNames = memoryMap.getAllDevices();
      // Status value 2 when connected and 1 otherwise, passed unchanged to each DeviceBoxEvent.
      int deviceStatus = (isConnected ? 2 : 1);
      int arrLen = deviceNames.length;
      // Parallel lists: the elements go to the catalog and the names only to the trace output.
      List theElementsToEC = new ArrayList(deviceNames.length);
      List theElementsToECTraceInfo = new ArrayList(deviceNames.length);

      for (int i = 0; i < arrLen; i++) {
        boolean isAliveInMemMap = false;
        // A DeviceNotFoundException leaves the device treated as not alive, so it can still be
        // destroyed or is traced as inaccessible.
        try { isAliveInMemMap = memoryMap.isDeviceAlive(deviceNames[i]); }
        catch (DeviceNotFoundException ex) { /* Do nothing */ }
        // Branch order matters: an alive device is always killed and given an event here, even
        // when destroyElements is set, so the destroy-only branch never sees it.
        if (!isConnected && isAliveInMemMap) {
          Trace.trace( 8192L, this, "sendDeviceEvents(boolean,boolean)",
                                new StringBuffer().append( "(" ).append( hardwareLocation ).append( ") " )
                                                           .append( "Killing " ).append( deviceType ).append( " " )
                                                           .append( deviceNames[i] ).append( " in memory map" ).toString() );
          // The map is updated before the event is sent and the element is created.
          memoryMap.killDevice( deviceNames[i] );
          sendDeviceEvent( deviceStatus, deviceNames[i] );
          Element theElement = createElement( deviceNames[i] );
          theElementsToEC.add( theElement );
          theElementsToECTraceInfo.add( deviceNames[i] );
          Trace.message( "IWNH1037E", new String[] { theElement.getElementID(), getHardwareLocation() } );      }
        else if (!isConnected && destroyElements ) {
          theElementsToEC.add(createElement(deviceNames[i]));    theElementsToECTraceInfo.add(deviceNames[i]);
        }
        else if (!isConnected && !isAliveInMemMap) {
          Trace.trace( 8192L, this, "sendDeviceEvents(boolean,boolean)",
                                new StringBuffer().append( "(" ).append( hardwareLocation ).append( ") " )
                                                           .append( "Device " ).append( deviceNames[i] ).append( " (" )
                                                           .append( deviceType ).append( ") is still not accessible" ).toString() );   }
      }

      String[] deviceNamesThatChanged = (String[])theElementsToECTraceInfo.toArray(
                                                      new String[theElementsToECTraceInfo.size()]);
      if (!isConnected && destroyElements) {
        Trace.trace( 8192L, this, "sendDeviceEvents(boolean,boolean)",
                              new StringBuffer().append( "(" ).append( hardwareLocation ).append( ") " )
                                                         .append( "Destroying the following " ).append( deviceType ).append( "s " )
                                                         .append( "in the element catalog:" ).toString(),
                              deviceNamesThatChanged );
        // The collected elements go in the fourth list position, with empty lists in the other
        // three; the kill path below uses the third.
        getStateMonitor().sendElementsToEC( new ArrayList(), new ArrayList(),
                                            new ArrayList(), theElementsToEC );
      }
      else if ( !isConnected ) {
        Trace.trace( 8192L, this, "sendDeviceEvents(boolean,boolean)",
                              new StringBuffer().append( "(" ).append( hardwareLocation ).append( ") " )
                                                         .append( "Killing the following " ).append( deviceType ).append( "s " )
                                                         .append( "in the element catalog:" ).toString(),
                              deviceNamesThatChanged );
        getStateMonitor().sendElementsToEC( new ArrayList(), new ArrayList(),
                                            theElementsToEC, new ArrayList() );

      }
      Trace.trace( 8192L, this, "sendDeviceEvents(boolean,boolean)",
                            new StringBuffer().append( "(" ).append( hardwareLocation ).append( ") " )
                                                       .append( "Exiting method with following parameters: " )
                                                       .append( " isConnected=" ).append( isConnected ).append( ", " )
                                                       .append( "destroyElements=" ).append( destroyElements ).append( "; " )
                                                       .append( "All device name(s):" ).toString(),
                            deviceNames );
    }
    else {
      // Reached when either the state monitor or its memory map is null; no map changes, events or
      // catalog updates happen.
      Trace.exit(this, "sendDeviceEvents(boolean,boolean)",
                 new StringBuffer().append( "(" ).append( hardwareLocation ).append( ") " )
                                            .append( "Unable to send any device events for one of the following reasons: " )
                                            .append( " stateMonitor=" ).append( (stateMonitor == null ? "null" : "exists") )
                                            .append( ", " )
                                            .append( "memoryMap=" ).append( (memoryMap == null ? "null" : "exists") ).append( "; " )
                                            .append( "Exiting method with following parameters: " )
                                            .append( " isConnected=" ).append( isConnected ).append( ", " )
                                            .append( "destroyElements=" ).append( destroyElements ).toString() );
    }
  }

  /**
   * Publishing goes through the state monitor to the JMS factory and topic JNDI names carried by
   * the event itself. If the event cannot be built, the failure is traced and nothing is sent, so
   * callers carry on without an error.
   */
  protected final void sendDeviceEvent( int deviceStatus, String deviceName ) {
    DeviceBoxEvent deviceEvent = null;
    try
    { deviceEvent = new DeviceBoxEvent( deviceStatus, getHardwareLayer().getHardwareLayerDeviceType(),
                                        createElement( deviceName ).getElementID() ); }
    catch( EventCreationException ex )
    {
      Trace.trace( 2048L, this, "sendDeviceEvent(int,String)",
                            new StringBuffer().append( "(" ).append( getHardwareLocation() ).append( ") " )
                                                       .append( "Unable to create the device box event for the device status of " )
                                                       .append( deviceStatus ).append( " and device type of " )
                                                       .append( getHardwareLayer().getHardwareLayerDeviceType() ).append( " for the device " )
                                                       .append( deviceName ).toString() );
      Trace.exception( this, "sendDeviceEvent(int,String)", ex );
    }
    if( deviceEvent != null ) {
      getStateMonitor().sendEvent( deviceEvent.getJmsFactoryJNDI(),
                                   deviceEvent.getJmsTopicJNDI(), deviceEvent );
    }
  }

  //---------------------------------------------------------------------------------------------------
  // IElementCatalogProvider Methods
  //---------------------------------------------------------------------------------------------------

  public ElementProviderProxy getElementProvider()
  {
    // This and the next two methods delegate to the shared hardware layer, so their results depend
    // only on the layer and not on this client.
    return hardwareLayer.getElementProvider();
  }

  public ServiceProviderProxy getServiceProvider()
  {
    return hardwareLayer.getServiceProvider();
  }

  public Service getTheService()
  {
    return hardwareLayer.getTheService();
  }

  /**
   * Called for each client by the manager's elementCatalogEvent. A missing state monitor is traced
   * and the refresh is skipped rather than reported.
   */
  public void elementCatalogRefresh()
  {
    StateMonitor stateMon = getStateMonitor();
    if( stateMon == null )
    {
      Trace.trace( 2048L, this, "elementCatalogRefresh()",
                            new StringBuffer().append( "(" ).append( getHardwareLocation() ).append( ") " )
                                                       .append( "State Monitor is null" ).toString() );
      return;
    }
    Trace.trace( 8192L, this, "elementCatalogRefresh()",
                          new StringBuffer().append( "(" ).append( getHardwareLocation() ).append( ") " )
                                                     .append( "Notifying state monitor of Element Catalog " )
                                                     .append( "update by calling populate EC" ).toString() );
    stateMon.elementCatalogEvent();
  }

  //---------------------------------------------------------------------------------------------------
  // IHardwareInterfacesLocal Methods
  //---------------------------------------------------------------------------------------------------

  protected final String getHWServiceLockingKey() { return hardwareLayer.getHWServiceLockingKey(); }

  /**
   * isManagingDevice, sendDeviceEvents and elementCatalogRefresh check the result for null before
   * using it.
   */
  public abstract StateMonitor getStateMonitor();

  public boolean isConnectedToEC()                    { return hardwareLayer.isConnectedToEC(); }

  public HardwareLayer getHardwareLayer()             { return hardwareLayer; }


  //---------------------------------------------------------------------------------------------------
  // Unique Name Methods
  //---------------------------------------------------------------------------------------------------

  public String getUniqueName( ) 		 { return uniqueName; }

}
