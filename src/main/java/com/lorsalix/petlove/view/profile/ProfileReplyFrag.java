/*
 * Shows one user's replies or collected replies in a refreshable list that loads pages of 10 and
 * lets the profile owner delete entries. A refresh or load-more gesture cancels the current
 * PostLoadTask and starts a new one. That task's PostApi callback fills a buffer, then posts
 * onPostExecute through mainHandler, which merges the rows into the shared items list and picks a
 * list, empty or error state. PostAdapter draws each row from that same list and runs delete
 * requests, keeping a per-reply DeleteState. Every list and delete request id goes into
 * requestIds, so onDestroyView can cancel whatever is still running; profileUser, postType and
 * startId must be set before the view is created or a load starts.
 */
package com.lorsalix.petlove.view.profile;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.BackgroundTask;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.ResourceCache;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.view.board.BoardFragment;
import com.lorsalix.petlove.view.detail.DetailReplySubAct;
import com.lorsalix.petlove.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ProfileReplyFrag extends BoardFragment {

    /**
     * User whose entries are listed: its userId is sent to the API and compared with
     * AppUtils.getUserId() to choose the delete button and the empty text, and REPLY rows get it
     * as their author.
     */
    public PostApi.Author2  profileUser;
    /**
     * Selects the API call; only COLLECT and REPLY start a list or delete request.
     */
    public ProfilePostAct.SourceType postType;
    /**
     * Passed unchanged to both list calls.
     */
    public int startId;

    private View                rootView;
    private ViewGroup           contentContainer;
    private RefreshListView     listView;
    private PostAdapter         adapter;

    /**
     * Set when a load is asked for before the view exists; onCreateView runs load() and then
     * clears it.
     */
    public boolean loadPending = false;
    public boolean hasMoreData = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view is created again, the first inflated tree is reused, so the adapter, list
        // and loaded rows carry over without a second inflation.
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.profile_post_frag, container, false);

        contentContainer = rootView.findViewById(R.id.content);

        // The adapter holds the same items list, so rows merged in onPostExecute appear after
        // notifyDataSetChanged.
        adapter = new PostAdapter(items, postType);

        listView = rootView.findViewById(R.id.list_view);
        listView.setOnRefreshListener(refreshListener);
        // Pull-to-refresh and load-more stay off until a load returns at least one row;
        // onPostExecute turns them on.
        listView.setRefreshEnable(false);
        listView.setLoadMoreEnable(false);
        listView.setAdapter(adapter);

        if (loadPending) {
            load();
            loadPending = false;
        }

        return rootView;
    }

    // Cancels every request that is still running.
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Snapshot of the ids taken under requestLock, covering list loads and delete calls that
        // have not completed.
        long ids[] = AppUtils.toLongArray(requestLock, requestIds);
        PostApi.cancelTasks(ids);
    }

    @Override
    public void load() {
        // Only the first call starts a refresh; after that, reloads come from the gestures or from
        // the retry click on the error view.
        if (firstLoadPending) {
            firstLoadPending = false;
            refreshListener.onRefresh();
        }
    }

    @Override
    public ResourceCache findProvider(String type) {
        return null;
    }

    /**
     * Ids of PostApi requests in flight, guarded by requestLock: added once a request starts and
     * removed in its onComplete.
     */
    private TreeSet<Long>       requestIds  = new TreeSet<>();
    private ReentrantLock       requestLock = new ReentrantLock();
    /**
     * Guards items while onPostExecute clears and appends rows.
     */
    private ReentrantLock       dataLock    = new ReentrantLock();
    /**
     * The task currently loading; each gesture cancels it before replacing it.
     */
    private PostLoadTask        loadTask;

    private ArrayList<PostApi.Author> items = new ArrayList<>();
    private ImageViewLoader imageLoader = AppMain.getInstance().getImageLoader();

    private boolean firstLoadPending = true;

    /**
     * Fetches one page: execute(n) passes n as the second-to-last list argument, 0 for refresh or
     * items.size() for load-more. For example, with 20 rows shown, load-more requests from 20, and
     * a result of 0 clears the list first.
     */
    private class PostLoadTask extends BackgroundTask<Object> {
        int page;
        boolean hasNewData = false;
        /**
         * Captured at construction: true when rows are already shown, which skips the full-screen
         * loading indicator and the data-state overlays.
         */
        boolean isLocal = (items.size() != 0);
        /**
         * -2L marks "no request started", so onCancel knows whether there is anything to cancel.
         */
        long requestId = -2L;

        ArrayList loadedItems = new ArrayList();

        @Override
        protected void onPreExecute() {
            if (isLocal == false) {
                ViewUtils.showDataState(mainHandler, ViewUtils.DataState.LOADING, contentContainer, null);
                ViewUtils.showLoading(mainHandler, getActivity());
            }
        }

        @Override
        protected void onCancel() {
            super.onCancel();
            // Cancels the network request and drops its id, so onDestroyView will not cancel it
            // again.
            if (requestId != -2L) {
                PostApi.cancelTask(requestId);
                AppUtils.removeFromLockedSet(requestId, requestLock, requestIds);
                requestId = -2L;
            }

            // Hides the loading indicator only when this task showed it.
            if (isLocal == false) {
                ViewUtils.hideLoading(mainHandler, getActivity());
            }
        }

        @Override
        protected void onPostExecute() {
            // A cancelled task leaves the UI alone, because a newer task now owns the list.
            if (isCancelled()) return;
            if (isLocal == false) {
                ViewUtils.hideLoading(mainHandler, getActivity());
            }

            // The loading overlay is hidden only when rows arrived; otherwise the empty or error
            // state below replaces it.
            if (isLocal == false && loadedItems.size() > 0) {
                ViewUtils.hideDataState(mainHandler, contentContainer);
            }

            // Both are ended whichever gesture started the task.
            listView.finishRefresh();
            listView.finishLoadMore();

            if (hasNewData) {

                try {
                    dataLock.lock();
                    // Page 0 is a refresh, so it replaces the list; any other offset appends.
                    if (page == 0) {
                        items.clear();
                    }

                    // Replies listed on a profile all belong to the profile's user.
                    if (postType == ProfilePostAct.SourceType.REPLY) {
                        for (Object obj : loadedItems) {
                            PostApi.Author reply = (PostApi.Author)obj;
                            reply.user = profileUser;
                        }
                    }

                    items.addAll(loadedItems);
                } finally {
                    dataLock.unlock();
                }

                // Runs after the lock is released, on the handler thread that onPostExecute was
                // posted to.
                adapter.notifyDataSetChanged();
            }

            // With no rows, hasNewData tells a successful empty response (empty tips) apart from a
            // failure (error view with a retry click).
            if (items.size() == 0) {
                listView.setRefreshEnable(false);
                listView.setLoadMoreEnable(false);

                ViewUtils.DataState state = ViewUtils.DataState.ERROR;
                if (hasNewData) {
                    state = ViewUtils.DataState.EMPTY;
                    int stringId = R.string.cmn_data_msg_empty;
                    // Decides between the owner's wording and a visitor's; postTypes other than
                    // REPLY and COLLECT keep the generic empty text.
                    boolean isSelf = (profileUser.userId == AppUtils.getUserId());
                    if (postType == ProfilePostAct.SourceType.REPLY) {
                        stringId = isSelf? R.string.profile_widget_emptyTips4Reply : R.string.profile_widget_emptyTips4OtherReply;
                    } else if (postType == ProfilePostAct.SourceType.COLLECT) {
                        stringId = isSelf? R.string.profile_widget_emptyTips4Collect : R.string.profile_widget_emptyTips4OtherCollect;
                    }

                    ViewUtils.showDataState(mainHandler, state, contentContainer, stringId, null);
                }
                else {
                    ViewUtils.showDataState(mainHandler, state, contentContainer, new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.ProfileReplyFrag.ErrorRefresh");
                            refreshListener.onRefresh();
                        }
                    });
                }
            }
            else {
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(true);

                // A page shorter than 10 means the end was reached; for example, 7 rows stops
                // load-more, while exactly 10 leaves it on and the next page may return none.
                if (hasNewData && loadedItems.size() < 10) {
                    listView.finishLoadMoreWithNoData();
                }
            }
        }

        @Override
        protected void doInBackground(Object... args) {
            if (isCancelled()) return;

            // args[0] is the Integer passed to execute().
            page = (Integer)args[0];

            try {
                PostApi.Callback callback = new PostApi.Callback() {
                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] s, int index, HttpDispatcher.ErrorCode errCode, PostApi.Response rsp, boolean fromCache) {
                        // A cancelled task, a null error code or response, a failed transport
                        // status or a non-success response code all return false without setting
                        // hasNewData, so an empty list will show the error view.
                        if (isCancelled() || errCode == null || rsp == null || !PostApi.getStatusCode(errCode) || !PostApi.isSuccessCode(rsp.code)) {
                            return false;
                        }

                        hasNewData = true;
                        // rsp.data is cast to an ArrayList and is expected to hold PostApi.Author
                        // rows.
                        loadedItems.addAll((ArrayList)rsp.data);

                        return true;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.CacheRequest[] s) {
                        super.onComplete(s);

                        // A finished request leaves the tracking set, so onDestroyView() only cancels
                        // requests still running.
                        AppUtils.removeFromLockedSet(requestId, requestLock, requestIds);

                        // onPostExecute runs through mainHandler rather than inside the callback.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };

                switch (postType) {
                    case COLLECT: {
                        // Each type passes its own int array and asks for 10 rows from offset
                        // page.
                        requestId = PostApi.getCollectReplys(profileUser.userId, startId, new int[]{5}, page, 10, callback);
                        break;
                    }

                    case REPLY: {
                        requestId = PostApi.getUserReplys(profileUser.userId, startId, new int[]{1}, page, 10, callback);
                        break;
                    }
                }

                // Registered only after the call returns its id, so a request that fails to start
                // is never tracked.
                AppUtils.addToLockedSet(requestId, requestLock, requestIds);

            } catch (Exception e) {
                // A failure to start the request still posts onPostExecute, so the loading
                // indicator ends and the error view can appear.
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

    private RefreshListView.OnRefreshListener refreshListener = new RefreshListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Calling onCancel directly cancels the previous request and stops its onPostExecute,
            // so two pages never merge.
            if (loadTask != null) {
                loadTask.onCancel();
            }

            loadTask = new PostLoadTask();
            loadTask.execute(0);
        }

        @Override
        public void onLoadMore() {
            if (loadTask != null) {
                loadTask.onCancel();
            }

            loadTask = new PostLoadTask();
            // Load-more uses the current row count as its offset.
            loadTask.execute(items.size());
        }
    };

    /**
     * Renders rows from the fragment's items list and tracks each reply's delete progress by reply
     * id, so recycled rows redraw the correct button state.
     */
    private class PostAdapter extends BaseAdapter {
        public ArrayList<PostApi.Author> replies;

        private ProfilePostAct.SourceType postType;

        final private int TYPE_INVALID  = 0;
        final private int TYPE_DELETING = 1;
        final private int TYPE_DELETED  = 2;

        /**
         * Reply id to DeleteState, guarded by stateLock: getState takes the read lock, while
         * setState and removeState take the write lock.
         */
        private TreeMap<Integer, DeleteState> stateMap = new TreeMap<>();
        private ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();

        PostAdapter(ArrayList<PostApi.Author> replies, ProfilePostAct.SourceType postType) {
            this.replies = replies;
            this.postType = postType;
        }

        @Override
        public int getCount() {
            return replies.size();
        }

        @Override
        public Object getItem(int position) {
            return replies.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids shift when a row is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_post_item_reply, null);
            }

            final PostApi.Author item = replies.get(position);

            // Opens ProfileOtherAct for the given user, handing the user over through
            // AppUtils.putExtra under ProfileOtherAct.USER_INFO_KEY rather than through the
            // Intent.
            class ProfileClickListener extends AppUtils.ThrottledViewClickListener {
                private PostApi.Author2 user;

                ProfileClickListener(PostApi.Author2 user) {
                    this.user = user;
                }

                @Override
                public void onThrottledClick(View v) {
                    Analytics.getInstance().logEvent("UI.Click.ProfileReplyFrag.ProfileOther");

                    Intent intent = new Intent(getContext(), ProfileOtherAct.class);
                    AppUtils.putExtra(ProfileOtherAct.USER_INFO_KEY, user);
                    startActivityForResult(intent, 0);
                }
            }

            // A header click opens the profile of the reply's author.
            convertView.findViewById(R.id.reply_layout_header).setOnClickListener(new ProfileClickListener(item.user));

            ImageView img  = convertView.findViewById(R.id.reply_photo);
            // The avatar is keyed by userId, with the launcher icon as placeholder and a circular
            // mask.
            imageLoader.submit(item.user.userId, new View[] {img}, item.user.icon.getUrl(), R.mipmap.ic_launcher, null, R.drawable.shape_mask_circle);

            TextView text = convertView.findViewById(R.id.reply_username);
            text.setText(item.user.name == null? "" : item.user.name);

            text = convertView.findViewById(R.id.reply_time);
            // item.time is parsed with the pattern yyyyMMddHHmmss and shown as relative time.
            text.setText(AppUtils.relativeTimeFromPattern(item.time, "yyyyMMddHHmmss"));

            text = convertView.findViewById(R.id.reply_comment);
            text.setText(String.valueOf(item.getReplyCount()));
            // The left compound drawable is wrapped so it can take the theme tint without changing
            // the shared drawable.
            Drawable drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(text.getCompoundDrawables()[0]);
            android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable, ViewUtils.getThemeColorStateList(getContext(), R.attr.cr_icon_normal));
            text.setCompoundDrawables(drawable, null, null, null);

            final TextView hideButton = convertView.findViewById(R.id.reply_hide);
            ViewUtils.applyButtonStyle(hideButton, true, false, true, R.attr.cr_btn_normal_reverse, R.attr.cr_btn_pressed);
            // Only the owner of the profile may delete its entries.
            if (profileUser.userId != AppUtils.getUserId()) {
                hideButton.setVisibility(View.GONE);
            }
            else {
                hideButton.setVisibility(View.VISIBLE);
                // The row is marked DELETING before the request goes out, so a rebind while it is
                // pending shows the disabled "deleting" button.
                hideButton.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().logEvent("UI.Click.ProfileReplyFrag.Delete");

                        setState(item.id, DeleteState.DELETING);
                        deleteReply(item);
                        hideButton.setText(R.string.deleting);
                        hideButton.setEnabled(false);
                    }
                });

                // Recycled views keep old text and enabled state, so both are reset on every bind
                // from the stored state.
                if (getState(item.id) == DeleteState.DELETING) {
                    hideButton.setText(R.string.deleting);
                    hideButton.setEnabled(false);
                }
                else {
                    hideButton.setText(R.string.delete);
                    hideButton.setEnabled(true);
                }
            }

            final String strText = AppUtils.parseHtml(item.content, 100).text;
            text = convertView.findViewById(R.id.reply_text);
            text.setText(strText);

            // Opens DetailReplySubAct with the given post and reply.
            class ReplySubListener extends AppUtils.ThrottledViewClickListener {
                private PostApi.BoardItem post;
                private PostApi.Author reply;

                ReplySubListener(PostApi.BoardItem post, PostApi.Author reply) {
                    this.post = post;
                    this.reply= reply;
                }

                @Override
                public void onThrottledClick(View v) {
                    Analytics.getInstance().logEvent("UI.Click.ProfileReplyFrag.DetailReplySub");

                    Intent intent = new Intent(getContext(), DetailReplySubAct.class);
                    AppUtils.putExtra(DetailReplySubAct.POST_INFO_EXTRA, post);
                    AppUtils.putExtra(DetailReplySubAct.REPLY_DATA_EXTRA, reply);
                    startActivityForResult(intent, 0);
                }
            }

            // Only a top-level reply (no parent object and parentId -1) opens the sub-reply screen
            // from its text; other rows clear the listener, because a recycled view may still have
            // one from an earlier row.
            if (item.parent == null && item.parentId == -1) {
                text.setOnClickListener(new ReplySubListener(item.post, item));
            }
            else {
                text.setOnClickListener(null);
                text.setClickable(false);
            }

            ViewGroup layoutParent = convertView.findViewById(R.id.reply_layout_parent);
            if (item.parent == null) {
                layoutParent.setVisibility(View.GONE);
            } else {
                layoutParent.setVisibility(View.VISIBLE);
                // Tapping the quoted parent opens the sub-reply screen for that parent.
                layoutParent.setOnClickListener(new ReplySubListener(item.post, item.parent));

                String strUser = item.parent.user.name == null? "" : item.parent.user.name;
                String strReply = getString(R.string.detail_widget_replyParent);
                // The text is "label user", with the label coloured over [0, len) and the name
                // over [len+1, len+1+nameLen); for a 4-character label and "Ann", the spans are
                // 0–4 and 5–8, and the space at 4 stays uncoloured.
                SpannableString spannableString = new SpannableString(strReply + " " + strUser);
                ForegroundColorSpan fcsBlue = new ForegroundColorSpan(ViewUtils.getThemeColor(context, R.attr.cr_text_light));
                ForegroundColorSpan fcsGray = new ForegroundColorSpan(ViewUtils.getThemeColor(context, R.attr.cr_text_normal));
                spannableString.setSpan(fcsBlue, 0, strReply.length(),                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(fcsGray, strReply.length()+1, strReply.length()+1+strUser.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView txtUser = convertView.findViewById(R.id.reply_username_parent);
                txtUser.setText(spannableString);
                txtUser.setOnClickListener(new ProfileClickListener(item.parent.user));

                TextView txtInfo = convertView.findViewById(R.id.reply_text_parent);
                txtInfo.setText(AppUtils.parseHtml(item.parent.content, 100).text);

                ViewGroup layoutFooter = convertView.findViewById(R.id.reply_layout_footer);
                // The footer gets 10dp of padding on every side when a parent block is shown.
                int padding = ViewUtils.dpToPx(context, 10.0F);
                layoutFooter.setPadding(padding, padding, padding, padding);
            }

            ViewGroup layoutPost = convertView.findViewById(R.id.reply_layout_post);
            layoutPost.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    Analytics.getInstance().logEvent("UI.Click.ProfileReplyFrag.DetailPost");

                    // A click on the post area opens the post's detail screen.
                    AppUtils.launchDetailFromFragment(item.post, ProfileReplyFrag.this, 0);
                }
            });

            text = convertView.findViewById(R.id.reply_post_title);
            text.setText(item.post.name);

            img = convertView.findViewById(R.id.reply_post_img1);
            // Only the first cover is shown, and the image is hidden when the post has none.
            if (item.post.covers.size() == 0) {
                img.setVisibility(View.GONE);
            }
            else {
                img.setVisibility(View.VISIBLE);
                imageLoader.submit(item.post.id, new View[]{img}, item.post.covers.get(0).getUrl(), R.drawable.ic_default_img, null, R.drawable.shape_mask_rect);
            }

            return convertView;
        }

        /**
         * A reply with no entry reads as INVALID, meaning no delete is in progress.
         */
        private DeleteState getState(int replyId) {
            try {
                stateLock.readLock().lock();
                return stateMap.containsKey(replyId)? stateMap.get(replyId) : DeleteState.INVALID;
            } finally {
                stateLock.readLock().unlock();
            }
        }

        private void setState(int replyId, DeleteState state) {
            try {
                stateLock.writeLock().lock();
                stateMap.put(replyId, state);
            } finally {
                stateLock.writeLock().unlock();
            }
        }

        private void removeState(int replyId) {
            try {
                stateLock.writeLock().lock();
                stateMap.remove(replyId);
            } finally {
                stateLock.writeLock().unlock();
            }
        }

        /**
         * Uses uncollectReply for COLLECT and deleteReply for REPLY. The request id goes into an
         * AtomicLong because the callback is built before the id is known, and onComplete needs
         * the id to leave requestIds.
         */
        private void deleteReply(final PostApi.Author reply) {
            try {
                final AtomicLong taskId = new AtomicLong();
                PostApi.Callback callback = new PostApi.Callback() {
                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] s, int index, HttpDispatcher.ErrorCode errCode, PostApi.Response rsp, boolean fromCache) {
                        // A transport failure shows a network toast and clears the row's state.
                        if (!PostApi.getStatusCode(errCode)) {
                            AppUtils.showToast(R.string.network_error);
                            removeState(reply.id);
                            return false;
                        }

                        // On success the reply leaves the list through dispatchTask, and an empty
                        // list then shows the same empty tips that onPostExecute would. A
                        // non-success code only clears the state, so the button becomes usable
                        // again.
                        if (PostApi.isSuccessCode(rsp.code)) {
                            dispatchTask(new PetLoveUtils.Callback() {
                                @Override
                                public void execute() {
                                    removeState(reply.id);
                                    replies.remove(reply);

                                    if (replies.size() == 0) {
                                        ViewUtils.DataState state = ViewUtils.DataState.EMPTY;
                                        int stringId;
                                        boolean isSelf = (profileUser.userId == AppUtils.getUserId());
                                        if (ProfileReplyFrag.this.postType == ProfilePostAct.SourceType.REPLY) {
                                            stringId = isSelf? R.string.profile_widget_emptyTips4Reply : R.string.profile_widget_emptyTips4OtherReply;
                                        } else if (ProfileReplyFrag.this.postType == ProfilePostAct.SourceType.COLLECT) {
                                            stringId = isSelf? R.string.profile_widget_emptyTips4Collect : R.string.profile_widget_emptyTips4OtherCollect;
                                        }
                                        else {
                                            stringId = R.string.cmn_data_msg_empty;
                                        }

                                        ViewUtils.showDataState(handler, state, contentContainer, stringId, null);
                                    }
                                }
                            });
                        }
                        else {
                            removeState(reply.id);
                        }

                        return true;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.CacheRequest[] s) {
                        super.onComplete(s);

                        AppUtils.removeFromLockedSet(taskId.get(), requestLock, requestIds);

                        // The redraw shows the result: either the row is gone, or its cleared
                        // state brings back the "delete" button.
                        dispatchTask(new PetLoveUtils.Callback() {
                            @Override
                            public void execute() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                };

                // Stays -2L when postType is neither COLLECT nor REPLY.
                long id = -2L;
                switch (postType) {
                    case COLLECT: {
                        id = PostApi.uncollectReply(reply.id, callback);
                        break;
                    }

                    case REPLY: {
                        id = PostApi.deleteReply(reply.id, callback);
                        break;
                    }
                }

                taskId.set(id);
                // Tracked so onDestroyView can cancel a delete that is still running.
                AppUtils.addToLockedSet(id, requestLock, requestIds);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    }

    /**
     * Per-reply delete progress: a reply with no entry in stateMap reads as INVALID, and DELETING
     * is set while a delete request runs.
     */
    private enum DeleteState {
        INVALID,
        DELETING,
        DELETED
    }
}
