/*
 * Part of a stand-in for the Element Catalog's client library, written for
 * this project because no package registry serves it.
 */
package com.ibm.storage.management.ec.proxy;

import com.ibm.storage.management.ec.common.Service;
import com.ibm.storage.management.ec.events.MessageEvent;
import com.ibm.storage.management.ec.results.ElementCatalogResult;

import proxy.soap.ibm.mdm.ProxyException;

/**
 * Registers services on an Element Catalog and publishes events through it.
 * The constructor and every call throw ProxyException unless the catalog
 * connected to is still running at the same host and port with the same
 * credentials.
 */
public class ServiceProviderProxy {

    private final CatalogConnection connection;

    /** Connects to the Element Catalog at the host and port with the credentials. */
    public ServiceProviderProxy(String hostName, int portNumber, String username, String password) throws ProxyException {
        connection = new CatalogConnection(hostName, portNumber, username, password);
    }

    /**
     * Records the service by name.  A name held under another registration
     * key gives a failure with "SERVICE_HELD_BY_OTHER_KEY"; the same key
     * replaces the service.  A null service throws ProxyException.
     */
    public ElementCatalogResult registerService(Service service, String serviceProviderRegKey) throws ProxyException {
        if (null == service) throw new ProxyException("No service to register");
        return (connection.checked().registerService(service, serviceProviderRegKey));
    }

    /**
     * Records the event's objects, in order, under the topic (factoryJNDI is
     * unused: the stand-in has no JMS).  A null topic or event throws ProxyException.
     */
    public void event(String factoryJNDI, String topicJNDI, MessageEvent event) throws ProxyException {
        if (null == topicJNDI) throw new ProxyException("No topic to publish on");
        if (null == event) throw new ProxyException("No event to publish");
        connection.checked().addEvents(topicJNDI, event.getEvents());
    }
}
