package com.ibm.storage.hw;

import com.ibm.storage.hw.log.Trace;
import com.ibm.storage.hw.results.HWCmdResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class simply invokes supported hardware layer commands.
 */
public class HardwareLayerRunner extends Thread {
    /**
     * The client is both the object searched for the named method and the target it is invoked on.
     */
    private HardwareClient hardwareClient = null;
    private String command = null;
    private Class returnType = null;
    private Class[] paramTypes = null;
    private Object[] parameters = null;
    private HWCmdResult cmdResult = null;

    /**
     * Default constructor.
     * 
     * @param clientInstance The hardware client instance needed to implement hardware layer interfaces.
     * @param interfaceName The hardware layer interface to execute.
     * @param result The type of result class which should be returned if interface can't be executed;
     *            an instance of it is created to carry an error message.
     * @param types The types of parameters passed to the hardware layer interface.
     * @param params The parameters passed to the hardware layer interface.
     */
    public HardwareLayerRunner(HardwareClient clientInstance, String interfaceName, Class result, Class[] types,
            Object[] params) {
        hardwareClient = clientInstance;
        command = interfaceName;
        returnType = result;
        paramTypes = types;
        parameters = params;
    }

    /**
     * Return a hardware command result object containing an error message and insert(s) for a failed 
     * hardware layer interface.
     * 
     * @param msgKey The message key for the error encountered when trying to perform the interface action.
     * @param inserts Any inserts for the error message.
     * 
     * @return The HWCmdResult object containing an error message and insert(s) for a failed hardware layer interface.
     */
    private HWCmdResult createResult(String msgKey, String[] inserts) {
        HWCmdResult theResult = null;
        try {
            // The result type must be a concrete HWCmdResult subclass with an accessible
            // no-argument constructor; otherwise null is returned and the caller sees a null
            // result.
            theResult = (HWCmdResult) returnType.newInstance();
        } catch (InstantiationException ex) {
            Trace.exception(this, "createResult(String,String[])", ex);
            return null;
        } catch (IllegalAccessException ex) {
            Trace.exception(this, "createResult(String,String[])", ex);
            return null;
        }
        theResult.setMsgKey(msgKey);
        theResult.setInserts(inserts);
        return theResult;
    }

    /**
     * Perform the target hardware layer interface.
     */
    public void run() {
        //Get the method to invoke, based on method name and parameter type(s)
        Method theMethod = null;
        try {
            // getMethod finds only public methods, and the lookup needs exact parameter types, so
            // a primitive parameter must be given as its primitive class, not its wrapper.
            theMethod = hardwareClient.getClass().getMethod(command, paramTypes);
        } catch (NoSuchMethodException ex) {
            Trace.trace(4096L, this, "run()", "NoSuchMethodException: " + command + " ["
                    + ex.getMessage() + "]");
            Trace.exception(this, "run()", ex);
            // Lookup failures stop here because there is no method to invoke; every failure path
            // reports the same message key with no inserts.
            cmdResult = createResult("IWNH1215E", new String[] {});
            return;
        } catch (SecurityException ex) {
            Trace.trace(4096L, this, "run()", "SecurityException: " + command + " [" + ex.getMessage() + "]");
            Trace.exception(this, "run()", ex);
            cmdResult = createResult("IWNH1215E", new String[] {});
            return;
        }

        //Invoke the method and save the result.
        try {
            // Reflection wraps any exception thrown by the client method in
            // InvocationTargetException, so hardware failures also end up as the generic IWNH1215E
            // result rather than propagating out of the thread.
            cmdResult = (HWCmdResult) theMethod.invoke(hardwareClient, parameters);
        } catch (IllegalAccessException ex) {
            Trace.trace(4096L, this, "run()", "IllegalAccessException: " + command + " [" + ex.getMessage()
                    + "]");
            Trace.exception(this, "run()", ex);
            cmdResult = createResult("IWNH1215E", new String[] {});
        } catch (IllegalArgumentException ex) {
            Trace.trace(4096L, this, "run()", "IllegalArgumentException: " + command + " ["
                    + ex.getMessage() + "]");
            Trace.exception(this, "run()", ex);
            cmdResult = createResult("IWNH1215E", new String[] {});
        } catch (InvocationTargetException ex) {
            Trace.trace(4096L, this, "run()", "InvocationTargetException: " + command + " ["
                    + ex.getMessage() + "]");
            Trace.exception(this, "run()", ex);
            cmdResult = createResult("IWNH1215E", new String[] {});
        } catch (NullPointerException ex) {
            Trace.trace(4096L, this, "run()", "NullPointerException: " + command + " [" + ex.getMessage()
                    + "]");
            Trace.exception(this, "run()", ex);
            cmdResult = createResult("IWNH1215E", new String[] {});
        } catch (ExceptionInInitializerError ex) {
            Trace.trace(4096L, this, "run()", "ExceptionInInitializerError: " + command + " ["
                    + ex.getMessage() + "]");
            // This case prints the stack trace rather than calling Trace.exception, so it appears
            // on standard error instead of the trace log.
            ex.printStackTrace();
            cmdResult = createResult("IWNH1215E", new String[] {});
        }
    }

    /**
     * Return the result from the hardware layer interface.
     * 
     * @return The result for the hardware layer interface.
     */
    public HWCmdResult getResult() {
        // Only meaningful after the thread has finished (for example after join()); before that,
        // or if createResult failed, this is null.
        return cmdResult;
    }
}
