package com.lorsalix.petlove.post;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.util.TypeUtils;
import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HostPool;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.html.HtmlUtils;
import com.lorsalix.petlove.util.PrefsStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Client of the app's server, on top of CachedHttpDispatcher.
 *
 * Wire protocol (the server stand-in follows it):
 * - Every call goes to {@code <getHost()>/api/<methodName>}, methodName being the Java method's name.
 * - Reads are GET with the arguments in the query string (UTF-8 URL-encoded, named as the Java
 *   parameters; null arguments are left out; arrays and lists are JSON text such as [1,2] or [[1],[1]]).
 *   Reads marked "disk cache" go out SERVER_LOCAL: the server first, and when it does not answer the
 *   last good answer stored on disk.
 * - Writes are POST with a JSON object body (UTF-8) of the arguments, named the same. Pictures go as
 *   "pictures": [{"name": "<file name>", "data": "<base64>"}]. Passwords go as Base64 of the
 *   RSA/ECB/PKCS1Padding ciphertext of the UTF-8 password, with the key from getServerPublicKey.
 * - The stored sign-in (prefs "token" and "userid", see AppUtils.getToken/getUserId) goes as the
 *   request headers "token" and "userid" when a token is stored.
 * - The answer is JSON {"code": int, "msg": String, "data": any}; code 0 is success.
 *
 * Every asynchronous call returns a task id for cancelTask/cancelTasks and reports through
 * Callback: onResponse once per request (response null when the transport failed), then onComplete
 * exactly once, on every path. Callbacks run on the dispatcher's worker thread.
 */
public class PostApi
{
    // ------------------------------------------------------------------------------------------
    // Callback and response
    // ------------------------------------------------------------------------------------------

    /**
     * onResponse returns true to keep the answer in the disk cache (only answers with a success
     * code are kept). onComplete runs once, last.
     */
    public static abstract class Callback
    {
        public abstract boolean onResponse( CachedHttpDispatcher.CacheRequest[] requests, int index,
                                            HttpDispatcher.ErrorCode code, Response response, boolean fromCache );

        public void onComplete( CachedHttpDispatcher.CacheRequest[] requests )
        {
        }
    }

    /**
     * The server's answer: code (0 success), msg and data, data already turned into the type the
     * caller reads.
     */
    public static class Response
    {
        public int      code    = -1;
        public String   message;
        public Object   data;


        /**
         * The server's message, or the network error text when it gave none.
         */
        public String getErrorMessage( Resources res )
        {
            if( !TextUtils.isEmpty( message ) )
                return message;
            return res.getString( R.string.network_error );
        }
    }

    // ------------------------------------------------------------------------------------------
    // Data types (public fields carry the JSON names)
    // ------------------------------------------------------------------------------------------

    /**
     * Common type of list entries: BoardItem (a post) or PostList2 (a pinned block).
     */
    public static class BaseItem
    {
    }

    /**
     * A post. format is the content type code (0x10001 news, 0x20001 wiki, 0x40001 adopt,
     * 0x80001 dynamic, 0x100001 found pet). buildTime is yyyyMMddHHmmss as a number.
     */
    public static class BoardItem extends BaseItem
    {
        public int                  id;
        public String               name;           // title
        public int                  format;
        public Board                board;
        public long                 buildTime;
        public Author2              user;           // author
        public ArrayList<PicInfo>   covers          = new ArrayList<PicInfo>();
        public ArrayList<PicInfo>   images          = new ArrayList<PicInfo>();
        public ArrayList<Image>     pics            = new ArrayList<Image>();
        public String               summary;
        public String               brief;
        public String               note;
        public String               content;        // html
        public int                  replyCount;
        public int                  supportCount;


        public String getContent()
        {
            return content;
        }

        public int getReplyCount()
        {
            return replyCount;
        }

        public void setReplyCount( int count )
        {
            replyCount = count;
        }

        public int getSupportCount()
        {
            return supportCount;
        }

        public void addSupportCount( int count )
        {
            supportCount += count;
        }

        public String toJson()
        {
            return JSON.toJSONString( this );
        }
    }

    /**
     * A post as read back from a draft's extraInfo (parsePost).
     */
    public static class PostInfo extends BoardItem
    {
    }

    /**
     * A board node. children is never null; parent is set by getAllBoardInfo and not sent.
     */
    public static class Board
    {
        public int                  id;
        public String               name;
        public String               uuid;
        public ArrayList<Board>     children        = new ArrayList<Board>();
        @JSONField( serialize = false )
        public Board                parent;


        /**
         * Names from the top board down to this one, joined by separator. Without withRoot the
         * top board (the one with no parent) is left out, unless it is this board.
         */
        public String getPathWithSeparator( boolean withRoot, String separator )
        {
            ArrayList<String> names = new ArrayList<String>();
            for( Board node = this; node != null; node = node.parent )
            {
                if( !withRoot && node.parent == null && node != this )
                    break;
                names.add( 0, node.name == null ? "" : node.name );
            }
            return TextUtils.join( separator, names );
        }
    }

    public static class Tag
    {
        public int      id;
        public String   name;

    }

    /**
     * A named group of tags (encyclopedia filter).
     */
    public static class Section
    {
        public String           name;
        public ArrayList<Tag>   items   = new ArrayList<Tag>();

    }

    /**
     * The encyclopedia filter configuration built at start-up (AppMain.setThemeConfig).
     */
    public static class PostList
    {
        public ArrayList<Section>   posts;
        public ArrayList<Tag>       tags;
        @JSONField( serialize = false )
        public Comparator<Tag>      comparator;

    }

    /**
     * A pinned block shown as one list entry. In a fetchPostList answer an entry with an "items"
     * array is read as a PostList2.
     */
    public static class PostList2 extends BaseItem
    {
        public ArrayList<BoardItem>         items   = new ArrayList<BoardItem>();
        public PetLoveUtils.ContentType     header;

    }

    /**
     * A reply (floor). time is yyyyMMddHHmmss as a number; parentId is -1 for a top-level reply.
     */
    public static class Author
    {
        public int                  id;
        public String               content;        // html
        public int                  type;
        public Author2              user;
        public long                 time;
        public ArrayList<Author>    children        = new ArrayList<Author>();
        public Author               parent;
        public int                  parentId        = -1;
        public int                  floor;
        public BoardItem            post;
        public int                  replyCount;
        public int                  supportCount;


        public int getReplyCount()
        {
            return replyCount;
        }

        public void addReplyCount( int count )
        {
            replyCount += count;
        }

        public int getSupportCount()
        {
            return supportCount;
        }

        public void addSupportCount( int count )
        {
            supportCount += count;
        }
    }

    /**
     * A user. birthday and babyBirthday are yyyyMMddHHmmss digits; sex is "male", "female" or
     * "secret". level is the number of users this user follows, points the number of followers.
     */
    public static class Author2
    {
        public int      userId;
        public String   name;
        public PicInfo  icon;
        public String   birthday;
        public String   sex;
        public String   babyName;
        public String   babyBirthday;
        public String   babySex;
        public int      level;
        public int      points;

    }

    /**
     * A picture. url is either a file name under RELEASE_PICTURE_DIR or "<name>_<flags>" as made by
     * AppUtils.prepareImageUpload (flags 1 thumbnail, 2 half HD, 4 HD), whose files are
     * "<name>_thum.png", "<name>_halfhd.png" and "<name>_hd.png". thumb, halfHd and hd, when set,
     * name the variants directly (a file name, or a local path before upload).
     */
    public static class PicInfo
    {
        private static final Pattern FLAGGED = Pattern.compile( "^(.+)_([1-7])$" );

        public String   url;
        public String   thumb;
        public String   halfHd;
        public String   hd;


        private String variant( int flag, String suffix )
        {
            if( url == null )
                return null;
            Matcher m = FLAGGED.matcher( url );
            if( !m.matches() )
                return url;
            int flags = Integer.parseInt( m.group( 2 ) );
            return ( flags & flag ) != 0 ? m.group( 1 ) + suffix : null;
        }

        @JSONField( serialize = false )
        public String getThumb()
        {
            if( thumb != null )
                return thumb;
            return variant( 1, "_thum.png" );
        }

        public void setThumb( String thumb )
        {
            this.thumb = thumb;
        }

        @JSONField( serialize = false )
        public String getHalfHd()
        {
            if( halfHd != null )
                return halfHd;
            String name = variant( 2, "_halfhd.png" );
            return name != null ? name : getThumb();
        }

        public void setHalfHd( String halfHd )
        {
            this.halfHd = halfHd;
        }

        @JSONField( serialize = false )
        public String getHd()
        {
            if( hd != null )
                return hd;
            String name = variant( 4, "_hd.png" );
            return name != null ? name : getHalfHd();
        }

        public void setHd( String hd )
        {
            this.hd = hd;
        }

        /**
         * The small picture (avatars, list covers).
         */
        @JSONField( serialize = false )
        public String getUrl()
        {
            return getThumb();
        }

        @JSONField( serialize = false )
        public String getThumbUrl()
        {
            return getThumb();
        }

        @JSONField( serialize = false )
        public String getImageUrl()
        {
            return getHalfHd();
        }

        @JSONField( serialize = false )
        public String getBigImageUrl()
        {
            return getHd();
        }
    }

    /**
     * A banner picture (BoardItem.pics).
     */
    public static class Image
    {
        public String   url;


        public String getUrl()
        {
            return url;
        }
    }

    /**
     * Sign-in answer: key is the token, avatar the user id as a decimal string.
     */
    public static class KeyValue
    {
        public String   key;
        public String   avatar;

    }

    public static class UpdateInfo
    {
        public int      versionCode;
        public String   versionName;
        public String   url;
        public String   description;

    }

    // ------------------------------------------------------------------------------------------
    // Status checks, host, keys
    // ------------------------------------------------------------------------------------------

    public static final int         SUCCESS_CODE        = 0;
    private static final long       LIST_CACHE_MILLIS   = 30L * 24 * 3600 * 1000;
    private static final long       SYNC_WAIT_SECONDS   = 60;
    private static final String     PREF_SEARCH_HISTORY = "searchhistory";
    private static final String     PREF_READ_POSTS     = "readposts";
    private static final int        MAX_SEARCH_HISTORY  = 10;
    private static final int        MAX_READ_POSTS      = 2000;

    /**
     * The server's RSA key, set by ServerListLoader through setServerPublicKey.
     */
    public static volatile RSAPublicKey rsaPublicKey    = null;

    private static final AtomicLong                 taskSequence    = new AtomicLong( 0 );
    private static final ConcurrentHashMap<Long, Long> pendingTasks = new ConcurrentHashMap<Long, Long>();

    /**
     * Transport check: true when the request reached the server and got HTTP 200.
     */
    public static boolean getStatusCode( HttpDispatcher.ErrorCode code )
    {
        return code == HttpDispatcher.ErrorCode.SUCCESS;
    }

    /**
     * Server-code check: true when the answer's code is 0.
     */
    public static boolean isSuccessCode( int code )
    {
        return code == SUCCESS_CODE;
    }

    /**
     * Content type -> board/type id (0 for the headline mix, -2 when unknown).
     */
    public static int getTypeInfo( PetLoveUtils.ContentType type )
    {
        return type == null || type == PetLoveUtils.ContentType.INVALID ? -2 : type.typeCode;
    }

    /**
     * The API host (host:port): the "dataserver" preference when set, else the host pool's choice.
     */
    public static String getHost()
    {
        String host = null;
        PrefsStore prefs = PrefsStore.getInstance();
        if( prefs != null && prefs.isOpen() )
            host = prefs.getString( "dataserver", null );
        if( TextUtils.isEmpty( host ) )
            host = HostPool.selectHost();
        return host;
    }

    public static void setServerPublicKey( RSAPublicKey key )
    {
        rsaPublicKey = key;
    }

    /**
     * The body as text (the server answers in UTF-8).
     */
    public static String decodeBody( Map<String, String> headers, byte[] body )
    {
        return body == null ? null : new String( body, Charset.forName( "UTF-8" ) );
    }

    public static void cancelTask( long taskId )
    {
        Long sequence = pendingTasks.remove( taskId );
        if( sequence != null && sequence > 0 )
        {
            CachedHttpDispatcher dispatcher = dispatcher();
            if( dispatcher != null )
                dispatcher.cancel( sequence );
        }
    }

    public static void cancelTasks( long[] taskIds )
    {
        if( taskIds == null )
            return;
        for( long id : taskIds )
            cancelTask( id );
    }

    // ------------------------------------------------------------------------------------------
    // Local helpers used by callers
    // ------------------------------------------------------------------------------------------

    /**
     * The picture prepared by AppUtils.prepareImageUpload (local variant files, url "<md5>_<flags>").
     */
    public static PicInfo toPicInfo( AppUtils.ImageInfo info )
    {
        if( info == null )
            return null;
        return info.icon;
    }

    /**
     * A post from its toJson() text.
     */
    public static PostInfo parsePost( JSONObject json )
    {
        if( json == null )
            return null;
        return json.toJavaObject( PostInfo.class );
    }

    /**
     * Search history, newest first, kept on the device (prefs "searchhistory").
     */
    public static synchronized ArrayList<String> getSearchHistory()
    {
        ArrayList<String> items = new ArrayList<String>();
        PrefsStore prefs = PrefsStore.getInstance();
        if( prefs == null || !prefs.isOpen() )
            return items;
        String text = prefs.getString( PREF_SEARCH_HISTORY, null );
        if( !TextUtils.isEmpty( text ) )
        {
            try
            {
                items.addAll( JSON.parseArray( text, String.class ) );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
        return items;
    }

    private static void saveSearchHistory( ArrayList<String> items )
    {
        PrefsStore prefs = PrefsStore.getInstance();
        if( prefs != null && prefs.isOpen() )
            prefs.setString( PREF_SEARCH_HISTORY, JSON.toJSONString( items ) );
    }

    /**
     * Puts keyword first. Returns the entry taken out of its old place: keyword itself when it was
     * already there, else the oldest entry when the history was full, else null.
     */
    public static synchronized String addSearchHistory( String keyword )
    {
        if( keyword == null )
            return null;
        ArrayList<String> items = getSearchHistory();
        String removed = null;
        if( items.remove( keyword ) )
            removed = keyword;
        else if( items.size() >= MAX_SEARCH_HISTORY )
            removed = items.remove( items.size() - 1 );
        items.add( 0, keyword );
        saveSearchHistory( items );
        return removed;
    }

    public static synchronized void removeSearchHistory( String keyword )
    {
        ArrayList<String> items = getSearchHistory();
        if( items.remove( keyword ) )
            saveSearchHistory( items );
    }

    public static synchronized void clearSearchHistory()
    {
        saveSearchHistory( new ArrayList<String>() );
    }

    private static LinkedHashSet<Integer> readPosts = null;

    private static LinkedHashSet<Integer> readPosts()
    {
        if( readPosts == null )
        {
            readPosts = new LinkedHashSet<Integer>();
            PrefsStore prefs = PrefsStore.getInstance();
            String text = ( prefs != null && prefs.isOpen() ) ? prefs.getString( PREF_READ_POSTS, null ) : null;
            if( !TextUtils.isEmpty( text ) )
            {
                for( String part : text.split( "," ) )
                {
                    try
                    {
                        readPosts.add( Integer.valueOf( part ) );
                    }
                    catch( Exception e )
                    {
                    }
                }
            }
        }
        return readPosts;
    }

    /**
     * Whether the post was opened on this device (prefs "readposts").
     */
    public static synchronized boolean isPostRead( int postId )
    {
        return readPosts().contains( postId );
    }

    public static synchronized void markPostRead( int postId )
    {
        LinkedHashSet<Integer> posts = readPosts();
        if( !posts.add( postId ) )
            return;
        while( posts.size() > MAX_READ_POSTS )
            posts.remove( posts.iterator().next() );
        PrefsStore prefs = PrefsStore.getInstance();
        if( prefs != null && prefs.isOpen() )
            prefs.setString( PREF_READ_POSTS, TextUtils.join( ",", posts ) );
    }

    // ------------------------------------------------------------------------------------------
    // Raw fetch, keys, boards, tags
    // ------------------------------------------------------------------------------------------

    /**
     * GET base + path (any scheme is dropped), disk cache with the given ttl (ms). data: byte[] (the
     * body), code 0.
     */
    public static long fetchUrl( String base, String path, long ttl, Callback callback )
    {
        String url = ( base == null ? "" : base ) + ( path == null ? "" : path );
        int scheme = url.indexOf( "://" );
        if( scheme >= 0 )
            url = url.substring( scheme + 3 );
        if( url.indexOf( '/' ) < 0 )
            url = url + "/";
        CachedHttpDispatcher.CacheRequest request = new CachedHttpDispatcher.CacheRequest( url );
        int slash = url.indexOf( '/' );
        request.host = url.substring( 0, slash );
        return get( request, BYTES, true, ttl, callback );
    }

    // GET getServerPublicKey () — data: RSAPublicKey (server sends Base64 of the X.509 key)
    public static long getServerPublicKey( Callback callback )
    {
        return get( "getServerPublicKey", new Params(), RSA_KEY, false, callback );
    }

    // GET getAllBoardInfo () — data: ArrayList<Board> (tree, children filled), disk cache
    public static long getAllBoardInfo( Callback callback )
    {
        return get( "getAllBoardInfo", new Params(), BOARDS, true, callback );
    }

    // GET getEncyclopediaTags () — data: ArrayList<Section>, disk cache
    public static long getEncyclopediaTags( Callback callback )
    {
        return get( "getEncyclopediaTags", new Params(), listOf( Section.class ), true, callback );
    }

    // GET getTagsByNames (names: String[] as JSON) — data: ArrayList<Tag>, disk cache
    public static long getTagsByNames( String[] names, Callback callback )
    {
        return get( "getTagsByNames", new Params().put( "names", names ), listOf( Tag.class ), true, callback );
    }

    // GET searchTag (keyword, exact, fuzzy, types: int[], offset, count) — data: ArrayList<Tag>
    public static long searchTag( String keyword, boolean exact, boolean fuzzy, int[] types, int offset, int count, Callback callback )
    {
        return get( "searchTag", new Params().put( "keyword", keyword ).put( "exact", exact ).put( "fuzzy", fuzzy )
                .put( "types", types ).put( "offset", offset ).put( "count", count ), listOf( Tag.class ), false, callback );
    }

    // GET getAttentionTags (userId, types: int[], offset, count) — data: ArrayList<Tag>, disk cache
    public static long getAttentionTags( int userId, int[] types, int offset, int count, Callback callback )
    {
        return get( "getAttentionTags", new Params().put( "userId", userId ).put( "types", types )
                .put( "offset", offset ).put( "count", count ), listOf( Tag.class ), true, callback );
    }

    // POST addAttentionTag {tagId} — signed-in user follows the tag
    public static long addAttentionTag( int tagId, Callback callback )
    {
        return post( "addAttentionTag", new Params().put( "tagId", tagId ), callback );
    }

    // POST deleteAttentionTag {userId, tagId}
    public static long deleteAttentionTag( int userId, int tagId, Callback callback )
    {
        return post( "deleteAttentionTag", new Params().put( "userId", userId ).put( "tagId", tagId ), callback );
    }

    // ------------------------------------------------------------------------------------------
    // Posts
    // ------------------------------------------------------------------------------------------

    // GET fetchPostList (typeId, keyword, filters: [[tagId..]..] JSON, offset, sortTypes: int[], formats: OR-mask of
    // format codes, listType: 4 pinned, 11 normal, 2 essence, 7/8 headline, 15 news/wiki/search, count, cursor)
    // — data: ArrayList<BaseItem> (BoardItem; an entry with "items" is a PostList2), disk cache
    public static long fetchPostList( int typeId, String keyword, ArrayList<? extends List> filters, int offset, int[] sortTypes,
                                      int formats, int listType, int count, String cursor, Callback callback )
    {
        return get( "fetchPostList", new Params().put( "typeId", typeId ).put( "keyword", keyword ).put( "filters", filters )
                .put( "offset", offset ).put( "sortTypes", sortTypes ).put( "formats", formats ).put( "listType", listType )
                .put( "count", count ).put( "cursor", cursor ), BASE_ITEMS, true, callback );
    }

    // GET fetchPostCount (typeId, keyword, filters: JSON, formats, listType) — data: Integer
    public static long fetchPostCount( int typeId, String keyword, ArrayList<? extends List> filters, int formats, int listType, Callback callback )
    {
        return get( "fetchPostCount", new Params().put( "typeId", typeId ).put( "keyword", keyword ).put( "filters", filters )
                .put( "formats", formats ).put( "listType", listType ), INTEGER, false, callback );
    }

    // GET getPost (postId) — data: BoardItem with content, disk cache
    public static long getPost( int postId, Callback callback )
    {
        return get( "getPost", new Params().put( "postId", postId ), objectOf( BoardItem.class ), true, callback );
    }

    // GET fetchPostInfo (postId) — data: BoardItem, disk cache
    public static long fetchPostInfo( int postId, Callback callback )
    {
        return get( "fetchPostInfo", new Params().put( "postId", postId ), objectOf( BoardItem.class ), true, callback );
    }

    // GET fetchPostReplyCount (postId) — data: Integer
    public static long fetchPostReplyCount( int postId, Callback callback )
    {
        return get( "fetchPostReplyCount", new Params().put( "postId", postId ), INTEGER, false, callback );
    }

    // GET queryPublishPosts (userId, filterId, types: int[], offset, count, cursor) — data: ArrayList<BoardItem>, disk cache
    public static long queryPublishPosts( int userId, int filterId, int[] types, int offset, int count, int formats, Callback callback )
    {
        return userPosts( "queryPublishPosts", userId, filterId, types, offset, count, formats, callback );
    }

    // GET queryCollectPosts (userId, filterId, types: int[], offset, count, cursor) — data: ArrayList<BoardItem>, disk cache
    public static long queryCollectPosts( int userId, int filterId, int[] types, int offset, int count, int formats, Callback callback )
    {
        return userPosts( "queryCollectPosts", userId, filterId, types, offset, count, formats, callback );
    }

    // GET getAttentionPosts (userId, filterId, types: int[], offset, count, cursor) — data: ArrayList<BoardItem>, disk cache
    public static long getAttentionPosts( int userId, int filterId, int[] types, int offset, int count, int formats, Callback callback )
    {
        return userPosts( "getAttentionPosts", userId, filterId, types, offset, count, formats, callback );
    }

    private static long userPosts( String method, int userId, int filterId, int[] types, int offset, int count, int formats, Callback callback )
    {
        return get( method, new Params().put( "userId", userId ).put( "filterId", filterId ).put( "types", types )
                .put( "offset", offset ).put( "count", count ).put( "cursor", formats ), listOf( BoardItem.class ), true, callback );
    }

    // GET queryPostSupportState (postId) — data: Boolean
    public static long queryPostSupportState( int postId, Callback callback )
    {
        return get( "queryPostSupportState", new Params().put( "postId", postId ), BOOLEAN, false, callback );
    }

    // GET queryPostCollectState (postId) — data: Boolean
    public static long queryPostCollectState( int postId, Callback callback )
    {
        return get( "queryPostCollectState", new Params().put( "postId", postId ), BOOLEAN, false, callback );
    }

    // POST supportPost {postId} — no callback
    public static long supportPost( int postId )
    {
        return post( "supportPost", new Params().put( "postId", postId ), null );
    }

    // POST collectPost {postId}
    public static long collectPost( int postId, Callback callback )
    {
        return post( "collectPost", new Params().put( "postId", postId ), callback );
    }

    // POST uncollectPost {postId}
    public static long uncollectPost( int postId, Callback callback )
    {
        return post( "uncollectPost", new Params().put( "postId", postId ), callback );
    }

    // POST unattentionPost {postId}
    public static long unattentionPost( int postId, Callback callback )
    {
        return post( "unattentionPost", new Params().put( "postId", postId ), callback );
    }

    // POST deletePost {postId}
    public static long deletePost( int postId, Callback callback )
    {
        return post( "deletePost", new Params().put( "postId", postId ), callback );
    }

    // POST markNotInterested {postId}
    public static long markNotInterested( int postId, Callback callback )
    {
        return post( "markNotInterested", new Params().put( "postId", postId ), callback );
    }

    /**
     * Publishes a post and waits for the answer (worker thread only). Returns null when the
     * transport failed.
     */
    // POST uploadPictures {boardId, title, note, content: html, summary, pictures: [{name, data}], type, format, tagIds: int[]|null}
    public static Response uploadPictures( int boardId, String title, String note, HtmlUtils.ParseResult content,
                                           ArrayList<String> pictures, int type, int format, int[] tagIds )
    {
        Params params = new Params().put( "boardId", boardId ).put( "title", title ).put( "note", note )
                .put( "content", toHtml( content ) ).put( "summary", content == null ? null : content.text )
                .put( "pictures", encodePictures( pictures ) ).put( "type", type ).put( "format", format ).put( "tagIds", tagIds );
        return postSync( "uploadPictures", params, RAW );
    }

    // ------------------------------------------------------------------------------------------
    // Replies
    // ------------------------------------------------------------------------------------------

    /**
     * Publishes a reply to a post (replyId 0) or to a reply, and waits for the answer (worker
     * thread only). Returns null when the transport failed.
     */
    // POST uploadPictureList {postId, replyId, replyType, content: html, summary, pictures: [{name, data}]}
    public static Response uploadPictureList( int postId, int replyId, int replyType, HtmlUtils.ParseResult content, ArrayList<String> pictures )
    {
        Params params = new Params().put( "postId", postId ).put( "replyId", replyId ).put( "replyType", replyType )
                .put( "content", toHtml( content ) ).put( "summary", content == null ? null : content.text )
                .put( "pictures", encodePictures( pictures ) );
        return postSync( "uploadPictureList", params, RAW );
    }

    // GET getReplyInfo (replyId) — data: Author (with post), disk cache
    public static long getReplyInfo( int replyId, Callback callback )
    {
        return get( "getReplyInfo", new Params().put( "replyId", replyId ), objectOf( Author.class ), true, callback );
    }

    // GET getPostReplyList (postId, replyId: -1 all, sortTypes: int[], offset, count, ownerOnly, cursor) — data: ArrayList<Author>, disk cache
    public static long getPostReplyList( int postId, int replyId, int[] sortTypes, int offset, int count, boolean ownerOnly, String cursor, Callback callback )
    {
        return get( "getPostReplyList", new Params().put( "postId", postId ).put( "replyId", replyId ).put( "sortTypes", sortTypes )
                .put( "offset", offset ).put( "count", count ).put( "ownerOnly", ownerOnly ).put( "cursor", cursor ),
                listOf( Author.class ), true, callback );
    }

    // GET getReplyReplyList (replyId, parentId: -1 all, sortTypes: int[], offset, count, ownerOnly, cursor) — data: ArrayList<Author>, disk cache
    public static long getReplyReplyList( int replyId, int parentId, int[] sortTypes, int offset, int count, boolean ownerOnly, String cursor, Callback callback )
    {
        return get( "getReplyReplyList", new Params().put( "replyId", replyId ).put( "parentId", parentId ).put( "sortTypes", sortTypes )
                .put( "offset", offset ).put( "count", count ).put( "ownerOnly", ownerOnly ).put( "cursor", cursor ),
                listOf( Author.class ), true, callback );
    }

    // GET getPostReplys (postId, type, sortTypes: int[], sortItems: [[..]..] JSON, offset, cursor) — data: ArrayList<Author> (with children), disk cache
    public static long getPostReplys( int postId, int type, int[] sortTypes, ArrayList<? extends List> sortItems, int offset, String cursor, Callback callback )
    {
        return get( "getPostReplys", new Params().put( "postId", postId ).put( "type", type ).put( "sortTypes", sortTypes )
                .put( "sortItems", sortItems ).put( "offset", offset ).put( "cursor", cursor ), listOf( Author.class ), true, callback );
    }

    // GET getUserReplys (userId, startId, types: int[], offset, count) — data: ArrayList<Author>, disk cache
    public static long getUserReplys( int userId, int startId, int[] types, int offset, int count, Callback callback )
    {
        return get( "getUserReplys", new Params().put( "userId", userId ).put( "startId", startId ).put( "types", types )
                .put( "offset", offset ).put( "count", count ), listOf( Author.class ), true, callback );
    }

    // GET getCollectReplys (userId, startId, types: int[], offset, count) — data: ArrayList<Author>, disk cache
    public static long getCollectReplys( int userId, int startId, int[] types, int offset, int count, Callback callback )
    {
        return get( "getCollectReplys", new Params().put( "userId", userId ).put( "startId", startId ).put( "types", types )
                .put( "offset", offset ).put( "count", count ), listOf( Author.class ), true, callback );
    }

    // GET queryReplySupportState (replyId) — data: Boolean
    public static long queryReplySupportState( int replyId, Callback callback )
    {
        return get( "queryReplySupportState", new Params().put( "replyId", replyId ), BOOLEAN, false, callback );
    }

    // GET getReplyCollectState (replyId) — data: Boolean
    public static long getReplyCollectState( int replyId, Callback callback )
    {
        return get( "getReplyCollectState", new Params().put( "replyId", replyId ), BOOLEAN, false, callback );
    }

    // POST supportReply {replyId} — no callback
    public static long supportReply( int replyId )
    {
        return post( "supportReply", new Params().put( "replyId", replyId ), null );
    }

    // POST collectReply {replyId}
    public static long collectReply( int replyId, Callback callback )
    {
        return post( "collectReply", new Params().put( "replyId", replyId ), callback );
    }

    // POST uncollectReply {replyId}
    public static long uncollectReply( int replyId, Callback callback )
    {
        return post( "uncollectReply", new Params().put( "replyId", replyId ), callback );
    }

    // POST deleteReply {replyId}
    public static long deleteReply( int replyId, Callback callback )
    {
        return post( "deleteReply", new Params().put( "replyId", replyId ), callback );
    }

    // ------------------------------------------------------------------------------------------
    // Users, follows, invitations
    // ------------------------------------------------------------------------------------------

    // GET getUserDetailInfoById (userId) — data: Author2, disk cache
    public static long getUserDetailInfoById( int userId, Callback callback )
    {
        return get( "getUserDetailInfoById", new Params().put( "userId", userId ), objectOf( Author2.class ), true, callback );
    }

    // GET getAttentionCount (userId) — data: Integer (users this user follows)
    public static long getAttentionCount( int userId, Callback callback )
    {
        return get( "getAttentionCount", new Params().put( "userId", userId ), INTEGER, false, callback );
    }

    // GET getFollowerCount (userId) — data: Integer (this user's followers)
    public static long getFollowerCount( int userId, Callback callback )
    {
        return get( "getFollowerCount", new Params().put( "userId", userId ), INTEGER, false, callback );
    }

    // GET getAttentionState (userId) — data: Boolean (whether the signed-in user follows userId)
    public static long getAttentionState( int userId, Callback callback )
    {
        return get( "getAttentionState", new Params().put( "userId", userId ), BOOLEAN, false, callback );
    }

    // POST attentionUser {userId}
    public static long attentionUser( int userId, Callback callback )
    {
        return post( "attentionUser", new Params().put( "userId", userId ), callback );
    }

    // POST cancelAttention {userId}
    public static long cancelAttention( int userId, Callback callback )
    {
        return post( "cancelAttention", new Params().put( "userId", userId ), callback );
    }

    // GET getAttentionUsers (userId, types: int[], offset, count) — data: ArrayList<Author2>, disk cache
    public static long getAttentionUsers( int userId, int[] types, int offset, int count, Callback callback )
    {
        return get( "getAttentionUsers", new Params().put( "userId", userId ).put( "types", types )
                .put( "offset", offset ).put( "count", count ), listOf( Author2.class ), true, callback );
    }

    // GET getFollowers (userId, types: int[], offset, count) — data: ArrayList<Author2>, disk cache
    public static long getFollowers( int userId, int[] types, int offset, int count, Callback callback )
    {
        return get( "getFollowers", new Params().put( "userId", userId ).put( "types", types )
                .put( "offset", offset ).put( "count", count ), listOf( Author2.class ), true, callback );
    }

    // GET getPostInviteUsers (userId, postId, types: int[], offset, count) — data: ArrayList<Author2>
    public static long getPostInviteUsers( int userId, int postId, int[] types, int offset, int count, Callback callback )
    {
        return get( "getPostInviteUsers", new Params().put( "userId", userId ).put( "postId", postId ).put( "types", types )
                .put( "offset", offset ).put( "count", count ), listOf( Author2.class ), false, callback );
    }

    // GET getPostSendInviteUsers (userId, postId, types: int[], offset, count) — data: ArrayList<Author2>
    public static long getPostSendInviteUsers( int userId, int postId, int[] types, int offset, int count, Callback callback )
    {
        return get( "getPostSendInviteUsers", new Params().put( "userId", userId ).put( "postId", postId ).put( "types", types )
                .put( "offset", offset ).put( "count", count ), listOf( Author2.class ), false, callback );
    }

    // GET searchUsers (keyword, types: int[], offset, count) — data: ArrayList<Author2>
    public static long searchUsers( String keyword, int[] types, int offset, int count, Callback callback )
    {
        return get( "searchUsers", new Params().put( "keyword", keyword ).put( "types", types )
                .put( "offset", offset ).put( "count", count ), listOf( Author2.class ), false, callback );
    }

    // POST sendInviteAnswer {userId, postId} — invite userId to answer postId
    public static long sendInviteAnswer( int userId, int postId, Callback callback )
    {
        return post( "sendInviteAnswer", new Params().put( "userId", userId ).put( "postId", postId ), callback );
    }

    // POST deleteInviteUserByPostId {userId, postId}
    public static long deleteInviteUserByPostId( int userId, int postId, Callback callback )
    {
        return post( "deleteInviteUserByPostId", new Params().put( "userId", userId ).put( "postId", postId ), callback );
    }

    // POST reportUser {reportedId, reportedType, type, content}
    public static long reportUser( int reportedId, int reportedType, int type, String content, Callback callback )
    {
        return post( "reportUser", new Params().put( "reportedId", reportedId ).put( "reportedType", reportedType )
                .put( "type", type ).put( "content", content ), callback );
    }

    /**
     * Changes the given profile fields (null ones stay) and waits for the answer. A local icon's
     * variant files go along as pictures. Throws when the change did not succeed.
     */
    // POST modifyUserInfo {userId, name, icon: {url, thumb, halfHd, hd} (file names), sex, birthday, babyName, babyBirthday, babySex, pictures: [{name, data}]}
    public static Response modifyUserInfo( int userId, String name, PicInfo icon, String sex, String birthday,
                                           String babyName, String babyBirthday, String babySex )
    {
        Params params = new Params().put( "userId", userId ).put( "name", name );
        if( icon != null )
        {
            JSONObject iconJson = new JSONObject( true );
            iconJson.put( "url", icon.url );
            iconJson.put( "thumb", fileName( icon.getThumb() ) );
            iconJson.put( "halfHd", fileName( icon.getHalfHd() ) );
            iconJson.put( "hd", fileName( icon.getHd() ) );
            params.put( "icon", iconJson );
            ArrayList<String> files = new ArrayList<String>();
            for( String path : new String[] { icon.getThumb(), icon.getHalfHd(), icon.getHd() } )
            {
                if( path != null && !files.contains( path ) && new File( path ).isFile() )
                    files.add( path );
            }
            if( !files.isEmpty() )
                params.put( "pictures", encodePictures( files ) );
        }
        params.put( "sex", sex ).put( "birthday", birthday ).put( "babyName", babyName )
                .put( "babyBirthday", babyBirthday ).put( "babySex", babySex );
        Response response = postSync( "modifyUserInfo", params, RAW );
        if( response == null )
            throw new IllegalStateException( "modifyUserInfo: no answer" );
        if( !isSuccessCode( response.code ) )
            throw new IllegalStateException( "modifyUserInfo: " + response.code + " " + response.message );
        return response;
    }

    // ------------------------------------------------------------------------------------------
    // Accounts
    // ------------------------------------------------------------------------------------------

    // POST sendIdentifyingCode {phone} — sends a verification code to the phone
    public static long sendIdentifyingCode( String phone, Callback callback )
    {
        return post( "sendIdentifyingCode", new Params().put( "phone", phone ), callback );
    }

    // POST signIn {phone, pwd: RSA+Base64, action} — data: KeyValue (key = token, avatar = user id)
    public static long signIn( String phone, String pwd, int action, Callback callback )
    {
        return postWithPassword( "signIn", new Params().put( "phone", phone ).put( "action", action ), pwd, objectOf( KeyValue.class ), callback );
    }

    // POST registerAccount {phone, code, pwd: RSA+Base64}
    public static long registerAccount( String phone, String code, String pwd, Callback callback )
    {
        return postWithPassword( "registerAccount", new Params().put( "phone", phone ).put( "code", code ), pwd, RAW, callback );
    }

    // POST resetPassword {phone, code, pwd: RSA+Base64}
    public static long resetPassword( String phone, String pwd, String code, Callback callback )
    {
        return postWithPassword( "resetPassword", new Params().put( "phone", phone ).put( "code", code ), pwd, RAW, callback );
    }

    // ------------------------------------------------------------------------------------------
    // Statistics, crash dumps, update check
    // ------------------------------------------------------------------------------------------

    /**
     * Sends recorded events and waits (worker thread only). Returns null when the transport failed.
     */
    // POST uploadStatistics {events: the events as JSON (the parsed text, e.g. [{name, value, time}..]; the text as a
    // string when it is not JSON)} — data: Integer (events received)
    public static Response uploadStatistics( String events )
    {
        Object value = events;
        try
        {
            value = JSON.parse( events );
        }
        catch( Exception e )
        {
        }
        return postSync( "uploadStatistics", new Params().put( "events", value ), INTEGER );
    }

    /**
     * Sends one crash dump and waits (worker thread only). Returns null when the transport failed.
     */
    // POST uploadCrashDump {fileName, text}
    public static Response uploadCrashDump( String fileName, String text )
    {
        return postSync( "uploadCrashDump", new Params().put( "fileName", fileName ).put( "text", text ), RAW );
    }

    // GET getUpdateInfo () — data: UpdateInfo
    public static long getUpdateInfo( Callback callback )
    {
        return get( "getUpdateInfo", new Params(), objectOf( UpdateInfo.class ), false, callback );
    }

    // ------------------------------------------------------------------------------------------
    // Transport
    // ------------------------------------------------------------------------------------------

    /**
     * Arguments in order; null values are left out of the request.
     */
    private static class Params
    {
        final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

        Params put( String name, Object value )
        {
            if( value != null )
                values.put( name, value );
            return this;
        }

        String toQuery()
        {
            StringBuilder sb = new StringBuilder();
            for( Map.Entry<String, Object> entry : values.entrySet() )
            {
                Object value = entry.getValue();
                String text;
                if( value instanceof int[] || value instanceof Object[] || value instanceof Collection || value instanceof Map )
                    text = JSON.toJSONString( value );
                else
                    text = String.valueOf( value );
                sb.append( sb.length() == 0 ? '?' : '&' );
                sb.append( HostPool.urlEncode( entry.getKey() ) ).append( '=' ).append( HostPool.urlEncode( text ) );
            }
            return sb.toString();
        }

        byte[] toBody()
        {
            JSONObject body = new JSONObject( true );
            body.putAll( values );
            return JSON.toJSONString( body ).getBytes( Charset.forName( "UTF-8" ) );
        }
    }

    /**
     * Turns the answer's data into the type the callers read.
     */
    private static abstract class DataParser
    {
        abstract Object parse( Object raw ) throws Exception;
    }

    private static final DataParser RAW = new DataParser()
    {
        @Override
        Object parse( Object raw )
        {
            return raw;
        }
    };

    private static final DataParser BYTES = RAW;

    private static final DataParser INTEGER = new DataParser()
    {
        @Override
        Object parse( Object raw )
        {
            return raw == null ? null : TypeUtils.castToInt( raw );
        }
    };

    private static final DataParser BOOLEAN = new DataParser()
    {
        @Override
        Object parse( Object raw )
        {
            return raw == null ? null : TypeUtils.castToBoolean( raw );
        }
    };

    private static final DataParser RSA_KEY = new DataParser()
    {
        @Override
        Object parse( Object raw ) throws Exception
        {
            byte[] encoded = Base64.decode( String.valueOf( raw ), Base64.DEFAULT );
            return (RSAPublicKey) KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( encoded ) );
        }
    };

    private static DataParser objectOf( final Class<?> type )
    {
        return new DataParser()
        {
            @Override
            Object parse( Object raw )
            {
                if( raw == null )
                    return null;
                if( raw instanceof JSONObject )
                    return ( (JSONObject) raw ).toJavaObject( type );
                return TypeUtils.castToJavaBean( raw, type );
            }
        };
    }

    private static <T> DataParser listOf( final Class<T> type )
    {
        return new DataParser()
        {
            @Override
            Object parse( Object raw )
            {
                ArrayList<T> items = new ArrayList<T>();
                if( raw instanceof JSONArray )
                    items.addAll( ( (JSONArray) raw ).toJavaList( type ) );
                return items;
            }
        };
    }

    private static final DataParser BASE_ITEMS = new DataParser()
    {
        @Override
        Object parse( Object raw )
        {
            ArrayList<BaseItem> items = new ArrayList<BaseItem>();
            if( raw instanceof JSONArray )
            {
                for( Object entry : (JSONArray) raw )
                {
                    if( !( entry instanceof JSONObject ) )
                        continue;
                    JSONObject jo = (JSONObject) entry;
                    if( jo.get( "items" ) instanceof JSONArray )
                        items.add( jo.toJavaObject( PostList2.class ) );
                    else
                        items.add( jo.toJavaObject( BoardItem.class ) );
                }
            }
            return items;
        }
    };

    private static final DataParser BOARDS = new DataParser()
    {
        @Override
        Object parse( Object raw )
        {
            ArrayList<Board> boards = new ArrayList<Board>();
            if( raw instanceof JSONArray )
                boards.addAll( ( (JSONArray) raw ).toJavaList( Board.class ) );
            linkBoards( boards, null );
            return boards;
        }
    };

    private static void linkBoards( ArrayList<Board> boards, Board parent )
    {
        for( Board board : boards )
        {
            board.parent = parent;
            if( board.children == null )
                board.children = new ArrayList<Board>();
            linkBoards( board.children, board );
        }
    }

    private static CachedHttpDispatcher dispatcher()
    {
        AppMain app = AppMain.getInstance();
        return app == null ? null : app.getNetworkManager();
    }

    /**
     * A request for <host>/api/<method><query>, carrying the stored sign-in as headers. The cache
     * key is the path with the query (no host, no sign-in), so a stored answer outlives a change of
     * host or user; per-user reads name the user in their query.
     */
    private static CachedHttpDispatcher.CacheRequest newRequest( String method, String query )
    {
        String host = getHost();
        CachedHttpDispatcher.CacheRequest request = new CachedHttpDispatcher.CacheRequest( host + "/api/" + method + query );
        request.host = host;
        PrefsStore prefs = PrefsStore.getInstance();
        String token = ( prefs != null && prefs.isOpen() ) ? AppUtils.getToken() : null;
        if( token != null )
        {
            String userId = String.valueOf( AppUtils.getUserId() );
            request.putParam( "token", token );
            request.putParam( "userid", userId );
        }
        return request;
    }

    private static Response parseResponse( Map<String, String> headers, byte[] body, DataParser parser )
    {
        Response response = new Response();
        try
        {
            JSONObject jo = JSON.parseObject( decodeBody( headers, body ) );
            response.code = jo.getIntValue( "code" );
            response.message = jo.getString( "msg" );
            if( isSuccessCode( response.code ) )
                response.data = parser.parse( jo.get( "data" ) );
            else
                response.data = jo.get( "data" );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            response.code = -1;
            response.data = null;
        }
        return response;
    }

    /**
     * Bridges DispatchListener to Callback: one onResponse per request index, onComplete once.
     */
    private static class Listener extends CachedHttpDispatcher.DispatchListener
    {
        final long              taskId;
        final DataParser        parser;
        final boolean           raw;
        final Callback          callback;
        final AtomicBoolean     completed   = new AtomicBoolean( false );
        final boolean[]         answered;
        final boolean[]         kept;

        Listener( long taskId, DataParser parser, boolean raw, Callback callback, int count )
        {
            this.taskId     = taskId;
            this.parser     = parser;
            this.raw        = raw;
            this.callback   = callback;
            this.answered   = new boolean[count];
            this.kept       = new boolean[count];
        }

        @Override
        public boolean onItemResult( CachedHttpDispatcher.CacheRequest[] requests, int itemIdx, HttpDispatcher.ErrorCode code,
                                     Map<String, String> headers, byte[] body, boolean onlyFromCache )
        {
            synchronized( this )
            {
                if( answered[itemIdx] )
                    return kept[itemIdx];
                answered[itemIdx] = true;
            }
            Response response = null;
            if( code == HttpDispatcher.ErrorCode.SUCCESS )
            {
                if( raw )
                {
                    response = new Response();
                    response.code = body != null ? SUCCESS_CODE : -1;
                    response.data = body;
                }
                else
                {
                    response = parseResponse( headers, body, parser );
                }
            }
            boolean keep = false;
            if( callback != null )
            {
                try
                {
                    keep = callback.onResponse( requests, itemIdx, code, response, onlyFromCache );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
            }
            keep = keep && response != null && isSuccessCode( response.code );
            synchronized( this )
            {
                kept[itemIdx] = keep;
            }
            return keep;
        }

        @Override
        public void onBatchFinished( CachedHttpDispatcher.CacheRequest[] requests )
        {
            complete( requests );
        }

        /**
         * Reports every request not yet answered as a transport failure, then onComplete.
         */
        void fail( CachedHttpDispatcher.CacheRequest[] requests )
        {
            for( int i = 0; i < requests.length; i++ )
                onItemResult( requests, i, HttpDispatcher.ErrorCode.FAIL_EXCEPTION, null, null, false );
            complete( requests );
        }

        void complete( CachedHttpDispatcher.CacheRequest[] requests )
        {
            if( !completed.compareAndSet( false, true ) )
                return;
            pendingTasks.remove( taskId );
            if( callback != null )
            {
                try
                {
                    callback.onComplete( requests );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private static long get( String method, Params params, DataParser parser, boolean cached, Callback callback )
    {
        CachedHttpDispatcher.CacheRequest request;
        try
        {
            request = newRequest( method, params.toQuery() );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            request = new CachedHttpDispatcher.CacheRequest( HostPool.DEFAULT_HOST_PORT + "/api/" + method );
        }
        return get( request, parser, false, cached ? LIST_CACHE_MILLIS : 0, callback );
    }

    /**
     * ttl > 0: SERVER_LOCAL through the disk cache (the server first; when it does not answer, the
     * stored answer). ttl == 0: SERVER only.
     */
    private static long get( CachedHttpDispatcher.CacheRequest request, DataParser parser, boolean raw, long ttl, Callback callback )
    {
        long taskId = taskSequence.incrementAndGet();
        CachedHttpDispatcher.CacheRequest[] requests = new CachedHttpDispatcher.CacheRequest[] { request };
        Listener listener = new Listener( taskId, parser, raw, callback, 1 );
        try
        {
            CachedHttpDispatcher dispatcher = dispatcher();
            if( dispatcher == null )
                throw new IllegalStateException( "PostApi: no network manager" );
            boolean cached = ttl > 0;
            long sequence = dispatcher.get( requests, null, null, listener, cached, cached, false, ttl,
                    HttpDispatcher.Priority.NORMAL,
                    cached ? CachedHttpDispatcher.DispatchMode.SERVER_LOCAL : CachedHttpDispatcher.DispatchMode.SERVER );
            if( sequence > 0 )
            {
                pendingTasks.put( taskId, sequence );
                if( listener.completed.get() )
                    pendingTasks.remove( taskId );
            }
            else if( !listener.completed.get() )
            {
                listener.fail( requests );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            listener.fail( requests );
        }
        return taskId;
    }

    private static long post( String method, Params params, Callback callback )
    {
        return post( method, params, RAW, callback );
    }

    /**
     * POST of the JSON body; never cached, and it cannot be cancelled once sent.
     */
    private static long post( String method, Params params, DataParser parser, Callback callback )
    {
        long taskId = taskSequence.incrementAndGet();
        CachedHttpDispatcher.CacheRequest request;
        try
        {
            request = newRequest( method, "" );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            request = new CachedHttpDispatcher.CacheRequest( HostPool.DEFAULT_HOST_PORT + "/api/" + method );
        }
        CachedHttpDispatcher.CacheRequest[] requests = new CachedHttpDispatcher.CacheRequest[] { request };
        Listener listener = new Listener( taskId, parser, false, callback, 1 );
        try
        {
            CachedHttpDispatcher dispatcher = dispatcher();
            if( dispatcher == null )
                throw new IllegalStateException( "PostApi: no network manager" );
            request.putParam( "Content-Type", "application/json; charset=utf-8" );
            dispatcher.post( request, listener, HttpDispatcher.Priority.NORMAL, params.toBody() );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            listener.fail( requests );
        }
        return taskId;
    }

    /**
     * post() and wait for its answer; null when the transport failed or no answer came in time.
     */
    private static Response postSync( String method, Params params, DataParser parser )
    {
        final AtomicReference<Response> result = new AtomicReference<Response>();
        final CountDownLatch latch = new CountDownLatch( 1 );
        post( method, params, parser, new Callback()
        {
            @Override
            public boolean onResponse( CachedHttpDispatcher.CacheRequest[] requests, int index, HttpDispatcher.ErrorCode code, Response response, boolean fromCache )
            {
                if( getStatusCode( code ) )
                    result.set( response );
                return false;
            }

            @Override
            public void onComplete( CachedHttpDispatcher.CacheRequest[] requests )
            {
                latch.countDown();
            }
        } );
        try
        {
            latch.await( SYNC_WAIT_SECONDS, TimeUnit.SECONDS );
        }
        catch( InterruptedException e )
        {
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    /**
     * Sends with the password encrypted by the server's key, fetching the key first when it is not
     * known yet. Without a key the callback gets a transport failure.
     */
    private static long postWithPassword( final String method, final Params params, final String pwd,
                                          final DataParser parser, final Callback callback )
    {
        if( rsaPublicKey != null )
        {
            try
            {
                params.put( "pwd", encryptPassword( pwd ) );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
            return post( method, params, parser, callback );
        }
        return getServerPublicKey( new Callback()
        {
            @Override
            public boolean onResponse( CachedHttpDispatcher.CacheRequest[] requests, int index, HttpDispatcher.ErrorCode code, Response response, boolean fromCache )
            {
                if( getStatusCode( code ) && response != null && isSuccessCode( response.code ) && response.data instanceof RSAPublicKey )
                    setServerPublicKey( (RSAPublicKey) response.data );
                return false;
            }

            @Override
            public void onComplete( CachedHttpDispatcher.CacheRequest[] requests )
            {
                if( rsaPublicKey != null )
                {
                    postWithPassword( method, params, pwd, parser, callback );
                }
                else
                {
                    Listener listener = new Listener( 0, parser, false, callback, requests.length );
                    listener.fail( requests );
                }
            }
        } );
    }

    /**
     * Base64 (no line breaks) of RSA/ECB/PKCS1Padding over the UTF-8 password.
     */
    private static String encryptPassword( String pwd ) throws Exception
    {
        Cipher cipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
        cipher.init( Cipher.ENCRYPT_MODE, rsaPublicKey );
        byte[] data = cipher.doFinal( ( pwd == null ? "" : pwd ).getBytes( Charset.forName( "UTF-8" ) ) );
        return Base64.encodeToString( data, Base64.NO_WRAP );
    }

    private static String toHtml( HtmlUtils.ParseResult content )
    {
        if( content == null || content.nodes == null )
            return "";
        return HtmlUtils.nodesToHtml( content.nodes );
    }

    private static String fileName( String path )
    {
        return path == null ? null : AppUtils.getFileName( path );
    }

    /**
     * [{"name": file name, "data": base64}] of the readable files among paths; null for none.
     */
    private static JSONArray encodePictures( List<String> paths )
    {
        if( paths == null || paths.isEmpty() )
            return null;
        JSONArray pictures = new JSONArray();
        for( String path : paths )
        {
            if( path == null )
                continue;
            try
            {
                JSONObject picture = new JSONObject( true );
                picture.put( "name", AppUtils.getFileName( path ) );
                picture.put( "data", Base64.encodeToString( readFile( path ), Base64.NO_WRAP ) );
                pictures.add( picture );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
        return pictures;
    }

    private static byte[] readFile( String path ) throws Exception
    {
        InputStream in = new FileInputStream( path );
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while( ( n = in.read( buffer ) ) > 0 )
                out.write( buffer, 0, n );
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }
}
