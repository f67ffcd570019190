/*
 * Part of a stand-in for the vendor's CIM client API (com.ibm.cim), written
 * for this project because no package registry serves it.
 */
package com.ibm.cim;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Names a CIM class, or an instance of it by its key values, optionally in a
 * namespace. Its text form is
 * <code>namespace:ClassName.key1="value1",key2="value2"</code>.
 */
public class CIMObjectPath implements Serializable {

    private static final long serialVersionUID = 1L;

    private String className;
    private String nameSpace;
    private Vector keys = new Vector();

    /**
     * Creates an empty path, to be filled by {@link #parse(String)}.
     */
    public CIMObjectPath() {
        this(null, null);
    }

    /** Creates a path to a class, with no namespace. */
    public CIMObjectPath(String className) {
        this(className, null);
    }

    /**
     * Creates a path to a class in a namespace.
     * @param className the class name
     * @param nameSpace the namespace, or null
     */
    public CIMObjectPath(String className, String nameSpace) {
        this.className = className;
        this.nameSpace = nameSpace;
    }

    /** Returns the class name. */
    public String getObjectName() {
        return className;
    }

    /** Sets the namespace. */
    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    /**
     * Appends a key.
     * @param name the key name
     * @param value the key value
     */
    public void addKey(String name, CIMValue value) {
        keys.addElement(new CIMProperty(name, value));
    }

    /** Replaces the keys, keeping the given order. */
    public void setKeys(Vector newKeys) {
        keys = newKeys == null ? new Vector() : new Vector(newKeys);
    }

    /**
     * Returns the string form of a key's value.
     * @param name the key name
     * @return the value string, or null if there is no such key
     */
    public String getKeyValue(String name) {
        for (int i = 0; i < keys.size(); i++) {
            CIMProperty key = (CIMProperty) keys.elementAt(i);
            // Key names match case-sensitively in this stub, unlike CIM, whose names are
            // case-insensitive.
            if (key.getName().equals(name)) {
                return valueString(key.getValue());
            }
        }
        return null;
    }

    /**
     * Fills this path from its text form, as written by {@link #toString()}.
     * Key values become string-typed values.
     * @param text the text form
     * @throws CIMException CIM_ERR_INVALID_PARAMETER if the text is malformed
     */
    public void parse(String text) throws CIMException {
        if (text == null) {
            throw invalid("null path", text);
        }
        int dot = text.indexOf('.');
        String head = dot < 0 ? text : text.substring(0, dot);
        int colon = head.lastIndexOf(':');
        String ns = colon < 0 ? null : head.substring(0, colon);
        String cls = head.substring(colon + 1);
        if (cls.length() == 0) {
            throw invalid("empty class name", text);
        }
        Vector parsed = new Vector();
        int pos = dot;
        while (pos >= 0) {
            // pos is at the '.' or ',' that precedes a key
            int eq = text.indexOf('=', pos + 1);
            int comma = text.indexOf(',', pos + 1);
            if (eq < 0 || (comma >= 0 && comma < eq) || eq == pos + 1) {
                throw invalid("key without '='", text);
            }
            String name = text.substring(pos + 1, eq);
            int i = eq + 1;
            if (i >= text.length() || text.charAt(i) != '"') {
                throw invalid("value not quoted", text);
            }
            StringBuffer value = new StringBuffer();
            boolean closed = false;
            for (i++; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\\' && i + 1 < text.length()) {
                    value.append(text.charAt(++i));
                } else if (c == '"') {
                    closed = true;
                    break;
                } else {
                    value.append(c);
                }
            }
            if (!closed) {
                throw invalid("unterminated quote", text);
            }
            parsed.addElement(new CIMProperty(name,
                    new CIMValue(value.toString(), new CIMDataType(CIMDataType.STRING))));
            i++;
            if (i == text.length()) {
                pos = -1;
            } else if (text.charAt(i) == ',') {
                pos = i;
            } else {
                throw invalid("trailing garbage", text);
            }
        }
        className = cls;
        nameSpace = ns;
        keys = parsed;
    }

    /** Returns the text form, which {@link #parse(String)} reads back. */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (nameSpace != null) {
            sb.append(nameSpace).append(':');
        }
        sb.append(className == null ? "" : className);
        for (int i = 0; i < keys.size(); i++) {
            CIMProperty key = (CIMProperty) keys.elementAt(i);
            sb.append(i == 0 ? '.' : ',').append(key.getName()).append("=\"");
            String value = valueString(key.getValue());
            for (int j = 0; j < value.length(); j++) {
                char c = value.charAt(j);
                if (c == '\\' || c == '"') {
                    sb.append('\\');
                }
                sb.append(c);
            }
            sb.append('"');
        }
        return sb.toString();
    }

    /** Returns the keys as a map of name to value string. */
    Hashtable keyMap() {
        return keyMap(keys);
    }

    /** Returns a Vector of CIMProperty as a map of name to value string. */
    static Hashtable keyMap(Vector properties) {
        Hashtable map = new Hashtable();
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty p = (CIMProperty) properties.elementAt(i);
            map.put(p.getName(), valueString(p.getValue()));
        }
        return map;
    }

    /** Returns String.valueOf of the value's plain value ("null" for none). */
    static String valueString(CIMValue value) {
        return String.valueOf(value == null ? null : value.getValue());
    }

    private static CIMException invalid(String why, String text) {
        return new CIMException("CIM_ERR_INVALID_PARAMETER", why + " in object path: " + text);
    }
}
