// Stand-in for the app's forum server, which can't be had: the data and the rules behind /api/*.
// Everything lives in memory and is lost when the server stops; the server listens on loopback only.
package com.lorsalix.petlove.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** In-memory forum data. Every public method is called under the store's lock (see ForumApi). */
final class Store
{
    /** Content type codes; a root board's id is its type code, sub-boards take the next ids. */
    static final int NEWS = 0x10001, WIKI = 0x20001, ADOPT = 0x40001, DYNAMIC = 0x80001, FOUNDPET = 0x100001;
    /** Texts holding one of these words are refused with code 4056. */
    static final List<String> BANNED_WORDS = Arrays.asList( "spam-banned", "forbidden-word" );
    /** How many users one user may invite to answer one post (EditorAsksInviteAct's maxInviteCount). */
    static final int INVITE_LIMIT = 15;

    static final class User
    {
        // Unset profile fields stay null (the app parses birthdays as numbers and shows null as "not set").
        int id; String phone, password, name, icon, iconThumb, iconHalfHd, iconHd, birthday, sex, babyName, babyBirthday, babySex;
        final Set<Integer> follows = new LinkedHashSet<>(), tags = new LinkedHashSet<>();
        final Set<Integer> collectedReplies = new LinkedHashSet<>();
        final Set<Integer> attentionPosts = new LinkedHashSet<>(), hiddenPosts = new HashSet<>();
    }

    static final class Board
    {
        int id; String name, uuid; Board parent; final List<Board> children = new ArrayList<>();
        Board root() { return parent == null ? this : parent.root(); }
    }

    static final class Tag { int id; String name; final Set<Integer> followers = new LinkedHashSet<>(); }

    static final class Post
    {
        int id, userId, format; Board board; String name, note, summary, content; long buildTime, lastReplyTime;
        boolean pinned, essence, deleted; int nextFloor = 1;
        final List<String> images = new ArrayList<>();
        final List<Integer> tags = new ArrayList<>();
        final Set<Integer> supporters = new LinkedHashSet<>(), collectors = new LinkedHashSet<>();
    }

    static final class Reply
    {
        int id, postId, parentId = -1, userId, type, floor; String content; long time; boolean deleted;
        final Set<Integer> supporters = new LinkedHashSet<>(), collectors = new LinkedHashSet<>();
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Board> boards = new LinkedHashMap<>();
    final List<Board> roots = new ArrayList<>();
    final Map<Integer, Tag> tags = new LinkedHashMap<>();
    final LinkedHashMap<String, List<Integer>> sections = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Reply> replies = new LinkedHashMap<>();
    /** post id -> inviter id -> invited user ids */
    final Map<Integer, Map<Integer, LinkedHashSet<Integer>>> invites = new HashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, byte[]> pictures = new LinkedHashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    private int nextUser = 10001, nextPost = 101, nextReply = 5001, nextTag = 301;
    private long clock = 0;
    /** While > 0 (seeding), now() hands out this time and moves it on by two hours. */
    long seedClock = 0;
    private final Random random = new Random();

    static final class Fail extends RuntimeException
    {
        final int code;
        Fail( int code, String msg ) { super( msg ); this.code = code; }
    }

    // ------------------------------------------------------------------ time

    /**
     * yyyyMMddHHmmss of now in GMT+8, the zone the app reads these numbers in; successive calls
     * never repeat, so orders by time are stable.
     */
    long now()
    {
        long t = Math.max( System.currentTimeMillis(), clock + 1000 );
        if( seedClock > 0 ) { t = seedClock; seedClock += 2 * 3600 * 1000L; }
        else clock = t;
        // The app reads these times as GMT+8 (AppUtils.parseNumericDateGmt8), whatever the zone here.
        SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHHmmss", Locale.US );
        format.setTimeZone( TimeZone.getTimeZone( "GMT+8" ) );
        return Long.parseLong( format.format( new Date( t ) ) );
    }

    // ------------------------------------------------------------------ accounts

    User user( int id ) { User u = users.get( id ); if( u == null ) throw new Fail( 4040, "no such user" ); return u; }

    User byPhone( String phone )
    {
        for( User u : users.values() ) if( u.phone.equals( phone ) ) return u;
        return null;
    }

    String sendCode( String phone )
    {
        if( phone == null || phone.isEmpty() ) throw new Fail( 4001, "phone missing" );
        String code = String.format( "%06d", random.nextInt( 1000000 ) );
        codes.put( phone, code );
        return code;
    }

    private void useCode( String phone, String code )
    {
        if( code == null || !code.equals( codes.get( phone ) ) ) throw new Fail( 4014, "wrong or expired verification code" );
        codes.remove( phone );
    }

    User register( String phone, String code, String password )
    {
        if( phone == null || phone.isEmpty() || password == null || password.isEmpty() ) throw new Fail( 4001, "phone or password missing" );
        if( byPhone( phone ) != null ) throw new Fail( 4013, "account already exists" );
        useCode( phone, code );
        return addUser( phone, password, "user" + phone.substring( Math.max( 0, phone.length() - 4 ) ) );
    }

    User addUser( String phone, String password, String name )
    {
        User u = new User();
        u.id = nextUser++; u.phone = phone; u.password = password; u.name = name;
        // Every account starts with the default avatar picture, as the app shows one for every user.
        if( !pictures.containsKey( "avatar" ) ) pictures.put( "avatar", png( 64, 64, 0xB0BEC5, 0x455A64 ) );
        u.icon = "avatar";
        users.put( u.id, u );
        return u;
    }

    User resetPassword( String phone, String password, String code )
    {
        User u = byPhone( phone );
        if( u == null ) throw new Fail( 4012, "no such account" );
        if( password == null || password.isEmpty() ) throw new Fail( 4001, "password missing" );
        useCode( phone, code );
        u.password = password;
        return u;
    }

    User signIn( String phone, String password )
    {
        User u = byPhone( phone );
        if( u == null ) throw new Fail( 4012, "no such account" );
        if( !u.password.equals( password ) ) throw new Fail( 4011, "wrong password" );
        return u;
    }

    String newToken( User u )
    {
        String t = UUID.randomUUID().toString().replace( "-", "" );
        tokens.put( t, u.id );
        return t;
    }

    void follow( User me, int other, boolean on )
    {
        user( other );
        if( other == me.id ) throw new Fail( 4001, "cannot follow oneself" );
        if( on ) me.follows.add( other ); else me.follows.remove( other );
    }

    List<User> followersOf( int id )
    {
        List<User> r = new ArrayList<>();
        for( User u : users.values() ) if( u.follows.contains( id ) ) r.add( u );
        return r;
    }

    List<User> searchUsers( String keyword )
    {
        List<User> r = new ArrayList<>();
        for( User u : users.values() ) if( matches( keyword, u.name, u.phone ) ) r.add( u );
        return r;
    }

    // ------------------------------------------------------------------ boards and tags

    Board addBoard( int id, String name, Board parent )
    {
        Board b = new Board();
        b.id = id; b.name = name; b.parent = parent; b.uuid = UUID.nameUUIDFromBytes( ( "board" + id ).getBytes() ).toString();
        boards.put( id, b );
        if( parent == null ) roots.add( b ); else parent.children.add( b );
        return b;
    }

    Tag tag( String name )
    {
        for( Tag t : tags.values() ) if( t.name.equalsIgnoreCase( name ) ) return t;
        Tag t = new Tag();
        t.id = nextTag++; t.name = name;
        tags.put( t.id, t );
        return t;
    }

    Tag tagById( int id ) { Tag t = tags.get( id ); if( t == null ) throw new Fail( 4040, "no such tag" ); return t; }

    List<Tag> searchTags( String keyword )
    {
        List<Tag> r = new ArrayList<>();
        for( Tag t : tags.values() ) if( matches( keyword, t.name ) ) r.add( t );
        r.sort( ( a, b ) -> postCountOfTag( b.id ) - postCountOfTag( a.id ) );
        return r;
    }

    int postCountOfTag( int tagId )
    {
        int n = 0;
        for( Post p : posts.values() ) if( !p.deleted && p.tags.contains( tagId ) ) n++;
        return n;
    }

    // ------------------------------------------------------------------ posts

    Post post( int id ) { Post p = posts.get( id ); if( p == null || p.deleted ) throw new Fail( 4040, "no such post" ); return p; }

    static void checkText( String... texts )
    {
        for( String s : texts )
            if( s != null )
                for( String w : BANNED_WORDS )
                    if( s.toLowerCase( Locale.ROOT ).contains( w ) ) throw new Fail( 4056, "illegal content" );
    }

    /** Publishes a post; images are the names of stored pictures in their order in the text. */
    Post publish( User u, int boardId, String title, String note, String summary, String content, int format, int[] tagIds, List<String> images )
    {
        if( content == null ) content = "";
        checkText( title, summary, content );
        Board b = boards.get( boardId );
        if( b == null ) b = boards.get( format );
        if( b == null ) throw new Fail( 4001, "no such board" );
        if( ( title == null || title.trim().isEmpty() ) && content.trim().isEmpty() ) throw new Fail( 4001, "empty post" );
        Post p = new Post();
        p.id = nextPost++; p.userId = u.id; p.board = b; p.format = b.root().id;
        p.name = title == null ? "" : title; p.note = note; p.content = content;
        p.summary = summaryOf( summary == null || summary.trim().isEmpty() ? content : summary, 100 );
        p.buildTime = p.lastReplyTime = now();
        for( String src : imageSources( content ) ) if( !p.images.contains( src ) ) p.images.add( src );
        if( images != null )
            for( String name : images )
            {
                boolean shown = false;
                for( String x : p.images ) shown |= stem( x ).equals( stem( name ) );
                if( !shown ) p.images.add( name );
            }
        if( tagIds != null ) for( int t : tagIds ) if( tags.containsKey( t ) && !p.tags.contains( t ) ) p.tags.add( t );
        posts.put( p.id, p );
        return p;
    }

    static List<String> imageSources( String html )
    {
        List<String> r = new ArrayList<>();
        Matcher m = Pattern.compile( "<img[^>]*?src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE ).matcher( html == null ? "" : html );
        while( m.find() ) r.add( m.group( 1 ) );
        return r;
    }

    static String textOf( String html )
    {
        return html == null ? "" : html.replaceAll( "<[^>]*>", " " ).replace( "&nbsp;", " " ).replace( "&lt;", "<" )
            .replace( "&gt;", ">" ).replace( "&amp;", "&" ).replaceAll( "\\s+", " " ).trim();
    }

    static String summaryOf( String html, int max )
    {
        String t = textOf( html );
        return t.length() <= max ? t : t.substring( 0, max );
    }

    /** A post is listed under a board when it sits in it or in one of its sub-boards. */
    static boolean inBoard( Post p, Board b )
    {
        for( Board x = p.board; x != null; x = x.parent ) if( x == b ) return true;
        return false;
    }

    static boolean formatMatches( int mask, int format ) { return mask <= 0 || ( mask & format ) == format; }

    static boolean matches( String keyword, String... fields )
    {
        if( keyword == null || keyword.trim().isEmpty() ) return true;
        for( String term : keyword.trim().toLowerCase( Locale.ROOT ).split( "\\s+" ) )
        {
            boolean found = false;
            for( String f : fields ) if( f != null && f.toLowerCase( Locale.ROOT ).contains( term ) ) { found = true; break; }
            if( !found ) return false;
        }
        return true;
    }

    /**
     * The posts a list asks for. boardId: a board (with its sub-boards), anything else = all boards.
     * formatMask: OR of the type codes wanted (0 = all). filters: per group, a post needs one of the
     * group's tag ids. listKind: 4 or 8 pinned only, 2 essence only, 7 or 11 the unpinned ones,
     * other values everything. sort (first element): 3 last reply, 4 hot, otherwise newest first.
     */
    List<Post> queryPosts( User viewer, int boardId, String keyword, List<List<Integer>> filters, int formatMask, int listKind, int[] sort )
    {
        Board b = boards.get( boardId );
        List<Post> r = new ArrayList<>();
        for( Post p : posts.values() )
        {
            if( p.deleted || ( viewer != null && viewer.hiddenPosts.contains( p.id ) ) ) continue;
            if( b != null && !inBoard( p, b ) ) continue;
            if( !formatMatches( formatMask, p.format ) ) continue;
            if( ( listKind == 4 || listKind == 8 ) && !p.pinned ) continue;
            if( listKind == 2 && !p.essence ) continue;
            if( ( listKind == 7 || listKind == 11 ) && p.pinned ) continue;
            if( !tagFilter( p, filters ) ) continue;
            if( keyword != null && !keyword.trim().isEmpty() )
            {
                StringBuilder tagNames = new StringBuilder();
                for( int t : p.tags ) tagNames.append( tags.get( t ).name ).append( ' ' );
                User a = users.get( p.userId );
                if( !matches( keyword, p.name, textOf( p.content ), p.board.name, tagNames.toString(), a == null ? null : a.name ) ) continue;
            }
            r.add( p );
        }
        sortPosts( r, sort );
        return r;
    }

    static boolean tagFilter( Post p, List<List<Integer>> filters )
    {
        if( filters == null ) return true;
        for( List<Integer> group : filters )
        {
            if( group == null || group.isEmpty() ) continue;
            boolean any = false;
            for( Integer t : group ) if( t != null && p.tags.contains( t ) ) { any = true; break; }
            if( !any ) return false;
        }
        return true;
    }

    void sortPosts( List<Post> list, int[] sort )
    {
        int s = sort == null || sort.length == 0 ? 13 : sort[ 0 ];
        Comparator<Post> newest = ( a, b ) -> a.buildTime != b.buildTime ? Long.compare( b.buildTime, a.buildTime ) : b.id - a.id;
        if( s == 3 ) list.sort( Comparator.comparingLong( ( Post p ) -> -p.lastReplyTime ).thenComparing( newest ) );
        else if( s == 4 ) list.sort( Comparator.comparingInt( ( Post p ) -> -( replyCount( p.id ) + p.supporters.size() ) ).thenComparing( newest ) );
        else list.sort( newest );
    }

    /** One page: after the item whose id is the cursor when it is in the list, else from offset. */
    static <T> List<T> page( List<T> all, int offset, int count, String cursor, java.util.function.ToIntFunction<T> id )
    {
        int start = Math.max( 0, offset );
        if( cursor != null && cursor.matches( "-?\\d+" ) )
        {
            int c = Integer.parseInt( cursor );
            for( int i = 0; i < all.size(); i++ ) if( id.applyAsInt( all.get( i ) ) == c ) { start = i + 1; break; }
        }
        if( count <= 0 ) count = 10;
        return new ArrayList<>( all.subList( Math.min( start, all.size() ), Math.min( all.size(), start + count ) ) );
    }

    void deletePost( User u, int id )
    {
        Post p = post( id );
        if( p.userId != u.id ) throw new Fail( 4001, "not your post" );
        p.deleted = true;
    }

    // ------------------------------------------------------------------ replies

    Reply reply( int id ) { Reply r = replies.get( id ); if( r == null || r.deleted ) throw new Fail( 4040, "no such reply" ); return r; }

    Reply addReply( User u, int postId, int parentId, int type, String content )
    {
        Post p = post( postId );
        if( content == null || textOf( content ).isEmpty() && imageSources( content ).isEmpty() ) throw new Fail( 4001, "empty reply" );
        checkText( content );
        if( parentId > 0 && reply( parentId ).postId != postId ) throw new Fail( 4001, "reply belongs to another post" );
        Reply r = new Reply();
        r.id = nextReply++; r.postId = postId; r.parentId = parentId > 0 ? parentId : -1; r.userId = u.id;
        r.type = type > 0 ? type : 1; r.content = content; r.time = now(); r.floor = p.nextFloor++;
        p.lastReplyTime = r.time;
        replies.put( r.id, r );
        if( p.userId != u.id ) u.attentionPosts.add( postId );
        return r;
    }

    List<Reply> repliesOf( int postId )
    {
        List<Reply> r = new ArrayList<>();
        for( Reply x : replies.values() ) if( !x.deleted && x.postId == postId ) r.add( x );
        return r;
    }

    int replyCount( int postId ) { return repliesOf( postId ).size(); }

    /** Every live reply below the given one, at any depth, oldest first. */
    List<Reply> descendants( int replyId )
    {
        List<Reply> r = new ArrayList<>();
        for( Reply x : replies.values() )
        {
            if( x.deleted ) continue;
            for( Reply up = replies.get( x.parentId ); up != null; up = replies.get( up.parentId ) )
                if( up.id == replyId ) { r.add( x ); break; }
        }
        return r;
    }

    /** sort 1: newest first, 2: oldest first (also floor order), 3: most supported first. */
    static void sortReplies( List<Reply> list, int sort )
    {
        if( sort == 1 ) list.sort( ( a, b ) -> b.floor - a.floor );
        else if( sort == 3 ) list.sort( ( a, b ) -> a.supporters.size() != b.supporters.size() ? b.supporters.size() - a.supporters.size() : a.floor - b.floor );
        else list.sort( ( a, b ) -> a.floor - b.floor );
    }

    void deleteReply( User u, int id )
    {
        Reply r = reply( id );
        if( r.userId != u.id ) throw new Fail( 4001, "not your reply" );
        r.deleted = true;
        for( Reply d : descendants( id ) ) d.deleted = true;
    }

    // ------------------------------------------------------------------ invitations

    void invite( User inviter, int userId, int postId )
    {
        post( postId ); user( userId );
        LinkedHashSet<Integer> set = invites.computeIfAbsent( postId, k -> new HashMap<>() ).computeIfAbsent( inviter.id, k -> new LinkedHashSet<>() );
        if( set.contains( userId ) ) return;
        if( set.size() >= INVITE_LIMIT ) throw new Fail( 4290, "invitation limit reached" );
        set.add( userId );
        users.get( userId ).attentionPosts.add( postId );
    }

    void uninvite( User inviter, int userId, int postId )
    {
        Map<Integer, LinkedHashSet<Integer>> m = invites.get( postId );
        if( m == null || m.get( inviter.id ) == null || !m.get( inviter.id ).remove( userId ) ) throw new Fail( 4040, "no such invitation" );
    }

    List<User> invited( int postId, Integer inviter )
    {
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        for( Map.Entry<Integer, LinkedHashSet<Integer>> e : invites.getOrDefault( postId, Collections.emptyMap() ).entrySet() )
            if( inviter == null || e.getKey().equals( inviter ) ) ids.addAll( e.getValue() );
        List<User> r = new ArrayList<>();
        for( int id : ids ) r.add( users.get( id ) );
        return r;
    }

    // ------------------------------------------------------------------ pictures

    /** A picture by exact name, else by its stem (text before the first '_' or '.'): "ab12_7", "ab12_hd.png" -> "ab12". */
    byte[] picture( String name )
    {
        byte[] b = pictures.get( name );
        if( b != null ) return b;
        String stem = stem( name );
        for( Map.Entry<String, byte[]> e : pictures.entrySet() ) if( stem( e.getKey() ).equals( stem ) ) return e.getValue();
        return null;
    }

    static String stem( String name )
    {
        int cut = name.length();
        for( char c : new char[]{ '_', '.' } ) { int i = name.indexOf( c ); if( i > 0 ) cut = Math.min( cut, i ); }
        return name.substring( 0, cut );
    }

    /** A small RGB PNG, a two-colour diagonal pattern, made without any image library. */
    static byte[] png( int w, int h, int rgb1, int rgb2 )
    {
        try
        {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for( int y = 0; y < h; y++ )
            {
                raw.write( 0 );
                for( int x = 0; x < w; x++ )
                {
                    int c = ( ( x + y ) / 8 ) % 2 == 0 ? rgb1 : rgb2;
                    raw.write( c >> 16 & 255 ); raw.write( c >> 8 & 255 ); raw.write( c & 255 );
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try( DeflaterOutputStream d = new DeflaterOutputStream( z ) ) { raw.writeTo( d ); }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write( new byte[]{ (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 } );
            chunk( out, "IHDR", ByteBuffer.allocate( 13 ).putInt( w ).putInt( h ).put( (byte) 8 ).put( (byte) 2 ).put( (byte) 0 ).put( (byte) 0 ).put( (byte) 0 ).array() );
            chunk( out, "IDAT", z.toByteArray() );
            chunk( out, "IEND", new byte[ 0 ] );
            return out.toByteArray();
        }
        catch( java.io.IOException e ) { throw new IllegalStateException( e ); }
    }

    private static void chunk( ByteArrayOutputStream out, String type, byte[] data )
    {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes( java.nio.charset.StandardCharsets.US_ASCII );
        crc.update( t ); crc.update( data );
        out.writeBytes( ByteBuffer.allocate( 4 ).putInt( data.length ).array() );
        out.writeBytes( t ); out.writeBytes( data );
        out.writeBytes( ByteBuffer.allocate( 4 ).putInt( (int) crc.getValue() ).array() );
    }
}
