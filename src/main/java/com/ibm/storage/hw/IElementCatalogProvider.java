package com.ibm.storage.hw;

import com.ibm.storage.management.ec.common.Service;
import com.ibm.storage.management.ec.proxy.ElementProviderProxy;
import com.ibm.storage.management.ec.proxy.ServiceProviderProxy;

/**
 * Interface to provide Element Catalog data.
 */
public interface IElementCatalogProvider {
    /** Returns an object which extends the ElementProviderProxy.
     * 
     * @return An object extending the ElementProviderProxy class.
     */
    public ElementProviderProxy getElementProvider();

    /** Returns an object which extends the ServiceProviderProxy.
     * 
     * @return An object extending the ServiceProviderProxy class.
     */
    public ServiceProviderProxy getServiceProvider();

    /** Returns an object which extends the Service class.
     * 
     * @return An object extending the Service class.
     */
    public Service getTheService();

    /** Refreshes the Element Catalog data. */
    public void elementCatalogRefresh();
}
