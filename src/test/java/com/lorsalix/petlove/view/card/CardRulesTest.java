/*
 * Checks that CardBase.typeOf picks the expected card type for each item and that CardBase.create
 * builds a non-null card of that type inside a running MainAct. Items are built by hand. Board
 * items get a format code and some blank covers. List blocks get only a header. A format with no
 * matching case must give INVALID.
 */
package com.lorsalix.petlove.view.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.PetLoveUtils.ContentType;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.view.MainAct;
import com.lorsalix.petlove.view.card.CardBase.CardType;

import org.junit.Test;

public class CardRulesTest extends AppTest {
    @Test
    public void eachFormatAndCoverCountGetsACardThatExists() {
        MainAct main = startApp();
        CardType[] news = {CardType.NEWS_0IMG, CardType.NEWS_1IMG_RIGHT, CardType.NEWS_2IMG, CardType.NEWS_3IMG};
        CardType[] forum = {CardType.FORUM_0IMG, CardType.FORUM_1IMG_RIGHT, CardType.FORUM_2IMG, CardType.FORUM_3IMG};
        // Cover counts 0 to 3 index both arrays, so news[covers] is the card expected for that
        // many covers. For example, two covers under format 0x10001 must give NEWS_2IMG.
        for (int covers = 0; covers <= 3; covers++) {
            check(main, news[covers], post(0x10001, covers));
            check(main, forum[covers], post(0x40001, covers));
        }
        check(main, CardType.WIKI_1IMG_LEFT, post(0x20001, 2));
        check(main, CardType.FORUM_STICK, block(ContentType.ADOPT));
        check(main, CardType.BANNER, block(ContentType.HEADLINE));
        // INVALID is only checked as the result of typeOf and is never passed to create.
        assertEquals(CardType.INVALID, CardBase.typeOf(post(0x30001, 1)));
    }

    private static void check(MainAct host, CardType expected, PostApi.BaseItem item) {
        CardType type = CardBase.typeOf(item);
        assertEquals(expected, type);
        // The type's name is the failure message, so a failing assertion shows which card could
        // not be built.
        assertNotNull(type.toString(), CardBase.create(type, host));
    }

    private static PostApi.BoardItem post(int format, int covers) {
        PostApi.BoardItem item = new PostApi.BoardItem();
        item.format = format;
        for (int i = 0; i < covers; i++) item.covers.add(new PostApi.PicInfo());
        return item;
    }

    private static PostApi.PostList2 block(ContentType header) {
        PostApi.PostList2 block = new PostApi.PostList2();
        block.header = header;
        return block;
    }
}
