package com.ibm.storage.hw.cim;

import com.ibm.storage.hw.PathStateProcessor;

/**
 * Base for path state processors whose hardware client speaks CIM.
 */
public abstract class CIMPathStateProcessor extends PathStateProcessor {

	/**
	 * <p>
	 * Constructor for CIMPathStateProcessor
	 * </p>
	 * 
	 * @param hardwareClient is the hardware client that will create this
	 */
	public CIMPathStateProcessor(CIMHardwareClient hardwareClient) {
		super(hardwareClient);
	}

	/**
	 * Gets the name space for this device
	 * 
	 * @return the name space string
	 */
	protected String getCIMNamespace() {
		// The cast relies on the client passed to the constructor, which must be a
		// CIMHardwareClient.
		return ((CIMHardwareClient) getHardwareClient()).getNameSpace();
	}

}
