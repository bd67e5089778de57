/*
 * Shows one forum post with a paged, sortable list of replies beneath it. The list is driven by
 * items: the post body and the reply header always sit at positions 0 and 1, followed by one row
 * per loaded reply and at most one empty or end-of-list placeholder row. Each refresh or load-more
 * gesture replaces the current ReplyLoadTask. The task sends two requests, one for a page of
 * replies and one for the reply count. Whichever answer arrives last posts onPostExecute to the
 * main handler, which merges the page into replies and items under loadLock and redraws the
 * adapter. Picking a sort order in the header's popup, or finishing a reply, restarts loading from
 * the first page.
 */
package com.lorsalix.petlove.view.detail;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.AppUtils.ReplyCallback;
import com.lorsalix.petlove.AppUtils.ThrottledViewClickListener;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.html.HtmlUtils;
import com.lorsalix.petlove.post.BackgroundTask;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.ResourceCache;
import com.lorsalix.petlove.post.WebViewLoader;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.cache.CachedHttpDispatcher.CacheRequest;
import com.lorsalix.petlove.cache.HttpDispatcher.ErrorCode;
import com.lorsalix.petlove.view.profile.ProfileOtherAct;
import com.lorsalix.petlove.widget.ClickableWebView;
import com.lorsalix.petlove.widget.RefreshListView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class DetailForumAct extends DetailBaseAct
{
    /**
     * Key used twice: with AppUtils.putExtra/removeExtra to hand the post to this screen, and as
     * the Bundle key under which the post's JSON is saved for recreation.
     */
    public final static String EXTRA_POST_DATA = DetailForumAct.class.getName() + ".POSTDATA";


    private WebViewLoader dataLoader;
    /**
     * Adapter rows in display order. Index 0 is the post, index 1 is the reply header, and any
     * later rows are replies or the emptyItem/doneItem placeholders.
     */
    private ArrayList<TypedEntry> items = new ArrayList<TypedEntry>();
    /**
     * Single shared placeholder instances, so contains/remove on items can find them by identity
     * and never add a second copy.
     */
    private TypedEntry emptyItem = new TypedEntry(ItemType.REPLY_EMPTY, null);
    private TypedEntry doneItem = new TypedEntry(ItemType.REPLY_DONE,null);
    /**
     * Replies loaded so far across all pages. Load-more uses its size as the next offset and its
     * last id as the next cursor.
     */
    private ArrayList<PostApi.Author> replies = new ArrayList<PostApi.Author>();
    private ImageViewLoader imageLoader;
    private RefreshListView listView;
    private ReplyListAdapter adapter;
    private ReplyLoadTask loadTask;
    public int sortType = 1;//排序方式 1：时间从晚到早 2：时间从早到晚 3:按质量排序 现在默认为时间从结束
    /**
     * Request code passed when opening DetailReplySubAct from a reply row or its parent footer.
     */
    public final int replyRequestCode=103;
    /**
     * Both callbacks cancel the running task first, so at most one ReplyLoadTask is live and a
     * stale task's results are ignored by its isCancelled check.
     */
    private RefreshListView.OnRefreshListener refreshListener = new RefreshListView.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            // 刷新，总是取最新的
            if( loadTask != null ) loadTask.onCancel();
            loadTask = new ReplyLoadTask();

            // A refresh always restarts at offset 0 with cursor 0, and cursor 0 sends no cursor
            // argument. When it succeeds, onPostExecute drops every reply row.
            loadTask.execute(0, 0);
        }

        @Override
        public void onLoadMore()
        {
            // 加载更多
            if( loadTask != null ) loadTask.onCancel();
            loadTask = new ReplyLoadTask();

            int replyCount = replies.size();
            // The offset is the number of replies already held, and the cursor is the id of the
            // last one. For example, with 20 replies whose last id is 5120, this runs execute(20,
            // 5120) and sends the cursor as the string "5120". With no replies it falls back to
            // cursor 0, which sends no cursor.
            loadTask.execute(replyCount, replyCount == 0 ? 0 : replies.get(replyCount-1).id);
        }
    };

    public DetailForumAct()
    {
        super(DetailForumAct.class.getName());
    }


    /**
     * One-shot loader for a single page. It holds the ids of its two network requests so onCancel
     * can abort them, and collects the page into loadedReplies before onPostExecute merges it.
     */
    private class ReplyLoadTask extends BackgroundTask<Object>
    {
        /**
         * -2L marks "no request outstanding". onCancel checks for it and resets to it, so
         * cancelling twice does nothing the second time.
         */
        long requestId = -2L;
        long countRequestId = -2L;
        int offset;
        int cursor;
        boolean loaded = false;
        boolean hadReplies = replies.size() != 0;
        ArrayList<PostApi.Author> loadedReplies = new ArrayList<>();

        @Override protected void onPreExecute(){}

        /**
         * Aborts whichever of the two requests are still registered and drops their ids from the
         * shared requestIds set under lock. Then it lets the base class mark the task cancelled,
         * which makes onPostExecute and the callbacks ignore late answers.
         */
        @Override protected void onCancel()
        {
            if( requestId != -2L )
            {
                PostApi.cancelTask(requestId);
                AppUtils.removeFromLockedSet(requestId, lock, requestIds);

                requestId = -2L;
            }
            if( countRequestId != -2L )
            {
                PostApi.cancelTask(countRequestId);
                AppUtils.removeFromLockedSet(countRequestId, lock, requestIds);

                countRequestId = -2L;
            }
            super.onCancel();
        }
        @Override protected void onPostExecute()
        {
            // A task replaced by a newer refresh or load-more returns here, so it never touches
            // the list.
            if( isCancelled() ) return;

            // Both indicators are stopped whichever gesture started the task, because the same
            // task type serves both.
            listView.finishRefresh();
            listView.finishLoadMore();

            if( loaded )
            {
                try
                {
                    loadLock.lock();

                    // Offset 0 marks a refresh. Removing from index 2 until two rows remain keeps
                    // the post and the header, and drops every reply row and any placeholder.
                    if( offset == 0 )
                    {
                        replies.clear();            // 刷新总是清空原数据
                        while( items.size() > 2 ) items.remove(2);
                    }

                    replies.addAll(loadedReplies);

                    for( PostApi.Author author : loadedReplies )
                    {
                        items.add(new TypedEntry(ItemType.REPLY, author));
                    }

                    // After the merge, exactly one of these holds: there are no replies and the
                    // empty row is present, or there are replies and the empty row is gone.
                    if( replies.size() == 0 )
                    {
                        // 如果没有回复，显示一个空模板项
                        if( !items.contains(emptyItem) ) items.add(emptyItem);
                    }
                    else
                    {
                        // 移除空模板项
                        if( items.contains(emptyItem) ) items.remove(emptyItem);
                        // The end-of-list row is added once, only after a page shorter than
                        // PAGE_SIZE, and it stays after the reply rows just appended.
                        if( !items.contains(doneItem) && loadedReplies.size()<PAGE_SIZE)
                        {
                            items.add(doneItem);
                        }
                    }
                }
                finally
                {
                    loadLock.unlock();
                }

                // A short page means the server has nothing further. For example, if PAGE_SIZE
                // were 20 and 7 replies came back, load-more is switched off. A full page of 20
                // leaves it on for the next request.
                if( loadedReplies.size() < PAGE_SIZE )
                {
                    // 没满页，说明回复已经拿到底了
                    listView.setRefreshEnable(true);
                    listView.setLoadMoreEnable(false);
                }
                else
                {
                    listView.setRefreshEnable(true);
                    listView.setLoadMoreEnable(true);
                }
                loadState = LoadState.SUCCESS;
            }
            else
            {
                // On failure, load-more stays available only when some replies are already shown,
                // so the user can retry from the same offset. The error toast is also skipped for
                // an empty list, because the empty row shows the failure text instead.
                listView.setRefreshEnable(true);
                listView.setLoadMoreEnable(replies.size() != 0);

                if( replies.size() > 0 )
                    AppUtils.showToast(R.string.cmn_data_msg_error);
                // Only a LOADING state is turned into FAILURE, so a screen that has already loaded
                // once keeps SUCCESS after a later failed page.
                if( loadState == LoadState.LOADING )
                    loadState = LoadState.FAILURE;
            }

            // Redraws all rows, including the header, which reads the reply count that the count
            // request may have just updated.
            adapter.notifyDataSetChanged();
        }
        @Override protected void doInBackground(Object ... args)
        {
            if( isCancelled()) return;

            // args is (offset, cursor) as passed by refreshListener, both boxed ints.
            offset = (Integer)args[0];
            cursor = (Integer)args[1];

            try
            {
                // Both callbacks count down; the one that finishes last posts onPostExecute.
                final AtomicInteger pending = new AtomicInteger(2);

                PostApi.Callback callback = new PostApi.Callback()
                {
                    @Override public boolean onResponse(CacheRequest[] requests, int idx,
                                                        ErrorCode errCode, PostApi.Response response,
                                                        boolean isCacheRsp)
                    {
                        // A page is taken only if the task is still live, both errCode and
                        // response are present, and both the transport status and the response
                        // code count as success. Otherwise loaded stays false and onPostExecute
                        // takes the failure path.
                        if( !isCancelled() && errCode != null && response != null
                            && PostApi.getStatusCode(errCode) && PostApi.isSuccessCode(response.code))
                        {
                            loaded = true;
                            // response.data is expected to hold the page as a list of
                            // PostApi.Author.
                            loadedReplies.addAll((ArrayList<PostApi.Author>)response.data);
                            return true;
                        }
                        return false;
                    }
                    // This callback runs whether or not the response was accepted. With the count
                    // callback, it is what delivers both success and failure to onPostExecute.
                    @Override public void onComplete(CacheRequest[] requests)
                    {
                        super.onComplete(requests);
                        // Drops this request's id from the shared set when it ends, whether or not
                        // its response was accepted.
                        AppUtils.removeFromLockedSet(requestId, lock, requestIds);
                        if( pending.decrementAndGet() == 0 )
                            mainHandler.post(new Runnable()
                            {
                                @Override public void run() { onPostExecute(); }
                            });
                    }
                };

                // 获取评论列表
                requestId = PostApi.getPostReplyList(post.id, -1, new int[]{sortType}, offset, PAGE_SIZE, false,
                        cursor == 0? null : ""+cursor,callback);
                // Registered in the shared set under lock, alongside every other outstanding
                // request id.
                AppUtils.addToLockedSet(requestId, lock, requestIds);

                // 获取评论数
                callback =  new PostApi.Callback()
                {
                    @Override public boolean onResponse(CacheRequest[] requests, int idx,
                                                        ErrorCode errCode, PostApi.Response response,
                                                        boolean isCacheRsp)
                    {
                        if( !isCancelled() && errCode != null && response != null
                            && PostApi.getStatusCode(errCode) && PostApi.isSuccessCode(response.code))
                        {

                            // The count is written back into post only when it differs. The header
                            // row reads post.getReplyCount() on its next bind.
                            if(post.getReplyCount() != (Integer)response.data) {
                                post.setReplyCount((Integer)response.data);
                            }
                            return true;
                        }
                        return false;
                    }
                    @Override public void onComplete(CacheRequest[] requests)
                    {
                        super.onComplete(requests);
                        AppUtils.removeFromLockedSet(countRequestId, lock, requestIds);
                        if( pending.decrementAndGet() == 0 )
                            mainHandler.post(new Runnable()
                            {
                                @Override public void run() { onPostExecute(); }
                            });
                    }
                };
                // Second request. Its onComplete shares the same pending counter, so the page and
                // the count both finish before onPostExecute runs.
                countRequestId = PostApi.fetchPostReplyCount(post.id,callback);
                AppUtils.addToLockedSet(countRequestId, lock, requestIds);
            }
            catch( Exception e )
            {
                // If either request cannot be started, onPostExecute is still posted so the
                // refresh and load-more indicators stop. With loaded still false, it takes the
                // failure path.
                AppUtils.logException(e);

                mainHandler.post(new Runnable()
                {
                    @Override public void run() { onPostExecute(); }
                });
            }
        }
    }

    /**
     * Turns items into rows. Each row type has its own holder class, and getView stores the holder
     * and the row type in the view's tags so a recycled view of the same type is bound again
     * instead of inflated.
     */
    private class ReplyListAdapter extends BaseAdapter
    {
        /**
         * createView returns the holder's own view, inflating it on the first call. Every subclass
         * ignores the itemView argument, so a holder is tied to the one view it inflated.
         */
        private abstract class ItemViewHolder
        {
            public abstract View createView(View itemView, ViewGroup parent);

            public abstract void bindData(Object data);
        }

        private class PostContentViewHolder extends ItemViewHolder
        {
            View itemView;
            @Override
            public View createView(View itemView, ViewGroup parent)
            {
                if( this.itemView == null )
                {
                    this.itemView = LayoutInflater.from(context).inflate(R.layout.detail_forum_item_content, parent, false);
                }
                return this.itemView;
            }

            @Override
            public void bindData(Object data)
            {
                // The row value is the BoardItem that onCreate put at index 0.
                final PostApi.BoardItem boardItem = (PostApi.BoardItem)data;

                // Opens the author's profile. The user is handed over through AppUtils.putExtra,
                // not through the Intent.
                ThrottledViewClickListener onProfileClick = new ThrottledViewClickListener()
                {
                    @Override
                    public void onThrottledClick(View v)
                    {
                        Analytics.getInstance().logEvent("UI.Click.DetailForumAct.ProfileOther");
                        Intent intent = new Intent(DetailForumAct.this, ProfileOtherAct.class);
                        AppUtils.putExtra(ProfileOtherAct.USER_INFO_KEY, boardItem.user);

                        DetailForumAct.this.startActivityForResult(intent, 0);
                    }
                };
                //设置作者区域点击监听
                final View userContainer=itemView.findViewById(R.id.post_layout_user);
                // The author block, the avatar and, in reply rows, the name share one click
                // listener so any of them opens the profile.
                userContainer.setOnClickListener(onProfileClick);

                // 更新用户头像
                ImageView imageView = itemView.findViewById(R.id.post_photo);

                // The avatar request is keyed by the post id, with the default user drawable as
                // placeholder and a circular mask applied.
                imageLoader.submit(boardItem.id, new View[]{imageView}, boardItem.user.icon.getUrl(),
                    R.drawable.vec_default_user, null,
                    R.drawable.shape_mask_circle);

                imageView.setOnClickListener(onProfileClick);

                // 更新用户名字
                String userName = boardItem.user.name == null ? "" : boardItem.user.name;

                TextView textView = itemView.findViewById(R.id.post_username);
                textView.setText(userName);

                // 更新帖子来源版面
                textView = itemView.findViewById(R.id.post_source);
                textView.setText(boardItem.board.name);

                // 更新作者发帖时间
                textView = itemView.findViewById(R.id.post_time);
                textView.setText(AppUtils.relativeTimeFromPattern(boardItem.buildTime,"yyyyMMddHHmmss"));

                // 更新帖子标题
                textView = itemView.findViewById(R.id.post_title);
                textView.setText(boardItem.name);

                // 更新数据加载状态
                final TextView emptyTips = itemView.findViewById(R.id.empty_tips);
                // Until the body arrives, the web view stays invisible and the tip shows the
                // loading text.
                emptyTips.setText(R.string.detail_widget_dataLoading);

                // 更新帖子正文内容
                final ClickableWebView webView = itemView.findViewById(R.id.web_view);
                webView.setVisibility(View.INVISIBLE);

                // Loads the post body into the web view, keyed by the post id. The result is
                // posted through handler before any view is touched, and it swaps either the body
                // or the failure text into view.
                dataLoader.submit(boardItem.id, new View[]{webView}, boardItem.id, new ResourceCache.Callback()
                {
                    @Override public void onDone() {}
                    @Override public void onResult(final boolean success, Object data)
                    {
                        handler.post(new Runnable()
                        {
                            @Override public void run()
                            {
                                if( success )
                                {
                                    webView.setVisibility(View.VISIBLE);
                                    emptyTips.setVisibility(View.INVISIBLE);
                                }
                                else
                                {
                                    webView.setVisibility(View.INVISIBLE);
                                    emptyTips.setVisibility(View.VISIBLE);
                                    emptyTips.setText(R.string.detail_widget_dataLoadFailure);
                                }
                            }
                        });
                    }
                });
            }
        }

        // 整个评论区的标题
        private class ReplyLabelViewHolder extends ItemViewHolder
        {
            View itemView;
            @Override
            public View createView(View itemView, ViewGroup parent)
            {
                if( this.itemView == null )
                {
                    this.itemView = LayoutInflater.from(context).inflate(R.layout.detail_forum_item_reply_lable, parent, false);
                }
                return this.itemView;
            }

            @Override
            public void bindData(Object data)
            {
                TextView textView = itemView.findViewById(R.id.text_floorcount);
                // Header text is the floor-count label followed by the reply count in brackets,
                // for example the label plus "(12)".
                textView.setText(DetailForumAct.this.getString(R.string.floorcount) + "(" + post.getReplyCount() + ")");
                // The sort label is set from sortType. A value other than 1, 2 or 3 leaves
                // whatever text the view already had.
                final TextView sortView = itemView.findViewById(R.id.reply_sort);
                //文字提示设置
                if(sortType == 2) sortView.setText(R.string.detail_widget_sortByTimeAsc);
                else if(sortType == 1)sortView.setText(R.string.detail_widget_sortByTimeDesc);
                else if(sortType == 3) sortView.setText(R.string.detail_widget_sortByQuality);
                //重新排序
                itemView.findViewById(R.id.reply_layout_sort).setOnClickListener(new ThrottledViewClickListener()
                {
                    @Override
                    public void onThrottledClick(View v)
                    {
                        // A half-transparent black view is laid over the whole window while the
                        // popup is open. The dismiss listener removes it however the popup closes.
                        View dimView = new View(DetailForumAct.this);
                        dimView.setBackgroundColor(Color.argb(150,0,0,0));
                        final ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content).getRootView();
                        rootView.addView(dimView);
                        View popupView = LayoutInflater.from(DetailForumAct.this).
                                inflate(R.layout.detail_reply_item_label_sort,null);
                        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        popupWindow.setBackgroundDrawable(new BitmapDrawable());
                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                rootView.removeView(dimView);
                        }
                        });
                        //x，y为偏移量
                        int x = -ViewUtils.dpToPx(context,5),y=ViewUtils.dpToPx(context,0);
                        // Despite its name, this holds the full display height and is used as the
                        // bottom edge of available space.
                        int titleHeight = getWindowManager().getDefaultDisplay().getHeight();
                        //a[0]为距左边的位置，a[1]为距顶部的位置
                        int[] a = new int[2];
                        ((View) sortView.getParent()).getLocationOnScreen(a);
                        //获取菜单要显示的view
                        popupView.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
                        int viewH=popupView.getMeasuredHeight();
                        // If 1.5 times the popup's measured height does not fit between the sort
                        // row's top and the screen bottom, y moves the popup above the row. For
                        // example, a 1920 px screen, a row top of 1500 and a popup of 300 px gives
                        // 450 > 420, so y becomes minus the row height minus 300.
                        if(viewH * 1.5 > titleHeight - a[1]){
                            y = -((View) sortView.getParent()).getHeight()-viewH;
                        }
                        popupWindow.showAsDropDown((View) sortView.getParent(),x,y);

                        ViewGroup itemSortByTimeAsc = popupView.findViewById(R.id.lay_sortbytime_asc);
                        final ImageView ivAsc = popupView.findViewById(R.id.image_sortbytime_asc);
                        ViewGroup itemSortByTimeDesc = popupView.findViewById(R.id.lay_sortbytime_desc);
                        final ImageView ivDesc = popupView.findViewById(R.id.image_sortbytime_desc);
                        ViewGroup itemSortByQuality = popupView.findViewById(R.id.lay_sortbyquailty);
                        final ImageView ivQuality=popupView.findViewById(R.id.image_sortbyquailty);
                        // Only the tick next to the current sort order is shown. The three cases
                        // match the values given to SortClickListener below.
                        if(sortType == 1){
                            ivQuality.setVisibility(View.GONE);
                            ivAsc.setVisibility(View.GONE);ivDesc.setVisibility(View.VISIBLE);
                        }else if(sortType == 2) {
                            ivQuality.setVisibility(View.GONE);
                            ivAsc.setVisibility(View.VISIBLE);ivDesc.setVisibility(View.GONE);
                        }else if(sortType == 3) {
                            ivAsc.setVisibility(View.GONE); ivDesc.setVisibility(View.GONE);
                            ivQuality.setVisibility(View.VISIBLE);
                        }
                        // Each menu entry carries its sort value. Choosing a different one stores
                        // it, restarts loading from offset 0 through refreshListener, logs it and
                        // updates the header label. Choosing the current one only closes the
                        // popup.
                        class SortClickListener extends ThrottledViewClickListener{
                            public SortClickListener(int sortValue){
                                this.sortValue = sortValue;
                            }
                            @Override
                            public void onThrottledClick(View v) {
                                if(sortType != sortValue) {
                                    sortType = sortValue;
                                    refreshListener.onRefresh();
                                    if(sortType == 1)
                                    {
                                        Analytics.getInstance().logEvent("UI.Click.DetailForumAct.SortBy" + getString(R.string.detail_widget_sortByTimeDesc));
                                        sortView.setText(R.string.detail_widget_sortByTimeDesc);
                                    }
                                    else if(sortType == 2)
                                    {
                                        Analytics.getInstance().logEvent("UI.Click.DetailForumAct.SortBy" + getString(R.string.detail_widget_sortByTimeAsc));
                                        sortView.setText(R.string.detail_widget_sortByTimeAsc);
                                    }
                                    else if(sortType == 3)
                                    {
                                        Analytics.getInstance().logEvent("UI.Click.DetailForumAct.SortBy" + getString(R.string.detail_widget_sortByQuality));
                                        sortView.setText(R.string.detail_widget_sortByQuality);
                                    }
                                }
                                popupWindow.dismiss();
                            }
                            private int sortValue;
                        }
                        itemSortByQuality.setOnClickListener(new SortClickListener(3));
                        itemSortByTimeAsc.setOnClickListener(new SortClickListener(2));
                        itemSortByTimeDesc.setOnClickListener(new SortClickListener(1));
                    }
                });
            }
        }

        // 一条回复
        private class ReplyItemViewHolder extends ItemViewHolder
        {
            View itemView;
            @Override
            public View createView(View itemView, ViewGroup parent)
            {
                if( this.itemView == null )
                {
                    this.itemView = LayoutInflater.from(context).inflate(R.layout.detail_forum_item_reply, parent, false);
                }
                return this.itemView;
            }

            @Override
            public void bindData(Object data)
            {
                final PostApi.Author reply = (PostApi.Author) data;
                // Floors 1 and 2 use their own strings. Any other floor is the number followed by
                // the floor suffix, for example 5 becomes "5" plus the floor string.
                int position=reply.floor;
                final String strFloor;
                if (position==1) {
                    strFloor = context.getResources().getString(R.string.sofa);
                } else if(position==2){
                    strFloor = context.getResources().getString(R.string.ceiling);
                }else {
                    strFloor = position + context.getResources().getString(R.string.floor);
                }

                ThrottledViewClickListener onProfileClick = new ThrottledViewClickListener()
                {
                    @Override
                    public void onThrottledClick(View v)
                    {
                        Analytics.getInstance().logEvent("UI.Click.DetailForumAct.ProfileOther");
                        Intent intent = new Intent(DetailForumAct.this, ProfileOtherAct.class);
                        AppUtils.putExtra(ProfileOtherAct.USER_INFO_KEY, reply.user);
                        DetailForumAct.this.startActivityForResult(intent, 0);

                    }
                };

                // 更新用户头像
                ImageView imageView = itemView.findViewById(R.id.reply_photo);

                // The avatar request is keyed by the reply id, with the same placeholder and
                // circle mask as the post author.
                imageLoader.submit(reply.id, new View[]{imageView}, reply.user.icon.getUrl(),
                    R.drawable.vec_default_user, null,
                    R.drawable.shape_mask_circle);

                imageView.setOnClickListener(onProfileClick);

                // 更新用户名字
                TextView textView = itemView.findViewById(R.id.reply_username);
                String userName = reply.user.name == null ? "" : reply.user.name;

                textView.setText(userName);
                textView.setOnClickListener(onProfileClick);

                // 更新回复时间
                textView = itemView.findViewById(R.id.reply_time);
                textView.setText(AppUtils.relativeTimeFromPattern(reply.time,"yyyyMMddHHmmss"));

                // 更新正楼楼层数
                textView = itemView.findViewById(R.id.reply_floor);
                textView.setText(strFloor);

                // 更新回复内容
                String text = AppUtils.parseHtml(reply.content, 300).text;
                textView = itemView.findViewById(R.id.reply_text);
                textView.setText(text);

                // 父回复不为空，显示父回复信息
                //更新回复子项（正楼的子楼进入到子回复界面）
                ViewGroup bottom = itemView.findViewById(R.id.reply_layout_footer);
                // The footer that quotes another reply is shown only when this reply has a parent.
                // A recycled row is hidden again here.
                if( reply.parent == null )
                {
                    bottom.setVisibility(View.GONE);
                }
                else
                {//有子回复，进入子回复界面

                    bottom.setVisibility(View.VISIBLE);
                    bottom.setOnClickListener(new ThrottledViewClickListener()
                    {
                        @Override
                        public void onThrottledClick(View v)
                        {
                            // A parent that has its own parent and a real id (not -1) is answered
                            // in place through the reply dialog. Otherwise the parent is opened in
                            // DetailReplySubAct.
                            if (!(reply.parent.parent == null | reply.parent.id == -1))
                            {
                                AppUtils.showReplyDialog(false, DetailForumAct.this,
                                    AppUtils.buildReplyDraftForPost(post.id, reply.parent.id, post.name,
                                            post.toJson()),
                                    new ReplyCallback()
                                    {
                                        @Override
                                        public void onReply(HtmlUtils.ParseResult rst, ArrayList<String> cmds)
                                        {//提交回复成功
                                            AppUtils.showToast(R.string.reply_success);
                                            // After a successful reply, the parent row's count
                                            // goes up by one and onReplyChanged(1) may reload the
                                            // list.
                                            reply.addReplyCount(1);
                                            onReplyChanged(1);
                                        }
                                    });
                            }
                            else
                            {
                                Analytics.getInstance().logEvent("UI.Click.DetailForumAct.DetailReply");
                                Intent intent = new Intent(DetailForumAct.this, DetailReplySubAct.class);
                                AppUtils.putExtra(DetailReplySubAct.REPLY_DATA_EXTRA, reply.parent);
                                AppUtils.putExtra(DetailReplySubAct.POST_INFO_EXTRA, post);
                                DetailForumAct.this.startActivityForResult(intent, replyRequestCode);

                            }
                        }
                    });

                    // A missing parent name shows as an empty string after the "reply to" label.
                    final String parentUserName = reply.parent.user.name == null ? "" : reply.parent.user.name;

                    textView = itemView.findViewById(R.id.reply_username_parent);
                    textView.setText(getString(R.string.detail_widget_replyParent) + " " + parentUserName);
                    textView.setOnClickListener(new ThrottledViewClickListener(){

                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.DetailForumAct.ProfileOther");
                            Intent intent = new Intent(context, ProfileOtherAct.class);
                            AppUtils.putExtra(ProfileOtherAct.USER_INFO_KEY, reply.parent.user);
                            DetailForumAct.this.startActivityForResult(intent, 0);

                        }
                    });

                    String parentText = AppUtils.parseHtml(reply.parent.content, 100).text;
                    textView = itemView.findViewById(R.id.reply_text_parent);
                    textView.setText(parentText);
                }

                //回复那一条信息，整个item可点击，无论afloor,或bfloor,无论是自回复还是对父赋回复
                itemView.setOnClickListener(new ThrottledViewClickListener()
                {
                    @Override
                    public void onThrottledClick(View v)
                    {
                        // Tapping the row answers this reply in place when it has a parent and a
                        // parentId other than -1. A top-level reply is instead opened in
                        // DetailReplySubAct with the post.
                        if (!(reply.parent == null | reply.parentId == -1))
                        {
                            Analytics.getInstance().logEvent("UI.Click.DetailForumAct.ReplySub");
                            AppUtils.showReplyDialog(false, DetailForumAct.this,
                                AppUtils.buildReplyDraftForPost(post.id, reply.id, post.name,post.toJson()),
                                new ReplyCallback()
                                {
                                    @Override
                                    public void onReply(HtmlUtils.ParseResult rst, ArrayList<String> cmds)
                                    {//提交回复成功
                                        AppUtils.showToast(R.string.reply_success);
                                        reply.addReplyCount(1);
                                        onReplyChanged(1);
                                    }
                                });
                        }
                        else
                        {
                            Analytics.getInstance().logEvent("UI.Click.DetailForumAct.DetailReply");
                            Intent intent = new Intent(DetailForumAct.this, DetailReplySubAct.class);
                            AppUtils.putExtra(DetailReplySubAct.POST_INFO_EXTRA,post);
                            AppUtils.putExtra(DetailReplySubAct.REPLY_DATA_EXTRA, reply);
                            DetailForumAct.this.startActivityForResult(intent,replyRequestCode);

                        }
                    }
                });
            }
        }

        /**
         * The placeholder row shown while there are no replies. Its text follows loadState, and
         * tapping it starts a reply only once loading has succeeded.
         */
        private class EmptyReplyViewHolder extends ItemViewHolder
        {
            View itemView;

            @Override
            public View createView(View itemView, ViewGroup parent)
            {
                if( this.itemView == null )
                {
                    this.itemView = LayoutInflater.from(context).inflate(R.layout.detail_asks_item_reply_empty, parent, false);

                    this.itemView.setOnClickListener(new ThrottledViewClickListener()
                    {
                        @Override
                        public void onThrottledClick(View v)
                        {
                            Analytics.getInstance().logEvent("UI.Click.DetailForumAct.EmptyHolder");
                            if( loadState == LoadState.SUCCESS ) clickReply();
                        }
                    });
                }
                return this.itemView;
            }

            @Override
            public void bindData(Object data)
            {
                TextView textView = itemView.findViewById(R.id.empty_tips);

                // Any loadState other than the three listed leaves the previous text in place.
                switch( loadState )
                {
                case LOADING:
                    textView.setText(R.string.detail_widget_dataLoading);
                    break;
                case SUCCESS:
                    textView.setText(R.string.detail_widget_dataLoadEmpty4Reply);
                    break;
                case FAILURE:
                    textView.setText(R.string.detail_widget_dataLoadFailure);
                    break;
                }
            }
        }


        // 已经看完所有评论了
        private class ReplyDoneViewHolder extends ItemViewHolder
        {
            View itemView;

            @Override
            public View createView(View itemView, ViewGroup parent)
            {
                if( this.itemView == null )
                {
                    this.itemView = LayoutInflater.from(context).inflate(R.layout.detail_reply_item_done, parent, false);
                }
                return this.itemView;
            }

            @Override
            public void bindData(Object data)
            {

            }
        }


        @Override
        public int getCount() { return items.size(); }
        @Override
        public Object getItem(int position) { return items.get(position); }
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View itemView, ViewGroup parent)
        {
            TypedEntry entry = items.get(position);

            ItemViewHolder holder = null;
            // The type tag holds the ItemType object itself, so == matches it. A recycled view of
            // another type, or none, falls through to a new holder.
            if( itemView != null && itemView.getTag(R.id.tag_item_type) == entry.type )
            {
                holder = (ItemViewHolder)itemView.getTag(R.id.tag_item_holder);
            }
            else
            {
                // A new holder always inflates its own view, so a non-matching recycled view is
                // discarded here.
                switch( entry.type )
                {
                case CONTENT:       holder = new PostContentViewHolder(); break;
                case REPLY_LABEL:   holder = new ReplyLabelViewHolder();  break;
                case REPLY:         holder = new ReplyItemViewHolder();   break;
                case REPLY_EMPTY:   holder = new EmptyReplyViewHolder(); break;//无回复
                case REPLY_DONE:    holder = new ReplyDoneViewHolder();   break;
                }

                itemView = holder.createView(itemView, parent);
                itemView.setTag(R.id.tag_item_holder, holder);
                itemView.setTag(R.id.tag_item_type, entry.type);
            }

            holder.bindData(entry.value);

            // Only reply rows touch the divider. The last row of the list hides it, and any other
            // reply row shows it again, since a recycled view may have hidden it.
            View divider = itemView.findViewById(R.id.divider);
            if( divider != null && entry.type == ItemType.REPLY )
            {
                // 已经到尽头了，隐藏分割条
                if( position == items.size() - 1 )
                {
                    divider.setVisibility(View.INVISIBLE);
                }
                else
                {
                    divider.setVisibility(View.VISIBLE);
                }
            }

            return itemView;
        }

        @Override
        public int getItemViewType(int position)
        {
            // The view-type code of each ItemType must stay below COUNT's code, which
            // getViewTypeCount reports as the number of types.
            return items.get(position).type.getCode();
        }
        @Override
        public int getViewTypeCount()
        {
            return ItemType.COUNT.getCode();
        }
    }



    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // Must run before any findViewById below, since every view comes from this layout.
        setContentView(R.layout.detail_forum_act);

        // The post is read from AppUtils's store with removeExtra, not from the Intent; a recreated
        // screen reads it back from its saved state. Every later use of post expects it to be non-null.
        post = icicle != null ? PostApi.parsePost(JSONObject.parseObject(icicle.getString(EXTRA_POST_DATA)))
                : (PostApi.BoardItem)AppUtils.removeExtra(EXTRA_POST_DATA);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(ViewUtils.tintDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().logEvent("UI.Click.DetailForumAct.Back");
                finish();
            }
        });
        final TextView titleView = findViewById(R.id.title);
        // Only the adopt, found-pet and dynamic formats set a title here. Any other format keeps
        // whatever the layout's title view holds.
        if( post.format == PetLoveUtils.ContentType.ADOPT.typeCode )
        {
            titleView.setText(R.string.board_title_adopt);
        }
        else if( post.format == PetLoveUtils.ContentType.FOUNDPET.typeCode )
        {
            titleView.setText(R.string.board_title_foundpet);
        }
        //动态
        else if( post.format == PetLoveUtils.ContentType.DYNAMIC.typeCode )
        {
            titleView.setText(R.string.board_title_dynamic);
        }

        imageLoader =  AppMain.getInstance().getImageLoader();
        // Body loader bound to this screen's message handler with its own new session. onDestroy
        // clears it.
        dataLoader = new WebViewLoader(getMessageHandler());
        dataLoader.setSession(new ResourceCache.Session());


        // This order is relied on later: onPostExecute keeps the first two rows on refresh, and
        // the empty row stays until the first successful load brings replies.
        items.add(new TypedEntry(ItemType.CONTENT, post));//插入帖子
        items.add(new TypedEntry(ItemType.REPLY_LABEL, new ReplyLabelData(post)));
        items.add(emptyItem);//无回复

        adapter = new ReplyListAdapter();

        listView = findViewById(R.id.list_view);

        listView.setOnRefreshListener(refreshListener);
        listView.setAdapter(adapter);

        // Starts the first load, offset 0 with no cursor, as soon as the list is wired up.
        refreshListener.onRefresh();
        setSubmitting(true);

        bindCollectView();
        bindSupportView();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Clears the body loader, which serves only this screen.
        dataLoader.clear();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The post is saved as JSON so onCreate can rebuild it with PostApi.parsePost when the
        // screen is recreated.
        outState.putString(EXTRA_POST_DATA, post.toJson());
    }

    /**
     * Wraps the post as the header row's value. The header holder ignores it and reads post
     * directly.
     */
    private static class ReplyLabelData
    {
        PostApi.BoardItem post;

        public ReplyLabelData(PostApi.BoardItem post)
        {
            this.post = post;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // 问答(动态)帖子：邀请用户回答
        if( post.format == PetLoveUtils.ContentType.DYNAMIC.typeCode ) menu.add(0, R.id.menuItemInvite, 0, R.string.invite_users);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        // Other menu items go to the base class. Invite needs a signed-in profile, otherwise it
        // opens sign-in with request code 101.
        if( item.getItemId() != R.id.menuItemInvite ) return super.onOptionsItemSelected(item);
        Analytics.getInstance().logEvent("UI.Click.DetailForumAct.Invite");
        if( AppUtils.isLoggedIn() ) AppUtils.launchAskInvite(AppUtils.loadProfile(), this, 0, post);
        else AppUtils.launchSignIn(this, 101);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReplyChanged(int flags) {
        // Bit 1 or bit 2 in flags triggers a reload. Reply callbacks pass 1. The reload runs only
        // while no more than PAGE_SIZE replies are held, so a list grown by load-more is left as
        // it is.
        if( (flags & 2) !=0 || (flags & 1) != 0 ) {
            if(replies.size() <= PAGE_SIZE) {
                refreshListener.onRefresh();
            }
        }
    }
}
