/*
 * Provides one process-wide event hub where listeners register for an event type and are called
 * back when that type is dispatched. Listeners are stored in a static map keyed by their hashCode
 * and guarded by a lock, and dispatch calls every registered listener. REPLY_PUBLISH is the only
 * event type, and the switch statements handle nothing else.
 */
package com.lorsalix.petlove.html;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

public class EventBus
{
    public static class EventListener
    {
        public void onEvent(Object userParam)
        {

        }

        public void onEventFlagged(boolean success, Object userParam)
        {

        }
    }

    public enum EventType
    {
        REPLY_PUBLISH,                  // 回复帖子事件
    }

    /**
     * Creates the instance on first use; synchronized so concurrent first calls share one
     * instance.
     */
    public static synchronized EventBus getInstance()
    {
        if (instance == null)
            instance = new EventBus();

        return instance;
    }

    /**
     * Keyed by hashCode, so a second listener with an equal hash replaces the first rather than
     * being added.
     */
    public void register(EventType eventType, EventListener listener)
    {
        switch (eventType)
        {
        case REPLY_PUBLISH:
            try
            {
                lock.lock();
                listeners.put(listener.hashCode(), listener);
            } finally
            {
                lock.unlock();
            }

            break;
        }
    }

    /**
     * Removes whatever listener holds this hashCode, which may be a different object with an equal
     * hash.
     */
    public void unregister(EventType eventType, EventListener listener)
    {
        switch (eventType)
        {
        case REPLY_PUBLISH:
            try
            {
                lock.lock();
                listeners.remove(listener.hashCode());
            }
            finally
            {
                lock.unlock();
            }
            break;
        }
    }

    public void dispatch(EventType eventType, Object userParam)
    {
        switch (eventType)
        {
        case REPLY_PUBLISH:
            try
            {
                // Listeners run while the lock is held. They are called from a copy of the map's
                // values, so registering or unregistering inside a callback does not disturb the loop.
                lock.lock();

                // TreeMap values come in ascending hashCode order, so listeners are called in that
                // order. The lock is reentrant, so a callback on this thread can register or
                // unregister without blocking.
                for (EventListener listener : new ArrayList<>(listeners.values()))
                {
                    listener.onEvent(userParam);
                }
            }
            finally
            {
                lock.unlock();
            }
            break;
        }
    }

    /**
     * Same pattern as dispatch, passing a success flag to onEventFlagged.
     */
    public void dispatchFlagged(EventType eventType, boolean success, Object userParam)
    {
        switch (eventType)
        {
        case REPLY_PUBLISH:
            try
            {
                lock.lock();

                for (EventListener listener : new ArrayList<>(listeners.values()))
                {
                    listener.onEventFlagged(success, userParam);
                }
            }
            finally
            {
                lock.unlock();
            }
            break;
        }
    }

    private EventBus()
    {
    }

    private static EventBus instance = null;
    private static TreeMap<Integer, EventListener>  listeners   = new TreeMap<>();
    private ReentrantLock                           lock        = new ReentrantLock();
}
