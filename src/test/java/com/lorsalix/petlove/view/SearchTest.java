/*
 * Drives the search screen end to end and checks PostApi's search history directly. The first test
 * opens search from the main menu and types to get one delayed tag lookup. It picks a suggestion,
 * submits it and compares the result rows with a direct fetchPostList call. It then opens the
 * first result and edits the history list. The second test fills the history with no screen to
 * check its cap of ten and its move-to-front rule. Both tests use AppTest's server, waits and
 * screen helpers, and ReadingTest's row and text helpers.
 */
package com.lorsalix.petlove.view;

import static com.lorsalix.petlove.view.board.ReadingTest.args;
import static com.lorsalix.petlove.view.board.ReadingTest.item;
import static com.lorsalix.petlove.view.board.ReadingTest.later;
import static com.lorsalix.petlove.view.board.ReadingTest.row;
import static com.lorsalix.petlove.view.board.ReadingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.view.detail.DetailForumAct;
import com.lorsalix.petlove.view.board.ReadingTest;
import com.lorsalix.petlove.view.detail.DetailNewsAct;

import org.junit.Test;

import java.util.Arrays;

public class SearchTest extends AppTest {
    @Test
    public void searchSuggestsWhileTypingFindsOpensAndKeepsHistory() {
        MainAct main = startApp();
        shadowOf(main).clickMenuItem(R.id.menuItem1);
        SearchAct search = next(main);
        EditText edit = search.findViewById(R.id.searchEdit);
        ListView suggest = search.findViewById(R.id.listSuggest), results = search.findViewById(R.id.listResult),
                history = search.findViewById(R.id.listHistory);

        // Notes how many searchTag calls came before, so the later check counts only lookups
        // caused by this typing.
        int lookups = server.calls("searchTag");
        // Two edits 200 ms apart must cause only one lookup, so the counter has to grow by exactly
        // one.
        edit.setText("c");
        idleFor(200);
        edit.setText("ca");
        idleFor(500);                                    // one lookup, 500 ms after the last key
        waitFor("suggestions", () -> rows(suggest) > 0);
        assertEquals(lookups + 1, server.calls("searchTag"));
        assertEquals(View.VISIBLE, search.findViewById(R.id.layoutSuggest).getVisibility());
        assertEquals("Cat", text(row(suggest, 0), R.id.tv1));
        // Clicking a suggestion copies its label into the edit field.
        suggest.performItemClick(row(suggest, 0), 0, 0);
        assertEquals("Cat", edit.getText().toString());

        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Sends the server the query the results are checked against, so the expected titles and
        // row count come from the same data; args keeps the pairs in order.
        JSONArray found = server.call("fetchPostList", args("typeId", 0, "keyword", "Cat", "formats", 2031617, "listType", 15, "count", 10), null).getJSONArray("data");
        waitFor("results", () -> rows(results) == found.size());
        assertEquals(View.VISIBLE, search.findViewById(R.id.layoutResult).getVisibility());
        for (int i = 0; i < found.size(); i++)
            assertEquals(found.getJSONObject(i).getString("name"), text(row(results, i), R.id.post_title));
        // Submitting also records the keyword as the newest history row.
        assertEquals("Cat", text(row(history, 0), R.id.tv1));

        PostApi.BoardItem first = (PostApi.BoardItem) item(results, 0);
        row(results, 0).performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        // Formats 0x10001 and 0x20001 open DetailNewsAct and any other format opens
        // DetailForumAct; the post travels as an AppUtils extra and is read back with removeExtra.
        boolean article = first.format == 0x10001 || first.format == 0x20001;
        assertEquals((article ? DetailNewsAct.class : DetailForumAct.class).getName(), detail.getComponent().getClassName());
        assertEquals(first.id, ((PostApi.BoardItem) AppUtils.removeExtra(article ? DetailNewsAct.POST_DATA_EXTRA : DetailForumAct.EXTRA_POST_DATA)).id);

        // Waits out the click throttle so the next send is not dropped.
        later();
        edit.setText("dog");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor("history", () -> "dog".equals(text(row(history, 0), R.id.tv1)));
        assertEquals("Cat", text(row(history, 1), R.id.tv1));
        row(history, 1).findViewById(R.id.iv1).performClick();          // remove "Cat"
        assertEquals("dog", text(row(history, 0), R.id.tv1));
        // After the removal, the list view and the stored history must agree in size, and "Cat"
        // must be gone from both.
        assertEquals(PostApi.getSearchHistory().size(), rows(history));
        assertEquals(-1, PostApi.getSearchHistory().indexOf("Cat"));
        search.findViewById(R.id.clearHistory).performClick();
        assertEquals(0, rows(history));
        assertEquals(0, PostApi.getSearchHistory().size());
    }

    @Test
    public void searchHistoryKeepsTheTenNewestFirst() {
        startApp();
        // Starts from an empty history, so the ten inserts below fill it exactly.
        PostApi.clearSearchHistory();
        // addSearchHistory returns null while nothing is pushed out; once the history is full it
        // returns the keyword it dropped.
        for (int i = 0; i < 10; i++) assertNull(PostApi.addSearchHistory("k" + i));
        assertEquals("k0", PostApi.addSearchHistory("k10"));      // full: the oldest goes
        assertEquals("k5", PostApi.addSearchHistory("k5"));       // again: moves to the front
        // Worked order: after k0..k9 and then k10 the list is k10, k9..k1. Moving k5 to the front
        // gives the list below, which still holds ten entries.
        assertEquals(Arrays.asList("k5", "k10", "k9", "k8", "k7", "k6", "k4", "k3", "k2", "k1"), PostApi.getSearchHistory());
    }
}
