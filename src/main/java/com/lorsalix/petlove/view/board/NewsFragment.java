/*
 * Shows a pull-to-refresh list of news board posts, with one request per page. Refresh and
 * load-more cancel the current NewsTask and start a new one with a list offset and the id of the
 * last row as the cursor. The task's callback collects the page and posts onPostExecute, which
 * merges it into items under listLock on the main thread. Request ids are tracked in requestIds so
 * that onDestroy can cancel those still outstanding, and card images are served through
 * findProvider.
 */
package com.lorsalix.petlove.view.board;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.ViewUtils.DataState;
import com.lorsalix.petlove.post.BackgroundTask;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.ResourceCache;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.view.card.CardListAdapter;
import com.lorsalix.petlove.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

public class NewsFragment extends BoardFragment {

    /**
     * In-flight request ids, guarded by requestLock. An id is added after each fetchPostList and
     * removed on completion or cancel.
     */
    private TreeSet<Long>                           requestIds                  = new TreeSet<>();
    private ReentrantLock                           requestLock                 = new ReentrantLock();

    private View                                    rootView;
    private ViewGroup                               contentContainer;
    private RefreshListView listView;

    /**
     * Shared with listAdapter; every entry is a BoardItem, so the last one always supplies a
     * cursor.
     */
    private ArrayList<PostApi.BoardItem> items = new ArrayList<>();
    private ReentrantLock                           listLock                    = new ReentrantLock();

    private ImageViewLoader                         dataSource                  = AppMain.getInstance().getImageLoader();
    private boolean                                 firstLoad                   = true;
    /**
     * The single active task, replaced on each refresh or load-more after the previous one is
     * cancelled.
     */
    private NewsTask                                currentTask;

    private RefreshListView.OnRefreshListener refreshListener = new RefreshListView.OnRefreshListener() {

        @Override
        public void onRefresh() {

            // Cancelling stops the old request, and the old task's late onPostExecute returns
            // early, so it cannot replace the new page.
            if(currentTask != null) {
                currentTask.onCancel();
            }

            currentTask = new NewsTask();
            // The first page uses offset 0 and cursor 0; the zero cursor is sent as null.
            currentTask.execute(0, 0);
        }

        @Override
        public void onLoadMore() {

            if(currentTask != null) {
                currentTask.onCancel();
            }

            currentTask = new NewsTask();

            // The offset is the current row count and the cursor is the last row's id. For
            // example, 20 rows ending in id 311 request offset 20 with cursor "311".
            int offset = items.size();
            int lastId = 0;
            if(offset != 0) {
                lastId = items.get(offset - 1).id;
            }

            currentTask.execute(offset, lastId);
        }
    };

    private CardListAdapter listAdapter = new CardListAdapter(items, this) {

        @Override
        public void removeItem(int position) {
            // Holds listLock so the removal cannot interleave with a concurrent merge in
            // onPostExecute.
            try {
                listLock.lock();
                items.remove(position);
                notifyDataSetChanged();
            } finally {
                listLock.unlock();
            }
        }

        @Override
        public ResourceCache findPresenter(String clsName) {
            return findProvider(clsName);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built once; later calls return the same view with its list intact.
        if(rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.board_news_frag,container,false);

        contentContainer = rootView.findViewById(R.id.content);

        listView = rootView.findViewById(R.id.list_view);
        // Both gestures stay off until a finished task leaves items non-empty.
        listView.setRefreshEnable(false);
        listView.setLoadMoreEnable(false);
        listView.setAdapter(listAdapter);
        listView.setOnRefreshListener(refreshListener);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the requests still registered, working from a copy of the ids taken under
        // requestLock.
        PostApi.cancelTasks(AppUtils.toLongArray(requestLock, requestIds));
    }

    @Override
    public void load() {
        // Only the first call starts a refresh.
        if(firstLoad) {
            firstLoad = false;
            refreshListener.onRefresh();
        }
    }

    @Override
    public ResourceCache findProvider(String clsName) {

        // Only the image loader is provided; any other class name yields null.
        if(clsName.equals(ImageViewLoader.class.getName())) {
            return dataSource;
        } else {
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For this request code, rows are redrawn in place without a refetch.
        if (requestCode == 102) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches one page. doInBackground issues the request and returns; the callback's onComplete
     * posts onPostExecute to mainHandler, and an exception posts it directly.
     */
    private class NewsTask extends BackgroundTask<Object> {

        ArrayList<PostApi.BoardItem> newItems     = new ArrayList<>();

        boolean                                     loaded   = false;
        /**
         * Captured when the task is built. It decides whether the full-screen loading state is
         * shown and later hidden.
         */
        boolean                                     hadItems = items.size() != 0;
        int                                         offset;
        /**
         * -2 marks that no request is registered yet.
         */
        long                                        taskId   = -2;
        int cursor;
        @Override
        protected void onPreExecute() {
            if(!hadItems) {
                ViewUtils.showDataState(mainHandler,DataState.LOADING, contentContainer, null);
                ViewUtils.showLoading(mainHandler, getActivity());
            }
        }

        @Override
        protected void onCancel() {
            super.onCancel();

            if(taskId != -2) {
                PostApi.cancelTask(taskId);
                AppUtils.removeFromLockedSet(taskId, requestLock, requestIds);
                taskId = -2;
            }

            if(!hadItems) {
                ViewUtils.hideLoading(mainHandler, getActivity());
            }
        }

        @Override
        protected void onPostExecute() {

            // Stops a cancelled task's posted callback from touching the list.
            if (isCancelled()) {
                return;
            }

            if(!hadItems) {
                ViewUtils.hideLoading(mainHandler, getActivity());
            }

            if(!hadItems && newItems.size() > 0) {
                ViewUtils.hideDataState(mainHandler,contentContainer);
            }

            listView.finishRefresh();
            listView.finishLoadMore();

            // Only a successful response changes items: offset 0 replaces them and a later page is
            // appended. On failure the old rows stay.
            if(loaded) {
                try {
                    listLock.lock();
                    if(offset == 0) {
                        items.clear();
                    }

                    items.addAll(newItems);
                } finally {
                    listLock.unlock();
                }

                listAdapter.notifyDataSetChanged();
            }

            // An empty list shows EMPTY after a successful load and ERROR otherwise; tapping the
            // overlay runs a new refresh.
            if(items.size() == 0) {
                listView.setRefreshEnable(false);
                listView.setLoadMoreEnable(false);
                DataState state = DataState.EMPTY;
                if(!loaded) {
                    state = DataState.ERROR;
                }

                ViewUtils.showDataState(mainHandler, state, contentContainer, new AppUtils.ThrottledViewClickListener() {

                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().logEvent("UI.Click.BoardNewsFrag.ErrorRefresh");
                        refreshListener.onRefresh();
                    }
                });
            } else {
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(true);
                // A successful page of fewer than 10 items marks load-more as having no more data;
                // for example, a page of 4 items ends paging.
                if(loaded && newItems.size() < 10) {
                    listView.finishLoadMoreWithNoData();
                }
            }
        }

        @Override
        protected void doInBackground(Object... objects) {

            if (isCancelled()) {
                return;
            }

            // These are boxed Integers passed in by execute(offset, cursor).
            offset = (int) objects[0];
            cursor = (int) objects[1];

            try {
                PostApi.Callback callback = new PostApi.Callback() {

                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] cacheRequests, int index, HttpDispatcher.ErrorCode errCode, PostApi.Response response, boolean isFresh) {

                        // The do/while(false) lets each failed check break out to the single
                        // return false.
                        do {

                            if (isCancelled()) {
                                break;
                            }

                            if (errCode == null || response == null) {
                                break;
                            }

                            // loaded is set only here, and it is what lets onPostExecute merge
                            // newItems.
                            if (PostApi.getStatusCode(errCode) && PostApi.isSuccessCode(response.code)) {
                                loaded = true;
                                newItems.addAll((ArrayList<PostApi.BoardItem>) response.data);
                                return true;
                            }

                        } while (false);

                        return false;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.CacheRequest[] cacheRequests) {

                        super.onComplete(cacheRequests);
                        // Unregisters the request, then hands control to the main thread for the
                        // merge.
                        AppUtils.removeFromLockedSet(taskId, requestLock, requestIds);
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };

                int contentType = PostApi.getTypeInfo(PetLoveUtils.ContentType.NEWS);
                int flags[] = {13};
                // A cursor of 0 goes out as null; any other cursor goes out as its decimal string.
                taskId = PostApi.fetchPostList(contentType, null, null, offset, flags, PetLoveUtils.ContentType.NEWS.typeCode, 15, 10, cursor == 0 ? null : cursor + "", callback);
                AppUtils.addToLockedSet(taskId, requestLock, requestIds);

            } catch(Exception e) {
                // Posting onPostExecute with loaded false ends the loading state and, if the list
                // is empty, shows the error state.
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
