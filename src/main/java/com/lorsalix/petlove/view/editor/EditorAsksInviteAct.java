/*
 * Lets the author of a post invite other users to answer it and withdraw those invitations,
 * switching between a list of users already invited and a user search. onCreate wires the toolbar,
 * the search box and two RefreshListView lists, each shown through an InviteAdapter over one of
 * the activity's ArrayLists, then starts an ExistingInviteLoader to fill the invited list. Typing
 * posts a delayed searchRunnable, which clears the results and starts a SearchUserLoader; each
 * loader sends a PostApi request whose callback posts onPostExecute back to the main handler. Each
 * user's invite state is held in inviteStates behind a read/write lock. Ids of sent requests are
 * kept in pendingRequests until they complete, so onDestroy can cancel whatever is still
 * outstanding.
 */
package com.lorsalix.petlove.view.editor;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.BackgroundTask;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.view.ThemedActivity;
import com.lorsalix.petlove.view.profile.ProfileOtherAct;
import com.lorsalix.petlove.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EditorAsksInviteAct extends ThemedActivity {
    /**
     * Keys used twice: as AppUtils extra keys for the objects handed in at first start, and as
     * Bundle keys for the JSON strings written by onSaveInstanceState.
     */
    public static final String EXTRA_POST_DATA = EditorAsksInviteAct.class.getName() + ".POSTDATA";
    public static final String EXTRA_USER_INFO = EditorAsksInviteAct.class.getName() + ".USERINFO";

    // 布局资源
    private ViewGroup   searchContainer;
    private EditText    searchEdit;
    private ImageView   searchClearButton;
    private RefreshListView   searchListView;
    private MenuItem searchMenuItem;
    private ViewGroup existContainer;
    private RefreshListView existListView;

    // 内部变量
    private final int pageSize              = 20;
    /**
     * Page size for the invited-users request, with the same short-page rule in
     * ExistingInviteLoader.
     */
    private final int existPageSize         = 20;
    /**
     * Limit on invitations, checked against existUsers.size() plus the number of invites still in
     * the INVITING state.
     */
    private final int maxInviteCount        = 15;
    private ImageViewLoader     imageLoader = AppMain.getInstance().getImageLoader();
    /**
     * Ids of PostApi tasks, added right after a request is sent and removed in that request's
     * onComplete or in a loader's onCancel; onDestroy cancels whatever is left.
     */
    private TreeSet<Long>       pendingRequests = new TreeSet<>();
    private ReentrantLock       requestLock     = new ReentrantLock(); // 保护pendingRequests
    private ReentrantLock       listLock        = new ReentrantLock(); // 保护searchResults与existUsers
    private TreeMap<Integer, EditorAsksInviteAct.InviteState>
                                inviteStates    = new TreeMap<>();  // 各用户的邀请状态
    private ReentrantReadWriteLock
                                stateLock       = new ReentrantReadWriteLock(); // 保护inviteStates
    private ArrayList<PostApi.Author2>
                                searchResults   = new ArrayList<>();  // 搜索结果
    private ArrayList<PostApi.Author2>
                                existUsers      = new ArrayList<>(); // 现存用户
    private ReentrantLock       existUsersLock  = new ReentrantLock(); // 保护existUsers
    /**
     * The post being edited; its id goes into the invite, delete-invite and invited-list requests.
     */
    private PostApi.BoardItem   inviteInfo;
    /**
     * Its userId is the first argument of the invited-users request; it stays null if nothing was
     * passed in.
     */
    private PostApi.Author2     currentUser     = null;

    // 组件
    private SearchUserLoader    searchLoader;
    private ExistingInviteLoader
                                existLoader;
    /**
     * Latest text from the search box, read by SearchUserLoader only when it sends its request, so
     * the search runs with whatever text was current at that moment.
     */
    private String              searchKeyword;
    TextWatcher                 searchWatcher;
    View.OnClickListener        searchClickListener;
    private RefreshListView.OnRefreshListener
                                searchRefreshListener;
    private RefreshListView.OnRefreshListener
                                existRefreshListener;
    private InviteAdapter       searchAdapter;
    private InviteAdapter       existAdapter;
    /**
     * Tells which container is showing; onBackPressed and the focus listener read it to decide
     * whether back leaves search mode or finishes the activity.
     */
    private boolean             searching   = false;    // 当前是否在搜索模式

    public EditorAsksInviteAct() {
        // ThemedActivity receives this class's name.
        super(EditorAsksInviteAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_asks_invite_act);

        // 获取参数
        if (savedInstanceState != null) {
            // After recreation the post and user come back from the JSON strings written in
            // onSaveInstanceState; on a first start they are taken from AppUtils.removeExtra under
            // the same keys.
            inviteInfo = PostApi.parsePost(JSON.parseObject(savedInstanceState.getString(EXTRA_POST_DATA)));
            currentUser = JSON.parseObject(savedInstanceState.getString(EXTRA_USER_INFO), PostApi.Author2.class);
        } else {
            inviteInfo = (PostApi.BoardItem) AppUtils.removeExtra(EXTRA_POST_DATA);
            currentUser = (PostApi.Author2) AppUtils.removeExtra(EXTRA_USER_INFO);
        }

        // 获取基本视图
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title is cleared so the toolbar shows only the back icon and the menu.
        toolbar.setTitle("");
        this.setSupportActionBar(toolbar);

        // 返回
        toolbar.setNavigationIcon(ViewUtils.tintDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        // Back from the toolbar goes through onBackPressed, so while searching it leaves search
        // mode instead of closing the screen.
        toolbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.EditorAsksInviteAct.Back");
                onBackPressed();
            }
        });

        // 初始化搜索变量
        searchContainer = findViewById(R.id.content);
        // The search bar's background must be a GradientDrawable for this cast; its fill is
        // recoloured to the theme's light foreground.
        GradientDrawable backShape = (GradientDrawable) findViewById(R.id.search_bar).getBackground();
        backShape.setColor(ViewUtils.getThemeColor(context, R.attr.cr_foreground_light));

        // Any text change enters search mode, switches the menu title colour and the clear button
        // between the empty and non-empty look, and restarts a 500 ms debounce. Typing "a" then
        // "b" within 500 ms removes the first pending searchRunnable and posts a new one, so only
        // one search, for "ab", runs. Clearing the text cancels the pending search and posts
        // nothing.
        searchWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setSearching(false) detaches this watcher before it clears the text, so that
                // clear does not come back here and switch search mode on again.
                if (!searching) setSearching(true);

                if (s.length() == 0) {
                    searchMenuItem.setTitle(ViewUtils.formatColoredText(context, R.string.cmn_menu_search, R.attr.cr_text_light)); // 切换搜索菜单按钮文本颜色
                    searchClearButton.setVisibility(View.GONE); // 设置清除搜索文本按钮状态
                } else {
                    searchMenuItem.setTitle(ViewUtils.formatColoredText(context, R.string.cmn_menu_search, R.attr.cr_foreground)); // 切换搜索菜单按钮文本颜色
                    searchClearButton.setVisibility(View.VISIBLE); // 设置清除搜索文本按钮状态
                }

                searchKeyword = s.toString();
                // The searchRunnable is removed first, so at most one search stays pending on the
                // handler.
                handler.removeCallbacks(searchRunnable);
                if (s.length() > 0) handler.postDelayed(searchRunnable, 500);
            }
            public void afterTextChanged(Editable s) {}
        };

        searchEdit = findViewById(R.id.searchEdit);
        searchEdit.setHint(R.string.search_want_inviteuser);
        // Not restored after recreation: its watcher would run before the menu exists.
        searchEdit.setSaveEnabled(false);
        searchEdit.addTextChangedListener(searchWatcher);
        // Losing focus while in search mode acts like pressing back and returns to the invited
        // list.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && searching) onBackPressed();
            }
        });
        // Pressing send on the soft keyboard, or Enter on a hardware key, runs the same path as
        // the search menu item.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // searchClickListener is assigned below, but it is only read when a key event
                    // arrives, after onCreate has finished; the null view is not used by that
                    // listener.
                    searchClickListener.onClick(null);
                    handled = true;
                }

                return handled;
            }
        });
        // Explicit search: empty text only shows a toast; otherwise it stores the text and uses
        // the same 500 ms delayed searchRunnable as typing.
        searchClickListener = new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.EditorAsksInviteAct.Search");
                String s = searchEdit.getText().toString();
                if (TextUtils.isEmpty(s)) {
                    AppUtils.showToast(R.string.search_msg_queryEmpty);
                } else {
                    searchKeyword = s;
                    handler.removeCallbacks(searchRunnable);
                    if (searchKeyword.length() > 0) handler.postDelayed(searchRunnable, 500);
                }
            }
        };

        searchClearButton = findViewById(R.id.searchClear);
        searchClearButton.setVisibility(View.GONE);
        searchClearButton.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.EditorAsksInviteAct.SearchClear");
                // The keyboard is hidden first; clearing the text then passes through
                // searchWatcher, which cancels any pending search and hides this button while the
                // screen stays in search mode.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                searchEdit.setText("");
            }
        });

        // The search list cannot be pulled to refresh; only load-more pages it.
        searchRefreshListener = new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 暂未支持下拉刷新
            }

            @Override
            public void onLoadMore() {
                // Any running search is cancelled before a new one starts, so a result that
                // arrives late cannot be merged into the list. The offset equals the number of
                // results already shown: after one full page of 20 the next request asks for
                // offset 20, and after searchRunnable clears the list it asks for offset 0.
                if (searchLoader != null) searchLoader.onCancel();
                searchLoader = new SearchUserLoader();
                searchLoader.execute(searchResults.size());
            }
        };

        searchAdapter = new InviteAdapter(searchResults);

        searchListView = findViewById(R.id.listView);
        // Both gestures start disabled; searchRunnable enables load-more when a search begins, and
        // SearchUserLoader sets them again from its results.
        searchListView.setRefreshEnable(false);
        searchListView.setLoadMoreEnable(false);
        searchListView.setAdapter(searchAdapter);
        searchListView.setOnRefreshListener(searchRefreshListener);

        // 初始化已有用户变量
        existContainer = findViewById(R.id.contentExist);

        // Refresh restarts the invited list from offset 0 after cancelling the previous loader;
        // load-more does nothing, so only the first page of invited users is requested.
        existRefreshListener = new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (existLoader != null) existLoader.onCancel();
                existLoader = new ExistingInviteLoader();
                existLoader.execute(0);
            }

            @Override
            public void onLoadMore() {
            }
        };

        existAdapter = new InviteAdapter(existUsers);

        existListView = findViewById(R.id.listViewExist);
        existListView.setRefreshEnable(false);
        existListView.setLoadMoreEnable(false);
        existListView.setAdapter(existAdapter);
        existListView.setOnRefreshListener(existRefreshListener);

        // The invited list is loaded at once, and setSearching(false) makes it the visible
        // container while the search container stays hidden.
        existRefreshListener.onRefresh();
        setSearching(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as JSON strings so onCreate can rebuild them with JSON.parseObject after
        // recreation.
        outState.putString(EXTRA_POST_DATA, JSON.toJSONString(inviteInfo));
        outState.putString(EXTRA_USER_INFO, JSON.toJSONString(currentUser));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request id still recorded, so no callbacks from this screen's requests are
        // left running after it is gone.
        PostApi.cancelTasks(AppUtils.toLongArray(requestLock, pendingRequests));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menuItem1 of menu_1 acts as the search button; its title starts in the light colour that
        // searchWatcher uses for an empty box.
        getMenuInflater().inflate(R.menu.menu_1, menu);
        searchMenuItem = menu.findItem(R.id.menuItem1);
        searchMenuItem.setTitle(ViewUtils.formatColoredText(context, R.string.cmn_menu_search, R.attr.cr_text_light)); // 切换搜索菜单按钮文本颜色
        return true;
    }

    /**
     * Minimum gap between accepted menu presses; lastClickTime holds the time of the last accepted
     * one.
     */
    long clickIntervalMs = 1000;
    long lastClickTime = 0;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // Presses closer together than 1000 ms are swallowed and return true. With presses at 0,
        // 600 and 1200 ms, the first and third run a search and the second is ignored. Any
        // accepted press runs searchClickListener, whichever item was pressed.
        long now = System.currentTimeMillis();
        if (now - lastClickTime < clickIntervalMs) {
            ret = true; // true 表示事件已被处理，不再传递。避免无论按键多少次都重新搜索一次。
        } else {
            lastClickTime = System.currentTimeMillis();
            searchClickListener.onClick(null);
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        // In search mode back only returns to the invited list (and clears the search text);
        // otherwise it closes the activity.
        if (searching)
            setSearching(false);
        else
            finish();
    }

    /**
     * INVITING and UNINVITING mark a request in flight for that user. INVITED means the user is on
     * the invited list. INVALID is the default for users with no entry.
     */
    private enum InviteState {
        INVALID,
        INVITING,
        INVITED,
        UNINVITING,
    }

    /**
     * Maps a state onto one row: INVALID shows an enabled invite button, INVITED an enabled
     * cancel-invite button, and the two in-flight states hide the button and show the progress
     * bar. Within a case the last setVisibility call decides, so INVITING ends with the button
     * GONE.
     */
    private void updateInviteButton(InviteState s, ProgressBar progressBar, TextView button) {
        switch (s) {
            case INVALID:
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.editor_widget_invite); // 邀请
                button.setEnabled(true);
                button.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
            case INVITING:
                button.setVisibility(View.VISIBLE);
                button.setEnabled(false);
                button.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case INVITED:
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.editor_widget_cancelinvited); // 取消邀请
                button.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
                break;
            case UNINVITING:
                button.setVisibility(View.GONE);
                button.setEnabled(false);
                button.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Displays a list owned by the activity without copying it, so each change to that list must
     * be followed by notifyDataSetChanged on the UI thread.
     */
    private class InviteAdapter extends BaseAdapter {
        private ArrayList<PostApi.Author2> items;
        public InviteAdapter(ArrayList<PostApi.Author2> _items) {
            items   = _items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the user id as the row id.
            return items.get(i).userId;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A row is inflated only when there is no recycled view to reuse; all fields below are
            // reset on every bind because reused rows keep the previous user's content.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cmn_item_button_icon, viewGroup, false);
            }

            final PostApi.Author2 user = items.get(i);

            ImageView icon = view.findViewById(R.id.item_icon);
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            // The avatar is forced to 30 dp square on every bind, whatever size the shared item
            // layout gives it.
            params.width = ViewUtils.dpToPx(context, 30);
            params.height = ViewUtils.dpToPx(context, 30);
            icon.setLayoutParams(params);

            // Remote avatars go through the image loader, keyed by user id, with a circle mask and
            // the default icon as placeholder. Without a URL, the default icon is wrapped with
            // DrawableCompat so it can be tinted with the theme's normal icon colour.
            if (user.icon != null && user.icon.getUrl()!=null) {
                imageLoader.submit(user.userId, new View[]{icon}, user.icon.getUrl(),
                        R.drawable.vec_default_user,
                        null,
                        R.drawable.shape_mask_circle);
            } else {
                icon.setImageResource(R.drawable.vec_default_user);
                Drawable drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(icon.getDrawable());
                android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable, ViewUtils.getThemeColorStateList(context, R.attr.cr_icon_normal));
                icon.setImageDrawable(drawable);
            }

            // Tapping the avatar opens that user's profile; the user object is handed over through
            // AppUtils.putExtra, not in the Intent.
            icon.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Analytics.getInstance().logEvent("UI.Click.EditorAsksInviteAct.ProfileOther");

                    Intent intent = new Intent(EditorAsksInviteAct.this, ProfileOtherAct.class);
                    AppUtils.putExtra(ProfileOtherAct.USER_INFO_KEY, user);
                    startActivityForResult(intent, 0);
                }
            });

            TextView name = view.findViewById(R.id.item_name);
            name.setText(user.name==null ? "" : user.name);

            final TextView button   = view.findViewById(R.id.item_btn);
            final ProgressBar progressBar = view.findViewById(R.id.progress);
            // The row is tagged with its user's id so that request callbacks can check, when they
            // finish, that this recycled row still shows the same user before changing it.
            button.setTag(R.id.item_btn, user.userId);
            updateInviteButton(getInviteState(user.userId), progressBar, button);
            ViewUtils.applyButtonStyle(button, true, true, true);
            // This runs after updateInviteButton and may override its visibility. The row of the
            // signed-in user never shows an invite button.
            if (user.userId == AppUtils.getUserId()) button.setVisibility(View.GONE);
            // Clicks while a request is in flight find INVITING or UNINVITING and match neither
            // branch below, so they do nothing.
            button.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (getInviteState(user.userId) == InviteState.INVALID) {
                        Analytics.getInstance().logEvent("UI.Click.EditorAsksInviteAct.SendInvite");

                        // 真实邀请
                        if (existUsers.size() + countPendingInvites() >= maxInviteCount) {
                            // 超过邀请人数上限
                            AppUtils.showToast(
                                    getString(R.string.detail_widget_over_invitmax, maxInviteCount)
                            );
                        } else {
                            // The state is set before the request is sent, so countPendingInvites
                            // includes this user at once and a second tap cannot start another
                            // invite.
                            setInviteState(user.userId, InviteState.INVITING);
                            updateInviteButton(InviteState.INVITING, progressBar, button);

                            // The task id is known only after sendInviteAnswer returns, so the
                            // callback reads it through this holder when onComplete runs.
                            final AtomicLong taskIdHolder = new AtomicLong();
                            PostApi.Callback callback = new PostApi.Callback() {
                                private int userId;

                                {
                                    // The id is copied in an instance initializer so every
                                    // callback below uses the user this row showed when clicked.
                                    userId = user.userId;
                                }

                                @Override
                                public boolean onResponse(CachedHttpDispatcher.CacheRequest[] cacheRequests, int i, HttpDispatcher.ErrorCode errorCode, PostApi.Response response, boolean isCache) {
                                    // Success is required both at the transport level (errorCode)
                                    // and in the server's response code; any other result counts
                                    // as a failure.
                                    if (PostApi.getStatusCode(errorCode) && PostApi.isSuccessCode(response.code)) {
                                        postCallback(new PetLoveUtils.Callback() {
                                            @Override
                                            public void execute() {
                                                // The adapter's list changes on the UI thread, just before it is notified.
                                                setInviteState(userId, InviteState.INVITED);
                                                addExistUser(user);
                                                // If the row now shows another user, the tag no
                                                // longer matches and the row is left alone. The next
                                                // bind reads the new state from inviteStates.
                                                if (Integer.valueOf(userId).equals(button.getTag(R.id.item_btn))) {
                                                    updateInviteButton(InviteState.INVITED, progressBar, button);
                                                }
                                                // The invited list now holds at least one user, so
                                                // any empty-state display over it is removed.
                                                ViewUtils.hideDataState(handler, existContainer);
                                                existAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    } else {
                                        // On failure the entry is removed, which makes the user
                                        // INVALID again, and the row is reset to the invite button
                                        // if it still shows this user.
                                        clearInviteState(userId);
                                        postCallback(new PetLoveUtils.Callback() {
                                            @Override
                                            public void execute() {
                                                if (Integer.valueOf(userId).equals(button.getTag(R.id.item_btn))) {
                                                    updateInviteButton(InviteState.INVALID, progressBar, button);
                                                }
                                            }
                                        });
                                    }
                                    return false;
                                }

                                @Override
                                public void onComplete(CachedHttpDispatcher.CacheRequest[] cacheRequests) {
                                    super.onComplete(cacheRequests);
                                    // Drops this task's id from pendingRequests so onDestroy does
                                    // not try to cancel a request that has already completed.
                                    AppUtils.removeFromLockedSet(taskIdHolder.get(), requestLock, pendingRequests);
                                }
                            };

                            try {
                                // The id is recorded only after a send that did not throw; an
                                // exception is only logged.
                                long tid = PostApi.sendInviteAnswer(user.userId, inviteInfo.id, callback);
                                taskIdHolder.set(tid);
                                AppUtils.addToLockedSet(tid, requestLock, pendingRequests);
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }
                    } else if (getInviteState(user.userId) == InviteState.INVITED) {
                        Analytics.getInstance().logEvent("UI.Click.EditorAsksInviteAct.deleteInvite");

                        // Marks the withdrawal as in flight before sending, so repeat taps find
                        // UNINVITING and are ignored.
                        setInviteState(user.userId, InviteState.UNINVITING);
                        updateInviteButton(InviteState.UNINVITING, progressBar, button);

                        final AtomicLong taskIdHolder = new AtomicLong();
                        PostApi.Callback callback = new PostApi.Callback() {
                            private int userId;

                            {
                                userId = user.userId;
                            }

                            @Override
                            public boolean onResponse(CachedHttpDispatcher.CacheRequest[] cacheRequests, int i, HttpDispatcher.ErrorCode errorCode, PostApi.Response response, boolean isCache) {
                                if (PostApi.getStatusCode(errorCode) && PostApi.isSuccessCode(response.code)) {
                                    // On success the state entry is cleared (INVALID). Removing
                                    // the user may empty the invited list, in which case its
                                    // empty-state message is shown before the adapter is notified.
                                    clearInviteState(userId);
                                    postCallback(new PetLoveUtils.Callback() {
                                        @Override
                                        public void execute() {
                                            // The adapter's list changes on the UI thread, just before it is notified.
                                            removeExistUser(user);
                                            if (existUsers.size() == 0) {
                                                ViewUtils.showDataState(handler, ViewUtils.DataState.EMPTY, existContainer, R.string.editor_widget_asksInviteEmpty, null);
                                            }
                                            if (Integer.valueOf(userId).equals(button.getTag(R.id.item_btn))) {
                                                updateInviteButton(InviteState.INVALID, progressBar, button);
                                            }
                                            existAdapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    // On failure the user goes back to INVITED and, if the row
                                    // still shows them, the cancel button reappears.
                                    setInviteState(user.userId, InviteState.INVITED);
                                    postCallback(new PetLoveUtils.Callback() {
                                        @Override
                                        public void execute() {
                                            if (Integer.valueOf(userId).equals(button.getTag(R.id.item_btn))) {
                                                updateInviteButton(InviteState.INVITED, progressBar, button);
                                            }
                                        }
                                    });
                                }
                                return false;
                            }

                            @Override
                            public void onComplete(CachedHttpDispatcher.CacheRequest[] cacheRequests) {
                                super.onComplete(cacheRequests);
                                AppUtils.removeFromLockedSet(taskIdHolder.get(), requestLock, pendingRequests);
                            }
                        };

                        try {
                            // Sent with the same user and post ids as the invite; the task id is
                            // tracked the same way, through taskIdHolder and pendingRequests.
                            long tid = PostApi.deleteInviteUserByPostId(user.userId, inviteInfo.id, callback);
                            taskIdHolder.set(tid);
                            AppUtils.addToLockedSet(tid, requestLock, pendingRequests);
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                    }
                }
            });

            return view;
        }
    }

    /**
     * Runs under the read lock, so several readers can check state at the same time while writers
     * wait. A missing key yields INVALID.
     */
    private InviteState getInviteState(int userId) {
        try {
            this.stateLock.readLock().lock();
            if (inviteStates.containsKey(userId)) {
                return inviteStates.get(userId);
            }
            return InviteState.INVALID;
        } finally {
            this.stateLock.readLock().unlock();
        }
    }

    /**
     * Replaces any earlier state for the user under the write lock.
     */
    private void setInviteState(int userId, InviteState s) {
        try {
            this.stateLock.writeLock().lock();
            inviteStates.put(userId, s);
        } finally {
            this.stateLock.writeLock().unlock();
        }
    }

    /**
     * Removing the entry makes getInviteState report INVALID for this user.
     */
    private void clearInviteState(int userId) {
        try {
            this.stateLock.writeLock().lock();
            inviteStates.remove(userId);
        } finally {
            this.stateLock.writeLock().unlock();
        }
    }

    /**
     * Counts only INVITING entries. INVITED users are already counted through existUsers.size() in
     * the limit check, and UNINVITING ones are not counted at all.
     */
    private int countPendingInvites() {
        int n = 0;
        try {
            this.stateLock.readLock().lock();
            for (InviteState s : inviteStates.values()) {
                if (s == InviteState.INVITING) n++;
            }
        } finally {
            this.stateLock.readLock().unlock();
        }
        return n;
    }


    /**
     * Loads one page of search results. doInBackground sends the request and returns; the callback
     * collects users into loadedUsers, and onComplete posts onPostExecute to mainHandler, which
     * merges the page into searchResults.
     */
    private class SearchUserLoader extends BackgroundTask<Object> {
        int                 offset;
        boolean             hasResult           = false;
        /**
         * Evaluated when the loader is constructed; a new search starts after searchRunnable has
         * emptied the list, so there it is false.
         */
        boolean             initiallyHadResults = searchResults.size() != 0;
        /**
         * -2 means no request has been sent; onCancel uses it to skip cancelling.
         */
        long                requestId           = -2L;
        ArrayList           loadedUsers         = new ArrayList();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onCancel() {
            super.onCancel();
            if (requestId != -2L) {
                PostApi.cancelTask(requestId);
                AppUtils.removeFromLockedSet(requestId, requestLock, pendingRequests);
                requestId = -2L;
            }
        }
        @Override
        protected void onPostExecute() {
            // The data-state display over the search container is removed only when an empty list
            // gets its first results.
            if (!initiallyHadResults && loadedUsers.size() > 0) {
                ViewUtils.hideDataState(mainHandler, searchContainer);
            }
            searchListView.finishRefresh();
            searchListView.finishLoadMore();

            // Offset 0 replaces the list (a new search); any other offset appends a page. Both
            // happen under listLock.
            if (hasResult) {
                try {
                    listLock.lock();
                    if (offset == 0) searchResults.clear();
                    searchResults.addAll(loadedUsers);
                } finally {
                    listLock.unlock();
                }
                searchAdapter.notifyDataSetChanged();
            }

            // An empty list after a failure turns both gestures off. With results, load-more stays
            // enabled, and a page shorter than pageSize marks the end: pages of 20 then 7 end
            // load-more after the second page.
            if (searchResults.size() == 0) {
                if (!hasResult) {
                    searchListView.setRefreshEnable(false);
                    searchListView.setLoadMoreEnable(false);
                }
            } else {
                searchListView.setRefreshEnable(false);
                searchListView.setLoadMoreEnable(true);
                if (hasResult && loadedUsers.size() < pageSize) {
                    searchListView.finishLoadMoreWithNoData();
                }
            }

        }

        @Override
        protected void doInBackground(Object... params) {
            // A loader cancelled before it runs sends nothing.
            if (isCancelled()) return;

            offset = (int)params[0];

            try {
                PostApi.Callback callback = new PostApi.Callback() {
                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] requests, int index, HttpDispatcher.ErrorCode error, PostApi.Response response, boolean isCache) {
                        boolean ret = false;
                        // Responses arriving after cancel are dropped without a toast; other
                        // failures show a network error toast and leave hasResult false.
                        if (!isCancelled()) {
                            if (error != null && response != null && PostApi.getStatusCode(error) && PostApi.isSuccessCode(response.code)) {
                                hasResult = true;
                                loadedUsers.addAll((ArrayList) response.data);
                                ret = true;
                            } else {
                                AppUtils.showToast(R.string.network_error);
                            }
                        }
                        return ret;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.CacheRequest[] caches) {
                        super.onComplete(caches);
                        AppUtils.removeFromLockedSet(requestId, requestLock, pendingRequests);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };

                // The keyword is read here, at send time, so it is the text current when the
                // request goes out.
                requestId = PostApi.searchUsers(searchKeyword, new int[]{ 2 }, offset, pageSize, callback);
                AppUtils.addToLockedSet(requestId, requestLock, pendingRequests);
            } catch (Exception e) {
                AppUtils.logException(e);
                // If sending throws, onPostExecute is still posted, with hasResult false, so the
                // list's refresh and load-more indicators are finished.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }

        }
    }

    /**
     * Loads the users already invited to this post into existUsers, with the same send, callback
     * and post-to-main-handler flow as SearchUserLoader.
     */
    private class ExistingInviteLoader extends BackgroundTask<Object> {
        int                 offset;
        boolean             hasResult           = false;
        boolean             initiallyHadExist   = existUsers.size() != 0;
        long                requestId           = -2L;
        ArrayList<PostApi.Author2>
                           loadedUsers         = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // The loading display is shown only when the invited list was empty at construction; a
            // refresh over existing rows keeps them visible.
            if (!initiallyHadExist) {
                ViewUtils.showDataState(mainHandler, ViewUtils.DataState.LOADING, existContainer, null);
            }
        }

        @Override
        protected void onCancel() {
            // Cancels the request in flight and clears the id, as in SearchUserLoader.
            if (requestId != -2L) {
                PostApi.cancelTask(requestId);
                AppUtils.removeFromLockedSet(requestId, requestLock, pendingRequests);
                requestId = -2L;
            }
        }
        @Override
        protected void onPostExecute() {
            if (!initiallyHadExist && loadedUsers.size() > 0) {
                ViewUtils.hideDataState(mainHandler, existContainer);
            }
            existListView.finishRefresh();
            existListView.finishLoadMore();

            // Every loaded user is marked INVITED, so the same user in the search results shows
            // the cancel-invite button.
            if (this.hasResult) {
                for (PostApi.Author2 user : loadedUsers) {
                    addExistUser(user);
                    setInviteState(user.userId, InviteState.INVITED);
                }
                try {
                    listLock.lock();
                    if (offset == 0) existUsers.clear();
                    existUsers.addAll(loadedUsers);
                } finally {
                    listLock.unlock();
                }
                existAdapter.notifyDataSetChanged();
            }

            // 处理列表为空和错误的情况
            if (existUsers.size() == 0) {
                ViewUtils.DataState state = ViewUtils.DataState.EMPTY;
                if (!hasResult) {
                    existListView.setRefreshEnable(true);
                    state = ViewUtils.DataState.ERROR;
                    ViewUtils.showDataState(mainHandler, state, existContainer, new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.EditorAsksInviteAct.ErrorRefresh");
                            existRefreshListener.onRefresh();
                        }
                    });
                } else {
                    existListView.setRefreshEnable(false);
                    state = ViewUtils.DataState.EMPTY;
                    ViewUtils.showDataState(mainHandler, state, existContainer, R.string.editor_widget_asksInviteEmpty, null);
                }
            } else {
                // A page shorter than existPageSize tells the list there is no more to load.
                if (hasResult && loadedUsers.size() < existPageSize) {
                    existListView.finishLoadMoreWithNoData();
                }
            }
        }

        @Override
        protected void doInBackground(Object... params) {
            // Returns at once if the loader was cancelled before running.
            if (isCancelled()) return;

            offset = (int)params[0];

            try {
                PostApi.Callback callback = new PostApi.Callback() {
                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] requests, int index, HttpDispatcher.ErrorCode error, PostApi.Response response, boolean isCache) {
                        boolean ret = false;
                        // A late response after cancel is dropped; a failure shows a toast and
                        // leaves hasResult false.
                        if (!isCancelled()) {
                            if (error != null && response != null && PostApi.getStatusCode(error) && PostApi.isSuccessCode(response.code)) {
                                hasResult = true;
                                loadedUsers.addAll((ArrayList<PostApi.Author2>) response.data);
                                ret = true;
                            } else {
                                AppUtils.showToast(R.string.network_error);
                            }
                        }
                        return ret;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.CacheRequest[] caches) {
                        super.onComplete(caches);
                        AppUtils.removeFromLockedSet(requestId, requestLock, pendingRequests);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };

                // Needs currentUser and inviteInfo; if either is null, the NullPointerException is
                // caught below, logged, and onPostExecute still runs, which shows the error state
                // on an empty list.
                requestId = PostApi.getPostSendInviteUsers(currentUser.userId, inviteInfo.id, new int[] { 2 }, offset, existPageSize, callback);
                AppUtils.addToLockedSet(requestId, requestLock, pendingRequests);
            } catch (Exception e) {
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

    /**
     * Switches which container is visible. Leaving search mode also clears the search box with
     * searchWatcher detached, so the cleared text does not call setSearching(true) again.
     */
    public void setSearching(boolean bSearching) {
        if (bSearching) {
            searchContainer.setVisibility(View.VISIBLE);
            existContainer.setVisibility(View.GONE);
        } else {
            searchContainer.setVisibility(View.GONE);
            existContainer.setVisibility(View.VISIBLE);

            // 清空
            searchEdit.removeTextChangedListener(searchWatcher);
            searchEdit.setText("");
            searchEdit.addTextChangedListener(searchWatcher);
        }
        // Updated last, after the views, so listeners reading it see the new mode only once the
        // switch is done.
        searching = bSearching;
    }

    /**
     * Posted by the 500 ms debounce. It empties the results so that onLoadMore computes offset 0,
     * enables load-more, and starts a new SearchUserLoader, cancelling any older one.
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // 清空内容
            searchResults.clear();
            searchAdapter.notifyDataSetChanged();

            // 停止原有搜索任务，而后开启新任务
            searchListView.setLoadMoreEnable(true);
            searchRefreshListener.onLoadMore();
        }
    };

    /**
     * Adds the user only if no entry with the same userId exists, using a linear scan under
     * existUsersLock; a repeated add is a no-op.
     */
    public void addExistUser(PostApi.Author2 user) {
        this.existUsersLock.lock();
        try {
            boolean found = false;
            for (PostApi.Author2 x : existUsers) {
                if (x.userId == user.userId) {
                    found = true;
                    break;
                }
            }
            if (!found) existUsers.add(user);
        } finally {
            this.existUsersLock.unlock();
        }
    }

    /**
     * Removes the first entry with a matching userId. The loop breaks right after remove, which
     * keeps the iterator from running on past the change to the list.
     */
    public void removeExistUser(PostApi.Author2 user) {
        this.existUsersLock.lock();
        try {
            for (PostApi.Author2 x : existUsers) {
                if (x.userId == user.userId) {
                    existUsers.remove(x);
                    break;
                }
            }
        } finally {
            this.existUsersLock.unlock();
        }
    }

}
