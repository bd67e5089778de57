/*
 * Fills a TextView with a post's content, fetched by post id through PostApi.getPost and cached
 * per id in soft references. submit first releases the view's previous request when the tag
 * changes, then either shows a cached post at once or starts a fetch whose response is parsed and
 * handed to the message handler. The handler's task sets the text only if the view still carries
 * the same tag. Request ids stay in the shared ids set until the fetch completes.
 */
package com.lorsalix.petlove.post;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.MessageTasks;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.view.ActivityStack;

import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicLong;

public class TextViewLoader extends ResourceCache
{
    public TextViewLoader( ActivityStack.MessageHandler handler )
    {
        super( handler );
    }

    /**
     * otherArgs are the post id (-1 if absent) and an optional Callback. Returns -2 for a cache
     * hit or when getPost throws, otherwise the fetch id, which is also recorded for the view.
     */
    @Override
    public long submit( Object tag, View[] views, Object... otherArgs )
    {
        final TextView  view             = (TextView) views[0];
        final int       postId           = otherArgs.length  >= 1 ? (Integer) otherArgs[0]                                         : -1;
        final Callback  callback         = otherArgs.length  >= 2 ? (Callback) otherArgs[1]                                         : null;
        final Object    requestTag       = tag;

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


        // A cache hit shows normalizeHtml output. A fresh response shows parseHtml text with
        // a limit of 256, so the two paths can display different text for the same post.
        SoftReference<Object> ref = getRef( postId );
        if( ref != null )
        {
            PostApi.BoardItem item = (PostApi.BoardItem) ref.get();
            // A live entry sets the text directly on the calling thread; a reclaimed one is
            // removed and treated as a miss.
            if( item != null )
            {
                view.setText( AppUtils.normalizeHtml( item.getContent(), item.format ) );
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
            // Filled after getPost returns unless onComplete ran first. onComplete reads it here to
            // remove the id it was registered under.
            final AtomicLong reqId     = new AtomicLong( Long.MIN_VALUE );

            // The anonymous callback copies the tag, post id, view and callback into fields so
            // onResponse can read them when the response arrives.
            id = PostApi.getPost( postId, new PostApi.Callback() {

                Object              tag             = requestTag;
                int                 cacheKey        = postId;
                TextView            textView        = view;
                Callback            resultCallback  = callback;

                @Override
                public boolean onResponse( CachedHttpDispatcher.CacheRequest[] reqs, int index, HttpDispatcher.ErrorCode code, PostApi.Response response, boolean fromCache )
                {
                    if( PostApi.getStatusCode( code ) && PostApi.isSuccessCode( response.code ) )
                    {
                        PostApi.BoardItem item = (PostApi.BoardItem) response.data;
                        // The content is parsed to plain text with 256 as the limit argument; a
                        // null text skips caching and display but still reports success with the
                        // item.
                        final String text = AppUtils.parseHtml( item.getContent(), 256 ).text;
                        if( text != null )
                        {
                            SoftReference<Object> ref = new SoftReference<>( item );
                            putRef( cacheKey, ref );

                            MessageTasks.Task setText = new MessageTasks.Task() {
                                @Override
                                public void execute() {
                                    if( getObject( textView.hashCode() ) == tag ) {
                                        textView.setText( text );
                                    }
                                }
                            };

                            // The update travels as a MessageTasks.Task in msg.obj, so its tag
                            // check runs when the handler executes it, not when the response
                            // arrives.
                            Message msg = Message.obtain();
                            msg.obj = setText;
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
