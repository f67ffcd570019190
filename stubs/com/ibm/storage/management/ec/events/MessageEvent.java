/*
 * Part of a stand-in for the Element Catalog's client library, written for
 * this project because no package registry serves it.
 */
package com.ibm.storage.management.ec.events;

import java.io.Serializable;

/**
 * A batch of event objects, in order, to publish on an Element Catalog topic.
 */
public class MessageEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] events;

    /** Creates an event holding a copy of the objects; null or empty is refused. */
    public MessageEvent(Object[] events) throws MessageEventException {
        if ((null == events) || (0 == events.length)) {
            throw new MessageEventException("A message event needs at least one event object");
        }
        this.events = (Object[]) events.clone();
    }

    /** @return a copy of the event objects, in order */
    public Object[] getEvents() {
        return ((Object[]) events.clone());
    }
}
