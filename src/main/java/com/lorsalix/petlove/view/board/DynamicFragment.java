/*
 * Shows one board's posts in a pull-to-refresh list with four sort tabs, and fetches each page on
 * a LoadTask. A refresh or a tab change cancels the current task and starts one at offset 0.
 * Load-more passes the item count as the offset and the last post's id as the cursor. A first-page
 * task fetches the pinned block, waits on a latch, then fetches the regular page. Callbacks post
 * onPostExecute to mainHandler, which merges results into items under listLock; request ids in
 * flight sit in requestIds under loadLock, so onCancel can drop them.
 */
package com.lorsalix.petlove.view.board;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.BackgroundTask;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.ResourceCache;
import com.lorsalix.petlove.post.RichDataCache;
import com.lorsalix.petlove.post.TextViewLoader;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.view.ActivityStack;
import com.lorsalix.petlove.view.card.CardListAdapter;
import com.lorsalix.petlove.view.editor.EditorRichTextAct;
import com.lorsalix.petlove.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class DynamicFragment extends BoardFragment {

    private ViewGroup contentView;
    private RefreshListView listView;
    /**
     * Ids of fetches in flight: each is added after fetchPostList returns and removed on
     * completion or cancel, always through loadLock.
     */
    private TreeSet<Long> requestIds = new TreeSet<>();
    /**
     * The newest task; refresh and load-more cancel it before replacing it.
     */
    private LoadTask currentLoader;
    private ReentrantLock loadLock = new ReentrantLock();
    /**
     * Guards items against a card removal and a result merge running at the same moment.
     */
    private ReentrantLock listLock = new ReentrantLock();
    private ArrayList<PostApi.BaseItem> items = new ArrayList<>();
    /**
     * Tabs assign these arrays by reference, and doInBackground tests sortTypes == SORT_ESSENCE,
     * so sortTypes must hold one of these instances and never a copy.
     */
    private static final int[] SORT_LAST_PUBLISH ={13};
    private static final int[] SORT_LAST_REPLY =  {3};
    private static final int[] SORT_ESSENCE =  {1};
    private static final int[] SORT_HOT = {4};
    private int[] sortTypes = SORT_LAST_PUBLISH;
    private ActivityStack.MessageHandler pageParams =  new ActivityStack.MessageHandler();
    private ImageViewLoader sessionProvider = AppMain.getInstance().getImageLoader();
    private TextViewLoader dataRequester = new TextViewLoader(pageParams);
    /**
     * Makes load() start the first refresh only once; later calls only rebind the FAB.
     */
    private boolean firstLoad = true;
    /**
     * Stays -2 unless the three-argument constructor sets it.
     */
    private int boardId = -2;
    private int userId = -2;
    private PetLoveUtils.ContentType boardType = PetLoveUtils.ContentType.INVALID;
    private FloatingActionButton fab;

    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Drops every pending callback on the fragment's handler, so queued UI work for the
            // old sort cannot run after the reset below.
            handler.removeCallbacksAndMessages(null);
            // Positions follow the order in which onCreateView adds the tabs; an unknown position
            // keeps the previous sort.
            switch (tab.getPosition()) {
                case 0: sortTypes = SORT_LAST_PUBLISH;break;
                case 1: sortTypes = SORT_ESSENCE;break;
                case 2: sortTypes = SORT_HOT;break;
                case 3: sortTypes = SORT_LAST_REPLY;break;
                default: break;
            }
            ViewUtils.hideSlideView(handler, contentView);
            ViewUtils.showDataState(handler, ViewUtils.DataState.EMPTY, contentView, new AppUtils.ThrottledViewClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Analytics.getInstance().logEvent("UI.Click.BoardDynamicFrag.EmptyRefresh");
                    refreshListener.onRefresh();
                }
            });
            // Emptying the list and disabling both gestures stops the user from paging the old
            // sort while the new one loads; onPostExecute turns them back on once items is not
            // empty.
            items.clear();
            adapter.notifyDataSetChanged();
            listView.setRefreshEnable(false);
            listView.setLoadMoreEnable(false);
            // Because items is now empty, the new task sees wasEmpty false and shows the full
            // loading state.
            refreshListener.onRefresh();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {}

        @Override
        public void onTabReselected(TabLayout.Tab tab) {}
    };

    private RefreshListView.OnRefreshListener refreshListener = new RefreshListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (currentLoader != null) {
                currentLoader.onCancel();
            }
            currentLoader = new LoadTask();
            // Offset 0 and cursor 0 mean a fresh first page: doInBackground clears the list and
            // sends a null cursor.
            currentLoader.execute(0, 0);
        }

        @Override
        public void onLoadMore() {
            if (currentLoader != null) {
                currentLoader.onCancel();
            }
            currentLoader = new LoadTask();
            int lastId = 0;
            // The offset counts every entry, including a pinned block at index 0. For example,
            // pinned plus 10 posts gives offset 11 and the last post's id. If the last entry is
            // not a BoardItem, no cursor is sent.
            int offset = items.size();
            if (offset > 0) {
                PostApi.BaseItem it = items.get(offset - 1);
                if (it instanceof PostApi.BoardItem) {
                    PostApi.BoardItem item = (PostApi.BoardItem) it;
                    lastId = item.id;
                }
            }

            currentLoader.execute(offset, lastId);
        }
    };

    /**
     * Shares the same items list as the fragment; removal takes listLock, and presenter lookups
     * are answered by findProvider.
     */
    private CardListAdapter adapter = new CardListAdapter(items, this) {
        @Override
        public void removeItem(int position) {
            try {
                listLock.lock();
                items.remove(position);
                this.notifyDataSetChanged();
            } finally {
                listLock.unlock();
            }
        }

        @Override
        public ResourceCache findPresenter(String name) {
            return findProvider(name);
        }
    };

    /**
     * Android recreates fragments through this constructor, which keeps the -2 ids and the INVALID
     * type.
     */
    public DynamicFragment(){}

    /**
     * The values live only in fields, so a fragment rebuilt through the no-arg constructor starts
     * with the defaults.
     */
    @SuppressLint("ValidFragment")
    public DynamicFragment(int boardId, int userId, PetLoveUtils.ContentType type) {
        this.boardId = boardId;
        this.userId = userId;
        this.boardType = type;
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        // The inflated view is kept, so a second onCreateView reuses it without adding the tabs
        // and listeners a second time.
        if (rootView != null) {
            view = rootView;
        } else {
            rootView = view = inflater.inflate(R.layout.board_dynamic_frag, null);

            // Gives the text loader a fresh session each time the view is built.
            dataRequester.setSession(new ResourceCache.Session());

            contentView = view.findViewById(R.id.content);

            adapter.setLoading(true);
            listView = view.findViewById(R.id.list_view);
            listView.setOnRefreshListener(refreshListener);
            // Both gestures stay off until the first result with items arrives.
            listView.setRefreshEnable(false);
            listView.setLoadMoreEnable(false);
            listView.setAdapter(adapter);

            TabLayout tabLayout = view.findViewById(R.id.tabLayout);
            tabLayout.addTab(tabLayout.newTab().setText(R.string.boardForum_widget_last_publish));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.boardForum_widget_essence));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.boardForum_widget_hot));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.boardForum_widget_last_reply));

            // The listener is added after the tabs, so TabLayout selecting the first added tab
            // does not start a load; load() starts the first one.
            tabLayout.addOnTabSelectedListener(tabListener);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the text loader when the fragment leaves the foreground.
        if (dataRequester != null) {
            dataRequester.pause();
        }
    }

    @Override
    public void load() {
        if (firstLoad) {
            firstLoad = false;
            refreshListener.onRefresh();
        }

        // The FAB belongs to the host activity and is rebound on every load, so its click opens
        // the editor for the board loaded last.
        fab = getActivity().findViewById(R.id.fab);

        fab.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (!AppUtils.isLoggedIn()) {
                    // Guests are sent to sign-in with request code 0 instead of the editor.
                    AppUtils.launchSignInFromFragment(DynamicFragment.this, 0);
                } else {
                    Analytics.getInstance().logEvent("UI.Click.BoardDynamicFrag.New");
                    int typeId = PostApi.getTypeInfo(PetLoveUtils.ContentType.DYNAMIC);
                    // A -2 from getTypeInfo is treated as a failed lookup and only a toast is
                    // shown.
                    if (typeId == -2) {
                        AppUtils.showToast(R.string.board_exception_try_later);
                    } else {
                        // The draft is handed to the editor through AppUtils.putExtra rather than
                        // through the Intent.
                        RichDataCache.PostDraft draft = AppUtils.buildPostDraft(typeId, false, userId, 1);
                        AppUtils.putExtra(EditorRichTextAct.POST_DATA_KEY, draft);
                        Intent intent = new Intent(context, EditorRichTextAct.class);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public ResourceCache findProvider(String name) {
        // Matches on the full class name; any other name yields null.
        if (name.equals(ImageViewLoader.class.getName())) {
            return sessionProvider;
        } else if (name.equals(TextViewLoader.class.getName())) {
            return dataRequester;
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only redraws the cards on request code 102; nothing is refetched.
        if (requestCode == 102) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads one page; its fields are written by network callbacks and then read in onPostExecute
     * on the main thread.
     */
    private class LoadTask extends BackgroundTask<Object> {

        PostApi.PostList2 pinnedBlock;
        int cursor;
        /**
         * Holds the offset passed to execute; 0 means the list is replaced, any other value means
         * results are appended.
         */
        int pageIndex = 0;
        boolean hasNewData;
        boolean wasEmpty;
        long requestId;
        ArrayList pendingItems = new ArrayList();

        LoadTask() {
            hasNewData = false;
            // True when the list already had entries; such a task skips the full-screen loading
            // state and spinner and relies on the list's own indicators.
            wasEmpty = DynamicFragment.this.items.size() != 0;
            // -2 marks that no request is in flight.
            requestId = -2L;
        }

        @Override
        protected void onPreExecute() {
            if (!wasEmpty) {
                ViewUtils.showDataState(mainHandler, ViewUtils.DataState.LOADING, contentView, null);
                ViewUtils.showLoading(mainHandler, getActivity());
            }
        }

        @Override
        protected void onCancel() {
            super.onCancel();
            // Cancels only a request that was actually issued, then resets the id so a second
            // cancel does nothing.
            if (requestId != -2L) {
                PostApi.cancelTask(requestId);
                AppUtils.removeFromLockedSet(requestId, loadLock, requestIds);
                requestId = -2L;
            }

            if (!wasEmpty) {
                ViewUtils.hideLoading(mainHandler, getActivity());
            }
        }

        @Override
        protected void onPostExecute() {
            // A cancelled task leaves the UI to the task that replaced it.
            if (isCancelled()) return;
            if (!wasEmpty) {
                ViewUtils.hideLoading(mainHandler, getActivity());
            }

            // The overlay is hidden when a first load brought posts or a pinned block came back
            // with entries.
            if ((!wasEmpty && pendingItems.size() > 0) || (pinnedBlock != null && pinnedBlock.items.size() > 0)) {
                ViewUtils.hideDataState(mainHandler, contentView);
            }

            // Both indicators are finished, since either gesture may have started this task.
            listView.finishRefresh();
            listView.finishLoadMore();

            if (hasNewData) {
                try {
                    listLock.lock();
                    // A first page replaces the list and puts the pinned block at index 0 when it
                    // has entries; later pages append after what is there.
                    if (pageIndex == 0) {
                        items.clear();
                        if (pinnedBlock != null && pinnedBlock.items.size() > 0) {
                            items.add(pinnedBlock);
                        }
                    }
                    items.addAll(pendingItems);
                } finally {
                    listLock.unlock();
                }

                // The adapter is notified after the lock is released.
                adapter.notifyDataSetChanged();
            }

            if (items.size() == 0) {
                listView.setRefreshEnable(false);
                listView.setLoadMoreEnable(false);

                ViewUtils.DataState state = ViewUtils.DataState.EMPTY;
                // EMPTY means a response was accepted but brought nothing; ERROR means none was
                // accepted, for example when the pinned request failed.
                if (!hasNewData) state = ViewUtils.DataState.ERROR;
                ViewUtils.showDataState(mainHandler, state, contentView, new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().logEvent("UI.Click.BoardDynamicFrag.ErrorPostRefresh");
                        refreshListener.onRefresh();
                    }
                });
            } else {
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(true);
                // A short page marks the end: with pageSize 10, a page of 7 posts disables further
                // load-more.
                if (hasNewData && pendingItems.size() < pageSize) {
                    listView.finishLoadMoreWithNoData();
                }
            }
        }

        @Override
        protected void doInBackground(Object... params) {
            if (isCancelled())
                return;

            // execute passes boxed ints: (0, 0) for a refresh, (offset, lastId) for load-more.
            pageIndex = (int) params[0];
            cursor = (int) params[1];

            try {
                // The flag is set on the callback thread and read after await; the latch makes
                // that write visible here.
                final AtomicBoolean hasPinnedItem = new AtomicBoolean(false);
                final CountDownLatch downLatch = new CountDownLatch(1);
                // The first page waits for the pinned posts before the regular list is requested
                if (pageIndex == 0) {
                    PostApi.Callback callback = new PostApi.Callback() {
                        @Override
                        public boolean onResponse(CachedHttpDispatcher.CacheRequest[] req, int index, HttpDispatcher.ErrorCode err, PostApi.Response response, boolean cache) {
                            // A response counts only if the task is still live, err and response
                            // are non-null, and both status checks pass.
                            if (LoadTask.this.isCancelled() || err == null || response == null || !PostApi.getStatusCode(err) || !PostApi.isSuccessCode(response.code)) {
                                return false;
                            }

                            ArrayList<PostApi.BaseItem> items = (ArrayList<PostApi.BaseItem>) response.data;
                            pinnedBlock = new PostApi.PostList2();
                            pinnedBlock.header = boardType;

                            // Each returned entry is cast to BoardItem and copied into the pinned
                            // block, which is headed by boardType.
                            for(PostApi.BaseItem it: items) {
                                pinnedBlock.items.add((PostApi.BoardItem) it);
                            }

                            hasPinnedItem.set(true);
                            return true;
                        }

                        @Override
                        public void onComplete(CachedHttpDispatcher.CacheRequest[] req) {
                            super.onComplete(req);

                            // Counting down in onComplete rather than onResponse lets await return
                            // whether or not onResponse accepted the data.
                            AppUtils.removeFromLockedSet(requestId, loadLock, requestIds);
                            downLatch.countDown();
                        }
                    };

                    requestId = PostApi.fetchPostList(PostApi.getTypeInfo(boardType), null, null, pageIndex,
                            sortTypes, boardId, 4, pageSize, cursor == 0 ? null: ""+cursor, callback);
                    AppUtils.addToLockedSet(requestId, loadLock, requestIds);

                    downLatch.await();
                    // If the pinned request failed or was cancelled, the regular list is never
                    // requested. onPostExecute runs with no new data and, unless the task was
                    // cancelled, shows the error state if the list is empty.
                    if (!hasPinnedItem.get()) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                        return;
                    }
                }

                PostApi.Callback callback = new PostApi.Callback() {
                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] req, int index, HttpDispatcher.ErrorCode err, PostApi.Response response, boolean cache) {
                        if (LoadTask.this.isCancelled() || err == null || response == null || !PostApi.getStatusCode(err) || !PostApi.isSuccessCode(response.code)) {
                            return false;
                        }

                        // Set even if the page holds no posts, which makes onPostExecute show
                        // EMPTY instead of ERROR.
                        hasNewData = true;
                        pendingItems.addAll((ArrayList<PostApi.BaseItem>) response.data);
                        return true;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.CacheRequest[] req) {
                        super.onComplete(req);

                        AppUtils.removeFromLockedSet(requestId, loadLock, requestIds);
                        // onPostExecute is posted to mainHandler because it touches views and the
                        // adapter.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadTask.this.onPostExecute();
                            }
                        });
                    }
                };

                // Essence sends 2 here, every other sort sends 11; the test compares array
                // references.
                int sortType = sortTypes == SORT_ESSENCE ? 2 : 11;
                requestId = PostApi.fetchPostList(PostApi.getTypeInfo(boardType), null, null, pageIndex,
                        sortTypes,boardId, sortType, pageSize, cursor == 0 ? null: ""+cursor, callback);
                AppUtils.addToLockedSet(requestId, loadLock, requestIds);
            }catch(Exception e){
                AppUtils.logException(e);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        }
    }
}
