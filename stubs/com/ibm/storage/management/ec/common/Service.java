/*
 * Part of a stand-in for the Element Catalog's client library, written for
 * this project because no package registry serves it.
 */
package com.ibm.storage.management.ec.common;

import java.io.Serializable;

/**
 * A service registered on the Element Catalog: a name and type, and the host,
 * port and credentials at which the service itself is reached.
 */
public class Service implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String type;
    private final String hostName;
    private final int portNumber;
    private final String username;
    private final String password;

    /** Creates a service; the name, which the catalog keys it by, must not be null. */
    public Service(String name, String type, String hostName, int portNumber, String username, String password) {
        if (null == name) throw new IllegalArgumentException("A service needs a name");
        this.name = name;
        this.type = type;
        this.hostName = hostName;
        this.portNumber = portNumber;
        this.username = username;
        this.password = password;
    }

    /** @return the service name */
    public String getName() {
        return (name);
    }

    /** @return the host the service runs on */
    public String getHostName() {
        return (hostName);
    }

    /** @return the port the service listens on */
    public int getPortNumber() {
        return (portNumber);
    }

    /** @return the name, type and host:port of the service (never the password) */
    public String toString() {
        return ("Service[name=" + name + ", type=" + type + ", " + hostName + ":" + portNumber + "]");
    }
}
