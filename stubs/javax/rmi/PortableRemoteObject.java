/*
 * Stand-in for javax.rmi.PortableRemoteObject, the RMI-IIOP base class that Java 8 had and that
 * left the JDK in Java 11. Written for this project; no registry serves a copy that works without
 * rmic. Its constructor exports the object over JRMP with a dynamic proxy stub, so a subclass can
 * be bound into an RMI registry through JNDI.
 */
package javax.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Base class for remote objects: exports the object when it is constructed.
 */
public class PortableRemoteObject {

    /**
     * Exports this object on an anonymous port so that it can receive remote calls.
     *
     * @throws RemoteException if the object cannot be exported
     */
    protected PortableRemoteObject() throws RemoteException {
        // Unlike the JDK class, which exports over IIOP, this exports over JRMP.
        UnicastRemoteObject.exportObject((Remote) this, 0);
    }
}
