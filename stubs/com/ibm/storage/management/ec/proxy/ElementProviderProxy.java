/*
 * Part of a stand-in for the Element Catalog's client library, written for
 * this project because no package registry serves it.
 */
package com.ibm.storage.management.ec.proxy;

import com.ibm.storage.management.ec.common.Element;
import com.ibm.storage.management.ec.results.ElementCatalogResult;

import proxy.soap.ibm.mdm.ProxyException;

/**
 * Creates, revives, kills and removes elements on an Element Catalog.  For
 * register, deregister and destroy, each unknown element gets an
 * "ELEMENT_NOT_FOUND" entry and makes the result a failure, while the known
 * ones are still applied; a null or empty array is a success that changes
 * nothing.  The constructor and every call throw ProxyException unless the
 * catalog connected to is still running at the same host and port with the
 * same credentials.
 */
public class ElementProviderProxy {

    private final CatalogConnection connection;

    /** Connects to the Element Catalog at the host and port with the credentials. */
    public ElementProviderProxy(String hostName, int portNumber, String username, String password) throws ProxyException {
        connection = new CatalogConnection(hostName, portNumber, username, password);
    }

    /** Adds the elements alive; an element already held, alive or dead, is made alive again. */
    public ElementCatalogResult createElements(Element[] elements) throws ProxyException {
        return (connection.checked().createElements(elements));
    }

    /** Revives (makes alive) held elements. */
    public ElementCatalogResult registerElements(Element[] elements) throws ProxyException {
        return (connection.checked().registerElements(elements));
    }

    /** Kills (marks dead) held elements. */
    public ElementCatalogResult deregisterElements(Element[] elements) throws ProxyException {
        return (connection.checked().deregisterElements(elements));
    }

    /** Removes held elements. */
    public ElementCatalogResult destroyElements(Element[] elements) throws ProxyException {
        return (connection.checked().destroyElements(elements));
    }
}
