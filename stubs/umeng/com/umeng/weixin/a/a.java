/*
 * Stand-in for the Umeng WeChat callback activity, which no registry serves. The real one receives
 * answers from the WeChat app; here nothing is ever shared to WeChat, so the activity shows nothing
 * and finishes at once. Own code, written from the callers (view/wxapi/WXEntryActivity extends it).
 */
package com.umeng.weixin.a;

import android.app.Activity;
import android.os.Bundle;

public class a extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
