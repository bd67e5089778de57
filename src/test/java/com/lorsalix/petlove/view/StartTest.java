package com.lorsalix.petlove.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.lorsalix.petlove.AppTest;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
    @Test
    public void launcherReachesMainScreenWithLoadedLists() throws Exception {
        Activity welcome = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(welcome instanceof WelcomeAct);
        snapshot(welcome.getWindow().getDecorView(), "screen-welcome");
        idleFor(1500);
        MainAct main = next(welcome);
        ViewPager pager = main.findViewById(com.lorsalix.petlove.R.id.viewPager);
        assertEquals(7, pager.getAdapter().getCount());
        for (int page = 0; page < 6; page++) {
            pager.setCurrentItem(page);
            Fragment fragment = main.getSupportFragmentManager().getFragments().get(page);
            final int p = page;
            waitFor("list of page " + page, () -> {
                ListView list = find(fragment.getView(), ListView.class);
                return list != null && rows(list) > 0;
            });
            snapshot(main.getWindow().getDecorView(), "screen-main-" + page);
        }
    }
}
