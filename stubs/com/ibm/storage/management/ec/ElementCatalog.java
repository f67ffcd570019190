/*
 * Part of a stand-in for the Element Catalog server, written for this project
 * because no package registry serves it.  It runs inside the calling process
 * and keeps everything in memory.
 */
package com.ibm.storage.management.ec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import com.ibm.storage.management.ec.common.Element;
import com.ibm.storage.management.ec.common.Service;
import com.ibm.storage.management.ec.results.ECResult;
import com.ibm.storage.management.ec.results.ElementCatalogResult;

/**
 * An in-process Element Catalog holding services, elements (alive or dead)
 * and published events.  One catalog is registered per host and port; the
 * proxies of the stand-in client library find it there.  All methods are
 * synchronized on the catalog.
 */
public class ElementCatalog {

    private static final int SUCCESS = 0;
    private static final int FAILURE = 1;

    private static final int CREATE = 0;
    private static final int REGISTER = 1;
    private static final int DEREGISTER = 2;
    private static final int DESTROY = 3;

    /** Registered catalogs, keyed by "host:port". */
    private static final Hashtable CATALOGS = new Hashtable();
    /** Serialises start and restart; taken before any catalog's lock. */
    private static final Object REGISTRY_LOCK = new Object();

    private final String hostName;
    private final int portNumber;
    private final String username;
    private final String password;
    private boolean running = false;
    /** Service name to Object[] {Service, registration key}. */
    private final Hashtable services = new Hashtable();
    /** Element ID to Boolean.TRUE (alive) or Boolean.FALSE (dead). */
    private final Hashtable elements = new Hashtable();
    /** Topic JNDI name to a Vector of event objects in arrival order. */
    private final Hashtable events = new Hashtable();

    private ElementCatalog(String hostName, int portNumber, String username, String password) {
        this.hostName = hostName;
        this.portNumber = portNumber;
        this.username = username;
        this.password = password;
    }

    /**
     * Starts an empty catalog at the (non-null) host and port, accepting the
     * credentials, and stops and replaces any catalog registered there.
     */
    public static ElementCatalog start(String hostName, int portNumber, String username, String password) {
        if (null == hostName) throw new IllegalArgumentException("An Element Catalog needs a host name");
        ElementCatalog catalog = new ElementCatalog(hostName, portNumber, username, password);
        catalog.restart();
        return (catalog);
    }

    /** Stops the catalog: proxies can no longer connect to it or call it. */
    public synchronized void stop() {
        running = false;
    }

    /**
     * Runs the catalog again with everything it held, registered at its host
     * and port (stopping and replacing any other catalog registered there).
     */
    public void restart() {
        synchronized (REGISTRY_LOCK) {
            ElementCatalog previous = (ElementCatalog) CATALOGS.put(key(hostName, portNumber), this);
            if ((null != previous) && (previous != this)) previous.stop();
            synchronized (this) {
                running = true;
            }
        }
    }

    /** @return true if the catalog is running */
    public synchronized boolean isRunning() {
        return (running);
    }

    /** @return the service registered under the name, or null */
    public synchronized Service getService(String name) {
        Object[] held = (null == name) ? null : (Object[]) services.get(name);
        return ((null == held) ? null : (Service) held[0]);
    }

    /** @return the registered services, sorted by name */
    public synchronized Service[] getServices() {
        String[] names = sortedKeys(services);
        Service[] result = new Service[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = (Service) ((Object[]) services.get(names[i]))[0];
        }
        return (result);
    }

    /** @return the IDs of the held elements, alive or dead, sorted */
    public synchronized String[] getElementIDs() {
        return (sortedKeys(elements));
    }

    /** @return true if the element is held, alive or dead */
    public synchronized boolean holdsElement(String elementID) {
        return ((null != elementID) && elements.containsKey(elementID));
    }

    /** @return true if the element is held and alive; false if dead or not held */
    public synchronized boolean isElementAlive(String elementID) {
        return ((null != elementID) && Boolean.TRUE.equals(elements.get(elementID)));
    }

    /** @return a copy of the objects published on the topic, in arrival order; empty when none */
    public synchronized List getEvents(String topicJNDI) {
        Vector held = (null == topicJNDI) ? null : (Vector) events.get(topicJNDI);
        return ((null == held) ? new ArrayList() : new ArrayList(held));
    }

    // Entry points for the stand-in proxies.

    /** Returns the catalog registered at the host and port, or null. */
    public static ElementCatalog find(String hostName, int portNumber) {
        return ((ElementCatalog) CATALOGS.get(key(hostName, portNumber)));
    }

    /** Returns true if the credentials are this catalog's. */
    public synchronized boolean accepts(String username, String password) {
        return (same(this.username, username) && same(this.password, password));
    }

    /** Records the service unless its name is held under another registration key. */
    public synchronized ElementCatalogResult registerService(Service service, String registrationKey) {
        Object[] held = (Object[]) services.get(service.getName());
        if ((null != held) && !same((String) held[1], registrationKey)) {
            return (new ElementCatalogResult(FAILURE, new ECResult[] {new ECResult("SERVICE_HELD_BY_OTHER_KEY", null)}));
        }
        services.put(service.getName(), new Object[] {service, registrationKey});
        return (new ElementCatalogResult(SUCCESS, null));
    }

    /** Appends the event objects, in order, to the topic. */
    public synchronized void addEvents(String topicJNDI, Object[] objects) {
        Vector held = (Vector) events.get(topicJNDI);
        if (null == held) {
            held = new Vector();
            events.put(topicJNDI, held);
        }
        for (int i = 0; i < objects.length; i++) held.addElement(objects[i]);
    }

    /** Adds the elements alive, reviving any already held. */
    public ElementCatalogResult createElements(Element[] list) {
        return (changeElements(CREATE, list));
    }

    /** Revives the held elements. */
    public ElementCatalogResult registerElements(Element[] list) {
        return (changeElements(REGISTER, list));
    }

    /** Kills the held elements. */
    public ElementCatalogResult deregisterElements(Element[] list) {
        return (changeElements(DEREGISTER, list));
    }

    /** Removes the held elements. */
    public ElementCatalogResult destroyElements(Element[] list) {
        return (changeElements(DESTROY, list));
    }

    /**
     * Applies the operation to each element; unknown (or null) elements get a
     * failure entry and make the result a failure, the others are applied.
     */
    private synchronized ElementCatalogResult changeElements(int operation, Element[] list) {
        Vector failures = new Vector();
        for (int i = 0; (null != list) && (i < list.length); i++) {
            String id = (null == list[i]) ? null : list[i].getElementID();
            if (null == id) {
                failures.addElement(new ECResult("ELEMENT_IS_NULL", null));
            } else if (CREATE == operation) {
                elements.put(id, Boolean.TRUE);
            } else if (!elements.containsKey(id)) {
                failures.addElement(new ECResult("ELEMENT_NOT_FOUND", id));
            } else if (REGISTER == operation) {
                elements.put(id, Boolean.TRUE);
            } else if (DEREGISTER == operation) {
                elements.put(id, Boolean.FALSE);
            } else {
                elements.remove(id);
            }
        }
        if (failures.isEmpty()) return (new ElementCatalogResult(SUCCESS, null));
        ECResult[] results = new ECResult[failures.size()];
        failures.copyInto(results);
        return (new ElementCatalogResult(FAILURE, results));
    }

    private static String key(String hostName, int portNumber) {
        return (hostName + ":" + portNumber);
    }

    private static boolean same(String a, String b) {
        return ((null == a) ? (null == b) : a.equals(b));
    }

    private static String[] sortedKeys(Hashtable table) {
        String[] keys = new String[table.size()];
        int i = 0;
        for (Enumeration e = table.keys(); e.hasMoreElements(); i++) keys[i] = (String) e.nextElement();
        Arrays.sort(keys);
        return (keys);
    }
}
