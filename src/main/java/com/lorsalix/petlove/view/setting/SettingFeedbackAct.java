/*
 * Lets the user write a short feedback, report or error message about a post, a reply or nothing
 * in particular, and sends it through PostApi.reportUser. onCreate picks the title and hint from
 * the feedback type and loads the post or reply it concerns, either from saved state or from
 * extras read through AppUtils.removeExtra; onSaveInstanceState writes the same three keys back.
 * Input is capped by a unit count in which ASCII characters weigh 1 and others 2, and a counter
 * shows how much room is left. A send goes from onOptionsItemSelected to submitFeedback, whose
 * callback ends in showSubmitResult; ids of requests still running sit in pendingIds under lock so
 * onDestroy can cancel them. Contact lines below the editor copy a contact value to the clipboard
 * when their notice text is tapped.
 */
package com.lorsalix.petlove.view.setting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.util.NamedThread;
import com.lorsalix.petlove.cache.CachedHttpDispatcher.CacheRequest;
import com.lorsalix.petlove.cache.HttpDispatcher.ErrorCode;
import com.lorsalix.petlove.view.ThemedActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class SettingFeedbackAct extends ThemedActivity
{
    /**
     * Kind of message; it selects the title and hint in onCreate and the numeric type sent by
     * submitFeedback (REPORT 1, ERROR 2, NORMAL 3, anything else -2). INVILAD reaches the default
     * branch of the onCreate switch, so it gets the plain feedback title and hint.
     */
    public enum FeedbackType
    {
        INVILAD,
        NORMAL,
        REPORT,
        ERROR,
    }

    /**
     * Numeric codes passed to PostApi.reportUser: TYPE_* is the kind of message, SRC_* what it is
     * about.
     */
    private final int   TYPE_REPORT     = 1;
    private final int   TYPE_ERROR      = 2;
    private final int   TYPE_NORMAL     = 3;
    private final int   SRC_POST        = 1;
    private final int   SRC_REPLY       = 2;
    private final int   SRC_NORMAL      = 3;
    private PostApi.BoardItem postInfo;
    private PostApi.Author    replyInfo;

    /**
     * What the message is about; POST and REPLY make onCreate load postInfo or replyInfo from the
     * EXTRA_DATA entry, while NORMAL and INVILAD load nothing.
     */
    public enum SubmitType
    {
        INVILAD,
        POST,
        REPLY,
        NORMAL,
    }

    /**
     * Base that buildQueryUrl appends its encoded sql parameter to.
     */
    private static final String QUERY_URL = "http://203.0.113.10:48011/dbgatequery?db=feedback&resultfmt=html";

    private SubmitType submitType;
    private FeedbackType feedbackType;

    /**
     * Keys shared by the incoming extras and the saved instance state; EXTRA_DATA holds an object
     * in the extras but a JSON string in saved state.
     */
    public static String EXTRA_DATA = "data";
    public static String EXTRA_SRC_TYPE = "srctype";
    public static String EXTRA_REPORT_TYPE = "reporttype";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_feedback_act);

        // On recreation the type comes from the Bundle written by onSaveInstanceState; on first
        // start it is read through AppUtils.removeExtra instead of the intent.
        feedbackType = savedInstanceState != null ? (SettingFeedbackAct.FeedbackType) savedInstanceState.getSerializable(EXTRA_REPORT_TYPE) : (SettingFeedbackAct.FeedbackType) AppUtils.removeExtra(EXTRA_REPORT_TYPE);
        String title;
        String hint;
        switch (feedbackType) {
            case REPORT:
                title = getString(R.string.detail_widget_report);
                hint = getString(R.string.write_feedback_report);
                break;
            case ERROR:
                title = getString(R.string.detail_widget_error);
                hint = getString(R.string.write_feedback_error);
                break;
            case NORMAL:
            default:
                title = getString(R.string.feedback);
                hint = getString(R.string.feedback_edit_notice);
                break;
        }
        submitType = savedInstanceState != null ? (SubmitType) savedInstanceState.getSerializable(EXTRA_SRC_TYPE) : (SubmitType) AppUtils.removeExtra(EXTRA_SRC_TYPE);
        switch (submitType) {
            case POST:
                // Saved state keeps the object as JSON, so it is parsed back into the class that
                // matches submitType.
                postInfo = savedInstanceState != null ? JSON.parseObject(savedInstanceState.getString(EXTRA_DATA), PostApi.BoardItem.class) : (PostApi.BoardItem) AppUtils.removeExtra(EXTRA_DATA);
                break;
            case REPLY:
                replyInfo = savedInstanceState != null ? JSON.parseObject(savedInstanceState.getString(EXTRA_DATA), PostApi.Author.class) : (PostApi.Author) AppUtils.removeExtra(EXTRA_DATA);
                break;
            default:
                break;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ViewUtils.tintDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().trackEvent("UI.Click.SettingFeedbackAct.Back");
                SettingFeedbackAct.this.onBackPressed();
            }
        });

        TextView titleView = findViewById(R.id.title);
        titleView.setText(title);

        final TextView noticeView = findViewById(R.id.notice);
        noticeView.setText("0/60");

        // Unit budget for the editor: ASCII characters cost 1 unit and others 2, so 120 units hold
        // 60 non-ASCII characters or 120 ASCII ones.
        final int ALLOW_UNITS = 120;
        final EditText editText = findViewById(R.id.editText);
        editText.setHint(hint);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = editText.getText().toString();
                // Shows the remaining room in non-ASCII characters, rounding half a slot up: empty
                // text gives (120-0+1)/2 = 60, "a" gives (120-1+1)/2 = 60, and a single CJK
                // character gives (120-2+1)/2 = 59.
                noticeView.setText((ALLOW_UNITS - countUnits(text) + 1) / 2 + "/60");

                if(menuSendItem == null) // a recreated screen restores its text before the menu exists
                    return;
                // The send label is dimmed while the box is empty and drawn in the normal
                // foreground color once it holds text.
                if(s.length() == 0)
                {
                    menuSendItem.setTitle(ViewUtils.formatColoredText(context, R.string.cmn_menu_send, R.attr.cr_text_light));
                }
                else
                {
                    menuSendItem.setTitle(ViewUtils.formatColoredText(context, R.string.cmn_menu_send, R.attr.cr_foreground));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        // The filter applies the same 1-or-2 weighting as countUnits to every edit, against the
        // same 120-unit budget.
        editText.setFilters(new InputFilter[] { new MaxLengthFilter(ALLOW_UNITS) });

        // Each contact block builds "prefix value  notice", makes only the notice part clickable,
        // and on a tap shows a toast and puts just the value on the clipboard; the four blocks
        // below repeat this with other string resources.
        TextView qqView = findViewById(R.id.qq);
        String notice = getResources().getString(R.string.feedback_contact_click_to_copy);
        final String qq = getResources().getString(R.string.feedback_app_qq);
        String content = getResources().getString(R.string.feedback_contact_qq_prefix) + " " + qq + "  " + notice;
        SpannableString spannableString = new SpannableString(content);
        ClickableSpan clickableSpan = new ClickableSpan()
        {
            public void onClick(View view)
            {
                Toast.makeText(SettingFeedbackAct.this, getResources().getString(R.string.feedback_contact_copied), Toast.LENGTH_SHORT).show();
                view.invalidate();
                ClipboardManager cmb = (ClipboardManager)SettingFeedbackAct.this.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("contact", qq));
            }
        };
        // The span covers the first occurrence of the notice text, which is the appended one
        // unless the prefix or value already contains that same text.
        spannableString.setSpan(clickableSpan, content.indexOf(notice), content.indexOf(notice) + notice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        qqView.setText(spannableString);
        //注意 一定要设置 setMovementMethod
        qqView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView qq_communityView = findViewById(R.id.qq_community);
        String notice_qq_community = getResources().getString(R.string.feedback_contact_click_to_copy);
        final String qq_community = getResources().getString(R.string.feedback_app_qq_community);
        String content_qq_community = getResources().getString(R.string.feedback_contact_qq_community) + " " + qq_community + "  " + notice_qq_community;
        SpannableString spannableString_qq_community = new SpannableString(content_qq_community);
        ClickableSpan clickableSpan_qq_community = new ClickableSpan()
        {
            public void onClick(View view)
            {
                Toast.makeText(SettingFeedbackAct.this, getResources().getString(R.string.feedback_contact_copied), Toast.LENGTH_SHORT).show();
                view.invalidate();
                ClipboardManager cmb = (ClipboardManager)SettingFeedbackAct.this.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("contact", qq_community));
            }
        };
        spannableString_qq_community.setSpan(clickableSpan_qq_community, content_qq_community.indexOf(notice_qq_community), content_qq_community.indexOf(notice_qq_community) + notice_qq_community.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        qq_communityView.setText(spannableString_qq_community);
        //注意 一定要设置 setMovementMethod
        qq_communityView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView weixinView = findViewById(R.id.weixin);
        String weixin_notice = getResources().getString(R.string.feedback_contact_click_to_copy);
        final String weixin = getResources().getString(R.string.feedback_app_weixin);
        String weixin_content = getResources().getString(R.string.feedback_contact_weixin_prefix) + " " + weixin + "  " + weixin_notice;
        SpannableString weixin_spannableString = new SpannableString(weixin_content);
        ClickableSpan weixin_clickableSpan = new ClickableSpan()
        {
            public void onClick(View view)
            {
                Toast.makeText(SettingFeedbackAct.this, getResources().getString(R.string.feedback_contact_copied), Toast.LENGTH_SHORT).show();
                view.invalidate();
                ClipboardManager cmb = (ClipboardManager)SettingFeedbackAct.this.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("contact", weixin));
            }
        };
        weixin_spannableString.setSpan(weixin_clickableSpan, weixin_content.indexOf(weixin_notice), weixin_content.indexOf(weixin_notice) + weixin_notice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        weixinView.setText(weixin_spannableString);
        //注意 一定要设置 setMovementMethod
        weixinView.setMovementMethod(LinkMovementMethod.getInstance());


        TextView weixingroupeView = findViewById(R.id.weixingroup);
        String weixingroup_notice = getResources().getString(R.string.feedback_contact_click_to_copy);
        final String weixingroup = getResources().getString(R.string.feedback_app_weixin_group);
        String weixingroup_content = getResources().getString(R.string.feedback_contact_weixingroup_prefix) + " " + weixingroup + "  " + weixingroup_notice;
        SpannableString weixingroup_spannableString = new SpannableString(weixingroup_content);
        ClickableSpan weixingroup_clickableSpan = new ClickableSpan()
        {
            public void onClick(View view)
            {
                Toast.makeText(SettingFeedbackAct.this, getResources().getString(R.string.feedback_contact_copied), Toast.LENGTH_SHORT).show();
                view.invalidate();
                ClipboardManager cmb = (ClipboardManager)SettingFeedbackAct.this.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("contact", weixingroup));
            }
        };
        weixingroup_spannableString.setSpan(weixingroup_clickableSpan, weixingroup_content.indexOf(weixingroup_notice), weixingroup_content.indexOf(weixingroup_notice) + weixingroup_notice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        weixingroupeView.setText(weixingroup_spannableString);
        //注意 一定要设置 setMovementMethod
        weixingroupeView.setMovementMethod(LinkMovementMethod.getInstance());

        
        TextView emailView = findViewById(R.id.email);
        String email_notice = getResources().getString(R.string.feedback_contact_click_to_copy);
        final String email = getResources().getString(R.string.feedback_app_email);
        String email_content = getResources().getString(R.string.feedback_contact_email_prefix) + " " + email + "  " + email_notice;
        SpannableString email_spannableString = new SpannableString(email_content);
        ClickableSpan email_clickableSpan = new ClickableSpan()
        {
            public void onClick(View view)
            {
                Toast.makeText(SettingFeedbackAct.this, getResources().getString(R.string.feedback_contact_copied), Toast.LENGTH_SHORT).show();
                view.invalidate();
                ClipboardManager cmb = (ClipboardManager)SettingFeedbackAct.this.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("contact", email));
            }
        };
        email_spannableString.setSpan(email_clickableSpan, email_content.indexOf(email_notice), email_content.indexOf(email_notice) + email_notice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        emailView.setText(email_spannableString);
        //注意 一定要设置 setMovementMethod
        emailView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Keeps the send item in menuSendItem so the text watcher and showSubmitResult can recolor or
     * relabel it; it starts dimmed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_1, menu);

        MenuItem m = menu.findItem(R.id.menuItem1);
        m.setTitle(ViewUtils.formatColoredText(context, R.string.cmn_menu_send, R.attr.cr_text_light));

        menuSendItem = m;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any menu selection within minIntervalMs (1000 ms) of the previous one is swallowed, and
        // the timestamp is updated before the item id is checked, so a quick second tap on any
        // item is ignored.
        if(System.currentTimeMillis() - lastSubmitTime < minIntervalMs)
            return true;
        lastSubmitTime = System.currentTimeMillis();

        if( item.getItemId() == R.id.menuItem1 )
        {
            Analytics.getInstance().trackEvent("UI.Click.SettingFeedbackAct.Commit");

            // While a request is in flight the title reads feedback_applying; this drops further
            // sends until showSubmitResult changes the title back or closes the screen.
            if(item.getTitle().toString().equals(getString(R.string.feedback_applying)))
            {
                return true;
            }

            EditText editText = findViewById(R.id.editText);
            if(editText.length() == 0)
            {
                AppUtils.showToast(R.string.input_empty);
                return true;
            }

            String content = editText.getText().toString();
            // For post-related messages the post id is appended to the text as well as sent as
            // reportedId.
            if (submitType == SubmitType.POST && postInfo != null) {
                content += " postid is " + postInfo.id;
            }
            
            submitFeedback(content);
            
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            item.setTitle(getResources().getString(R.string.feedback_applying));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps submitType to the target id and source code: POST gives postInfo.id and 1, REPLY
     * replyInfo.id and 2, NORMAL 0 and 3, any other value -2 and -2. The request is started with a
     * callback that records success and reports the outcome once it completes; if starting it
     * throws, failure is shown at once.
     */
    private void submitFeedback(String content)
    {
        int reportedId;
        int reportedType;
        if (submitType == SubmitType.POST) {
            reportedId = postInfo.id;
            reportedType = SRC_POST;
        } else {
            reportedId = -2;
            reportedType = -2;
            
        }
        
        if (submitType == SubmitType.REPLY) {
            reportedId = replyInfo.id;
            reportedType = SRC_REPLY;
        }else if (submitType == SubmitType.NORMAL){
            reportedId = 0;
            reportedType = SRC_NORMAL;
        }
        int type;
        if (feedbackType == FeedbackType.REPORT) {
            type = TYPE_REPORT;
        } else if (feedbackType == FeedbackType.ERROR) {
            type = TYPE_ERROR;
        } else if (feedbackType == FeedbackType.NORMAL) {
            type = TYPE_NORMAL;
        } else {
            type = -2;
        }
        try {
            // The callback is built before reportUser returns the task id, so it reads the id
            // through this holder, which is filled right after the call.
            final AtomicLong taskid = new AtomicLong(0);
            final long id = PostApi.reportUser(reportedId, reportedType, type, content, new PostApi.Callback() {
                boolean    succeeded = false;
                @Override
                public boolean onResponse(CacheRequest[] request, int index, ErrorCode code, PostApi.Response resp, boolean serverError)
                {
                    // Success needs both the transport status and the response code to pass; any
                    // other response leaves succeeded false.
                    if (PostApi.getStatusCode(code) && PostApi.isSuccessCode(resp.code)) {
                        succeeded = true;
                        return false;
                    }
                    return false;
                }

                @Override
                public void onComplete(CacheRequest[] request)
                {
                    super.onComplete(request);
                    // The finished task leaves pendingIds so onDestroy no longer tries to cancel
                    // it.
                    AppUtils.removeFromLockedSet(taskid.get(), lock, pendingIds);
                    showSubmitResult(succeeded);
                }
            });

            taskid.set(id);
            // Registered under lock so onDestroy can cancel the request if the screen goes away
            // first.
            AppUtils.addToLockedSet(id, lock, pendingIds);
        } catch (Exception ex) {
            ex.printStackTrace();
            showSubmitResult(false);
        }

    }

    /**
     * On success shows the done label and a toast, pauses 800 ms on the calling thread, then
     * finishes with RESULT_OK. On failure restores the dimmed send label, which also lifts the
     * in-progress check in onOptionsItemSelected, and shows a network error toast. Each UI change
     * is handed to postCallback.
     */
    private void showSubmitResult(boolean succeeded)
    {
        if (succeeded) {
            postCallback(new PetLoveUtils.Callback()
            {
                @Override
                public void execute()
                {
                    menuSendItem.setTitle(getResources().getString(R.string.feedback_done));
                    AppUtils.showToast(getString(R.string.toast_feedback_commit));
                }
            });

            // The pause gives the done label and toast time to be seen before the screen closes;
            // any exception from the sleep is ignored and the screen still closes.
            try { NamedThread.sleep(800); }
            catch(Exception e) { }

            postCallback(new PetLoveUtils.Callback()
            {
                @Override
                public void execute() { setResult(RESULT_OK); finish(); }
            });
        } else {
            postCallback(new PetLoveUtils.Callback()
            {
                @Override
                public void execute()
                {
                    menuSendItem.setTitle(ViewUtils.formatColoredText(context, R.string.cmn_menu_send, R.attr.cr_text_light));
                    AppUtils.showToast(R.string.feedback_internet_exception);
                }
            });
        }
    }

    /**
     * Builds a URL carrying an INSERT into the feedback table: app label, version name, current
     * time, device model, OS release, the escaped contentType, a fixed caption and the escaped
     * content fill the eight positional slots, and the whole statement is encoded with urlEncode
     * into the sql parameter.
     */
    public static String buildQueryUrl(String content, String contentType)
    {
        String stmt = "INSERT INTO feedback(app, ver, commit_time, machine, osver, type, caption, content) VALUES ('%1$s', '%2$s', '%3$s', '%4$s', '%5$s', '%6$s', '%7$s', '%8$s')";
        final String app = "妈妈咪呀_Android";
        final String caption = "no special";
        stmt = String.format(stmt, app, AppUtils.getVersionName(AppMain.getInstance()), AppUtils.currentDateTime(), android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, escapeSqlLiteral(contentType), caption, escapeSqlLiteral(content));
        return QUERY_URL + "&sql=" + urlEncode(stmt, "utf-8");
    }

    // Doubles single quotes so a value cannot end its SQL string literal early
    private static String escapeSqlLiteral(String value)
    {
        // A null value stays null, which String.format prints as the word null. Example: it's
        // becomes it''s.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Turns URLEncoder's form encoding into path-style percent encoding: a space, which URLEncoder
     * writes as +, becomes %20, * becomes %2A, and ~ and / stay literal. Example: "a b/c*" gives
     * "a+b%2Fc*" from URLEncoder, then "a%20b/c%2A". A literal + in the input is already %2B, so
     * the + replacement only affects spaces. Null gives an empty string; an unknown encoding name
     * becomes IllegalArgumentException.
     */
    public static String urlEncode(String s, String encoding)
    {
        try
        {
            return s == null ? "" : URLEncoder.encode(s, encoding).replace(" ", "%20").replace("+", "%20").replace("*", "%2A").replace("%7E", "~").replace("%2F", "/");
        }
        catch(UnsupportedEncodingException e) { throw new IllegalArgumentException("Failed to encode the URI.", e); }
    }
    
    /**
     * Weighs each char: below 128 counts 1, anything else 2, so "ab" plus one CJK character is 4
     * units; a character outside the BMP is two chars and counts 4.
     */
    private int countUnits(String content)
    {
        int allow = 0;
        for (int i = 0; i < content.length(); i++) {
            if (content.charAt(i) < 128) {
                allow++;
            } else {
                allow += 2;
            }
        }
        return allow;
    }


    /**
     * Applies the countUnits weighting to the whole field: it first totals the existing text,
     * stopping once past the limit, then adds input chars one by one while the total stays within
     * maxLength.
     */
    private static class MaxLengthFilter implements InputFilter
    {
        private int maxLength;

        public MaxLengthFilter(int maxLength) { this.maxLength = maxLength; }

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            int allow = 0;
            int i = 0;

            //先计算目标字符已占用的长度(CJK字符算2长度)
            while(allow <= maxLength && i < dest.length())
            {
                if (dest.charAt(i) < 128) allow++;
                else                        allow += 2;

                i++;
            }

            //如果已经超过则抛弃目标内容
            if(allow > maxLength) return dest.subSequence(0, i - 1);

            //尝试加入输入内容
            int j = 0;
            // Example with maxLength 120 and 119 units already used: input "ab" adds a (120), then
            // b (121) and stops at j = 2, so j - 1 keeps only "a"; a single CJK character reaches
            // 121 at j = 1 and is dropped entirely.
            while(allow <= maxLength && j < source.length())
            {
                if (source.charAt(j) < 128) allow++;
                else                          allow += 2;

                j++;
            }

            if (allow > maxLength)
                return source.subSequence(0, j - 1);
            else
                return source.subSequence(0, j);
        }
    }

    /**
     * Guards pendingIds, which submitFeedback and its callback change and onDestroy reads; the
     * AppUtils helpers take both.
     */
    protected ReentrantLock lock = new ReentrantLock();
    protected TreeSet<Long> pendingIds = new TreeSet();

    private MenuItem menuSendItem;

    /**
     * Minimum gap between handled menu selections and the time of the last one, both used by
     * onOptionsItemSelected.
     */
    long minIntervalMs = 1000;
    long lastSubmitTime = 0;

    public SettingFeedbackAct() {
        super(SettingFeedbackAct.class.getName());
    }

    /**
     * Saves both enums plus, as JSON, replyInfo for REPLY or postInfo otherwise, matching what
     * onCreate parses; for NORMAL that is postInfo, which is left null there.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_REPORT_TYPE, feedbackType);
        outState.putSerializable(EXTRA_SRC_TYPE, submitType);
        outState.putString(EXTRA_DATA, JSON.toJSONString(submitType == SubmitType.REPLY ? replyInfo : postInfo));
    }

    /**
     * Cancels every request still listed in pendingIds, using an array taken from the set under
     * lock.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        PostApi.cancelTasks(AppUtils.toLongArray(lock, pendingIds));
    }
}
