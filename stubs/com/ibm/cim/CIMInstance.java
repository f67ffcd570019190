/*
 * Part of a stand-in for the vendor's CIM client API (com.ibm.cim), written
 * for this project because no package registry serves it.
 */
package com.ibm.cim;

import java.io.Serializable;
import java.util.Vector;

/**
 * An instance of a CIM class: its properties in insertion order, and the key
 * names of its class.
 */
public class CIMInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String className;
    private final String[] keyNames;
    private final Vector properties = new Vector();

    /** Creates an empty instance; see {@link CIMClass#newInstance()}. */
    CIMInstance(String className, String[] keyNames) {
        this.className = className;
        this.keyNames = keyNames == null ? new String[0] : (String[]) keyNames.clone();
    }

    /** Returns the class name. */
    public String getClassName() {
        return className;
    }

    /**
     * Adds a property, or replaces the value of the one with that name in place.
     * @param name the property name
     * @param value the value
     */
    public synchronized void setProperty(String name, CIMValue value) {
        CIMProperty property = new CIMProperty(name, value);
        int index = indexOf(name);
        if (index < 0) {
            properties.addElement(property);
        } else {
            properties.setElementAt(property, index);
        }
    }

    /**
     * Returns the property with the given name.
     * @param name the property name
     * @return the property, or null if it is not set
     */
    public synchronized CIMProperty getProperty(String name) {
        int index = indexOf(name);
        return index < 0 ? null : (CIMProperty) properties.elementAt(index);
    }

    /** Returns all properties, in insertion order. */
    public synchronized Vector getProperties() {
        return new Vector(properties);
    }

    /** Returns the key properties that are set, in the class's key order. */
    public synchronized Vector getKeyValuePairs() {
        Vector pairs = new Vector();
        for (int i = 0; i < keyNames.length; i++) {
            CIMProperty property = getProperty(keyNames[i]);
            if (property != null) {
                pairs.addElement(property);
            }
        }
        return pairs;
    }

    /** Returns the path of this instance: its class and key values, no namespace. */
    public CIMObjectPath getObjectPath() {
        CIMObjectPath path = new CIMObjectPath(className);
        path.setKeys(getKeyValuePairs());
        return path;
    }

    /** Returns a text form listing the class and properties. */
    public synchronized String toString() {
        StringBuffer sb = new StringBuffer("instance of ").append(className).append(" {");
        for (int i = 0; i < properties.size(); i++) {
            sb.append(' ').append(properties.elementAt(i)).append(';');
        }
        return sb.append(" }").toString();
    }

    /** Returns a copy of this instance with the given class's key names. */
    synchronized CIMInstance copy(String[] classKeyNames) {
        CIMInstance copy = new CIMInstance(className, classKeyNames);
        copy.properties.addAll(properties);
        return copy;
    }

    /** Returns a copy of this instance. */
    CIMInstance copy() {
        return copy(keyNames);
    }

    private int indexOf(String name) {
        for (int i = 0; i < properties.size(); i++) {
            // Property names match case-sensitively in this stub, unlike CIM, whose names are
            // case-insensitive.
            if (((CIMProperty) properties.elementAt(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
