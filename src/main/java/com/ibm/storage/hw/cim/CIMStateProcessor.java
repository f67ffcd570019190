package com.ibm.storage.hw.cim;

import com.ibm.cim.CIMException;
import com.ibm.cim.CIMObjectPath;
import com.ibm.cim.CIMProperty;
import com.ibm.storage.hw.StateProcessor;
import com.ibm.storage.hw.log.Trace;

public abstract class CIMStateProcessor extends StateProcessor
{
    /**
     * Subclasses must provide their own constructor.
     * @param hardwareClient the CIMHardwareClient
     */
    public CIMStateProcessor(CIMHardwareClient hardwareClient)
    {
        super(hardwareClient);
    }

    /**
     * Re-build the CIMObjectPath from the given CIMProperty
     * @param property the CIMProperty in which the CIMObjectPath is to be found.
     * @return the re-constructed object path.  Null is acceptable here and must be checked for.
     */
    protected final CIMObjectPath buildCOPFromCIMProperty(CIMProperty property)
    {
        CIMObjectPath theObject = null;
        // The value is used in two ways: as a CIMObjectPath directly, or as a String parsed into a
        // new path.
        Object        value     = property.getValue().getValue();
        if (value instanceof CIMObjectPath)
        {
            theObject = (CIMObjectPath) property.getValue().getValue();
        }
        // Any other value type, or a null value, falls through and returns null.
        if (value instanceof String)
        {
            theObject = new CIMObjectPath();
            try
            {
                theObject.parse((String) property.getValue().getValue());
            }
            catch (CIMException ex)
            {
                Trace.trace(4096L, this, "buildCOPFromCIMProperty(CIMProperty)",
                    "Error building the CIMObjectPath " + ex.getID() + " from the given property "
                    + property);
                
                Trace.exception(this, "buildCOPFromCIMProperty(CIMProperty)", ex);
                
                // A String that fails to parse returns null rather than the empty path created
                // above.
                return null;
            }
        }

        return theObject;
    }
}
