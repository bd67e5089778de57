/*
 * Shows one user's posts of a single kind (collected, attention or published) in a list, loads
 * them in pages of ten, and lets the profile's owner remove entries from the collected and
 * attention lists. The refresh listener starts a LoadTask, and its doInBackground picks the
 * PostApi call by postType. The request callback gathers items into the task and then posts
 * onPostExecute to mainHandler, which merges them into the shared posts list under listLock and
 * shows a loading, empty or error state. Load and delete request ids go into pendingRequests under
 * requestLock so that onDestroyView can cancel them all. PostAdapter renders the same posts list
 * and tracks a per-post deleting state, so postType and profileUser must be set before the view is
 * created.
 */
package com.lorsalix.petlove.view.profile;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.lorsalix.petlove.post.PostApi.BoardItem;
import com.lorsalix.petlove.post.PostApi.Response;
import com.lorsalix.petlove.post.ResourceCache;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.cache.CachedHttpDispatcher.CacheRequest;
import com.lorsalix.petlove.cache.HttpDispatcher.ErrorCode;
import com.lorsalix.petlove.view.board.BoardFragment;
import com.lorsalix.petlove.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ProfilePostFrag extends BoardFragment {

    /**
     * Passed unchanged to every list query as its filter argument.
     */
    public int          filterId;                                                           ///< 过滤ID
    /**
     * Passed unchanged to every list query as the format mask.
     */
    public int          formats;                                                            ///< 格式掩码
    /**
     * Chooses the list endpoint, the empty-state tips and whether headers, times and delete
     * buttons are shown; the adapter keeps its own copy taken in onCreateView.
     */
    public ProfilePostAct.SourceType
                        postType;                                                           ///< 贴子类型
    /**
     * The user whose posts are listed; its userId drives every query and is compared with the
     * current user to pick the owner or visitor tips and to decide whether delete buttons appear.
     */
    public PostApi.Author2             profileUser;                                                        ///< 个人信息

    /**
     * Set when a load is wanted before the view exists; onCreateView then calls load() once and
     * clears it.
     */
    public boolean      pendingLoad = false;
    public boolean      needRefresh = false;
    public boolean      hasLoaded = false;

    private RefreshListView
                        listView;
    private View        rootView;
    private ViewGroup   contentView;
    /**
     * Makes load() start a refresh only on its first call; later refreshes come from the list
     * gesture or the error-state retry.
     */
    private boolean     firstLoad = true;

    private PostAdapter adapter;

    private LoadTask    loadTask;
    private static final int REQUEST_DETAIL = 100;
    /**
     * Ids of in-flight PostApi tasks, both page loads and deletions, read and written only through
     * requestLock so onDestroyView can cancel whatever is still running.
     */
    private TreeSet<Long>   pendingRequests = new TreeSet<>();
    private ReentrantLock   requestLock     = new ReentrantLock();
    /**
     * Guards posts while a finished page is merged into it.
     */
    private ReentrantLock   listLock        = new ReentrantLock();

    private ArrayList<PostApi.BoardItem>
                        posts = new ArrayList<>();

    /**
     * Shared image loader from the application instance, used for avatars and cover images.
     */
    private ImageViewLoader imageLoader = AppMain.getInstance().getImageLoader();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated once per fragment instance; returning the cached root keeps the list,
        // adapter and loaded posts when the view is requested again.
        if( rootView != null )
            return rootView;

        rootView = inflater.inflate(R.layout.profile_post_frag, container, false);

        contentView = rootView.findViewById(R.id.content);

        // The adapter holds the same posts list object, so merges in onPostExecute show up after
        // notifyDataSetChanged without being handed over.
        adapter = new PostAdapter(posts, postType);

        listView = rootView.findViewById(R.id.list_view);
        // Both gestures stay off until a load leaves at least one post; onPostExecute turns them
        // on or keeps them off.
        listView.setRefreshEnable(false);
        listView.setLoadMoreEnable(false);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(refreshListener);

        // Runs a load that was requested before the view existed, now that contentView and
        // listView are set.
        if( pendingLoad ) {
            load();
            pendingLoad = false;
        }

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels every request still registered, both loads and deletions, so their callbacks do
        // not touch a view that is gone.
        PostApi.cancelTasks(AppUtils.toLongArray(requestLock, pendingRequests));
    }

    @Override
    public void load() {
        // Only the first call starts a refresh, so calling load() again later, for instance when
        // the tab is shown again, does not reload.
        if( firstLoad ) {
            firstLoad = false;
            refreshListener.onRefresh();
        }
    }

    @Override
    public ResourceCache findProvider(String id) {
        return null;
    }

    private RefreshListView.OnRefreshListener refreshListener = new RefreshListView.OnRefreshListener() {

        // Cancels the running task first so an older request cannot merge its page into the list
        // after a newer one starts.
        @Override
        public void onRefresh() {
            if( loadTask != null )
                loadTask.onCancel();
            loadTask = new LoadTask();
            // Offset 0 makes onPostExecute clear posts before adding, so a refresh replaces the
            // list.
            loadTask.execute(0);
        }

        @Override
        public void onLoadMore() {
            if( loadTask != null )
                loadTask.onCancel();
            loadTask = new LoadTask();
            // Asks for the page after what is already shown: with 20 posts loaded the request
            // starts at offset 20.
            loadTask.execute(posts.size());
        }

    };

    private class LoadTask extends BackgroundTask<Object> {

        /**
         * Set only when a response passes both the transport and the server success checks;
         * onPostExecute chooses between the empty and the error state by it.
         */
        boolean             hasResult   = false;
        /**
         * Taken when the task is built, so it reflects the list before this load; only a load into
         * an empty list uses the full-screen loading and data-state views.
         */
        boolean             hadPosts    = posts.size() != 0;
        /**
         * -2 means no request is registered; volatile because the request path writes it while
         * onCancel and the completion callback read it.
         */
        volatile long       requestId   = -2L;
        /**
         * Items from this request only; they are merged into posts in onPostExecute.
         */
        ArrayList           loadedPosts = new ArrayList();
        /**
         * Start position sent to the server; 0 means the list is replaced rather than extended.
         */
        int                 offset;

        @Override
        protected void onPreExecute() {

            // With posts already on screen the existing rows stay visible and no full-screen
            // loading state is shown.
            if (!hadPosts) {
                ViewUtils.showDataState(mainHandler, ViewUtils.DataState.LOADING, contentView, null);
                ViewUtils.showLoading(mainHandler, getActivity());
            }
        }

        @Override
        protected void onCancel() {
            super.onCancel();
            // Only a registered request can be cancelled; the id is cleared so a second cancel
            // does nothing.
            if(requestId != -2L) {
                PostApi.cancelTask(requestId);
                AppUtils.removeFromLockedSet(requestId, requestLock, pendingRequests);
                requestId = -2L;
            }

            // Hides the loading indicator only when onPreExecute showed one, which it does only
            // for an empty list.
            if( !hadPosts ) {
                ViewUtils.hideLoading(mainHandler, getActivity());
            }

        }

        @Override
        protected void onPostExecute() {

            // A cancelled task must not touch the list, because a newer task has taken its place.
            if( isCancelled() )
                return;

            if( !hadPosts ) {
                ViewUtils.hideLoading(mainHandler, getActivity());
            }

            // The data state is hidden only when a first load actually brought items; otherwise it
            // is replaced by the empty or error state below.
            if( !hadPosts && loadedPosts.size() > 0 ) {
                ViewUtils.hideDataState(mainHandler, contentView);
            }

            // Both indicators are finished whichever gesture started the load, since one task
            // serves both.
            listView.finishRefresh();
            listView.finishLoadMore();

            if( hasResult ) {

                try {
                    listLock.lock();

                    // A refresh, at offset 0, drops the old items so the new first page replaces
                    // them.
                    if( offset == 0 )
                        posts.clear();

                    // Published posts are all the profile user's own, so each item is given
                    // profileUser as its author.
                    if( postType == ProfilePostAct.SourceType.PUBLISH ) {
                        for( BoardItem bi : ((ArrayList<BoardItem>)loadedPosts) )
                            bi.user = profileUser;
                    }

                    posts.addAll((ArrayList<BoardItem>) loadedPosts);
                } finally {
                    listLock.unlock();
                }

                adapter.notifyDataSetChanged();
            }


            // After the merge an empty list turns both gestures off and shows a full-screen state
            // instead.
            if( posts.size() == 0 )
            {
                listView.setRefreshEnable(false);
                listView.setLoadMoreEnable(false);

                ViewUtils.DataState state = ViewUtils.DataState.ERROR;

                // A successful but empty result shows an empty state whose tip depends on the list
                // type and on whether the viewer owns the profile; the reply tips are the default
                // when no listed type matches.
                if( hasResult ) {
                    state = ViewUtils.DataState.EMPTY;
                    boolean isMine = profileUser.userId == AppUtils.getUserId();
                    int emptyTipsId = isMine ?
                                  R.string.profile_widget_emptyTips4Reply :
                                  R.string.profile_widget_emptyTips4OtherReply;
                    if( postType == ProfilePostAct.SourceType.COLLECT )
                        emptyTipsId = isMine ?
                                      R.string.profile_widget_emptyTips4Collect :
                                      R.string.profile_widget_emptyTips4OtherCollect;
                    else if( postType == ProfilePostAct.SourceType.PUBLISH)
                        emptyTipsId = isMine ?
                                      R.string.profile_widget_emptyTips4Publish:
                                      R.string.profile_widget_emptyTips4OtherPublish;
                    else if( postType == ProfilePostAct.SourceType.ATTENTION)
                        emptyTipsId = isMine ?
                                      R.string.profile_widget_emptyTips4AttentionPost:
                                      R.string.profile_widget_emptyTips4OtherAttentionPost;
                    ViewUtils.showDataState(mainHandler, state, contentView, emptyTipsId, null);
                }
                else {
                    ViewUtils.showDataState(mainHandler, state, contentView,
                                            new AppUtils.ThrottledViewClickListener() {
                                                @Override
                                                public void onThrottledClick(View v) {
                                                    Analytics.getInstance().logEvent("UI.Click.ProfilePostFrag.ErrorRefresh");
                                                    refreshListener.onRefresh();
                                                }
                                            }
                    );
                }
            }
            else
            {
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(true);

                // With a full page of 10, load-more stays on; if the next page then brings 0
                // items, 0 < 10 stops it.
                if( hasResult && loadedPosts.size() < 10 ) // 不足一页，没有更多数据
                    listView.finishLoadMoreWithNoData();
            }

        }

        @Override
        protected void doInBackground(Object... params) {
            // Skips the request when the task was cancelled before it ran.
            if( isCancelled() )
                return ;

            // The offset arrives boxed through execute and is unboxed here.
            offset = (int)params[0];

            try {
                PostApi.Callback callback = new PostApi.Callback() {
                    @Override
                    public boolean onResponse(CacheRequest[] requests, int i, ErrorCode code, Response resp, boolean zcache) {
                        // Ignores responses after cancellation or with no code or body, leaving
                        // hasResult false.
                        if( isCancelled() || code == null || resp == null )
                            return false;

                        // Both the transport status and the server's own code must show success
                        // before the items are kept.
                        if( PostApi.getStatusCode(code) && PostApi.isSuccessCode(resp.code) ) {
                            hasResult = true;
                            loadedPosts.addAll((ArrayList<BoardItem>) resp.data);
                            return true;
                        }

                        return false;
                    }

                    @Override
                    public void onComplete(CacheRequest[] requests) {
                        super.onComplete(requests);

                        // The request is finished, so its id no longer needs cancelling on
                        // destroy.
                        AppUtils.removeFromLockedSet(requestId, requestLock, pendingRequests);

                        // onPostExecute touches views, so it is posted to mainHandler; it runs
                        // after both success and failure, and a failed load ends in the error
                        // state when the list is empty.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute();
                            }
                        });
                    }
                };

                // Every type requests a page of 10 from the same offset and formats. Only the
                // endpoint and the single-element int array differ.
                switch( postType ) {
                case COLLECT:
                    requestId = PostApi.queryCollectPosts(
                        profileUser.userId,
                        filterId,
                        new int[]{5},
                        offset, 10, formats, callback);
                    break;
                case ATTENTION:
                    requestId = PostApi.getAttentionPosts(
                        profileUser.userId,
                        filterId,
                        new int[]{9},
                        offset, 10, formats, callback);
                    break;
                case PUBLISH:
                    requestId = PostApi.queryPublishPosts(
                        profileUser.userId,
                        filterId,
                        new int[]{1},
                        offset, 10, formats, callback);
                    break;
                }

                // The id is registered only once the call has returned it.
                AppUtils.addToLockedSet(requestId, requestLock, pendingRequests);

                // If the task was cancelled while requestId was still -2, onCancel could not
                // cancel it, so the request that was just started is cancelled here instead.
                if( isCancelled() ) {
                    PostApi.cancelTask(requestId);
                    AppUtils.removeFromLockedSet(requestId, requestLock, pendingRequests);
                }

            } catch (Exception e) {
                // On an exception no response callback follows, so onPostExecute is posted
                // directly with hasResult false, which shows the error state if the list is empty.
                AppUtils.logException(e);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute();
                    }
                });
            }
        }
    };

    /**
     * Renders posts as text rows or, when a post has a cover, as image rows, and keeps a per-post
     * state map so that a pending delete survives row recycling.
     */
    private class PostAdapter extends BaseAdapter {

        /**
         * getItemViewType returns only the first two values; VIEW_TYPE_MAX is the count reported
         * to the list.
         */
        private final int   VIEW_TYPE_TEXT  = 0,
                            VIEW_TYPE_IMAGE = 1,
                            VIEW_TYPE_MAX   = 2;        ///< view类型的个数

        private ArrayList<PostApi.BoardItem>
                            posts;
        private ProfilePostAct.SourceType
                            postType;
        /**
         * Keyed by post id; only rows whose delete is pending are stored, and an absent key reads
         * as INVALID.
         */
        private TreeMap<Integer, ItemState>
                            states      = new TreeMap<>();
        private ReentrantReadWriteLock
                            stateLock   = new ReentrantReadWriteLock();

        PostAdapter(ArrayList<PostApi.BoardItem> posts, ProfilePostAct.SourceType postType) {
            this.posts    = posts;
            this.postType = postType;
        }

        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public Object getItem(int position) {
            return posts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the post's server id as the stable row id.
            return posts.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PostHolder holder;
            int        itemType = getItemViewType(position);

            // A recycled view is reused only when its stored type tag matches, so text and image
            // rows never share a holder.
            if(convertView != null
                    && (int)convertView.getTag(R.id.tag_item_type) == itemType)
                holder = (PostHolder)convertView.getTag(R.id.tag_item_holder);
            else {

                // getItemViewType returns only text or image, so one of the first two cases always
                // applies.
                switch (itemType) {
                case VIEW_TYPE_TEXT:
                    holder = new TextPostHolder();
                    break;
                case VIEW_TYPE_IMAGE:
                    holder = new ImagePostHolder();
                    break;
                default:
                    holder = null;
                    break;
                }

                // createView inflates a new view for a fresh holder, so the passed convertView is
                // replaced and both tags are set for later reuse.
                convertView = holder.createView(convertView, parent);

                convertView.setTag(R.id.tag_item_holder, holder);
                convertView.setTag(R.id.tag_item_type, itemType);
            }

            // Binding runs on every call because recycled views still show the data and listeners
            // of an earlier post.
            holder.bind(posts.get(position), position);
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_MAX;
        }

        @Override
        public int getItemViewType(int position) {
            // 判断pos处的数据类型，并告知结果
            int result = VIEW_TYPE_TEXT;
            // Any post with at least one cover uses the image layout; an empty covers list gives a
            // text row.
            if( posts.get(position).covers.size() > 0 )
                result = VIEW_TYPE_IMAGE;
            return result;
        }

        /**
         * Returns INVALID for posts with no stored state; the read lock lets several readers check
         * at once.
         */
        private ItemState getState(int postId) {
            try {
                stateLock.readLock().lock();
                if( states.containsKey(postId) )
                    return states.get(postId);
            }
            finally {
                stateLock.readLock().unlock();
            }

            return ItemState.INVALID;
        }

        /**
         * Records or overwrites the state for a post under the write lock.
         */
        private void setState(int postId, ItemState state) {
            try {
                stateLock.writeLock().lock();
                states.put(postId, state);
            }
            finally {
                stateLock.writeLock().unlock();
            }
        }

        /**
         * Removes the post's entry so later binds read INVALID and show the delete button enabled
         * again.
         */
        private void clearState(int postId) {
            try {
                stateLock.writeLock().lock();
                states.remove(postId);
            }
            finally {
                stateLock.writeLock().unlock();
            }
        }

        /**
         * Sends the request that matches the adapter's postType and reports the outcome through
         * the row state and the posts list.
         */
        private void deletePost(final BoardItem item) {
            try
            {
                // The task id is known only after the request call returns, so the callback reads
                // it from this holder.
                final AtomicLong requestId = new AtomicLong();

                PostApi.Callback callback = new PostApi.Callback() {
                    @Override
                    public boolean onResponse(CacheRequest[] cacheRequests, int i, ErrorCode code, Response response, boolean b) {

                        // A success code leads to removing the post. A failed transport code shows
                        // a network-error message, and any failure clears the row's deleting state.
                        if( PostApi.getStatusCode(code) ) {
                            if( PostApi.isSuccessCode(response.code) ) {
                                // The post is removed from the shared list through dispatchTask;
                                // the list is refreshed once onComplete calls
                                // notifyDataSetChanged.
                                dispatchTask(new PetLoveUtils.Callback(){
                                    @Override
                                    public void execute() {
                                        clearState(item.id);
                                        posts.remove(item);
                                    }
                                });

                            } else {
                                clearState(item.id);
                            }
                        } else {
                            clearState(item.id);
                            AppUtils.showToast(R.string.network_error);
                        }

                        return true;
                    }

                    @Override
                    public void onComplete(CacheRequest[] cacheRequests) {
                        super.onComplete(cacheRequests);

                        // The finished delete no longer needs cancelling on destroy.
                        AppUtils.removeFromLockedSet(requestId.get(), requestLock, pendingRequests);

                        // Refreshes the rows after every delete outcome, so a failed delete
                        // re-enables its button; if the last post was removed the empty state is
                        // shown with the same tip choice as onPostExecute.
                        dispatchTask(new PetLoveUtils.Callback(){
                            @Override
                            public void execute() {
                                notifyDataSetChanged();
                                if( posts.size() == 0 ) {
                                    ViewUtils.DataState state = ViewUtils.DataState.EMPTY;
                                    boolean isMine = profileUser.userId == AppUtils.getUserId();
                                    int emptyTipsId = isMine ?
                                                      R.string.profile_widget_emptyTips4Reply :
                                                      R.string.profile_widget_emptyTips4OtherReply;
                                    if( ProfilePostFrag.this.postType == ProfilePostAct.SourceType.COLLECT )
                                        emptyTipsId = isMine ?
                                                      R.string.profile_widget_emptyTips4Collect :
                                                      R.string.profile_widget_emptyTips4OtherCollect;
                                    else if( ProfilePostFrag.this.postType == ProfilePostAct.SourceType.PUBLISH)
                                        emptyTipsId = isMine ?
                                                      R.string.profile_widget_emptyTips4Publish:
                                                      R.string.profile_widget_emptyTips4OtherPublish;
                                    else if( ProfilePostFrag.this.postType == ProfilePostAct.SourceType.ATTENTION)
                                        emptyTipsId = isMine ?
                                                      R.string.profile_widget_emptyTips4AttentionPost:
                                                      R.string.profile_widget_emptyTips4OtherAttentionPost;

                                    ViewUtils.showDataState(handler, state, contentView, emptyTipsId, null);
                                }
                            }
                        });
                    }
                };

                // Stays -2 if postType matches no case, and no request is sent.
                long taskId = -2L;
                switch( postType ) {
                case COLLECT:
                    taskId = PostApi.uncollectPost(item.id, callback);
                    break;
                case ATTENTION:
                    taskId = PostApi.unattentionPost(item.id, callback);
                    break;
                case PUBLISH:
                    taskId = PostApi.deletePost(item.id, callback);
                    break;
                }

                // Stored before registration so that onComplete can find the id to remove.
                requestId.set(taskId);
                AppUtils.addToLockedSet(taskId, requestLock, pendingRequests);

            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }

        private class TextPostHolder extends PostHolder {

            @Override
            public View createView(View convertView, ViewGroup parent) {

                // Each holder inflates its own view once and returns it again, ignoring the passed
                // convertView.
                if( this.itemView == null ) {
                    this.itemView = LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.profile_post_item_text, parent, false);
                }
                return this.itemView;
            }

            @Override
            public void bind(final BoardItem item, int pos) {
                super.bind(item, pos);
            }
        }

        private class ImagePostHolder extends PostHolder {

            @Override
            public View createView(View convertView, ViewGroup parent) {


                if( this.itemView == null ) {
                    this.itemView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.profile_post_item_image, parent, false);
                }

                return this.itemView;
            }

            @Override
            public void bind(BoardItem item, int pos) {

                super.bind(item, pos);

                // Shows the first cover in the image slot, keyed by the post id, with a default
                // image until it loads and a rectangle mask.
                ImageView post_imge = itemView.findViewById(R.id.post_img1);

                imageLoader.submit(item.id, new View[]{post_imge}, item.covers.get(0).getUrl(),
                        R.drawable.ic_default_img_big, null, R.drawable.shape_mask_rect);
            }
        }

        private abstract class PostHolder {
            protected View itemView;

            abstract public View createView(View convertView, ViewGroup parent);

            public void bind(final BoardItem item, int pos) {

                TextView tv;

                // Published posts are all the profile user's own, so the author header is hidden
                // for them.
                ViewGroup header = itemView.findViewById(R.id.post_layout_header);
                if( postType == ProfilePostAct.SourceType.PUBLISH ) {

                    header.setVisibility(View.GONE);
                }
                else {

                    header.setVisibility(View.VISIBLE);
                    // Listeners are set again on each bind because the row view is recycled; a tap
                    // opens the author's profile with the item's user as its extra.
                    header.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.ProfilePostFrag.ProfileOther");

                            Intent intent = new Intent(getContext(), ProfileOtherAct.class);
                            AppUtils.putExtra(ProfileOtherAct.USER_INFO_KEY, item.user);
                            startActivityForResult(intent, 0);
                        }
                    });

                    ImageView post_photo = itemView.findViewById(R.id.post_photo);
                    // Loads the author's avatar with a default user image and a circle mask.
                    imageLoader.submit(item.id, new View[]{post_photo}, item.user.icon.getUrl(),
                            R.drawable.vec_default_user, null, R.drawable.shape_mask_circle);

                    // Wiki and news items have no author line, so their header is hidden.
                    if( item.format != PetLoveUtils.ContentType.WIKI.typeCode && item.format != PetLoveUtils.ContentType.NEWS.typeCode ) {
                        header.setVisibility(View.VISIBLE);

                        // A null author name is shown as an empty string.
                        String username = item.user.name == null ? "" : item.user.name;

                        tv = itemView.findViewById(R.id.post_username);
                        tv.setText(username);
                    } else
                        header.setVisibility(View.GONE);
                }

                tv = itemView.findViewById(R.id.post_title);
                tv.setText(item.name);

                Drawable draw;
                tv = itemView.findViewById(R.id.post_comment);
                tv.setText(String.valueOf(item.getReplyCount()));
                // Wraps the left compound drawable so it can be tinted with the theme's normal
                // icon colour.
                draw = android.support.v4.graphics.drawable.DrawableCompat.wrap(tv.getCompoundDrawables()[0]);
                android.support.v4.graphics.drawable.DrawableCompat.setTintList(draw, ViewUtils.getThemeColorStateList(context, R.attr.cr_icon_normal));
                // setCompoundDrawables uses the drawable's own bounds, so they must be set or the
                // icon is not shown at its size.
                draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
                tv.setCompoundDrawables(draw, null, null, null);

                tv = itemView.findViewById(R.id.post_like);
                tv.setText(String.valueOf(item.getSupportCount()));
                draw = android.support.v4.graphics.drawable.DrawableCompat.wrap(tv.getCompoundDrawables()[0]);
                android.support.v4.graphics.drawable.DrawableCompat.setTintList(draw, ViewUtils.getThemeColorStateList(context, R.attr.cr_icon_normal));
                draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
                tv.setCompoundDrawables(draw, null, null, null);

                tv = itemView.findViewById(R.id.post_time);
                // buildTime is parsed with the yyyyMMddHHmmss pattern and shown as a time relative
                // to now.
                tv.setText(AppUtils.relativeTimeFromPattern(item.buildTime, "yyyyMMddHHmmss"));
                // Collected and attention lists hide the time but keep its space, so the row
                // layout does not shift.
                if( ProfilePostFrag.this.postType == ProfilePostAct.SourceType.COLLECT
                        || ProfilePostFrag.this.postType == ProfilePostAct.SourceType.ATTENTION)
                    tv.setVisibility(View.INVISIBLE);

                tv = itemView.findViewById(R.id.post_hide);
                ViewUtils.applyButtonStyle(tv, true, false, true, R.attr.cr_btn_normal_reverse, R.attr.cr_btn_pressed);


                // The remove button appears only on the owner's own collected or attention lists.
                if( ProfilePostFrag.this.postType != ProfilePostAct.SourceType.PUBLISH && profileUser.userId == AppUtils.getUserId() ) {

                    tv.setVisibility(View.VISIBLE);
                    tv.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.ProfilePostFrag.Delete");
                            // The state is set before the request so that a rebind of this row
                            // during the request still shows it as deleting.
                            setState(item.id, ItemState.DELETING);
                            deletePost(item);
                            TextView tv = (TextView) v;
                            tv.setText(R.string.deleting);
                            tv.setEnabled(false);
                        }
                    });

                    // Recycled rows take their text and enabled state from the stored state, not
                    // from what the view showed before.
                    if( getState(item.id) == ItemState.DELETING ) {
                        tv.setText(R.string.deleting);
                        tv.setEnabled(false);
                    }
                    else {
                        tv.setText(R.string.delete);
                        tv.setEnabled(true);
                    }
                } else
                    tv.setVisibility(View.GONE);

                // Tapping the row opens the post's detail with REQUEST_DETAIL as the request code.
                itemView.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().logEvent("UI.Click.ProfilePostFrag.DetailPost");
                        AppUtils.launchDetailFromFragment(item, ProfilePostFrag.this, REQUEST_DETAIL);
                    }
                });
            }
        };
    };

    /**
     * Per-row state for the delete flow: INVALID is what getState returns for posts with no entry,
     * and DELETING marks a request in progress.
     */
    private enum ItemState {
        INVALID,
        DELETING,
        DELETED
    }
}
