/*
 * Displays one news or wiki post: its title, a relative post time for news only, and its HTML body
 * loaded into a ClickableWebView through a WebViewLoader. The post comes from AppUtils' store on
 * first creation, or from JSON in the saved Bundle after recreation, and is written back as JSON
 * in onSaveInstanceState. A status text shows loading and, after a failed load, acts as the retry
 * button. Comment, collect and support views are bound through DetailBaseAct, and comments are
 * rebound when a started screen returns OK.
 */
package com.lorsalix.petlove.view.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.ResourceCache;
import com.lorsalix.petlove.post.TextViewLoader;
import com.lorsalix.petlove.post.WebViewLoader;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.view.card.ItemListAdapter;
import com.lorsalix.petlove.widget.ClickableWebView;

import java.util.ArrayList;

public class DetailNewsAct extends DetailBaseAct {

    public DetailNewsAct() {
        super(DetailNewsAct.class.getName());
    }

    /**
     * The image loader is the shared one from AppMain; the text and web loaders belong to this
     * activity and are cleared in onDestroy.
     */
    private ImageViewLoader             imageLoader     = null;
    private TextViewLoader              postLoader      = null;
    private WebViewLoader               contentLoader   = null;

    private String                      type            = null;
    private ArrayList<PostApi.BoardItem> recommendItems = new ArrayList<PostApi.BoardItem>();

    private boolean                     isNews          = true; // NEWS or WIKI

    /**
     * Request codes matched in onActivityResult; code 100 is accepted there as well.
     */
    public final int                    recommendRequestCode = 102;
    public final int                    reloadRequestCode    = 103;

    /**
     * Key for the post object in AppUtils' store and for its JSON in the saved Bundle.
     */
    public final static String          POST_DATA_EXTRA = DetailNewsAct.class.getName()  + ".POSTDATA";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detail_news_act);

        menuReportTitle = R.string.detail_widget_error;
        // Put by DetailEntranceAct and removed from AppUtils' store here, or read back from the saved
        // state of a recreated screen. It must be present, because title, time and content loading
        // all dereference it.
        post            = savedInstanceState != null ? PostApi.parsePost(JSONObject.parseObject(savedInstanceState.getString(POST_DATA_EXTRA)))
                : (PostApi.BoardItem)AppUtils.removeExtra(POST_DATA_EXTRA);

        String typeExtra = getIntent().getStringExtra("type");
        // A missing extra or "news" selects news; any other value, such as "wiki", selects wiki
        // and hides the time.
        isNews = typeExtra == null || typeExtra.equals("news");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ViewUtils.tintDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.DetailNewsAct.Back");
                onBackPressed();
            }
        });

        TextView title = findViewById(R.id.title);
        if(isNews) {
            title.setText(R.string.board_title_news);
            TextView postTime   = findViewById(R.id.post_time);
            // buildTime must be a 14-digit year-to-second string to match this pattern.
            postTime.setText(AppUtils.relativeTimeFromPattern(post.buildTime, "yyyyMMddHHmmss"));
        }
        else {
            title.setText(R.string.board_title_wiki);
            TextView postTime   = findViewById(R.id.post_time);
            postTime.setVisibility(View.GONE);
        }

        imageLoader = AppMain.getInstance().getImageLoader();

        postLoader = new TextViewLoader(getMessageHandler());
        // Each loader gets its own new Session.
        postLoader.setSession(new ResourceCache.Session());

        contentLoader = new WebViewLoader(getMessageHandler());
        contentLoader.setSession(new ResourceCache.Session());

        TextView postTitle = findViewById(R.id.post_title);
        postTitle.setText(post.name);
        loadContent();

        // The recommend section stays hidden, so listRecommend is never shown here.
        findViewById(R.id.lay_recommend).setVisibility(View.GONE); // No recommend list view.

        setSubmitting(true);

        bindCommentView();
        bindCollectView();
        bindSupportView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the two per-activity loaders are cleared; the shared image loader is left as it is.
        postLoader.clear();
        contentLoader.clear();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as JSON and turned back into a BoardItem by PostApi.parsePost in onCreate.
        outState.putString(POST_DATA_EXTRA, post.toJson());
    }

    private void loadContent() {
        // The status text doubles as the loading label and the retry button after a failure.
        final TextView emptyTips = findViewById(R.id.empty_tips);
        emptyTips.setText(R.string.detail_widget_dataLoading);

        final ClickableWebView webView = findViewById(R.id.web_view);
        // INVISIBLE rather than GONE keeps the web view's place in the layout while content loads.
        webView.setVisibility(View.INVISIBLE);

        final ResourceCache.Callback callback = new ResourceCache.Callback() {
            @Override
            public void onDone() {
            }

            @Override
            public void onResult(final boolean success, final Object result) {
                // onResult hands all view changes to messageHandler instead of touching the views
                // inside the callback.
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success the tip is also made non-clickable so tapping it cannot
                        // resubmit; on failure it shows the failure text and becomes clickable
                        // again.
                        if (success) {
                            webView.setVisibility(View.VISIBLE);
                            emptyTips.setVisibility(View.INVISIBLE);
                            emptyTips.setClickable(false);

                            if(result != null)
                                AppUtils.parseHtml(((PostApi.BoardItem)result).getContent(), 1);
                        } else {
                            webView.setVisibility(View.INVISIBLE);
                            emptyTips.setVisibility(View.VISIBLE);
                            emptyTips.setText(R.string.detail_widget_dataLoadFailedClick);
                            emptyTips.setClickable(true);
                        }
                    }
                });
            }
        };

        emptyTips.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.DetailNewsAct.EmptyTips");
                // The boxed post id is passed as both key arguments of submit, with the web view
                // as the target.
                contentLoader.submit(Integer.valueOf(post.id), new View[]{webView}, Integer.valueOf(post.id), callback);
            }
        });
        // The first load goes through the same listener as a retry, so both take one path.
        emptyTips.performClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Comments are rebound only when the returning screen reports RESULT_OK for code 100 or
        // reloadRequestCode.
        if(resultCode == Activity.RESULT_OK && (requestCode == 100 || requestCode == reloadRequestCode)) {
            bindCommentView();
        }

        // This refresh runs for any result code and relies on listRecommend's adapter being an
        // ItemListAdapter.
        if(requestCode == recommendRequestCode) {
            ListView recommendList  = findViewById(R.id.listRecommend);
            ((ItemListAdapter)recommendList.getAdapter()).notifyDataSetChanged();
        }
    }
}
