/*
 * Runs subclass work off the main thread: execute calls onPreExecute on the caller, then queues
 * doInBackground on a single-thread executor, so calls on one instance run one at a time in order.
 * onCancel ends that, and doInBackground can poll isCancelled to stop early.
 */
package com.lorsalix.petlove.post;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BackgroundTask<Params>
{
    abstract protected void doInBackground( Params... params );

    @MainThread
    abstract protected void onPostExecute() ;

    @MainThread
    abstract protected void onPreExecute();


    protected void onPublish( ArrayList value )                                             {};

    public @MainThread void execute( final Params... params )
    {
        onPreExecute();
        executor.execute( new Runnable()
        {
            @Override
            public void run()
            {
                doInBackground( params );
            }
        });
    }


    protected Handler       mainHandler = new Handler( Looper.getMainLooper() );
    volatile boolean        cancelled   = false;
    boolean                 running     = false;
    ExecutorService         executor    = Executors.newSingleThreadExecutor();

    protected void onCancel()
    {
        if( executor != null ) {
            // shutdownNow interrupts a running doInBackground and drops any still queued; a later
            // execute on this instance is rejected by the shut-down executor.
            executor.shutdownNow();
        }
        mainHandler.removeCallbacksAndMessages( null );
        cancelled = true;
    }
    protected boolean isCancelled()
    {
        return cancelled;
    }
}
