/*
 * Keeps a process-wide map from string keys to softly referenced objects, which the garbage
 * collector may clear under memory pressure. get() and put() share one ReentrantLock, and get()
 * drops entries whose referent has been cleared.
 */
package com.lorsalix.petlove.util;

import java.lang.ref.SoftReference;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

public class SoftRefCache {

    private static SoftRefCache instance;

    /**
     * TreeMap uses natural String ordering, so a null key throws NullPointerException.
     */
    private TreeMap<String, SoftReference> cacheMap = new TreeMap<String, SoftReference>();
    private ReentrantLock lock          = new ReentrantLock();

    private SoftRefCache(){}

    public static synchronized SoftRefCache getInstance(){
        if( instance == null ){
            instance = new SoftRefCache();
        }
        return instance;
    }

    public Object get( String key ){
        Object result = null;
        lock.lock();
        try{
            SoftReference ref = cacheMap.get( key ) ;
            if( ref != null ){
                Object obj = ref.get();
                if( obj == null ){
                    // Cleared entries are removed only when read. A null stored with put() reads
                    // back as absent and is removed at that point.
                    cacheMap.remove( key );
                }else{
                    result = obj;
                }
            }
        }finally {
            lock.unlock();
        }
        return result;
    }

    public void put( String key , Object obj){
        lock.lock();
        try{
            SoftReference ref = new SoftReference( obj );
            cacheMap.put( key , ref );
        }finally {
            lock.unlock();
        }
    }

}
