/*
 * Shows a post followed by its paged replies in a refreshable list, using one adapter over a mixed
 * list of typed entries: the post, a reply-count label, an empty or status placeholder, reply rows
 * and an end marker. Pull-to-refresh and load-more both go through refreshListener, which cancels
 * any running ReplyLoadTask and starts a new one with a start index and a cursor. Each task sends
 * two requests, one for the reply page and one for the reply count, and only after both have
 * completed does it post onPostExecute through mainHandler. onPostExecute rewrites replies and
 * items under loadLock and notifies the adapter. The post is saved to the instance state as JSON
 * so it can be rebuilt when the activity is recreated.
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
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.BackgroundTask;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.PostApi.Author;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.util.NamedThread;
import com.lorsalix.petlove.cache.CachedHttpDispatcher.CacheRequest;
import com.lorsalix.petlove.cache.HttpDispatcher.ErrorCode;
import com.lorsalix.petlove.view.profile.ProfileOtherAct;
import com.lorsalix.petlove.widget.RefreshListView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DetailReplyAct extends DetailBaseAct {

    /**
     * Key for the post: onCreate reads it with AppUtils.removeExtra on a fresh start, and
     * onSaveInstanceState uses it as the Bundle key for the saved JSON.
     */
    public static String EXTRA_POST_INFO = DetailReplyAct.class.getName() + "POSTINFO";

    private RefreshListView listView;
    private ReplyAdapter adapter;

    NamedThread loadThread = null;                      // 退出时需要结束的线程
    private ImageViewLoader imageLoader;                // 图片加载器

    /**
     * 回复加载任务
     */
    private ReplyLoadTask loadTask;

    /**
     * 项目列表，包括原文、“全部回复”、回复，“无更多评论”条目等
     */
    private ArrayList<TypedEntry> items = new ArrayList();

    /**
     * “全部回复”条目
     */
    private TypedEntry replyAllItem = new TypedEntry(ItemType.REPLY_LABEL, new ReplyLabel(""));

    /**
     * “暂无回复”条目
     */
    private TypedEntry replyEmptyItem = new TypedEntry(ItemType.REPLY_EMPTY, null);

    /**
     * “无更多评论”条目
     */
    private TypedEntry doneItem = new TypedEntry(ItemType.REPLY_DONE, null);

    /**
     * 评论数组
     */
    private ArrayList<PostApi.Author> replies = new ArrayList<>();

    /**
     * 刷新监听器
     */
    private RefreshListView.OnRefreshListener refreshListener = new RefreshListView.OnRefreshListener() {
        // A refresh always asks for the first page: startIndex 0 makes onPostExecute discard the
        // loaded replies, and cursor 0 is sent as no cursor.
        @Override
        public void onRefresh() {
            // Cancelling the previous task first makes its late callbacks and its onPostExecute
            // see isCancelled and drop their results, so only the newest load changes the list.
            if (loadTask != null) loadTask.onCancel();
            loadTask = new ReplyLoadTask();
            loadTask.execute(0, 0);
        }

        @Override
        public void onLoadMore() {
            // Paging continues from the replies already shown. With 10 loaded, startIndex is 10
            // and lastId is the id of the 10th reply. With none loaded, both stay 0, which makes
            // this a first-page load.
            int lastId = 0;
            int startIndex = 0;
            if (replies != null && replies.size() > 0) {
                lastId = replies.get(replies.size() - 1).id;
                startIndex = replies.size();
            }
            if (loadTask != null) loadTask.onCancel();
            loadTask = new ReplyLoadTask();
            loadTask.execute(startIndex, lastId);
        }
    };

    public DetailReplyAct() {
        super(DetailReplyAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_reply_act);

        // 获取传入的参数（重建时从保存的状态读回）
        post = savedInstanceState != null ? PostApi.parsePost(JSONObject.parseObject(savedInstanceState.getString(EXTRA_POST_INFO)))
                : (PostApi.BoardItem) AppUtils.removeExtra(EXTRA_POST_INFO);

        // ActionBar
        Toolbar toolBar = findViewById(R.id.toolbar);
        toolBar.setTitle("");
        setSupportActionBar(toolBar);
        toolBar.setNavigationIcon(ViewUtils.tintDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolBar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click.DetailReplyAct.Back");
                onBackPressed();
            }
        });

        // 设置标题栏
        TextView title = findViewById(R.id.title);
        title.setText(R.string.detail_title_replyList);

        // 获取图片加载器
        imageLoader = AppMain.getInstance().getImageLoader();

        // 创建项目列表
        {
            // The list starts as [content, label, empty placeholder], and onPostExecute relies on
            // the first two entries staying at index 0 and 1 when it trims the list for a first
            // page. With a reply count of 5, the label reads the replyAll string followed by
            // "(5)".
            items.add(new TypedEntry(ItemType.CONTENT, post));      // 内容
            ((ReplyLabel) replyAllItem.value).text = getString(R.string.detail_widget_replyAll)
                    + "(" + post.getReplyCount() + ")";
            this.items.add(replyAllItem);
            this.items.add(replyEmptyItem);
        }

        // 创建适配器
        adapter = new ReplyAdapter();
        listView = findViewById(R.id.list_view);
        listView.setOnRefreshListener(refreshListener);
        // The adapter reads items directly, so items is filled before setAdapter, and the first
        // load then starts with the placeholder already showing.
        listView.setAdapter(adapter);

        // 加载回复信息
        refreshListener.onRefresh();

        // 绑定按钮
        bindReplyView(true, false);

        // 绑定原文字段
        bindContentView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 等待线程结束
        if (loadThread != null && loadThread.isAlive()) {
            // Interrupt and then join, so teardown waits for the thread to end; join blocks the
            // calling thread until it does.
            loadThread.interrupt();
            try {
                loadThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The post is written as JSON so that onCreate can rebuild it through PostApi.parsePost
        // when the activity is recreated.
        outState.putString(EXTRA_POST_INFO, post.toJson());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 is handled here, and a RESULT_OK on it is reported as replyVals 2
        // (1 << 1).
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    onReplyChanged(1 << 1);
                }
        }
    }

    @Override
    public void onReplyChanged(int replyVals) {
        super.onReplyChanged(replyVals);
        // Reloads when the 1 or 2 bit of replyVals is set and fewer than PAGE_SIZE replies are
        // loaded; with a full page or more loaded, the list is left as it is. From
        // onActivityResult, replyVals is 2, so 2 & 2 is non-zero and the first condition holds.
        if (((replyVals & 2) != 0 || (replyVals & 1) != 0) &&
                (replies == null || replies.size() < PAGE_SIZE)) {
            refreshListener.onRefresh();
        }
    }

    /**
     * Renders items by entry type. Each row view carries its holder and its type under two tags,
     * so getView can reuse a view only for an entry of the same type.
     */
    private class ReplyAdapter extends BaseAdapter {
        /**
         * Each holder inflates its layout once in createView, keeps it as rootView, and bind fills
         * that view from the entry's value; no holder uses the convertView argument.
         */
        abstract class ViewHolder {
            public abstract View createView(View convertView, ViewGroup parent);
            public abstract void bind(Object value);
        }

        /**
         * Shows the ReplyLabel text, which onCreate builds and the count callback can rewrite
         * later.
         */
        private class LabelHolder extends ViewHolder {
            View rootView;
            TextView labelView;

            @Override
            public View createView(View convertView, ViewGroup parent) {
                if (rootView == null) {
                    rootView = LayoutInflater.from(context).inflate(R.layout.detail_reply_item_reply_lable,
                            parent, false);
                }
                return rootView;
            }

            @Override
            public void bind(Object value) {
                ReplyLabel obj = (ReplyLabel) value;
                labelView = rootView.findViewById(R.id.text_lable);
                labelView.setText(obj.text);
            }
        }

        /**
         * Shows the post title, note and build time, with buildTime reformatted from the
         * yyyyMMddHHmmss pattern to yyyy-MM-dd HH:mm:ss.
         */
        private class ContentHolder extends ViewHolder {
            View rootView;
            TextView timeView;
            TextView titleView;
            TextView sourceView;

            @Override
            public View createView(View convertView, ViewGroup parent) {
                if (rootView == null) {
                    rootView = LayoutInflater.from(context).inflate(R.layout.detail_reply_item_content,
                            parent, false);
                }
                return rootView;
            }

            @Override
            public void bind(Object value) {
                PostApi.BoardItem obj = (PostApi.BoardItem) value;
                titleView = rootView.findViewById(R.id.postTitle);
                sourceView = rootView.findViewById(R.id.postSource);
                timeView = rootView.findViewById(R.id.postTime);
                titleView.setText(obj.name);
                sourceView.setText(obj.note);
                timeView.setText(AppUtils.formatTimestamp(obj.buildTime, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
            }
        }

        /**
         * Binds one top-level reply: avatar, name, time, content text and, when the reply has
         * children, a nested list of sub-replies with a "more" link.
         */
        private class ReplyHolder extends ViewHolder {
            View rootView;

            @Override
            public View createView(View convertView, ViewGroup parent) {
                if (rootView == null) {
                    rootView = LayoutInflater.from(context).inflate(R.layout.detail_reply_item_reply,
                            parent, false);
                }
                return rootView;
            }

            @Override
            public void bind(Object value) {
                final PostApi.Author obj = (PostApi.Author) value;
                // One throttled listener is shared by the avatar and the name; it hands the
                // reply's user to AppUtils.putExtra before starting ProfileOtherAct.
                AppUtils.ThrottledViewClickListener profileClick = new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().trackEvent("UI.Click.DetailReplyAct.ProfileOther");
                        Intent intent = new Intent(DetailReplyAct.this, ProfileOtherAct.class);
                        AppUtils.putExtra(ProfileOtherAct.USER_INFO_KEY, obj.user);
                        startActivityForResult(intent, 0);
                    }
                };

                // 用户头像
                ImageView photo = rootView.findViewById(R.id.reply_photo);
                // The image request is keyed by the reply id and targets the avatar view, with the
                // default user drawable as fallback and a circular mask shape as the last
                // argument.
                imageLoader.submit(obj.id, new View[]{photo}, obj.user.icon.getUrl(), R.drawable.vec_default_user,
                        null, R.drawable.shape_mask_circle);
                photo.setOnClickListener(profileClick);

                // 用户名
                TextView userName = rootView.findViewById(R.id.reply_username);
                userName.setText(obj.user.name == null ? "" : obj.user.name);
                userName.setOnClickListener(profileClick);

                // 时间
                TextView time = rootView.findViewById(R.id.reply_time);
                time.setText(AppUtils.relativeTimeFromPattern(obj.time, "yyyyMMddHHmmss"));

                // 回复内容
                String content = AppUtils.parseHtml(obj.content, -2).text;
                TextView replyText = rootView.findViewById(R.id.reply_text);
                replyText.setText(content);

                // 二级评论
                ViewGroup childLayout = rootView.findViewById(R.id.reply_layout_child);
                // Rows are recycled between replies, so visibility is set in both branches;
                // without the GONE branch, a reused row would keep showing the previous reply's
                // children.
                if (obj.children.size() == 0) {
                    childLayout.setVisibility(View.GONE);
                } else {
                    childLayout.setVisibility(View.VISIBLE);
                    ReplyChildAdapter childAdapter = new ReplyChildAdapter(obj.children);
                    ListView childList = rootView.findViewById(R.id.list_view);
                    childList.setAdapter(childAdapter);
                    // 按内容固定嵌套ListView的高度
                    AppUtils.setListViewHeightToContent(childList);

                    // 更多按钮
                    TextView replyMore = rootView.findViewById(R.id.reply_more);
                    // The link shows the number of child entries that came with this reply,
                    // formatted into detail_widget_replyMore.
                    replyMore.setText(getString(R.string.detail_widget_replyMore, obj.children.size()));
                    replyMore.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().trackEvent("UI.Click.DetailReplyAct.DetailReplyByMore");
                            Intent intent = new Intent(DetailReplyAct.this, DetailReplySubAct.class);
                            // Both the reply and the post go through AppUtils.putExtra before the
                            // start, and the sub-reply screen is opened with request code 109.
                            AppUtils.putExtra(DetailReplySubAct.REPLY_DATA_EXTRA, obj);
                            AppUtils.putExtra(DetailReplySubAct.POST_INFO_EXTRA, post);
                            startActivityForResult(intent, 109);
                        }
                    });
                }

                // A tap anywhere else on the row opens the same sub-reply screen with the same
                // extras, but with request code 0.
                rootView.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // 进入用户评论详情界面
                        Analytics.getInstance().trackEvent("UI.Click.DetailReplyAct.DetailReplyByView");
                        Intent intent = new Intent(DetailReplyAct.this, DetailReplySubAct.class);

                        AppUtils.putExtra(DetailReplySubAct.REPLY_DATA_EXTRA, obj);
                        AppUtils.putExtra(DetailReplySubAct.POST_INFO_EXTRA, post);
                        startActivityForResult(intent, 0);
                    }
                });
            }
        }

        /**
         * End-of-list marker; its layout has nothing to bind.
         */
        private class DoneHolder extends ViewHolder {
            View rootView;

            @Override
            public View createView(View convertView, ViewGroup parent) {
                if (rootView == null) {
                    rootView = LayoutInflater.from(context).inflate(R.layout.detail_reply_item_done,
                            parent, false);
                }
                return rootView;
            }

            @Override
            public void bind(Object value) {
            }
        }

        private class EmptyHolder extends ViewHolder {
            View rootView;

            @Override
            public View createView(View convertView, ViewGroup parent) {
                if (rootView == null) {
                    rootView = LayoutInflater.from(context).inflate(R.layout.detail_asks_item_reply_empty,
                            parent, false);
                    // The listener is attached once, at inflation, and calls clickReply only after
                    // a successful load, so taps on the loading or failure text do nothing.
                    rootView.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().trackEvent("UI.Click.DetailReplyAct.EmptyHolder");
                            if (loadState == LoadState.SUCCESS)
                                clickReply();
                        }
                    });
                }
                return rootView;
            }

            @Override
            public void bind(Object value) {
                TextView tips = rootView.findViewById(R.id.empty_tips);
                // The tip follows loadState at bind time, so the placeholder switches from loading
                // to empty or failure once onPostExecute updates loadState and notifies the
                // adapter.
                switch (loadState) {
                    case SUCCESS:
                        tips.setText(R.string.detail_widget_dataLoadEmpty4Reply);
                        break;
                    case FAILURE:
                        tips.setText(R.string.detail_widget_dataLoadFailure);
                        break;
                    case LOADING:
                        tips.setText(R.string.detail_widget_dataLoading);
                        break;
                }
            }
        }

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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TypedEntry item = items.get(position);

            ViewHolder holder;
            // A recycled view is reused only if its stored type tag matches this entry's type;
            // otherwise a fresh holder and view are made, and both tags are set on them.
            if (convertView == null || convertView.getTag(R.id.tag_item_type) != item.type) {
                switch (item.type) {
                    case CONTENT:
                        holder = new ContentHolder();
                        break;
                    case REPLY:
                        holder = new ReplyHolder();
                        break;
                    case REPLY_LABEL:
                        holder = new LabelHolder();
                        break;
                    case REPLY_EMPTY:
                        holder = new EmptyHolder();
                        break;
                    case REPLY_DONE:
                        holder = new DoneHolder();
                        break;
                    default:
                        holder = null;
                        break;
                }
                convertView = holder.createView(convertView, parent);
                convertView.setTag(R.id.tag_item_holder, holder);
                convertView.setTag(R.id.tag_item_type, item.type);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.tag_item_holder);
            }
            // Binding runs on every call, for new and reused views alike, so each row reflects the
            // current entry.
            holder.bind(item.value);

            // 隐藏分割条
            View divider = convertView.findViewById(R.id.divider);
            // Only reply rows change the divider. The last entry hides it while keeping its space,
            // and every other reply row shows it again, because rows are recycled.
            if (divider != null && item.type == ItemType.REPLY) {
                if (position == items.size() - 1)
                    divider.setVisibility(View.INVISIBLE);
                else
                    divider.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            TypedEntry item = items.get(position);
            // Android requires these values to lie between 0 and getViewTypeCount() - 1, so every
            // ItemType code used in items must be below the code of COUNT.
            return item.type.getCode();
        }

        @Override
        public int getViewTypeCount() {
            return ItemType.COUNT.getCode();
        }
    }

    /**
     * One load of a reply page plus the total reply count. execute passes (startIndex, cursor),
     * and doInBackground sends both requests. Their callbacks fill loadedReplies and the post's
     * count, and the second callback to complete posts onPostExecute through mainHandler.
     */
    private class ReplyLoadTask extends BackgroundTask<Object> {
        int startIndex;
        int cursor;
        boolean hasData = false;
        boolean hadReplies = replies.size() == 0 ? false : true;
        /**
         * -2 means no request is in flight. onCancel checks for it before cancelling and resets
         * the id afterwards, so a second cancel does nothing more.
         */
        long requestId = -2;
        long countRequestId = -2;
        /**
         * Filled by the reply callback, and merged into replies and items only in onPostExecute.
         */
        ArrayList loadedReplies = new ArrayList();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onCancel() {
            // Each outstanding id is cancelled in PostApi and removed from the shared requestIds
            // set under lock, before super.onCancel() runs.
            if (requestId != -2) {
                PostApi.cancelTask(requestId);
                AppUtils.removeFromLockedSet(requestId, lock, requestIds);
                requestId = -2;
            }
            if (countRequestId != -2) {
                PostApi.cancelTask(countRequestId);
                AppUtils.removeFromLockedSet(countRequestId, lock, requestIds);
                countRequestId = -2;
            }
            super.onCancel();
        }

        @Override
        protected void onPostExecute() {
            // A cancelled task returns before touching the list, which keeps a superseded load
            // from overwriting the newer one.
            if (isCancelled()) return;

            // Both indicators are stopped, whichever gesture started the load.
            listView.finishRefresh();
            listView.finishLoadMore();

            // 加载评论成功
            if (hasData) {
                try {
                    // loadLock is held while replies and items are rewritten, and finally releases
                    // it even if an update throws.
                    loadLock.lock();

                    // 判断是否是第一页（startIndex=0为第一页）
                    if (startIndex == 0) {
                        // Removing index 2 repeatedly also takes out the empty placeholder and the
                        // done marker; the code below adds them back as needed.
                        replies.clear();
                        while (items.size() > 2)            // 保留[原文,全部回复]，丢弃其余的评论
                            items.remove(2);
                    }

                    // 更新评论
                    replies.addAll(loadedReplies);
                    for (Author reply : (ArrayList<Author>) loadedReplies)
                        items.add(new TypedEntry(ItemType.REPLY, reply));

                    // 添加空评论提示
                    if (replies.size() == 0) {
                        if (!items.contains(replyEmptyItem))
                            items.add(replyEmptyItem);
                    } else {
                        if (items.contains(replyEmptyItem))
                            items.remove(replyEmptyItem);

                        // 全部加载完毕则显示"无更多评论条目"
                        if (!items.contains(doneItem) && loadedReplies.size() < PAGE_SIZE)
                            items.add(doneItem);
                    }
                } finally {
                    loadLock.unlock();
                }

                // 一次最多加载10条评论，小于则当前已加载所有评论，等于则可能还有更多评论
                if (loadedReplies.size() < PAGE_SIZE) {
                    listView.setRefreshEnable(true);
                    listView.setLoadMoreEnable(false);
                } else {
                    listView.setRefreshEnable(true);
                    listView.setLoadMoreEnable(true);
                }
                loadState = LoadState.SUCCESS;
            }

            // 加载失败
            else {
                // On failure the list contents are kept. Load-more stays available only if some
                // replies are already shown, and the toast appears only then, since otherwise the
                // placeholder shows the failure text.
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(replies.size() == 0 ? false : true);

                if (replies.size() > 0)
                    AppUtils.showToast(R.string.cmn_data_msg_error);
                // Only a LOADING state becomes FAILURE, so a failed later load leaves an earlier
                // SUCCESS in place.
                if (loadState == LoadState.LOADING)
                    loadState = LoadState.FAILURE;
            }

            // This also shows any label text changed by the count callback.
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void doInBackground(Object... values) {
            if (isCancelled()) return;

            // values come from execute: values[0] is the start index, and values[1] is the last
            // loaded reply id used as the cursor.
            startIndex = (int) values[0];
            cursor = (int) values[1];
            try {
                // 计数器，评论列表和总数都加载完成后再更新主线程
                final AtomicInteger lockCount = new AtomicInteger(2);
                // 加载评论列表
                {
                    // lockCount starts at 2, one for each request. Whichever onComplete brings it
                    // to 0 schedules onPostExecute, so it runs once, after both requests have
                    // finished.
                    PostApi.Callback callback = new PostApi.Callback() {
                        @Override
                        public boolean onResponse(CacheRequest[] requests, int idx, ErrorCode errorCode,
                                                  PostApi.Response response, boolean fromCache) {
                            boolean loaded = false;

                            // 服务器返回正确的响应，则更新评论列表
                            if (!ReplyLoadTask.this.isCancelled() && errorCode != null && response != null &&
                                    PostApi.getStatusCode(errorCode) && PostApi.isSuccessCode(response.code)) {
                                // A response counts only if the task is still live, errorCode and
                                // response are both present, and both the status and the response
                                // code report success. hasData then tells onPostExecute to apply
                                // the batch.
                                hasData = true;
                                loadedReplies.addAll((ArrayList) response.data);
                                loaded = true;
                            }
                            return loaded;
                        }

                        @Override
                        public void onComplete(CacheRequest[] requests) {
                            super.onComplete(requests);
                            // The id leaves the shared set once the request completes, whether or
                            // not it returned data.
                            AppUtils.removeFromLockedSet(requestId, lock, requestIds);

                            if (lockCount.decrementAndGet() == 0) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onPostExecute();
                                    }
                                });
                            }
                        }
                    };

                    // Two sort entries are sent, each holding the single value 1, and the list is
                    // passed to getPostReplys as built.
                    ArrayList<ArrayList<Integer>> sortItems = new ArrayList<>();
                    {
                        ArrayList<Integer> floor_asc = new ArrayList<>();
                        floor_asc.add(1);
                        sortItems.add(floor_asc);
                        ArrayList<Integer> time_asc = new ArrayList<>();
                        time_asc.add(1);
                        sortItems.add(time_asc);
                    }

                    // A cursor of 0, as used for the first page, is sent as null; any other id
                    // is sent as its decimal string.
                    requestId = PostApi.getPostReplys(post.id, 2,
                            new int[]{10, 2}, sortItems, startIndex,
                            cursor == 0 ? null : "" + cursor,
                            callback);
                    // Recording the id lets onCancel cancel it later; onComplete removes it again.
                    AppUtils.addToLockedSet(requestId, lock, requestIds);
                }

                // 加载评论总数
                {
                    PostApi.Callback callback = new PostApi.Callback() {
                        @Override
                        public boolean onResponse(CacheRequest[] requests, int idx, ErrorCode errorCode,
                                                  PostApi.Response response, boolean fromCache) {
                            boolean loaded = false;

                            // 服务器返回正确的响应，则更新回复数目
                            if (!ReplyLoadTask.this.isCancelled() && errorCode != null && response != null &&
                                    PostApi.getStatusCode(errorCode) &&
                                    PostApi.isSuccessCode(response.code)) {
                                // The post's count and the label text change only when the server
                                // value differs, and the label shows the new text after
                                // onPostExecute calls notifyDataSetChanged.
                                if (post.getReplyCount() != (int) response.data) {
                                    post.setReplyCount((int) response.data);
                                    // 更新“全部回复N条”
                                    ((ReplyLabel) replyAllItem.value).text = getString(R.string.detail_widget_replyAll)
                                            + "(" + post.getReplyCount() + ")";
                                }
                                loaded = true;
                            }
                            return loaded;
                        }

                        @Override
                        public void onComplete(CacheRequest[] requests) {
                            super.onComplete(requests);
                            AppUtils.removeFromLockedSet(countRequestId, lock, requestIds);

                            if (lockCount.decrementAndGet() == 0) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onPostExecute();
                                    }
                                });
                            }
                        }
                    };
                    // Both requests are in flight at the same time; the count request needs only
                    // the post id.
                    countRequestId = PostApi.fetchPostReplyCount(post.id, callback);
                    AppUtils.addToLockedSet(countRequestId, lock, requestIds);
                }
            } catch (Exception e) {
                // Any exception while sending the requests still schedules onPostExecute. With
                // hasData false, it takes the failure branch and stops the refresh indicators.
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
     * 回复子适配器
     */
    private class ReplyChildAdapter extends BaseAdapter {
        /**
         * A plain adapter over one reply's children that shows only the name and content of each
         * child; it keeps the list it was given rather than a copy.
         */
        public ArrayList<Author> replies;

        ReplyChildAdapter(ArrayList<Author> data) {
            this.replies = data;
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Author data = replies.get(position);

            // A view passed back by the list is reused, so the layout is inflated only once per
            // view.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.detail_reply_item_subreply, parent, false);
            }

            TextView userName = convertView.findViewById(R.id.reply_username);
            TextView replyText = convertView.findViewById(R.id.reply_text);

            // A null name is shown as empty text, and the content HTML is reduced to text with the
            // same -2 argument used for top-level replies.
            userName.setText(data.user.name == null ? "" : data.user.name);
            replyText.setText(AppUtils.parseHtml(data.content, -2).text);
            return convertView;
        }
    }

    private static class Paging {
        int index;
        int count;
        int total;

        public Paging(int idx, int cnt, int tol) {
            this.index = idx;
            this.count = cnt;
            this.total = tol;
        }
    }

    /**
     * A mutable holder, so replyAllItem can stay the same entry while onCreate and the count
     * callback rewrite its text.
     */
    private static class ReplyLabel {
        String text;

        public ReplyLabel(String str) {
            text = str;
        }
    }
}
