/*
 * Runs HTTP/1.1 GET and POST requests over non-blocking NIO sockets, fed from three priority
 * queues. addGet and addPost put a Request into a high, normal or low TreeMap keyed by a rising
 * id. Each Worker thread takes one through pollRequest, which caps in-flight requests at
 * maxActive. The worker then opens a SocketChannel on its own Selector, sends the request once
 * connected, and reparses the accumulated bytes after every read until parseResponse sees a whole
 * response. A TimeoutChecker thread flags overdue entries in the shared startTimes map for workers
 * to fail, and stop needs a successful start first.
 */
package com.lorsalix.petlove.cache;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

/**
 * Queues, locks and counters belong to each instance. timedOut, networkState, forbidAccessNetwork,
 * the separator byte arrays and the public counters are static and shared by every instance.
 */
public class HttpDispatcher
{
    /********************************************************************
    **  类型
    ********************************************************************/
    /** 日志接口 */
    public interface Logger
    {
        /**
         * Only runDemo passes text here; the dispatching code reports through printStackTrace,
         * System.out and the Android log instead.
         */
        void log(String info);
    }

    /** 请求配置对象 */
    public static class RequestConfig
    {
        /**
         * Each Worker loops until it is stopped, so every one holds a pool thread for the
         * dispatcher's lifetime; this value is also the pool size.
         */
        public int workerCount;     /// 工作线程的数量
        /**
         * Compared with activeCount in pollRequest. A slot is taken when a request is polled and
         * released in finishRequest, including on the redirect path.
         */
        public int maxActive;       /// 最大在线请求数量
        /**
         * Bounds both the wait in the worker's finishConnect loop and the total age of a request
         * since its channel was opened, which is tracked through startTimes.
         */
        public int timeoutMillis;   /// 请求超时时间

        public RequestConfig()
        {
            workerCount   = 1;      /// 工作线程的数量
            maxActive     = 100;    /// 最大在线请求数量
            timeoutMillis = 15000;  /// 请求超时时间
        }

        /**
         * Only the two counts are checked. A timeoutMillis of 0 or less passes, and then every
         * started request counts as overdue at the checker's next scan.
         */
        public boolean isValid()
        {
            if( workerCount <= 0 || maxActive <= 0 )
                return false;

            return true;
        }
    }

    /**
     * The normal order is onStart, then onSuccess or onFailure, then onFinish(false); a cancel
     * gives onFinish(true) instead. A queued request cancelled through cancel or cancelBatch gets
     * only onFinish(true), on the caller's thread. A redirected request gets onStart again when it
     * is polled anew.
     */
    public interface ResponseCallback
    {
        void onStart();
        void onSuccess( int code, Map<String, String> headers, byte[] body );
        /**
         * When no response was parsed, code is -1 for channel open or connect failures, -2 when
         * network access is forbidden, and 0 for timeouts and network errors. In those cases
         * headers and body are null; otherwise code is the HTTP status.
         */
        void onFailure( int code, Map<String, String> headers, byte[] body, ErrorCode error );
        void onFinish( boolean isCancel );
    }

    /** URL对象 */
    public static class Url
    {
        public String   host;
        /**
         * Stays 0 unless parseUrl or the caller sets it, and is echoed into the Host header.
         */
        public int      port;
        /**
         * Written verbatim into the request line, so it must begin with '/'. parseUrl guarantees
         * that; direct assignment does not.
         */
        public String   path;

        /**
         * Extra request headers, sent after the built-in ones in the map's key order. Setting a
         * key again replaces its value.
         */
        private TreeMap<String,String>  headers;

        public Url()
        {
            headers = new TreeMap<String, String>();
        }

        public void setHeader( String key, String value )
        {
            headers.put( key, value );
        }

        public String getHeader( String key )
        {
            // A TreeMap with natural ordering throws NullPointerException on a null key, hence the
            // early return; setHeader has no such guard.
            if( key == null )
                return null;

            return headers.get( key );
        }

        public boolean parseUrl( String urlProtocal )
        {
            try
            {
                if( !urlProtocal.contains( "//" ) )
                    return false;

                String[] parts =  urlProtocal.split( "//" );

                if( parts.length != 2 )
                    return false;

                String addr = null;

                if( !parts[1].contains( "/" ) )
                {
                    path = "/" ;
                    addr = parts[1];
                }
                else
                {
                    int index = parts[1].indexOf( "/" );
                    addr = parts[1].substring( 0, index );
                    path = parts[1].substring( index );
                }

                // host is assigned before the port is parsed. A bad port such as 'h:x' therefore
                // returns false with host and path already overwritten.
                if( addr.contains( ":" ) )
                {
                    parts = addr.split( ":" );
                    host = parts[0];
                    port = Integer.valueOf( parts[1] );
                }
                else
                {
                    host = addr;
                    port = 80;
                }

                return true;
            }
            catch( Exception e )
            {
                // Null input, a non-numeric port, or a colon with nothing after it ('h:' splits
                // into one part) all end here as false.
                return false;
            }
        }

        @Override
        public String toString()
        {
            // path keeps its leading '/', so host a.b, port 80 and path /x print as a.b:80//x.
            return String.format( Locale.ENGLISH, "%s:%d/%s", host, port, path );
        }
    }

    /**
     * Only OTHER_CONNECTED is acted on. With forbidAccessNetwork set, the worker fails each newly
     * polled request with FORBIDDEN_ACCESS_NETWORK instead of connecting.
     */
    public enum NetworkState
    {
        INVALID(0),             /// 无效
        OTHER_CONNECTED( 1 ),   /// 2G/3G/4G等
        WIFI_CONNECT( 2 ),      /// wifi连接
        DISCONNECT( 3 );        /// 没有网络连接

        private int code;

        NetworkState( int code )
        {
            this.code = code;
        }

        @Override
        public String toString()
        {
            // Maps the stored code back to the constant's name; a code outside 0 to 3 would print
            // INVALID.
            switch( code )
            {
                case 0:
                    return "INVALID";
                case 1:
                    return "OTHER_CONNECTED";
                case 2:
                    return "WIFI_CONNECT";
                case 3:
                    return "DISCONNECT";
                default:
                    return "INVALID";
            }
        }
    }

    /**
     * Only HIGH, NORMAL and LOW have a queue. addGet, addPost and requeue match no case for
     * INVALID or COUNT, so such a request is never stored or run.
     */
    public enum Priority
    {
        INVALID( 0 ),
        NORMAL( 1 ),
        HIGH( 2 ),
        LOW( 3 ),
        COUNT( 4 );

        private int code;

        Priority( int code )
        {
            this.code = code;
        }

        @Override
        public String toString()
        {
            switch ( code )
            {
                case 0:
                    return "INVALID";
                case 1:
                    return "NORMAL";
                case 2:
                    return "HIGH";
                case 3:
                    return "LOW";
                case 4:
                    return "COUNT";
                default:
                    return "INVALID";
            }
        }
    }

    /**
     * The worker maps outcomes this way: status 500 gives FAIL_LOGIC_ERROR; other statuses outside
     * 200 to 399 give FAIL_HTTP_CODE_ERROR; a 3xx without a parsable absolute Location gives
     * FAIL_HOST_IS_INVALID; overdue requests give FAIL_HTTP_READ_TIME_OUT.
     */
    public enum ErrorCode
    {
        INVALID( 0 ),                   /// 无效
        SUCCESS( 1 ),                   /// 成功
        FAIL_CHANNEL_OPEN_ERROR( 2 ),   /// 开启通道失败
        FAIL_CHANNEL_CONN_ERROR( 3 ),   /// 连接host失败
        FAIL_HOST_IS_INVALID( 4 ),      /// host无效
        FAIL_HTTP_CODE_ERROR( 5 ),      /// 服务器返回错误码
        FAIL_HTTP_READ_TIME_OUT( 6 ),   /// 读数据等待超时
        FAIL_NETWORK_ERROR( 7 ),        /// 网络连接过程中返回错误
        FAIL_EXCEPTION( 8 ),            /// 处理内部异常
        FAIL_LOGIC_ERROR( 9 ),          /// 服务器逻辑错误
        FORBIDDEN_ACCESS_NETWORK( 10 ), /// 网络请求被禁止
        COUNT( 11 );

        private int code;

        ErrorCode( int code )
        {
            this.code = code;
        }

        @Override
        public String toString()
        {
            switch ( code )
            {
                case 0:
                    return "INVALID";
                case 1:
                    return "SUCCESS";
                case 2:
                    return "FAIL_CHANNEL_OPEN_ERROR";
                case 3:
                    return "FAIL_CHANNEL_CONN_ERROR";
                case 4:
                    return "FAIL_HOST_IS_INVALID";
                case 5:
                    return "FAIL_HTTP_CODE_ERROR";
                case 6:
                    return "FAIL_HTTP_READ_TIME_OUT";
                case 7:
                    return "FAIL_NETWORK_ERROR";
                case 8:
                    return "FAIL_EXCEPTION";
                case 9:
                    return "FAIL_LOGIC_ERROR";
                case 10:
                    return "FORBIDDEN_ACCESS_NETWORK";
                case 11:
                    return "COUNT";
                default:
                    return "INVALID";
            }
        }
    }

    /********************************************************************
    **  成员
    ********************************************************************/
    private static final String LF_LF_SEPARATOR = "\r\n\n";
    /**
     * HEADER_END is the usual blank line after headers, and parseResponse accepts LF_LF_SEPARATOR
     * as a header end too. CHUNK_END must be the very last bytes of a chunked body.
     */
    private static final String HEADER_END      = "\r\n\r\n";
    private static final String CHUNK_END       = "0\r\n\r\n";
    private static final String CRLF            = "\r\n";

    /**
     * Byte forms of the separators, filled in by start(). Until then they are null, so
     * parseResponse fails inside its try and returns null.
     */
    private static         byte[] LF_LF_BYTES;
    private static         byte[] HEADER_END_BYTES;
    private static         byte[] CHUNK_END_BYTES;
    private static         byte[] CRLF_BYTES;

    private static final String SPACE           = " ";
    private static final String COLON           = ":";

    private static final int    HTTP_OK_LOW         = 200;
    private static final int    HTTP_OK_HIGH        = 299;
    private static final int    HTTP_REDIRECT_MIN   = 300;
    private static final int    HTTP_REDIRECT_MAX   = 399;
    /**
     * Only a status of exactly 500 is singled out as FAIL_LOGIC_ERROR; other 5xx statuses fall
     * into FAIL_HTTP_CODE_ERROR.
     */
    private static final int    HTTP_SERVER_ERROR   = 500;
    /**
     * How many requests in a row pollRequest may take from one queue before it skips that queue
     * once, giving lower queues a turn; pollRequest has a traced example.
     */
    private static final int    HIGH_BURST_LIMIT    = 5;
    private static final int    NORMAL_BURST_LIMIT  = 5;
    private static final int    LOW_BURST_LIMIT     = 1;
    private static final int    NO_KEY              = -1;

    /**
     * Set by any TimeoutChecker when some startTimes entry is overdue, and cleared by the next
     * worker that scans. Being static, it is shared across instances.
     */
    private static final AtomicBoolean timedOut     = new AtomicBoolean( false );
    /**
     * Read by a worker each time it polls a request; requests already on the wire are not affected
     * by later changes.
     */
    private static       NetworkState  networkState = NetworkState.INVALID;
    private static       boolean       forbidAccessNetwork = false;

    /**
     * The dispatching code never updates these; runDemo and its callbacks use them for demo
     * statistics.
     */
    public static AtomicInteger errorCount      = new AtomicInteger( 0 );
    public static AtomicInteger successCount    = new AtomicInteger( 0 );
    public static AtomicInteger cancelCount     = new AtomicInteger( 0 );
    public static long          lockSignTime    = 0;
    public static long          multiCostTime   = 0;

    /** 线程池 */
    private ExecutorService threadPool;

    /** 超时监测线程的实例 */
    private TimeoutChecker  timeoutThread;

    /** 配置项 */
    private RequestConfig   config;

    /** requestIdCounter */
    private AtomicInteger   requestIdCounter = new AtomicInteger( 0 );

    /** work */
    private TreeMap<Integer, Worker>    workers;
    /**
     * Guards the workers map, which is keyed by each Worker's hashCode and used by stop to reach
     * every worker.
     */
    private ReentrantLock               workersLock;

    /**
     * Start time per in-flight channel, keyed by the channel's hashCode rather than the request
     * id. It is shared by all workers and the TimeoutChecker and always touched under
     * startTimesLock.
     */
    private TreeMap<Integer, Long>      startTimes;
    /**
     * Reentrant, so a worker scanning startTimes can call clearStart while it already holds this
     * lock.
     */
    private ReentrantLock               startTimesLock;

    /**
     * Requests taken by pollRequest, keyed by request id; cancel looks here to flag requests that
     * are already in flight.
     */
    private TreeMap<Integer, Request>   activeRequests;
    /**
     * Queues keyed by request id. Since ids only rise, the first entry is the oldest, so each
     * priority is served first in, first out.
     */
    private TreeMap<Integer, Request>   highQueue;
    private TreeMap<Integer, Request>   normalQueue;
    private TreeMap<Integer, Request>   lowQueue;

    private ReentrantLock               activeLock;
    private ReentrantLock               highLock;
    private ReentrantLock               normalLock;
    private ReentrantLock               lowLock;

    /**
     * activeCount is the number of polled but unfinished requests. Each of the three counters
     * counts picks from its queue since that queue was last skipped.
     */
    private AtomicInteger               activeCount;
    private AtomicInteger               highCounter;
    private AtomicInteger               normalCounter;
    private AtomicInteger               lowCounter;


    /**
     * Builds only the containers; config, the pool and the checker exist only after start. addGet
     * and addPost already work before that, and their requests wait in the queues.
     */
    public HttpDispatcher()
    {
        workers           = new TreeMap<Integer, Worker>();
        workersLock       = new ReentrantLock();

        startTimes        = new TreeMap<Integer, Long>();
        startTimesLock    = new ReentrantLock();

        activeRequests    = new TreeMap<Integer, Request>();
        highQueue         = new TreeMap<Integer, Request>();
        normalQueue       = new TreeMap<Integer, Request>();
        lowQueue          = new TreeMap<Integer, Request>();

        activeLock        = new ReentrantLock();
        highLock          = new ReentrantLock();
        normalLock        = new ReentrantLock();
        lowLock           = new ReentrantLock();

        activeCount       = new AtomicInteger( 0 );
        highCounter       = new AtomicInteger( 0 );
        normalCounter     = new AtomicInteger( 0 );
        lowCounter        = new AtomicInteger( 0 );
    }

    /** start
    *   @param config   配置信息
    *   @return 是否启动成功
    */
    public boolean start( RequestConfig config )
    {
        boolean ret = false;

        // A null or invalid config returns false and starts nothing.
        if( config != null && config.isValid() )
        {
            try
            {
                // These separators are ASCII, so their UTF-8 bytes equal their characters. UTF-8
                // support is mandatory in Java, so the catch is not expected to run.
                LF_LF_BYTES = LF_LF_SEPARATOR.getBytes( "utf-8" );
                HEADER_END_BYTES = HEADER_END.getBytes( "utf-8" );
                CHUNK_END_BYTES = CHUNK_END.getBytes( "utf-8" );
                CRLF_BYTES = CRLF.getBytes( "utf-8" );
            }
            catch ( UnsupportedEncodingException e )
            {
                e.printStackTrace();
            }
            this.config = config;

            /// step1. 启动若干个工作线程
            threadPool = Executors.newFixedThreadPool( this.config.workerCount );
            // Each Worker occupies one pool thread until it is stopped; it is also registered in
            // workers so stop can flag it.
            for( int i = 0; i < this.config.workerCount; i++ )
            {
                Worker worker = new Worker( this );
                threadPool.execute( worker );

                workersLock.lock();
                workers.put( worker.hashCode(), worker );
                workersLock.unlock();
            }

            /// step2. 启动超时检查线程
            timeoutThread = new TimeoutChecker();
            // Started after the workers. It only raises the timedOut flag; the workers do the
            // failing.
            timeoutThread.start();

            ret = true;
        }

        return ret;
    }

    /** stop */
    public void stop()
    {
        /// step1. 暂停所有的工作线程
        workersLock.lock();

        // Only sets each worker's stopped flag. A worker notices at the top of its loop, and its
        // finally block then reports its in-flight requests as cancelled or failed with
        // FAIL_NETWORK_ERROR.
        for ( Map.Entry<Integer, Worker> entry : workers.entrySet())
        {
            entry.getValue().stop();
        }
        workers.clear();

        workersLock.unlock();

        /// step2. 清空请求队列
        activeLock.lock();
        // Requests still waiting in the queues are dropped by these clears without any callback.
        activeRequests.clear();
        activeLock.unlock();

        highLock.lock();
        highQueue.clear();
        highLock.unlock();

        normalLock.lock();
        normalQueue.clear();
        normalLock.unlock();

        lowLock.lock();
        lowQueue.clear();
        lowLock.unlock();

        /// step3. 停止线程池与超时监测线程
        threadPool.shutdownNow();

        // Breaks the checker's sleep so its loop exits, then waits for it. stop needs a prior
        // successful start, because threadPool and timeoutThread are null until then.
        timeoutThread.interrupt();
        try
        {
            timeoutThread.join();
        }
        catch ( InterruptedException e )
        {
            e.printStackTrace();
        }
    }

    public void cancel( int requestId )
    {
        // Searches the high, normal and low queues, then activeRequests, and returns at the first
        // hit; an unknown id does nothing.
        try
        {
            highLock.lock();
            if( highQueue.containsKey( requestId ) )
            {
                Request request = highQueue.remove( requestId );
                // A queued request never reached a worker, so it gets onFinish(true) here, on the
                // caller's thread, with this queue's lock still held.
                request.cancel();
                request.callback.onFinish( true );
                return;
            }
        }
        finally
        {
            highLock.unlock();
        }

        try
        {
            normalLock.lock();
            if( normalQueue.containsKey( requestId ) )
            {
                Request request = normalQueue.remove( requestId );
                request.cancel();
                request.callback.onFinish( true );
                return;
            }
        }
        finally
        {
            normalLock.unlock();
        }

        try
        {
            lowLock.lock();
            if( lowQueue.containsKey( requestId ) )
            {
                Request request = lowQueue.remove( requestId );
                request.cancel();
                request.callback.onFinish( true );
                return;
            }
        }
        finally
        {
            lowLock.unlock();
        }

        try
        {
            activeLock.lock();
            if( activeRequests.containsKey( requestId ) )
            {
                Request request = activeRequests.get( requestId );
                // An in-flight request is only flagged and stays in activeRequests. Its worker
                // reports onFinish(true) at the next selector event on its channel, unless the
                // timeout scan fails it first.
                request.cancel();
                return;
            }
        }
        finally
        {
            activeLock.unlock();
        }
    }

    /** cancel
    *   @param requestIds   请求id数组
    */
    public void cancelBatch( int[] requestIds )
    {
        // Ids still to be found. Each stage removes the ids it handles, and the method returns as
        // soon as the list is empty.
        ArrayList<Integer> list = new ArrayList<Integer>();
        for( int requestId : requestIds )
            list.add( requestId );

        int size = 0;

        try
        {
            highLock.lock();
            // Walks backwards so that list.remove(i), which removes by index because i is an int,
            // never shifts an element not yet visited. Example: ids [5, 7, 9] with 7 queued high:
            // i=2 misses, i=1 removes 7 leaving [5, 9], then i=0 checks 5.
            for( int i = list.size() - 1; i >= 0; i-- )
            {
                int requestId = list.get( i );
                if( highQueue.containsKey( requestId ) )
                {
                    Request request = highQueue.remove( requestId );
                    request.cancel();
                    request.callback.onFinish( true );

                    // A duplicate id is handled once: after the first copy removes it from the
                    // queue, the second copy no longer matches and falls through to the later
                    // stages.
                    list.remove( i );
                }
            }
            size = list.size();
        }
        finally
        {
            highLock.unlock();
        }
        if( size == 0 ) return;

        try
        {
            normalLock.lock();
            for( int i = list.size() - 1; i >= 0; i-- )
            {
                int requestId = list.get( i );
                if( normalQueue.containsKey( requestId ) )
                {
                    Request request = normalQueue.remove( requestId );
                    request.cancel();
                    request.callback.onFinish( true );

                    list.remove( i );
                }
            }
            size = list.size();
        }
        finally
        {
            normalLock.unlock();
        }
        if( size == 0 ) return;

        try
        {
            lowLock.lock();
            for( int i = list.size() - 1; i >= 0; i-- )
            {
                int requestId = list.get( i );
                if( lowQueue.containsKey( requestId ) )
                {
                    Request request = lowQueue.remove( requestId );
                    request.cancel();
                    request.callback.onFinish( true );

                    list.remove( i );
                }
            }
            size = list.size();
        }
        finally
        {
            lowLock.unlock();
        }
        if( size == 0 ) return;

        try
        {
            activeLock.lock();
            for( int i = list.size() - 1; i >= 0; i-- )
            {
                int requestId = list.get( i );
                if( activeRequests.containsKey( requestId ) )
                {
                    Request request = activeRequests.get( requestId );
                    // As in cancel, in-flight requests are only flagged and later get
                    // onFinish(true) from their worker.
                    request.cancel();
                    list.remove( i );
                }
            }
            size = list.size();
        }
        finally
        {
            activeLock.unlock();
        }
        if( size == 0 ) return;
    }

    /**
     * Read whenever a worker polls a request; only OTHER_CONNECTED combined with
     * forbidAccessNetwork changes behaviour.
     */
    public static void setNetworkState( NetworkState networkState )
    {
        HttpDispatcher.networkState = networkState;
    }

    /**
     * When true, requests polled while networkState is OTHER_CONNECTED fail with code -2 and
     * FORBIDDEN_ACCESS_NETWORK.
     */
    public static void setForbidAccessNetwork( boolean isForbid )
    {
        HttpDispatcher.forbidAccessNetwork = isForbid;
    }

    /** parseResponse
    *   消息体示例如下：
    *   ---------------
    *   HTTP/1.1 200 OK(\r\n)
    *   Date: Sun, 02 Dec 2007 08:47:35 GMT(\r\n)
    *   Server: Apache/2.0.54 (Unix) DAV/2 PHP/4.4.2(\r\n)
    *   X-Powered-By: PHP/4.4.2(\r\n)
    *   Content-Length: 81(\r\n)
    *   Connection: close(\r\n)
    *   Transfer-Encoding: chunked(\r\n)
    *   Content-Type: application/json(\r\n)
    *   (\r\n)
    *   <body主体>
    *   ---------------
    *   <body码流说明>
    *   body的码流传输支持两种方式:
    *       1. Content-Length: <body的大小>
    *       2. Transfer-Encoding: chunked(代表一次回话分段传输) + 0\r\n\r\n(代表chunked的传输结束)
    *   若响应头带有Content-Encoding: gzip，则对body进行解压
    *   @param  response    响应
    *   @return null: 解析失败；其他: 解析成功
    */
    private static HttpResponse parseResponse( byte[] response )
    {
        // Called after every read on the whole buffer so far. To the worker, null means the
        // response is not complete yet, unless the connection has already closed.
        HttpResponse ret = null;

        try
        {
            int matchResult = -1;
            AtomicInteger separatorBytesIndex = new AtomicInteger( -1 );

            // Finds the earliest header terminator of either form: index 0 in separatorBytesIndex
            // means LF_LF_BYTES matched, and 1 means HEADER_END_BYTES. No terminator yet means the
            // headers are still arriving.
            matchResult = indexOfAny( response, 0, separatorBytesIndex, LF_LF_BYTES, HEADER_END_BYTES );
            if( matchResult == -1 )
            {
                return null;
            }

            ret = new HttpResponse();

            /// 解析头 begin ++++++++++++++++++++++++++++++++++++++++++++++++++
            String httpHead =  new String( Arrays.copyOf(response, matchResult), "utf-8");
            String[] httpHeadList = httpHead.split( CRLF );

            // 'HTTP/1.1 200 OK' splits on spaces into three parts, and part 1 is the code. A
            // non-numeric code throws and ends up as null.
            String[] headList = httpHeadList[0].split( SPACE );
            if( headList.length < 2 )
                return null;

            ret.statusCode = Integer.valueOf( headList[1] );
            ret.headers = new TreeMap<String, String>();
            int contentLen = -1;
            boolean hasChunkEnd = false;
            boolean isGzip = false;

            for( int i = 1; i < httpHeadList.length; i++ )
            {
                int index = httpHeadList[i].indexOf( COLON );

                if( index == -1 )
                    return null;

                String[] fields = new String[2];
                fields[0] = httpHeadList[i].substring( 0, index );
                fields[1] = httpHeadList[i].substring( index + 1 );

                if (fields[0].trim().equalsIgnoreCase("Content-Length"))
                {
                    // When both Content-Length and chunked are present, the Content-Length branch
                    // below wins because it is tested first.
                    contentLen = Integer.valueOf(fields[1].trim());
                }

                if (fields[0].trim().equalsIgnoreCase("Transfer-Encoding") &&
                        fields[1].trim().equalsIgnoreCase("chunked"))
                {
                    hasChunkEnd = true;
                }

                if (fields[0].trim().equalsIgnoreCase("Content-Encoding") &&
                        fields[1].trim().equalsIgnoreCase("gzip"))
                {
                    isGzip = true;
                }

                // Stored untrimmed and with the case as sent: key 'Content-Type' maps to '
                // application/json', leading space included. A repeated header name keeps its last
                // value.
                ret.headers.put(fields[0], fields[1]);
            }
            /// 解析头 end ------------------------------------------------------

            /// 解析基体 begin ++++++++++++++++++++++++++++++++++++++++++++++++++
            int separatorLen = 0;
            if (separatorBytesIndex.get() == 0)
            {
                separatorLen = LF_LF_BYTES.length;
            }
            else
            {
                separatorLen = HEADER_END_BYTES.length;
            }

            // Example: with '\r\n\r\n' found at index 100, the body starts at 104.
            int bodyOffset = matchResult + separatorLen;

            if (contentLen != -1)
            {
                // An empty declared body returns at once, before the gzip step.
                if( contentLen == 0 )
                {
                    ret.body = new byte[0];
                    return ret;
                }

                // The buffer must hold exactly the declared body. With Content-Length 81 and
                // bodyOffset 104, only a 185-byte buffer parses; fewer or more bytes both return
                // null.
                if ( contentLen + bodyOffset != response.length )
                {
                    return null;
                }

                ret.body = new byte[response.length - bodyOffset];
                System.arraycopy(response, bodyOffset, ret.body, 0, ret.body.length);
            }
            else if (hasChunkEnd)
            {
                // The buffer must end with '0\r\n\r\n'; until it does, the chunked body counts as
                // incomplete.
                if (response.length < CHUNK_END_BYTES.length)
                {
                    return null;
                }

                int tail = CHUNK_END_BYTES.length;
                int responseLen = response.length;
                boolean isChunkEnd = true;
                for (int i = 1; i <= tail; i++)
                {
                    if( CHUNK_END_BYTES[tail - i] != response[ responseLen - i] )
                    {
                        isChunkEnd = false;
                        break;
                    }
                }
                if (!isChunkEnd)
                {
                    return null;
                }

                // Sized to the whole encoded body, which bounds the decoded data; it is trimmed to
                // newBodyOffset at the end.
                byte[] newBody = new byte[response.length - bodyOffset];
                int chunkStart = bodyOffset;
                int newBodyOffset = 0;
                AtomicInteger tempResponseBytesIndex = new AtomicInteger( 0 );

                // Trace for '5\r\nhello\r\n0\r\n\r\n' of length L: the size line '5' is read as
                // hex, 'hello' is copied, and the next CRLF puts chunkStart on '0'. That line
                // parses as 0 and copies nothing, and the CRLF found at L-2 ends the loop with a
                // 5-byte body.
                while (true)
                {
                    matchResult = indexOfAny( response, chunkStart, tempResponseBytesIndex, CRLF_BYTES);

                    // A CRLF at L-2 is the last one of the terminator. -1 means the chunk
                    // structure does not line up, and the parse fails below.
                    if (matchResult == response.length - CRLF_BYTES.length || matchResult == -1)
                    {
                        break;
                    }

                    String contentLenStr = new String(response, chunkStart, matchResult - chunkStart);
                    int chunkDataStart = matchResult + CRLF_BYTES.length;
                    // The size is hex, so '1a' is 26. A size line carrying a ';' extension fails
                    // to parse, and the whole response becomes null.
                    int chunkLength = Integer.valueOf(contentLenStr, 16);
                    System.arraycopy(response, chunkDataStart, newBody, newBodyOffset, chunkLength);
                    newBodyOffset += chunkLength;

                    int chunkDataEnd = chunkDataStart + chunkLength;
                    // Normally finds the CRLF right after the chunk data; if other bytes come
                    // first, it moves on to the next CRLF after them.
                    matchResult = indexOfAny(response, chunkDataEnd, tempResponseBytesIndex, CRLF_BYTES);

                    if (matchResult == response.length - CRLF_BYTES.length || matchResult == -1)
                    {
                        break;
                    }
                    chunkStart = matchResult + CRLF_BYTES.length;
                }
                if (matchResult == -1)
                {
                    return null;
                }
                else
                {
                    ret.body = new byte[newBodyOffset];
                    System.arraycopy(newBody, 0, ret.body, 0, newBodyOffset);
                }
            }
            else
            {
                // No length information: status 0 is refused, and otherwise the body runs to the
                // end of the connection.
                if( ret.statusCode == 0 )
                    return null;
                /// 1xx/204/304 无消息体
                if( ret.statusCode < HTTP_OK_LOW || ret.statusCode == 204 || ret.statusCode == 304 )
                {
                    // These statuses are complete right after the headers. A 1xx is therefore
                    // returned as a finished response, which the worker reports as
                    // FAIL_HTTP_CODE_ERROR.
                    ret.body = new byte[0];
                    return ret;
                }
                ret.body = Arrays.copyOfRange( response, bodyOffset, response.length );
                // untilClose makes the worker keep reading until read returns -1, and only then
                // use this result.
                ret.untilClose = true;
            }

            if( isGzip )
            {
                // On an untilClose response, gunzip of partial data throws, so parsing returns
                // null until all bytes have arrived.
                ret.body = gunzip( ret.body );
            }
            /// 解析基体 end ----------------------------------------------------
        }
        catch (Exception e)
        {
            // Any parse failure, including a bad number or corrupt gzip data, becomes null, which
            // the caller treats as keep reading.
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * Scans positions from start and tries the marks at each one in argument order. Returns the
     * first position where any mark matches and stores that mark's index, or returns -1 and leaves
     * matchedMarkIndex unchanged. The worker runs it over the whole buffer after every read.
     */
    private static int indexOfAny( byte[] src, int start, AtomicInteger matchedMarkIndex, byte[] ... marks )
    {
        int ret = -1;

        for( int i = start; i < src.length; i++ )
        {
            for( int m = 0; m < marks.length; m++ )
            {
                byte[] mark = marks[m];

                /// 当前char没法组成分割标志
                if( mark.length + i > src.length )
                {
                    continue;
                }

                boolean isMatch = true;
                for( int k = 0; k < mark.length; k++ )
                {
                    if( mark[k] != src[i+k] )
                    {
                        isMatch = false;
                        break;
                    }
                }

                if( isMatch )
                {
                    ret = i;
                }

                if( ret != -1 )
                {
                    matchedMarkIndex.set( m );
                    break;
                }
            }

            if( ret != -1 )
            {
                break;
            }
        }

        return ret;
    }

    /**
     * All three arrays must be at least as long as urls; the ids come back in the same order as
     * the inputs.
     */
    public int[] addGetBatch( Url[] urls, ResponseCallback[] callbacks, Priority[] priorities )
    {
        int[] requestIds = new int[urls.length];

        for( int i = 0; i < urls.length; i++ )
        {
            requestIds[i] = addGet( urls[i], callbacks[i], priorities[i] );
        }

        return requestIds;
    }

    public int addGet( Url url, ResponseCallback callback, Priority priority )
    {
        // Ids start at 1 and rise by one for each GET or POST on this instance.
        int id = requestIdCounter.incrementAndGet();

        Request request = new Request( id );
        request.method    = HttpMethod.GET;
        // The caller's Url object is stored, not copied, so changing it before a worker connects
        // changes the request.
        request.url       = url;
        request.callback  = callback;
        request.priority  = priority;

        // A null priority throws NullPointerException from the switch. INVALID or COUNT match no
        // case, so the id is returned but the request is never queued and no callback fires.
        switch( priority)
        {
            case HIGH:
            {
                highLock.lock();
                highQueue.put( id, request );
                highLock.unlock();
                break;
            }
            case NORMAL:
            {
                normalLock.lock();
                normalQueue.put( id, request );
                normalLock.unlock();
                break;
            }
            case LOW:
            {
                lowLock.lock();
                lowQueue.put( id, request );
                lowLock.unlock();
                break;
            }
        }

        return id;
    }

    public int addPost( Url url, ResponseCallback callback, Priority priority, byte[] body )
    {
        int id = requestIdCounter.incrementAndGet();

        Request request = new Request( id );
        request.method    = HttpMethod.POST;
        request.url       = url;
        request.callback  = callback;
        request.priority  = priority;
        // The body array is stored as is and copied into the outgoing bytes only when the
        // connection completes.
        request.body      = body;

        switch( priority)
        {
            case HIGH:
            {
                highLock.lock();
                highQueue.put( id, request );
                highLock.unlock();
                break;
            }
            case NORMAL:
            {
                normalLock.lock();
                normalQueue.put( id, request );
                normalLock.unlock();
                break;
            }
            case LOW:
            {
                lowLock.lock();
                lowQueue.put( id, request );
                lowLock.unlock();
                break;
            }
        }

        return id;
    }

    /** pollRequest
    *   @return Request
    */
    private Request pollRequest()
    {
        int     requestId   = -1;
        Request request     = null;

        // Reserves a slot first and gives it back at the end if no queue yields a request.
        if( activeCount.get() < config.maxActive )
        {
            activeCount.incrementAndGet();

            // Burst trace: with high always full and normal not empty, the picks run H H H H H.
            // The sixth poll finds highCounter at 5, resets it and takes from normal, and then
            // high resumes. Normal likewise yields to low after five picks.
            if( highCounter.get() < HIGH_BURST_LIMIT )
            {
                highLock.lock();
                try
                {
                    for (Map.Entry<Integer, Request> entry : highQueue.entrySet())
                    {
                        requestId = entry.getKey();
                        break;
                    }

                    if ( requestId != -1 )
                    {
                        request = highQueue.remove( requestId );
                    }
                }
                finally
                {
                    highLock.unlock();
                }
            }
            else
            {
                // A skipped queue gives nothing in this poll even if the lower queues are empty,
                // so the call can return null while requests wait.
                highCounter.set( 0 );
            }

            if ( request != null )
            {
                // Counters grow only on picks and reset only when their limit is hit, so picks
                // spread out over time still add up toward the burst limit.
                highCounter.incrementAndGet();
            }
            else
            {
                if ( normalCounter.get() < NORMAL_BURST_LIMIT )
                {
                    normalLock.lock();
                    try
                    {
                        for ( Map.Entry<Integer, Request> entry : normalQueue.entrySet())
                        {
                            requestId = entry.getKey();
                            break;
                        }

                        if ( requestId != -1 )
                        {
                            request = normalQueue.remove( requestId );
                        }
                    }
                    finally
                    {
                        normalLock.unlock();
                    }
                }
                else
                {
                    normalCounter.set( 0 );
                }

                if ( request != null )
                {
                    normalCounter.incrementAndGet();
                }
                else
                {
                    // With a limit of 1 and only low requests waiting, polls alternate. One poll
                    // returns a low request; the next resets lowCounter and returns null, and the
                    // worker tries again on its next loop.
                    if ( lowCounter.get() < LOW_BURST_LIMIT )
                    {
                        lowLock.lock();
                        try
                        {
                            for ( Map.Entry<Integer, Request> entry : lowQueue.entrySet() )
                            {
                                requestId = entry.getKey();
                                break;
                            }

                            if ( requestId != -1 )
                            {
                                request = lowQueue.remove( requestId );
                            }
                        }
                        finally
                        {
                            lowLock.unlock();
                        }
                    }
                    else
                    {
                        lowCounter.set( 0 );
                    }

                    if ( request != null )
                    {
                        lowCounter.incrementAndGet();
                    }
                }
            }

            if( request == null )
            {
                activeCount.decrementAndGet();
            }
            else
            {
                activeLock.lock();
                // Keyed by request id, so cancel can find and flag the request while it is in
                // flight.
                activeRequests.put( request.id, request );
                activeLock.unlock();
            }
        }

        return request;
    }

    /**
     * The slot is always released. isKeepActiveCount only decides whether the entry stays in
     * activeRequests, and the redirect path keeps it.
     */
    private void finishRequest( Request request, boolean isKeepActiveCount )
    {
        activeCount.decrementAndGet();

        if( !isKeepActiveCount )
        {
            activeLock.lock();
            activeRequests.remove( request.id );
            activeLock.unlock();
        }

    }

    /**
     * Puts a redirected request back under its original id, so in the id-ordered queue it sorts
     * ahead of any request added after it.
     */
    private void requeue( Request request )
    {
        switch( request.priority)
        {
            case HIGH:
            {
                highLock.lock();
                highQueue.put( request.id, request );
                highLock.unlock();
                break;
            }
            case NORMAL:
            {
                normalLock.lock();
                normalQueue.put( request.id, request );
                normalLock.unlock();
                break;
            }
            case LOW:
            {
                lowLock.lock();
                lowQueue.put( request.id, request );
                lowLock.unlock();
                break;
            }
        }
    }

    /** markStart
    *   @param  requestId   请求id
    */
    private void markStart( int requestId )
    {
        // The worker calls this with the channel key, so the clock starts when the channel opens
        // and covers connect, send and receive together.
        startTimesLock.lock();
        try
        {
            startTimes.put( requestId, System.currentTimeMillis() );
        }
        finally
        {
            startTimesLock.unlock();
        }
    }

    /** clearStart
    *   @param  requestId   请求id
    */
    private void clearStart( int requestId )
    {
        // Called when a channel ends; without it the checker would keep finding the old entry
        // overdue and keep raising timedOut.
        startTimesLock.lock();
        try
        {
            startTimes.remove( requestId );
        }
        finally
        {
            startTimesLock.unlock();
        }
    }

    /** setTimedOut
    *   @param  t 是否超时
    */
    private void setTimedOut( boolean t )
    {
        // Works on the static flag, so clearing it affects every dispatcher instance.
        timedOut.set( t );
    }

    /** isTimedOut
    *   @return 是否超时
    */
    private boolean isTimedOut()
    {
        return timedOut.get();
    }

    /** 工作线程 */
    private static class Worker implements Runnable
    {
        /**
         * Opened and closed inside run; each worker's channels are registered only on its own
         * selector.
         */
        private Selector            selector;
        /**
         * Volatile because stop sets it from another thread while run reads it on each loop.
         */
        private volatile boolean    stopped = false;
        private HttpDispatcher      client;

        public Worker( HttpDispatcher client )
        {
            this.client = client;
        }

        public void stop()
        {
            this.stopped = true;
        }

        /**
         * Connects non-blocking and registers for OP_CONNECT. Any failure, such as an unresolvable
         * host or an out-of-range port, closes the channel and returns null. Building the
         * InetSocketAddress resolves the host name on this thread.
         */
        public SocketChannel openChannel( Selector newSelector, String host, int port )
        {
            SocketChannel channel = null;

            try
            {
                channel = SocketChannel.open();
                channel.configureBlocking( false );
                channel.connect( new InetSocketAddress( host, port ) );
                channel.register( newSelector, SelectionKey.OP_CONNECT );
            }
            catch (Exception e)
            {
                if ( channel != null )
                {
                    try
                    {
                        channel.close();
                    }
                    catch ( IOException e1 )
                    {
                        e1.printStackTrace();
                    }
                }
                channel = null;
            }

            return channel;
        }

        @Override
        public void run()
        {
            // Per-worker maps, all keyed by channel.hashCode(), holding the request, its received
            // bytes and the channel itself.
            TreeMap<Integer, Request>               requests          = new TreeMap<Integer, Request>();
            TreeMap<Integer, ByteArrayOutputStream> responseBuffers   = new TreeMap<Integer, ByteArrayOutputStream>();
            TreeMap<Integer, SocketChannel>         channels          = new TreeMap<Integer, SocketChannel>();

            long startTime = System.currentTimeMillis();
            try
            {
                try
                {
                    selector = Selector.open();
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                    // This return still runs the outer finally, which then finds empty maps and a
                    // null selector.
                    return;
                }

                // Each pass starts at most one new request, runs the timeout scan if the flag is
                // set, then waits up to 10 ms for socket events.
                while( !stopped )
                {
                    ////////////////////////////////////////////////////////////////////////
                    /// 1.有新的request则发送
                    ////////////////////////////////////////////////////////////////////////
                    Request newRequest = client.pollRequest();

                    if( newRequest != null )
                    {
                        // onStart comes before the checks below, so forbidden and
                        // already-cancelled requests also receive it.
                        newRequest.callback.onStart();

                        if( HttpDispatcher.forbidAccessNetwork && networkState == NetworkState.OTHER_CONNECTED )
                        {
                            newRequest.callback.onFailure( -2,null,null,ErrorCode.FORBIDDEN_ACCESS_NETWORK );
                            newRequest.callback.onFinish( false );

                            client.finishRequest( newRequest, false );
                        }
                        else if( newRequest.isCancelled() )
                        {
                            // Cancelled between polling and connecting, so the request is finished
                            // here without opening a channel.
                            newRequest.callback.onFinish( true );

                            client.finishRequest( newRequest, false );
                        }
                        else
                        {
                            /// 根据URL的连接地址建立channel，并注册到selector的EventLoop上
                            SocketChannel channel = openChannel( selector, newRequest.url.host, newRequest.url.port );
                            if( channel == null )
                            {
                                newRequest.callback.onFailure( -1, null, null, ErrorCode.FAIL_CHANNEL_OPEN_ERROR );
                                newRequest.callback.onFinish( false );

                                client.finishRequest( newRequest, false );
                                continue;
                            }

                            // The same hash goes into the shared startTimes, which is how the
                            // timeout scan matches entries back to this worker's maps.
                            int channelKey = channel.hashCode();
                            requests.put( channelKey, newRequest );
                            channels.put( channelKey, channel );
                            client.markStart( channelKey );
                        }
                    }

                    ////////////////////////////////////////////////////////////////////////
                    /// 2.将超时的request标记失败
                    ////////////////////////////////////////////////////////////////////////
                    if( client.isTimedOut() )
                    {
                        // Overdue keys are collected and cleared after the loop, since removing
                        // from startTimes while iterating it would throw
                        // ConcurrentModificationException.
                        ArrayList<Integer> endedRequests = new ArrayList<Integer>();

                        // The lock is held across the whole scan, callbacks included, so slow
                        // callbacks delay the checker and other workers' markStart and clearStart.
                        client.startTimesLock.lock();
                        try
                        {
                            for( Map.Entry<Integer, Long> entry : client.startTimes.entrySet() )
                            {
                                if( System.currentTimeMillis() - entry.getValue() > client.config.timeoutMillis )
                                {
                                    Request request = requests.get( entry.getKey() );
                                    SocketChannel channel = channels.get( entry.getKey() );

                                    /// 只处理本工作线程的请求
                                    if( request == null || channel == null )
                                        continue;

                                    // Closing the channel also cancels its selection key, so no
                                    // further events arrive for it.
                                    try
                                    {
                                        channel.close();
                                    }
                                    catch ( Exception e )
                                    {
                                        e.printStackTrace();
                                    }

                                    request.callback.onFailure( 0, null, null, ErrorCode.FAIL_HTTP_READ_TIME_OUT );
                                    request.callback.onFinish( false );

                                    responseBuffers.remove( entry.getKey() );
                                    requests.remove( entry.getKey() );
                                    channels.remove( entry.getKey() );

                                    client.finishRequest( request, false );

                                    endedRequests.add( entry.getKey() );
                                }
                            }

                            // Cleared even though overdue entries of other workers were skipped.
                            // The checker raises the flag again within about 100 ms, and those
                            // workers handle their entries then.
                            client.setTimedOut( false );
                        }
                        catch( Exception e )
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            for( int endedRequestId : endedRequests )
                            {
                                // clearStart locks startTimesLock again while this thread already
                                // holds it, which ReentrantLock allows.
                                client.clearStart( endedRequestId );
                            }
                            client.startTimesLock.unlock();
                        }
                    }

                    ////////////////////////////////////////////////////////////////////////
                    /// 3.轮询处理EventLoop事件
                    ////////////////////////////////////////////////////////////////////////
                    try
                    {
                        // The 10 ms cap keeps the loop polling the queues and the timeout flag
                        // when no socket is ready.
                        selector.select(10);
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                        break;
                    }
                    Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
                    if( iterator == null )
                    {
                        continue;
                    }

                    /// 将socket进行非阻塞设计
                    /// 1. 从连接请求 -> 写数据
                    /// 2. 写数据 -> 读数据
                    /// 3. 重定向
                    while( iterator.hasNext() )
                    {
                        SelectionKey selectKey = iterator.next();
                        // The selector never removes keys from its selected set itself; without
                        // this, the same key would be handled again after the next select.
                        iterator.remove();

                        SocketChannel channel     = null;
                        int           channelKey  = -1;
                        Request       request     = null;
                        boolean       isFinish    = false;
                        boolean       isKeepActiveCount = false;

                        try
                        {
                            if( selectKey.isConnectable() )
                            {
                                channel    = (SocketChannel)selectKey.channel();
                                channelKey = channel.hashCode();
                                request    = requests.get( channelKey );

                                /// 被取消，则跳过解析
                                if( request.isCancelled() )
                                {
                                    isFinish = true;
                                    request.callback.onFinish( true );
                                    // continue still runs the finally below, which closes the
                                    // channel and releases the request.
                                    continue;
                                }

                                /// 确定是否等待连接用的channel，或者已经连接成功了的
                                boolean isPending = channel.isConnectionPending();

                                /// 等待连接的情况
                                if( isPending )
                                {
                                    boolean success     = false;
                                    boolean timeout     = false;
                                    long    connectStartTime = System.currentTimeMillis();

                                    try
                                    {
                                        // Spins on finishConnect with 10 ms sleeps for up to
                                        // timeoutMillis, and the worker handles nothing else
                                        // meanwhile. A refused connection throws from
                                        // finishConnect and counts as a failure.
                                        while( true )
                                        {
                                            if ( (success = channel.finishConnect()) )
                                            {
                                                break;
                                            }
                                            else if ( System.currentTimeMillis() - connectStartTime > client.config.timeoutMillis )
                                            {
                                                timeout = true;
                                                break;
                                            }

                                            Thread.sleep( 10 );
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        success = false;
                                    }

                                    if ( !success || timeout )
                                    {
                                        isFinish = true;
                                        request.callback.onFailure( -1, null,null,ErrorCode.FAIL_CHANNEL_CONN_ERROR );
                                        request.callback.onFinish( false );
                                        continue;
                                    }
                                }

                                /// 创建用于接收服务器数据的buffer
                                responseBuffers.put( channel.hashCode(), new ByteArrayOutputStream() );

                                /// 设置socket为非阻塞
                                channel.configureBlocking( false );

                                /// 写Http请求-------------------------------------------
                                Url url = request.url;

                                // GET and POST share the same fixed headers. No Connection header
                                // is sent, so under HTTP/1.1's persistent default a response
                                // without length or chunking ends only when the server closes.
                                StringBuffer header = new StringBuffer(  );

                                Log.e("PetLove", url.path);
                                switch( request.method )
                                {
                                    case GET:
                                    {
                                        header.append( "GET " + url.path + " HTTP/1.1\r\n" );
                                        // The port is always included, e.g. 'Host: a.b:80'.
                                        header.append( "Host: " + url.host + ":" + url.port + "\r\n" );
                                        header.append( "User-agent: Mozilla/5.0\r\n" );
                                        header.append( "Accept-language: zh-cn\r\n" );
                                        break;
                                    }
                                    case POST:
                                    {
                                        header.append( "POST " + url.path + " HTTP/1.1\r\n" );
                                        header.append( "Host: " + url.host + ":" + url.port + "\r\n" );
                                        header.append( "User-agent: Mozilla/5.0\r\n" );
                                        header.append( "Accept-language: zh-cn\r\n" );
                                        if( request.body != null && request.body.length != 0 )
                                            header.append( "Content-Length:" + request.body.length + "\r\n" );
                                        else
                                            header.append( "Content-Length:" + 0 + "\r\n" );
                                        break;
                                    }
                                }

                                // Url headers follow the built-in ones, so a key such as Host set
                                // there is sent a second time.
                                for( Map.Entry<String, String> entry : url.headers.entrySet() )
                                {
                                    header.append( entry.getKey() );
                                    header.append( ": " );
                                    header.append( entry.getValue() );
                                    header.append( "\r\n" );
                                }

                                header.append( "\r\n" );

                                byte[] headerBytes = header.toString().getBytes( "utf-8" );

                                int requestBufferSize = headerBytes.length;
                                // Only a POST adds its body length; addGet never sets a body.
                                if( request.body != null && request.body.length != 0 )
                                {
                                    switch( request.method )
                                    {
                                        case POST:
                                        {
                                            requestBufferSize += request.body.length;
                                            break;
                                        }
                                    }
                                }

                                byte[] requestBytes = new byte[requestBufferSize];
                                System.arraycopy( headerBytes, 0, requestBytes, 0, headerBytes.length );
                                if( request.body != null && request.body.length != 0 )
                                {
                                    System.arraycopy( request.body, 0, requestBytes, headerBytes.length, request.body.length );
                                }


                                ByteBuffer requestBuffer = ByteBuffer.wrap( requestBytes );
                                // One write may send only part of the bytes, so the buffer is
                                // attached to the key and the writable branch sends the rest.
                                // Registering again on the same selector replaces the existing
                                // key's interest set and attachment.
                                channel.write( requestBuffer );
                                /// 未写完的部分在可写时继续发送
                                channel.register( selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, requestBuffer );
                            }
                            else if( selectKey.isReadable() )
                            {
                                channel    = (SocketChannel)selectKey.channel();
                                channelKey = channel.hashCode();
                                request    = requests.get( channelKey );

                                /// 被取消，则跳过解析
                                if( request.isCancelled() )
                                {
                                    isFinish = true;
                                    request.callback.onFinish( true );
                                    continue;
                                }

                                /// 获取读缓存
                                ByteArrayOutputStream temp = responseBuffers.get( channelKey );

                                /// 读数据
                                ByteBuffer buffer = ByteBuffer.allocate( 10240 );
                                buffer.clear();
                                // Reads at most 10240 bytes per event. It returns -1 once the
                                // server has closed; the position then stays 0 and nothing is
                                // appended.
                                int readLen = channel.read( buffer );

                                byte[] bytes = buffer.array();
                                int readCount = buffer.position();
                                byte[] readBuffer = new byte[readCount];
                                System.arraycopy( bytes, 0, readBuffer, 0, readBuffer.length );
                                temp.write( readBuffer );

                                System.currentTimeMillis();

                                // Reparses the whole buffer from its first byte, since
                                // parseResponse keeps no state between calls.
                                HttpResponse response = parseResponse( temp.toByteArray() );

                                /// 连接已关闭而响应不完整，按网络错误结束
                                if( response == null && readLen == -1 )
                                {
                                    request.callback.onFailure( 0, null, null, ErrorCode.FAIL_NETWORK_ERROR );
                                    request.callback.onFinish( false );
                                    isFinish = true;
                                    continue;
                                }

                                /// 响应尚不完整，则尝试继续读
                                if( response == null || ( response.untilClose && readLen != -1 ) )
                                {
                                    continue;
                                }

                                /// 根据状态码处理
                                if( response.statusCode == HTTP_SERVER_ERROR )
                                {
                                    request.callback.onFailure( response.statusCode, response.headers, response.body, ErrorCode.FAIL_LOGIC_ERROR );
                                    request.callback.onFinish( false );
                                    isFinish = true;
                                }
                                else if( response.statusCode > HTTP_REDIRECT_MAX || response.statusCode < HTTP_REDIRECT_MIN )
                                {
                                    if( response.statusCode > HTTP_OK_HIGH || response.statusCode < HTTP_OK_LOW )
                                    {
                                        request.callback.onFailure( response.statusCode, response.headers, response.body, ErrorCode.FAIL_HTTP_CODE_ERROR );
                                        request.callback.onFinish( false );
                                        isFinish = true;
                                    }
                                    else
                                    {
                                        request.callback.onSuccess( response.statusCode, response.headers, response.body );
                                        request.callback.onFinish( false );
                                        isFinish = true;
                                    }
                                }
                                else
                                {
                                    // Any 3xx, 304 included, comes here, and the Location header
                                    // decides the outcome.
                                    String location = null;

                                    /// 获取重定向url
                                    for( Map.Entry<String, String> entry : response.headers.entrySet() )
                                    {
                                        // Matched ignoring case and surrounding spaces, because
                                        // header keys and values are stored exactly as sent.
                                        if( entry.getKey().trim().compareToIgnoreCase( "location" ) == 0 )
                                        {
                                            location = entry.getValue().trim();
                                            break;
                                        }
                                    }

                                    /// 服务器为redirect，必须对location进行解析
                                    Url redirectUrl = new Url();
                                    // parseUrl needs an absolute URL with '//', so a relative
                                    // Location such as '/next' fails here with
                                    // FAIL_HOST_IS_INVALID.
                                    if( location == null || location.isEmpty()
                                            || !redirectUrl.parseUrl( location ) )
                                    {
                                        request.callback.onFailure( response.statusCode, response.headers, response.body, ErrorCode.FAIL_HOST_IS_INVALID );
                                        request.callback.onFinish( false );

                                        isFinish = true;
                                    }
                                    else
                                    {
                                        // No onFinish yet. The finally closes this channel and
                                        // releases the slot, the request goes back to its queue
                                        // under the same id, and the worker that polls it next
                                        // calls onStart again.
                                        isKeepActiveCount = true;
                                        isFinish = true;

                                        // The new Url has no extra headers, so headers set on the
                                        // original are not sent again. Method and body are kept,
                                        // so a POST is resent as a POST; no count of hops is kept.
                                        request.url = redirectUrl;
                                        client.requeue( request );
                                    }
                                }
                            }
                            else if( selectKey.isWritable() )
                            {
                                /// 被取消，则跳过解析
                                channel    = (SocketChannel)selectKey.channel();
                                channelKey = channel.hashCode();
                                request    = requests.get( channelKey );

                                if( request.isCancelled() )
                                {
                                    isFinish = true;
                                    request.callback.onFinish( true );

                                    continue;
                                }

                                ByteBuffer requestBuffer = (ByteBuffer)selectKey.attachment();
                                // After everything is sent, the buffer has nothing remaining but
                                // OP_WRITE stays registered. The key keeps coming back as
                                // writable, and this branch then does nothing.
                                if( requestBuffer != null && requestBuffer.hasRemaining() )
                                    channel.write( requestBuffer );
                            }
                        }
                        catch ( Exception e )
                        {
                            /// 处理过程中出现异常，按网络错误结束请求
                            e.printStackTrace();
                            // Exceptions thrown by the callbacks above also land here, so a
                            // callback that throws from onSuccess then receives onFailure and
                            // onFinish as well.
                            ResponseCallback callback = requests.get( channelKey ).callback;
                            callback.onFailure( 0, null, null, ErrorCode.FAIL_NETWORK_ERROR );
                            callback.onFinish( false );

                            isFinish = true;
                        }
                        finally
                        {
                            if( isFinish )
                            {
                                /// 关闭所有
                                channel     = (SocketChannel)selectKey.channel();
                                channelKey  = channel.hashCode();
                                try
                                {
                                    channel.close();
                                }
                                catch ( Exception e1 )
                                {
                                    e1.printStackTrace();
                                }
                                // Closing a ByteArrayOutputStream has no effect; the removal below
                                // is what drops the data.
                                ByteArrayOutputStream in = responseBuffers.get( channel.hashCode() );
                                if( in != null )
                                {
                                    try
                                    {
                                        in.close();
                                    }
                                    catch ( IOException e )
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                /// 从容器内删除
                                Request request_temp = requests.get( channelKey );
                                responseBuffers.remove( channelKey );
                                requests.remove( channelKey );
                                channels.remove( channelKey );

                                // request_temp is read before the removal. isKeepActiveCount is
                                // true only on the redirect path.
                                client.finishRequest( request_temp, isKeepActiveCount );
                                client.clearStart( channelKey );
                            }
                        }
                    }
                }
            }
            finally
            {
                /// 1. 结束过程中关闭所有的输入流
                for( Map.Entry<Integer, ByteArrayOutputStream> entry : responseBuffers.entrySet() )
                {
                    try
                    {
                        entry.getValue().close();
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                    }
                }

                /// 2. 正处于等待响应过程中的请求先判是否被canceled，如果告诉用户请求失败
                for( Map.Entry<Integer, Request> entry : requests.entrySet() )
                {
                    // Reached when stopped, when select throws, or when the selector could not be
                    // opened. Requests still held here end with onFinish(true) if cancelled,
                    // otherwise with code 0 and FAIL_NETWORK_ERROR.
                    Request curRequest = entry.getValue();
                    if( curRequest.isCancelled() )
                    {
                        curRequest.callback.onFinish( true );
                    }
                    else
                    {
                        curRequest.callback.onFailure( 0, null, null, ErrorCode.FAIL_NETWORK_ERROR );
                        curRequest.callback.onFinish( false );
                        client.finishRequest( curRequest, false );
                    }
                }

                /// 3. 关闭所有仍打开的channel
                for( Map.Entry<Integer, SocketChannel> entry : channels.entrySet() )
                {
                    SocketChannel curChannel = entry.getValue();
                    if( curChannel != null && curChannel.isOpen() )
                    {
                        try
                        {
                            curChannel.close();
                        }
                        catch ( IOException e )
                        {
                            e.printStackTrace();
                        }
                    }
                }
                requests.clear();
                responseBuffers.clear();
                channels.clear();

                if( selector != null )
                {
                    try
                    {
                        // Closing the selector deregisters any keys still on it.
                        selector.close();
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                    }
                }

                // Prints how many milliseconds this worker ran.
                System.out.println( "cost time is " + ( System.currentTimeMillis() - startTime ) );
            }
        }
    }

    /**
     * Null or empty input is returned unchanged; otherwise the whole gzip stream is inflated 256
     * bytes at a time. Truncated or non-gzip data throws an IOException, which parseResponse turns
     * into null.
     */
    public static byte[] gunzip( byte[] buf ) throws IOException {
        if (buf == null || buf.length == 0) {
            return buf;
        }
        ByteArrayOutputStream out = null;
        ByteArrayInputStream in = null;
        GZIPInputStream gzip = null;
        try {
            out = new ByteArrayOutputStream();
            in = new ByteArrayInputStream(buf);
            gzip = new GZIPInputStream(in);
            byte[] temp = new byte[256];
            int i;
            while ((i = gzip.read(temp)) >= 0) {
                out.write(temp, 0, i);
            }
            buf = out.toByteArray();
        } finally {
            if (gzip != null) {
                gzip.close();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
        return buf;
    }

    /** http请求参数 */
    private static class Request
    {
        /**
         * Stays the same across redirects, so cancel and the queues keep finding the request by
         * it.
         */
        public int              id;         /// id
        public HttpMethod       method;     /// 方法
        public Url              url;        /// 请求地址
        public ResponseCallback callback;   /// 应答时的回调函数
        public Priority         priority;   /// 优先级
        /**
         * Set only by addPost; it is sent right after the headers, and its length goes in
         * Content-Length.
         */
        public byte[]           body;
        /**
         * Volatile because cancel sets it on the caller's thread while a worker reads it.
         */
        public volatile boolean cancelled = false;

        public Request( int id )
        {
            this.id = id;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }
    }

    /** 检测当前请求是否超时 */
    private class TimeoutChecker extends Thread
    {
        /**
         * Every 100 ms, raises timedOut if any startTimes entry is older than timeoutMillis; it
         * never clears the flag or touches requests. An interrupt during the sleep ends the loop,
         * and one that arrives during the scan makes the next sleep throw at once.
         */
        @Override
        public void run()
        {
            while( true )
            {
                startTimesLock.lock();
                try
                {
                    /// 如果超时
                    for( Map.Entry<Integer, Long> entry : startTimes.entrySet() )
                    {
                        if( System.currentTimeMillis() - entry.getValue() > config.timeoutMillis )
                        {
                            setTimedOut( true );
                        }
                    }
                }
                finally {
                    startTimesLock.unlock();
                }

                try
                {
                    Thread.sleep( 100 );
                }
                catch ( InterruptedException e )
                {
                    break;
                }
            }
        }
    }


    /**
     * Result of parseResponse. In a returned response, body is never null and headers hold the
     * raw, untrimmed values.
     */
    private static class HttpResponse
    {
        public int                    statusCode;
        public Map<String, String>    headers;
        public byte[]                 body;
        public boolean                untilClose;   /// 以连接关闭作为响应结束
    }

    /**
     * Plain mutable name-value pair; getValue2 returns the value from the constructor or the last
     * setValue.
     */
    private static class SimpleNamedValue implements NamedValue
    {
        private String name;
        private String value;

        public SimpleNamedValue( String name, String value )
        {
            this.setName( name );
            this.setValue( value );
        }

        public void setName( String name )
        {
            this.name = name;
        }

        public void setValue( String value )
        {
            this.value = value;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public String getValue2()
        {
            return value;
        }
    }

    public interface NamedValue
    {
        public String getName();
        public String getValue2();
    }

    /**
     * Only GET and POST have request-building code in the worker, and addGet and addPost set one
     * of those two.
     */
    private enum HttpMethod
    {
        INVALID,
        GET,
        POST
    }

    /**
     * Runs the demo with a logger that prints to standard output.
     */
    public static void main( String[] argv )
    {
        Logger logger = new Logger()
        {
            @Override
            public void log(String info)
            {
                System.out.println( info );
            }
        };
        runDemo( logger );
    }

    public static void runDemo( Logger logger )
    {
        HttpDispatcher client = new HttpDispatcher();
        RequestConfig config = new RequestConfig();
        config.workerCount   = 1;
        config.maxActive     = 100;
        config.timeoutMillis = 15 * 1000;

        client.start( config );

        int requestCount = 1;
        Url url = new Url();
        // Host and port come from the petlove.host and petlove.demoPort system properties, with
        // built-in defaults otherwise.
        url.host = System.getProperty( "petlove.host", "203.0.113.10" );
        url.port = Integer.parseInt( System.getProperty( "petlove.demoPort", "80" ) );
        url.path = "/reader/public/res/config.json";
        long startTime = System.currentTimeMillis();
        // The count of 1 matches a requestCount of 1. Because onFinish counts it down, with more
        // requests await would return after the first one finishes.
        final CountDownLatch cdl = new CountDownLatch( 1 );

        /// 构建 url
        Url urls[] = new Url[requestCount];
        ResponseCallback callbacks[] = new ResponseCallback[requestCount];
        for( int i = 0; i < requestCount; i++ )
        {
            urls[i] = new Url();
            urls[i].port = url.port;
            urls[i].host = url.host;
            urls[i].path = url.path;

            class DemoCallback implements ResponseCallback
            {
                int index = 0;
                CountDownLatch cdl = null;

                public DemoCallback( int index, CountDownLatch cdl )
                {
                    this.index = index;
                    this.cdl = cdl;
                }

                @Override
                public void onStart()
                {

                }

                @Override
                public void onSuccess( int code, Map<String, String> headers, byte[] body )
                {
                    try
                    {
                        // Prints the body as UTF-8 text; on success the body may be empty but is
                        // never null.
                        System.out.println( new String( body, "utf-8" ) );
                        successCount.incrementAndGet();
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure( int code, Map<String, String> headers, byte[] body, ErrorCode error)
                {
                    errorCount.incrementAndGet();
                    logger.log( "onFailure " + error);
                }

                @Override
                public void onFinish( boolean isCancel )
                {
                    // Counted down on both completion and cancel, so the waiting thread wakes
                    // either way.
                    cdl.countDown();
                    if( isCancel )
                    {
                        logger.log( "onCancel" + ( successCount.get() + errorCount.get() ) );
                        cancelCount.incrementAndGet();
                    }
                }
            }
            callbacks[i] = new DemoCallback( i, cdl );
        }


        long t1 = System.currentTimeMillis();
        // Adds only the gap between two consecutive clock reads.
        lockSignTime += System.currentTimeMillis() - t1;

        for (int i = 0; i < requestCount; i++)
        {
            client.addGet(urls[i], callbacks[i], Priority.NORMAL);
        }

        try {
            // Waits without a time limit. A stuck request still ends through the dispatcher's
            // timeout, which calls onFinish.
            cdl.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        logger.log( "cost time is " + ( System.currentTimeMillis() - startTime )
                + "  succed:" + successCount.get()
                + "  error count" + errorCount.get()
                + "cancel count is" + cancelCount.get() );

        // startTimes size counts channels still being timed; 0 means every request was cleaned up.
        logger.log( "cost time is lock sign is " + lockSignTime + "  lmulit cost is " + multiCostTime + "  timeoutmap size " + client.startTimes.size());
        // Stopping flags the worker, whose finally reports any request still in flight.
        client.stop();
    }
}
