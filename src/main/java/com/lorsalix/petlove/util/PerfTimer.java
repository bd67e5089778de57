/*
 * Collects named wall-clock timings in a lazily created, process-wide singleton. start(name)
 * stamps a start time, and stop(name) adds the elapsed milliseconds and counts one call. logTimer
 * and logAll print the total, count and average at error level. Every method that touches the map
 * is synchronized on the single instance, but each name holds only one start stamp.
 */
package com.lorsalix.petlove.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PerfTimer {

    /**
     * Maps each name to its stats; an entry is created on the first start() for that name and
     * removed only by clear().
     */
    public HashMap<String , TimerStats> timers;
    String			tag;
    /**
     * When false, start and stop do nothing and the log methods print "off".
     */
    boolean			enabled;

    static PerfTimer instance = null;
    private PerfTimer(){
        timers = new HashMap<String, TimerStats>();
        tag = "PerUtil";
        enabled = true;
    }
    public static synchronized PerfTimer getInstance(){
        if( instance == null )
            instance = new PerfTimer();
        return instance;
    }

    public synchronized void start( String strName ){
        if( !enabled )
            return ;

        TimerStats s;
        if( ( s = timers.get(strName) )== null ){
            s = new TimerStats();
            s.reset();
            timers.put(strName , s);
            s = timers.get( strName );
        }
        // A second start() before stop() overwrites the stamp, so stop() always measures from the
        // latest start.
        s.startTime = System.currentTimeMillis();
    }

    public synchronized void stop( String strName ){
        if( !enabled )
            return ;

        TimerStats s;
        if( ( s = timers.get(strName) ) != null) {
            // Each stop() adds time since the last start, even a repeated one: a start at 100 and
            // stops at 150 and 200 give a total of 50 + 100 = 150 and a count of 2. A stop() for
            // an unknown name is ignored unless assertions are enabled.
            s.totalTime += System.currentTimeMillis() - s.startTime;
            s.callCount++;
        }
        else
            assert(false);
    }

    public synchronized void logTimer( String strName ){
        if(enabled){
            TimerStats s;
            s = timers.get(strName) ;
            if( s == null )
                return ;
            // The average is totalTime / callCount in ms; 300 ms over 4 calls prints 75.0, and a
            // name started but never stopped prints 0/0 as NaN.
            Log.e("PetLove" , "strName----->" + strName + "     time---->" + s.totalTime + "      count--->" + s.callCount + "     sTime--->" + ( (double)s.totalTime / (double)s.callCount )  );
        }
        else
            Log.e("PetLove" , "off") ;

    }

    public synchronized void logAll(){
        if( enabled ){
            Iterator it = timers.entrySet().iterator();
            Map.Entry entry;
            TimerStats s;
            while( it.hasNext() ){
                entry = (Map.Entry)it.next();
                s = (TimerStats)entry.getValue() ;
                Log.e("PetLove" , "strName----->" + (String)entry.getKey() + "     time---->" + s.totalTime + "      count--->" + s.callCount + "     sTime--->" + ( (double)s.totalTime / (double)s.callCount ) );
            }
        }
        else
            Log.e("PetLove" , "off" );
    }

    public synchronized void clear(){
        timers.clear();
    }

    class TimerStats{
        long startTime;
        long totalTime;
        long callCount;

        public void reset(){
            startTime = 0;
            totalTime = 0;
            callCount = 0;
        }
    }
}
