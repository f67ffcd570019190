package com.ibm.storage.hw;

/**
 * Interface to handle Element Catalog events.
 */
public interface IElementCatalogListener {
    /** Handles an Element Catalog event. */
    public void elementCatalogEvent();
}
