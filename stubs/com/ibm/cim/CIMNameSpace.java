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
    private int port = 5988;
    private int indPort;
    private boolean indications;

    /**
     * Creates a namespace description.
     * @param host the CIMOM's host
     * @param nameSpace the CIM namespace, e.g. "root/ibm" (not kept: the
     *        in-process CIMOM has one namespace)
     */
    public CIMNameSpace(String host, String nameSpace) {
        this.host = host;
    }

    /** Asks for SSL (no effect here). */
    public void setSSL() {
    }

    /** Asks for digest authentication (no effect here). */
    public void setDigest() {
    }

    /** Sets whether the server is authenticated (no effect here). */
    public void setServerAuthentication(boolean on) {
    }

    /** Sets the CIMOM's port. */
    public synchronized void setPort(int port) {
        this.port = port;
    }

    /** Sets the protocol indications are delivered with (no effect here). */
    public void setIndProtocol(String protocol) {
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
