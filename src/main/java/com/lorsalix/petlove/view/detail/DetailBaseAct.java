/*
 * Drives the shared bottom bar, overflow menu and share board of a post or reply detail screen;
 * subclasses supply the layout and call the bind methods. bindReplyView records whether the screen
 * targets the post or one reply, and the share, menu, support and collect handlers then act on
 * post or reply according to that flag. Support and collect state are fetched from PostApi when
 * the user is logged in, and each UI update from a response goes through postCallback. Every
 * request id in flight is kept in requestIds under lock and cancelled together in onDestroy.
 * onResume registers a listener for published replies and onStop unregisters it.
 */
package com.lorsalix.petlove.view.detail;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.Service.CommonService;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.html.EventBus;
import com.lorsalix.petlove.html.HtmlUtils;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.view.ThemedActivity;
import com.lorsalix.petlove.view.setting.SettingFeedbackAct;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.media.g;
import com.umeng.socialize.shareboard.e;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class DetailBaseAct extends ThemedActivity {

    protected static final int          PAGE_SIZE               = 10;

    /**
     * reply is dereferenced on every path where isReply is true, and in onCreateOptionsMenu, so it
     * has to be set before a binding that passes isReplyView as true.
     */
    protected PostApi.BoardItem           post;
    protected PostApi.Author              reply;
    /**
     * Both flags are written only by bindReplyView; the share board, the menu, support and collect
     * all read isReply at the moment they run.
     */
    protected boolean                   showDialog;
    protected boolean                   isReply;

    /**
     * Written by the support-state response and by a support click; once true, the support item
     * stays disabled for this screen.
     */
    private boolean                     supported               = false;

    /**
     * Ids of PostApi requests still in flight; each is added right after its request starts and
     * removed in that callback's onComplete, always through the AppUtils helpers that take lock.
     */
    protected TreeSet<Long>             requestIds              = new TreeSet<>();
    protected ReentrantLock             lock                    = new ReentrantLock();
    protected ReentrantLock             loadLock                = new ReentrantLock();

    /**
     * Starts as LOADING; nothing in this class changes it.
     */
    protected DetailBaseAct.LoadState loadState               = DetailBaseAct.LoadState.LOADING;


    private ReplyListener               replyListener;
    private LinearLayout                replyItem;

    /**
     * Subclasses may switch this to detail_widget_error, which turns the second menu item from a
     * report of the post or reply into an error report of the post.
     */
    protected int                       menuReportTitle         = R.string.detail_widget_report;

    /**
     * A menu click within clickIntervalMs of the last accepted one is dropped; lastClickTime
     * records only accepted clicks.
     */
    long clickIntervalMs = 1000;
    long lastClickTime=0;

    /**
     * The board offers four platforms; when one is picked, the callback builds the shared title,
     * description, link and image from the current post or reply and starts a separate share for
     * that platform.
     */
    ShareAction shareAction = new ShareAction(this)
            .setDisplayList(com.umeng.socialize.b.c.QQ, com.umeng.socialize.b.c.QZONE, com.umeng.socialize.b.c.WEIXIN,
                    com.umeng.socialize.b.c.WEIXIN_CIRCLE)
            .setShareboardclickCallback(new ShareBoardlistener() {
                @Override
                public void a(e platform, com.umeng.socialize.b.c media) {
                    UMShareListener shareListener = new UMShareListener() {
                        @Override
                        public void onStart(com.umeng.socialize.b.c media) {
                        }

                        @Override
                        public void onResult(com.umeng.socialize.b.c media) {
                            AppUtils.showToast(R.string.tips_share_success);
                        }

                        @Override
                        public void onError(com.umeng.socialize.b.c media, Throwable throwable) {
                            AppUtils.showToast(getString(R.string.tips_share_failed) + ":" + throwable.getMessage());
                        }

                        @Override
                        public void onCancel(com.umeng.socialize.b.c media) {
                        }
                    };

                    // Only the first image of the post is used; with none, the bundled
                    // share_default drawable is attached below.
                    String imageUrl = null;
                    if (post.images.size() > 0) {
                        imageUrl = AppUtils.buildOssUrl(post.images.get(0).getUrl());
                    }
                    // The logged-in user's id is added to the link; for a guest the parameter is
                    // left out entirely.
                    String shareIdParam = "";
                    if (AppUtils.isLoggedIn()) {
                        shareIdParam = "&shareid=" + AppUtils.getUserId();
                    }

                    String typeName;
                    int id;
                    int type;
                    String description;
                    String title;
                    // type 1 marks a post and 2 a reply in the share link; a reply keeps the
                    // post's name as its title and shows its own text, parsed from HTML with a
                    // limit of 30.
                    if (isReply) {
                        typeName = "Reply";
                        id = reply.id;
                        type = 2;
                        description = AppUtils.parseHtml(reply.content, 30).text;
                        title = post.name;
                    } else {
                        typeName = "Post";
                        id = post.id;
                        type = 1;
                        title = post.name;
                        description = post.summary;
                        // Description fallback: summary, then the parsed content (headings
                        // dropped), then the click_to_detail string, so it is never empty.
                        if (TextUtils.isEmpty(description)) {
                            description = post.getContent();
                            if (!TextUtils.isEmpty(description)) {
                                description = AppUtils.parseHtmlWithoutHeadings(post.getContent(), 30).text;
                            }
                        }
                        if (TextUtils.isEmpty(description)) {
                            description = getString(R.string.click_to_detail);
                        }
                    }

                    String platformName;
                    // Any platform other than the four listed gives an empty name, so the event
                    // ends in just Post or Reply.
                    switch (media) {
                        case WEIXIN:
                            platformName = "Weixin";
                            break;
                        case WEIXIN_CIRCLE:
                            platformName = "WeixinCircle";
                            break;
                        case QQ:
                            platformName = "QQ";
                            break;
                        case QZONE:
                            platformName = "Qzone";
                            break;
                        default:
                            platformName = "";
                            break;
                    }
                    // For example, sharing a reply to QQ logs
                    // "UI.Click.DetailBaseAct.Share.QQReply".
                    Analytics.getInstance().logEvent(String.format("UI.Click.DetailBaseAct.Share.%s%s", platformName, typeName));

                    // A guest sharing post 12 gets a query of type=1&id=12; logged-in user 42
                    // sharing reply 7 gets type=2&id=7&shareid=42.
                    String shareUrl = String.format("http://%s/getsharecontent?type=%d&id=%d%s", PostApi.getHost(),
                            Integer.valueOf(type), Integer.valueOf(id), shareIdParam);
                    // WeChat targets get the app store page instead of the content page
                    String targetUrl = media == com.umeng.socialize.b.c.WEIXIN || media == com.umeng.socialize.b.c.WEIXIN_CIRCLE
                            ? String.format("http://a.app.qq.com/o/simple.jsp?pkgname=com.lorsalix.petlove") : shareUrl;

                    g web = new g(targetUrl);
                    web.b(title);
                    web.a(description);
                    if (imageUrl != null) {
                        web.a(new com.umeng.socialize.media.d(DetailBaseAct.this, imageUrl));
                    } else {
                        web.a(new com.umeng.socialize.media.d(DetailBaseAct.this, R.drawable.share_default));
                    }
                    // The board's own ShareAction only presents the choice; this new one carries
                    // the media, the chosen platform and the toast listener.
                    new ShareAction(DetailBaseAct.this).withMedia(web).setPlatform(media).setCallback(shareListener).share();
                }
            });

    /**
     * Passes the class name to ThemedActivity; subclasses use the String constructor to pass their
     * own.
     */
    public DetailBaseAct(){
        this(DetailBaseAct.class.getName());
    }

    public DetailBaseAct(String name){
        super(name);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request still listed, so no callback touches views of a destroyed
        // activity; the ids are read under lock.
        PostApi.cancelTasks(AppUtils.toLongArray(lock, requestIds));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and report items appear for a post, or for a reply whose type is 2; otherwise
        // the menu stays empty but is still shown.
        if(!isReply || reply.type == 2) {
            getMenuInflater().inflate(R.menu.menu_2, menu);
            MenuItem shareItem = menu.findItem(R.id.menuItem1);
            shareItem.setTitle(R.string.share);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            MenuItem reportItem=menu.findItem(R.id.menuItem2);
            reportItem.setTitle(menuReportTitle);
            reportItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        }

        return true;
    } // onCreateOptionsMenu(Menu menu)

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret=true;
        long time=System.currentTimeMillis();
        // With the last accepted click at 5000 ms, a click at 5600 is dropped (600 < 1000) and
        // returns true without calling super; a click at 6000 is accepted.
        if(time-lastClickTime<clickIntervalMs) return ret;
        lastClickTime=time;

        // The share board gets the theme's cr_foreground color, resolved at click time, so it
        // follows the current theme.
        if (item.getItemId() == R.id.menuItem1) {
            com.umeng.socialize.shareboard.c shareBoardConfig = new com.umeng.socialize.shareboard.c();
            shareBoardConfig.e(com.umeng.socialize.shareboard.c.b);
            shareBoardConfig.f(com.umeng.socialize.shareboard.c.d);
            shareBoardConfig.d(false);
            shareBoardConfig.d(Color.WHITE);

            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.cr_foreground, typedValue, true);
            shareBoardConfig.b(typedValue.data);

            shareAction.open(shareBoardConfig);
        } else if (item.getItemId()==R.id.menuItem2) {
            // Every feedback launch uses request code 105, which onActivityResult turns into the
            // success toast.
            if(menuReportTitle==R.string.detail_widget_report) {
                if (isReply)
                    AppUtils.launchFeedback(this, 105, SettingFeedbackAct.SubmitType.REPLY, SettingFeedbackAct.FeedbackType.REPORT, reply);
                else
                    AppUtils.launchFeedback(this, 105, SettingFeedbackAct.SubmitType.POST, SettingFeedbackAct.FeedbackType.REPORT, post);
            }else if(menuReportTitle==R.string.detail_widget_error){
                AppUtils.launchFeedback(this, 105, SettingFeedbackAct.SubmitType.POST, SettingFeedbackAct.FeedbackType.ERROR, post);
            }
        }
        // super runs for all accepted items, including the two handled above, and its result is
        // returned.
        ret = super.onOptionsItemSelected(item);
        return  ret;
    } // onOptionsItemSelected(MenuItem item)

    @Override
    protected void onResume() {
        super.onResume();
        // Builds "postid<postId>replyid<replyId>" as EditorRichTextAct sends it. Post 12 with reply 7
        // gives "postid12replyid7"; a reply to the post itself (no reply) is "postid12replyid-1".
        String eventKey=(post!=null?"postid"+post.id:"postid")+"replyid";
        eventKey=eventKey+(reply!=null?reply.id:-1);
        // Removing the previous listener first keeps a second onResume from leaving two listeners
        // on REPLY_PUBLISH.
        if (replyListener != null)
            EventBus.getInstance().unregister(EventBus.EventType.REPLY_PUBLISH, replyListener);
        replyListener = new ReplyListener(eventKey);
        EventBus.getInstance().register(EventBus.EventType.REPLY_PUBLISH, replyListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onResume; events published while stopped are not seen by
        // this screen.
        EventBus.getInstance().unregister(EventBus.EventType.REPLY_PUBLISH, replyListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK){
            // 105 is the feedback request code; other codes, such as 103 from the comment item,
            // are passed only to super here.
            if(requestCode==105){
                CommonService.showToastRes(R.string.detail_widget_reportSuccess);
            }
        }
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onInitData() {
    }

    /**
     * Keeps the key built in onResume and reacts only to REPLY_PUBLISH events that carry the same
     * key.
     */
    private class ReplyListener extends EventBus.EventListener{

        Object key;

        ReplyListener(Object key){
            this.key=key;
        }

        @Override
        public void onEventFlagged(boolean validate, Object key) {
            super.onEventFlagged(validate, key);
            // Both a true validate flag and an equal key are needed; a match reports code 3 to
            // onReplyChanged.
            if (validate && this.key.equals(key)) {
                onReplyChanged(3);
            }
        }
    }

    /**
     * Empty hook; this class passes 1 after a reply sent from its own dialog and 3 for a matching
     * publish event.
     */
    protected void onReplyChanged(int operate){

    }

    protected enum LoadState {
        LOADING, SUCCESS, FAILURE
    }

    /**
     * Pairs an ItemType with an untyped value; the cast of value is left to the code that reads
     * it.
     */
    protected class TypedEntry {
        DetailBaseAct.ItemType type;
        Object value;

        public TypedEntry(DetailBaseAct.ItemType type, Object value) {
            this.type = type;
            this.value = value;
        }

    } // TypedEntry

    /**
     * Each constant's code equals its ordinal, from CONTENT at 0 to COUNT at 5.
     */
    protected enum ItemType {
        CONTENT(0), REPLY(1), REPLY_LABEL(2), REPLY_DONE(3), REPLY_EMPTY(4), COUNT(5);

        private int code;
        ItemType(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
    }

    /**
     * Always rebinds as a post reply, so calling it resets isReply to false.
     */
    protected void setSubmitting(boolean visibility){
        bindReplyView(visibility, false);
    }

    /**
     * Stores the flags that the other handlers read, then binds the reply item; rebinding replaces
     * the earlier click listener.
     */
    protected void bindReplyView(boolean showDialog, boolean isReplyView) {
        this.showDialog = showDialog;
        this.isReply = isReplyView;  // 是否为评论

        replyItem = findViewById(R.id.itemReply);

        // The item's background must be a GradientDrawable or this cast throws; it is tinted with
        // the theme's cr_background_dark.
        GradientDrawable replyItemBackground = (GradientDrawable) replyItem.getBackground();
        int replyItemBackgroundColor = ViewUtils.getThemeColor(context, R.attr.cr_background_dark);
        replyItemBackground.setColor(replyItemBackgroundColor);

        replyItem.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Guests are sent to sign in with request code 101 instead of the reply dialog.
                if (AppUtils.isLoggedIn() == false) {
                    AppUtils.launchSignIn(DetailBaseAct.this, 101);
                } else {
                    Analytics.getInstance().logEvent("UI.Click.DetailBaseAct.Reply");
                    if(isReply){
                        AppUtils.ReplyCallback callback = new AppUtils.ReplyCallback() {
                            @Override
                            public void onReply(HtmlUtils.ParseResult result, ArrayList<String> images) {
                                // The count bump, toast and onReplyChanged(1) run through
                                // postCallback; the reply's local count rises by 1.
                                postCallback(new PetLoveUtils.Callback() {
                                    @Override
                                    public void execute() {
                                        if (isReply)
                                            reply.addReplyCount(1);
                                        AppUtils.showToast(R.string.reply_success);
                                        onReplyChanged(1);
                                    }
                                });

                            }
                        };
                        // A reply-to-reply draft carries both the post id and the reply id, along
                        // with the post's name and JSON.
                        AppUtils.showReplyDialog(showDialog, DetailBaseAct.this, AppUtils.buildReplyDraftForPost(post.id, reply.id, post.name, post.toJson()), callback);
                    } else {
                        // Replies to the post itself get no callback, so no count changes here
                        // after sending.
                        AppUtils.showReplyDialog(showDialog, DetailBaseAct.this, AppUtils.buildReplyDraft(post.id, post.name, post.toJson()),null);
                    }
                }
            }
        });

    } // bindReplyView()

    /**
     * Does nothing until bindReplyView has stored replyItem.
     */
    protected void  clickReply(){
        if(replyItem!=null){
            replyItem.performClick();
        }
    } // clickReply()


    /**
     * Tapping the content item acts exactly like Back.
     */
    protected void bindContentView(){
        LinearLayout contentItem = findViewById(R.id.itemContent);
        contentItem.setVisibility(View.VISIBLE);
        contentItem.setOnClickListener(new AppUtils.ThrottledViewClickListener() {

            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.DetailBaseAct.BackContent");
                onBackPressed();
            }
        });
    } // bindContentView()

    protected void bindCommentView(){
        LinearLayout commentItem = findViewById(R.id.itemComment);
        TextView commentCountLabel=findViewById(R.id.textComment);
        commentItem.setVisibility(View.VISIBLE);
        // The count shown is the post's at bind time; it is not refreshed here after later
        // replies.
        commentCountLabel.setText(String.valueOf(post.getReplyCount()));
        commentItem.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.DetailBaseAct.DetailReply");
                Intent intent=new Intent(DetailBaseAct.this,DetailReplyAct.class);
                // The post is handed over through AppUtils.putExtra, not through the intent's
                // extras; the activity starts with request code 103.
                AppUtils.putExtra(DetailReplyAct.EXTRA_POST_INFO, post);
                startActivityForResult(intent,103);
            }
        });
    }
    // bindCommentView()

    protected void bindSupportView(){
        // Sets up the support count, fetches support state for logged-in users, and wires the
        // one-way support click.
        final LinearLayout supportItem=findViewById(R.id.itemSupport);
        final ImageView supportImage=findViewById(R.id.iconSupport);
        final TextView supportLabel=findViewById(R.id.textSupport);

        supportItem.setVisibility(View.VISIBLE);
        // Shows the reply's count when the screen targets a reply, otherwise the post's.
        if(isReply)
            supportLabel.setText(String.valueOf(reply.getSupportCount()));
        else
            supportLabel.setText(String.valueOf(post.getSupportCount()));

        if(AppUtils.isLoggedIn()){
            try {
                // The request id is known only after the query returns, so the callback reads it
                // through this holder to remove it in onComplete.
                AtomicLong supportRequestId = new AtomicLong();

                PostApi.Callback callback = new PostApi.Callback(){
                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] requests, int i, HttpDispatcher.ErrorCode error, final PostApi.Response response, boolean isFirstReturn) {
                        // On failure supported keeps its previous value and the error is only
                        // logged; the views below are refreshed either way.
                        if(PostApi.getStatusCode(error) && PostApi.isSuccessCode(response.code))
                            supported = (Boolean)response.data;
                        else
                            Log.e("PetLove", "getPostReply eResult" + error + " code:" + (response != null?response.code : 0));

                        postCallback(new PetLoveUtils.Callback() {
                            @Override
                            public void execute() {
                                // Disabling the item once supported blocks further support clicks;
                                // the icon and label take the cr_foreground color when supported
                                // and cr_icon_normal when not.
                                supportItem.setEnabled(!supported);
                                int colorAttributeResId;
                                if(supported){
                                    colorAttributeResId = R.attr.cr_foreground;
                                    supportImage.setImageResource(R.drawable.vec_reply_support_on);
                                } else {
                                    colorAttributeResId = R.attr.cr_icon_normal;
                                    supportImage.setImageResource(R.drawable.vec_reply_support_off);
                                }
                                supportImage.setColorFilter(ViewUtils.getThemeColor(context, colorAttributeResId));
                                supportLabel.setTextColor(ViewUtils.getThemeColor(context, colorAttributeResId));
                            }
                        });
                        return true;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.CacheRequest[] requests) {
                        super.onComplete(requests);
                        AppUtils.removeFromLockedSet(supportRequestId.get(), lock, requestIds);
                    }
                };

                // The reply's support state is queried when isReply is true, otherwise the post's;
                // the id is recorded so onDestroy can cancel it.
                supportRequestId.set(isReply ? PostApi.queryReplySupportState(reply.id, callback) : PostApi.queryPostSupportState(post.id, callback));
                AppUtils.addToLockedSet(supportRequestId.get(), lock, requestIds);
            } catch (Exception e){
                e.printStackTrace();
            }
        } // if

        // Guests are sent to sign in with code 101; after that the local state changes before any
        // server reply.
        supportItem.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (AppUtils.isLoggedIn() == false) {
                    AppUtils.launchSignIn(DetailBaseAct.this, 101);
                } else {
                    try {
                        // Support is one-way. A request goes out only while supported is false,
                        // and nothing here withdraws it.
                        if (supported == false) {
                            if(isReply) {
                                PostApi.supportReply(reply.id);
                                // The count rises at once without waiting for a result; for
                                // example, 7 becomes 8 and the item is then disabled.
                                reply.addSupportCount(1);
                                Analytics.getInstance().logEvent("UI.Click.DetailBaseAct.SupportReply");
                            }
                            else {
                                PostApi.supportPost(post.id);
                                post.addSupportCount(1);
                                Analytics.getInstance().logEvent("UI.Click.DetailBaseAct.SupportPost");
                            }
                            supported=true;
                        }

                        if(isReply)
                            supportLabel.setText(String.valueOf(reply.getSupportCount()));
                        else
                            supportLabel.setText(String.valueOf(post.getSupportCount()));

                        supportItem.setEnabled(!supported);
                        int colorAttributeResId;
                        if(supported){
                            colorAttributeResId = R.attr.cr_foreground;
                            supportImage.setImageResource(R.drawable.vec_reply_support_on);
                        } else {
                            colorAttributeResId = R.attr.cr_icon_normal;
                            supportImage.setImageResource(R.drawable.vec_reply_support_off);
                        }
                        supportImage.setColorFilter(ViewUtils.getThemeColor(context, colorAttributeResId));
                        supportLabel.setTextColor(ViewUtils.getThemeColor(context, colorAttributeResId));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

    } // bindSupportView()

    /**
     * The collected state lives in collectImage's tag as a Boolean and is read by the click
     * handler.
     */
    protected void bindCollectView(){
        LinearLayout collectItem = findViewById(R.id.itemCollect);
        ImageView collectImage=findViewById(R.id.iconCollect);
        collectItem.setVisibility(View.VISIBLE);
        // Starting the tag at false lets the click handler's cast work before, or without, a state
        // query.
        collectImage.setTag(false);
        if(AppUtils.isLoggedIn()){
            try {
                AtomicLong getCollectRequestId = new AtomicLong();
                PostApi.Callback callback =new PostApi.Callback(){
                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] requests, int i, HttpDispatcher.ErrorCode error, PostApi.Response response, boolean isFirstReturn) {
                        // Only a successful response updates the tag and icon; a failed query
                        // leaves the item shown as not collected.
                        if (PostApi.getStatusCode(error) && PostApi.isSuccessCode(response.code)) {
                            final boolean collected = (Boolean)response.data;
                            postCallback(new PetLoveUtils.Callback() {
                                @Override
                                public void execute() {
                                    collectImage.setTag(collected);
                                    int colorAttributeResId;
                                    if (collected) {
                                        colorAttributeResId = R.attr.cr_foreground;
                                        collectImage.setImageResource(R.drawable.vec_reply_collect_on);
                                    } else {
                                        colorAttributeResId = R.attr.cr_icon_normal;
                                        collectImage.setImageResource(R.drawable.vec_reply_collect_off);
                                    }
                                    collectImage.setColorFilter(ViewUtils.getThemeColor(context, colorAttributeResId));
                                }
                            });
                        }
                        return true;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.CacheRequest[] requests) {
                        super.onComplete(requests);
                        AppUtils.removeFromLockedSet(getCollectRequestId.get(), lock, requestIds);
                    }

                };

                // getReplyCollectState is used for a reply and queryPostCollectState for a post;
                // the id is tracked like the support query.
                getCollectRequestId.set(isReply? PostApi.getReplyCollectState(reply.id, callback) : PostApi.queryPostCollectState(post.id, callback));
                AppUtils.addToLockedSet(getCollectRequestId.get(), lock, requestIds);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }

        collectItem.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if(AppUtils.isLoggedIn()==false){
                    AppUtils.launchSignIn(DetailBaseAct.this, 101);
                }else {
                    try {
                        // The requested state is captured at click time, so a response applies
                        // what was asked even if the tag changed meanwhile.
                        final boolean requestedCollected = !(boolean) collectImage.getTag();
                        AtomicLong unCollectRequestId = new AtomicLong();
                        // The same callback serves both collect and uncollect requests.
                        PostApi.Callback unCollectCallback = new PostApi.Callback(){
                            @Override
                            public boolean onResponse(CachedHttpDispatcher.CacheRequest[] requests, int i, HttpDispatcher.ErrorCode error, PostApi.Response response, boolean isFirstReturn) {
                                if (PostApi.getStatusCode(error) && PostApi.isSuccessCode(response.code)) {
                                    postCallback(new PetLoveUtils.Callback() {
                                        @Override
                                        public void execute() {
                                            boolean collected;
                                            // On success the tag takes the state this request
                                            // asked for when it was sent.
                                            if (requestedCollected) {
                                                collected = true;
                                            } else {
                                                collected = false;
                                            }
                                            collectImage.setTag(collected);
                                            int colorAttributeResId;
                                            if (collected) {
                                                colorAttributeResId = R.attr.cr_foreground;
                                                collectImage.setImageResource(R.drawable.vec_reply_collect_on);
                                                AppUtils.showToast(R.string.detail_reply_msg_collectSuccess);
                                            } else {
                                                colorAttributeResId = R.attr.cr_icon_normal;
                                                collectImage.setImageResource(R.drawable.vec_reply_collect_off);
                                                AppUtils.showToast(R.string.detail_reply_msg_cancelCollectSuccess);
                                            }
                                            collectImage.setColorFilter(ViewUtils.getThemeColor(context, colorAttributeResId));
                                        }
                                    });
                                } else {
                                    // On failure the tag and icon stay as they were and only the
                                    // failure toast shows.
                                    AppUtils.showToast(R.string.detail_reply_msg_collectFailure);
                                }
                                return true;
                            }

                            @Override
                            public void onComplete(CachedHttpDispatcher.CacheRequest[] requests) {
                                super.onComplete(requests);
                                AppUtils.removeFromLockedSet(unCollectRequestId.get(), lock, requestIds);
                            }
                        };


                        long collectRequestId;
                        // A tag of true sends uncollect; false sends collect. With false,
                        // collectPost goes out and, on success, the tag becomes true, the on icon
                        // shows and the collect-success toast appears.
                        if ((boolean) collectImage.getTag()) {
                            if (isReply){
                                collectRequestId = PostApi.uncollectReply(reply.id, unCollectCallback);
                                Analytics.getInstance().logEvent("UI.Click.DetailBaseAct.unCollectReply");
                            }
                            else {
                                collectRequestId = PostApi.uncollectPost(post.id, unCollectCallback);
                                Analytics.getInstance().logEvent("UI.Click.DetailBaseAct.UnCollectPost");
                            }
                        } else {
                            if (isReply){
                                collectRequestId = PostApi.collectReply(reply.id, unCollectCallback);
                                Analytics.getInstance().logEvent("UI.Click.DetailBaseAct.CollectReply");
                            }
                            else {
                                collectRequestId = PostApi.collectPost(post.id, unCollectCallback);
                                Analytics.getInstance().logEvent("UI.Click.DetailBaseAct.CollectPost");
                            }
                        }
                        // Recorded after the call returns so onComplete can remove it and
                        // onDestroy can cancel it.
                        unCollectRequestId.set(collectRequestId);
                        AppUtils.addToLockedSet(unCollectRequestId.get(), lock, requestIds);
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }
            }
        });
    } // bindCollectView()


    @Override
    public void onBackPressed() {
        // Only delegates to the platform default.
        super.onBackPressed();
    }
} // class DetailBaseAct
