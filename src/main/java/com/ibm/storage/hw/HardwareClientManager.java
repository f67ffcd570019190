/*
 * Keeps a table of hardware clients keyed by server location, adding, updating and removing them
 * under the instance lock, and finds the running client that manages a mapped device. Catalog
 * updates arrive as four lists. They are split by device names parsed from element IDs, regrouped
 * per device into an add/revive/kill/destroy array, and queued to a per-device
 * ElementCatalogCommunicator thread created on first use. elementCatalogEvent fans a catalog
 * refresh out to every client and communicator. shutDown stops all clients, keeping their
 * information, and then all communicators. Subclasses supply startHardwareClient and set the
 * hardware layer that new communicators receive.
 */
package com.ibm.storage.hw;

import com.ibm.storage.hw.ec.ECConstants;
import com.ibm.storage.hw.log.Trace;
import com.ibm.storage.hw.results.ServerMappingResult;
import com.ibm.storage.management.ec.common.Element;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class HardwareClientManager implements
                         IHardwareMappingLocal, IElementDeviceManager, IElementCatalogListener{


  //---------------------------------------------------------------------------------------------------
  // Constants Definitions
  //---------------------------------------------------------------------------------------------------

  private static final int EC_OPERATION_INDEX_ADD       = 0;
  /**
   * These indices, with the add index 0 above, name the four slots of each per-device list array,
   * in the same order as elementUpdate's parameters.
   */
  private static final int EC_OPERATION_INDEX_REVIVE    = 1;
  private static final int EC_OPERATION_INDEX_KILL      = 2;
  private static final int EC_OPERATION_INDEX_DESTROY   = 3;



  //---------------------------------------------------------------------------------------------------
  // Data Members
  //---------------------------------------------------------------------------------------------------

  // Maps a server location -> HardwareClient
  // These are the objects that represent the individual hardware
  private Map           hardwareClients     = new Hashtable();
  /**
   * Null until a subclass calls setHardwareLayer; each ElementCatalogCommunicator receives the
   * value held when it is created.
   */
  private HardwareLayer hardwareLayer       = null;

  // Maps a device name -> ElementCatalogCommunicator
  private Map           ecCommunicator      = new Hashtable();



  //---------------------------------------------------------------------------------------------------
  // Business Methods
  //---------------------------------------------------------------------------------------------------

  public final synchronized ServerMappingResult addHardwareMapping( String[] deviceParms )
  {
    // Null or empty parameters are rejected with IWNH1210E before any lookup.
    if( deviceParms == null || deviceParms.length == 0 ) {
    	return new ServerMappingResult( "IWNH1210E", new String[] { "deviceParms" } );
    }



    // A location that already has a client is refused with IWNH1201E, and the existing client is
    // left untouched.
    if( hardwareClients.containsKey( deviceParms[IHardwareInterfaces.MAPPING_PARAM_LOCATION] ) )
    { return new ServerMappingResult( "IWNH1201E", new String[] { deviceParms[IHardwareInterfaces.MAPPING_PARAM_LOCATION] } ); }
    // The client enters the table only after startHardwareClient returns. A ClientStartupException
    // hands its message id and inserts back to the caller, and any other Throwable is traced and
    // reported as IWNH9999E, so a failed start never leaves an entry.
    try { hardwareClients.put( deviceParms[IHardwareInterfaces.MAPPING_PARAM_LOCATION], startHardwareClient( deviceParms ) ); }
    catch( ClientStartupException ex )
    { return new ServerMappingResult( ex.hwMessage(), ex.messageInserts() );  }
    catch( Throwable ex ) {
      Trace.exception( this, "createHardwareClient(String[])", ex );
      return new ServerMappingResult( "IWNH9999E", new String[]{} );    }
    Trace.trace( 2048L, this, "addHardwareMapping(String[])",
                          new StringBuffer().append( "Hardware client started for " )
                                                     .append( deviceParms[IHardwareInterfaces.MAPPING_PARAM_LOCATION] ).toString() );
    // The argument-free result is returned once the new client is stored.
    return new ServerMappingResult();
  }

  public final synchronized ServerMappingResult updateHardwareMapping( String serverLocation,
                                                                       String[] deviceParms )
  {
  	// An unknown location gives IWNH1205E; otherwise the client decides the result.
  	HardwareClient theClient = (HardwareClient)hardwareClients.get( serverLocation );
    if( theClient == null ) {
      return new ServerMappingResult( "IWNH1205E", new String[] { serverLocation } );
    }
    return theClient.updateHardwareClientSettings( deviceParms );
  }
  public final synchronized ServerMappingResult removeHardwareMapping( String location )
  {
    // The entry is removed before the client is stopped, so table lookups no longer find it while
    // it shuts down. An unknown location still returns the argument-free result, so repeated
    // removals give the same answer.
    HardwareClient theClient = (HardwareClient)hardwareClients.remove( location );
    if( theClient != null ) // theClient will be null if the location does not exist
    { theClient.stopClient( true ); }
    return new ServerMappingResult();
  }

  /**
   * Must return a started client or throw ClientStartupException; the result is stored under the
   * location parameter.
   */
  protected abstract HardwareClient startHardwareClient( String deviceParms[] )
                                    throws ClientStartupException;

  //---------------------------------------------------------------------------------------------------
  // Overridden IHardwareMapping Methods
  //---------------------------------------------------------------------------------------------------

  public final HardwareClient getHardwareClient( DeviceServerMapping location )
  {
    // The mapping may list several server locations. They are tried in array order, skipping
    // nulls, and the first client that is running and managing the device wins. Example: for
    // locations L1 and L2, if L1's client is not running but L2's is and manages the device, L2's
    // client is returned; with no match, the result is null.
    if( location == null )                  return null;
    if( location.getServerLocation() == null )   return null;

    int arrLen = location.getServerLocation().length;

    for( int i = 0; i < arrLen; i++ ) {
      if( location.getServerLocation()[i] != null ) {
        HardwareClient hwClient = null;
        try                                     { hwClient = (HardwareClient)hardwareClients.get( location.getServerLocation()[i] ); }
        catch( NullPointerException ex ){
          Trace.exception( this, "getHardwareClient(String)", ex );
        }
        if( hwClient != null
            && hwClient.isRunning()
            && hwClient.isManagingDevice( location.getDeviceName() ) )
        { return hwClient; }    }
    }
    return null;
  }

  //---------------------------------------------------------------------------------------------------
  // IElementCatalogListener Methods
  //---------------------------------------------------------------------------------------------------

  public final void elementUpdate( List elementsToAdd, List elementsToRevive, List elementsToKill,
                                   List elementsToDestroy )
  {
    // Locks the communicator map rather than the instance, so catalog updates do not block mapping
    // changes; elementRemoveCheck reads a copy of hardwareClients, taken under the table's own lock.
    synchronized(ecCommunicator){
      // Element IDs are parsed for a device name and regrouped so each device gets its own
      // four-list array. This lets updates for different devices go to different communicators.
      Map elementMap = mapDeviceElements( elementsToAdd, elementsToRevive, elementsToKill, elementsToDestroy );
      Iterator     iterator      = elementMap.keySet().iterator();
      String                      deviceName              = null;
      ElementCatalogCommunicator deviceECCommunicator    = null;
      ArrayList[]     deviceOperationArray    = null;
      boolean                     removeCheck             = false;
      while( iterator.hasNext() ) {
        deviceName = (String)iterator.next();
        deviceECCommunicator = (ElementCatalogCommunicator)ecCommunicator.get( deviceName );
        // The first update for a device creates, starts and stores its communicator; later updates
        // for that device reuse it.
        if( deviceECCommunicator == null ) {
          deviceECCommunicator = new ElementCatalogCommunicator( hardwareLayer, deviceName);
          deviceECCommunicator.start();
          ecCommunicator.put( deviceName, deviceECCommunicator );
          Trace.trace( 8192L, this, "elementUpdate(java.util.List,java.util.List,java.util.List,java.util.List)",
                                new StringBuffer().append( "New EC Communicator created for device " ).append( deviceName ).toString() );
        }
        deviceOperationArray = (ArrayList[])elementMap.get( deviceName );
        // Evaluated per device, so kills and destroys are dropped only for devices still managed
        // by a running client, while other devices in the same batch keep theirs.
        removeCheck = elementRemoveCheck( deviceName );
        Trace.trace( 8192L, this, "elementUpdate(java.util.List,java.util.List,java.util.List,java.util.List)",
                              new StringBuffer().append( "(" ).append( deviceName ).append( ") " )
                                                         .append( "Sending EC Updates:" )
                                                         .append( "  canKillOrDestroy=" ).append( removeCheck ).append( ", elements=(" )
                                                         .append( deviceOperationArray[EC_OPERATION_INDEX_ADD].size() ).append( ", " )
                                                         .append( deviceOperationArray[EC_OPERATION_INDEX_REVIVE].size() ).append( ", " )
                                                         .append( deviceOperationArray[EC_OPERATION_INDEX_KILL].size() ).append( ", " )
                                                         .append( deviceOperationArray[EC_OPERATION_INDEX_DESTROY].size() ).append( ")" ).toString() );
        // Kill and destroy operations are only passed on when no running client manages the device
        deviceECCommunicator.addToQueue(
                                deviceOperationArray[EC_OPERATION_INDEX_ADD],
                                deviceOperationArray[EC_OPERATION_INDEX_REVIVE],
                                (removeCheck ? deviceOperationArray[EC_OPERATION_INDEX_KILL] : new ArrayList()),
                                (removeCheck ? deviceOperationArray[EC_OPERATION_INDEX_DESTROY] : new ArrayList()) );    }
    }

  }

  /**
   * True when no client is both running and managing the device, including when there are no
   * clients at all. The copy keeps the walk unaffected by mappings added or removed meanwhile.
   */
  private boolean elementRemoveCheck( String deviceName )
  {
    Iterator theIterator = new ArrayList( hardwareClients.values() ).iterator();
    HardwareClient hwClient = null;
    while( theIterator.hasNext() ) {
      hwClient = (HardwareClient)theIterator.next();
      if( hwClient == null ) continue;
      if( hwClient.isRunning()
          && hwClient.isManagingDevice( deviceName ) )  return false;
    }
    return true;
  }

  /**
   * Example: adds [e1 for D1] and kills [e2 for D1, e3 for D2] give D1 -> [[e1], [], [e2], []] and
   * D2 -> [[], [], [e3], []].
   */
  private Map mapDeviceElements( List elementsToAdd, List elementsToRevive, List elementsToKill,
                                         List elementsToDestroy )
  {
    Map add     = new Hashtable();  Map revive  = new Hashtable();
    Map kill    = new Hashtable();  Map destroy = new Hashtable();

    separateElements( elementsToAdd, add );         separateElements( elementsToRevive, revive );
    separateElements( elementsToKill, kill );       separateElements( elementsToDestroy, destroy );

    Map elementMap = new Hashtable();
    combineElements( elementMap, add, EC_OPERATION_INDEX_ADD );
    combineElements( elementMap, revive, EC_OPERATION_INDEX_REVIVE );
    combineElements( elementMap, kill, EC_OPERATION_INDEX_KILL );
    combineElements( elementMap, destroy, EC_OPERATION_INDEX_DESTROY );
    return elementMap;
  }

  /**
   * Each device gets all four lists the first time it is seen, so elementUpdate can call size() on
   * every slot without null checks. A null map on either side makes this a no-op.
   */
  private void combineElements( Map elementMap, Map additions, int operation )
  {
    if( elementMap == null || additions == null ) return;


    Iterator      iterator        = additions.keySet().iterator();
    String        deviceName      = null;
    ArrayList[]   deviceOperationArray     = null;
    while( iterator.hasNext() ) {
      deviceName = (String)iterator.next();
      if( !elementMap.containsKey( deviceName ) ) {
        elementMap.put( deviceName, new ArrayList[] { new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList() } );
      }
      deviceOperationArray = (ArrayList[])elementMap.get( deviceName );
      deviceOperationArray[operation].addAll( (List)additions.get( deviceName ) );    }

  }

  /**
   * The device name is the second colon-separated token of the element ID, or the third when the
   * second equals ECConstants.deviceBoxConstant(). So "a:D1:b" files under D1. Entries that are
   * null or not Elements are skipped, as are IDs with one token and device-box IDs with no third
   * token. Each device's list keeps the input order.
   */
  private void separateElements( List elements, Map deviceContainer )
  {
    if( elements == null ) return;

    int arrLen = elements.size();
    Element theElement = null;
    StringTokenizer tokens;
    String deviceName = null;
    for( int i = 0; i < arrLen; i++ ) {
      theElement = null;
      try                                           { theElement = (Element)elements.get( i ); }
      catch( ClassCastException ex ) { continue; }
      if( theElement == null ) continue;
      tokens = new StringTokenizer( theElement.getElementID(), ":" );
      deviceName = null;
      if( tokens.hasMoreTokens() ) {
        tokens.nextToken(); // Skip the leading token
        if( tokens.hasMoreTokens() )
        {
          deviceName = tokens.nextToken();
          if( deviceName != null
              && deviceName.equals( ECConstants.deviceBoxConstant() ) ) {
            deviceName = null;
            if( tokens.hasMoreTokens() )  {   deviceName = tokens.nextToken(); }
          }
        }
      }
      if( deviceName != null ) {
        if( !deviceContainer.containsKey( deviceName ) ) {
          deviceContainer.put( deviceName, new ArrayList() );  }
        List deviceList = (List)deviceContainer.get( deviceName );
        deviceList.add( theElement );    }
    }

  }

  //---------------------------------------------------------------------------------------------------
  // Protected Methods
  //---------------------------------------------------------------------------------------------------

  protected final void shutDown()
  {
    // Not synchronized, and walks the live table. Clients are stopped with false, keeping their
    // information unlike removeHardwareMapping, and they stay in the table. A failing client is
    // traced and the loop moves on.
    Iterator          theIterator = hardwareClients.values().iterator();
    HardwareClient hwClient = null;
    while( theIterator.hasNext() ) {
      hwClient = (HardwareClient)theIterator.next();
      if( hwClient == null ) continue;
      try										 {	hwClient.stopClient( false );  }
      catch( Exception ex ) {
        Trace.trace( 4096L, this, "shutDown()",
                              new StringBuffer().append( "UNEXPECTED EXCEPTION: Unable to shut down a Hardware Client at " )
                                                         .append( hwClient.getHardwareLocation() )
                                                         .append( ": " ).append( ex.getMessage() ).toString() );
        Trace.exception( this, "shutDown()", ex );
      }
    }

    // Stop EC Communicators, walking a copy as elementCatalogEvent does
    Iterator communicatorIterator = new ArrayList( ecCommunicator.values() ).iterator();
    ElementCatalogCommunicator ecComm;
    while( communicatorIterator.hasNext() ) {
      ecComm = (ElementCatalogCommunicator)communicatorIterator.next();
      // A failing communicator is traced, and the remaining ones are still stopped.
      try {								ecComm.stopThread();            }
      catch( Exception ex ) {
        Trace.trace( 4096L, this, "shutDown()",
                              new StringBuffer().append( "UNEXPECTED EXCEPTION: Unable to shut down the EC Communicator at " )
                                                         .append( ecComm.toString() )
                                                         .append( ": " ).append( ex.getMessage() ).toString() );
        Trace.exception( this, "elementCatalogEvent()", ex );
      }
    }
  }

  /**
   * Holds the instance lock, so mappings cannot be added, updated or removed while the live client
   * table is walked. One client's failure is traced and does not stop the refresh of the others.
   */
  public final synchronized void elementCatalogEvent()
  {
    Iterator theIterator = hardwareClients.values().iterator();
    HardwareClient hwClient;
    while( theIterator.hasNext() ) {
      hwClient = (HardwareClient)theIterator.next();
      try                                           { hwClient.elementCatalogRefresh(); }
      catch( Exception ex ) {
        Trace.trace( 4096L, this, "elementCatalogEvent()",
                              new StringBuffer().append( "UNEXPECTED EXCEPTION: Unable to invoke Element Catalog refresh for the Hardware Client at " )
                                                         .append( hwClient.getHardwareLocation() )
                                                         .append( ": " ).append( ex.getMessage() ).toString() );
        Trace.exception( this, "elementCatalogEvent()", ex );
      }
    }

    // Communicate with EC Communicators, walking a copy taken under the table's own lock, since
    // elementUpdate adds communicators under that lock and not this one
    theIterator = new ArrayList( ecCommunicator.values() ).iterator();
    ElementCatalogCommunicator ecComm;
    while( theIterator.hasNext() ) {
      ecComm = (ElementCatalogCommunicator)theIterator.next();
      try                                           { ecComm.elementCatalogEvent();       }
      catch( Exception ex ) {
        Trace.trace( 4096L, this, "elementCatalogEvent()",
                              new StringBuffer().append( "UNEXPECTED EXCEPTION: Unable to invoke Element Catalog refresh for the EC Communicator at " )
                                                         .append( ecComm.toString() )
                                                         .append( ": " ).append( ex.getMessage() ).toString() );
        Trace.exception( this, "elementCatalogEvent()", ex );
      }
    }
  }

//---------------------------------------------------------------------------------------------------
// Data Members Accessors
//---------------------------------------------------------------------------------------------------

  protected final Iterator getHardwareClientIterator()  { return hardwareClients.values().iterator(); }
  protected final HardwareLayer getHardwareLayer() { return hardwareLayer; }
  /**
   * Communicators already created keep the layer they were given; only ones created afterwards get
   * the new value.
   */
  protected final void setHardwareLayer( HardwareLayer hardwareLayer ) { this.hardwareLayer = hardwareLayer; }


}
