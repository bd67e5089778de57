// Stand-in for the app's forum server, which can't be had: the /api/<PostApi method> calls.
// In-memory (see Store); answers {code, msg, data} per the wire protocol in PostApi's class comment; loopback only.
package com.lorsalix.petlove.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.server.Store.*;

import javax.crypto.Cipher;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

/** Turns one API call (method name, arguments, signed-in user) into an answer, working on the Store. */
final class ForumApi
{
    /** The arguments of one call: the query string of a GET or the JSON body of a POST. */
    static final class Args
    {
        final Map<String, List<String>> query;
        final JSONObject body;

        Args( Map<String, List<String>> query, JSONObject body ) { this.query = query; this.body = body == null ? new JSONObject() : body; }

        Object raw( String name )
        {
            if( body.containsKey( name ) ) return body.get( name );
            List<String> v = query.get( name );
            if( v == null || v.isEmpty() ) return null;
            return v.size() == 1 ? v.get( 0 ) : new JSONArray( new ArrayList<Object>( v ) );
        }

        boolean has( String name ) { return raw( name ) != null; }

        String str( String name ) { Object o = raw( name ); return o == null ? null : o.toString(); }

        int i( String name, int def )
        {
            Object o = raw( name );
            if( o instanceof Number ) return ( (Number) o ).intValue();
            try { return o == null || o.toString().isEmpty() ? def : Integer.parseInt( o.toString().trim() ); }
            catch( NumberFormatException e ) { throw new Store.Fail( 4001, "bad parameter " + name ); }
        }

        int need( String name )
        {
            if( !has( name ) ) throw new Store.Fail( 4001, "missing parameter " + name );
            return i( name, 0 );
        }

        boolean bool( String name ) { Object o = raw( name ); return o != null && ( Boolean.TRUE.equals( o ) || "true".equalsIgnoreCase( o.toString() ) || "1".equals( o.toString() ) ); }

        /** A JSON array, or text: "[1,2]", "1,2" or "1". */
        JSONArray array( String name )
        {
            Object o = raw( name );
            if( o == null ) return null;
            if( o instanceof JSONArray ) return (JSONArray) o;
            if( o instanceof Collection ) return new JSONArray( new ArrayList<Object>( (Collection<?>) o ) );
            String s = o.toString().trim();
            if( s.isEmpty() || s.equals( "null" ) ) return null;
            if( s.startsWith( "[" ) ) return JSON.parseArray( s );
            return new JSONArray( new ArrayList<Object>( Arrays.asList( s.split( "," ) ) ) );
        }

        int[] ints( String name )
        {
            JSONArray a = array( name );
            if( a == null ) return null;
            int[] r = new int[ a.size() ];
            for( int k = 0; k < r.length; k++ ) r[ k ] = Integer.parseInt( a.get( k ).toString().trim() );
            return r;
        }

        String[] strs( String name )
        {
            JSONArray a = array( name );
            if( a == null ) return new String[ 0 ];
            String[] r = new String[ a.size() ];
            for( int k = 0; k < r.length; k++ ) r[ k ] = String.valueOf( a.get( k ) ).trim();
            return r;
        }

        List<List<Integer>> groups( String name )
        {
            JSONArray a = array( name );
            if( a == null ) return null;
            List<List<Integer>> r = new ArrayList<>();
            for( Object g : a )
            {
                List<Integer> ids = new ArrayList<>();
                if( g instanceof Collection ) for( Object x : (Collection<?>) g ) ids.add( Integer.valueOf( x.toString().trim() ) );
                else if( g != null ) ids.add( Integer.valueOf( g.toString().trim() ) );
                r.add( ids );
            }
            return r;
        }
    }

    private interface Handler { Object handle( Args a, User me ); }

    final Store store = new Store();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final KeyPair keys;
    /** Newest app version, as getUpdateInfo hands it out. */
    volatile int versionCode = PetLoveServer.DEFAULT_VERSION_CODE;
    volatile String versionName = PetLoveServer.DEFAULT_VERSION_NAME, versionDescription = "", versionUrl = "";
    final AtomicInteger statisticsEvents = new AtomicInteger();
    final List<String> crashDumps = Collections.synchronizedList( new ArrayList<>() );
    final Map<String, AtomicInteger> calls = new TreeMap<>();

    ForumApi()
    {
        try
        {
            KeyPairGenerator g = KeyPairGenerator.getInstance( "RSA" );
            g.initialize( 1024 );
            keys = g.generateKeyPair();
        }
        catch( Exception e ) { throw new IllegalStateException( e ); }
        register();
        Seed.fill( this );
    }

    String publicKeyBase64() { return Base64.getEncoder().encodeToString( keys.getPublic().getEncoded() ); }

    /** The UTF-8 password inside a Base64 RSA/ECB/PKCS1Padding ciphertext; 4001 when it isn't one. */
    String decryptPassword( String base64 )
    {
        if( base64 == null || base64.isEmpty() ) throw new Store.Fail( 4001, "password missing" );
        try
        {
            Cipher c = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
            c.init( Cipher.DECRYPT_MODE, keys.getPrivate() );
            return new String( c.doFinal( Base64.getMimeDecoder().decode( base64 ) ), StandardCharsets.UTF_8 );
        }
        catch( Exception e ) { throw new Store.Fail( 4001, "password is not encrypted with the server key" ); }
    }

    /** Runs one call; the result is the whole envelope {code, msg, data}. */
    JSONObject call( String method, Args args, String token, String userId )
    {
        JSONObject r = new JSONObject( true );
        Handler h = handlers.get( method );
        synchronized( calls ) { calls.computeIfAbsent( method, k -> new AtomicInteger() ).incrementAndGet(); }
        try
        {
            if( h == null ) throw new Store.Fail( 4040, "no such method: " + method );
            Object data;
            synchronized( store )
            {
                Integer uid = token == null ? null : store.tokens.get( token );
                User me = uid == null ? null : store.users.get( uid );
                if( me != null && userId != null && !userId.isEmpty() && !userId.equals( String.valueOf( me.id ) ) ) me = null;
                if( me != null ) savePictures( args );
                data = h.handle( args, me );
            }
            r.put( "code", 0 ); r.put( "msg", "ok" ); r.put( "data", data );
        }
        catch( Store.Fail f ) { r.put( "code", f.code ); r.put( "msg", f.getMessage() ); r.put( "data", null ); }
        catch( RuntimeException e )
        {
            e.printStackTrace();
            r.put( "code", 4001 ); r.put( "msg", "bad request: " + e ); r.put( "data", null );
        }
        return r;
    }

    /** Pictures sent along with a signed-in write: "pictures": [{"name": ..., "data": base64}]. */
    private List<String> savePictures( Args a )
    {
        List<String> names = new ArrayList<>();
        Object o = a.body.get( "pictures" );
        if( !( o instanceof JSONArray ) ) return names;
        for( Object x : (JSONArray) o )
        {
            if( !( x instanceof JSONObject ) ) continue;
            String name = ( (JSONObject) x ).getString( "name" ), data = ( (JSONObject) x ).getString( "data" );
            if( name == null || data == null || name.contains( "/" ) || name.contains( ".." ) ) throw new Store.Fail( 4001, "bad picture" );
            store.pictures.put( name, Base64.getMimeDecoder().decode( data ) );
            names.add( name );
        }
        return names;
    }

    private static List<String> pictureNames( Args a )
    {
        List<String> names = new ArrayList<>();
        Object o = a.body.get( "pictures" );
        if( o instanceof JSONArray ) for( Object x : (JSONArray) o ) if( x instanceof JSONObject ) names.add( ( (JSONObject) x ).getString( "name" ) );
        return names;
    }

    private static User signedIn( User me )
    {
        if( me == null ) throw new Store.Fail( 4010, "not signed in" );
        return me;
    }

    // ------------------------------------------------------------------ JSON views (PostApi's field names)

    static JSONObject pic( String url )
    {
        if( url == null || url.isEmpty() ) return null;
        JSONObject o = new JSONObject( true );
        o.put( "url", url );
        return o;
    }

    JSONObject user( User u )
    {
        if( u == null ) return null;
        JSONObject o = new JSONObject( true );
        o.put( "userId", u.id ); o.put( "name", u.name );
        JSONObject icon = pic( u.icon );
        if( icon != null ) { icon.put( "thumb", u.iconThumb ); icon.put( "halfHd", u.iconHalfHd ); icon.put( "hd", u.iconHd ); }
        o.put( "icon", icon );
        o.put( "birthday", u.birthday ); o.put( "sex", u.sex );
        o.put( "babyName", u.babyName ); o.put( "babyBirthday", u.babyBirthday ); o.put( "babySex", u.babySex );
        o.put( "level", u.follows.size() ); o.put( "points", store.followersOf( u.id ).size() );
        return o;
    }

    static JSONObject board( Board b, boolean children )
    {
        JSONObject o = new JSONObject( true );
        o.put( "id", b.id ); o.put( "name", b.name ); o.put( "uuid", b.uuid );
        o.put( "parentId", b.parent == null ? -1 : b.parent.id );
        JSONArray c = new JSONArray();
        if( children ) for( Board x : b.children ) c.add( board( x, true ) );
        o.put( "children", c );
        return o;
    }

    JSONObject tag( Tag t, User me )
    {
        JSONObject o = new JSONObject( true );
        o.put( "id", t.id ); o.put( "name", t.name );
        o.put( "postCount", store.postCountOfTag( t.id ) ); o.put( "followerCount", t.followers.size() );
        o.put( "followed", me != null && t.followers.contains( me.id ) );
        return o;
    }

    JSONObject post( Post p, User me )
    {
        JSONObject o = new JSONObject( true );
        o.put( "id", p.id ); o.put( "name", p.name ); o.put( "format", p.format );
        o.put( "board", board( p.board, false ) ); o.put( "buildTime", p.buildTime );
        JSONArray covers = new JSONArray(), images = new JSONArray();
        for( String s : p.images ) { images.add( pic( s ) ); if( covers.size() < 3 ) covers.add( pic( s ) ); }
        o.put( "covers", covers ); o.put( "images", images );
        JSONArray pics = new JSONArray();
        if( !p.images.isEmpty() ) pics.add( pic( p.images.get( 0 ) ) );
        o.put( "pics", pics );
        o.put( "user", user( store.users.get( p.userId ) ) );
        o.put( "summary", p.summary ); o.put( "brief", p.summary ); o.put( "note", p.note );
        o.put( "content", p.content );
        o.put( "replyCount", store.replyCount( p.id ) ); o.put( "supportCount", p.supporters.size() );
        o.put( "collectCount", p.collectors.size() );
        JSONArray tags = new JSONArray();
        for( int t : p.tags ) { JSONObject x = new JSONObject( true ); x.put( "id", t ); x.put( "name", store.tags.get( t ).name ); tags.add( x ); }
        o.put( "tags", tags );
        o.put( "pinned", p.pinned ); o.put( "essence", p.essence );
        o.put( "supported", me != null && p.supporters.contains( me.id ) );
        o.put( "collected", me != null && p.collectors.contains( me.id ) );
        return o;
    }

    /** A reply (PostApi.Author). depth 0 carries its post; parents are nested two levels deep. */
    JSONObject reply( Reply r, User me, int depth, boolean withChildren )
    {
        JSONObject o = new JSONObject( true );
        o.put( "id", r.id ); o.put( "postId", r.postId ); o.put( "content", r.content ); o.put( "type", r.type );
        o.put( "user", user( store.users.get( r.userId ) ) ); o.put( "time", r.time ); o.put( "floor", r.floor );
        o.put( "parentId", r.parentId );
        Reply parent = store.replies.get( r.parentId );
        if( parent != null && depth < 2 ) o.put( "parent", reply( parent, me, depth + 1, false ) );
        List<Reply> below = store.descendants( r.id );
        o.put( "replyCount", below.size() ); o.put( "supportCount", r.supporters.size() );
        if( withChildren )
        {
            Store.sortReplies( below, 2 );
            JSONArray c = new JSONArray();
            for( Reply x : below ) c.add( reply( x, me, 1, false ) );
            o.put( "children", c );
        }
        if( depth == 0 ) { Post p = store.posts.get( r.postId ); if( p != null ) o.put( "post", post( p, me ) ); }
        return o;
    }

    private JSONArray posts( List<Post> list, User me ) { JSONArray a = new JSONArray(); for( Post p : list ) a.add( post( p, me ) ); return a; }

    private JSONArray users( List<User> list ) { JSONArray a = new JSONArray(); for( User u : list ) a.add( user( u ) ); return a; }

    private JSONArray replies( List<Reply> list, User me, boolean withChildren ) { JSONArray a = new JSONArray(); for( Reply r : list ) a.add( reply( r, me, 0, withChildren ) ); return a; }

    private static JSONObject keyValue( String token, User u )
    {
        JSONObject o = new JSONObject( true );
        o.put( "key", token ); o.put( "avatar", String.valueOf( u.id ) );
        return o;
    }

    // ------------------------------------------------------------------ the calls

    private void on( String name, Handler h ) { handlers.put( name, h ); }

    private void register()
    {
        Store s = store;

        // ---- keys, accounts
        on( "getServerPublicKey", ( a, me ) -> publicKeyBase64() );
        on( "sendIdentifyingCode", ( a, me ) -> {
            String phone = a.str( "phone" ), code = s.sendCode( phone );
            System.out.println( "[petlove-server] verification code for " + phone + ": " + code );
            return null;
        } );
        on( "registerAccount", ( a, me ) -> {
            User u = s.register( a.str( "phone" ), a.str( "code" ), decryptPassword( a.str( "pwd" ) ) );
            return keyValue( s.newToken( u ), u );
        } );
        on( "resetPassword", ( a, me ) -> {
            User u = s.resetPassword( a.str( "phone" ), decryptPassword( a.str( "pwd" ) ), a.str( "code" ) );
            return keyValue( s.newToken( u ), u );
        } );
        on( "signIn", ( a, me ) -> {
            User u = s.signIn( a.str( "phone" ), decryptPassword( a.str( "pwd" ) ) );
            return keyValue( s.newToken( u ), u );
        } );

        // ---- people
        on( "getUserDetailInfoById", ( a, me ) -> user( s.user( a.need( "userId" ) ) ) );
        on( "modifyUserInfo", ( a, me ) -> {
            User u = signedIn( me );
            if( a.has( "userId" ) && a.i( "userId", u.id ) != u.id ) throw new Store.Fail( 4010, "not this user" );
            String name = a.str( "name" );
            if( name != null ) { Store.checkText( name ); if( name.trim().isEmpty() ) throw new Store.Fail( 4001, "empty name" ); u.name = name.trim(); }
            Object icon = a.raw( "icon" );
            // A preset face (ProfileFacesAct) comes with its file names only: its thumbnail's name stands for it.
            if( icon instanceof JSONObject && ( ( (JSONObject) icon ).getString( "url" ) != null || ( (JSONObject) icon ).getString( "thumb" ) != null ) )
            {
                JSONObject i = (JSONObject) icon;
                u.icon = i.getString( "url" ) != null ? i.getString( "url" ) : i.getString( "thumb" ); u.iconThumb = i.getString( "thumb" ); u.iconHalfHd = i.getString( "halfHd" ); u.iconHd = i.getString( "hd" );
            }
            if( a.has( "sex" ) ) u.sex = a.str( "sex" );
            for( String d : new String[]{ "birthday", "babyBirthday" } )
                if( a.has( d ) && !a.str( d ).matches( "\\d{8,14}" ) ) throw new Store.Fail( 4001, d + " must be yyyyMMddHHmmss digits" );
            if( a.has( "birthday" ) ) u.birthday = a.str( "birthday" );
            if( a.has( "babyName" ) ) { Store.checkText( a.str( "babyName" ) ); u.babyName = a.str( "babyName" ); }
            if( a.has( "babyBirthday" ) ) u.babyBirthday = a.str( "babyBirthday" );
            if( a.has( "babySex" ) ) u.babySex = a.str( "babySex" );
            return user( u );
        } );
        on( "getAttentionCount", ( a, me ) -> s.user( a.need( "userId" ) ).follows.size() );
        on( "getFollowerCount", ( a, me ) -> { s.user( a.need( "userId" ) ); return s.followersOf( a.need( "userId" ) ).size(); } );
        on( "getAttentionState", ( a, me ) -> me != null && me.follows.contains( a.need( "userId" ) ) );
        on( "attentionUser", ( a, me ) -> { s.follow( signedIn( me ), a.need( "userId" ), true ); return true; } );
        on( "cancelAttention", ( a, me ) -> { s.follow( signedIn( me ), a.need( "userId" ), false ); return false; } );
        on( "getAttentionUsers", ( a, me ) -> {
            List<User> l = new ArrayList<>();
            for( int id : s.user( a.need( "userId" ) ).follows ) l.add( s.users.get( id ) );
            return users( Store.page( l, a.i( "offset", 0 ), a.i( "count", 30 ), null, u -> u.id ) );
        } );
        on( "getFollowers", ( a, me ) -> users( Store.page( s.followersOf( s.user( a.need( "userId" ) ).id ), a.i( "offset", 0 ), a.i( "count", 30 ), null, u -> u.id ) ) );
        on( "searchUsers", ( a, me ) -> users( Store.page( s.searchUsers( a.str( "keyword" ) ), a.i( "offset", 0 ), a.i( "count", 30 ), null, u -> u.id ) ) );

        // ---- boards, tags, sections
        on( "getAllBoardInfo", ( a, me ) -> { JSONArray r = new JSONArray(); for( Board b : s.roots ) r.add( board( b, true ) ); return r; } );
        on( "getEncyclopediaTags", ( a, me ) -> {
            JSONArray r = new JSONArray();
            for( Map.Entry<String, List<Integer>> e : s.sections.entrySet() )
            {
                JSONObject sec = new JSONObject( true );
                sec.put( "name", e.getKey() );
                JSONArray items = new JSONArray();
                for( int id : e.getValue() ) items.add( tag( s.tags.get( id ), me ) );
                sec.put( "items", items );
                r.add( sec );
            }
            return r;
        } );
        on( "getTagsByNames", ( a, me ) -> {
            JSONArray r = new JSONArray();
            for( String n : a.strs( "names" ) ) for( Tag t : s.tags.values() ) if( t.name.equalsIgnoreCase( n ) ) { r.add( tag( t, me ) ); break; }
            return r;
        } );
        on( "searchTag", ( a, me ) -> {
            String kw = a.str( "keyword" );
            List<Tag> l = s.searchTags( kw );
            if( a.bool( "exact" ) ) l.removeIf( t -> kw == null || !t.name.equalsIgnoreCase( kw.trim() ) );
            return tagList( Store.page( l, a.i( "offset", 0 ), a.i( "count", 30 ), null, t -> t.id ), me );
        } );
        on( "getAttentionTags", ( a, me ) -> {
            List<Tag> l = new ArrayList<>();
            for( int id : s.user( a.need( "userId" ) ).tags ) l.add( s.tags.get( id ) );
            return tagList( Store.page( l, a.i( "offset", 0 ), a.i( "count", 30 ), null, t -> t.id ), me );
        } );
        on( "addAttentionTag", ( a, me ) -> { User u = signedIn( me ); Tag t = s.tagById( a.need( "tagId" ) ); u.tags.add( t.id ); t.followers.add( u.id ); return true; } );
        on( "deleteAttentionTag", ( a, me ) -> {
            User u = signedIn( me );
            if( a.has( "userId" ) && a.i( "userId", u.id ) != u.id ) throw new Store.Fail( 4010, "not this user" );
            Tag t = s.tagById( a.need( "tagId" ) ); u.tags.remove( t.id ); t.followers.remove( u.id );
            return false;
        } );

        // ---- post lists
        on( "fetchPostList", ( a, me ) -> {
            List<Post> l = s.queryPosts( me, a.i( "typeId", 0 ), a.str( "keyword" ), a.groups( "filters" ), a.i( "formats", 0 ), a.i( "listType", 15 ), a.ints( "sortTypes" ) );
            return posts( Store.page( l, a.i( "offset", 0 ), a.i( "count", 10 ), a.str( "cursor" ), p -> p.id ), me );
        } );
        on( "fetchPostCount", ( a, me ) -> s.queryPosts( me, a.i( "typeId", 0 ), a.str( "keyword" ), a.groups( "filters" ), a.i( "formats", 0 ), a.i( "listType", 15 ), null ).size() );
        on( "queryPublishPosts", ( a, me ) -> userPosts( a, me, p -> p.userId == a.i( "userId", -1 ) ) );
        on( "queryCollectPosts", ( a, me ) -> userPosts( a, me, p -> p.collectors.contains( a.i( "userId", -1 ) ) ) );
        on( "getAttentionPosts", ( a, me ) -> userPosts( a, me, p -> s.user( a.need( "userId" ) ).attentionPosts.contains( p.id ) ) );

        // ---- one post
        on( "getPost", ( a, me ) -> post( s.post( a.need( "postId" ) ), me ) );
        on( "fetchPostInfo", ( a, me ) -> post( s.post( a.need( "postId" ) ), me ) );
        on( "uploadPictures", ( a, me ) -> {
            User u = signedIn( me );
            Post p = s.publish( u, a.i( "boardId", 0 ), a.str( "title" ), a.str( "note" ), a.str( "summary" ), a.str( "content" ), a.i( "format", 0 ), a.ints( "tagIds" ), pictureNames( a ) );
            return post( p, me );
        } );
        on( "deletePost", ( a, me ) -> { s.deletePost( signedIn( me ), a.need( "postId" ) ); return true; } );
        on( "supportPost", ( a, me ) -> { s.post( a.need( "postId" ) ).supporters.add( signedIn( me ).id ); return s.post( a.need( "postId" ) ).supporters.size(); } );
        on( "queryPostSupportState", ( a, me ) -> me != null && s.post( a.need( "postId" ) ).supporters.contains( me.id ) );
        on( "collectPost", ( a, me ) -> { User u = signedIn( me ); Post p = s.post( a.need( "postId" ) ); p.collectors.add( u.id ); return true; } );
        on( "uncollectPost", ( a, me ) -> { User u = signedIn( me ); Post p = s.post( a.need( "postId" ) ); p.collectors.remove( u.id ); return false; } );
        on( "queryPostCollectState", ( a, me ) -> me != null && s.post( a.need( "postId" ) ).collectors.contains( me.id ) );
        on( "unattentionPost", ( a, me ) -> { signedIn( me ).attentionPosts.remove( a.need( "postId" ) ); return false; } );
        on( "markNotInterested", ( a, me ) -> { User u = signedIn( me ); u.hiddenPosts.add( s.post( a.need( "postId" ) ).id ); return true; } );

        // ---- replies
        on( "uploadPictureList", ( a, me ) -> {
            User u = signedIn( me );
            Reply r = s.addReply( u, a.need( "postId" ), a.i( "replyId", -1 ), a.i( "replyType", 1 ), a.str( "content" ) );
            return reply( r, me, 0, false );
        } );
        on( "fetchPostReplyCount", ( a, me ) -> s.replyCount( s.post( a.need( "postId" ) ).id ) );
        on( "getReplyInfo", ( a, me ) -> reply( s.reply( a.need( "replyId" ) ), me, 0, true ) );
        on( "getPostReplyList", ( a, me ) -> {
            Post p = s.post( a.need( "postId" ) );
            int parent = a.i( "replyId", -1 );
            List<Reply> l = parent > 0 ? s.descendants( s.reply( parent ).id ) : s.repliesOf( p.id );
            if( a.bool( "ownerOnly" ) ) l.removeIf( r -> r.userId != p.userId );
            int[] sort = a.ints( "sortTypes" );
            Store.sortReplies( l, sort == null || sort.length == 0 ? 2 : sort[ 0 ] );
            return replies( Store.page( l, a.i( "offset", 0 ), a.i( "count", 10 ), a.str( "cursor" ), r -> r.id ), me, false );
        } );
        on( "getPostReplys", ( a, me ) -> {
            // The post's direct replies (floors), each with the replies below it as children.
            List<Reply> l = new ArrayList<>();
            for( Reply r : s.repliesOf( s.post( a.need( "postId" ) ).id ) ) if( r.parentId <= 0 ) l.add( r );
            Store.sortReplies( l, 2 );
            return replies( Store.page( l, a.i( "offset", 0 ), 10, a.str( "cursor" ), r -> r.id ), me, true );
        } );
        on( "getReplyReplyList", ( a, me ) -> {
            Reply top = s.reply( a.need( "replyId" ) );
            int parent = a.i( "parentId", -1 );
            List<Reply> l = s.descendants( parent > 0 ? s.reply( parent ).id : top.id );
            if( a.bool( "ownerOnly" ) ) l.removeIf( r -> r.userId != top.userId );
            int[] sort = a.ints( "sortTypes" );
            Store.sortReplies( l, sort == null || sort.length == 0 ? 2 : sort[ 0 ] );
            return replies( Store.page( l, a.i( "offset", 0 ), a.i( "count", 10 ), a.str( "cursor" ), r -> r.id ), me, false );
        } );
        on( "deleteReply", ( a, me ) -> { s.deleteReply( signedIn( me ), a.need( "replyId" ) ); return true; } );
        on( "supportReply", ( a, me ) -> { s.reply( a.need( "replyId" ) ).supporters.add( signedIn( me ).id ); return s.reply( a.need( "replyId" ) ).supporters.size(); } );
        on( "queryReplySupportState", ( a, me ) -> me != null && s.reply( a.need( "replyId" ) ).supporters.contains( me.id ) );
        on( "collectReply", ( a, me ) -> { User u = signedIn( me ); Reply r = s.reply( a.need( "replyId" ) ); r.collectors.add( u.id ); u.collectedReplies.add( r.id ); return true; } );
        on( "uncollectReply", ( a, me ) -> { User u = signedIn( me ); Reply r = s.reply( a.need( "replyId" ) ); r.collectors.remove( u.id ); u.collectedReplies.remove( r.id ); return false; } );
        on( "getReplyCollectState", ( a, me ) -> me != null && s.reply( a.need( "replyId" ) ).collectors.contains( me.id ) );
        on( "getUserReplys", ( a, me ) -> {
            int uid = s.user( a.need( "userId" ) ).id;
            List<Reply> l = new ArrayList<>();
            for( Reply r : s.replies.values() ) if( !r.deleted && r.userId == uid && s.posts.get( r.postId ) != null && !s.posts.get( r.postId ).deleted ) l.add( r );
            Collections.reverse( l );
            return replies( Store.page( l, a.i( "offset", 0 ), a.i( "count", 10 ), null, r -> r.id ), me, false );
        } );
        on( "getCollectReplys", ( a, me ) -> {
            List<Reply> l = new ArrayList<>();
            for( int id : s.user( a.need( "userId" ) ).collectedReplies ) { Reply r = s.replies.get( id ); if( r != null && !r.deleted ) l.add( r ); }
            Collections.reverse( l );
            return replies( Store.page( l, a.i( "offset", 0 ), a.i( "count", 10 ), null, r -> r.id ), me, false );
        } );

        // ---- invitations
        on( "sendInviteAnswer", ( a, me ) -> { s.invite( signedIn( me ), a.need( "userId" ), a.need( "postId" ) ); return true; } );
        on( "deleteInviteUserByPostId", ( a, me ) -> { s.uninvite( signedIn( me ), a.need( "userId" ), a.need( "postId" ) ); return true; } );
        on( "getPostSendInviteUsers", ( a, me ) -> users( Store.page( s.invited( s.post( a.need( "postId" ) ).id, a.need( "userId" ) ), a.i( "offset", 0 ), a.i( "count", 30 ), null, u -> u.id ) ) );
        on( "getPostInviteUsers", ( a, me ) -> users( Store.page( s.invited( s.post( a.need( "postId" ) ).id, null ), a.i( "offset", 0 ), a.i( "count", 30 ), null, u -> u.id ) ) );

        // ---- reports, statistics, crash dumps, update
        on( "reportUser", ( a, me ) -> {
            String content = a.str( "content" );
            if( content == null || content.trim().isEmpty() ) throw new Store.Fail( 4001, "empty report" );
            Map<String, Object> r = new LinkedHashMap<>();
            r.put( "reportedId", a.i( "reportedId", 0 ) ); r.put( "reportedType", a.i( "reportedType", 0 ) );
            r.put( "type", a.i( "type", 0 ) ); r.put( "content", content ); r.put( "userId", me == null ? 0 : me.id );
            s.reports.add( r );
            return s.reports.size();
        } );
        on( "uploadStatistics", ( a, me ) -> {
            Object ev = a.raw( "events" );
            if( ev == null ) throw new Store.Fail( 4001, "no events" );
            if( ev instanceof String )
                try { ev = JSON.parse( (String) ev ); } catch( RuntimeException e ) { throw new Store.Fail( 4001, "events are not JSON" ); }
            int n = ev instanceof Collection ? ( (Collection<?>) ev ).size() : 1;
            statisticsEvents.addAndGet( n );
            return n;
        } );
        on( "uploadCrashDump", ( a, me ) -> {
            String text = a.str( "text" );
            if( text == null ) throw new Store.Fail( 4001, "no dump" );
            crashDumps.add( a.str( "fileName" ) + "\n" + text );
            return crashDumps.size();
        } );
        on( "getUpdateInfo", ( a, me ) -> {
            JSONObject o = new JSONObject( true );
            o.put( "versionCode", versionCode ); o.put( "versionName", versionName );
            o.put( "url", versionUrl ); o.put( "description", versionDescription );
            return o;
        } );
    }

    private JSONArray tagList( List<Tag> l, User me ) { JSONArray r = new JSONArray(); for( Tag t : l ) r.add( tag( t, me ) ); return r; }

    /** A user's posts (published / collected / followed): filterId a board (0 = all), cursor a format mask. */
    private JSONArray userPosts( Args a, User me, java.util.function.Predicate<Post> which )
    {
        Board b = store.boards.get( a.i( "filterId", 0 ) );
        List<Post> l = new ArrayList<>();
        for( Post p : store.posts.values() )
            if( !p.deleted && which.test( p ) && ( b == null || Store.inBoard( p, b ) ) && Store.formatMatches( a.i( "cursor", 0 ), p.format ) ) l.add( p );
        store.sortPosts( l, null );
        return posts( Store.page( l, a.i( "offset", 0 ), a.i( "count", 10 ), null, p -> p.id ), me );
    }
}
