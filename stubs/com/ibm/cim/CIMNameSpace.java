/*
 * Part of a stand-in for the vendor's CIM client API (com.ibm.cim), written
 * for this project because no package registry serves it.
 */
package com.ibm.cim;

/**
 * Where and how a {@link CIMClient} connects: host, port, CIM namespace, and
 * the indication settings of its listeners.
 */
public class CIMNameSpace {

    private final String host;
    private final String nameSpace;
    private int port = 5988;
    private boolean ssl;
    private boolean digest;
    private boolean serverAuthentication = true;
    private String indProtocol;
    private int indPort;
    private boolean indications;

    /**
     * Creates a namespace description.
     * @param host the CIMOM's host
     * @param nameSpace the CIM namespace, e.g. "root/ibm"
     */
    public CIMNameSpace(String host, String nameSpace) {
        this.host = host;
        this.nameSpace = nameSpace;
    }

    /** Asks for SSL (recorded, no effect here). */
    public synchronized void setSSL() {
        ssl = true;
    }

    /** Asks for digest authentication (recorded, no effect here). */
    public synchronized void setDigest() {
        digest = true;
    }

    /** Sets whether the server is authenticated (recorded, no effect here). */
    public synchronized void setServerAuthentication(boolean on) {
        serverAuthentication = on;
    }

    /** Sets the CIMOM's port. */
    public synchronized void setPort(int port) {
        this.port = port;
    }

    /** Sets the protocol indications are delivered with (recorded). */
    public synchronized void setIndProtocol(String protocol) {
        indProtocol = protocol;
    }

    /** Sets the port indications for this client's listeners are sent to. */
    public synchronized void setIndPort(int port) {
        indPort = port;
    }

    /** Turns indications on for clients of this namespace. */
    public synchronized void setIndications() {
        indications = true;
    }

    /** Returns the CIMOM's host. */
    public String getHost() {
        return host;
    }

    /** Returns the CIM namespace. */
    public String getNameSpace() {
        return nameSpace;
    }

    /** Returns the CIMOM's port. */
    public synchronized int getPort() {
        return port;
    }

    /** Returns the indication port. */
    public synchronized int getIndPort() {
        return indPort;
    }

    /** Tells whether indications are on. */
    public synchronized boolean isIndications() {
        return indications;
    }
}
