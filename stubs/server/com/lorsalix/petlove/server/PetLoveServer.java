// Stand-in for the app's forum server, which can't be had: an in-memory HTTP server on loopback only
// (127.0.0.1), own code written from what PostApi sends and what the app reads back.
package com.lorsalix.petlove.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server stand-in. {@code PetLoveServer.start(0)} starts it in-process on the first free port
 * from {@link #BASE_PORT};
 * {@code java ... com.lorsalix.petlove.server.PetLoveServer [port]} starts it from the command line
 * (default port {@link #BASE_PORT}). Answers:
 * <ul>
 * <li>{@code /api/<PostApi method>}: GET query or POST JSON body, headers token/userid, answer {code,msg,data};</li>
 * <li>{@code /product/app/config/serverlist.txt}: {"servers":[{"name":"dataserver","host":"127.0.0.1:<port>"}]};</li>
 * <li>{@code /release/pictures/<name>}: uploaded and seeded pictures;</li>
 * <li>{@code /product/PetLove/res/{user_license_agreement_cn,disclaimer,posting_rules}.html};</li>
 * <li>{@code /reader/public/res/config.json} (HttpDispatcher's demo) and {@code /getsharecontent?type=&id=}.</li>
 * </ul>
 * The newest app version (getUpdateInfo) is {@link #DEFAULT_VERSION_CODE} ("1.0.5", the app's own
 * version, so the app is up to date) until {@link #setLatestVersion} changes it.
 */
public final class PetLoveServer
{
    public static final int BASE_PORT = 18080;
    public static final int DEFAULT_VERSION_CODE = 105;
    public static final String DEFAULT_VERSION_NAME = "1.0.5";

    private static final String[] PAGES = { "user_license_agreement_cn", "disclaimer", "posting_rules" };

    private final HttpServer http;
    private final ExecutorService pool;
    private final ForumApi api = new ForumApi();

    private PetLoveServer( HttpServer http )
    {
        this.http = http;
        this.pool = Executors.newFixedThreadPool( 8, r -> { Thread t = new Thread( r, "petlove-server" ); t.setDaemon( true ); return t; } );
        http.setExecutor( pool );
        http.createContext( "/", this::serve );
        http.start();
    }

    /** Starts a server on 127.0.0.1:port, or on the first free port from BASE_PORT when port is 0. */
    public static PetLoveServer start( int port ) throws IOException
    {
        if( port < 0 || port > 65535 ) throw new IllegalArgumentException( "port must be 0..65535: " + port );
        for( int p = port == 0 ? BASE_PORT : port; p <= 65535; p++ )
        {
            try { return new PetLoveServer( HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), p ), 50 ) ); }
            catch( BindException e ) { if( port != 0 ) throw e; }
        }
        throw new BindException( "no free port from " + BASE_PORT );
    }

    public int port() { return http.getAddress().getPort(); }

    /** "127.0.0.1:<port>", the form the app's server list and "dataserver" preference use. */
    public String host() { return "127.0.0.1:" + port(); }

    public void stop()
    {
        http.stop( 0 );
        pool.shutdownNow();
    }

    // ------------------------------------------------------------------ Java API for tests

    /** The last verification code sent to a phone (there is no SMS), null when none is pending. */
    public String lastCode( String phone ) { synchronized( api.store ) { return api.store.codes.get( phone ); } }

    /** What getUpdateInfo answers from now on. */
    public void setLatestVersion( int versionCode, String versionName, String url, String description )
    {
        api.versionCode = versionCode; api.versionName = versionName;
        api.versionUrl = url == null ? "" : url; api.versionDescription = description == null ? "" : description;
    }

    /** Events received through uploadStatistics. */
    public int statisticsEvents() { return api.statisticsEvents.get(); }

    /** Crash dumps received, each "<file name>\n<text>". */
    public List<String> crashDumps() { synchronized( api.crashDumps ) { return new ArrayList<>( api.crashDumps ); } }

    /** Reports and feedback received (reportedId, reportedType, type, content, userId). */
    public List<Map<String, Object>> reports() { synchronized( api.store ) { return new ArrayList<>( api.store.reports ); } }

    /** How often an /api method was called. */
    public int calls( String method ) { synchronized( api.calls ) { return api.calls.containsKey( method ) ? api.calls.get( method ).get() : 0; } }

    /** Pins or unpins a post, as a board's moderator would: pinned posts fill the pinned blocks and the headline banner. */
    public void pin( int postId, boolean pinned ) { synchronized( api.store ) { api.store.post( postId ).pinned = pinned; } }

    /** A stored picture's bytes, or null. */
    public byte[] picture( String name ) { synchronized( api.store ) { return api.store.picture( name ); } }

    /** Adds a tag (or finds the one of that name) and returns its id. */
    public int addTag( String name ) { synchronized( api.store ) { return api.store.tag( name ).id; } }

    /** Runs one API call in-process, as the HTTP route would: the answer {code, msg, data}. */
    public JSONObject call( String method, Map<String, Object> args, String token )
    {
        JSONObject body = args == null ? new JSONObject() : new JSONObject( new LinkedHashMap<>( args ) );
        return JSON.parseObject( JSON.toJSONString( api.call( method, new ForumApi.Args( Collections.emptyMap(), body ), token, null ),
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue ) );
    }

    /** The public key handed out by /api/getServerPublicKey (Base64 X.509). */
    public String publicKey() { return api.publicKeyBase64(); }

    // ------------------------------------------------------------------ HTTP

    private void serve( HttpExchange ex ) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> query = parseQuery( ex.getRequestURI().getRawQuery() );
            if( path.startsWith( "/api/" ) ) { api( ex, path.substring( 5 ), query ); return; }
            if( path.equals( "/product/app/config/serverlist.txt" ) )
            {
                send( ex, 200, "text/plain; charset=utf-8", ( "{\"servers\":[{\"name\":\"dataserver\",\"host\":\"" + host() + "\"}]}" ).getBytes( StandardCharsets.UTF_8 ) );
                return;
            }
            if( path.startsWith( "/release/pictures/" ) )
            {
                byte[] b = picture( path.substring( "/release/pictures/".length() ) );
                if( b == null ) send( ex, 404, "text/plain", "no such picture".getBytes( StandardCharsets.UTF_8 ) );
                else send( ex, 200, b.length > 3 && b[ 1 ] == 'P' && b[ 2 ] == 'N' ? "image/png" : "image/jpeg", b );
                return;
            }
            for( String page : PAGES )
                if( path.equals( "/product/PetLove/res/" + page + ".html" ) ) { send( ex, 200, "text/html; charset=utf-8", page( page ) ); return; }
            if( path.equals( "/reader/public/res/config.json" ) )
            {
                send( ex, 200, "application/json; charset=utf-8", ( "{\"name\":\"petlove-server stand-in\",\"version\":1,\"dataserver\":\"" + host() + "\"}" ).getBytes( StandardCharsets.UTF_8 ) );
                return;
            }
            if( path.equals( "/getsharecontent" ) ) { share( ex, query ); return; }
            send( ex, 404, "text/plain", ( "not found: " + path ).getBytes( StandardCharsets.UTF_8 ) );
        }
        catch( RuntimeException e )
        {
            e.printStackTrace();
            send( ex, 500, "text/plain", String.valueOf( e ).getBytes( StandardCharsets.UTF_8 ) );
        }
        finally
        {
            ex.close();
        }
    }

    private void api( HttpExchange ex, String method, Map<String, List<String>> query ) throws IOException
    {
        JSONObject body = null;
        if( "POST".equalsIgnoreCase( ex.getRequestMethod() ) )
        {
            String text;
            try( InputStream in = ex.getRequestBody() ) { text = new String( in.readAllBytes(), StandardCharsets.UTF_8 ).trim(); }
            if( !text.isEmpty() )
            {
                try { body = JSON.parseObject( text ); }
                catch( RuntimeException e )
                {
                    JSONObject r = new JSONObject( true );
                    r.put( "code", 4001 ); r.put( "msg", "body is not a JSON object" ); r.put( "data", null );
                    sendJson( ex, r );
                    return;
                }
            }
        }
        String token = ex.getRequestHeaders().getFirst( "token" ), userId = ex.getRequestHeaders().getFirst( "userid" );
        sendJson( ex, api.call( method, new ForumApi.Args( query, body ), token == null ? null : token.trim(), userId == null ? null : userId.trim() ) );
    }

    private static void sendJson( HttpExchange ex, JSONObject r ) throws IOException
    {
        send( ex, 200, "application/json; charset=utf-8", JSON.toJSONString( r, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue ).getBytes( StandardCharsets.UTF_8 ) );
    }

    private static void send( HttpExchange ex, int status, String type, byte[] body ) throws IOException
    {
        ex.getResponseHeaders().set( "Content-Type", type );
        ex.sendResponseHeaders( status, body.length == 0 ? -1 : body.length );
        if( body.length > 0 ) try( OutputStream out = ex.getResponseBody() ) { out.write( body ); }
    }

    static Map<String, List<String>> parseQuery( String raw )
    {
        Map<String, List<String>> m = new LinkedHashMap<>();
        if( raw == null || raw.isEmpty() ) return m;
        for( String part : raw.split( "&" ) )
        {
            if( part.isEmpty() ) continue;
            int eq = part.indexOf( '=' );
            String k = URLDecoder.decode( eq < 0 ? part : part.substring( 0, eq ), StandardCharsets.UTF_8 );
            String v = eq < 0 ? "" : URLDecoder.decode( part.substring( eq + 1 ), StandardCharsets.UTF_8 );
            m.computeIfAbsent( k, x -> new ArrayList<>() ).add( v );
        }
        return m;
    }

    private static String esc( String s )
    {
        return s == null ? "" : s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }

    private static byte[] html( String title, String bodyHtml )
    {
        return ( "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc( title ) + "</title></head><body><h2>"
                + esc( title ) + "</h2>" + bodyHtml + "</body></html>" ).getBytes( StandardCharsets.UTF_8 );
    }

    private static byte[] page( String name )
    {
        switch( name )
        {
        case "user_license_agreement_cn":
            return html( "User licence agreement", "<p>By using this app you agree to treat other members with respect and to post only content you have the right to share.</p>"
                    + "<p>Your account is yours alone; keep your password safe.</p>" );
        case "disclaimer":
            return html( "Disclaimer", "<p>Posts are written by members. Advice on pet health is no replacement for a visit to the vet.</p>" );
        default:
            return html( "Posting rules", "<p>Stay on topic, be kind, no advertising. Posts with banned words are refused.</p>" );
        }
    }

    private void share( HttpExchange ex, Map<String, List<String>> query ) throws IOException
    {
        int type, id;
        try
        {
            type = Integer.parseInt( query.getOrDefault( "type", Collections.singletonList( "1" ) ).get( 0 ) );
            id = Integer.parseInt( query.getOrDefault( "id", Collections.singletonList( "" ) ).get( 0 ) );
        }
        catch( NumberFormatException e ) { send( ex, 400, "text/plain", "bad type or id".getBytes( StandardCharsets.UTF_8 ) ); return; }
        byte[] page = null;
        synchronized( api.store )
        {
            Store s = api.store;
            if( type == 2 && s.replies.get( id ) != null && !s.replies.get( id ).deleted )
            {
                Store.Reply r = s.replies.get( id );
                Store.User u = s.users.get( r.userId );
                page = html( "Reply on: " + s.posts.get( r.postId ).name, "<p>" + esc( u.name ) + ":</p><p>" + esc( Store.textOf( r.content ) ) + "</p>" );
            }
            else if( type != 2 && s.posts.get( id ) != null && !s.posts.get( id ).deleted )
            {
                Store.Post p = s.posts.get( id );
                Store.User u = s.users.get( p.userId );
                page = html( p.name, "<p>" + esc( u.name ) + " in " + esc( p.board.name ) + "</p><p>" + esc( Store.textOf( p.content ) ) + "</p>" );
            }
        }
        if( page == null ) send( ex, 404, "text/plain", "no such content".getBytes( StandardCharsets.UTF_8 ) );
        else send( ex, 200, "text/html; charset=utf-8", page );
    }

    /** Starts the stand-in on 127.0.0.1:<args[0]> (default BASE_PORT) and runs until killed. */
    public static void main( String[] args ) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt( args[ 0 ] ) : BASE_PORT;
        final PetLoveServer server = start( port );
        Runtime.getRuntime().addShutdownHook( new Thread( server::stop ) );
        System.out.println( "PetLove server stand-in listening on http://" + server.host() + "/ (Ctrl-C stops it)" );
        Thread.currentThread().join();
    }
}
