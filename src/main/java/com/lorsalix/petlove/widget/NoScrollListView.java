package com.lorsalix.petlove.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * controls您的ListView,and set listView no vertical scroll and let controls scroll
 * You can directly let listview inside a surface containing the slip inside the controls
 *
 */
public class NoScrollListView extends ListView
{

    public NoScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollListView(Context context) {
        super(context);
    }

    public NoScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Lets the list measure every row at full height so it can sit inside another scrolling view.
     * The >> 2 keeps the size within MeasureSpec's lower 30 bits, because the top two bits hold
     * the mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //传入一个很大的值,并且设置成AT_MOST模式(至多,就是能多大就多大)
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
