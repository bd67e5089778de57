/*
 * Tests start-up loading when the server list cannot be reached, by pointing the
 * petlove.serverlist system property at a dead port and restoring it later. The first test also
 * stores a dead data server and shows that nothing loads while both fail. Once the list is
 * restored, the public key, the theme config and cached item 0x40001 arrive, and the stored data
 * server becomes server.host(). The second test shows the other start-up data loads without the
 * list, which is fetched again once it answers; each test restores the property in finally.
 */
package com.lorsalix.petlove.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppTest;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.util.PrefsStore;
import com.lorsalix.petlove.view.StartTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerListLoaderTest extends AppTest {
    @Test
    public void startUpDataIsRetriedUntilTheServerAnswers() throws Exception {
        String serverList = System.getProperty("petlove.serverlist");
        String dead = "127.0.0.1:" + StartTest.deadPort();
        // A data server stored by an earlier start that no longer answers, and no server list yet.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString("dataserver", dead).commit();
        System.setProperty("petlove.serverlist", "http://" + dead + "/product/app/config/serverlist.txt");
        // Clearing the key means a non-null rsaPublicKey later can only come from this launch.
        PostApi.setServerPublicKey(null);
        try {
            launch(new Intent(Intent.ACTION_MAIN));
            // The 800 ms pause gives start-up time to try the dead port; the asserts then show no
            // key was loaded and the stored data server was left as it was.
            Thread.sleep(800);
            assertNull(PostApi.rsaPublicKey);
            assertEquals(dead, PrefsStore.getInstance().getString("dataserver", null));
            System.setProperty("petlove.serverlist", serverList);     // the server answers from now on
            waitFor("start-up data", () -> PostApi.rsaPublicKey != null && AppMain.getInstance().getThemeConfig() != null);
        } finally {
            System.setProperty("petlove.serverlist", serverList);
        }
        assertEquals(server.host(), PrefsStore.getInstance().getString("dataserver", null));
        // The key is compared in its Base64 form without line breaks.
        assertEquals(server.publicKey(), Base64.encodeToString(PostApi.rsaPublicKey.getEncoded(), Base64.NO_WRAP));
        assertEquals(3, AppUtils.getCachedItemById(0x40001).children.size());
        // Each tag in the loaded config is checked against the server's own lookup by name, so
        // every tag must carry the id the server gives that name; the tag name is the failure
        // message.
        JSONArray sections = server.call("getEncyclopediaTags", null, null).getJSONArray("data");
        PostApi.PostList config = AppMain.getInstance().getThemeConfig();
        assertEquals(sections.size(), config.posts.size());
        for (PostApi.Section section : config.posts)
            for (PostApi.Tag tag : section.items) {
                JSONObject known = server.call("getTagsByNames", Collections.singletonMap("names", Collections.singletonList(tag.name)), null)
                        .getJSONArray("data").getJSONObject(0);
                assertEquals(tag.name, known.getIntValue("id"), tag.id);
            }
    }

    @Test
    public void aFailedServerListIsFetchedAgainAfterTheOtherData() throws Exception {
        String serverList = System.getProperty("petlove.serverlist");
        System.setProperty("petlove.serverlist", "http://127.0.0.1:" + StartTest.deadPort() + "/product/app/config/serverlist.txt");
        PostApi.setServerPublicKey(null);
        try {
            launch(new Intent(Intent.ACTION_MAIN));
            // The list is restored only after the key and theme config have loaded, which shows
            // its refetch comes after the other data.
            waitFor("the other start-up data", () -> PostApi.rsaPublicKey != null && AppMain.getInstance().getThemeConfig() != null);
            // The list has not answered yet, so no data server is stored.
            assertNull(PrefsStore.getInstance().getString("dataserver", null));
            System.setProperty("petlove.serverlist", serverList);     // the server list answers from now on
            waitFor("the server list", () -> server.host().equals(PrefsStore.getInstance().getString("dataserver", null)));
        } finally {
            System.setProperty("petlove.serverlist", serverList);
        }
    }
}
