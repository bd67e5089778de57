/*
 * Shows a refreshable, paged card list of wiki posts, narrowed by filter groups read from a stored
 * JSON preference. On its first call, load() parses the filters and starts a fetch, and every call
 * wires the FAB to the filter editor; a successful return from that editor (request 110) parses
 * them again. Each refresh or load-more cancels the running WikiLoadTask and starts a new one.
 * That task's request id stays in requestIds under requestIdsLock until the request completes or
 * is cancelled, so onDestroy can cancel whatever is still open. Results are merged into items
 * under itemsLock, and the adapter renders that same list.
 */
package com.lorsalix.petlove.view.board;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.util.PrefsStore;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.post.BackgroundTask;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.ResourceCache;
import com.lorsalix.petlove.post.TextViewLoader;
import com.lorsalix.petlove.view.ActivityStack;
import com.lorsalix.petlove.view.card.CardListAdapter;
import com.lorsalix.petlove.view.editor.EditorWikiFilterAct;
import com.lorsalix.petlove.widget.RefreshListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

public class BoardWikiFrag extends BoardFragment {
    /**
     * Passed unchanged as the type list of every list fetch; the constructor assigns it to
     * typeIds.
     */
    private static final int [] CARD_TYPES = {13};

    private View rootView;
    private RefreshListView listView;
    private ViewGroup contentContainer;
    private CardListAdapter adapter;
    /**
     * The one task whose results are used; each refresh or load-more cancels it before replacing
     * it.
     */
    private WikiLoadTask loadTask;
    /**
     * Shared by reference with the adapter. Changes go through itemsLock and are followed by
     * notifyDataSetChanged.
     */
    private ArrayList<PostApi.BoardItem> items;

    /**
     * Rebuilt by loadFilters and read by WikiLoadTask.doInBackground to build each request's
     * filter lists.
     */
    private ArrayList<FilterGroup> filterGroups;
    /**
     * True until the first load() call, so the filters are parsed and the first fetch started only
     * once.
     */
    private boolean firstLoad;

    private int [] typeIds;
    private TreeSet<Long> requestIds;                   // 当前已经加载过的资源 ID，方便在 Fragment 销毁时清理
    /**
     * Guards requestIds, since request callbacks add and remove ids through the locked-set helpers.
     */
    private ReentrantLock requestIdsLock;
    /**
     * Guards items between the adapter's removeItem and the merge in onPostExecute.
     */
    private ReentrantLock itemsLock;

    private ActivityStack.MessageHandler paramsHolder;
    private ImageViewLoader dataSource;
    private TextViewLoader presenter;

    /**
     * 构造函数
     */
    public BoardWikiFrag() {
        typeIds = CARD_TYPES;
        requestIds = new TreeSet<Long>();
        requestIdsLock = new ReentrantLock();
        itemsLock = new ReentrantLock();
        items = new ArrayList<PostApi.BoardItem> ();
        filterGroups = new ArrayList<FilterGroup>();
        firstLoad = true;
        paramsHolder = new ActivityStack.MessageHandler();
        dataSource = AppMain.getInstance().getImageLoader();
        presenter = new TextViewLoader(paramsHolder);
        // The adapter subclass fills the two hooks CardListAdapter leaves open: removal from the
        // shared list under itemsLock, and presenter lookup delegated to findProvider.
        adapter = new CardListAdapter(items, this) {

            @Override
            public void removeItem(int position) {
                try {
                    itemsLock.lock();
                    items.remove(position);
                    notifyDataSetChanged();
                }
                finally {
                    itemsLock.unlock();
                }
            }

            @Override
            public ResourceCache findPresenter(String id) {
                return BoardWikiFrag.this.findProvider(id);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view already built, so repeated calls keep the same list, adapter and
        // text-loader session.
        if (rootView != null)
            return rootView;
        rootView = inflater.inflate(R.layout.board_wiki_frag, null);

        presenter.setSession(new ResourceCache.Session());

        // 内容容器
        contentContainer = rootView.findViewById(R.id.content);

        // 瀑布流列表
        listView = rootView.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(refreshListener);
        return rootView;
    }

    /**
     * Teardown clears the text loader, then cancels every request still recorded in requestIds.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (presenter != null)
            presenter.clear();

        // 取消未完成的任务
        PostApi.cancelTasks(AppUtils.toLongArray(requestIdsLock, requestIds));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 110 is the filter editor launched from the FAB. Only RESULT_OK parses the
        // filters again and restarts loading, and any other request code is ignored.
        switch (requestCode) {
            case 102:   // 从详情页返回
                adapter.notifyDataSetChanged();
                break;
            case 110:
                if (resultCode == Activity.RESULT_OK)
                    loadFilters();
                break;
        }
    }

    @Override
    public void load() {
        // 绑定 @{FAB} 事件
        if (firstLoad) {
            firstLoad = false;
            loadFilters();
        }
        // The FAB belongs to the host activity, so its listener is set on every load() call, not
        // only the first.
        getActivity().findViewById(R.id.fab).setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().track("UI.Click.BoardWikiFrag.FabEditWikiFilter");
                Intent intent = new Intent(getActivity(), EditorWikiFilterAct.class);
                startActivityForResult(intent, 110);
            }
        });
    }

    @Override
    public ResourceCache findProvider(String id) {
        // Lookup is by fully qualified class name. ImageViewLoader's name gives the app-wide image
        // loader, TextViewLoader's name gives this fragment's text loader, and any other id gives
        // null.
        if (id.equals(ImageViewLoader.class.getName()))
            return dataSource;
        if (id.equals(TextViewLoader.class.getName()))
            return presenter;
        return null;
    }

    /**
     * 加载过滤组定义
     */
    private void loadFilters() {
        // The preference holds a JSON object whose keys are group names and whose values are
        // arrays of objects with id and name. If it is absent, the default is an empty object,
        // which gives no groups.
        String data = PrefsStore.getInstance().getString("Logic.Encyclopedia.Filter", "{}");

        ArrayList<String> filterNames = new ArrayList<String>();
        try {
            int oldCount = filterGroups.size();
            // Groups are cleared before parsing, so a failure partway through keeps only the
            // groups completed before it.
            filterGroups.clear();
            JSONObject filterObjs = JSONObject.parseObject(data);
            Iterator<String> it = filterObjs.keySet().iterator();
            while (it.hasNext()) {
                String groupName = it.next();
                JSONArray arr = filterObjs.getJSONArray(groupName);
                ArrayList<FilterItem> items = new ArrayList<FilterItem>();
                for (int i = 0; i < arr.size(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    FilterItem fi = new FilterItem();
                    // getInteger yields an Integer, and a missing id fails on unboxing; the catch
                    // below logs that failure.
                    fi.id = obj.getInteger("id");
                    fi.name = obj.getString("name");
                    fi.enabled = true;
                    items.add(fi);
                    filterNames.add(fi.name);
                }
                FilterGroup fg = new FilterGroup();
                fg.name = groupName;
                fg.items.addAll(items);
                filterGroups.add(fg);
            }
        }
        catch (Exception exp) {
            // Errors are only logged, and the steps below still run with whatever groups were
            // built.
            AppUtils.logException(exp);
        }

        // The empty state is shown first. The task started below is created after items is
        // cleared, so its hasCache is false and its onPreExecute switches the view to the loading
        // state.
        ViewUtils.showDataState(handler, ViewUtils.DataState.EMPTY, contentContainer, new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().track("UI.Click.BoardWikiFrag.EmptyFilterRefresh");
                refreshListener.onRefresh();
            }
        });

        // Clearing items here also makes the new task's offset-0 result replace the list rather
        // than extend it.
        items.clear();
        adapter.notifyDataSetChanged();

        // 开始加载数据
        refreshListener.onRefresh();
    }

    private RefreshListView.OnRefreshListener refreshListener = new RefreshListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Cancelling first removes the old request's id and hides its spinner, and the old
            // task's isCancelled checks then drop any late results.
            if (loadTask != null)
                loadTask.onCancel();
            loadTask = new WikiLoadTask();
            // (0, 0) asks for the first page with no cursor, so onPostExecute replaces items
            // instead of appending.
            loadTask.execute(0, 0);
        }

        @Override
        public void onLoadMore() {
            if (loadTask != null)
                loadTask.onCancel();
            loadTask = new WikiLoadTask();
            // offset here is the number of items already loaded, e.g. 20 loaded items give 20.
            int offset = items.size();
            // The second value is the last item's id, or 0 for an empty list; doInBackground reads
            // it as cursor and sends it as a string only when non-zero.
            int itemId = (offset == 0)?(0):(items.get(offset - 1).id);
            loadTask.execute(offset, itemId);
        }
    };

    /**
     * 过滤组定义
     */
    private class FilterGroup {
        private String name;                                // 组名
        private ArrayList<FilterItem> items;                // 组过滤项

        private FilterGroup() {
            items = new ArrayList<FilterItem>();
        }
    }

    /**
     * 过滤项定义
     */
    private class FilterItem {
        private int id;                                     // 过滤项 ID
        private String name;                                // 过滤项名称
        private boolean enabled;                            // 是否开启过滤
    }

    /**
     * 图鉴加载任务
     */
    private class WikiLoadTask extends BackgroundTask<Object> {
        /**
         * Both are filled from the execute params in doInBackground; an offset of 0 marks a
         * refresh.
         */
        int offset;
        int cursor;
        /**
         * Set when any response succeeds. If the list ends up empty, it chooses the EMPTY state
         * over ERROR.
         */
        boolean hasData;
        /**
         * Captured at construction: true when the list already had items. In that case the
         * full-screen loading and data-state views are left alone.
         */
        boolean hasCache;
        /**
         * -2 means no request is recorded. The id from fetchPostList replaces it, and onCancel
         * resets it.
         */
        long requestId;
        /**
         * Set under requestIdsLock in onComplete so that doInBackground does not record the id of
         * a request that has already finished.
         */
        boolean completed;
        /**
         * Collects data from every successful response of this request until onPostExecute merges
         * it.
         */
        ArrayList pageItems;

        private WikiLoadTask() {
            hasData = false;
            hasCache = (items.size() != 0);
            requestId = -2L;
            pageItems = new ArrayList();
        }

        @Override
        protected void onPreExecute() {
            if (!hasCache) {
                ViewUtils.showDataState(mainHandler, ViewUtils.DataState.LOADING, contentContainer, null);
                ViewUtils.showLoading(mainHandler, getActivity());
            }
        }

        @Override
        protected void onCancel() {
            super.onCancel();

            // Only a recorded request is cancelled and removed from requestIds.
            if (requestId != -2L) {
                PostApi.cancelTask(requestId);
                AppUtils.removeFromLockedSet(requestId, requestIdsLock, requestIds);
                requestId = -2L;
            }

            // The spinner is shown only without cache (see onPreExecute), so it is hidden only in
            // that case.
            if (!hasCache)
                ViewUtils.hideLoading(mainHandler, getActivity());
        }

        @Override
        protected void onPostExecute() {
            // A cancelled task leaves the list and the views to the task that replaced it.
            if (isCancelled())
                return;
            if (!hasCache)
                ViewUtils.hideLoading(mainHandler, getActivity());

            // The overlay is removed only when this page brought items. Otherwise it stays for the
            // empty and error handling below.
            if (!hasCache && pageItems.size() > 0) {
                ViewUtils.hideDataState(mainHandler, contentContainer);
            }

            // Both finish calls run every time because the task may have come from either
            // pull-to-refresh or load-more.
            listView.finishRefresh();
            listView.finishLoadMore();

            if (hasData) {
                try {
                    itemsLock.lock();
                    // Offset 0 replaces the old list, and any other offset appends the page.
                    if (offset == 0)
                        items.clear();
                    items.addAll(pageItems);
                }
                finally {
                    itemsLock.unlock();
                }

                adapter.notifyDataSetChanged();
            }
            // With nothing to show, both gestures are disabled and the overlay offers a retry. It
            // shows EMPTY when a response succeeded but brought no items, and ERROR when none
            // succeeded. For example, a failed first load leaves hasData false and shows ERROR.
            if (items.size() == 0) {
                listView.setRefreshEnable(false);
                listView.setLoadMoreEnable(false);
                ViewUtils.showDataState(mainHandler, (hasData)?(ViewUtils.DataState.EMPTY):(ViewUtils.DataState.ERROR), contentContainer, new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().track("UI.Click.BoardWikiFrag.ErrorRefresh");
                        refreshListener.onRefresh();
                    }
                });
            }
            else {
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(true);
                // A successful page of fewer than 10 items is treated as the end; for example, 7
                // items stops further load-more. A failed load-more leaves load-more enabled for
                // another try.
                if (hasData && pageItems.size() < 10)
                    listView.finishLoadMoreWithNoData();
            }
        }

        @Override
        protected void doInBackground(Object... params) {
            // A task cancelled before it runs sends no request.
            if (isCancelled())
                return;
            offset = (int)params[0];
            cursor = (int)params[1];
            // Builds one id list per filter group, in the order the groups were parsed, with each
            // item's id added.
            ArrayList<ArrayList> filterValues = new ArrayList<ArrayList>();
            for (FilterGroup info : filterGroups) {
                ArrayList<Integer> items = new ArrayList<Integer> ();
                Iterator<FilterItem> it = info.items.iterator();
                while (it.hasNext()) {
                    FilterItem fi = it.next();
                    items.add(fi.id);
                }
                filterValues.add(items);
            }
            try {
                PostApi.Callback callback = new PostApi.Callback() {
                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] requestArray, int index, HttpDispatcher.ErrorCode errCode, PostApi.Response resp, boolean bCache) {
                        // Returning false for a cancelled task keeps its responses out of
                        // pageItems.
                        if (WikiLoadTask.this.isCancelled())
                            return false;
                        boolean ok = false;
                        // A response succeeds only when the transport code passes getStatusCode and
                        // the response code passes isSuccessCode; each success appends its data to pageItems.
                        if (errCode != null && resp != null && PostApi.getStatusCode(errCode) && PostApi.isSuccessCode(resp.code)) {
                            hasData = true;
                            // resp.data is cast to a list without a check, and each successful
                            // response's items are appended in arrival order.
                            pageItems.addAll((ArrayList)resp.data);
                            ok = true;
                        }
                        return ok;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.CacheRequest[] caches) {
                        super.onComplete(caches);
                        // requestIdsLock is taken here and again inside removeFromLockedSet, which
                        // a ReentrantLock allows for the same thread. Holding it across both steps
                        // orders them against the recording block in doInBackground. Either that
                        // block runs first and the id is removed here, or completed is already
                        // true and the id is never added.
                        try {
                            requestIdsLock.lock();
                            completed = true;
                            AppUtils.removeFromLockedSet(requestId, requestIdsLock, requestIds);
                        }
                        finally {
                            requestIdsLock.unlock();
                        }
                        // onPostExecute updates views, so it is posted to mainHandler.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };
                // The returned id is the value that PostApi.cancelTask and cancelTasks take, as
                // used by onCancel and onDestroy.
                long id = PostApi.fetchPostList(PostApi.getTypeInfo(PetLoveUtils.ContentType.WIKI), null, filterValues, offset, typeIds, PetLoveUtils.ContentType.WIKI.typeCode, 15, 10, (cursor == 0)?(null):("" + cursor), callback);
                // The id is recorded, unless the request already completed, so fragment teardown
                // can cancel the request; onComplete and onCancel remove it.
                try {
                    requestIdsLock.lock();
                    requestId = id;
                    if (!completed)
                        AppUtils.addToLockedSet(requestId, requestIdsLock, requestIds);
                }
                finally {
                    requestIdsLock.unlock();
                }
            }
            catch (Exception exp) {
                // If starting the request fails, onPostExecute still runs through mainHandler with
                // hasData false. The spinner is hidden, and ERROR is shown if the list is empty.
                AppUtils.logException(exp);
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
