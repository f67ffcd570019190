package com.ibm.storage.hw.cim;

import com.ibm.storage.hw.ConcurentRefreshCache;
import com.ibm.storage.hw.ElementCatalogPopulator;
import com.ibm.storage.hw.log.Trace;

import java.util.List;

/**
 * Blocks population until the CIM hardware client is running and is woken by client refresh
 * callbacks.
 */
public abstract class CIMElementCatalogPopulator extends ElementCatalogPopulator implements ICIMClientRefreshListener {
	
	private ConcurentRefreshCache cimClientRefreshCache = null;
	
	public CIMElementCatalogPopulator(CIMHardwareClient hardwareClient) {
		super(hardwareClient);
		
		// Notifications are enabled here so the first CIM client refresh can wake a waiting
		// populator.
		cimClientRefreshCache = new ConcurentRefreshCache();
		cimClientRefreshCache.turnCacheNotifyOn();
	}
	
	public boolean populateElementCatalog(List ecElementsToAdd, List ecElementsToRemove) {
		
		boolean hadToWaitForCIMClient = false;
		
		// Loops rather than waiting once, because a wake-up does not guarantee the client is
		// running yet; it also ends when this populator stops.
		while ( !super.getHardwareClient().isRunning() && isRunning()) {
			// The CIMHardwareClient is still connecting to the ICAT. Wait here until the ICAT is connected or the EC Populator is stopped.
			hadToWaitForCIMClient = true;
			Trace.trace(
				4096L, 
				this, 
				"populateElementCatalog(List,List)", 
				"("+super.hardwareLocation+") CIMHardwareClient is not running, EC Populator will wait until CIMClient has connected to the ICAT for "+this.threadName());
			
			// Each pass blocks until cimClientRefresh() signals the cache; the loop then re-checks
			// both the client state and this populator's own state.
			cimClientRefreshCache.callWait();
		}
		
		if (hadToWaitForCIMClient) {
			// If we had to wait, trace that we are finally ready to go. 
			Trace.trace(
				8192L, 
				this, 
				"run()", 
				"("+super.hardwareLocation+") CIMHardwareClient has connected successfully "+
				"connected to the CIMOM, EC Populator will now populate elements in the EC for "+this.threadName());
		}

		
		// The populator may have stopped while waiting, in which case nothing is populated and
		// false is returned.
		if (isRunning()) {
			try {
				return startSpecificPopulation(ecElementsToAdd, ecElementsToRemove);
			}
			catch (Exception e) { // Catch everything so the populator thread does not die on an unchecked exception.
				Trace.trace(
					4096L, 
					this, 
					"populateElementCatalog(List,List)", 
					"("+super.hardwareLocation+") Error populating the Element Catalog for "+this.threadName()+": "+e.getMessage());
				Trace.exception(this, "populateElementCatalog(List,List)", e);
				
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	
	
	
	/*
	 * To be implemented by the subclass
	 */
	protected abstract boolean startSpecificPopulation(List ecElementsToAdd, List ecElementsToRemove); 	
	
	// ****************************************** ICIMClientRefreshListener ****************************
	public void cimClientRefresh() {
		// Notify first so a populator blocked in populateElementCatalog wakes even if the subclass
		// refresh below throws.
		cimClientRefreshCache.callNotify();
		try {
			specificCimClientRefresh();
		}
		catch (Exception e) {
			Trace.exception(this, "cimClientRefresh()", e);
		}
		Trace.trace(
			8192L, 
			this, 
			"cimClientRefresh()", 
			"("+super.getHardwareClient().getHardwareLocation()+") Element Catalog Populator CIMClient Refresh has been Issued");
	}
	
	/*
	 * To be implemented by subclass
	 */
	protected abstract void specificCimClientRefresh();
	
}
