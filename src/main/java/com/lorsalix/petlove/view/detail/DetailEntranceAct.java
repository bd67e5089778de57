/*
 * Routes an incoming id to the right detail screen. The intent's "type" chooses the lookup: 1
 * fetches a post through PostApi.fetchPostInfo, 2 fetches a reply through PostApi.getReplyInfo,
 * and any other value only shows a not-supported toast. Each fetch's request id sits in requestIds
 * under loadLock from submission until its onComplete, so onDestroy can cancel whatever is still
 * pending. A callback's onResponse only records whether data was found and builds the target
 * Intent. Its onComplete then clears the loading view and either shows an error with a retry or
 * update action, or starts the detail screen, whose return finishes this activity.
 */
package com.lorsalix.petlove.view.detail;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.util.UpdateChecker;
import com.lorsalix.petlove.view.ThemedActivity;

import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class DetailEntranceAct extends ThemedActivity {

    public DetailEntranceAct() {
        super(DetailEntranceAct.class.getName());
    }

    /**
     * Container that ViewUtils.showDataState draws the error states into.
     */
    private ViewGroup                   contentView     = null;

    /**
     * Ids of fetches that are submitted but not yet completed; every add, remove and the snapshot
     * in onDestroy go through AppUtils helpers that are given loadLock.
     */
    private ReentrantLock               loadLock        = new ReentrantLock();
    private TreeSet<Long>               requestIds      = new TreeSet<Long>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_detailentrance);

        contentView     = findViewById(R.id.content);

        // loadDetail is also the retry action of every error view, so it runs again on each retry
        // with fresh callback state.
        loadDetail();
    }

    private void loadDetail() {
        ViewUtils.showLoading(messageHandler, this);

        // A missing extra defaults to -2, which matches neither 1 nor 2 and so lands in the
        // not-supported branch at the end.
        int type = getIntent().getIntExtra("type", -2);  //type 1 post / type 2 reply
        int id   = getIntent().getIntExtra("id", -2);

        Log.e("PetLove", "type " + type + " id" + id);

        if (type == 1) { // fetch post info
            // An AtomicLong because the anonymous callback can only capture an effectively final
            // reference, while the request id is known only after fetchPostInfo returns and is
            // stored into it then.
            AtomicLong sessionId = new AtomicLong(0);
            PostApi.Callback callback = new PostApi.Callback() {
                // Per-callback state, so each retry through loadDetail starts again with found
                // false and intent null.
                boolean found   = false;
                Intent intent   = null;

                @Override
                public boolean onResponse(CachedHttpDispatcher.CacheRequest[] requests, int index, HttpDispatcher.ErrorCode error, PostApi.Response response, boolean fromCache) {
                    // A response counts only when all four tests pass; otherwise onResponse
                    // returns false, found stays false and onComplete shows the retry error.
                    if (error != null
                            && response != null
                            && PostApi.getStatusCode(error)
                            && PostApi.isSuccessCode(response.code))
                    {
                        PostApi.BoardItem postInfo = (PostApi.BoardItem)response.data;

                        // Adopt, dynamic and found-pet posts open DetailForumAct. The post object
                        // travels through AppUtils' store under the target's key rather than
                        // inside the Intent, and the target removes it on creation.
                        if (postInfo.format == PetLoveUtils.ContentType.ADOPT.typeCode
                                || postInfo.format == PetLoveUtils.ContentType.DYNAMIC.typeCode
                                || postInfo.format == PetLoveUtils.ContentType.FOUNDPET.typeCode) {
                            intent = new Intent(DetailEntranceAct.this, DetailForumAct.class);
                            AppUtils.putExtra(DetailForumAct.EXTRA_POST_DATA, postInfo);
                        }

                        // News and wiki open DetailNewsAct. Any other format leaves intent null
                        // while found is true, which onComplete turns into the
                        // format-not-supported error with an update check.
                        if (postInfo.format == PetLoveUtils.ContentType.NEWS.typeCode
                                || postInfo.format == PetLoveUtils.ContentType.WIKI.typeCode) {
                            intent = new Intent(DetailEntranceAct.this, DetailNewsAct.class);
                            // DetailNewsAct treats this value as its news-or-wiki switch and hides
                            // the post time for "wiki".
                            intent.putExtra("type", postInfo.format == PetLoveUtils.ContentType.WIKI.typeCode ? "wiki" : "news");
                            AppUtils.putExtra(DetailNewsAct.POST_DATA_EXTRA, postInfo);
                        }

                        found   = true;

                        return true;
                    }

                    return false;
                }

                @Override
                public void onComplete(CachedHttpDispatcher.CacheRequest[] requests) {
                    super.onComplete(requests);
                    // Drops this fetch's id so onDestroy no longer tries to cancel a request that
                    // has finished.
                    AppUtils.removeFromLockedSet(sessionId.get(), loadLock, requestIds);

                    // The view changes are handed to postCallback rather than made directly inside
                    // onComplete.
                    postCallback(new PetLoveUtils.Callback() {
                        @Override
                        public void execute() {
                            ViewUtils.hideLoading(messageHandler, DetailEntranceAct.this);
                            if(!found) {
                                ViewUtils.showDataState(messageHandler, ViewUtils.DataState.ERROR, contentView,
                                        new AppUtils.ThrottledViewClickListener() {
                                            @Override
                                            public void onThrottledClick(View v) {
                                                Analytics.getInstance().logEvent("UI.Click.DetailEntranceAct.PostClick");
                                                loadDetail();
                                            }
                                        });
                            } else if(intent == null){
                                ViewUtils.showDataState(messageHandler, ViewUtils.DataState.ERROR, contentView, R.string.tips_not_support_format,
                                        R.string.check_update, new AppUtils.ThrottledViewClickListener() {
                                            @Override
                                            public void onThrottledClick(View v) {
                                                Analytics.getInstance().logEvent("UI.Click.DetailEntranceAct.Update");
                                                new UpdateChecker().check(DetailEntranceAct.this, true);
                                            }
                                        });

                            }
                            else {
                                // finish() right after launching removes the entrance screen at
                                // once; onActivityResult would also finish it when the detail
                                // screen returns.
                                DetailEntranceAct.this.startActivityForResult(intent, 0);
                                finish();

                            }
                        }
                    });
                }
            };
            try {
                long requestId = PostApi.fetchPostInfo(id, callback);
                sessionId.set(requestId);
                AppUtils.addToLockedSet(requestId, loadLock, requestIds);
            } catch (Exception e) {
                ViewUtils.hideLoading(messageHandler, this);
                ViewUtils.showDataState(messageHandler, ViewUtils.DataState.ERROR, contentView, new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().logEvent("UI.Click.DetailEntranceAct.PostClick");
                        loadDetail();
                    }
                });
            }
        }
        else if(type == 2){
            AtomicLong sessionId = new AtomicLong(0);
            PostApi.Callback callback = new PostApi.Callback() {
                boolean found   = false;
                Intent intent   = null;

                @Override
                public boolean onResponse(CachedHttpDispatcher.CacheRequest[] requests, int index, HttpDispatcher.ErrorCode error, PostApi.Response response, boolean fromCache) {
                    if (error != null
                            && response != null
                            && PostApi.getStatusCode(error)
                            && PostApi.isSuccessCode(response.code))
                    {
                        // The reply carries its post, and both go to DetailReplySubAct through
                        // AppUtils' store.
                        PostApi.Author reply = (PostApi.Author)response.data;

                        intent = new Intent(DetailEntranceAct.this, DetailReplySubAct.class);
                        AppUtils.putExtra(DetailReplySubAct.POST_INFO_EXTRA, reply.post);
                        AppUtils.putExtra(DetailReplySubAct.REPLY_DATA_EXTRA, reply);

                        found   = true;
                        return true;
                    }

                    return false;
                }

                @Override
                public void onComplete(CachedHttpDispatcher.CacheRequest[] requests) {
                    super.onComplete(requests);
                    AppUtils.removeFromLockedSet(sessionId.get(), loadLock, requestIds);

                    postCallback(new PetLoveUtils.Callback() {
                        @Override
                        public void execute() {
                            ViewUtils.hideLoading(messageHandler, DetailEntranceAct.this);
                            if(!found) {
                                ViewUtils.showDataState(messageHandler, ViewUtils.DataState.ERROR, contentView,
                                        new AppUtils.ThrottledViewClickListener() {
                                            @Override
                                            public void onThrottledClick(View v) {
                                                Analytics.getInstance().logEvent("UI.Click.DetailEntranceAct.PostClick");
                                                loadDetail();
                                            }
                                        });
                            } else{
                                // This branch does not call finish() here; the entrance screen
                                // ends through onActivityResult once the reply screen returns.
                                DetailEntranceAct.this.startActivityForResult(intent, 0);
                            }
                        }
                    });
                }
            };

            try {
                long requestId = PostApi.getReplyInfo(id, callback);
                sessionId.set(requestId);
                AppUtils.addToLockedSet(requestId, loadLock, requestIds);
            } catch (Exception e) {
                ViewUtils.hideLoading(messageHandler, this);
                ViewUtils.showDataState(messageHandler, ViewUtils.DataState.ERROR, contentView, new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().logEvent("UI.Click.DetailEntranceAct.PostClick");
                        loadDetail();
                    }
                });
            }

        }
        else{
            // Unknown type: nothing is fetched and no retry is offered.
            ViewUtils.hideLoading(messageHandler, this);
            AppUtils.showToast(R.string.not_support);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from the started detail screen, whatever its result code, ends this activity
        // as well.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only the ids still recorded, that is, fetches whose onComplete has not yet run.
        PostApi.cancelTasks(AppUtils.toLongArray(loadLock, requestIds));
    }
}
