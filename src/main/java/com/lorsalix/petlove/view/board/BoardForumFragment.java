/*
 * Shows one forum board's post list, with a sub-board picker and a sort picker that slide down
 * over the content, and loads pages from PostApi in the background. The board tree is read from a
 * cache keyed by boardScope, and sub-board index 0 is a synthetic "all" entry that maps back to
 * the root board. Picking a sort or a sub-board clears the list and calls refreshListener, which
 * cancels the running BoardLoadTask and starts a new one. A first page fetches pinned posts, waits
 * for them, then fetches the regular page, and results are merged into items on the main thread
 * under listLock. load() needs onCreateView to have run first, since it uses rootView and the
 * activity's fab.
 */
package com.lorsalix.petlove.view.board;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.BackgroundTask;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.RichDataCache;
import com.lorsalix.petlove.post.ResourceCache;
import com.lorsalix.petlove.post.TextViewLoader;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.view.ActivityStack;
import com.lorsalix.petlove.view.card.CardListAdapter;
import com.lorsalix.petlove.view.editor.EditorRichBoardAct;
import com.lorsalix.petlove.view.editor.EditorRichTextAct;
import com.lorsalix.petlove.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class BoardForumFragment extends BoardFragment
{
    /**
     * 标签定义
     */
    private static final int[]          SORT_LAST_PUBLISH = { 13 };                 // 最新发布
    private static final int[]          SORT_LAST_REPLY   = {  3 };                 // 回复时间
    private static final int[]          SORT_ESSENCE      = {  1 };                 // 精华:需要筛选
    private static final int[]          SORT_HOT          = {  4 };                 // 热门

    private View                        rootView;                                   // 子页面根View
    private BoardLoadTask               loadTask;                                   // 加载任务

    /**
     * 布局根
     */
    private ViewGroup                   contentContainer;                           // 内容容器

    /**
     * 页面Data数据
     */
    private RefreshListView             listView;                                   // 列表


    /**
     * Tags of PostApi requests still in flight. Each fetch adds its tag, and its onComplete or the
     * task's onCancel removes it, always through the AppUtils helpers that hold taskLock.
     */
    private TreeSet<Long>               pendingTaskIds  = new TreeSet<>();          // 任务记录
    private ReentrantLock               taskLock        = new ReentrantLock();
    /**
     * Guards items while onPostExecute replaces or extends the list and while the adapter removes
     * an entry, so those edits never interleave.
     */
    private ReentrantLock               listLock        = new ReentrantLock();
    /**
     * The same list instance the adapter renders, because it is handed to CardListAdapter below;
     * every change here must be followed by notifyDataSetChanged(). On a first page, index 0 holds
     * the pinned PostList2 when that list has any posts.
     */
    private ArrayList<PostApi.BaseItem> items           = new ArrayList<>();        // Item记录
    /**
     * Always one of the four SORT_ arrays themselves: doInBackground compares it by reference with
     * SORT_ESSENCE, so an equal copy would not match.
     */
    private int[]                       currentSortTypes= SORT_LAST_PUBLISH;        // 当前排序方法

    /**
     * Both flags only track whether a picker is open: the click handlers toggle them, and the
     * dismiss listeners reset them together with the arrow icon.
     */
    private boolean                     subBoardExpanded= false;                    // 子栏目Tab扩展状态
    private boolean                     sortExpanded    = false;                    // 排序Tab扩展状态

    private PostApi.Board               rootBoard;                                  // 根栏目
    /**
     * Shares rootBoard's id, so choosing it shows the whole board; boardTabListener swaps it back
     * to rootBoard itself.
     */
    private PostApi.Board               allBoard;                                   // 夸张用的根栏目(和根栏目同ID)
    private PostApi.Board               previousBoard;                              // 上一次正确的选择
    private PostApi.Board               currentBoard;                               // 当前子栏目
    /**
     * Filled once by loadBoardTree in tab order (allBoard, then the root's direct children), so a
     * tab position indexes straight into this list.
     */
    private ArrayList<PostApi.Board>    subBoards       = new ArrayList<>();        // 列举所有子栏目
                                                                                    // [0] = 夸张用的根栏目

    private ActivityStack.MessageHandler  filter          = new ActivityStack.MessageHandler();
    private ImageViewLoader             forumService    = AppMain.getInstance().getImageLoader();
    /**
     * Per-fragment text cache bound to the filter handler and handed out by findProvider; its
     * session is set in onCreateView and cleared in onDestroyView.
     */
    private TextViewLoader              pageLoader      = new TextViewLoader(filter);

    /**
     * Makes load() fetch the tree and the first page only once, however often the host calls it.
     */
    private boolean                     firstLoad       = true;                     // 首次加载标记
    /**
     * boardId is sent with every post-list request, while forumId goes only to the editors
     * launched from the fab. The no-argument constructor leaves both at -2.
     */
    private int                         boardId         = -2;                       // 板块ID
    private int                         forumId         = -2;                       // 版面ID
    private PetLoveUtils.ContentType    boardScope      = PetLoveUtils.ContentType.INVALID;

    public BoardForumFragment() { }
    @SuppressLint("ValidFragment")
    public BoardForumFragment(int boardId, int forumId, PetLoveUtils.ContentType boardScope)
    {
        this.boardId    = boardId;
        this.forumId    = forumId;
        this.boardScope = boardScope;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A view that already exists is returned unchanged, so listeners, tabs and the adapter are
        // never attached twice.
        if(null != rootView)
            return rootView;
        rootView = inflater.inflate(R.layout.board_forum_frag, null);

        // load和clear都在主线程
        pageLoader.setSession(new ResourceCache.Session());

        // Hosts the slide-down pickers and the loading, empty and error overlays drawn by
        // ViewUtils.
        contentContainer = rootView.findViewById(R.id.content);


        adapter.setLoading(true);
        listView = rootView.findViewById(R.id.list_view);
        listView.setOnRefreshListener(refreshListener);
        // Pull-to-refresh and load-more stay off until onPostExecute has at least one item in the
        // list.
        listView.setRefreshEnable(false);
        listView.setLoadMoreEnable(false);
        listView.setAdapter(adapter);

        setupSortTabs();
        // The board TabLayout is created here empty; loadBoardTree adds its tabs once the tree is
        // known.
        setupBoardTabs();
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Releases what the per-fragment text loader holds while rootView itself is kept for
        // reuse.
        if(null != pageLoader)
            pageLoader.clear();
    }

    @Override
    public void load()
    {
        // On the first call the tree is loaded synchronously before the refresh, so currentBoard
        // is usually set by the time the task reads currentBoard.id.
        if(firstLoad)
        {
            firstLoad = false;
            loadBoardTree();
            refreshListener.onRefresh();
        }

        // The fab belongs to the activity, so its listener is set again on every load() and then
        // acts for this fragment.
        getActivity().findViewById(R.id.fab).setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Users who are not signed in are sent to sign-in with request code 0, which
                // onActivityResult does not handle.
                if(!AppUtils.isLoggedIn())
                    AppUtils.launchSignInFromFragment(BoardForumFragment.this, 0);
                else
                {
                    Analytics.getInstance().logEvent("UI.Click.BoardForumFrag.New");
                    if (null == currentBoard)
                        return;
                    // A board with no children can take a post directly. Otherwise the board
                    // picker editor gets the whole rootBoard tree, so the user picks a leaf first.
                    if (currentBoard.children.size() == 0) {
                        RichDataCache.PostDraft draft = AppUtils.buildPostDraft(currentBoard.id, false, forumId, 1);
                        AppUtils.putExtra(EditorRichTextAct.POST_DATA_KEY, draft);
                        startActivity(new Intent(context, EditorRichTextAct.class));
                    } else {
                        // Closes any open picker before leaving, so it is not left showing on
                        // return.
                        ViewUtils.hideSlideView(handler, contentContainer);
                        AppUtils.putExtra(EditorRichBoardAct.EXTRA_DATA, rootBoard);
                        AppUtils.putExtra(EditorRichBoardAct.EXTRA_FORMAT, forumId);
                        startActivity(new Intent(context, EditorRichBoardAct.class));
                    }
                }
            }
        });
    }

    @Override
    public ResourceCache findProvider(String providerName)
    {
        // Providers are matched by fully qualified class name; any other name gets null. The
        // adapter reaches this through findPresenter.
        if(providerName.equals(ImageViewLoader.class.getName()))
            return forumService;
        if(providerName.equals(TextViewLoader.class.getName()))
            return pageLoader;
        return null;
    }

    /**
     * 为排序选择添加一个Tab布局
     */
    private void setupSortTabs()
    {
        View subSort = rootView.findViewById(R.id.subSort);
        subSort.setOnClickListener(new AppUtils.ThrottledViewClickListener(500)
        {
            @Override
            public void onThrottledClick(final View v)
            {
                // A second tap closes the sort picker.
                if(sortExpanded)
                {
                    ViewUtils.hideSlideView(handler, contentContainer);
                    sortExpanded = false;
                    return;
                }
                // Closes whichever picker is open, including the board picker, so that only one
                // panel slides down at a time.
                ViewUtils.hideSlideView(handler, contentContainer);
                sortExpanded = true;

                PopupMenu.OnDismissListener slideListener = new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        sortExpanded = false;

                        // 图标
                        ((ImageView) rootView.findViewById(R.id.subSortIcon))
                                .setImageResource(R.drawable.vec_arrow_down);
                    }
                };

                ((ImageView) rootView.findViewById(R.id.subSortIcon))
                        .setImageResource(R.drawable.vec_arrow_up);
                // Each picker panel is full width and 36dp tall.
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewUtils.dpToPx(context, 36.0F));
                // The TabLayout to show was stored as this view's tag below, so the click handler
                // needs no extra field.
                ViewUtils.showSlideView(
                        ViewUtils.SlideDirection.TOP, handler, contentContainer,
                        (View) v.getTag(), lp, slideListener);
            }
        });

        // 下拉框使用新的布局
        TabLayout sortTabs = (TabLayout) LayoutInflater.from(context).inflate(R.layout.board_forum_sort, null);
        subSort.setTag(sortTabs);
        // The order in which tabs are added sets their positions, and sortTabListener's switch
        // relies on it: 0 latest publish, 1 essence, 2 hot, 3 latest reply.
        sortTabs.addTab(sortTabs.newTab().setText(R.string.boardForum_widget_last_publish));
        sortTabs.addTab(sortTabs.newTab().setText(R.string.boardForum_widget_essence));
        sortTabs.addTab(sortTabs.newTab().setText(R.string.boardForum_widget_hot));
        sortTabs.addTab(sortTabs.newTab().setText(R.string.boardForum_widget_last_reply));
        sortTabs.addOnTabSelectedListener(sortTabListener); // 设置监听器
    }

    /**
     * 为子栏目选择添加一个Tab布局
     */
    private void setupBoardTabs()
    {
        View subBoard = rootView.findViewById(R.id.subBoard);
        subBoard.setOnClickListener(new AppUtils.ThrottledViewClickListener(500)
        {
            @Override
            public void onThrottledClick(final View v)
            {
                // 失败重来
                if(null == rootBoard)
                {
                    // rootBoard is still null only when the cached tree was missing, so tapping
                    // the board label retries the read instead of opening an empty picker.
                    loadBoardTree();
                    return;
                }

                // 关闭扩展
                if(subBoardExpanded)
                {
                    subBoardExpanded = false;
                    // Closing the picker by a second click keeps the board shown: nothing was
                    // picked.
                    ViewUtils.hideSlideView(handler, contentContainer);
                    return;
                }

                // 开启扩展
                ViewUtils.hideSlideView(handler, contentContainer);
                subBoardExpanded = true;
                PopupMenu.OnDismissListener slideListener = new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        subBoardExpanded = false;

                        // 图标
                        ((ImageView) rootView.findViewById(R.id.subBoardIcon))
                                .setImageResource(R.drawable.vec_arrow_down);
                    }
                };

                ((ImageView) rootView.findViewById(R.id.subBoardIcon))
                        .setImageResource(R.drawable.vec_arrow_up);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewUtils.dpToPx(context, 36.0F));
                ViewUtils.showSlideView(
                        ViewUtils.SlideDirection.TOP, handler, contentContainer,
                        (View)v.getTag(), lp, slideListener);
            }
        });

        // 下拉框使用新的布局
        TabLayout boardTabs = (TabLayout) LayoutInflater.from(context).inflate(R.layout.board_forum_sort, null);
        subBoard.setTag(boardTabs);
        // Still empty here; loadBoardTree adds the tabs and re-adds this listener around them.
        boardTabs.addOnTabSelectedListener(boardTabListener); // 设置监听器
    }

    /**
     * 加载整棵板块树
     */
    private void loadBoardTree()
    {
        View subBoardIcon = rootView.findViewById(R.id.subBoardIcon);
        View subBoardLoad = rootView.findViewById(R.id.subBoardLoad);
        TextView subBoardText = rootView.findViewById(R.id.subBoardText);

        // UI
        subBoardIcon.setVisibility(View.INVISIBLE);
        // A spinner replaces the arrow icon while the tree is read, and the final block swaps them
        // back on both outcomes.
        subBoardLoad.setVisibility(View.VISIBLE);
        subBoardText.setText(R.string.boardForum_widget_loading);

        // 加载
        PostApi.Board root = AppUtils.getCachedItemById(PostApi.getTypeInfo(boardScope));
        if(null != root)
        {
            // rootBoard and currentBoard are set only the first time, so a later call does not
            // undo the user's sub-board choice.
            if(null == rootBoard)
            {
                rootBoard = root;
                currentBoard = rootBoard;
            }
            subBoardText.setText(R.string.boardForum_widget_subBoard);
            // root
            //  |-- all (com base current board)
            //  |-(child)

            // 本栏目
            allBoard = new PostApi.Board();
            // A fresh object with the root's id and no parent, so it is told apart from rootBoard
            // by identity in boardTabListener.
            allBoard.name = getString(R.string.boardForum_widget_subBoard);
            allBoard.id = rootBoard.id;
            allBoard.parent = null;
            // Index 0 of subBoards and of the tabs.
            subBoards.add(allBoard);

            // 直接子类
            subBoards.addAll(rootBoard.children);

            // 子类
            TabLayout boardTabs = (TabLayout) rootView.findViewById(R.id.subBoard).getTag();
            // Adding the first tab to an empty TabLayout selects it, which would fire
            // boardTabListener and start a refresh. Detaching the listener while the tabs are
            // built avoids that.
            boardTabs.removeOnTabSelectedListener(boardTabListener); // UI不同步回调
            for(PostApi.Board b : subBoards)
                boardTabs.addTab(boardTabs.newTab().setText(b.name));
            boardTabs.addOnTabSelectedListener(boardTabListener);
        }
        else
        {
            // On failure nothing is added, and both the board label and refreshListener will retry
            // while rootBoard or currentBoard is null.
            subBoardText.setText(R.string.boardForum_widget_loadFailed);
        }

        // UI
        subBoardIcon.setVisibility(View.VISIBLE);
        subBoardLoad.setVisibility(View.INVISIBLE);
    }


    private TabLayout.OnTabSelectedListener sortTabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(final TabLayout.Tab tab) {
            // 停止加载动画
            handler.removeCallbacksAndMessages(null);

            // 新类型排序
            switch (tab.getPosition()) {
                // Maps the tab position to a sort array. An unknown position keeps the previous
                // sort and still reloads.
                case 0:
                    currentSortTypes = SORT_LAST_PUBLISH;
                    break;
                case 1:
                    currentSortTypes = SORT_ESSENCE;
                    break;
                case 2:
                    currentSortTypes = SORT_HOT;
                    break;
                case 3:
                    currentSortTypes = SORT_LAST_REPLY;
                    break;
                default:
                    break;
            }

            // UI切换
            ((TextView) rootView.findViewById(R.id.subSortText)).setText(tab.getText());
            ViewUtils.hideSlideView(handler, contentContainer);
            // The empty state with a retry tap shows until the new task reports; onPreExecute then
            // swaps it for the loading state.
            ViewUtils.showDataState(handler, ViewUtils.DataState.EMPTY, contentContainer,
                    new AppUtils.ThrottledViewClickListener() {
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.BoardForumFrag.EmptyRefresh");
                            refreshListener.onRefresh();
                        }
                    });

            // 清空重载
            items.clear();
            // Clearing items before onRefresh makes the new task's hadItems false, so it shows the
            // full loading overlay instead of the list's own refresh indicator.
            adapter.notifyDataSetChanged();
            listView.setRefreshEnable(false);
            listView.setLoadMoreEnable(false);
            refreshListener.onRefresh();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // 不予解决
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // 不予解决
        }
    };

    private TabLayout.OnTabSelectedListener boardTabListener = new TabLayout.OnTabSelectedListener()
    {
        @Override
        public void onTabSelected(final TabLayout.Tab tab)
        {
            // 停止加载动画
            handler.removeCallbacksAndMessages(null);

            // 切换子栏目
            previousBoard = currentBoard;
            // Position 0 yields allBoard, which is turned into rootBoard. For example, tab 0 loads
            // the root's id, and the fab then opens the board picker because the root has
            // children.
            currentBoard = subBoards.get(tab.getPosition());
            if(currentBoard == allBoard)
                currentBoard = rootBoard;

            // UI切换
            ((TextView)rootView.findViewById(R.id.subBoardText)).setText(tab.getText());
            ViewUtils.hideSlideView(handler, contentContainer);

            // 清空重载
            items.clear();
            // The adapter is told it is loading only when the chosen board has child boards.
            adapter.setLoading(currentBoard.children.size() != 0);
            adapter.notifyDataSetChanged();
            listView.setRefreshEnable(false);
            listView.setLoadMoreEnable(false);

            // 显示数据状态
            ViewUtils.showDataState(handler, ViewUtils.DataState.EMPTY, contentContainer,
                    new AppUtils.ThrottledViewClickListener() {
               public void onThrottledClick(View v) {
                    Analytics.getInstance().logEvent("UI.Click.BoardForumFrag.EmptyRefresh");
                    refreshListener.onRefresh();
            }});
            refreshListener.onRefresh();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab)
        {
            // 不予解决
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab)
        {
            // 不予解决
        }
    };

    // 列表更新控制器
    private RefreshListView.OnRefreshListener refreshListener = new RefreshListView.OnRefreshListener() {
        @Override
        public void onRefresh() {

            // Tries the tree again when an earlier read left no board selected.
            if(null == currentBoard)
                loadBoardTree();
            // Only one task is live at a time: the old one is cancelled, which also cancels its
            // in-flight request, before its replacement starts.
            if (null != loadTask)
                loadTask.onCancel();
            loadTask = new BoardLoadTask();
            // Offset 0 and cursor 0 mean a first page: pinned posts are fetched again, and the
            // list is replaced rather than extended.
            loadTask.execute(0, 0);
        }

        @Override
        public void onLoadMore() {
            if (null != loadTask)
                loadTask.onCancel();
            loadTask = new BoardLoadTask();
            // The offset counts every list entry, including a pinned PostList2 at index 0. For
            // example, the pinned list plus 10 posts gives offset 11 and a cursor equal to the
            // last post's id; a last entry that is not a BoardItem leaves the cursor at 0.
            int offset = items.size();
            int cursor = 0;
            if (offset > 0) {
                PostApi.BaseItem baseItem = items.get(offset - 1);
                if (baseItem instanceof PostApi.BoardItem)
                    cursor = ((PostApi.BoardItem) baseItem).id;
            }
            loadTask.execute(offset, cursor);
        }
    };

    /**************************************************************************************************
     * 列表加载器
     **************************************************************************************************/
    private class BoardLoadTask extends BackgroundTask<Object> {
        /**
         * Set only when the regular page succeeds; onPostExecute touches items only when this is
         * true, so a failed reload keeps the old list.
         */
        boolean loaded = false;                                             // 是否成功解析服务器数据
        ArrayList<PostApi.BaseItem> pendingItems = new ArrayList<>();      // 临时Item登记
        PostApi.PostList2 result;                                          // Item结果

        /**
         * Tag of the request currently in flight, -2 meaning none. The pinned fetch sets it first,
         * and the regular fetch then overwrites it, so onCancel always targets the latest request.
         */
        long speTag = -2L;
        int offset;
        int cursor;

        /**
         * Evaluated when the task is constructed on the main thread, before execute, so it
         * reflects the list the user was looking at.
         */
        boolean hadItems = (items.size() != 0);                           // 加载前已有数据

        @Override
        protected void onPreExecute() {
            // The full-screen loading state is only for an empty list; a refresh over existing
            // items relies on the list's own indicators.
            if (!hadItems) {
                ViewUtils.showDataState(mainHandler, ViewUtils.DataState.LOADING, contentContainer, null);
                ViewUtils.showLoading(mainHandler, getActivity());
            }
        }

        @Override
        protected void onCancel() {
            super.onCancel();
            // Cancels the outstanding request and drops its tag, so no callback for it is awaited.
            if (-2L != speTag) {
                PostApi.cancelTask(speTag);
                AppUtils.removeFromLockedSet(speTag, taskLock, pendingTaskIds);
                speTag = -2L;
            }
            if (!hadItems)
                ViewUtils.hideLoading(mainHandler, getActivity());
        }

        @Override
        protected void onPostExecute() {
            // A cancelled task's late callbacks change nothing on screen, because its replacement
            // owns the UI.
            if (isCancelled()) return;
            if (!hadItems) {
                ViewUtils.hideLoading(mainHandler, getActivity());
            }

            // The overlay is hidden when a first load got posts or the pinned list is non-empty.
            if ((!hadItems && pendingItems.size() > 0) || (null != result && result.items.size() > 0)) {
                ViewUtils.hideDataState(mainHandler, contentContainer);
            }

            listView.finishRefresh();
            listView.finishLoadMore();

            if (loaded) {
                try {
                    listLock.lock();
                    // A first page replaces the list: the pinned list, when non-empty, becomes one
                    // entry, followed by the regular posts. Later pages only append.
                    if (offset == 0) {
                        items.clear();
                        if (null != result && result.items.size() > 0) {
                            items.add(result);
                        }
                    }

                    items.addAll(pendingItems);
                } finally {
                    listLock.unlock();
                }
                adapter.notifyDataSetChanged();
            }

            // With nothing to show, ERROR is used when the regular page failed and EMPTY when it
            // succeeded but returned no entries. Both offer a tap to retry.
            if (items.size() == 0) {
                listView.setRefreshEnable(false);
                listView.setLoadMoreEnable(false);
                ViewUtils.DataState state = ViewUtils.DataState.EMPTY;
                if (!loaded) {
                    state = ViewUtils.DataState.ERROR;
                }
                ViewUtils.showDataState(mainHandler, state, contentContainer, new AppUtils.ThrottledViewClickListener() {
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().logEvent("UI.Click.BoardForumFrag.ErrorPostRefresh");
                        refreshListener.onRefresh();
                    }
                });
            } else {
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(true);
                // Pages are requested 10 at a time, so fewer than 10 new entries means the end was
                // reached. For example, 7 posts mark the list as having no more data.
                if (pendingItems.size() < 10)
                    listView.finishLoadMoreWithNoData();
            }
        }

        @Override
        protected void doInBackground(Object... params) {
            // Runs on a worker thread; the params are the offset and the cursor given to execute.
            if (isCancelled()) return;
            offset = (Integer) params[0];
            cursor = (Integer) params[1];
            try {
                final AtomicBoolean boardState = new AtomicBoolean(false);
                // The latch lets this thread wait for the pinned fetch to complete before the
                // regular fetch is issued. boardState records whether it succeeded.
                final CountDownLatch latch = new CountDownLatch(1);

                // 1.精品置顶
                if (offset == 0) {
                    final PostApi.Callback speCallback = new PostApi.Callback() {
                        @Override
                        public boolean onResponse(CachedHttpDispatcher.CacheRequest[] request, int nReqIndex, HttpDispatcher.ErrorCode code, PostApi.Response item2, boolean useCache) {
                            boolean bRet = false;
                            if (!isCancelled() && null != code && null != item2 &&
                                    PostApi.getStatusCode(code)
                                    && PostApi.isSuccessCode(item2.code)
                                    ) {
                                // The response data is treated as a list of BoardItem; the
                                // resulting PostList2 is headed with this fragment's boardScope.
                                ArrayList<PostApi.BaseItem> children = ((ArrayList<PostApi.BaseItem>) item2.data);
                                result = new PostApi.PostList2();
                                result.header = boardScope; // 所在栏目
                                for (PostApi.BaseItem i : children)
                                    result.items.add((PostApi.BoardItem) i);// 只保存固定的置顶帖子
                                boardState.set(true);
                                bRet = true; // 无需等待更多回调
                            }
                            return bRet;
                        }

                        @Override
                        public void onComplete(CachedHttpDispatcher.CacheRequest[] request) {
                            super.onComplete(request);

                            // countDown sits in onComplete, not onResponse, so the waiting thread
                            // is released on failure too, after the tag is dropped.
                            AppUtils.removeFromLockedSet(speTag, taskLock, pendingTaskIds);
                            latch.countDown();
                        }
                    };
                    // The cursor goes out as its decimal string, or as null when it is 0.
                    speTag = PostApi.fetchPostList(currentBoard.id, null, null,
                             offset, currentSortTypes, // forum info
                            boardId, 4, 10,
                            (cursor == 0 ? null : "" + cursor /* 排序缓存ID */), speCallback);
                    AppUtils.addToLockedSet(speTag, taskLock, pendingTaskIds);
                    latch.await();
                    // A failed pinned fetch ends the task here without the regular page;
                    // onPostExecute then shows ERROR only if the list is empty.
                    if (!boardState.get()) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                        return;
                    }
                }

                // 2.常规加载
                final PostApi.Callback basicCallback = new PostApi.Callback() {
                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] request, int nReqIndex, HttpDispatcher.ErrorCode code, PostApi.Response item, boolean useCache) {
                        boolean bRet = false;
                        if (!isCancelled() && null != code && null != item &&
                                PostApi.getStatusCode(code)
                                && PostApi.isSuccessCode(item.code)
                                ) {
                            loaded = true;
                            pendingItems.addAll((ArrayList<PostApi.BaseItem>) item.data);
                            bRet = true; // 无需等待更多回调
                        }
                        return bRet;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.CacheRequest[] request) {
                        super.onComplete(request);

                        AppUtils.removeFromLockedSet(speTag, taskLock, pendingTaskIds);
                        // onPostExecute is posted to the main thread because it touches views, and
                        // it runs even when onResponse never succeeded.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };
                // The regular fetch uses a different fourth argument for the essence sort than for
                // the other three sorts. The method returns without waiting, and the callback
                // below finishes the task.
                speTag = PostApi.fetchPostList(currentBoard.id, null, null,
                        offset, currentSortTypes, // forum info
                          boardId, (currentSortTypes == SORT_ESSENCE ? 2 : 11), 10,
                        (cursor == 0 ? null : "" + cursor /* 排序缓存ID */), basicCallback);
                AppUtils.addToLockedSet(speTag, taskLock, pendingTaskIds);
            } catch (Exception e) {
                // Any failure, including an interrupted wait on the latch, is logged and still
                // posted to onPostExecute, so loading indicators are cleared.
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

    // 数据管理器
    private CardListAdapter adapter = new CardListAdapter(items, this) {
        @Override
        public void removeItem(int index) {
            try {
                listLock.lock();
                // Removes an entry under the same lock that onPostExecute uses to merge results.
                items.remove(index);
                notifyDataSetChanged();
            } finally {
                listLock.unlock();
            }
        }

        @Override
        public ResourceCache findPresenter(String providerName) {
            // Cards get the same loaders as the fragment, keyed by class name.
            return findProvider(providerName);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Redraws the cards for request code 102 without refetching, since the data already in
        // items is reused.
        if (requestCode == 102) {
            adapter.notifyDataSetChanged();
        }
    }
}
