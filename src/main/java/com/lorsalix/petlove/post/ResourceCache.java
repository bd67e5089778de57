/*
 * Keeps three lock-guarded stores and a session that gates clearing: arbitrary objects and long
 * values keyed by int id, and soft references keyed by any Comparable. Callers and subclasses fill
 * the stores through the protected put, get and remove helpers. releaseLong treats a stored long
 * as a PostApi task id to cancel, release cancels a given id, and pause hands the ids set to
 * PostApi.cancelTasks. setSession must run before clear does anything. clear then empties all
 * three stores, recycles any Bitmap still softly held, cancels the tracked tasks and resets the
 * flag, so another setSession is needed before the next clear.
 */
package com.lorsalix.petlove.post;

import android.graphics.Bitmap;
import android.view.View;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.view.ActivityStack;

import java.lang.ref.SoftReference;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

public class ResourceCache
{
    public static class Session
    { 
    
    }

    public interface Callback
    {
        void onResult(boolean validResponse, Object result);

        void onDone();
    }

    public ResourceCache(ActivityStack.MessageHandler host)
    { 
        this.handler = host;
    }

    public long submit(Object request, View[] actives, Object... predecessors)
    {
        return -2L;
    }

    /**
     * Each store has its own lock, so a writer to one map does not block users of the others.
     * TreeMap is not thread-safe, which is why every access to a map goes through its lock.
     */
    protected void putObject(int id, Object object)
    { 
        try 
        { 
            objectLock.lock();
            objects.put(id, object);
        }
        finally 
        { 
            objectLock.unlock();
        }
    }

    protected Object getObject(int id)
    { 
        try 
        { 
            objectLock.lock();
            return objects.get(id);
        }
        finally 
        { 
            objectLock.unlock();
        }
    }

    protected void putLong(int id, long value)
    {
        try 
        {
            longLock.lock();
            longValues.put(id, value);
        }
        finally 
        { 
            longLock.unlock();
        }
    }

    protected Long getLong(int id)
    {
        try 
        {
            longLock.lock();
            return longValues.get(id);
        }
        finally 
        { 
            longLock.unlock();
        }
    }
    
    protected Long removeLong(int id)
    {
        try 
        {
            longLock.lock();
            return longValues.remove(id);
        }
        finally 
        { 
            longLock.unlock();
        }
    }
        
    /**
     * Keys go into a TreeMap with natural ordering, so every key must be non-null and comparable
     * with the others. Otherwise TreeMap throws NullPointerException or ClassCastException.
     */
    protected void putRef(Comparable id, SoftReference<Object> ref)
    { 
        try 
        { 
            bitmapLock.lock();
            softRefs.put(id, ref);
        }
        finally 
        { 
            bitmapLock.unlock();
        }
    }

    protected SoftReference<Object> getRef(Comparable id)
    { 
        try 
        { 
            bitmapLock.lock();
            return softRefs.get(id);
        }
        finally 
        { 
            bitmapLock.unlock();
        }
    }

    protected SoftReference<Object> removeRef(Comparable id)
    { 
        try 
        { 
            bitmapLock.lock();
            return softRefs.remove(id);
        }
        finally 
        { 
            bitmapLock.unlock();
        }
    }

    public void release(long id)
    { 
        PostApi.cancelTask(id);
    }

    public void pause()
    {
        PostApi.cancelTasks(AppUtils.toLongArray(idLock, ids));
    }

    /**
     * Looks up a long stored by putLong under this id and cancels it as a PostApi task. An unknown
     * id does nothing. The entry stays in the map, so removeLong is needed to drop it.
     */
    public void releaseLong(int id)
    {
        Long value = getLong(id);
        if (value != null)
            PostApi.cancelTask(value.longValue());
    }

    public Session getSession()
    { 
        return session;
    }

    /**
     * Marks the cache initialized, which clear requires; every call returns true.
     */
    public boolean setSession(Session session)
    {
        this.session = session;
        initialized = true;
        return initialized;
    }

    /**
     * Returns false without touching anything until setSession has been called. A successful clear
     * resets the flag, so a second clear returns false until setSession runs again.
     */
    public boolean clear()
    { 
        if (!initialized)
            return false;

        try 
        { 
            objectLock.lock();
            objects.clear();
        }
        finally 
        { 
            objectLock.unlock();
        }

        try 
        {
            longLock.lock();
            longValues.clear();
        }
        finally 
        { 
            longLock.unlock();
        }

        try 
        { 
            bitmapLock.lock();
            // 回收缓存中的位图
            for (SoftReference<Object> sr : softRefs.values())
            { 
                // sr.get() is read several times and the collector may drop the referent between
                // reads, hence the separate null check on bmp before recycling.
                if (sr != null && sr.get() != null)
                { 
                    if (sr.get() instanceof Bitmap)
                    { 
                        Bitmap bmp = (Bitmap)sr.get();
                        if (bmp != null && !bmp.isRecycled())
                            bmp.recycle();
                    }
                    // Clearing each reference makes get() return null for any holder of the
                    // SoftReference, not only for lookups through this map.
                    sr.clear();
                }
            }
            softRefs.clear();
        }
        finally 
        { 
            bitmapLock.unlock();
        }

        PostApi.cancelTasks(AppUtils.toLongArray(idLock, ids));
        initialized = false;
        return true;
    }

    private Session session;
    protected ActivityStack.MessageHandler handler;
    /**
     * ids is read through toLongArray together with this lock, so additions to ids should hold it
     * too.
     */
    protected ReentrantLock idLock = new ReentrantLock();
    protected TreeSet<Long> ids = new TreeSet<Long>();
    /**
     * Set only by setSession and reset by a successful clear.
     */
    private boolean initialized = false;
    private ReentrantLock objectLock = new ReentrantLock();
    private TreeMap<Integer, Object> objects = new TreeMap<Integer, Object>();
    private ReentrantLock longLock = new ReentrantLock();
    private TreeMap<Integer, Long> longValues = new TreeMap<Integer, Long>();
    private ReentrantLock bitmapLock = new ReentrantLock();
    private TreeMap<Comparable, SoftReference<Object>> softRefs = new TreeMap<Comparable, SoftReference<Object>>();
}
