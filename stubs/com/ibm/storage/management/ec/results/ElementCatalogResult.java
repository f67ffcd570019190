/*
 * Part of a stand-in for the Element Catalog's client library, written for
 * this project because no package registry serves it.
 */
package com.ibm.storage.management.ec.results;

import java.io.Serializable;

/**
 * The outcome of an Element Catalog call: a result type (0 = success,
 * 1 = failure) and the entries explaining a failure.
 */
public class ElementCatalogResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int resultType;
    private final ECResult[] results;

    /** Creates a result; null results are taken as none. */
    public ElementCatalogResult(int resultType, ECResult[] results) {
        this.resultType = resultType;
        this.results = (null == results) ? new ECResult[0] : (ECResult[]) results.clone();
    }

    /** @return 0 for success, 1 for failure */
    public int getResultType() {
        return (resultType);
    }

    /** @return a copy of the entries; never null, empty on success */
    public ECResult[] getECresults() {
        return ((ECResult[]) results.clone());
    }
}
