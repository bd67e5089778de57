/*
 * Shows one reply, or an ask when its type is 2, followed by its sub-replies in a refreshable,
 * paged list. onCreate reads the reply and post from saved state or extras, seeds listItems with a
 * content row, a label row and an empty placeholder, and starts the first load. Every refresh or
 * load-more cancels the running ReplyLoadTask and starts a new one with an offset and the last
 * loaded reply's id. The task requests a page in the background, and its callback posts
 * onPostExecute to the main thread, which rebuilds listItems and turns load-more on or off.
 * ReplyAdapter maps each entry's type to a holder that inflates and binds the row, and
 * onReplyChanged with bit 1 set reruns the refresh.
 */
package com.lorsalix.petlove.view.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.html.HtmlUtils;
import com.lorsalix.petlove.post.BackgroundTask;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.view.profile.ProfileOtherAct;
import com.lorsalix.petlove.widget.ClickableWebView;
import com.lorsalix.petlove.widget.RefreshListView;

import java.util.ArrayList;

/**
 * Screen for a single reply and its sub-replies, built on DetailBaseAct, which supplies reply,
 * post, loadState and the locking fields used here.
 */
public class DetailReplySubAct extends DetailBaseAct {

    private ReplyAdapter adapter;
    /**
     * Rows the adapter shows, in order. After onCreate, index 0 is the content row and index 1 the
     * label row, and they are never removed; the entries after them are reply rows plus either the
     * empty or the done marker.
     */
    private ArrayList<TypedEntry> listItems = new ArrayList<>();
    /**
     * The empty and done markers are single instances, so contains and remove in onPostExecute
     * find the same objects that were added.
     */
    private TypedEntry emptyItem = new TypedEntry(DetailBaseAct.ItemType.REPLY_EMPTY, null);
    private TypedEntry doneItem = new TypedEntry(DetailBaseAct.ItemType.REPLY_DONE, null);
    private RefreshListView replyList;
    private View jumpView;
    private TextView titleView;

    /**
     * Loaded sub-replies in display order. Its size is the offset of the next page, and its last
     * element's id is sent as the filter id.
     */
    private ArrayList<PostApi.Author> replies = new ArrayList<>();
    private ImageViewLoader imageLoader;

    /**
     * Used both as the extra key read in onCreate and as the saved-state key written in
     * onSaveInstanceState.
     */
    public static String REPLY_DATA_EXTRA = DetailReplySubAct.class.getName() + "REPLYDATA";
    public static String POST_INFO_EXTRA = DetailReplySubAct.class.getName() + "POSTINFO";


    private boolean hasLoadedOnce;

    /**
     * Task for the current page. It is cancelled and replaced on every refresh or load-more, so at
     * most one result is applied.
     */
    private ReplyLoadTask loadTask;

    private RefreshListView.OnRefreshListener refreshListener;

    /**
     * Requested page size. A page shorter than this means the end of the list was reached.
     */
    private final int pageSize = 10;

    /**
     * Builds the refresh listener once. The list, onCreate and onReplyChanged all go through it.
     */
    public DetailReplySubAct() {
        super(DetailReplySubAct.class.getName());

        refreshListener = new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cancelling first makes the old task's onPostExecute return early, so a slow
                // earlier response cannot overwrite the new one.
                if (loadTask != null) {
                    loadTask.onCancel();
                }
                loadTask = new ReplyLoadTask();
                // Offset 0 and filter 0 reload from the start with no filter, and onPostExecute
                // then clears the old rows.
                loadTask.execute(0, 0);
            }

            @Override
            public void onLoadMore() {
                if (loadTask != null) {
                    loadTask.onCancel();
                }
                loadTask = new ReplyLoadTask();
                // Example: with 10 replies loaded, the next call is execute(10,
                // replies.get(9).id). With none loaded it is execute(0, 0), the same as a refresh.
                int offset = replies.size();

                loadTask.execute(offset, offset == 0 ? 0 : replies.get(offset - 1).id);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_reply_sub_act);

        // reply and post are read here, before anything below uses reply.type, reply.id or post. A
        // recreated screen reads them back from its saved state.
        reply = savedInstanceState != null ? JSON.parseObject(savedInstanceState.getString(REPLY_DATA_EXTRA), PostApi.Author.class)
                : (PostApi.Author) AppUtils.removeExtra(REPLY_DATA_EXTRA);
        // The post comes back from saved state through PostApi.parsePost on the JSON written by
        // onSaveInstanceState, or otherwise from the extra.
        post = savedInstanceState != null ? PostApi.parsePost(JSONObject.parseObject(savedInstanceState.getString(POST_INFO_EXTRA)))
                : (PostApi.BoardItem) AppUtils.removeExtra(POST_INFO_EXTRA);

        Toolbar tbar = findViewById(R.id.toolbar);
        tbar.setTitle("");
        setSupportActionBar(tbar);

        tbar.setNavigationIcon(ViewUtils.tintDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        tbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().trackEvent("UI.Click.DetailReplySubAct.Back");
                onBackPressed();
            }
        });

        TextView tv = findViewById(R.id.title);
        // Type 2 gets the ask title; every other type gets the reply title.
        if (reply.type == 2) {
            tv.setText(R.string.detail_title_askDetail);
        } else {
            tv.setText(R.string.detail_title_replyDetail);
        }

        imageLoader = AppMain.getInstance().getImageLoader();

        // Content and label must stay the first two entries, because a reload in onPostExecute
        // trims the list back to exactly two.
        listItems.add(new TypedEntry(DetailBaseAct.ItemType.CONTENT, reply));
        listItems.add(new TypedEntry(DetailBaseAct.ItemType.REPLY_LABEL, new LabelItem(getString(R.string.detail_widget_replyAllSub))));
        // The empty marker stands in until the first page arrives. Its text follows loadState.
        listItems.add(emptyItem);

        adapter = new ReplyAdapter();
        replyList = findViewById(R.id.list_view);

        replyList.setOnRefreshListener(refreshListener);
        replyList.setAdapter(adapter);

        // The first load starts only after the adapter is attached, so its result has a list to
        // update.
        refreshListener.onRefresh();

        jumpView = findViewById(R.id.asks_jump);
        titleView = findViewById(R.id.asks_title);


        bindReplyView(false, true);

        // Collect and support views are bound for every reply type except 1.
        if (reply.type != 1) {
            bindCollectView();
            bindSupportView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are stored as JSON strings, which onCreate parses back when the screen is
        // recreated.
        outState.putString(REPLY_DATA_EXTRA, JSON.toJSONString(reply));
        outState.putString(POST_INFO_EXTRA, post.toJson());
    }


    private static class LabelItem {
        String text;

        public LabelItem(String text) {
            this.text = text;
        }
    }

    /**
     * Adapter over listItems. Each row's holder is created once per view and kept in the view's
     * tags for reuse.
     */
    private class ReplyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            TypedEntry entry = listItems.get(position);
            // Row ids come from each entry's hashCode.
            return entry.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TypedEntry entry = listItems.get(position);

            ReplyHolder holder = null;
            View view = convertView;

            // A recycled view is reused only when its stored type tag is the same enum constant as
            // the entry's type. Otherwise a fresh holder of the matching kind builds a new view.
            if (view == null || view.getTag(R.id.tag_item_type) != entry.type) {
                switch (entry.type) {
                    case REPLY:
                        holder = new ReplyRowHolder();
                        break;
                    case CONTENT:
                        holder = new ContentHolder();
                        break;
                    case REPLY_EMPTY:
                        holder = new EmptyHolder();
                        break;
                    case REPLY_LABEL:
                        holder = new LabelHolder();
                        break;
                    case REPLY_DONE:
                        holder = new DoneHolder();
                        break;
                }

                view = holder.createView(view, parent);
                // Both tags are needed: the type tag decides reuse on the next call, and the
                // holder tag returns the holder to bind.
                view.setTag(R.id.tag_item_holder, holder);
                view.setTag(R.id.tag_item_type, entry.type);
            } else {
                holder = (ReplyHolder) view.getTag(R.id.tag_item_holder);
            }

            holder.bind(entry.value);
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            TypedEntry entry = listItems.get(position);
            // Each type's code is its view-type id, so every code used must be below COUNT's code,
            // which getViewTypeCount reports.
            return entry.type.getCode();
        }

        @Override
        public int getViewTypeCount() {
            return DetailBaseAct.ItemType.COUNT.getCode();
        }

        /**
         * createView runs once per new view; bind runs on every getView with the entry's value.
         */
        private abstract class ReplyHolder {
            public abstract View createView(View convertView, ViewGroup parent);

            public abstract void bind(Object obj);
        }

        private class LabelHolder extends ReplyHolder {
            View labelRoot;
            TextView labelView;

            @Override
            public View createView(View convertView, ViewGroup parent) {

                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                labelRoot = inflater.inflate(R.layout.detail_reply_item_reply_lable, parent, false);
                return labelRoot;
            }

            @Override
            public void bind(Object obj) {

                LabelItem label = (LabelItem) obj;

                // The text view is looked up on each bind from the root kept by createView.
                labelView = labelRoot.findViewById(R.id.text_lable);
                labelView.setText(label.text);
            }
        }

        private class ContentHolder extends ReplyHolder {
            View contentView;

            @Override
            public View createView(View convertView, ViewGroup parent) {
                if (contentView == null) {
                    contentView = LayoutInflater.from(context).inflate(R.layout.detail_reply_sub_item_content, parent, false);
                }
                return contentView;
            }

            @Override
            public void bind(Object obj) {

                final PostApi.Author reply = (PostApi.Author) obj;

                final ImageView replyPhoto = contentView.findViewById(R.id.reply_photo);

                // The avatar loads through the shared image loader keyed by reply id, using the
                // default user drawable and a circular mask.
                imageLoader.submit(reply.id, new View[]{replyPhoto}, reply.user.icon.getUrl(),
                        R.drawable.vec_default_user, null, R.drawable.shape_mask_circle);

                TextView replyUserName = contentView.findViewById(R.id.reply_username);
                // A null user name is shown as an empty string.
                replyUserName.setText(reply.user.name == null ? "" : reply.user.name);
                replyUserName.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        Analytics.getInstance().trackEvent("UI.Click.DetailReplySubAct.ProfileOtherByContent");

                        Intent intent = new Intent(DetailReplySubAct.this, ProfileOtherAct.class);
                        AppUtils.putExtra(ProfileOtherAct.USER_INFO_KEY, reply.user);
                        startActivityForResult(intent, 0);
                    }
                });


                String timeStr = AppUtils.relativeTimeFromPattern(reply.time, "yyyyMMddHHmmss");
                TextView replyTime = contentView.findViewById(R.id.reply_time);
                replyTime.setText(timeStr);

                ClickableWebView wv = contentView.findViewById(R.id.web_view);
                AppUtils.parseHtml(reply.content, 0);

                // The content is normalized with -2 and then loaded into the web view as UTF-8
                // HTML.
                String source = AppUtils.normalizeHtml(reply.content, -2);
                wv.loadData(source, "text/html; charset=UTF-8", "utf-8");
            }
        }

        private class ReplyRowHolder extends ReplyHolder {

            View itemView;

            @Override
            public View createView(View convertView, ViewGroup parent) {
                if (itemView == null) {
                    itemView = LayoutInflater.from(context).inflate(R.layout.detail_reply_sub_item_reply, parent, false);
                }
                return itemView;
            }

            @Override
            public void bind(Object obj) {

                final PostApi.Author reply = (PostApi.Author) obj;

                // One listener opens the author's profile and is shared by the avatar and the
                // name.
                AppUtils.ThrottledViewClickListener profileOtherLauncher = new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        Analytics.getInstance().trackEvent("UI.Click.DetailReplySubAct.ProfileOtherByReply");

                        Intent intent = new Intent(DetailReplySubAct.this, ProfileOtherAct.class);
                        AppUtils.putExtra(ProfileOtherAct.USER_INFO_KEY, reply.user);
                        startActivityForResult(intent, 0);
                    }
                };

                final ImageView replyPhoto = itemView.findViewById(R.id.reply_photo);

                imageLoader.submit(reply.id, new View[]{replyPhoto}, reply.user.icon.getUrl(),
                        R.drawable.vec_default_user, null, R.drawable.shape_mask_circle);

                replyPhoto.setOnClickListener(profileOtherLauncher);

                TextView replyUserName = itemView.findViewById(R.id.reply_username);
                replyUserName.setText(reply.user.name == null ? "" : reply.user.name);
                replyUserName.setOnClickListener(profileOtherLauncher);


                String timeStr = AppUtils.relativeTimeFromPattern(reply.time, "yyyyMMddHHmmss");
                TextView replyTime = itemView.findViewById(R.id.reply_time);
                replyTime.setText(timeStr);

                // Sub-reply rows show only the text extracted by parseHtml in a plain TextView,
                // not rendered HTML.
                String content = AppUtils.parseHtml(reply.content, -2).text;
                TextView webText = itemView.findViewById(R.id.reply_text);
                webText.setText(content);

                itemView.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        // A signed-out user is sent to sign-in with request code 101, and no reply
                        // dialog opens.
                        if (!AppUtils.isLoggedIn()) {
                            AppUtils.launchSignIn(DetailReplySubAct.this, 101);
                            return;
                        }

                        Analytics.getInstance().trackEvent("UI.Click.DetailReplySubAct.Reply");

                        // On a posted reply this runs through postCallback, bumps the reply count
                        // and calls onReplyChanged(1), whose bit 1 reloads the list.
                        class ReplySubmitCallback extends AppUtils.ReplyCallback {
                            @Override
                            public void onReply(HtmlUtils.ParseResult fmtContent, ArrayList<String> attachments) {
                                postCallback(new PetLoveUtils.Callback() {
                                    @Override
                                    public void execute() {
                                        AppUtils.showToast(R.string.reply_success);

                                        reply.addReplyCount(1);
                                        onReplyChanged(1);
                                    }
                                });
                            }
                        }

                        // The draft is built from the post id, this sub-reply's id as the target,
                        // the post name and the post as JSON.
                        AppUtils.showReplyDialog(false, DetailReplySubAct.this,
                                AppUtils.buildReplyDraftForPost(post.id, reply.id, post.name, post.toJson()),
                                new ReplySubmitCallback());
                    }
                });
            }
        }

        private class EmptyHolder extends ReplyHolder {
            View emptyView;

            @Override
            public View createView(View convertView, ViewGroup parent) {
                if (emptyView == null) {
                    emptyView = LayoutInflater.from(context).inflate(R.layout.detail_asks_item_reply_empty, parent, false);
                    emptyView.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            Analytics.getInstance().trackEvent("UI.Click.DetailReplySubAct.EmptyHolder");

                            // A tap opens the reply action only after a successful load; taps
                            // while loading or after a failure are ignored.
                            if (loadState == LoadState.SUCCESS)
                                clickReply();
                        }
                    });
                }
                return emptyView;
            }

            @Override
            public void bind(Object obj) {
                TextView tv = emptyView.findViewById(R.id.empty_tips);

                // LOADING shows a loading text, FAILURE a failure text, and SUCCESS means the load
                // worked but found no replies.
                switch (loadState) {
                    case LOADING:
                        tv.setText(R.string.detail_widget_dataLoading);
                        break;
                    case FAILURE:
                        tv.setText(R.string.detail_widget_dataLoadFailure);
                        break;
                    case SUCCESS:
                        tv.setText(R.string.detail_widget_dataLoadEmpty4Reply);
                        break;
                }
            }
        }

        private class DoneHolder extends ReplyHolder {
            View doneView;

            @Override
            public View createView(View convertView, ViewGroup parent) {

                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                doneView = inflater.inflate(R.layout.detail_reply_item_done, parent, false);
                return doneView;
            }

            @Override
            public void bind(Object obj) {
            }

        }

    }


    /**
     * Loads one page of sub-replies. doInBackground sends the request, the callback collects the
     * data, and onComplete posts onPostExecute to the main thread.
     */
    private class ReplyLoadTask extends BackgroundTask<Object> {

        /**
         * Set only by a response that passes both success checks; it decides which branch
         * onPostExecute takes.
         */
        boolean hasData = false;

        int offset;
        int filterId; // id of the last loaded reply, 0 for none

        ArrayList<PostApi.Author> newReplies = new ArrayList<>();

        boolean hadReplies = replies.size() != 0;

        /**
         * -2 marks that no request is in flight, so onCancel has nothing to cancel.
         */
        long requestId = -2L;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onCancel() {
            // Cancels the network request and removes its id from requestIds under the lock, then
            // resets the id so a second cancel does nothing.
            if (requestId != -2L) {
                PostApi.cancelTask(requestId);
                AppUtils.removeFromLockedSet(requestId, lock, requestIds);

                requestId = -2L;
            }
            super.onCancel();
        }

        @Override
        protected void onPostExecute() {

            // A cancelled task leaves the list and both indicators alone; the task that replaced
            // it finishes them.
            if (isCancelled()) return;

            // Both indicators are finished because the task cannot tell whether a refresh or a
            // load-more started it.
            replyList.finishRefresh();
            replyList.finishLoadMore();

            if (hasData) {
                try {
                    loadLock.lock();

                    // Offset 0 means a full reload: the old replies are dropped, and listItems is
                    // trimmed to the content and label rows, which also removes both markers.
                    if (offset == 0) {
                        replies.clear();

                        while (listItems.size() > 2) {
                            listItems.remove(2);
                        }
                    }

                    replies.addAll(newReplies);

                    for (PostApi.Author reply : newReplies) {
                        listItems.add(new TypedEntry(DetailBaseAct.ItemType.REPLY, reply));
                    }

                    // Example: a first page of 4 replies removes the empty marker and adds done,
                    // since 4 < 10. A full page of 10 adds no done marker.
                    if (replies.size() == 0) {
                        if (!listItems.contains(emptyItem)) {
                            listItems.add(emptyItem);
                        }
                    } else {
                        if (listItems.contains(emptyItem)) {
                            listItems.remove(emptyItem);
                        }
                        // The done marker is added at most once and only after a short page.
                        if (!listItems.contains(doneItem) && newReplies.size() < pageSize) {
                            listItems.add(doneItem);
                        }

                    }

                } finally {
                    loadLock.unlock();
                }

                // Load-more stays on only after a full page. A page of 10 enables it; a page of 7
                // disables it.
                if (newReplies.size() < pageSize) {
                    replyList.setRefreshEnable(true);
                    replyList.setLoadMoreEnable(false);
                } else {
                    replyList.setRefreshEnable(true);
                    replyList.setLoadMoreEnable(true);
                }

                loadState = LoadState.SUCCESS;

            } else {

                // On failure, load-more stays on only if earlier pages exist, and the toast is
                // shown only then. A failed first load is shown instead by the empty row's failure
                // text.
                replyList.setRefreshEnable(true);

                replyList.setLoadMoreEnable(replies.size() != 0);

                if (replies.size() > 0) {
                    AppUtils.showToast(R.string.cmn_data_msg_error);
                }

                // Only LOADING becomes FAILURE. After an earlier success, a failed later page
                // keeps SUCCESS, so the empty row's tap and text still act as loaded.
                if (loadState == LoadState.LOADING) {
                    loadState = LoadState.FAILURE;
                }
            }

            // Runs on both branches so the empty row's text and the rows reflect the new state.
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void doInBackground(Object... args) {
            if (isCancelled()) return;

            // The arguments are the two ints passed to execute, boxed as Integer: the offset and
            // the last reply id.
            offset = (Integer) args[0];
            filterId = (Integer) args[1];

            try {
                PostApi.Callback callback = new PostApi.Callback() {

                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] requests, int idx, HttpDispatcher.ErrorCode errorCode,
                                              PostApi.Response response, boolean fromCache) {

                        // Returning false after cancellation ignores the response.
                        if (ReplyLoadTask.this.isCancelled()) return false;

                        // Data is taken only when the transport error code passes getStatusCode
                        // and the response code isSuccessCode. Anything else leaves hasData false.
                        if (errorCode != null && response != null
                                && PostApi.getStatusCode(errorCode)
                                && PostApi.isSuccessCode(response.code)) {

                            ReplyLoadTask.this.hasData = true;
                            // The response data is cast to a list of Author and appended to this
                            // task's page.
                            ReplyLoadTask.this.newReplies.addAll((ArrayList<PostApi.Author>) response.data);
                            return true;
                        }

                        return false;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.CacheRequest[] req) {
                        super.onComplete(req);

                        // The request is finished, so its id is removed from requestIds under the
                        // lock before the result is applied.
                        AppUtils.removeFromLockedSet(ReplyLoadTask.this.requestId, lock, requestIds);

                        // onPostExecute touches views and listItems, so it is posted to the main
                        // thread instead of running on the callback's thread.
                        ReplyLoadTask.this.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ReplyLoadTask.this.onPostExecute();
                            }
                        });
                    }
                };

                // The page size here is pageSize, which also decides whether more pages exist. A
                // filter id of 0 is sent as null, meaning no filter.
                requestId = PostApi.getReplyReplyList(reply.id, -1,
                        new int[]{1},
                        offset, pageSize, false,
                        filterId == 0 ? null : ("" + filterId),
                        callback);

                // Registering the id lets onCancel and onComplete later remove and cancel the
                // request.
                AppUtils.addToLockedSet(requestId, lock, requestIds);

            } catch (Exception e) {
                // onPostExecute is still posted after an exception, so the indicators stop and the
                // failure branch runs with hasData false.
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

    @Override
    public void onReplyChanged(int what) {
        super.onReplyChanged(what);
        // Only bit 1 of what triggers a full refresh from offset 0.
        if ((what & 1) != 0) {
            refreshListener.onRefresh();
        }
    }
}
