/*
 * Part of a stand-in for the Element Catalog's client library, written for
 * this project because no package registry serves it.
 */
package com.ibm.storage.management.ec.proxy;

import com.ibm.storage.management.ec.ElementCatalog;

import proxy.soap.ibm.mdm.ProxyException;

/**
 * A proxy's link to the in-process ElementCatalog it connected to.  Before
 * each call it checks that the catalog is still running at the proxy's host
 * and port with the same credentials.
 */
final class CatalogConnection {

    private final String hostName;
    private final int portNumber;
    private final String username;
    private final String password;
    private final ElementCatalog catalog;

    /** Connects to the catalog at the host and port; throws if there is none or it refuses. */
    CatalogConnection(String hostName, int portNumber, String username, String password) throws ProxyException {
        this.hostName = hostName;
        this.portNumber = portNumber;
        this.username = username;
        this.password = password;
        this.catalog = ElementCatalog.find(hostName, portNumber);
        if (null == catalog) throw notRunning();
        checked();
    }

    /** Checks the connection and returns the catalog to call. */
    ElementCatalog checked() throws ProxyException {
        if ((ElementCatalog.find(hostName, portNumber) != catalog) || !catalog.isRunning()) throw notRunning();
        if (!catalog.accepts(username, password)) {
            throw new ProxyException("The Element Catalog at " + hostName + ":" + portNumber + " refused the credentials of user " + username);
        }
        return (catalog);
    }

    private ProxyException notRunning() {
        return (new ProxyException("No Element Catalog is running at " + hostName + ":" + portNumber));
    }
}
