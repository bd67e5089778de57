/*
 * Loads a post's HTML into a WebView, fetched by post id through PostApi.getPost and cached per id
 * in soft references. submit can first load a given url, then releases the view's previous request
 * when the tag changes, and either shows a cached post at once or starts a fetch. The response is
 * normalised to HTML, cached and handed to the message handler, whose task loads it only if the
 * view still carries the same tag. Cached and fresh paths both load normalizeHtml output, so they
 * show the same page.
 */
package com.lorsalix.petlove.post;

import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.MessageTasks;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.view.ActivityStack;

import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicLong;

public class WebViewLoader extends ResourceCache
{
    public WebViewLoader( ActivityStack.MessageHandler handler )
    {
        super( handler );
    }


    /**
     * otherArgs are the post id (-1 if absent), an optional Callback and an optional url string.
     * Returns -2 for a cache hit or when getPost throws, otherwise the fetch id, which is also
     * recorded for the view.
     */
    @Override
    public long submit( Object tag, final View[] views, final Object... otherArgs )
    {
        final WebView   view             = (WebView) views[0];
        final int       postId           = otherArgs.length  >= 1 ? (Integer) otherArgs[0]                                          : -1;
        final Callback  callback         = otherArgs.length  >= 2 ? (Callback) otherArgs[1]                                         : null;
        final String    data             = otherArgs.length  >= 3 ? (String)   otherArgs[2]                                         : null;
        final Object    requestTag       = tag;

        // The url is loaded first, before any tag or cache handling, and whatever the rest of the
        // call does.
        if( data != null )
        {
            view.loadUrl( data );
        }

        // A new tag means the view was rebound, so its last request is released; storing the tag
        // makes responses for older tags fail their check.
        if( tag != getObject( view.hashCode() ) )
        {
            Long oldId = getLong( view.hashCode() );
            if( oldId != null )
            {
                release( oldId );
            }
        }
        putObject( view.hashCode(), requestTag );


        SoftReference<Object> ref = getRef( postId );
        if( ref != null )
        {
            PostApi.BoardItem item = (PostApi.BoardItem) ref.get();
            // A live entry is loaded on the calling thread; a reclaimed one is removed and treated
            // as a miss.
            if( item != null )
            {
                view.loadData( AppUtils.normalizeHtml( item.getContent(), item.format ), "text/html; charset=UTF-8", "utf-8" );
                if( callback != null )
                {
                    callback.onResult( true, item );
                }
                return -2;
            }
            else
            {
                removeRef( postId );
            }
        }

        long    id;
        try
        {
            // The request id only exists once getPost returns, so onComplete reads it through this
            // holder, which is filled below unless onComplete ran first.
            final AtomicLong reqId     = new AtomicLong( Long.MIN_VALUE );

            // The anonymous callback copies the tag, post id, view and callback into fields so
            // onResponse can read them when the response arrives.
            id = PostApi.getPost( postId, new PostApi.Callback() {

                Object              tag             = requestTag;
                int                 cacheKey        = postId;
                WebView             webView         = view;
                Callback            resultCallback  = callback;

                @Override
                public boolean onResponse( CachedHttpDispatcher.CacheRequest[] reqs, int index, HttpDispatcher.ErrorCode code, PostApi.Response response, boolean fromCache )
                {

                    if( PostApi.getStatusCode( code ) && PostApi.isSuccessCode( response.code ) )
                    {
                        PostApi.BoardItem item = (PostApi.BoardItem) response.data;
                        // A null result from normalizeHtml skips caching and display, yet the
                        // callback still reports success with the item.
                        final String html = AppUtils.normalizeHtml( item.getContent(), item.format );
                        if( html != null )
                        {
                            SoftReference<Object> ref = new SoftReference<>( item );
                            putRef( cacheKey, ref );

                            MessageTasks.Task setHtml = new MessageTasks.Task() {
                                @Override
                                public void execute() {
                                    if( getObject( webView.hashCode() ) == tag ) {
                                        webView.loadData( html, "text/html; charset=UTF-8", "utf-8" );
                                    }
                                }
                            };

                            // The update travels as a MessageTasks.Task in msg.obj, so its tag
                            // check runs when the handler executes it, not when the response
                            // arrives.
                            Message msg = Message.obtain();
                            msg.obj = setHtml;
                            handler.sendMessage( msg );

                        }

                        if( resultCallback != null )
                        {
                            resultCallback.onResult( true, item );
                        }
                        return true;
                    }
                    else
                    {
                        if( resultCallback != null )
                        {
                            resultCallback.onResult( false, null );
                        }
                    }
                    return false;
                }

                @Override
                public void onComplete( CachedHttpDispatcher.CacheRequest[] reqs )
                {
                    // The swap fails only once getPost has stored the id, which is then removed
                    // from ids; success leaves MAX_VALUE for the code after getPost to see.
                    if( !reqId.compareAndSet( Long.MIN_VALUE, Long.MAX_VALUE ) )
                    {
                        long reqid = reqId.get();
                        AppUtils.removeFromLockedSet( reqid, idLock, ids );
                    }
                }
            });
            AppUtils.addToLockedSet( id, idLock, ids );
            // The swap fails when onComplete already ran, so the id just added is removed again.
            if( !reqId.compareAndSet( Long.MIN_VALUE, id ) )
            {
                AppUtils.removeFromLockedSet( id, idLock, ids );
            }
            // Recorded only for a started fetch, so a later submit with another tag can release
            // it.
            putLong( view.hashCode(), id );
        }
        catch( Exception e )
        {
            // A throwing getPost reports failure at once and returns -2, and no id is recorded for
            // the view.
            id = -2;
            if( callback != null )
            {
                callback.onResult( false, null );
            }
        }

        return id;
    }
}
