package com.selnotia.util;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

/**
 * The listeners of one kind of event. Subclasses say how an event reaches a listener; fire hands
 * the event to every listener registered when it starts, in the order they were added. X is the
 * checked exception a delivery may throw.
 */
public abstract class ListenerList<X extends Exception> extends AbstractArray {

    private final Class listenerType;
    private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();

    public ListenerList() {
        this(EventListener.class);
    }

    /**
     * Only listeners of listenerType are accepted.
     */
    public ListenerList(Class listenerType) {
        this.listenerType = listenerType;
    }

    protected abstract void dispatch(EventListener listener, EventObject event) throws X;

    public void addListener(EventListener listener) {
        if (!listenerType.isInstance(listener))
            throw new IllegalArgumentException();
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public int listenerCount() {
        return listeners.size();
    }

    /**
     * Listeners added or removed while the event is delivered take effect from the next event on.
     */
    public void fire(EventObject event) throws X {
        EventListener[] current = listeners.toArray(new EventListener[listeners.size()]);
        for (int i = 0; i < current.length; i++)
            dispatch(current[i], event);
    }

    /**
     * A copy starts with no listeners; copy takes over the source's.
     */
    @Override
    public Copyable2 newInstance(CopyInfo copyInfo) {
        final ListenerList<X> source = this;
        return new ListenerList<X>(listenerType) {
            @Override
            protected void dispatch(EventListener listener, EventObject event) throws X {
                source.dispatch(listener, event);
            }
        };
    }

    /**
     * The listeners of source are added to this list's own, after the ones it has.
     */
    @Override
    public void copy(Constraint source, CopyInfo copyInfo) {
        ListenerList other = (ListenerList) source;
        if (other != this)
            listeners.addAll(other.listeners);
    }
}
