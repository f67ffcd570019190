/*
 * Part of a stand-in for the Element Catalog's client library, written for
 * this project because no package registry serves it.
 */
package proxy.soap.ibm.mdm;

/**
 * Thrown by an Element Catalog proxy when it cannot reach the catalog, the
 * catalog refuses its credentials, or a call is given unusable arguments.
 */
public class ProxyException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Creates an exception with the given message. */
    public ProxyException(String message) {
        super(message);
    }
}
