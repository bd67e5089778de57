/*
 * A GridView that measures itself as tall as all of its rows, so that inside a scrolling container
 * it shows every item instead of scrolling on its own.
 */
package com.lorsalix.petlove.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 不滚动的GridView,显示所有内容
 */
public class ExpandedGridView extends GridView
{
	public ExpandedGridView(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	}

	public ExpandedGridView(Context context) { super(context); }

	public ExpandedGridView(Context context, AttributeSet attrs, int defStyle)
	{
	    super(context, attrs, defStyle);
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// AT_MOST with a very large size lets GridView add up every row's height. The value is
		// shifted right by two because a MeasureSpec keeps its mode in the top two bits.
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
