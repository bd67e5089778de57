/*
 * A WebView that collects the images on each loaded page and opens DetailImageAct at the tapped
 * one. After a page finishes, injected script passes each img source to the Java bridge registered
 * as imageListener and numbers the images from zero. A tap sends that number back. imageUrls is
 * the state shared by three callbacks: onPageFinished clears it, recordImage appends to it, and
 * clickImage reads it. shouldOverrideUrlLoading returns true, so the view never follows links.
 */
package com.lorsalix.petlove.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.view.detail.DetailImageAct;

import java.util.ArrayList;

public class ClickableWebView extends WebView
{
    /**
     * Holds file names in the order the script reports them, so position i belongs to the image
     * whose id the script set to i.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();

    public ClickableWebView(Context context) {
        super(context);
        initWebView();
    }

    public ClickableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public ClickableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView();
    }

    /**
     * All three constructors call this, so every instance gets the same settings, bridge and
     * client.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {
        WebSettings settings = getSettings();
        settings.setBlockNetworkImage(false);
        settings.setJavaScriptEnabled(true);
        // setMixedContentMode exists only from API 21, so older devices keep their default.
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath("AD/");
        // The name imageListener must match window.imageListener in the script injected after each
        // page load.
        addJavascriptInterface(new JsImageBridge(getContext()), "imageListener");

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Clearing before the script runs restarts numbering at zero, so a new page's ids
                // line up with list positions.
                imageUrls.clear();
                // 当页面加载完毕的时候，执行js代码给每个图片添加一个标识和一个点击事件
                loadUrl("javascript:(function(){"
                        + "var objs = document.getElementsByTagName(\"img\"); "
                        + "for(var i=0;i<objs.length;i++)  "
                        + "{"
                        + "    window.imageListener.recordImage(objs[i].src);"
                        + "    objs[i].id=i;"
                        + "    objs[i].onclick=function()"
                        + "    {"
                        + "        window.imageListener.clickImage(this.id);"
                        + "    }"
                        + "}"
                        + "})()");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 阻止在WebView里面加载网页
                return true;
            }
        });
    }

    // 构造一个类供webView里面的JS调用
    private class JsImageBridge {
        private Context context;
        private JsImageBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void clickImage(String position) {
            int index;
            try {
                // Ids are numbers set by the script; any other value is ignored.
                index = Integer.parseInt(position);
            } catch (NumberFormatException e) {
                return;
            }
            // Rejects ids that point past the list, such as a tap arriving after the list was
            // cleared for a new page.
            if (index < 0 || index >= imageUrls.size()) {
                return;
            }
            // The list and index go through AppUtils.putExtra rather than onto the Intent.
            Intent intent = new Intent(context, DetailImageAct.class);
            AppUtils.putExtra(DetailImageAct.LIST_EXTRA, imageUrls);
            AppUtils.putExtra(DetailImageAct.CURR_EXTRA, index);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        @JavascriptInterface
        public void recordImage(String url) {
            // Keeps only the text after the last slash, so ".../photos/cat.png" becomes "cat.png".
            // With no slash, lastIndexOf gives -1 and substring(0) keeps the whole string.
            int index = url.lastIndexOf("/");
            String filename = url.substring(index + 1);
            imageUrls.add(filename);
        }
    }
}
