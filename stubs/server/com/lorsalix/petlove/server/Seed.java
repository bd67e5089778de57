// Stand-in for the app's forum server, which can't be had: the data it starts with (in memory only;
// the server listens on loopback only). Everything is made through the same Store calls that handle
// the users' own posts and replies.
package com.lorsalix.petlove.server;

import com.lorsalix.petlove.server.Store.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Boards: news 0x10001, wiki 0x20001, adopt 0x40001 (sub-boards cats 0x40002, dogs 0x40003, small
 * pets 0x40004), dynamic 0x80001, found pet 0x100001 (sub-boards lost 0x100002, found 0x100003).
 * Users (phone / password): 10001 Alice 13800000001 / alice123, 10002 Bob 13800000002 / bob12345,
 * 10003 Carol 13800000003 / carol123, 10004 Dave 13800000004 / dave1234. Alice follows Bob and
 * Carol; Bob and Carol follow Alice; Alice follows the tag Cat.
 * Posts 101-118 in the order below (pinned: 101 news, 109 adopt (also essence), 113 dynamic,
 * 116 found pet), made over the ten days before the start; replies 5001-5007 (5002 answers 5001,
 * 5005 answers 5004); Dave invited Carol to answer 115. Tags 301-311 (sections Species: Cat, Dog,
 * Rabbit, Hamster; Topic: Feeding, Health, Training, Grooming; then Adoption, Lost and found,
 * Daily life). Pictures are named seed01, seed02, ... (PNGs the server draws itself; seed01 and
 * seed02 are Alice's and Bob's avatars), and the fifteen preset faces go by the names the app sends.
 */
final class Seed
{
    static void fill( ForumApi api )
    {
        Store s = api.store;
        s.seedClock = System.currentTimeMillis() - 10 * 24 * 3600 * 1000L;

        s.addBoard( Store.NEWS, "News", null );
        s.addBoard( Store.WIKI, "Encyclopedia", null );
        Board adopt = s.addBoard( Store.ADOPT, "Adopt", null );
        s.addBoard( Store.ADOPT + 1, "Cats", adopt );
        s.addBoard( Store.ADOPT + 2, "Dogs", adopt );
        s.addBoard( Store.ADOPT + 3, "Small pets", adopt );
        s.addBoard( Store.DYNAMIC, "Dynamic", null );
        Board found = s.addBoard( Store.FOUNDPET, "Found pet", null );
        s.addBoard( Store.FOUNDPET + 1, "Lost", found );
        s.addBoard( Store.FOUNDPET + 2, "Found", found );

        section( s, "Species", "Cat", "Dog", "Rabbit", "Hamster" );
        section( s, "Topic", "Feeding", "Health", "Training", "Grooming" );
        s.tag( "Adoption" ); s.tag( "Lost and found" ); s.tag( "Daily life" );

        User alice = s.addUser( "13800000001", "alice123", "Alice" );
        User bob = s.addUser( "13800000002", "bob12345", "Bob" );
        User carol = s.addUser( "13800000003", "carol123", "Carol" );
        User dave = s.addUser( "13800000004", "dave1234", "Dave" );
        alice.icon = picture( s, 0xE57373, 0xFFFFFF );
        bob.icon = picture( s, 0x64B5F6, 0xFFFFFF );
        alice.sex = "female"; alice.birthday = "19900512000000"; alice.babyName = "Mimi"; alice.babySex = "female"; alice.babyBirthday = "20200301000000";
        bob.sex = "male";
        alice.follows.addAll( Arrays.asList( bob.id, carol.id ) );
        bob.follows.add( alice.id );
        carol.follows.add( alice.id );
        alice.tags.add( s.tag( "Cat" ).id ); s.tag( "Cat" ).followers.add( alice.id );

        // News: one pinned banner post, then 0, 2 and 3 pictures.
        Post n1 = post( s, bob, Store.NEWS, "City opens a new dog park", "The riverside dog park opens this weekend with separate areas for small and large dogs.", 1, "Dog" );
        n1.pinned = true;
        post( s, carol, Store.NEWS, "Vaccination days in spring", "Free vaccination days for cats and dogs run every Saturday in April.", 0, "Health" );
        post( s, bob, Store.NEWS, "Pet show results", "Over two hundred pets took part in this year's show; the photos are below.", 2 );
        post( s, alice, Store.NEWS, "Shelter open day", "The shelter invites everyone to meet the animals waiting for a home.", 3, "Adoption" );

        // Wiki: tagged articles for the encyclopedia filter.
        post( s, carol, Store.WIKI, "How much should a cat eat", "An adult cat needs about 200 to 250 kcal a day, split over two or three meals.", 1, "Cat", "Feeding" );
        post( s, carol, Store.WIKI, "Signs of a healthy dog", "Clear eyes, a moist nose, a shiny coat and steady energy are good signs.", 1, "Dog", "Health" );
        post( s, bob, Store.WIKI, "Litter training a rabbit", "Put a litter tray where the rabbit already goes and reward it with a treat.", 0, "Rabbit", "Training" );
        post( s, alice, Store.WIKI, "Brushing a long-haired cat", "Brush a little every day so the coat never mats.", 1, "Cat", "Grooming" );

        // Adopt (sub-boards), one pinned.
        Post a1 = post( s, alice, Store.ADOPT + 1, "Two kittens need a home", "Two ten-week-old kittens, litter trained, looking for a family together.", 2, "Cat", "Adoption" );
        a1.pinned = true; a1.essence = true;
        post( s, bob, Store.ADOPT + 2, "Friendly beagle for adoption", "Three years old, good with children, vaccinated.", 1, "Dog", "Adoption" );
        post( s, dave, Store.ADOPT + 3, "Hamster with cage to give away", "Moving abroad; the hamster comes with its cage and food.", 0, "Hamster" );
        post( s, carol, Store.ADOPT + 1, "Senior cat looking for a quiet home", "Calm twelve-year-old tabby, loves sunny windows.", 3, "Cat" );

        // Dynamic, one pinned.
        Post d1 = post( s, bob, Store.DYNAMIC, "Welcome to the community", "Say hello and show us your pets! Please read the posting rules first.", 0, "Daily life" );
        d1.pinned = true;
        post( s, alice, Store.DYNAMIC, "Mimi found a sunny spot", "She has not moved for three hours.", 1, "Cat", "Daily life" );
        Post d3 = post( s, dave, Store.DYNAMIC, "First walk in the snow", "The puppy did not know what to make of it.", 2, "Dog" );

        // Found pet (sub-boards), one pinned.
        Post f1 = post( s, carol, Store.FOUNDPET + 1, "Lost: grey cat near the station", "Grey cat with a blue collar, answers to Smoky. Please reply if you see him.", 1, "Cat", "Lost and found" );
        f1.pinned = true;
        post( s, dave, Store.FOUNDPET + 2, "Found: small brown dog in the park", "Friendly, no collar; now staying with me until the owner is found.", 1, "Dog", "Lost and found" );
        post( s, alice, Store.FOUNDPET + 1, "Lost parrot", "Green parrot, says hello. Last seen on Elm street.", 0 );

        // Replies with floors and sub-replies, a few likes and collects.
        Reply r1 = s.addReply( bob, a1.id, -1, 2, "<p>I would love to meet them, are they still available?</p>" );
        s.addReply( alice, a1.id, r1.id, 1, "<p>Yes! Send me a message.</p>" );
        s.addReply( carol, a1.id, -1, 2, "<p>So cute, good luck finding them a home.</p>" );
        Reply r4 = s.addReply( alice, n1.id, -1, 1, "<p>Finally, we needed this.</p>" );
        s.addReply( dave, n1.id, r4.id, 1, "<p>Agreed, see you there.</p>" );
        s.addReply( alice, f1.id, -1, 2, "<p>I saw a grey cat on Oak street this morning.</p>" );
        s.addReply( alice, d3.id, -1, 1, "<p>Snow paws are the best.</p>" );
        s.invite( dave, carol.id, d3.id );
        a1.supporters.addAll( Arrays.asList( bob.id, carol.id ) );
        n1.supporters.add( alice.id );
        r1.supporters.add( alice.id );
        a1.collectors.add( bob.id );
        f1.collectors.add( alice.id );
        // The preset faces that the app's faces screen offers, each under the name it sends for it: the
        // picture that screen shows for that face (the app's ic_user_N).
        for( int i = 0; i < FACES.length; i++ )
            s.pictures.put( FACES[ i ] + "_thum.png", readFile( "src/main/res/mipmap-mdpi/ic_user_" + ( i + 1 ) + ".png" ) );
        s.seedClock = 0;
    }

    private static final String[] FACES = {
            "1e52072691013deadef1b9c542acf403",
            "e2edfd33540053708f3f0f209b7c23f9",
            "87e9772accb4499815b35644703436b1",
            "414ef2e709fdabfacb58db89c7f88846",
            "49a0666a6131bc8502a599891cc1e85e",
            "c5dd2d5543f55a633da43c165d2fe3b7",
            "e6e09661e4d4db39e43d2fc0b01494b9",
            "8c4534b8d396a900634d230433e39fd6",
            "d8f5489b4a16bddc863a290bc9a8b3ad",
            "4919e30e48ecd146086956423fe8fd5a",
            "e44057c9c647e63037c6233f95a4e54a",
            "9d200cadce9d9583280a1a15a63dd4f1",
            "c10a2b5a0d90cefda302f956f50f82cc",
            "4db4845304b7dbae2dfc016797592976",
            "ad5e6bbdddb60b72345e3d00d9a4f29e" };

    private static byte[] readFile( String path )
    {
        try { return Files.readAllBytes( Paths.get( path ) ); }
        catch( IOException e ) { throw new UncheckedIOException( e ); }
    }

    private static void section( Store s, String name, String... tagNames )
    {
        List<Integer> ids = new java.util.ArrayList<>();
        for( String t : tagNames ) ids.add( s.tag( t ).id );
        s.sections.put( name, ids );
    }

    private static final int[][] COLOURS = { { 0x81C784, 0xFFFFFF }, { 0xFFB74D, 0x5D4037 }, { 0x9575CD, 0xEDE7F6 }, { 0x4DB6AC, 0xE0F2F1 } };

    private static String picture( Store s, int c1, int c2 )
    {
        String name = String.format( "seed%02d", s.pictures.size() + 1 );
        s.pictures.put( name, Store.png( 96, 64, c1, c2 ) );
        return name;
    }

    /** A post made the way uploadPictures makes one: HTML text with its pictures, then its tags; news and wiki posts name their source. */
    private static Post post( Store s, User u, int boardId, String title, String text, int pictures, String... tagNames )
    {
        StringBuilder html = new StringBuilder( "<p>" ).append( text ).append( "</p>" );
        for( int i = 0; i < pictures; i++ )
        {
            int[] c = COLOURS[ s.pictures.size() % COLOURS.length ];
            html.append( "<p><img src=\"" ).append( picture( s, c[ 0 ], c[ 1 ] ) ).append( "\"/></p>" );
        }
        int[] tagIds = new int[ tagNames.length ];
        for( int i = 0; i < tagNames.length; i++ ) tagIds[ i ] = s.tag( tagNames[ i ] ).id;
        String note = boardId == Store.NEWS ? "Pet News Daily" : boardId == Store.WIKI ? "Pet Care Handbook" : "";
        return s.publish( u, boardId, title, note, "", html.toString(), boardId, tagIds, null );
    }
}
