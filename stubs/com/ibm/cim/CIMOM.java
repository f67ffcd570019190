/*
 * Part of a stand-in for a device's CIM object manager (CIMOM), running in
 * process, written for this project because no package registry serves the
 * vendor's CIM client API it answers to.
 */
package com.ibm.cim;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An in-process CIM object manager standing in for a device's. It holds
 * classes, instances and method handlers, answers {@link CIMClient}s that
 * connect to its host and port with its credentials, and delivers
 * indications to their listeners. One CIMOM runs per host and port.
 */
public class CIMOM {

    /**
     * The device's behaviour for one method of one class.
     */
    public interface MethodHandler {

        /**
         * Runs the method.
         * @param cimom the CIMOM the method was invoked on
         * @param target the path the client invoked it on
         * @param inParams the client's input parameters
         * @param outParams the client's output parameters, to be filled
         * @return the method's return value
         * @throws CIMException to fail the call
         */
        CIMValue invoke(CIMOM cimom, CIMObjectPath target, Vector inParams, Vector outParams)
                throws CIMException;
    }

    /** The CIMOMs by "host:port". */
    private static final Hashtable TABLE = new Hashtable();

    /** Type code given to the instance-valued properties of indications. */
    private static final int INSTANCE_TYPE = 0x1000;

    private static final Pattern QUERY = Pattern.compile(
            "\\s*SELECT\\s+\\*\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(\\w+)\\s*=\\s*'([^']*)')?\\s*",
            Pattern.CASE_INSENSITIVE);

    private final String host;
    private final int port;
    private String username;
    private String password;
    private boolean running;
    private boolean hung;
    private final Hashtable classes = new Hashtable();
    private final Vector instances = new Vector();
    private final Hashtable handlers = new Hashtable();
    private final Vector registrations = new Vector();
    private final Vector queue = new Vector();
    private Thread deliveryThread;

    private CIMOM(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /**
     * Starts a new, empty CIMOM at host:port, stopping and replacing any
     * CIMOM that was there.
     * @param host the host clients name
     * @param port the port clients name
     * @param username the user name clients must give
     * @param password the password clients must give
     * @return the running CIMOM
     */
    public static CIMOM start(String host, int port, String username, String password) {
        CIMOM cimom = new CIMOM(host, port, username, password);
        cimom.restart();
        return cimom;
    }

    /** Returns the CIMOM registered at host:port, running or not, or null. */
    static CIMOM find(String host, int port) {
        synchronized (TABLE) {
            return (CIMOM) TABLE.get(host + ":" + port);
        }
    }

    /**
     * Stops this CIMOM: clients' calls then fail with CIM_ERR_FAILED and no
     * new client can connect. Indications already queued are still delivered.
     */
    public synchronized void stop() {
        running = false;
        notifyAll();
    }

    /**
     * Makes this CIMOM stop answering, as a hung agent does: clients' calls
     * and new connections wait until it is restarted, or fail once it is
     * stopped.
     */
    public synchronized void hang() {
        hung = true;
    }

    /**
     * Runs this CIMOM again at its host and port, answering again if it hung,
     * with all its classes, instances, handlers and listeners, replacing any
     * other CIMOM there.
     */
    public void restart() {
        CIMOM previous;
        synchronized (this) {
            running = true;
            hung = false;
            notifyAll();
        }
        synchronized (TABLE) {
            previous = (CIMOM) TABLE.put(host + ":" + port, this);
        }
        if (previous != null && previous != this) {
            previous.stop();
        }
    }

    /**
     * Changes the credentials clients must give; clients holding the old ones
     * are then denied.
     * @param username the new user name
     * @param password the new password
     */
    public synchronized void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Defines a class, replacing any class of that name.
     * @param className the class name
     * @param keyNames the names of its key properties, in key order
     * @return the class
     */
    public synchronized CIMClass addClass(String className, String[] keyNames) {
        CIMClass cls = new CIMClass(className, keyNames);
        classes.put(className, cls);
        return cls;
    }

    /**
     * Stores a copy of an instance and fires a CIM_InstCreation indication.
     * @param instance the instance
     * @return the instance's path (class and keys, no namespace)
     * @throws CIMException CIM_ERR_INVALID_CLASS if its class is unknown,
     *         CIM_ERR_ALREADY_EXISTS if an instance with its keys exists
     */
    public synchronized CIMObjectPath createInstance(CIMInstance instance) throws CIMException {
        CIMClass cls = (CIMClass) classes.get(instance.getClassName());
        if (cls == null) {
            throw new CIMException("CIM_ERR_INVALID_CLASS", instance.getClassName());
        }
        CIMInstance stored = instance.copy(cls.getKeyNames());
        CIMObjectPath path = stored.getObjectPath();
        if (indexOf(path) >= 0) {
            throw new CIMException("CIM_ERR_ALREADY_EXISTS", path.toString());
        }
        instances.addElement(stored);
        fire(lifecycle("CIM_InstCreation", stored, null));
        return path;
    }

    /**
     * Removes the instance named by a path and fires a CIM_InstDeletion
     * indication.
     * @param path the instance's class and keys
     * @throws CIMException CIM_ERR_NOT_FOUND if there is no such instance
     */
    public synchronized void deleteInstance(CIMObjectPath path) throws CIMException {
        int index = indexOf(path);
        if (index < 0) {
            throw new CIMException("CIM_ERR_NOT_FOUND", String.valueOf(path));
        }
        CIMInstance removed = (CIMInstance) instances.elementAt(index);
        instances.removeElementAt(index);
        fire(lifecycle("CIM_InstDeletion", removed, null));
    }

    /**
     * Sets the handler that runs when a client invokes a method on an
     * instance of a class.
     * @param className the class name
     * @param methodName the method name
     * @param handler the device's behaviour
     */
    public synchronized void addMethodHandler(String className, String methodName, MethodHandler handler) {
        handlers.put(className + "#" + methodName, handler);
    }

    /** Waits while hung; then fails unless running and given the current credentials. */
    synchronized void checkAccess(String user, String pass) throws CIMException {
        while (hung && running) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // keep waiting until restarted or stopped
            }
        }
        if (!running) {
            throw new CIMException("CIM_ERR_FAILED", "CIMOM at " + host + ":" + port + " is stopped");
        }
        if (!same(username, user) || !same(password, pass)) {
            throw new CIMException("CIM_ERR_ACCESS_DENIED", "bad user name or password");
        }
    }

    /** Returns copies of the instances of a class, in creation order. */
    synchronized Vector enumInstances(String className) throws CIMException {
        if (!classes.containsKey(className)) {
            throw new CIMException("CIM_ERR_INVALID_CLASS", className);
        }
        Vector result = new Vector();
        for (int i = 0; i < instances.size(); i++) {
            CIMInstance instance = (CIMInstance) instances.elementAt(i);
            if (instance.getClassName().equals(className)) {
                result.addElement(instance.copy());
            }
        }
        return result;
    }

    /** Returns a copy of the instance named by a path. */
    synchronized CIMInstance getInstance(CIMObjectPath path) throws CIMException {
        int index = indexOf(path);
        if (index < 0) {
            throw new CIMException("CIM_ERR_NOT_FOUND", path.toString());
        }
        return ((CIMInstance) instances.elementAt(index)).copy();
    }

    /** Returns copies of the instances with a property referring to path. */
    synchronized Vector references(CIMObjectPath path, String resultClass, String role) {
        Hashtable target = path.keyMap();
        Vector result = new Vector();
        for (int i = 0; i < instances.size(); i++) {
            CIMInstance instance = (CIMInstance) instances.elementAt(i);
            if (resultClass != null && !resultClass.equals(instance.getClassName())) {
                continue;
            }
            Vector properties = instance.getProperties();
            for (int j = 0; j < properties.size(); j++) {
                CIMProperty property = (CIMProperty) properties.elementAt(j);
                if (role != null && !role.equals(property.getName())) {
                    continue;
                }
                CIMObjectPath ref = pathValue(property);
                if (ref != null && ref.getObjectName().equals(path.getObjectName())
                        && ref.keyMap().equals(target)) {
                    result.addElement(instance.copy());
                    break;
                }
            }
        }
        return result;
    }

    /** Runs a "SELECT * FROM class [WHERE prop = 'value']" query. */
    synchronized Vector execQuery(String query) throws CIMException {
        Matcher m = QUERY.matcher(query == null ? "" : query);
        if (!m.matches()) {
            throw new CIMException("CIM_ERR_INVALID_QUERY", query);
        }
        Vector all = enumInstances(m.group(1));
        if (m.group(2) == null) {
            return all;
        }
        Vector result = new Vector();
        for (int i = 0; i < all.size(); i++) {
            CIMInstance instance = (CIMInstance) all.elementAt(i);
            CIMProperty property = instance.getProperty(m.group(2));
            if (property != null && m.group(3).equals(CIMObjectPath.valueString(property.getValue()))) {
                result.addElement(instance);
            }
        }
        return result;
    }

    /** Returns the handler for a method, checking that the target exists. */
    synchronized MethodHandler methodHandler(CIMObjectPath target, String methodName) throws CIMException {
        if (indexOf(target) < 0) {
            throw new CIMException("CIM_ERR_NOT_FOUND", target.toString());
        }
        MethodHandler handler = (MethodHandler) handlers.get(target.getObjectName() + "#" + methodName);
        if (handler == null) {
            throw new CIMException("CIM_ERR_METHOD_NOT_AVAILABLE",
                    target.getObjectName() + "." + methodName);
        }
        return handler;
    }

    /** Returns a class by name. */
    synchronized CIMClass getCIMClass(String className) throws CIMException {
        CIMClass cls = (CIMClass) classes.get(className);
        if (cls == null) {
            throw new CIMException("CIM_ERR_NOT_FOUND", className);
        }
        return cls;
    }

    /** Registers a listener of a client. */
    synchronized void addListener(CIMClient client, CIMListener listener) {
        registrations.addElement(new Object[] {client, listener});
    }

    /** Unregisters a listener of a client. */
    synchronized void removeListener(CIMClient client, CIMListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Object[] r = (Object[]) registrations.elementAt(i);
            if (r[0] == client && r[1] == listener) {
                registrations.removeElementAt(i);
            }
        }
    }

    /** Unregisters all listeners of a client. */
    synchronized void removeListeners(CIMClient client) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (((Object[]) registrations.elementAt(i))[0] == client) {
                registrations.removeElementAt(i);
            }
        }
    }

    /** Queues an indication for every listener of every matching subscription. */
    private void fire(CIMInstance indication) {
        if (!running) {
            return;
        }
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (((CIMClient) ((Object[]) registrations.elementAt(i))[0]).isClosed()) {
                registrations.removeElementAt(i);
            }
        }
        for (int i = 0; i < instances.size(); i++) {
            CIMInstance subscription = (CIMInstance) instances.elementAt(i);
            CIMObjectPath filterPath = pathValue(subscription.getProperty("Filter"));
            CIMObjectPath handlerPath = pathValue(subscription.getProperty("Handler"));
            if (filterPath == null || handlerPath == null) {
                continue;
            }
            int filter = indexOf(filterPath);
            int handler = indexOf(handlerPath);
            if (filter < 0 || handler < 0) {
                continue;
            }
            CIMProperty name = ((CIMInstance) instances.elementAt(filter)).getProperty("Name");
            CIMProperty dest = ((CIMInstance) instances.elementAt(handler)).getProperty("Destination");
            if (name == null || dest == null
                    || !indication.getClassName().equals(CIMObjectPath.valueString(name.getValue()))) {
                continue;
            }
            String destination = CIMObjectPath.valueString(dest.getValue());
            int indPort;
            try {
                indPort = Integer.parseInt(destination.substring(destination.lastIndexOf(':') + 1).trim());
            } catch (NumberFormatException ex) {
                continue;
            }
            for (int j = 0; j < registrations.size(); j++) {
                Object[] r = (Object[]) registrations.elementAt(j);
                CIMNameSpace ns = ((CIMClient) r[0]).getNameSpace();
                if (ns.isIndications() && ns.getIndPort() == indPort) {
                    queue.addElement(new Object[] {r[0], r[1], new CIMEvent(indication)});
                }
            }
        }
        if (!queue.isEmpty() && deliveryThread == null) {
            deliveryThread = new Thread(new Runnable() {
                public void run() {
                    deliver();
                }
            }, "CIMOM indications " + host + ":" + port);
            deliveryThread.setDaemon(true);
            deliveryThread.start();
        }
        notifyAll();
    }

    /** The delivery thread's loop: hands queued events to listeners in order. */
    private void deliver() {
        while (true) {
            Object[] item;
            synchronized (this) {
                while (queue.isEmpty() && running) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        deliveryThread = null;
                        return;
                    }
                }
                if (queue.isEmpty()) {
                    deliveryThread = null;
                    return;
                }
                item = (Object[]) queue.remove(0);
            }
            if (!((CIMClient) item[0]).isClosed()) {
                try {
                    ((CIMListener) item[1]).indicationOccured((CIMEvent) item[2]);
                } catch (Throwable t) {
                    // a failing listener must not stop delivery to the others
                }
            }
        }
    }

    /** Returns the index of the stored instance with path's class and keys, or -1. */
    private int indexOf(CIMObjectPath path) {
        Hashtable keys = path.keyMap();
        for (int i = 0; i < instances.size(); i++) {
            CIMInstance instance = (CIMInstance) instances.elementAt(i);
            // Class names and key names must match case-sensitively here, unlike CIM, whose names
            // are case-insensitive. For example, a path naming "cim_foo" finds no instance of
            // "CIM_Foo".
            if (instance.getClassName().equals(path.getObjectName())
                    && CIMObjectPath.keyMap(instance.getKeyValuePairs()).equals(keys)) {
                return i;
            }
        }
        return -1;
    }

    /** Returns a property's value as a path: the value itself or the string parsed; else null. */
    private static CIMObjectPath pathValue(CIMProperty property) {
        Object value = property == null || property.getValue() == null ? null : property.getValue().getValue();
        if (value instanceof CIMObjectPath) {
            return (CIMObjectPath) value;
        }
        if (value instanceof String) {
            CIMObjectPath path = new CIMObjectPath();
            try {
                path.parse((String) value);
                return path;
            } catch (CIMException ex) {
                return null;
            }
        }
        return null;
    }

    /** Builds a CIM_InstCreation, CIM_InstModification or CIM_InstDeletion indication. */
    private static CIMInstance lifecycle(String className, CIMInstance source, CIMInstance previous) {
        CIMInstance indication = new CIMInstance(className, null);
        indication.setProperty("SourceInstance", new CIMValue(source.copy(), new CIMDataType(INSTANCE_TYPE)));
        if (previous != null) {
            indication.setProperty("PreviousInstance",
                    new CIMValue(previous.copy(), new CIMDataType(INSTANCE_TYPE)));
        }
        return indication;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
