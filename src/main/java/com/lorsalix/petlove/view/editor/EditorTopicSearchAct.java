/*
 * Lets the user search topic tags by keyword, page through the results, and add or remove each tag
 * for the current user, reporting any change to the caller with RESULT_OK. Typing in the search
 * box or reaching the end of the list calls searchTopics, whose callback posts each page into the
 * topics list that TopicAdapter renders. Each row's button reads and writes a per-tag TopicState
 * in stateMap, which a read-write lock guards, and starts an add or delete request whose outcome
 * settles that state. Every request id sits in requestIds under requestLock until its onComplete
 * removes it, so onDestroy can pass the ids still pending to PostApi.cancelTasks.
 */
package com.lorsalix.petlove.view.editor;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.view.ThemedActivity;
import com.lorsalix.petlove.widget.ScrollListView;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EditorTopicSearchAct extends ThemedActivity
{
    /**
     * Maps a tag id to its add/delete state, and a tag with no entry counts as INVALID (not
     * added). Click handlers and request callbacks both touch it, so every read and write goes
     * through stateLock.
     */
    private TreeMap<Integer, TopicState>    stateMap  = new TreeMap<Integer, TopicState>();
    private ReentrantReadWriteLock          stateLock = new ReentrantReadWriteLock();
    private ImageView                       exitButton;
    private ImageView                       clearButton;
    private EditText                        searchInput;
    private ScrollListView                  tagList;
    private ImageViewLoader                 dataManager;
    private BaseAdapter                     resultAdapter;

    /**
     * Used as the requested page size, as the end-of-data test (a page with fewer entries than
     * this turns loading-more off) and as the most topics that stateMap holds.
     */
    private final int                       pageSize        = 30;
    /**
     * onRefresh is left empty, so only loading more is handled. The next page's offset is the
     * number of topics already shown, for example 60 after two full pages of 30. The keyword is
     * the box text as it stands, not trimmed as the text watcher trims it.
     */
    private ScrollListView.RefreshListener loadMoreListener = new ScrollListView.RefreshListener()
    {
        @Override
        public void onRefresh() {}

        @Override
        public void onLoadMore()
        {
            EditorTopicSearchAct.this.searchTopics(
                searchInput.getText().toString(),
                topics.size()
            );
        }
    };

    /**
     * Holds the ids of requests still in flight. Each id is added after its PostApi call returns
     * and removed in that request's onComplete, and requestLock guards the set for the AppUtils
     * helpers and for onDestroy.
     */
    TreeSet<Long> requestIds = new TreeSet<Long>();
    ReentrantLock requestLock = new ReentrantLock();
    /**
     * Id of the newest first-page search. A search callback with a smaller id drops its page, so a
     * slow reply to an older keyword cannot replace newer results. Load-more searches leave it
     * unchanged.
     */
    private volatile long latestSearchId;
    /**
     * Backing list for TopicAdapter, which is cleared and extended inside posted callbacks.
     */
    ArrayList<PostApi.Tag> topics = new ArrayList<PostApi.Tag>();

    public EditorTopicSearchAct()
    {
        super(EditorTopicSearchAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.editor_topic_search_act);

        exitButton  = findViewById(R.id.img_header_left);
        clearButton = findViewById(R.id.img_header_right);
        searchInput = findViewById(R.id.editSearch);
        tagList = findViewById(R.id.lv_searchtags);

        dataManager = AppMain.getInstance().getImageLoader();

        // The search callback later switches the mask between this value and 0, depending on
        // whether the last page was full.
        tagList.setFunctionMask(2);
        tagList.setonRefreshListener(loadMoreListener);

        exitButton.setOnClickListener(new AppUtils.ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View view)
            {
                Analytics.getInstance().trackEvent("UI.Click.EditorTopicSearchAct.ImgExit");
                EditorTopicSearchAct.this.finish();
            }
        });

        clearButton.setOnClickListener(new AppUtils.ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().trackEvent("UI.Click.EditorTopicSearchAct.ImgClear");
                searchInput.setText("");
            }
        });

        TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // A keyword that is empty after trimming starts no search and leaves the list as
                // it is. So clearing the box with clearButton keeps the last results on screen.
                String keyword = s.toString().trim();
                if (keyword.length() == 0) return;

                searchTopics(keyword, 0);
            }
        };
        searchInput.addTextChangedListener(textWatcher);

        resultAdapter = new TopicAdapter();
        tagList.setAdapter(resultAdapter);
    }

    /**
     * Requests one page of tags matching keyword, starting at offset. Offset 0 is a new search
     * that replaces the list, and any other offset appends to it. An exception while starting the
     * request is logged and swallowed, so the list stays as it was.
     */
    public void searchTopics(String keyword, final int offset)
    {
        try
        {
            // The holder is created before the request so the callback can read the id that
            // searchTag returns afterwards.
            final AtomicLong requestId = new AtomicLong();

            PostApi.Callback callback = new PostApi.Callback()
            {
                @Override
                public boolean onResponse(
                    CachedHttpDispatcher.CacheRequest[] paras,
                    int index,
                    HttpDispatcher.ErrorCode errorCode,
                    final PostApi.Response response,
                    boolean isLocalData
                )
                {
                    // A transport failure shows a toast, while a reply with a non-success code is
                    // dropped without notice. In both cases onComplete still removes the id and
                    // stops the list's refreshing indicator.
                    if(!PostApi.getStatusCode(errorCode))
                    {
                        AppUtils.showToast(R.string.network_error);
                        return true;
                    }
                    if(!PostApi.isSuccessCode(response.code))
                    {
                        return true;
                    }

                    // The list change runs through postCallback, like every view change made from
                    // a request callback here.
                    postCallback(new PetLoveUtils.Callback()
                    {
                        @Override
                        public void execute()
                        {
                            // Stale-reply guard, compared against latestSearchId.
                            if (requestId.get() < latestSearchId) return;
                            ArrayList<PostApi.Tag> entries = (ArrayList<PostApi.Tag>) response.data;

                            // With pageSize 30: a first page of 30 keeps mask 2, and the next load
                            // asks for offset 30. If that reply has 12 entries, they are appended,
                            // the mask goes to 0 and the no-more-data toast appears.
                            if (offset == 0) topics.clear();
                            topics.addAll(entries);
                            resultAdapter.notifyDataSetChanged();

                            if (entries.size()<pageSize)
                            {
                                tagList.setFunctionMask(0);
                                AppUtils.showToast(R.string.cmn_data_msg_notMore);
                            }
                            else
                                tagList.setFunctionMask(2);
                        }
                    });

                    return true;
                }

                @Override
                public void onComplete(CachedHttpDispatcher.CacheRequest[] paras)
                {
                    super.onComplete(paras);
                    // Runs whether the response succeeded or not, so the id always leaves
                    // requestIds and the refreshing indicator is stopped.
                    AppUtils.removeFromLockedSet(requestId.get(), requestLock, requestIds);

                    postCallback(new PetLoveUtils.Callback() {
                        @Override
                        public void execute() {
                            tagList.stopRefreshing();
                        }
                    });
                }
            };

            requestId.set(PostApi.searchTag(
                keyword,
                false,
                true,
                new int[] { 2 },
                offset,
                pageSize,
                callback
            ));

            // Only a new search raises the stale-reply bar. Every search id is also recorded so
            // onDestroy can hand it to cancelTasks.
            if (offset == 0) latestSearchId = requestId.get();
            AppUtils.addToLockedSet(requestId.get(), requestLock, requestIds);
        }
        catch (Exception ex)
        {
            AppUtils.logException(ex);
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Hands the ids still in requestIds, read through requestLock, to PostApi.cancelTasks when
        // the screen is destroyed. This covers pending searches and pending tag changes alike.
        PostApi.cancelTasks(AppUtils.toLongArray(requestLock, requestIds));
    }

    /**
     * Returns the stored state, or INVALID for a tag never set or since removed. It takes the read
     * lock, so it can run alongside other readers but waits while a callback writes.
     */
    public TopicState getState(int tagId)
    {
        try
        {
            stateLock.readLock().lock();

            if (stateMap.containsKey(tagId))
                return stateMap.get(tagId);
            else
                return TopicState.INVALID;
        }
        finally
        {
            stateLock.readLock().unlock();
        }
    }

    /**
     * The number of tags being added or added, under the read lock like getState.
     */
    public int countStates()
    {
        try
        {
            stateLock.readLock().lock();
            return stateMap.size();
        }
        finally
        {
            stateLock.readLock().unlock();
        }
    }

    /**
     * Records or overwrites a tag's state under the write lock. Used to mark ADDING on click, and
     * ADDED after a successful add or a failed delete.
     */
    public void setState(int tagId, TopicState state)
    {
        try
        {
            stateLock.writeLock().lock();
            stateMap.put(tagId, state);
        }
        finally
        {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * Drops the tag's entry so getState reports INVALID again. Used after a successful delete or a
     * failed add, and each removal frees one slot under the countStates limit.
     */
    public void removeState(int tagId)
    {
        try
        {
            stateLock.writeLock().lock();
            stateMap.remove(tagId);
        }
        finally
        {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * Renders topics, giving each row the tag name and a button whose look follows that tag's
     * TopicState.
     */
    class TopicAdapter extends BaseAdapter
    {
        @Override
        public int getCount() { return topics.size(); }

        @Override
        public Object getItem(int i)
        {
            return topics.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return topics.get(i).id;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent)
        {
            // Rows are recycled, so a reused view keeps its old button tag and listener until the
            // lines below replace them.
            if(convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.editor_topic_search_item, parent, false);
            }

            final PostApi.Tag tag = topics.get(i);

            TextView text = convertView.findViewById(R.id.text_name);
            final Button button = convertView.findViewById(R.id.btn_add);
            final ProgressBar progressBar = convertView.findViewById(R.id.progress);

            text.setText(tag.name);

            updateButtons(getState(tag.id), progressBar, button);
            // Marks which tag the row now shows. Request callbacks compare their tag id against
            // this before touching the row, so a late reply cannot change a recycled row that now
            // shows another tag.
            button.setTag(tag.id);

            button.setOnClickListener(new AppUtils.ThrottledViewClickListener()
            {
                @Override
                public void onThrottledClick(View view)
                {
                    Analytics.getInstance().trackEvent("UI.Click.EditorTopicSearchAct.Add");

                    // A click while the state is ADDING matches neither branch and does nothing,
                    // and updateButtons also hides the button in that state.
                    if (getState(tag.id) == TopicState.ADDED) {
                        // 删除标签
                        setState(tag.id, TopicState.ADDING);
                        // ADDING also serves as the busy state while a removal runs, so the row
                        // shows the progress bar until the delete returns.
                        updateButtons(TopicState.ADDING, progressBar, button);

                        final AtomicLong requestId = new AtomicLong();

                        PostApi.Callback callback = new PostApi.Callback() {

                            // Copies the tag id into the callback, for the state calls and the row
                            // check in its methods.
                            private int tagId = tag.id;

                            @Override
                            public boolean onResponse(
                                CachedHttpDispatcher.CacheRequest[] paras,
                                int index,
                                HttpDispatcher.ErrorCode errorCode,
                                PostApi.Response response,
                                boolean isLocalData
                            )
                            {
                                // Any failure restores ADDED, so the tag still counts as added and
                                // the button offers removal again.
                                if(!PostApi.getStatusCode(errorCode) || !PostApi.isSuccessCode(response.code))
                                {
                                    setState(tagId, TopicState.ADDED);

                                    postCallback(new PetLoveUtils.Callback() {
                                        @Override
                                        public void execute() {
                                            if (Integer.valueOf(tagId).equals(button.getTag()))
                                                updateButtons(TopicState.ADDED, progressBar, button);
                                        }
                                    });

                                    return false;
                                }

                                // Success removes the entry, which reads back as INVALID and frees
                                // one slot under the pageSize limit.
                                EditorTopicSearchAct.this.removeState(tagId);

                                postCallback(new PetLoveUtils.Callback() {
                                    @Override
                                    public void execute() {
                                        // Tells the caller the user's tags changed, and this is
                                        // set after each successful add or delete.
                                        setResult(RESULT_OK);
                                        if (Integer.valueOf(tagId).equals(button.getTag()))
                                            updateButtons(TopicState.INVALID, progressBar, button);
                                    }
                                });

                                return false;
                            }

                            @Override
                            public void onComplete(CachedHttpDispatcher.CacheRequest[] paras)
                            {
                                super.onComplete(paras);
                                AppUtils.removeFromLockedSet(requestId.get(), requestLock, requestIds);
                            }
                        };

                        try
                        {
                            long request = PostApi.deleteAttentionTag(
                                AppUtils.getUserId(),
                                tag.id,
                                callback
                            );
                            requestId.set(request);
                            AppUtils.addToLockedSet(request, requestLock, requestIds);
                        }
                        catch (Exception ex)
                        {
                            AppUtils.logException(ex);
                        }
                    }
                    else if (getState(tag.id) == TopicState.INVALID)
                    {
                        // Counts every stored state, ADDING included, against pageSize. With 29
                        // tags ADDED and one ADDING the count is 30, so this click shows the limit
                        // toast and sends nothing. That lasts until a failed add or a successful
                        // delete removes an entry.
                        if (countStates() == pageSize) {
                            AppUtils.showToast(getString(
                                R.string.maxcount_of_skilled_tag_is, pageSize)
                            );
                            return;
                        }

                        // 添加标签
                        setState(tag.id, TopicState.ADDING);
                        updateButtons(TopicState.ADDING, progressBar, button);

                        final AtomicLong requestId = new AtomicLong();

                        PostApi.Callback callback = new PostApi.Callback()
                        {
                            // Same copy of the tag id as in the delete callback.
                            private int tagId = tag.id;

                            @Override
                            public boolean onResponse(
                                CachedHttpDispatcher.CacheRequest[] paras,
                                int index,
                                HttpDispatcher.ErrorCode errorCode,
                                PostApi.Response response,
                                boolean isLocalData
                            )
                            {
                                if(!PostApi.getStatusCode(errorCode) || !PostApi.isSuccessCode(response.code))
                                {
                                    // A failed add removes the entry, which returns the row to the
                                    // plain add button.
                                    removeState(tagId);

                                    postCallback(new PetLoveUtils.Callback()
                                    {
                                        @Override
                                        public void execute()
                                        {
                                            if (Integer.valueOf(tagId).equals(button.getTag()))
                                                updateButtons(TopicState.INVALID, progressBar, button);
                                        }
                                    });
                                } else {

                                    // Success stores ADDED, so a later click on this row takes the
                                    // delete branch.
                                    setState(tagId, TopicState.ADDED);

                                    postCallback(new PetLoveUtils.Callback() {
                                        @Override
                                        public void execute() {
                                            setResult(RESULT_OK);
                                            if (Integer.valueOf(tagId).equals(button.getTag()))
                                                updateButtons(TopicState.ADDED, progressBar, button);
                                        }
                                    });

                                }
                                return false;
                            }

                            @Override
                            public void onComplete(CachedHttpDispatcher.CacheRequest[] paras)
                            {
                                super.onComplete(paras);
                                // Same cleanup as the delete callback: the finished request leaves
                                // requestIds.
                                AppUtils.removeFromLockedSet(requestId.get(), requestLock, requestIds);
                            }
                        };

                        try
                        {
                            long request = PostApi.addAttentionTag(
                                tag.id,
                                callback
                            );
                            requestId.set(request);
                            AppUtils.addToLockedSet(request, requestLock, requestIds);
                        }
                        catch (Exception ex)
                        {
                            AppUtils.logException(ex);
                        }
                    }
                }
            });

            return convertView;
        }

        /**
         * Maps a state onto one row. INVALID and ADDED show the enabled button with the add or
         * added label. ADDING hides and disables the button and shows the progress bar, leaving
         * the label unchanged.
         */
        public void updateButtons(TopicState state, ProgressBar progressBar, Button button)
        {
            switch (state)
            {
            case INVALID:
                progressBar.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.editor_widget_topicAdd);
                button.setEnabled(true);
                break;
            case ADDING:
                progressBar.setVisibility(View.VISIBLE);
                button.setVisibility(View.GONE);
                button.setEnabled(false);
                break;
            case ADDED:
                progressBar.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.editor_widget_topicAdded);
                button.setEnabled(true);
                break;
            }
        }
    }

    /**
     * INVALID is what getState returns for a tag without an entry, meaning not added. ADDING
     * covers both a pending add and a pending delete.
     */
    enum TopicState
    {
        INVALID, ADDING, ADDED
    }
}
