/*
 * Checked exception that CIMCommandProcessor.runCommand throws when the hardware client is not
 * running or the storage configuration service path is null.
 */
package com.ibm.storage.hw.cim;

public class CIMCommandException extends CIMHardwareException
{
    /**
     * CIMCommandException (constructor).
     */
    public CIMCommandException (String hwMessage, String[] msgInserts,
        String msg)
    {
        super (hwMessage, msgInserts, msg);
    }
}
