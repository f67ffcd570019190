/*
 * Part of a stand-in for the vendor's CIM client API (com.ibm.cim), written
 * for this project because no package registry serves it.
 */
package com.ibm.cim;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A connection to the {@link CIMOM} running at a namespace's host and port.
 * Every call checks again that the CIMOM runs and accepts this client's
 * credentials.
 */
public class CIMClient {

    private final CIMNameSpace nameSpace;
    private final String username;
    private final String password;
    private boolean closed;

    /**
     * Connects to the CIMOM at ns's host and port.
     * @param ns where to connect, and the indication settings
     * @param username the user name
     * @param password the password
     * @throws CIMException CIM_ERR_FAILED if no CIMOM runs there,
     *         CIM_ERR_ACCESS_DENIED if the credentials are wrong
     */
    public CIMClient(CIMNameSpace ns, String username, String password) throws CIMException {
        if (ns == null) {
            throw new CIMException("CIM_ERR_FAILED", "no namespace given");
        }
        this.nameSpace = ns;
        this.username = username;
        this.password = password;
        connect();
    }

    /**
     * Enumerates the instances of path's class.
     * @param path names the class
     * @param deep ignored
     * @return the instances, in creation order
     * @throws CIMException CIM_ERR_INVALID_CLASS for an unknown class
     */
    public Enumeration enumInstances(CIMObjectPath path, boolean deep) throws CIMException {
        return enumInstances(path, deep, false);
    }

    /**
     * Enumerates the instances of path's class.
     * @param path names the class
     * @param deep ignored
     * @param localOnly ignored
     * @return the instances, in creation order
     * @throws CIMException CIM_ERR_INVALID_CLASS for an unknown class
     */
    public Enumeration enumInstances(CIMObjectPath path, boolean deep, boolean localOnly) throws CIMException {
        CIMOM cimom = connect();
        return cimom.enumInstances(checked(path).getObjectName()).elements();
    }

    /**
     * Gets the instance with path's class and key values.
     * @param path the instance path (namespace ignored)
     * @param localOnly ignored
     * @return the instance
     * @throws CIMException CIM_ERR_NOT_FOUND if there is none
     */
    public CIMInstance getInstance(CIMObjectPath path, boolean localOnly) throws CIMException {
        CIMOM cimom = connect();
        return cimom.getInstance(checked(path));
    }

    /**
     * Finds the instances with a property referring to the instance named by path.
     * @param path the referred-to instance
     * @param resultClass the class of the instances to return, or null for any
     * @param role the name of the referring property, or null for any
     * @param includeQualifiers ignored
     * @param includeClassOrigin ignored
     * @param propertyList ignored
     * @return the referring instances
     * @throws CIMException if the CIMOM cannot be reached
     */
    public Enumeration references(CIMObjectPath path, String resultClass, String role,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList) throws CIMException {
        CIMOM cimom = connect();
        return cimom.references(checked(path), resultClass, role).elements();
    }

    /**
     * Runs a query of the form SELECT * FROM class [WHERE prop = 'value'].
     * @param path ignored (names the namespace)
     * @param query the query
     * @param queryLanguage ignored
     * @return the matching instances
     * @throws CIMException CIM_ERR_INVALID_QUERY or CIM_ERR_INVALID_CLASS
     */
    public Enumeration execQuery(CIMObjectPath path, String query, int queryLanguage) throws CIMException {
        CIMOM cimom = connect();
        return cimom.execQuery(query).elements();
    }

    /**
     * Invokes a method on an instance, running the CIMOM's handler for it on
     * this thread.
     * @param path the target instance
     * @param methodName the method name
     * @param inParams input parameters
     * @param outParams output parameters, filled by the handler
     * @return the method's return value
     * @throws CIMException CIM_ERR_NOT_FOUND, CIM_ERR_METHOD_NOT_AVAILABLE, or the handler's
     */
    public CIMValue invokeMethod(CIMObjectPath path, String methodName, Vector inParams, Vector outParams)
            throws CIMException {
        CIMOM cimom = connect();
        CIMOM.MethodHandler handler = cimom.methodHandler(checked(path), methodName);
        try {
            return handler.invoke(cimom, path, inParams, outParams);
        } catch (RuntimeException ex) {
            throw new CIMException("CIM_ERR_FAILED", methodName + " failed: " + ex);
        }
    }

    /**
     * Gets the class named by path.
     * @param path names the class
     * @param localOnly ignored
     * @return the class
     * @throws CIMException CIM_ERR_NOT_FOUND for an unknown class
     */
    public CIMClass getClass(CIMObjectPath path, boolean localOnly) throws CIMException {
        CIMOM cimom = connect();
        return cimom.getCIMClass(checked(path).getObjectName());
    }

    /**
     * Stores an instance on the CIMOM, which fires a CIM_InstCreation indication.
     * @param path the instance's path
     * @param instance the instance
     * @return path
     * @throws CIMException CIM_ERR_INVALID_CLASS or CIM_ERR_ALREADY_EXISTS
     */
    public CIMObjectPath createInstance(CIMObjectPath path, CIMInstance instance) throws CIMException {
        CIMOM cimom = connect();
        cimom.createInstance(instance);
        return path;
    }

    /**
     * Adds a listener for the indications sent to this client's indication port.
     * @param listener the listener
     * @throws CIMException if the CIMOM cannot be reached
     */
    public void addListener(CIMListener listener) throws CIMException {
        connect().addListener(this, listener);
    }

    /**
     * Removes a listener added on this client.
     * @param listener the listener
     * @throws CIMException if the CIMOM cannot be reached
     */
    public void removeListener(CIMListener listener) throws CIMException {
        connect().removeListener(this, listener);
    }

    /**
     * Closes this client and removes its listeners; later calls fail with
     * CIM_ERR_FAILED. Closing again does nothing.
     * @throws CIMException never here
     */
    public void close() throws CIMException {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        CIMOM cimom = CIMOM.find(nameSpace.getHost(), nameSpace.getPort());
        if (cimom != null) {
            cimom.removeListeners(this);
        }
    }

    /** Tells whether this client is closed. */
    synchronized boolean isClosed() {
        return closed;
    }

    /** Returns the namespace this client was made with. */
    CIMNameSpace getNameSpace() {
        return nameSpace;
    }

    /** Finds the running CIMOM and checks the credentials. */
    private CIMOM connect() throws CIMException {
        if (isClosed()) {
            throw new CIMException("CIM_ERR_FAILED", "client is closed");
        }
        CIMOM cimom = CIMOM.find(nameSpace.getHost(), nameSpace.getPort());
        if (cimom == null) {
            throw new CIMException("CIM_ERR_FAILED",
                    "no CIMOM at " + nameSpace.getHost() + ":" + nameSpace.getPort());
        }
        cimom.checkAccess(username, password);
        return cimom;
    }

    private static CIMObjectPath checked(CIMObjectPath path) throws CIMException {
        if (path == null || path.getObjectName() == null) {
            throw new CIMException("CIM_ERR_INVALID_PARAMETER", "no object path");
        }
        return path;
    }
}
