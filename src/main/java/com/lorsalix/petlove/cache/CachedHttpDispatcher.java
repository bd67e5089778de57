/*
 * Serves HTTP GET batches through a disk cache and a network dispatcher, and single POSTs without
 * any caching. initialize starts the HttpDispatcher and opens the TimeBasedCache, and must come
 * before get, post and cancel; release stops both. get picks an order by DispatchMode. readCache
 * fills requests from disk, and sendToNetwork sends the rest and writes successful bodies back,
 * while wrapper listeners run the fallback step from the batch-finished callback. Each
 * CacheRequest's done flag tells every later stage which items remain. Network batches are kept in
 * pendingRequests under a sequence id so cancel can reach them, and every network outcome feeds
 * HostPool weights.
 */
package com.lorsalix.petlove.cache;

import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.util.PacketBuffer;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Description : Http调度服务，支持磁盘缓存
 */
public class CachedHttpDispatcher
{
    /**
     * Selects the cache and network order used by get; INVALID makes get return -1 without calling
     * the listener.
     */
    public enum DispatchMode
    {
        INVALID,
        SERVER,         // 直接从服务器获取
        LOCAL,          // 从本地缓存获取
        SERVER_LOCAL,   // 先从服务器获取，如果失败则从缓存获取
        LOCAL_SERVER    // 先从缓存获取，如果失败则从服务器获取
    }

    /**
     * initialize copies these settings into HttpDispatcher.RequestConfig and
     * TimeBasedCache.Config: maxConcurrency becomes workerCount, maxEntries becomes maxActive,
     * maxEntrySize becomes memoryCacheSize and maxCacheSize becomes maxDiskSize.
     */
    public static class CacheConfig
    {
        /**
         * Concatenated to CACHE_DIR with no separator added between them.
         */
        public String       dbPath          = PetLoveUtils.CACHE_DIR + "httpcachedb.db";
        public long         maxEntrySize    = 10 * 1024;            // 10KB
        public long         maxCacheSize    = 10 * 1024 * 1024;     // 最大10MB磁盘缓存
        public int          maxConcurrency  = 1;
        public int          maxEntries      = 100;
        public int          timeoutMillis   = 15 * 1000;
    }

    /**
     * One GET or POST item. The url parser expects host[:port]/path. headers and the path form the
     * cache key, params are handed to the network Url, storedHeaders are saved alongside the
     * cached body, and host is read only by HostPool.reportResult.
     */
    public static class CacheRequest
    {
        public String                   url;
        public String                   host;
        public TreeMap<String, String>  params          = new TreeMap<String, String>();
        public TreeMap<String, String>  headers         = new TreeMap<String, String>();
        public TreeMap<String, String>  storedHeaders   = new TreeMap<String, String>();

        /**
         * Set by a cache hit, by a network success or by the final fallback step; every stage
         * skips requests already done, so an array reused across calls keeps its finished items
         * skipped.
         */
        private boolean                 done;
        private boolean                 fromCache;
        /**
         * After a network success this holds the payload, but after a cache hit it holds the whole
         * stored record, header block included.
         */
        private byte[]                  body;

        public CacheRequest()
        {
        }

        public CacheRequest(String url)
        {
            this.url  = url;
        }

        public void putHeader( String key, String value )
        {
            headers.put( key, value );
        }

        public String getHeader( String key )
        {
            if( key == null ) return null;
            return headers.get( key );
        }

        public void putStoredHeader( String key, String value )
        {
            storedHeaders.put( key, value );
        }

        public String getStoredHeader( String key )
        {
            if( key == null ) return null;
            return storedHeaders.get( key );
        }

        public void putParam( String key, String value )
        {
            params.put( key, value );
        }

        public String getParam( String key )
        {
            if( key == null ) return null;
            return params.get( key );
        }

        /**
         * Builds a length-prefixed key from the header count, each header in TreeMap key order and
         * the path from the first '/', so insertion order doesn't matter and no text can run into
         * the next field. Host, port and params are left out. Example: url "a.b:8080/x" with
         * headers {h=v} gives "1[1[h[1[v[2[/x".
         */
        public String buildCacheKey()
        {
            int urlIdx  = url.indexOf( '/' );
            String path = -1 == urlIdx ? url : url.substring( urlIdx );

            int headerNum       = headers.size();
            StringBuilder info  = new StringBuilder();
            info.append( headerNum );
            for( Map.Entry<String, String> pair : headers.entrySet() )
            {
                String key  = pair.getKey();
                String val  = pair.getValue();

                info.append( "[" );
                info.append( key.length() );
                info.append( "[" );
                info.append( key );
                // A null value is written as -1 and an empty one as 0 with no text, so the two
                // give different keys.
                if( null != val )
                {
                    if( 0 == val.length() )
                    {
                        info.append( "[" );
                        info.append( 0 );
                    }
                    else
                    {
                        info.append( "[" );
                        info.append( val.length() );
                        info.append( "[" );
                        info.append( val );
                    }
                }
                else
                {
                    info.append( "[" );
                    info.append( -1 );
                }
            }
            info.append( "[" );
            info.append( path.length() );
            info.append( "[" );
            info.append( path );
            return info.toString();
        }

        /**
         * Writes the record that readCache decodes: an int header count, each storedHeaders key
         * and value as strings, then data as a byte array. The header block is taken from
         * storedHeaders. The buffer leaves 10 KB beyond the payload for headers and length fields,
         * and only the written prefix up to the position is returned.
         */
        public byte[] encodeBody( Map<String,String> mapHeader, byte[] data )
        {
            PacketBuffer pk = PacketBuffer.allocate( 10 * 1024 + data.length );
            pk.putInt( storedHeaders.size() );
            for( Map.Entry<String, String> entry : storedHeaders.entrySet() )
            {
                pk.putString( entry.getKey() );
                pk.putString( entry.getValue() );
            }
            pk.putByteArray( data );
            return pk.subBytes( 0, pk.getPosition() );
        }
    }

    /**
     * Counters updated from the calling thread and from callbacks, hence atomics. requestCount
     * grows by the batch size in get only, so post results change successCount and failureCount
     * without adding to it. cacheHitCount counts only cache hits, and bytesTransferred only
     * network payload bytes.
     */
    public static class DispatchStats
    {
        public AtomicLong requestCount      = new AtomicLong(0);
        public AtomicLong successCount      = new AtomicLong(0);
        public AtomicLong failureCount      = new AtomicLong(0);
        public AtomicLong bytesTransferred  = new AtomicLong(0);
        public AtomicLong cacheHitCount     = new AtomicLong(0);
    }

    private HttpDispatcher                  httpDispatcher  = new HttpDispatcher();
    private TimeBasedCache                  diskCache       = new TimeBasedCache();
    private CacheConfig                     config;
    private DispatchStats                   stats           = new DispatchStats();
    /**
     * Maps a sequence id returned by get to the ids from addGetBatch so cancel can stop the batch;
     * guarded by its own monitor because completion callbacks remove entries while callers add
     * them.
     */
    private final TreeMap<Long, int[]>      pendingRequests = new TreeMap<Long, int[]>();
    /**
     * Incremented before use, so ids start at 1 and never clash with the -1 returned when nothing
     * was sent.
     */
    private AtomicLong                      requestSequence = new AtomicLong();

    /**
     * config is stored only after both parts have started, so isInitialized becomes true only on
     * full success; if opening the disk cache throws a RuntimeException, the dispatcher is stopped
     * again and the object stays uninitialized.
     */
    public void initialize( CacheConfig config )
    {
        if( isInitialized() )
            throw new IllegalStateException( "CachedHttpDispatcher.initialize had been initialized" );

        HttpDispatcher.RequestConfig requestConfig  = new HttpDispatcher.RequestConfig();
        requestConfig.workerCount   = config.maxConcurrency;
        requestConfig.maxActive     = config.maxEntries;
        requestConfig.timeoutMillis = config.timeoutMillis;
        httpDispatcher.start( requestConfig );

        TimeBasedCache.Config cacheConfig = new TimeBasedCache.Config();
        cacheConfig.path            = config.dbPath;
        cacheConfig.memoryCacheSize = config.maxEntrySize;
        cacheConfig.maxDiskSize     = config.maxCacheSize;
        try
        {
            diskCache.open( cacheConfig );
        }
        catch( RuntimeException e )
        {
            httpDispatcher.stop();
            throw e;
        }

        this.config = config;
    }

    /**
     * config is not cleared, so isInitialized stays true after release and a later initialize
     * still throws.
     */
    public void release()
    {
        if( !isInitialized() )
            throw new IllegalStateException( "CachedHttpDispatcher.release had not been initialized" );
        httpDispatcher.stop();
        diskCache.close();
    }

    public boolean isInitialized()
    {
        return null != config;
    }

    public CacheConfig getConfig()
    {
        return config;
    }

    /**
     * onItemStart fires before each cache lookup, hit or miss. For network items onItemFinished is
     * called from the dispatcher's onStart, before the result arrives, and onBatchFinished closes
     * each batch.
     */
    public static abstract class DispatchListener
    {
        public void onItemStart( CacheRequest[] requests, int itemIdx )
        {
        }

        public void onItemFinished( CacheRequest[] requests, int itemIdx )
        {
        }

        // 返回false时删除对应的缓存记录
        public boolean onItemResult( CacheRequest[] requests, int itemIdx,
                                     HttpDispatcher.ErrorCode code, Map<String, String> headers,
                                     byte[] body, boolean onlyFromCache )
        {
            // The default keeps cache entries. After a network success a false return stops the
            // body from being written rather than removing an old entry, and after a network
            // failure the return is ignored.
            return true;
        }

        public void onBatchFinished( CacheRequest[] requests )
        {
        }
    }

    /**
     * For each request not yet done, reads the disk entry keyed by the url or by buildCacheKey, as
     * the forceCacheRead slot decides. A found entry is decoded from the encodeBody layout and
     * offered to the listener with onlyFromCache true. Accepting marks the request done and counts
     * a hit; rejecting removes the entry and leaves the request open for the next stage. get fills
     * the two flag slots with its forceCacheRead and rawKey, so rawKey is what picks the key.
     */
    private void readCache( final CacheRequest[] requests, final String[] keys, final boolean[] rawKeys,
                            final DispatchListener listener,
                            final boolean forceCacheWrite, final boolean forceCacheRead,
                            final long diskCacheExpireSecs )
    {
        for( int reqIdx = 0; reqIdx < requests.length; ++reqIdx )
        {
            CacheRequest request    = requests[reqIdx];
            if( request.done ) continue;

            if( null != listener )  listener.onItemStart( requests, reqIdx );

            String cacheKey     = forceCacheRead ? request.url : request.buildCacheKey();
            // keys and rawKeys are optional per-index arrays passed through to TimeBasedCache.get;
            // get has already checked their lengths against requests.
            byte[] diskData = diskCache.get( cacheKey, null == keys ? null : keys[reqIdx], null != rawKeys && rawKeys[reqIdx] );
            if( null != diskData )
            {
                PacketBuffer pk         = PacketBuffer.wrap( diskData );
                TreeMap<String, String> responseHeaders = new TreeMap<String, String>();
                int headerNum   = pk.getInt();
                for( int headerIdx = 0; headerIdx < headerNum; ++headerIdx )
                    responseHeaders.put( pk.getString(), pk.getString() );
                byte[] buff = pk.getByteArray();
                // With no listener every hit is accepted. The headers handed over are the
                // storedHeaders saved when the entry was written, not the original response
                // headers.
                if( null == listener || true == listener.onItemResult(requests, reqIdx, HttpDispatcher.ErrorCode.SUCCESS, responseHeaders, buff, true ) )
                {
                    request.done        = true;
                    request.fromCache   = true;
                    request.body        = diskData;
                    stats.successCount.incrementAndGet();
                    stats.cacheHitCount.incrementAndGet();
                }
                else
                {
                    diskCache.remove( cacheKey );
                }
            }
        }
    }

    /**
     * Sends every request not yet done as one GET batch and returns its sequence id for cancel, or
     * -1 when nothing was pending or addGetBatch gave no ids. With nothing pending,
     * listener.onBatchFinished runs at once, so fallback steps still happen. cacheWrite gates
     * writing successful bodies and cacheRead picks url or buildCacheKey as the key; get fills
     * these two from its forceCacheRead and rawKey.
     */
    private long sendToNetwork( final CacheRequest[] requests, final String[] keys, final boolean[] rawKeys,
                                final DispatchListener listener,
                                final boolean cacheWrite, final boolean cacheRead,
                                final long cacheExpiredSecs,
                                HttpDispatcher.Priority priority )
    {
        ArrayList<Integer> notDoneRequests  = new ArrayList<Integer>();
        int notDoneCount  = 0;
        for( int reqIdx = 0; reqIdx < requests.length; ++reqIdx )
        {
            if( false == requests[reqIdx].done )
            {
                notDoneCount++;
                notDoneRequests.add( reqIdx );
            }
        }

        if( notDoneCount > 0 )
        {
            final AtomicInteger doneCount   = new AtomicInteger( 0 );
            final long sequence = requestSequence.incrementAndGet();

            HttpDispatcher.Url[]                urls                = new HttpDispatcher.Url[notDoneCount];
            HttpDispatcher.ResponseCallback[]   responseCallbacks   = new HttpDispatcher.ResponseCallback[notDoneCount];
            HttpDispatcher.Priority[]           priorities          = new HttpDispatcher.Priority[notDoneCount];
            for( int notDoneIdx = 0; notDoneIdx < notDoneCount; ++notDoneIdx )
            {
                final int requestIdx    = notDoneRequests.get( notDoneIdx );
                HttpDispatcher.Url      url     = new HttpDispatcher.Url();
                String                  reqUrl  = requests[requestIdx].url;
                // A colon after the first '/' belongs to the path, and then port 80 is used. For
                // "a.b:8080/x" the host is "a.b", the port 8080 and the path "/x". A url without
                // '/' throws from substring.
                final int portIdx   = reqUrl.indexOf( ':' );
                final int urlIdx    = reqUrl.indexOf( '/' );
                if( -1 == portIdx || urlIdx < portIdx )
                {
                    url.host = reqUrl.substring( 0, urlIdx );
                    url.port = 80;
                    url.path = reqUrl.substring( urlIdx );
                }
                else
                {
                    url.host = reqUrl.substring( 0, portIdx );
                    url.port = Integer.valueOf( reqUrl.substring( portIdx + 1, urlIdx ) );
                    url.path = reqUrl.substring( urlIdx );
                }
                // params reach the server through Url.setHeader; in this class the headers map
                // only feeds the cache key.
                for( Map.Entry<String, String> param : requests[requestIdx].params.entrySet() )
                    url.setHeader( param.getKey(), param.getValue() );
                urls[notDoneIdx] = url;

                // notDoneCount is reassigned above and so cannot be captured by the callback; this
                // final copy can.
                final int       allDoneCount    = notDoneCount;
                final String[]  keys_           = keys;
                final boolean   cacheWrite_     = cacheWrite;
                final boolean   cacheRead_      = cacheRead;
                final long      cacheExpire_    = cacheExpiredSecs;
                responseCallbacks[notDoneIdx] = new HttpDispatcher.ResponseCallback()
                {
                    @Override
                    public void onStart()
                    {
                        // Sent when the dispatcher starts the item, not when it ends.
                        if( null != listener ) listener.onItemFinished( requests, requestIdx );
                    }

                    @Override
                    public void onSuccess( int httpStatus, Map<String, String> responseHeaders, byte[] data )
                    {
                        // Reports the whole batch array, so each request in it that has a host
                        // adjusts that host's weight on every item's outcome, not only this
                        // item's.
                        HostPool.reportResult( requests, true );
                        boolean deleteFromCache = false;
                        if( null != listener )
                            deleteFromCache = !listener.onItemResult( requests, requestIdx, HttpDispatcher.ErrorCode.SUCCESS, responseHeaders, data, false );

                        requests[requestIdx].done   = true;
                        requests[requestIdx].body   = data;
                        // The write happens after the listener has seen the body, and only if it
                        // accepted; the key matches readCache's lookup when get passes the same
                        // rawKey.
                        if( cacheWrite_ && !deleteFromCache )
                        {
                            byte[] buff = requests[requestIdx].encodeBody( responseHeaders, data );
                            diskCache.put( cacheRead_ ? requests[requestIdx].url : requests[requestIdx].buildCacheKey(), keys_ == null ? null : keys_[requestIdx], buff, cacheExpire_ );
                        }
                        stats.bytesTransferred.addAndGet( data.length );
                        stats.successCount.incrementAndGet();
                    }

                    @Override
                    public void onFailure( int httpStatus, Map<String, String> responseHeaders, byte[] data, HttpDispatcher.ErrorCode errorCode )
                    {
                        HostPool.reportResult( requests, false );
                        // The request stays not done, so the SERVER mode fallback in
                        // onBatchFinished can still handle it.
                        if( null != listener ) listener.onItemResult( requests, requestIdx, errorCode, null, null, false );
                        stats.failureCount.incrementAndGet();
                    }

                    @Override
                    public void onFinish( boolean allSuccess )
                    {
                        // Counts finished items across callbacks; onBatchFinished fires and the
                        // pendingRequests entry is dropped once the count reaches the number sent,
                        // which relies on onFinish running once per url.
                        int finishedNum = doneCount.incrementAndGet();
                        if( finishedNum == allDoneCount )
                        {
                            if( null != listener ) listener.onBatchFinished( requests );
                            synchronized( pendingRequests )
                            {
                                pendingRequests.remove( sequence );
                            }
                        }
                    }
                };

                priorities[notDoneIdx] = priority;
            }

            int[] requestIds = httpDispatcher.addGetBatch( urls, responseCallbacks, priorities );
            if( null != requestIds && 0 != requestIds.length )
            {
                synchronized( pendingRequests )
                {
                    // The batch may already have finished on another thread; storing the ids only
                    // while items remain keeps a finished batch from leaving an entry that
                    // onFinish would never remove.
                    if( doneCount.get() < notDoneCount )
                        pendingRequests.put( sequence, requestIds );
                }
                return sequence;
            }
            else return -1;
        }
        else
        {
            if( null != listener ) listener.onBatchFinished( requests );
            return -1;
        }
    }

    /**
     * Checks that keys and rawKeys, when given, match requests in length, then runs by mode. LOCAL
     * and LOCAL_SERVER read the cache first when forceCacheWrite is set; LOCAL then closes misses
     * with FAIL_EXCEPTION and LOCAL_SERVER sends them. SERVER and SERVER_LOCAL send first and run
     * the cache and failure steps from the batch-finished callback. Returns a sequence id for
     * cancel, or -1 when nothing is in flight.
     */
    public long get( final CacheRequest[] requests, final String[] keys, final boolean[] rawKeys, final DispatchListener listener,
                     boolean forceCacheWrite, boolean forceCacheRead, boolean rawKey,
                     long diskCacheExpiredSecs,
                     HttpDispatcher.Priority priority,
                     DispatchMode mode )
    {
        if( null != keys && requests.length != keys.length )
            throw new IllegalStateException( "CachedHttpDispatcher.invalid param" );
        if( null != rawKeys && requests.length != rawKeys.length )
            throw new IllegalStateException( "CachedHttpDispatcher.invalid param" );
        if( !isInitialized() )
            throw new IllegalStateException( "CachedHttpDispatcher.get had not been initialized" );

        // Counted before the mode is checked, so INVALID calls are counted too.
        stats.requestCount.addAndGet( requests.length );

        if( mode == DispatchMode.LOCAL || mode == DispatchMode.LOCAL_SERVER )
        {
            // In these modes forceCacheWrite decides whether the cache is read at all.
            if( forceCacheWrite )
            {
                readCache( requests, keys, rawKeys, listener, forceCacheRead, rawKey, diskCacheExpiredSecs );
            }

            if( mode != DispatchMode.LOCAL )
            {
                // This wrapper forwards every result, failures included, because LOCAL_SERVER has
                // no step after the network.
                return sendToNetwork( requests, keys, rawKeys, new DispatchListener()
                {
                    @Override
                    public void onItemFinished( CacheRequest[] requests, int itemIdx )
                    {
                        super.onItemFinished( requests, itemIdx );
                        if( listener != null ) listener.onItemFinished( requests, itemIdx );
                    }

                    @Override
                    public boolean onItemResult( CacheRequest[] requests, int itemIdx, HttpDispatcher.ErrorCode code, Map<String, String> headers, byte[] body, boolean onlyFromCache )
                    {
                        if( listener != null ) return listener.onItemResult( requests, itemIdx, code, headers, body, onlyFromCache );
                        else return super.onItemResult( requests, itemIdx, code, headers, body, onlyFromCache );
                    }

                    @Override
                    public void onBatchFinished( CacheRequest[] requests )
                    {
                        super.onBatchFinished( requests );
                        if( listener != null ) listener.onBatchFinished( requests );
                    }
                }, forceCacheRead, rawKey, diskCacheExpiredSecs, priority );
            }
            else
            {
                // Misses are closed with FAIL_EXCEPTION and onlyFromCache true; a false return
                // removes the entry keyed by url or buildCacheKey, as rawKey decides. With no
                // listener nothing is removed, and every request ends done.
                for( int reqIdx = 0; reqIdx < requests.length; ++reqIdx )
                {
                    CacheRequest request    = requests[reqIdx];
                    if( request.done ) continue;
                    String cacheKey = rawKey ? request.url : request.buildCacheKey();
                    if( listener != null ) if( !listener.onItemResult( requests, reqIdx, HttpDispatcher.ErrorCode.FAIL_EXCEPTION, null, null, true) )
                        diskCache.remove( cacheKey );
                    request.done = true;
                }
                if( listener != null ) listener.onBatchFinished( requests );
                return -1;
            }
        }
        else if( mode == DispatchMode.SERVER || mode == DispatchMode.SERVER_LOCAL )
        {
            return sendToNetwork( requests, keys, rawKeys, new DispatchListener()
            {
                @Override
                public void onItemFinished( CacheRequest[] requests, int itemIdx )
                {
                    super.onItemFinished( requests, itemIdx );
                    if( listener != null ) listener.onItemFinished( requests, itemIdx );
                }

                @Override
                public boolean onItemResult( CacheRequest[] requests, int itemIdx, HttpDispatcher.ErrorCode code, Map<String, String> headers, byte[] body, boolean onlyFromCache )
                {
                    // Only successes reach the caller here; failures get the default true and stay
                    // open for the steps in onBatchFinished.
                    if( listener != null && code == HttpDispatcher.ErrorCode.SUCCESS ) return listener.onItemResult( requests, itemIdx, code, headers, body, onlyFromCache );
                    else return super.onItemResult( requests, itemIdx, code, headers, body, onlyFromCache );
                }

                @Override
                public void onBatchFinished( CacheRequest[] requests )
                {
                    super.onBatchFinished( requests );

                    // In SERVER_LOCAL with forceCacheWrite, requests that failed on the network
                    // are looked up in the cache; this runs inside the network completion
                    // callback.
                    if( mode == DispatchMode.SERVER_LOCAL && forceCacheWrite )
                        readCache( requests, keys, rawKeys, listener, forceCacheRead, rawKey, diskCacheExpiredSecs );
                    // Whatever is still open is reported as FAIL_EXCEPTION from cache, as in LOCAL
                    // mode, and the caller's onBatchFinished fires once, after this loop.
                    for( int reqIdx = 0; reqIdx < requests.length; ++reqIdx )
                    {
                        CacheRequest request    = requests[reqIdx];
                        if( request.done ) continue;
                        String cacheKey = rawKey ? request.url : request.buildCacheKey();
                        if( listener != null ) if( !listener.onItemResult( requests, reqIdx, HttpDispatcher.ErrorCode.FAIL_EXCEPTION, null, null, true) )
                            diskCache.remove( cacheKey );
                        request.done = true;
                    }
                    if( listener != null ) listener.onBatchFinished( requests );
                }
            }, forceCacheRead, rawKey, diskCacheExpiredSecs, priority );
        }
        else return -1;
    }

    /**
     * Wraps one request into arrays for get and passes true for both cache flags, so the cache is
     * read and written. The forceCacheRead argument fills get's rawKey and so picks url or
     * buildCacheKey as the key, and cacheRaw sets the rawKeys entry passed to TimeBasedCache.get.
     */
    public long getSingle( CacheRequest requests, String key, boolean cacheRaw, final DispatchListener listener,
                           boolean forceCacheWrite, boolean forceCacheRead, long diskCacheExpiredSecs,
                           HttpDispatcher.Priority priority,
                           DispatchMode mode )
    {
        CacheRequest[]  requests_   = new CacheRequest[] { requests };
        String[]        keys_       = ( key == null ) ? null : new String[] { key };
        boolean[]       rawkeys_    = ( false == cacheRaw ) ? null : new boolean[] { true };
        return get( requests_, keys_, rawkeys_, listener, true, true, forceCacheRead, diskCacheExpiredSecs, priority, mode );
    }

    /**
     * Single request, with no per-request keys or rawKeys.
     */
    public long getWithFlags( CacheRequest request, final DispatchListener listener,
                              boolean forceCacheWrite, boolean forceCacheRead, boolean rawkey,
                              long diskCacheExpiredSecs,
                              HttpDispatcher.Priority priority,
                              DispatchMode mode )
    {
        return get( new CacheRequest[] {request}, null, null, listener, forceCacheWrite, forceCacheRead, rawkey, diskCacheExpiredSecs, priority, mode );
    }

    /**
     * Shorthand that turns both cache flags on.
     */
    public long get( CacheRequest requests, final DispatchListener listener,
                     boolean rawkey,
                     long diskCacheExpiredSecs,
                     HttpDispatcher.Priority priority,
                     DispatchMode mode )
    {
        return getWithFlags( requests, listener, true, true, rawkey, diskCacheExpiredSecs, priority, mode );
    }

    /**
     * Sends one POST with data and bypasses the cache: nothing is read from or written to disk,
     * and requestCount is not increased. The url is parsed as in sendToNetwork. The returned id
     * comes from addPost and is not registered in pendingRequests.
     */
    public long post( CacheRequest request, final DispatchListener listener, HttpDispatcher.Priority priority, byte[] data )
    {
        final CacheRequest[]    requests    = { request };
        HttpDispatcher.Url      url         = new HttpDispatcher.Url();
        {
            String reqUrl   = request.url;
            final int portIdx   = reqUrl.indexOf( ':' );
            final int urlIdx    = reqUrl.indexOf( '/' );
            if( -1 == portIdx || urlIdx < portIdx )
            {
                url.host = reqUrl.substring( 0, urlIdx );
                url.port = 80;
                url.path = reqUrl.substring( urlIdx );
            }
            else
            {
                url.host = reqUrl.substring( 0, portIdx );
                url.port = Integer.valueOf( reqUrl.substring( portIdx + 1, urlIdx ) );
                url.path = reqUrl.substring( urlIdx );
            }
            for( Map.Entry<String, String> param : request.params.entrySet() )
                url.setHeader( param.getKey(), param.getValue() );
        }

        HttpDispatcher.ResponseCallback responseCallback    = new HttpDispatcher.ResponseCallback()
        {
            @Override
            public void onStart()
            {
                if( null != listener ) listener.onItemFinished( requests, 0 );
            }

            @Override
            public void onSuccess( int httpStatus, Map<String, String> responseHeaders, byte[] data )
            {
                HostPool.reportResult( requests, true );

                if( null != listener )
                    listener.onItemResult( requests, 0, HttpDispatcher.ErrorCode.SUCCESS, responseHeaders, data, false );

                requests[0].done   = true;
                requests[0].body   = data;
                stats.bytesTransferred.addAndGet( data.length );
                stats.successCount.incrementAndGet();
            }

            @Override
            public void onFailure( int httpStatus, Map<String, String> responseHeaders, byte[] data, HttpDispatcher.ErrorCode errorCode )
            {
                HostPool.reportResult( requests, false );
                if( null != listener ) listener.onItemResult( requests, 0, errorCode, null, null, false );
                stats.failureCount.incrementAndGet();
            }

            @Override
            public void onFinish( boolean allSuccess )
            {
                // Every POST ends with onBatchFinished, whatever the outcome.
                if( null != listener ) listener.onBatchFinished( requests );
            }
        };

        return httpDispatcher.addPost( url, responseCallback, priority, data );
    }

    /**
     * Removes the batch under the lock and cancels it outside the lock; an unknown, finished or -1
     * id does nothing, and a second cancel of the same id finds nothing.
     */
    public void cancel( long requestId )
    {
        int[] requestIds;
        synchronized( pendingRequests )
        {
            requestIds = pendingRequests.remove( requestId );
        }
        if( null != requestIds && 0 != requestIds.length )
        {
            httpDispatcher.cancelBatch( requestIds );
        }
    }

    public TimeBasedCache getDiskCache()
    {
        return diskCache;
    }

    public DispatchStats getStats()
    {
        return stats;
    }
}
