/*
 * Loads images into ImageViews from local storage or the network, keeping decoded bitmaps in soft
 * references so the garbage collector can reclaim them. submit runs on the caller: it binds the
 * request's tag to the view, serves a cached bitmap at once, shows a default drawable, and
 * otherwise queues a PendingRequest and releases one semaphore permit. setSession starts the
 * loader thread, which takes one permit per request, skips cancelled ones, decodes or fetches the
 * image and posts the result to the view. A loaded result is applied only while the view's stored
 * tag is still the request's tag, so a reused view does not show an older request's image.
 */
package com.lorsalix.petlove.post;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.util.NamedThread;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.view.ActivityStack;

import java.io.FileInputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ImageViewLoader extends ResourceCache
{

    /**
     * One queued load. id starts at -2 and is replaced by an idCounter value in submit; cancelled
     * is set under queueLock by release and checked by the loader thread after dequeue. args keeps
     * submit's raw otherArgs, read again on the loader thread in the same positions.
     */
    public class PendingRequest
    {
        long    id          = -2;
        String  key;
        boolean cancelled   = false;
        Object  tag;
        View[]  views;
        Object[] args;
    }

    public ImageViewLoader( ActivityStack.MessageHandler handler )
    {
        super( handler );
    }


    /**
     * Appends under queueLock, which the loader thread and release also take, so the list is never
     * changed by two threads at once.
     */
    public void enqueue( PendingRequest request )
    {
        try
        {
            queueLock.lock();
            queue.add( request );
        }
        finally
        {
            queueLock.unlock();
        }
    }

    /**
     * Removes the oldest entry, so requests are served first in, first out. The loader thread
     * calls it after taking a permit, and submit releases one permit per enqueue.
     */
    public PendingRequest dequeue()
    {
        try
        {
            queueLock.lock();
            return queue.remove( 0 );
        }
        finally
        {
            queueLock.unlock();
        }
    }


    /**
     * Cancels a request that is still waiting in the queue by flagging it, and the loader thread
     * then skips it. A request already dequeued keeps running, and an id not in the queue changes
     * nothing. Ids come from idCounter, so at most one entry matches and the loop stops at the
     * first.
     */
    @Override
    public void release( long id )
    {
        try
        {
            queueLock.lock();

            for( PendingRequest pending : queue )
            {
                if( pending.id == id )
                {
                    pending.cancelled = true;
                    break;
                }
            }
        }
        finally
        {
            queueLock.unlock();
        }

    }

    /**
     * Starts the loader thread before passing the session to the superclass; each call starts
     * another thread that waits on the same semaphore and queue.
     */
    @Override
    public boolean setSession( Session session )
    {
        loaderThread = new NamedThread( "imageLoader" )
        {
            @Override
            public void run()
            {
                super.run();

                // Runs for the life of the thread, handling one request per permit.
                while( true )
                {
                    try
                    {
                        taskPermits.acquire( 1 );
                    }
                    catch( InterruptedException e )
                    {
                        e.printStackTrace();
                    }

                    PendingRequest  request         = dequeue();
                    // A request released while it was queued is dropped here without any callback.
                    if( request.cancelled )
                        continue;

                    Object          tag             = request.tag;
                    View[]          views           = request.views;
                    Object[]        otherArgs       = request.args;
                    // The arguments are read back in the same positions as in submit: url, default
                    // resource id, callback, fit mode.
                    final ImageView view            = (ImageView) views[0];
                    String          url             = otherArgs.length  >= 1 ? (String)   otherArgs[0]                                         : null;
                    int             defaultResId    = otherArgs.length  >= 2 ? (Integer)  otherArgs[1]                                         : -2;
                    final Callback  callback        = otherArgs.length  >= 3 ? (Callback) otherArgs[2]                                         : null;
                    int             fitMod          = otherArgs.length  >= 4 ? (Integer)  otherArgs[3]                                         : -1;
                    String          key             = request.key;

                    // Paths under external storage are decoded straight from the file on this
                    // thread instead of going through the network fetch; every outcome of this
                    // branch ends with continue.
                    if( url.contains( Environment.getExternalStorageDirectory().getPath() ) ) {
                        try {
                            FileInputStream fis = new FileInputStream( url );
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            Bitmap bitmap = BitmapFactory.decodeFileDescriptor( fis.getFD(), null, opt );
                            fis.close();
                            if( bitmap != null ) {
                                // Removes any runnable from an earlier network load of this view
                                // that is still waiting to run, so it cannot replace this bitmap
                                // afterwards.
                                Runnable r = (Runnable) view.getTag( R.id.tag_imageloader );
                                if( r != null ) {
                                    view.removeCallbacks( r );
                                }
                                final SoftReference<Object> ref = new SoftReference<Object>( bitmap );
                                // The key is url plus fit mode, built in submit, so the same url
                                // fitted with two masks is cached twice.
                                putRef( key, ref );

                                final Bitmap finBitmap = bitmap;
                                final int finFitMode = fitMod;
                                final Object finTag = tag;
                                // Scaling and setImageBitmap run on the view's UI thread; the tag
                                // check there drops the result if the view has been bound to
                                // another request since.
                                view.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap scaleBitmap = fitBitmapToView( view, finBitmap, finFitMode );
                                        if( getObject( view.hashCode() ) == finTag ) {
                                            view.setImageBitmap( scaleBitmap );
                                        }
                                    }
                                });
                                // The callback runs on the loader thread right after posting, so
                                // it can fire before the bitmap is actually shown.
                                if( callback != null ) {
                                    callback.onResult( true, null );
                                }
                            }
                            else if( callback != null ) {
                                callback.onResult( false, null );
                            }
                            continue;
                        }
                        catch( Exception e ) {
                            // A missing file or a read error is logged and reported as failure,
                            // and the loop moves on to the next request.
                            AppUtils.logException( e );
                            if( callback != null ) {
                                callback.onResult( false, null );
                            }
                            continue;
                        }
                    }


                    final String    finKey     = key;
                    final Object    requestTag = tag;
                    final int       finFitMod  = fitMod;

                    // Holds the fetch id for onComplete: MIN_VALUE means not yet stored, MAX_VALUE
                    // means onComplete already ran.
                    AtomicLong          reqIdTmp   = new AtomicLong( Long.MIN_VALUE );
                    final AtomicLong    finReqId   = reqIdTmp;
                    // The base url comes from the petlove.static system property when set,
                    // otherwise from the given default, and the image url is passed through
                    // AppUtils.prefixStaticUrl.
                    long                reqId      =
                            PostApi.fetchUrl( System.getProperty( "petlove.static", "http://static-files.example/" ),
                                    AppUtils.prefixStaticUrl( url ), 3600000000L, new PostApi.Callback()
                            {
                                @Override
                                public boolean onResponse( CachedHttpDispatcher.CacheRequest[] reqs, int index, HttpDispatcher.ErrorCode code, PostApi.Response response, boolean fromCache )
                                {
                                    // Only a non-error dispatch with a success status reaches
                                    // decoding; anything else falls through to the failure
                                    // callback below.
                                    if( PostApi.getStatusCode( code ) && PostApi.isSuccessCode( response.code ) )
                                    {
                                        byte[] imageData = (byte[]) response.data;
                                        BitmapFactory.Options opt = new BitmapFactory.Options();

                                        // This first decode only fills outWidth and outHeight, so
                                        // computeSampleSize can choose a downsampling factor
                                        // before any pixels are allocated.
                                        opt.inJustDecodeBounds = true;
                                        BitmapFactory.decodeByteArray( imageData, 0, imageData.length, opt );


                                        // The view's size is read at response time; before layout
                                        // it is 0 by 0, which makes computeSampleSize fall back to
                                        // its fixed byte limit.
                                        opt.inSampleSize = computeSampleSize( view.getWidth(), view.getHeight(), opt.outWidth, opt.outHeight );
                                        opt.inJustDecodeBounds = false;
                                        opt.inMutable = true;
                                        // With the sample size set, the second decode builds a
                                        // mutable bitmap; it is null when the bytes are not a
                                        // decodable image.
                                        final Bitmap bitmap = BitmapFactory.decodeByteArray( imageData, 0, imageData.length, opt );


                                        // 软引用缓存，内存不足时可被 GC 回收
                                        SoftReference<Object> ref = new SoftReference<Object>( bitmap );
                                        // The reference is stored even when bitmap is null; a
                                        // later submit then finds ref.get() null and removes the
                                        // entry.
                                        putRef( finKey, ref );

                                        if( bitmap != null )
                                        {
                                            Runnable r = new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    Bitmap scaleBitmap = fitBitmapToView( view, bitmap, finFitMod );
                                                    if( getObject( view.hashCode() ) == requestTag )
                                                    {
                                                        view.setImageBitmap( scaleBitmap );
                                                    }
                                                }
                                            };
                                            // Storing the runnable on the view lets a pending
                                            // default-image runnable from submit see a non-null
                                            // tag and skip itself, and lets a later local-file
                                            // load remove this one.
                                            view.setTag( R.id.tag_imageloader, r );
                                            view.post( r );

                                            if( callback != null )
                                            {
                                                callback.onResult( true, null );
                                            }
                                            // true is returned only after a bitmap was decoded and
                                            // posted; errors, failed statuses and undecodable data
                                            // return false below.
                                            return true;
                                        }
                                    }

                                    if( callback != null )
                                    {
                                        callback.onResult( false, null );
                                    }
                                    return false;
                                }

                                @Override
                                public void onComplete( CachedHttpDispatcher.CacheRequest[] reqs )
                                {
                                    // If the swap fails, fetchUrl has already returned and stored
                                    // its id, so that id is removed from ids here; if it succeeds,
                                    // MAX_VALUE tells the code after fetchUrl to undo its own add.
                                    if( !finReqId.compareAndSet( Long.MIN_VALUE, Long.MAX_VALUE ) )
                                    {
                                        long id = finReqId.get();
                                        AppUtils.removeFromLockedSet( id, idLock, ids );
                                    }
                                }
                            } );

                    // Set after fetchUrl returns unless onComplete ran first. onComplete reads the id
                    // through finReqId.
                    AppUtils.addToLockedSet( reqId, idLock, ids );
                    // The swap fails only when onComplete already ran and set MAX_VALUE, and then
                    // the id just added is removed again, so a completed request's id does not
                    // stay in ids in either order.
                    if( !finReqId.compareAndSet( Long.MIN_VALUE, reqId ) )
                    {
                        AppUtils.removeFromLockedSet( reqId, idLock, ids );
                    }
                }
            }
        };
        loaderThread.start();
        return super.setSession( session );
    }

    /**
     * Expects the view in views[0] and otherArgs as url, default resource id
     * (R.drawable.ic_default_img when absent, -2 for none), Callback and fit mode (-1 for none,
     * otherwise a mask drawable id). Returns -2 when nothing is queued: no url and no default, a
     * cache hit, or an empty url; otherwise the queued request's id, which release accepts.
     */
    @Override
    public long submit( final Object tag, View[] views, Object... otherArgs )
    {
        final ImageView view            = (ImageView)views[0];
        String          url             = otherArgs.length  >= 1 ? (String)         otherArgs[0]                                            : null;
        int             defaultResId    = otherArgs.length  >= 2 ? (Integer)        otherArgs[1]                                            : R.drawable.ic_default_img;
        final Callback  callback        = otherArgs.length  >= 3 ? (Callback)       otherArgs[2]                                            : null;
        int             fitMod          = otherArgs.length  >= 4 ? (Integer)        otherArgs[3]                                            : -1;
        long            id;


        // Nothing to show, so the call returns before touching the view's stored tag or request
        // id.
        if( TextUtils.isEmpty( url ) && defaultResId == -2 )
        {
            return -2;
        }

        // Keys append the fit mode: url a.png with fit mode -1 gives a.png-1, and default resource
        // 7 with fit mode -1 gives 7-1; an empty key marks an absent part.
        String defaultKey = ( defaultResId != -2 ) ? ( "" + defaultResId + fitMod ) : "";
        String key = !TextUtils.isEmpty( url ) ? ( url + fitMod ) : "";

        // When the view is rebound to a different tag, the request it was last given is released
        // so a still-queued load for the old tag is skipped; the new tag is stored either way.
        if( tag != getObject( view.hashCode() ) )
        {
            Long oldId = getLong( view.hashCode() );
            if( oldId != null )
            {
                release( oldId );
            }
        }
        putObject( view.hashCode(), tag );

        if( !TextUtils.isEmpty( url ) ) {
            // 是否从缓存中加载成功
            SoftReference<Object> ref = getRef( key );
            // A soft reference whose bitmap was reclaimed is removed and the load continues as a
            // miss.
            if( ref != null ) {
                final Bitmap bitmap = (Bitmap) ref.get();
                if( bitmap != null ) {
                    final Callback finCallback = callback;
                    final int finFitMod = fitMod;
                    // The hit path sets the image without a tag check and reports success from the
                    // UI thread once it is set.
                    view.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Bitmap scaleBitmap = fitBitmapToView( view, bitmap, finFitMod );
                            view.setImageBitmap( scaleBitmap );
                            if( finCallback != null ) {
                                finCallback.onResult( true, null );
                            }
                        }
                    });
                    // On a hit no default image is shown, nothing is queued and no new request id
                    // is recorded for the view.
                    return -2;  // 缓存命中
                } else {
                    removeRef( key );
                }
            }
        }

        // 设置默认图片
        boolean isDefaultSet = false;
        // A cached default bitmap is posted directly; a reclaimed one is dropped and rebuilt
        // below.
        if( defaultResId != -2 )
        {
            SoftReference<Object> ref = getRef( defaultKey );
            if( ref != null ) {
                final Bitmap bitmap = (Bitmap) ref.get();
                if( bitmap != null ) {
                    final int finFitMod = fitMod;
                    view.post( new Runnable() {
                        @Override
                        public void run() {
                            Bitmap scaleBitmap = fitBitmapToView( view, bitmap, finFitMod );
                            view.setImageBitmap( scaleBitmap );
                        }
                    } );
                    isDefaultSet = true;
                } else {
                    removeRef( defaultKey );
                }
            }
        }

        // Clearing the marker before posting the default lets the default runnable detect a
        // network result, because the loader thread sets this tag when its bitmap is ready.
        view.setTag( R.id.tag_imageloader, null );
        if( !isDefaultSet && defaultResId != -2 )
        {
            // The default drawable is rendered once at its intrinsic size and cached under
            // defaultKey for later calls.
            final Bitmap bitmap = drawableToBitmap( android.support.v4.graphics.drawable.DrawableCompat.wrap( view.getResources().getDrawable( defaultResId ) ) );
            SoftReference<Object> ref = new SoftReference<>(bitmap);
            putRef( defaultKey, ref );

            final int finFitMod = fitMod;
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    // Skipped if a loaded image's runnable was already stored on the view, so the
                    // default does not cover a fetched bitmap that arrived first.
                    if( view.getTag( R.id.tag_imageloader ) == null )
                    {
                        Bitmap scaleBitmap = fitBitmapToView( view, bitmap, finFitMod );
                        if( getObject( view.hashCode() ) == tag )
                        {
                            view.setImageBitmap( scaleBitmap );
                        }
                    }
                }
            };
            view.post( r );  // 耗时操作可能已经执行完
        }

        // With no url only the default was wanted, so -2 is returned and nothing is queued.
        if( TextUtils.isEmpty( url ) ) {
            id = -2;
        } else {
            // 交给加载线程处理
            final Object    finTag      = tag;
            final String    finKey      = key;
            final View[]    finViews    = views;

            PendingRequest request = new PendingRequest();
            request.tag     = finTag;
            request.views   = finViews;
            request.args    = otherArgs;
            request.key     = finKey;
            // Ids start at 1 and grow by one per queued request; the latest is recorded for the
            // view so a later submit with another tag can release it.
            request.id      = idCounter.incrementAndGet();
            putLong( view.hashCode(), request.id );

            // The request is queued before the permit is released, so the loader thread finds it
            // once its acquire returns.
            enqueue( request );
            taskPermits.release( 1 );
            id = request.id;
        }

        return id;
    }

    /**
     * 计算缩放比例
     *
     * @param realWidth      内容的宽度
     * @param realHeight     内容长度
     * @param imageWidth     图片的宽度
     * @param imageHeight    图片的长度
     * @return               缩放比例
     */
    public static int computeSampleSize( int realWidth, int realHeight, int imageWidth, int imageHeight )
    {
        int             sampleSize = 1;
        // Both sizes are estimated at 4 bytes per pixel, so the factor depends only on pixel
        // counts.
        int             realSize   = imageWidth * imageHeight * 4;
        int             maxSize    = realWidth * realHeight * 4;  // 解码后图片允许的最大字节数
        // A view with no size yet falls back to a fixed limit of 819200 bytes.
        if( maxSize <= 0 ) {
            maxSize = 819200;
        }

        // 图片小于最大值时不缩放
        if( maxSize > realSize ) {
            return sampleSize;
        }

        // 开根号
        Double temp = Math.sqrt( realSize / maxSize );
        if( temp == null || Double.isNaN( temp ) || temp == 0 ) {
            return sampleSize;
        }
        sampleSize = temp.intValue() + 1;

        return sampleSize;
    }


    /**
     * Returns the bitmap unchanged for mod -1 or while the view has no size; any other mod is a
     * drawable resource id used as a mask. The image is scaled to cover the view, centred, and
     * kept only where the mask is drawn, in a new bitmap of the view's size.
     */
    private Bitmap  fitBitmapToView( ImageView view, Bitmap original, int mod )
    {
        Bitmap bitmap = original;

        switch( mod )
        {
        case -1:
            break;
        default:
        {
            if( view.getWidth() == 0 || view.getHeight() == 0 ) {
                break;
            }
            Bitmap      newBitmap   = Bitmap.createBitmap( view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888 );
            Bitmap      mask        = Bitmap.createBitmap( view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888 );
            Drawable    drawable    = view.getResources().getDrawable( mod );
            Canvas      maskCanvas  = new Canvas( mask );

            drawable.setBounds( 0, 0, maskCanvas.getWidth(), maskCanvas.getHeight() );
            drawable.draw( maskCanvas );

            float dx       = 0.0f;
            float dy       = 0.0f;
            float scale;

            // 拉伸
            if( original.getWidth() == view.getWidth() && original.getHeight() == view.getHeight() ) {
                scale = 1.0f;
            } else {
                // Taking the larger ratio makes the image cover the view, and the overflowing side
                // is centred with a negative offset. Example: a 100x100 bitmap in a 200x100 view
                // gives scaleX 2, scaleY 1, scale 2, a 200x200 image and dy = (100 - 200) / 2 =
                // -50.
                float scaleX     = view.getWidth() / (float) original.getWidth();
                float scaleY     = view.getHeight() / (float) original.getHeight();
                scale            = scaleX > scaleY ? scaleX : scaleY;
                float scaleWith  = original.getWidth() * scale;
                float scaleHeight= original.getHeight() * scale;
                if( scaleWith > view.getWidth() ) {
                    dx = ( view.getWidth() - scaleWith ) / 2;
                }
                if( scaleHeight > view.getHeight() ) {
                    dy = ( view.getHeight() - scaleHeight ) / 2;
                }
            }

            // postScale then postTranslate applies the scale first and the offset in view pixels
            // after it.
            Matrix matrix   = new Matrix();
            matrix.postScale( scale, scale );
            matrix.postTranslate( dx, dy );

            // 按遮罩形状裁剪图片
            Canvas      canvas      = new Canvas( newBitmap );
            Paint       paint       = new Paint( Paint.ANTI_ALIAS_FLAG );
            // Drawing the mask first and then the image with SRC_IN keeps image pixels only where
            // the mask has alpha, weighted by that alpha.
            canvas.drawBitmap( mask, 0, 0, paint );
            paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
            canvas.drawBitmap( bitmap, matrix, paint );
            paint.setXfermode( null );

            // Only the mask is recycled; the original bitmap is left as is, since callers also
            // keep it in the cache.
            mask.recycle();

            bitmap = newBitmap;
        }
        break;
        }

        return bitmap;
    }

    /**
     * Drawable造型转化为Bitmap
     */
    public static Bitmap drawableToBitmap( Drawable drawable )
    {
        // Opaque drawables use RGB_565 with no alpha channel; any other opacity uses ARGB_8888 so
        // transparency survives.
        Bitmap.Config config = ( drawable.getOpacity() != PixelFormat.OPAQUE )
                ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap  bitmap  = Bitmap.createBitmap( drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config );
        Canvas  canvas  = new Canvas( bitmap );

        drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() );
        drawable.draw( canvas );

        return bitmap;
    }


    private NamedThread         loaderThread    = null;
    /**
     * Starts at 0; submit releases one permit per queued request and the loader thread takes one
     * before each dequeue.
     */
    private Semaphore           taskPermits     = new Semaphore( 0 );
    private AtomicLong          idCounter       = new AtomicLong( 0 );

    private ArrayList<PendingRequest>   queue       = new ArrayList<>();
    /**
     * Guards queue for enqueue, dequeue and release, which are called from different threads.
     */
    private ReentrantLock               queueLock   = new ReentrantLock();

}
