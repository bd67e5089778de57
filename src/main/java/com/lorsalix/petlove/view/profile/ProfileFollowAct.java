/*
 * Shows a paged list of users linked to one user (the users they follow, their followers, or users
 * to invite to a post), with a follow toggle on each row. onCreate reads the list type and the
 * user, plus the post for INVITE, then starts the first load through refreshListener. Each
 * FollowListTask sends one PostApi request for PAGE_SIZE rows at an offset, and its callback posts
 * onPostExecute to mainHandler, which merges the rows into items and updates the list states.
 * Every request id goes into requestIds under requestLock so it can be cancelled, and pending
 * follow toggles are kept per user in stateMap under stateLock.
 */
package com.lorsalix.petlove.view.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.lorsalix.petlove.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ProfileFollowAct extends ThemedActivity {

    /**
     * Selects which list is shown: the title, the PostApi endpoint and the followed-button text
     * all branch on it.
     */
    public enum FollowType
    {
        INVALID, ATTENTION, FOLLOWER, INVITE
    }

    //Intent Extra
    public static String    USER_INFO_KEY    = ProfileFollowAct.class.getName() + "USERINFO";
    /**
     * Each key is prefixed with the class name. The same key is used for the AppUtils extra on
     * first launch and for the saved-instance bundle entry.
     */
    public static String    SRC_TYPE_KEY     = ProfileFollowAct.class.getName() + "SRC_TYPE";
    public static String    POST_INFO_KEY    = ProfileFollowAct.class.getName() + "POSTINFO";

    //常量
    private final int       PAGE_SIZE           = 30;

    private FollowType      srcType             ;
    /**
     * The user whose list is shown; its userId is sent with every list request.
     */
    private PostApi.Author2        user                ;
    /**
     * Set only for INVITE; its id goes to getPostInviteUsers.
     */
    private PostApi.BoardItem      postInfo            ;

    /**
     * Used only to pick between the "my" and "her" title strings.
     */
    private boolean         isSelf              ;

    private RefreshListView     listView        ;
    private ViewGroup           contentView     ;
    private BaseAdapter         adapter         ;

    /**
     * Ids of every PostApi request in flight: list loads, follow-status queries and follow
     * toggles. Each id is added once its request has started and removed in its onComplete, always
     * through the requestLock helpers.
     */
    private TreeSet<Long>               requestIds  = new TreeSet<>();
    /**
     * The one list load that counts; a new refresh or load-more cancels it before replacing it.
     */
    private FollowListTask              loadTask    ;
    /**
     * Rows behind FollowAdapter; onPostExecute changes it while holding listLock.
     */
    private ArrayList<FollowItem>       items       = new ArrayList<>();
    private ReentrantLock               requestLock = new ReentrantLock();
    private ReentrantLock               listLock    = new ReentrantLock();
    private ImageViewLoader             imageLoader = AppMain.getInstance().getImageLoader();
    /**
     * Maps userId to a toggle in progress; a user with no entry counts as INVALID. Because it is
     * keyed by user and not by view, a recycled row shows the spinner again for its user.
     */
    private TreeMap<Integer, AttentionState> stateMap   = new TreeMap<>();
    private ReentrantReadWriteLock      stateLock   = new ReentrantReadWriteLock();

    public ProfileFollowAct() {
        super(ProfileFollowAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_follow_act);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ViewUtils.tintDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.ProfileFollowAct.Back");
                ProfileFollowAct.this.finish();
            }
        });

        // After recreation the values come from the bundle written by onSaveInstanceState, with
        // user parsed back from JSON. On first launch they come from AppUtils.removeExtra with the
        // same keys.
        srcType = savedInstanceState != null ? (FollowType)savedInstanceState.getSerializable(SRC_TYPE_KEY) : (FollowType)AppUtils.removeExtra(SRC_TYPE_KEY);
        user = savedInstanceState != null ? JSON.parseObject(savedInstanceState.getString(USER_INFO_KEY), PostApi.Author2.class) : (PostApi.Author2)AppUtils.removeExtra(USER_INFO_KEY);
        // Other list types never read the post, so postInfo stays null for them.
        if(srcType == FollowType.INVITE) {
            postInfo = savedInstanceState != null ? JSON.parseObject(savedInstanceState.getString(POST_INFO_KEY), PostApi.BoardItem.class) : (PostApi.BoardItem)AppUtils.removeExtra(POST_INFO_KEY);
        }

        contentView = findViewById(R.id.content);

        listView = findViewById(R.id.list_view);
        listView.setOnRefreshListener(refreshListener);
        // Pull-to-refresh and load-more stay off until the first load finishes; onPostExecute
        // turns them on according to the result.
        listView.setRefreshEnable(false);
        listView.setLoadMoreEnable(false);

        // user must be non-null here. The ids are compared by value.
        isSelf = AppUtils.getUserId() == user.userId;
        TextView title = findViewById(R.id.title);
        // INVALID has no case, so the title keeps its layout text.
        switch (srcType)
        {
            case ATTENTION:
                title.setText(isSelf ? R.string.my_attention_user : R.string.she_attention_user);
                break;
            case FOLLOWER:
                title.setText(isSelf ? R.string.my_follower : R.string.she_follower);
                break;
            case INVITE:
                title.setText(R.string.invite_users);
                break;
        }


        adapter = new FollowAdapter();
        listView.setAdapter(adapter);
        // The first page is requested directly instead of waiting for a pull gesture.
        refreshListener.onRefresh();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Objects are stored as JSON strings because onCreate restores them with JSON.parseObject.
        outState.putSerializable(SRC_TYPE_KEY, srcType);
        outState.putString(USER_INFO_KEY, JSON.toJSONString(user));
        outState.putString(POST_INFO_KEY, JSON.toJSONString(postInfo));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request still tracked in requestIds so no callback runs after the activity
        // is gone.
        PostApi.cancelTasks(AppUtils.toLongArray(requestLock, requestIds));
    }

    /**
     * Takes the read lock, so lookups can run together. A user with no entry gets INVALID, which
     * updateButton shows as an enabled button.
     */
    private AttentionState getState(int userId) {
        try {
            stateLock.readLock().lock();
            if(stateMap.containsKey(userId))
                return stateMap.get(userId);
            else
                return AttentionState.INVALID;
        } finally {
            stateLock.readLock().unlock();
        }
    }

    /**
     * Takes the write lock so no lookup sees a half-done put.
     */
    private void setState(int userId, AttentionState state) {
        try {
            stateLock.writeLock().lock();
            stateMap.put(userId, state);
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * Clears the user back to the implicit INVALID state once a toggle has finished.
     */
    private void removeState(int userId) {
        try {
            stateLock.writeLock().lock();
            stateMap.remove(userId);
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * ING means a follow or unfollow request is in flight and INVALID means idle. updateButton has
     * no case for ED, so ED leaves the views as they are.
     */
    private enum AttentionState
    {
        INVALID, ING, ED
    }

    /**
     * statusLoaded tells whether followed reflects the server. While it is false, bindItem asks
     * getAttentionState for the row.
     */
    private class FollowItem
    {
        PostApi.Author2            user;
        boolean             statusLoaded;
        boolean             followed;
    }

    /**
     * Both methods cancel the current task first, so only one list load feeds items. A refresh
     * starts at offset 0, which makes onPostExecute clear items. Load-more starts at the current
     * row count: after two full pages items.size() is 60, so the next offset is 60.
     */
    private RefreshListView.OnRefreshListener refreshListener = new RefreshListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if(loadTask!=null)
                loadTask.onCancel();
            loadTask = new FollowListTask();
            loadTask.execute(0);
        }

        @Override
        public void onLoadMore() {
            if(loadTask!=null)
                loadTask.onCancel();
            loadTask = new FollowListTask();
            loadTask.execute(items.size());
        }
    };

    private class FollowListTask extends BackgroundTask<Object> {
        /**
         * Set only by a successful response. It separates an empty result from a failed one.
         */
        boolean                         hasResponse     = false;
        /**
         * Captured when the task is built. If rows already exist, the loading overlay and data
         * state are skipped, so the old rows stay visible during a pull refresh.
         */
        boolean                         hadItems        = items.size() != 0;
        int                             pageOffset      ;

        ArrayList<PostApi.Author2>        fetchedItems        = new ArrayList<>();
        /**
         * -2 means no request has been issued yet; onCancel checks it.
         */
        long                            requestId       = -2;

        @Override
        protected void onPreExecute() {
            if(!hadItems) {
                ViewUtils.showDataState(mainHandler, ViewUtils.DataState.LOADING, contentView, null);
                ViewUtils.showLoading(mainHandler, ProfileFollowAct.this);
            }
        }

        @Override
        protected void onCancel() {
            // Cancels the network request and drops its id. Resetting to -2 makes a second
            // onCancel do nothing.
            super.onCancel();
            if(requestId != -2) {
                PostApi.cancelTask(requestId);
                AppUtils.removeFromLockedSet(requestId, requestLock, requestIds);
                requestId = -2;
            }

            if(!hadItems)
                ViewUtils.hideLoading(mainHandler, ProfileFollowAct.this);
        }

        @Override
        protected void onPostExecute() {
            // A cancelled task leaves the list alone, because a newer task now owns it.
            if(isCancelled())
                return;

            if(!hadItems)
                ViewUtils.hideLoading(mainHandler, ProfileFollowAct.this);

            if(!hadItems && fetchedItems.size() > 0)
                ViewUtils.hideDataState(mainHandler, contentView);

            // Both calls are made because the task may have been started by either a refresh or a
            // load-more gesture.
            listView.finishRefresh();
            listView.finishLoadMore();

            if(hasResponse) {
                try {
                    listLock.lock();
                    // Offset 0 comes from a refresh, so the new page replaces the old rows instead
                    // of being added to them.
                    if (pageOffset == 0)
                        items.clear();

                    // phase stays 0 only when signed-in users view their own attention list, where
                    // every listed user is already followed, so rows are marked loaded and
                    // followed and need no status query. Otherwise phase 1 leaves both flags
                    // false, and bindItem queries each row.
                    int phase = 0;
                    if (AppUtils.getUserId() != user.userId || srcType != FollowType.ATTENTION) {
                        phase = 1;
                    }

                    for (PostApi.Author2 item : fetchedItems) {
                        FollowItem newItem = new FollowItem();
                        newItem.user = item;
                        newItem.statusLoaded = phase == 0;
                        newItem.followed = phase == 0;
                        items.add(newItem);
                    }
                }finally {
                    listLock.unlock();
                }

                adapter.notifyDataSetChanged();
            }

            // With no rows, refresh is turned off. A response shows EMPTY with a tip for ATTENTION
            // or FOLLOWER and message id 0 for INVITE. No response shows ERROR, and tapping it
            // starts a refresh.
            if(items.size()==0) {
                listView.setRefreshEnable(false);
                ViewUtils.DataState state = ViewUtils.DataState.ERROR;
                if(hasResponse) {
                    state = ViewUtils.DataState.EMPTY;
                    int msgId = srcType == FollowType.ATTENTION ? R.string.profile_widget_emptyTips4Attention :
                            srcType == FollowType.FOLLOWER ? R.string.profile_widget_emptyTips4Follower : 0;
                    ViewUtils.showDataState(mainHandler, state, contentView, msgId, null);
                }
                else {
                    state = ViewUtils.DataState.ERROR;
                    ViewUtils.showDataState(mainHandler, state, contentView, new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.ProfileFollowAct.ErrorRefresh");
                            refreshListener.onRefresh();
                        }
                    });
                }
            }
            else {
                listView.setRefreshEnable(true);
                // A short page means the server has no more rows. With PAGE_SIZE 30, a page of 12
                // ends load-more, while exactly 30 keeps it on. A failed load with rows already
                // shown also keeps load-more on, so the user can retry.
                if(hasResponse && fetchedItems.size() < PAGE_SIZE) {
                    listView.finishLoadMoreWithNoData();
                    listView.setLoadMoreEnable(false);
                }
                else {
                    listView.setLoadMoreEnable(true);
                }
            }
        }

        @Override
        protected void doInBackground(Object... params) {
            if(isCancelled())
                return;

            // The offset given to execute by refreshListener: 0 or items.size().
            pageOffset = (Integer)params[0];
            try {
                // A reply counts as success only when errorCode and reply are non-null and both
                // the transport and reply codes pass. reply.data is then cast to a list of
                // Author2. Every path returns false.
                PostApi.Callback callback = new PostApi.Callback() {
                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] flights, int index, HttpDispatcher.ErrorCode errorCode, PostApi.Response reply, boolean fromCache) {
                        if(isCancelled())
                            return false;

                        if(errorCode != null && reply != null
                                && PostApi.getStatusCode(errorCode) && PostApi.isSuccessCode(reply.code)) {
                            hasResponse = true;
                            fetchedItems.addAll((ArrayList<PostApi.Author2>) reply.data);
                        }
                        return false;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.CacheRequest[] flights) {
                        // Drops the request id, then hands onPostExecute to mainHandler so list
                        // and view changes run there.
                        super.onComplete(flights);
                        AppUtils.removeFromLockedSet(requestId, requestLock, requestIds);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };

                // Each type calls its own endpoint with user.userId, the offset and PAGE_SIZE;
                // INVITE also sends postInfo.id. The int arrays are passed unchanged.
                switch (srcType) {
                    case ATTENTION:
                        requestId = PostApi.getAttentionUsers(user.userId, new int[] {3}, pageOffset, PAGE_SIZE, callback);
                        break;
                    case FOLLOWER:
                        requestId = PostApi.getFollowers(user.userId, new int[] {5}, pageOffset, PAGE_SIZE, callback);
                        break;
                    case INVITE:
                        requestId = PostApi.getPostInviteUsers(user.userId, postInfo.id, new int[] {2},
                                pageOffset, PAGE_SIZE, callback);
                        break;
                }
                // Registering the id lets onCancel and onDestroy cancel this request.
                AppUtils.addToLockedSet(requestId, requestLock, requestIds);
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
     * Reads items directly. The item id is the user's id.
     */
    private class FollowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).user.userId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // Inflates only when no recycled view is offered; otherwise the old row's views are
            // rebound.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cmn_item_button_icon, parent, false);
            }

            final FollowItem item = items.get(position);

            // The icon is resized to 30dp on every bind, because the shared item layout does not
            // set this size.
            ImageView iconView = view.findViewById(R.id.item_icon);
            ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
            layoutParams.width = ViewUtils.dpToPx(context, 30.0F);
            layoutParams.height = ViewUtils.dpToPx(context, 30.0F);
            iconView.setLayoutParams(layoutParams);
            // With no URL, a default vector is tinted with the theme colour. The drawable is
            // wrapped with DrawableCompat first so the tint list applies on older API levels.
            // Otherwise the image loader fetches it, keyed by userId, with a circular mask.
            if(item.user.icon == null || item.user.icon.getUrl() == null) {
                iconView.setImageResource(R.drawable.vec_default_user);
                iconView.setImageDrawable(android.support.v4.graphics.drawable.DrawableCompat.wrap(iconView.getDrawable()));
                android.support.v4.graphics.drawable.DrawableCompat.setTintList(iconView.getDrawable(),
                        ViewUtils.getThemeColorStateList(context, R.attr.cr_icon_normal));
            }
            else
            {
                imageLoader.submit(item.user.userId, new View[] {iconView},
                        item.user.icon.getUrl(), R.drawable.vec_default_user, null, R.drawable.shape_mask_circle);
            }

            TextView nameView = view.findViewById(R.id.item_name);
            nameView.setText(item.user.name == null ? "" : item.user.name);

            bindItem(view, item);
            // Opens ProfileOtherAct for the row's user. The user travels through
            // AppUtils.putExtra, not as an intent extra.
            view.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                @Override
                public void onThrottledClick(final View v) {
                    Analytics.getInstance().logEvent("UI.Click.ProfileFollowAct.ProfileOther");
                    Intent intent = new Intent(ProfileFollowAct.this, ProfileOtherAct.class);
                    AppUtils.putExtra(ProfileOtherAct.USER_INFO_KEY, item.user);
                    startActivityForResult(intent, 0);
                }
            });

            return view;
        }

        /**
         * Sets up the follow button for one row: its text, an optional status query, the
         * pending-toggle view and the click handler.
         */
        protected void bindItem(View v, final FollowItem item) {

            final TextView button = v.findViewById(R.id.item_btn);
            final ProgressBar progress = v.findViewById(R.id.progress);

            ViewUtils.applyButtonStyle(button, true, true, true);

            // The signed-in user's own row has no follow button.
            if(item.user.userId == AppUtils.getUserId()) {
                button.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
            }
            else {
                button.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);

                // The tag holds the user this recycled view currently shows. Callbacks keep
                // boundUserId from when they were created and touch the button only while the tag
                // still matches, so a late reply cannot overwrite another user's row.
                button.setTag(item.user.userId);
                // The text starts from item.followed. The status is queried only when it is not
                // yet known and a user is signed in.
                button.setText(item.followed ? ((srcType==FollowType.FOLLOWER) ? R.string.already_each_attention
                        : R.string.cancel_attention) : R.string.attention);
                if(!item.statusLoaded && AppUtils.isLoggedIn()){
                    try {
                        // The id is known only after getAttentionState returns. A final holder
                        // lets the callback's onComplete read it.
                        final AtomicLong requestId = new AtomicLong();
                        PostApi.Callback callback = new PostApi.Callback() {
                            int boundUserId = (Integer) button.getTag();
                            @Override
                            public boolean onResponse(CachedHttpDispatcher.CacheRequest[] flights, int index, HttpDispatcher.ErrorCode errorCode, PostApi.Response reply, boolean fromCache) {
                                if(errorCode!=null && reply!=null
                                        && PostApi.getStatusCode(errorCode) && PostApi.isSuccessCode(reply.code)) {
                                    // The item is updated even when its view has been recycled, so
                                    // the next bind uses the loaded value and skips the query.
                                    item.statusLoaded = true;
                                    // reply.data is a Boolean here. The UI is updated only when
                                    // the value changed, because the text already matches the old
                                    // value.
                                    if(item.followed != (Boolean)reply.data) {
                                        item.followed = (Boolean)reply.data;
                                        postCallback(new PetLoveUtils.Callback() {
                                            @Override
                                            public void execute() {
                                                if(boundUserId == (Integer)button.getTag()) {
                                                    int followStringId = (srcType==FollowType.FOLLOWER) ? R.string.already_each_attention : R.string.cancel_attention;
                                                    button.setText(item.followed ? followStringId : R.string.attention);
                                                }
                                            }
                                        });
                                    }
                                    return true;
                                } else {
                                    Log.i("PetLove", getString(R.string.network_error));
                                    return false;
                                }
                            }

                            @Override
                            public void onComplete(CachedHttpDispatcher.CacheRequest[] flights) {
                                super.onComplete(flights);
                                AppUtils.removeFromLockedSet(requestId.get(), requestLock, requestIds);
                            }
                        };

                        requestId.set(PostApi.getAttentionState(item.user.userId, callback));
                        AppUtils.addToLockedSet(requestId.get(), requestLock, requestIds);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // The status is already known, so the text is set without a request. In the
                    // follower list a followed user is shown as mutual.
                    int followStringId = (srcType==FollowType.FOLLOWER) ? R.string.already_each_attention : R.string.cancel_attention;
                    button.setText(item.followed ? followStringId : R.string.attention);
                }

                // Brings back the spinner if a toggle for this user is still pending, for example
                // after scrolling reused the view.
                updateButton(getState(item.user.userId), progress, button);

                button.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // Without a session the sign-in screen opens with request code 101 and no
                        // toggle is sent.
                        if(!AppUtils.isLoggedIn())
                            AppUtils.launchSignIn(ProfileFollowAct.this, 101);
                        else {
                            // Text shown once the toggle has succeeded
                            int followStringId = R.string.attention;
                            // Picks the text for after the toggle. An unfollowed user becomes
                            // followed and shows cancel, or mutual in the follower list. A
                            // followed user goes back to the follow text.
                            if(item.followed == false) {
                                followStringId = R.string.cancel_attention;
                                if(srcType == FollowType.FOLLOWER)
                                    followStringId = R.string.already_each_attention;
                            }

                            final int textIdCopy = followStringId;
                            // The pending state is recorded before the request so that rebinds
                            // show the spinner. updateButton hides and disables the button, which
                            // blocks repeat taps.
                            setState(item.user.userId, AttentionState.ING);
                            updateButton(AttentionState.ING, progress, button);
                            try {
                                final AtomicLong requestId = new AtomicLong();
                                PostApi.Callback callback = new PostApi.Callback() {
                                    int boundUserId = (Integer) button.getTag();
                                    @Override
                                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] flights, int index, HttpDispatcher.ErrorCode errorCode, PostApi.Response reply, boolean fromCache) {
                                        if(errorCode != null && reply != null
                                                && PostApi.getStatusCode(errorCode) && PostApi.isSuccessCode(reply.code)) {
                                            // followed is flipped only on success, and the stored
                                            // attention count moves by one to match, for example
                                            // 10 to 11 after a follow.
                                            item.followed = !item.followed;

                                            if(item.followed)
                                                AppUtils.setAttentionCount(AppUtils.getAttentionCount() + 1);
                                            else
                                                AppUtils.setAttentionCount(AppUtils.getAttentionCount() - 1);

                                            postCallback(new PetLoveUtils.Callback() {
                                                @Override
                                                public void execute() {
                                                    // The pending state is cleared whether or not the
                                                    // view still shows this user; the button is changed
                                                    // only if it does.
                                                    removeState(item.user.userId);
                                                    if(boundUserId == (Integer)button.getTag()) {
                                                        button.setText(textIdCopy);
                                                        updateButton(AttentionState.INVALID, progress, button);
                                                    }
                                                }
                                            });

                                            return true;
                                        } else {
                                            Log.i("PetLove", getString(R.string.network_error));
                                            // The button comes back unchanged, so the toggle can
                                            // be tried again.
                                            postCallback(new PetLoveUtils.Callback() {
                                                @Override
                                                public void execute() {
                                                    removeState(item.user.userId);
                                                    if(boundUserId == (Integer)button.getTag())
                                                        updateButton(AttentionState.INVALID, progress, button);
                                                }
                                            });
                                            return false;
                                        }
                                    }

                                    @Override
                                    public void onComplete(CachedHttpDispatcher.CacheRequest[] flights) {
                                        super.onComplete(flights);
                                        AppUtils.removeFromLockedSet(requestId.get(), requestLock, requestIds);
                                    }
                                };
                                long tid;
                                // The endpoint is chosen from followed before the flip in
                                // onResponse, so an unfollowed user gets attentionUser.
                                if(item.followed==false) {
                                    tid = PostApi.attentionUser(item.user.userId, callback);
                                    Analytics.getInstance().logEvent("UI.Click.ProfileFollowAct.Attention");
                                }
                                else {
                                    tid = PostApi.cancelAttention(item.user.userId, callback);
                                    Analytics.getInstance().logEvent("UI.Click.ProfileFollowAct.UnAttention");
                                }

                                // Set after the call returns, so onComplete can remove the right
                                // id.
                                requestId.set(tid);
                                AppUtils.addToLockedSet(requestId.get(), requestLock, requestIds);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

        /**
         * INVALID shows the enabled button and hides the spinner, and ING does the reverse. Any
         * other state leaves the views as they are.
         */
        protected void updateButton(AttentionState state, ProgressBar progress, TextView button) {
            switch (state)
            {
                case INVALID:
                    progress.setVisibility(View.GONE);
                    button.setVisibility(View.VISIBLE);
                    button.setEnabled(true);
                    break;
                case ING:
                    progress.setVisibility(View.VISIBLE);
                    button.setVisibility(View.GONE);
                    button.setEnabled(false);
                    break;
            }
        }
    }
}
