/*
 * Shows the user's followed topic tags in a pull-to-refresh list, loads them from PostApi in
 * pages, and lets each row be unfollowed with a delete button. loadTopics fetches one page at a
 * given offset. A successful reply replaces the list when the offset is 0 and appends to it
 * otherwise, then turns load-more on or off depending on whether the page was full. Every request
 * id is added to a locked pending set when the request starts and removed in its onComplete, so
 * onDestroy cancels only unfinished requests. Delete progress per tag is kept in a map behind a
 * read-write lock, and getView reads it to choose between the button and a progress bar.
 */
package com.lorsalix.petlove.view.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.view.ThemedActivity;
import com.lorsalix.petlove.widget.ScrollListView;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EditorTopicAct extends ThemedActivity {
    private ScrollListView tagListView;
    private ImageView leftImage;
    private ImageView rightImage;
    private BaseAdapter adapter;
    /**
     * A page is requested with this size, and a reply holding fewer items is taken as the last
     * page, which disables load-more.
     */
    private final int pageSize = 30;
    /**
     * onLoadMore uses the current list size as the offset, so with 60 tags shown the next request
     * starts at 60. onRefresh uses 0, which makes a successful reply clear the list before adding.
     */
    private ScrollListView.RefreshListener refreshListener = new ScrollListView.RefreshListener() {
        @Override
        public void onLoadMore() {
            //加载更多
            EditorTopicAct.this.loadTopics(topics.size());
        }

        @Override
        public void onRefresh() {
            //下拉刷新
            //加载足够的数据，刷新整个界面
            EditorTopicAct.this.loadTopics(0);
        }
    };

    /**
     * Ids of PostApi requests still in flight, from both loading and deleting. They are always
     * touched through AppUtils helpers together with requestLock.
     */
    TreeSet<Long> pendingRequestIds = new TreeSet<Long>();
    ReentrantLock requestLock = new ReentrantLock();

    //显示的标签列表
    ArrayList<PostApi.Tag> topics = new ArrayList<PostApi.Tag>();

    //用户动作
    enum ItemStatus {
        /**
         * The default for any tag id missing from itemStates; a delete may be started.
         */
        INVALID , //无效状态
        /**
         * Set while a delete request for the tag is in flight; the row hides its button and shows
         * progress.
         */
        DETETE  //等待服务器数据返回
    }

    /**
     * Keyed by tag id rather than list position, so the state follows the tag when rows are
     * recycled or the list shifts. An entry exists only while a delete is pending and is removed
     * on success or failure.
     */
    private TreeMap<Integer, ItemStatus> itemStates = new TreeMap<Integer, ItemStatus>();
    private ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();


    public EditorTopicAct(){
        super(EditorTopicAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_topic_act);
        leftImage = findViewById(R.id.img_header_left);
        rightImage = findViewById(R.id.img_header_right);
        tagListView = findViewById(R.id.lv_tags);
        // In this class 2 is set when more pages may exist and 0 once a short page arrives, so
        // starting at 2 leaves load-more on.
        tagListView.setFunctionMask(2);
        tagListView.setonRefreshListener(refreshListener);

        leftImage.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().track("UI.Click.EditorTopicAct.ImgExit");
                finish();
            }
        });
        rightImage.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().track("UI.Click.EditorTopicAct.Search");
                Intent intent =new Intent(EditorTopicAct.this, EditorTopicSearchAct.class);
                // Request code 106 is matched in onActivityResult, where an OK result reloads the
                // list from offset 0.
                startActivityForResult(intent, 106);
            }
        });

        adapter = new TopicAdapter();
        tagListView.setAdapter(adapter);
        tagListView.startTopRefresh();
    }

    /**
     * 加载数据
     */
    public void loadTopics(final int offset){
        try {
            // The id is only known after getAttentionTags returns, which is after the callback is
            // built. The holder lets onComplete read the value set later.
            final AtomicLong requestId = new AtomicLong();
            PostApi.Callback callback = new PostApi.Callback(){

                @Override
                public boolean onResponse(CachedHttpDispatcher.CacheRequest[] requests, int index, HttpDispatcher.ErrorCode error, final PostApi.Response response, boolean fromCache) {
                    // Both the transport error and the server code must pass. Otherwise only a
                    // toast is shown and the current list stays as it was.
                    if (PostApi.getStatusCode(error) && PostApi.isSuccessCode(response.code)) {

                        // The list and adapter are changed only inside postCallback callbacks, the same
                        // as every other update to them in this class.
                        EditorTopicAct.this.postCallback(new PetLoveUtils.Callback() {
                            @Override
                            public void execute() {

                                // Unchecked cast; the reply data is expected to be a list of tags.
                                ArrayList<PostApi.Tag> resultList = (ArrayList<PostApi.Tag>) response.data;

                                if (offset == 0){
                                    topics.clear();//初次加载或刷新，清空数据

                                }
                                topics.addAll(resultList);

                                adapter.notifyDataSetChanged();

                                // For example, 30 tags returned keeps mask 2 so the user can pull
                                // for more; 12 returned sets mask 0 because the end was reached.
                                if (resultList.size() < pageSize) {
                                    //列表加载完全，不能上啦加载
                                    tagListView.setFunctionMask(0);
                                } else {
                                    //列表没记载完
                                    tagListView.setFunctionMask(2);
                                }
                            }
                        });
                    } else {
                        AppUtils.showToast(R.string.network_error);
                    }
                    return true;
                }

                @Override
                public void onComplete(CachedHttpDispatcher.CacheRequest[] requests) {
                    super.onComplete(requests);
                    // onComplete does not check the outcome, so the id is dropped and the refresh
                    // indicator stopped after failed replies too.
                    AppUtils.removeFromLockedSet(requestId.get(),requestLock,pendingRequestIds);

                    EditorTopicAct.this.postCallback(new PetLoveUtils.Callback() {
                        @Override
                        public void execute() {
                            tagListView.stopRefreshing();
                        }
                    });
                }
            };

            // The id is registered only if the call returns. If it throws, nothing is added to the
            // pending set and the exception is just logged.
            requestId.set(PostApi.getAttentionTags(AppUtils.getUserId(),new int[]{1},offset,pageSize,callback ));
            AppUtils.addToLockedSet(requestId.get(),requestLock,pendingRequestIds);

        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Completed requests already removed their ids in onComplete, so only requests still
        // running are cancelled here.
        PostApi.cancelTasks(AppUtils.toLongArray(requestLock,pendingRequestIds));
    }

    class TopicAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return topics.size();
        }

        @Override
        public Object getItem(int position) {
            return topics.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the tag's id, not its position.
            return topics.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //如果没有convertView
            if (convertView == null){
                // A new row is inflated only when no recycled view is given; recycled rows are
                // rebound in full below, listener included.
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.editor_topic_item,parent,false);
            }

            //取数据
            final PostApi.Tag tag = topics.get(position);

            //取item元素
            TextView textName = convertView.findViewById(R.id.text_name);//名称
            final Button button = convertView.findViewById(R.id.btn_delete);//删除按钮
            final ProgressBar bar = convertView.findViewById(R.id.progress);//删除进度

            //更新
            updateItemView(getItemState(tag.id),bar,button);

            //显示的数据
            textName.setText(tag.name);

            // A new listener is set on every bind, so it captures the tag of the position
            // currently shown.
            button.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                @Override
                public void onThrottledClick(View v) {

                    Analytics.getInstance().track("UI.Click.EditorTopicAct.Delete");

                    //如果该Item还没有动作触发，可以做删除操作
                    if (getItemState(tag.id) == ItemStatus.INVALID){
                        //设置一个正在删除的状态
                        setItemState(tag.id,ItemStatus.DETETE);
                        // The row is updated at once rather than waiting for the next
                        // notifyDataSetChanged.
                        updateItemView(ItemStatus.DETETE,bar,button);


                        final AtomicLong requestId = new AtomicLong();
                        PostApi.Callback callback = new PostApi.Callback(){

                            // Copy of the tag id used to clear the state map entry when the reply
                            // arrives.
                            private int topicId = tag.id;

                            @Override
                            public boolean onResponse(CachedHttpDispatcher.CacheRequest[] cacheRequest, int index, HttpDispatcher.ErrorCode error, final PostApi.Response reponse, boolean fromCache) {
                                // On success the state entry is removed before the posted list
                                // removal runs, so the tag has no pending state by the time its
                                // row leaves the list.
                                if (PostApi.getStatusCode(error) && PostApi.isSuccessCode(reponse.code)) {
                                    //删除成功
                                    //首先移除状态表中的状态
                                    removeItemState(topicId);
                                    EditorTopicAct.this.postCallback(new PetLoveUtils.Callback() {
                                        @Override
                                        public void execute() {
                                            //删除该条记录
                                            topics.remove(tag);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }else {
                                    //删除失败，恢复状态以便重试
                                    removeItemState(topicId);
                                    // The state was already cleared, so the rebind from
                                    // notifyDataSetChanged returns the row to INVALID and shows
                                    // the button again for a retry.
                                    EditorTopicAct.this.postCallback(new PetLoveUtils.Callback() {
                                        @Override
                                        public void execute() {
                                            if (topicId == tag.id){
                                                adapter.notifyDataSetChanged();
                                                AppUtils.showToast(R.string.network_error);
                                            }
                                        }
                                    });
                                }
                                return false;
                            }

                            @Override
                            public void onComplete(CachedHttpDispatcher.CacheRequest[] cacheRequests) {
                                super.onComplete(cacheRequests);
                                AppUtils.removeFromLockedSet(requestId.get(),requestLock,pendingRequestIds);
                            }
                        };

                        try {
                            // The id is registered so onDestroy can cancel an unfinished delete,
                            // and onComplete removes it again.
                            long localrequestId = PostApi.deleteAttentionTag(AppUtils.getUserId(),tag.id,callback);
                            requestId.set(localrequestId);
                            AppUtils.addToLockedSet(localrequestId,requestLock,pendingRequestIds);

                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                    }
                }
            });

            return convertView;
        }

        public void updateItemView(ItemStatus status, ProgressBar bar, Button button){
            // INVALID shows an enabled delete button and hides the progress bar. DETETE does the
            // reverse and also disables the hidden button.
            switch (status){
                case INVALID:{
                    bar.setVisibility(View.GONE);
                    button.setVisibility(View.VISIBLE);
                    button.setText(R.string.delete);
                    button.setEnabled(true);
                }
                break;
                case DETETE:{
                    bar.setVisibility(View.VISIBLE);
                    button.setVisibility(View.GONE);
                    button.setEnabled(false);
                }
                break;
            }
        }
    }

    /**
     * Any id without an entry reads as INVALID. The read lock lets several readers in at once,
     * while setItemState and removeItemState hold the write lock and exclude them.
     */
    public ItemStatus getItemState(int id){
        try {
            stateLock.readLock().lock();
            if (itemStates.containsKey(id)){
                return itemStates.get(id);
            }else {
                return ItemStatus.INVALID;
            }
        } finally {
            stateLock.readLock().unlock();
        }
    }

    /**
     * Overwrites any earlier state for the same id; the map holds at most one entry per tag.
     */
    public void setItemState(int id , ItemStatus status){
        try {
            stateLock.writeLock().lock();
            itemStates.put(id,status);
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * Removing an id that has no entry does nothing, and later reads of that id return INVALID.
     */
    public void removeItemState(int id){
        try {
            stateLock.writeLock().lock();
            itemStates.remove(id);
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the search screen started with code 106 reloads the list
        // from the first page.
        if (requestCode == 106 && resultCode == RESULT_OK){
            loadTopics(0);
        }
    }
}
