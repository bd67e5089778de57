/*
 * Runs a one-shot background thread that loads four startup resources in order: the server list,
 * which puts the dataserver host into preferences; the server RSA public key; the board info
 * cache; and a theme config built from encyclopedia sections and their tags. Each step turns an
 * asynchronous PostApi call into a blocking wait on a CountDownLatch that the callback's
 * onComplete releases. While a call is in flight, its task id sits in pendingIds under stateLock,
 * so stopPreload can interrupt the thread and cancel whatever is outstanding. Each pass retries
 * only the steps whose result is still missing, waiting for a network between passes.
 */
package com.lorsalix.petlove.post;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.post.PostApi.PostList;
import com.lorsalix.petlove.post.PostApi.Response;
import com.lorsalix.petlove.post.PostApi.Section;
import com.lorsalix.petlove.post.PostApi.Tag;
import com.lorsalix.petlove.util.NamedThread;
import com.lorsalix.petlove.util.PrefsStore;
import com.lorsalix.petlove.cache.CachedHttpDispatcher.CacheRequest;
import com.lorsalix.petlove.cache.HttpDispatcher.ErrorCode;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ServerListLoader
{
    public ServerListLoader(Context context)
    {
        this.context = context;
    }

    /**
     * Thread.start works only once per thread, so a second startPreload, or one after stopPreload,
     * throws IllegalThreadStateException.
     */
    public void startPreload()
    {
        preloadThread.start();
    }

    /**
     * The interrupt makes the blocking await or sleep in the preload loop throw
     * InterruptedException, which ends the thread. The requests still listed in pendingIds are
     * cancelled separately, because interrupting does not stop them.
     */
    public void stopPreload()
    {
        preloadThread.interrupt();
        PostApi.cancelTasks(AppUtils.toLongArray(stateLock, pendingIds));
    }

    /**
     * Polls the active network once a second and returns only when it is Wi-Fi or mobile data; no
     * network, or any other type, keeps it waiting. The sleep throws InterruptedException when
     * stopPreload interrupts, which ends the wait.
     */
    private void waitForNetwork() throws InterruptedException {
        while (true) {
            // 获取连接管理器
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // 获取网络信息
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                //判断网络类型
                int netType = networkInfo.getType();
                if (netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_MOBILE) {
                    // 连接到WiFi或移动数据，退出循环
                    break;
                }
            }
            // 睡眠一秒，然后再次检查网络连接状态
            Thread.sleep(1000);
        }
    }

    /**
     * Each pass sets finished to true, and any step left without its result sets it back to false.
     * The step checks are global state, apart from the server list, so on later passes only the
     * missing pieces are requested again.
     */
    NamedThread preloadThread = new NamedThread("getPreData")
    {
        @Override
        public void run()
        {
            super.run();
            try
            {
                boolean finished = true;
                // The server list leaves no global state to check, so this local flag carries its
                // success across passes.
                final AtomicBoolean loadServerList = new AtomicBoolean(false);
                while (true)
                {
                    finished = true;

                    if (!loadServerList.get())
                    {
                        final CountDownLatch cdl = new CountDownLatch(1);
                        // The request id is known only after fetchUrl returns, so it is held in an
                        // AtomicLong that the callback can read when onComplete removes it from
                        // pendingIds.
                        final AtomicLong id = new AtomicLong();
                        id.set(PostApi.fetchUrl(System.getProperty("petlove.serverlist", "http://static.example/product/app/config/serverlist.txt"), "", 1L, new PostApi.Callback()
                        {
                            @Override
                            public boolean onResponse(CacheRequest[] request, int errorIndex, ErrorCode code, Response res, boolean fromCache)
                            {
                                if (PostApi.getStatusCode(code) && PostApi.isSuccessCode(res.code))
                                {
                                    try
                                    {
                                        // The bytes are decoded as UTF-8 JSON. A missing servers
                                        // array, or an entry without a name, raises a
                                        // NullPointerException that the catch absorbs.
                                        // loadServerList then stays false and the step retries.
                                        JSONObject json = JSON.parseObject(new String((byte[])res.data, "utf-8"));
                                        JSONArray serverList = json.getJSONArray("servers");
                                        for (int i = 0; i < serverList.size(); i++)
                                        {
                                            JSONObject server = serverList.getJSONObject(i);
                                            // If several entries are named dataserver, the last
                                            // one's host ends up in the preference.
                                            if (server.getString("name").equals("dataserver"))
                                            {
                                                PrefsStore.getInstance().setString("dataserver", server.getString("host"));
                                            }
                                        }
                                        loadServerList.set(true);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                // Returns false in every case; the outcome is recorded in
                                // loadServerList instead of in the return value.
                                return false;
                            }

                            @Override
                            public void onComplete(CacheRequest[] request)
                            {
                                super.onComplete(request);
                                AppUtils.removeFromLockedSet(id.get(), stateLock, pendingIds);
                                cdl.countDown();
                            }
                        }));
                        AppUtils.addToLockedSet(id.get(), stateLock, pendingIds);
                        // Blocks the preload thread until onComplete counts the latch down, then
                        // checks whether the list was stored.
                        cdl.await();
                        if (!loadServerList.get())
                            finished = false;
                    }

                    // Skipped when a key is already set.
                    if (PostApi.rsaPublicKey == null)
                    {
                        final CountDownLatch cdl = new CountDownLatch(1);
                        final AtomicLong id = new AtomicLong();
                        id.set(PostApi.getServerPublicKey(new PostApi.Callback()
                        {
                            @Override
                            public boolean onResponse(CacheRequest[] request, int errorIndex, ErrorCode code, Response res, boolean fromCache)
                            {
                                boolean 有效 = false;
                                if (PostApi.getStatusCode(code) && PostApi.isSuccessCode(res.code))
                                {
                                    // res.data is cast directly to RSAPublicKey, so the response
                                    // for this call must carry a parsed key, not raw bytes.
                                    PostApi.setServerPublicKey((RSAPublicKey)res.data);
                                    有效 = true;
                                }
                                return 有效;
                            }

                            @Override
                            public void onComplete(CacheRequest[] request)
                            {
                                super.onComplete(request);
                                AppUtils.removeFromLockedSet(id.get(), stateLock, pendingIds);
                                cdl.countDown();
                            }
                        }));
                        AppUtils.addToLockedSet(id.get(), stateLock, pendingIds);
                        cdl.await();
                    }

                    // Checked outside the fetch branch, so a key already set on entry also counts
                    // as done.
                    if (PostApi.rsaPublicKey == null)
                        finished = false;

                    if (!AppUtils.hasCache())
                    {
                        final CountDownLatch cdl = new CountDownLatch(1);
                        final AtomicLong id = new AtomicLong();
                        id.set(PostApi.getAllBoardInfo(new PostApi.Callback()
                        {
                            @Override
                            public boolean onResponse(CacheRequest[] request, int errorIndex, ErrorCode code, Response res, boolean fromCache)
                            {
                                boolean 有效 = false;
                                if (PostApi.getStatusCode(code) && PostApi.isSuccessCode(res.code))
                                {
                                    // res.data is taken as the board list and passed to
                                    // AppUtils.cacheItems. The step counts as done only if
                                    // hasCache reports true afterwards.
                                    AppUtils.cacheItems((ArrayList)res.data);
                                    有效 = true;
                                }
                                return 有效;
                            }

                            @Override
                            public void onComplete(CacheRequest[] request)
                            {
                                AppUtils.removeFromLockedSet(id.get(), stateLock, pendingIds);
                                cdl.countDown();
                            }
                        }));
                        AppUtils.addToLockedSet(id.get(), stateLock, pendingIds);
                        cdl.await();
                        if (!AppUtils.hasCache())
                            finished = false;
                    }

                    if (AppMain.getInstance().getThemeConfig() == null)
                    {
                        // groups is a field, so once the sections load they are reused on later
                        // passes and only the tag lookup repeats. It is written on the callback
                        // thread and read here after await, and the latch orders those two
                        // accesses.
                        if (groups == null)
                        {
                            final CountDownLatch cdl = new CountDownLatch(1);
                            final AtomicLong id = new AtomicLong();
                            id.set(PostApi.getEncyclopediaTags(new PostApi.Callback()
                            {
                                @Override
                                public boolean onResponse(CacheRequest[] requests, int index, ErrorCode code, Response response, boolean fromCache)
                                {
                                    boolean 有效 = false;
                                    if (PostApi.getStatusCode(code) && PostApi.isSuccessCode(response.code))
                                    {
                                        groups = (ArrayList<Section>)response.data;
                                        有效 = true;
                                    }
                                    return 有效;
                                }

                                @Override
                                public void onComplete(CacheRequest[] requests)
                                {
                                    AppUtils.removeFromLockedSet(id.get(), stateLock, pendingIds);
                                    cdl.countDown();
                                }
                            }));
                            AppUtils.addToLockedSet(id.get(), stateLock, pendingIds);
                            cdl.await();
                            if (groups == null)
                                finished = false;
                        }
                        if (groups != null)
                        {
                            // Flattens every section's tags into one list so their names can be
                            // looked up in batches.
                            ArrayList<Tag> allTags = new ArrayList<>();
                            for (Section section : groups)
                                allTags.addAll(section.items);

                            // 每批最多查询30个标签
                            int segenSize = 30;
                            // Ceiling division: 65 tags give 65 / 30 = 2, plus 1 for the remainder
                            // 5, so three batches covering indexes 0–29, 30–59 and 60–64. The
                            // break below stops the last batch at the end of the list. With no
                            // tags the count is 0, and the latch below releases at once.
                            int segenCount = allTags.size() / segenSize;
                            if ((allTags.size() % segenSize) != 0)
                                segenCount++;

                            ArrayList<ArrayList<String>> tagNameSegments = new ArrayList<>();
                            for (int i = 0; i < segenCount; i++)
                            {
                                ArrayList<String> segment = new ArrayList<>();
                                for (int j = i * segenSize; j < i * segenSize + segenSize; j++)
                                {
                                    if (j == allTags.size())
                                        break;
                                    segment.add(allTags.get(j).name);
                                }
                                tagNameSegments.add(segment);
                            }

                            final ArrayList<Tag> allTagInfo = new ArrayList<>();
                            final ReentrantLock locker = new ReentrantLock();

                            // One count per batch. All batch requests are sent before waiting so
                            // they run concurrently, and await returns after every batch's
                            // onComplete has counted down.
                            final CountDownLatch cdl = new CountDownLatch(segenCount);
                            for (int i = 0; i < segenCount; i++)
                            {
                                final AtomicLong id = new AtomicLong();
                                ArrayList<String> segment = tagNameSegments.get(i);
                                final String[] segUrl = new String[segment.size()];
                                for (int j = 0; j < segUrl.length; j++)
                                    segUrl[j] = segment.get(j);

                                id.set(PostApi.getTagsByNames(segUrl, new PostApi.Callback()
                                {
                                    @Override
                                    public boolean onResponse(CacheRequest[] requests, int index, ErrorCode code, Response response, boolean fromCache)
                                    {
                                        boolean 有效 = false;
                                        if (PostApi.getStatusCode(code) && PostApi.isSuccessCode(response.code))
                                        {
                                            ArrayList<Tag> tagInfo = (ArrayList<Tag>)response.data;
                                            try
                                            {
                                                // Batch callbacks may run on different threads while
                                                // appending to the shared list, so the addition is
                                                // serialized with locker.
                                                locker.lock();
                                                allTagInfo.addAll(tagInfo);
                                            }
                                            finally
                                            {
                                                locker.unlock();
                                            }
                                            // A batch is reported valid only if the server
                                            // returned exactly as many tags as names were sent;
                                            // the returned tags are kept either way.
                                            有效 = tagInfo.size() == segUrl.length;
                                        }
                                        return 有效;
                                    }

                                    @Override
                                    public void onComplete(CacheRequest[] requests)
                                    {
                                        AppUtils.removeFromLockedSet(id.get(), stateLock, pendingIds);
                                        cdl.countDown();
                                    }
                                }));

                                AppUtils.addToLockedSet(id.get(), stateLock, pendingIds);
                            }
                            cdl.await();

                            // Orders null tags first, then tags with a null name, then by
                            // String.compareTo on the name. The same instance is used for sort and
                            // binarySearch, which needs both to use one order.
                            final Comparator<Tag> comparator = new Comparator<Tag>()
                            {
                                @Override
                                public int compare(Tag tag, Tag other)
                                {
                                    return compareTags(tag, other);
                                }

                                public int compareTags(Tag tag, Tag other)
                                {
                                    int weight = 0;
                                    if (tag == null && other != null)
                                        weight = -1;
                                    else if (tag != null && other == null)
                                        weight = 1;
                                    else if (tag == null && other == null)
                                        weight = 0;
                                    else {
                                        if (tag.name == null && other.name != null)
                                            weight = -1;
                                        else if (tag.name != null && other.name == null)
                                            weight = 1;
                                        else if (tag.name == null && other.name == null)
                                            weight = 0;
                                        else
                                            weight = tag.name.compareTo(other.name);
                                    }
                                    return weight;
                                }
                            };

                            StringBuilder tmp = new StringBuilder();
                            for (Tag tag : allTagInfo)
                            {
                                // Joins the fetched names with a leading comma, e.g. ",cat,dog",
                                // for the log line.
                                tmp.append(",").append(tag.name);
                            }
                            Log.e("PetLove", tmp.toString());

                            // Sorting with the comparator is what makes the binarySearch below
                            // valid.
                            Collections.sort(allTagInfo, comparator);

                            // One probe Tag is reused for every search. Only its name is set,
                            // which is all the comparator reads of a non-null tag.
                            Tag 假数据 = new Tag();
                            for (Section section : groups)
                            {
                                for (Tag tag : section.items)
                                {
                                    假数据.name = tag.name;
                                    // If allTagInfo holds duplicate names, binarySearch may land
                                    // on any one of them, so the id copied is that entry's.
                                    int currIndex = Collections.binarySearch(allTagInfo, 假数据, comparator);
                                    // 未找到的标签标记为-2
                                    if (currIndex < 0)
                                        tag.id = -2;
                                    else
                                        tag.id = allTagInfo.get(currIndex).id;
                                }
                            }

                            // The config carries the sorted tag list together with the comparator
                            // it was sorted with, alongside the sections whose tags now have ids.
                            PostList config = new PostList();
                            config.posts = groups;
                            config.tags = allTagInfo;
                            config.comparator = comparator;

                            // The config is set even if some batches failed. Their tags keep id
                            // -2, and because getThemeConfig is then non-null, this step is not
                            // retried.
                            AppMain.getInstance().setThemeConfig(config);
                        }

                        if (AppMain.getInstance().getThemeConfig() == null)
                            finished = false;
                    }

                    // The loop ends only on a pass where every step had its result.
                    if (finished)
                        break;

                    // A short pause, then a block until Wi-Fi or mobile data is available, so
                    // failed steps are not retried while offline.
                    NamedThread.sleep(100);
                    waitForNetwork();
                }
            }
            catch (Exception e)
            {
                // Any exception, including the InterruptedException from stopPreload, ends the
                // thread after its stack trace is printed; nothing restarts it.
                e.printStackTrace();
            }
        }
    };

    private ArrayList<Section> groups = null;
    private Context context;
    /**
     * Task ids of requests in flight, added after each call returns and removed in onComplete.
     * stopPreload cancels whatever is left, and all access goes through stateLock.
     */
    private TreeSet<Long> pendingIds = new TreeSet<>();
    private ReentrantLock stateLock = new ReentrantLock();
}
