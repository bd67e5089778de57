/*
 * Keeps a static, shared pool of host:port strings with weights and picks one at random in
 * proportion to weight. CachedHttpDispatcher reports each network result through reportResult,
 * which raises a host's weight slightly on success and lowers it more on failure, within fixed
 * bounds. All pool access goes through one HostPoolState whose read-write lock lets selections run
 * together while additions and weight changes run alone. UTF-8 url encode and decode helpers sit
 * alongside.
 */
package com.lorsalix.petlove.cache;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 线程安全的Host池，池中的元素带权重，描述元素被选中的概率，将已选中请求的结果反馈给
 * 池以调整权重，保证服务质量
 */
public class HostPool
{
    public static class HostEntry
    {
        public String   host;   // Host的地址
        public int      weight; // Host的权重
    }

    /**
     * Entries are ordered and made unique by host string alone, so adding a host already present
     * keeps the old entry and its weight. The pool starts with the default host at full weight.
     */
    public static class HostPoolState
    {
        public ReadWriteLock    lock    = new ReentrantReadWriteLock();
        public TreeSet<HostEntry> hosts = new TreeSet<HostEntry>( new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                return compareHosts( (HostEntry) o1, (HostEntry) o2 );
            }

            public int compareHosts( HostEntry h1, HostEntry h2 )
            {
                return h1.host.compareTo( h2.host );
            }
        } );

        public HostPoolState()
        {
            HostEntry entry = new HostEntry();
            entry.host      = DEFAULT_HOST_PORT;
            entry.weight    = MAX_WEIGHT;
            hosts.add( entry );
        }
    }

    // 默认Host地址
    public static final  String     DEFAULT_HOST        = System.getProperty( "petlove.host", "203.0.113.10" );
    /**
     * Host and port can be set with the petlove.host and petlove.port system properties, read once
     * at class load; a non-numeric port makes class initialization fail.
     */
    public static final  int        DEFAULT_PORT        = Integer.parseInt( System.getProperty( "petlove.port", "8080" ) );
    public static final  String     DEFAULT_HOST_PORT   = DEFAULT_HOST + ":" + DEFAULT_PORT;
    public static final  String     STORAGE_TYPE        = "OSS";

    // 所有Host的最大权重
    public final static  int        MAX_WEIGHT          = 10000;
    // 降权时，最小权重为1%
    public final static  int        MIN_WEIGHT          = 100;
    // 升权步长为0.1%
    public final static  int        WEIGHT_STEP_UP      = 10;
    // 降权步长为1%
    public final static  int        WEIGHT_STEP_DOWN    = 100;
    // 最大池容
    public final static  int        MAX_POOL_SIZE       = 200;
    public static int               MAX_RETRIES         = 6;
    // 备用Host
    public static String            fallbackHost        = "127.0.0.1:8080";

    // 状态，访问pool前需要先加锁
    static private HostPoolState    pool                = new HostPoolState();
    /**
     * Seeded with the load time; java.util.Random is thread-safe, so selections running together
     * under the read lock can share it.
     */
    static private Random           random              = new Random( System.currentTimeMillis() );

    public static final int         FLAG_CACHE_READ     = 0x01;
    public static final int         FLAG_CACHE_WRITE    = 0x02;
    public static final int         FLAG_SKIP           = 0x04;
    public static final int         FLAG_FORCE          = 0x08;

    /**
     * UTF-8 url解码
     */
    static public String urlDecode( String str )
    {
        // A decoding failure, such as a malformed escape, returns the input unchanged.
        try
        {
            str = URLDecoder.decode( str, "UTF-8" );
        }
        catch( Exception e )
        {
        }
        return str;
    }

    /**
     * UTF-8 url编码，空格编码为%20，*编码为%2A，%7E还原为~
     */
    static public String urlEncode( String str )
    {
        // Example: "a b*~" encodes to "a+b*%7E" and is rewritten to "a%20b%2A~". Any exception
        // returns the input unchanged.
        try
        {
            String encoded = URLEncoder.encode( str, "UTF-8" );
            StringBuilder sb = new StringBuilder();
            int afterPercent, afterSeven;
            afterPercent = 0;
            afterSeven = 0;
            for( char c : encoded.toCharArray() )
            {
                // URLEncoder emits '+' only for spaces, since a literal '+' becomes %2B.
                if ( c == '+' )
                {
                    sb.append( "%20" );
                }
                else if ( c == '*' )
                {
                    sb.append( "%2A" );
                }
                else
                {
                    sb.append( c );
                    // afterPercent and afterSeven track a '%' and a following '7'. A literal "%7E"
                    // in the input was encoded as "%257E", so only an escape produced for '~'
                    // matches.
                    if( 0 == afterPercent )
                    {
                        if ( '%' != c )
                        {
                            continue;
                        }
                        afterPercent = 1;
                    }
                    else if ( 0 == afterSeven )
                    {
                        if( '7' == c )
                        {
                            afterSeven = 1;
                        }
                        else
                        {
                            afterPercent = 0;
                        }
                    }
                    else
                    {
                        if( 'E' == c )
                        {
                            // Removes the three characters "%7E" already appended.
                            sb.delete( sb.length() - 3, sb.length() );
                            sb.append( '~' );
                        }
                        afterPercent = 0;
                        afterSeven = 0;
                    }
                }
            }
            str = sb.toString();
        }
        catch( Exception exception )
        {
        }
        return str;
    }

    /**
     * 从Host池里依照权重选择一个host
     * @return 选中的host
     */
    static public String selectHost()
    {
        // Draws rndVal below size times MAX_WEIGHT and walks entries in host order, returning the
        // first whose running weight sum reaches it. At full weight the first pass always
        // succeeds; once weights drop, the sum can fall short and the second pass wraps rndVal by
        // the real total. Example: with weights 10000 and 100, rndVal 15000 misses the total
        // 10100, wraps to 4900 and picks the first host.
        try
        {
            pool.lock.readLock().lock();
            if ( pool.hosts.isEmpty() )
            {
                return DEFAULT_HOST_PORT;
            }
            int weightSum   = pool.hosts.size() * MAX_WEIGHT;
            int rndVal      = random.nextInt( weightSum );
            int roller      = 0;
            for ( HostEntry entry : pool.hosts )
            {
                roller += entry.weight;
                if ( rndVal <= roller )
                {
                    return entry.host;
                }
            }
            int pos = ( rndVal % roller );
            roller  = 0;
            for ( HostEntry entry : pool.hosts )
            {
                roller += entry.weight;
                if ( pos <= roller )
                {
                    return entry.host;
                }
            }
            // Just to quell the compiler
            return pool.hosts.first().host;
        }
        finally
        {
            pool.lock.readLock().unlock();
        }
    }

    /**
     * 添加一个host记录到池中
     * @param host  host
     * @param weight host权重
     */
    static public void addHost( String host, int weight )
    {
        try
        {
            // The weight is stored as given, without clamping to MIN_WEIGHT and MAX_WEIGHT, and a
            // host already in the pool is ignored by the TreeSet.
            pool.lock.writeLock().lock();
            HostEntry hostEntry = new HostEntry();
            hostEntry.host      = host;
            hostEntry.weight    = weight;
            pool.hosts.add( hostEntry );
        }
        finally
        {
            pool.lock.writeLock().unlock();
        }
    }

    /**
     * 待调整权重的请求结果
     * @param requests 结果列表
     * @param status true 请求成功 false 请求失败
     */
    static public void reportResult( CachedHttpDispatcher.CacheRequest[] requests, boolean status )
    {
        // Takes the write lock once per request and scans for the entry with the same host;
        // requests without a host and hosts not in the pool are skipped. Success adds
        // WEIGHT_STEP_UP up to MAX_WEIGHT and failure subtracts WEIGHT_STEP_DOWN down to
        // MIN_WEIGHT, so one failure from 10000 leaves 9900 and takes ten successes to recover.
        for( CachedHttpDispatcher.CacheRequest it : requests )
        {
            if( null == it || null == it.host )
            {
                continue;
            }
            try
            {
                pool.lock.writeLock().lock();
                for( HostEntry entry : pool.hosts )
                {
                    if( entry.host.compareTo( it.host ) == 0 )
                    {
                        if( status )
                        {
                            entry.weight = Math.min( MAX_WEIGHT, entry.weight + WEIGHT_STEP_UP );
                        }
                        else
                        {
                            entry.weight = Math.max( MIN_WEIGHT, entry.weight - WEIGHT_STEP_DOWN );
                        }
                        break;
                    }
                }
            }
            finally
            {
                pool.lock.writeLock().unlock();
            }
        }
    }

    /**
     * 获取Host池
     */
    public static HostPoolState getPool()
    {
        // Returns the live shared state; code touching hosts must hold pool.lock as the methods
        // here do.
        return pool;
    }
}
