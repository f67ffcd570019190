/*
 * Exception type that the CIMCommandProcessor constructor declares; its only constructor passes
 * hwMessage, msgInserts and msg unchanged to HardwareException.
 */
package com.ibm.storage.hw.cim;

import com.ibm.storage.hw.HardwareException;

public class CIMCommandProcessorStartupException extends HardwareException
{
    /**
     * CIMCommandProcessorStartupException (constructor).
     */
    public CIMCommandProcessorStartupException (String hwMessage, String[] msgInserts,
        String msg)
    {
        super (hwMessage, msgInserts, msg);
    }
}
