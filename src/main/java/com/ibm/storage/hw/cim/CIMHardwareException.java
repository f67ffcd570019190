/*
 * A hardware exception that can also carry the CIM exception behind the error, attached after the
 * exception is built.
 */
package com.ibm.storage.hw.cim;

import com.ibm.cim.CIMException;
import com.ibm.storage.hw.HardwareException;

public class CIMHardwareException extends HardwareException {
	
	
	
	// -------------------------- FIELDS --------------------------
	
	private CIMException cimException = null;
	
	// -------------------------- CONSTRUCTOR --------------------------

	public CIMHardwareException(String hwMessage, String[] msgInserts, String displayMessage) {
		super(hwMessage, msgInserts, displayMessage);
	}
	
	// -------------------------- GETTERS / SETTERS --------------------------

	public CIMException getCimException() {
		// This stays null until setCimException is called, because the constructor never sets it.
		return cimException;
	}

	public void setCimException(CIMException cimException) {
		this.cimException = cimException;
	}
	
	
	
}
