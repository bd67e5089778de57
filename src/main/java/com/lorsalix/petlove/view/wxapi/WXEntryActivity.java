/*
 * Declares an activity that adds nothing and inherits all behaviour from its superclass.
 */
package com.lorsalix.petlove.view.wxapi;

import com.umeng.weixin.a.a;

public class WXEntryActivity extends a {}
