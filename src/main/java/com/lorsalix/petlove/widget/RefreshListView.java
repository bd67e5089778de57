/*
 * A ListView with a pull-down refresh header and a pull-up load-more footer, both added in
 * initView. onTouchEvent follows vertical drags by raw Y. At the top it changes the header height,
 * and at the bottom the footer margin, each damped by PULL_RESISTANCE. On release it fires the
 * listener when past a threshold, then animates back with one shared Scroller. computeScroll
 * applies that Scroller to the header or the footer, as scrollMode says. Callers must answer each
 * callback with finishRefresh, finishLoadMore or finishLoadMoreWithNoData; these clear the busy
 * flags and retract after 500 ms. A fling that stops on the last row also triggers load-more.
 */
package com.lorsalix.petlove.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Scroller;

import com.lorsalix.petlove.R;

public class RefreshListView extends ListView implements AbsListView.OnScrollListener
{
    // --------------------------------------------------------------------------------------------
    // 常数
    // --------------------------------------------------------------------------------------------
    private static final int MODE_HEADER = 0;
    private static final int MODE_FOOTER = 1;
    private static final int SCROLL_DURATION = 400; // 滚动动画持续时间（回弹效果等）
    private static final int FOOTER_TRIGGER_MARGIN = 50;    // 底部载入触发留空区域大小
    /**
     * A finger move of 18 px changes the header or footer by 10.
     */
    private static final float PULL_RESISTANCE = 1.8f;      // 下拉阻力系数
    // --------------------------------------------------------------------------------------------
    private Context context;
	private Scroller scroller;
	private LoadMoreFooter footerView;
	private PullRefreshHeader headerView;
	private ViewGroup headerContent;		// 顶部内容View（不包括空白部分）
	private ViewGroup footerContent;		// 底部内容View（不包括空白部分）
	private OnRefreshListener refreshListener;
	/**
	 * Stays 0 until the first global layout. It is the refresh threshold and the height the header
	 * rests at while refreshing.
	 */
	private int headerHeight;				// 顶部布局高度
	private int footerHeight;				// 底部布局高度
	/**
	 * Cached from onScroll. The count includes the header and footer views, so the last position
	 * is the footer.
	 */
	private int totalItemCount;				// item数量
	private boolean refreshEnabled = true;	// 是否启用下拉刷新功能
	private boolean refreshing = false;		// 是否正在刷新
	private boolean loadMoreEnabled = true;		 // 是否启用加载更多功能
	private boolean loadingMore = false;		// 是否正在加载更多
	private boolean noMoreData = false;			// 加载更多没有更多数据
	private int scrollMode = MODE_HEADER;	// 滚动模式（MODE_HEADER or MODE_FOOTER）
	/**
	 * Set by a fling and cleared when the user scrolls by touch, so only a fling that ends at the
	 * bottom auto-loads.
	 */
	private boolean touchScrolling = false;	// 列表停止前是否经过惯性滑动（fling）
	private boolean autoLoadMore = true;	// 到底自动加载更多
	/**
	 * -1 means no gesture is in progress.
	 */
	private float lastTouchY = -1;			// 触摸点记录
	private boolean pendingUpdate = false;
	/**
	 * Posts the delayed retractions that the finish methods schedule.
	 */
	private Handler handler = new Handler();

	/**
	 * onRefresh comes from releasing a pulled header; onLoadMore comes from releasing a pulled
	 * footer or from a fling ending at the bottom.
	 */
	public interface OnRefreshListener {
		void onRefresh();
		void onLoadMore();
	}

	public RefreshListView(Context context) {
		super(context);
		initView(context);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public RefreshListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	/**
	 * The content heights can only be read after layout, so a one-shot global layout listener
	 * stores them and then removes itself.
	 */
	@SuppressWarnings("deprecation")
	private void initView(Context context) {
		this.context = context;
		this.scroller = new Scroller(this.context, new DecelerateInterpolator());
		setOnScrollListener(this);
		
		headerView = new PullRefreshHeader(this.context);
		headerContent = headerView.findViewById(R.id.header_content);
		this.addHeaderView(headerView);
		footerView = new LoadMoreFooter(this.context);
		footerContent = footerView.findViewById(R.id.footer_content);
		this.addFooterView(footerView);

		ViewTreeObserver vto = headerView.getViewTreeObserver(); 
		if (vto != null) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				public void onGlobalLayout()
				{
					headerHeight = headerContent.getHeight();
					footerHeight = footerContent.getHeight();

					ViewTreeObserver obs = getViewTreeObserver();
					if (obs != null) {
						// Before API 16 the removal method had the older name
						// removeGlobalOnLayoutListener.
						if (Build.VERSION.SDK_INT < 16) {
							obs.removeGlobalOnLayoutListener(this); 
						} else {
							obs.removeOnGlobalLayoutListener(this);
						}
					}
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean isTouchTop = false;
		boolean isTouchBottom = false;
		// Covers a gesture whose ACTION_DOWN was not seen here; the first move then gives a delta
		// of 0.
		if (lastTouchY == -1) {
			lastTouchY = ev.getRawY();
		}
		if (getFirstVisiblePosition() == 0) {
			isTouchTop = true;
		}
		if (getLastVisiblePosition() == totalItemCount - 1) {
			isTouchBottom = true;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Each move uses only the distance since the previous event, because lastTouchY is
			// updated at once.
			float deltaY = ev.getRawY() - lastTouchY;
			lastTouchY = ev.getRawY();
			// Moving down first shrinks a footer that is already pulled out; only otherwise does
			// it grow the header at the top.
			if (deltaY > 0) {
				// 下拉
				if (isTouchBottom && footerView.getFooterMargin() > 0) {
					pullFooter(-deltaY / PULL_RESISTANCE);
				}
				else if (isTouchTop) {
					pullHeader(deltaY / PULL_RESISTANCE);
				}
			}
			// Moving up first shrinks a visible header; only otherwise does it pull the footer out
			// at the bottom.
			if (deltaY < 0) {
				// 上滑回去
				if (isTouchTop && headerView.getHeaderHeight() > 0) {
					pullHeader(deltaY / PULL_RESISTANCE);
				}
				else if (isTouchBottom) {
					pullFooter(-deltaY / PULL_RESISTANCE);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (isTouchTop) {
				scrollHeaderBack();
			}
			if (isTouchBottom) {
				scrollFooterBack();
			}
			lastTouchY = -1;
			break;
		case MotionEvent.ACTION_UP:
			if (isTouchTop) {
				// Refresh fires only when the header was pulled beyond its content height, and not
				// while a refresh is already running.
				if (!refreshing && refreshEnabled && headerView.getHeaderHeight() > headerHeight) {
					triggerRefresh();
				}
				scrollHeaderBack();
			}
			if (isTouchBottom) {
				if (!loadingMore && loadMoreEnabled && footerView.getFooterMargin() > FOOTER_TRIGGER_MARGIN) {
					triggerLoadMore();
				}
				scrollFooterBack();
			}
			lastTouchY = -1;
			break;
		}
		// The event always reaches ListView as well, so the list still scrolls normally.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll()
	{
		// Header and footer share one Scroller, so starting one animation replaces the other;
		// scrollMode decides which view gets the value.
		if (scroller.computeScrollOffset()) {
			if (scrollMode == MODE_HEADER) {
				headerView.setHeaderHeight(scroller.getCurrY());
			} else {
				footerView.setFooterMargin(scroller.getCurrY());
			}
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		switch (scrollState)
		{
		case OnScrollListener.SCROLL_STATE_FLING:
			touchScrolling = true;
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			// getCount includes the header and footer, so this matches only when the footer row is
			// visible.
			if (touchScrolling && !loadingMore && loadMoreEnabled && autoLoadMore && getLastVisiblePosition() == getCount() - 1) {
				triggerLoadMore();
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			touchScrolling = false;
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		this.totalItemCount = totalItemCount;
	}

	// ----------------------------------------------------------------------------------------
	// 基本接口方法
	// ----------------------------------------------------------------------------------------
	/**
	 * 发送加载更多请求前一定要调用
	 * @param enable true 启用上滑加载更多功能，如果没有更多数据请调用finishLoadMoreWithNoData()
	 */
	public void setLoadMoreEnable(boolean enable)
	{
		// Clears loadingMore as well, so any call resets the busy flag, whichever value is passed.
		this.loadMoreEnabled = enable;
		this.loadingMore = false;
		if (!enable) {
			footerView.collapse();
		} else {
			footerView.expand();
			// Puts the footer back to state 0, the same state finishLoadMore and resetFooter use.
			footerView.setFooterState(0);
		}
	}

	/** 启用顶部下拉刷新功能 **/
	public void setRefreshEnable(boolean enable)
	{
		this.refreshEnabled = enable;
		// INVISIBLE hides the content but keeps its layout space.
		headerContent.setVisibility(enable ? VISIBLE : INVISIBLE);
	}

	/** 一定要调用，加载更多才会有效 **/
	public void finishLoadMore()
	{
		// noMoreData is cleared even when no load was running. The footer state and the retraction
		// change only when loadingMore was set.
		noMoreData = false;
		if (loadingMore) {
			loadingMore = false;
			footerView.setFooterState(0);
			handler.postDelayed(new Runnable() {

				@Override
				public void run()
				{
					scrollFooterBack();
				}
			}, 500);
		}
	}

	/** 已经没有更多数据可以加载了，无需额外调用finishLoadMore() **/
	public void finishLoadMoreWithNoData()
	{
		// Unlike finishLoadMore, this applies whether or not a load was running, and shows footer
		// state 2.
		noMoreData = true;
		loadingMore = false;
		footerView.setFooterState(2);
		handler.postDelayed(new Runnable() {

			@Override
			public void run()
			{
				scrollFooterBack();
			}
		}, 500);
	}

	/**
	 * 必须在访问接口后调用
	 */
	public void finishRefresh()
	{
		// Does nothing unless a refresh is running; the header retracts after a 500 ms pause.
		if (refreshing) {
			refreshing = false;
			headerView.setHeaderState(-1);
			handler.postDelayed(new Runnable() {

				@Override
				public void run()
				{
					scrollHeaderBack();
				}
			}, 500);
		}
	}

	public void setOnRefreshListener(OnRefreshListener l)
	{
		refreshListener = l;
	}

	public void showFooterNoMore()
	{
		footerView.setFooterState(2);
	}

	public void resetFooter()
	{
		footerView.setFooterState(0);
	}

	private void triggerRefresh()
	{
		// refreshing is set before the listener check, so without a listener it stays true until
		// finishRefresh.
		refreshing = true;
		if (refreshEnabled && refreshListener != null) {
			headerView.setHeaderState(2);
			refreshListener.onRefresh();
		}
	}

	private void triggerLoadMore()
	{
		// loadingMore is likewise set even when no listener is registered.
		loadingMore = true;
		if (loadMoreEnabled && refreshListener != null) {
			footerView.setFooterState(1);
			refreshListener.onLoadMore();
		}
	}

	public boolean isLoadingMore()
	{
		return loadingMore;
	}

	public boolean isRefreshing()
	{
		return refreshing;
	}

	// --------------------------------------------------------------------------------------------
	// 内部方法
	// --------------------------------------------------------------------------------------------
    private void scrollHeaderBack()
    {
        int start = headerView.getHeaderHeight();
        // During a refresh the header settles at its content height so it stays visible; otherwise
        // it collapses to 0.
        int end = refreshing ? headerHeight : 0;
        // Brings back a footer that pullHeader collapsed during the drag.
        if (!refreshing && loadMoreEnabled) {
            footerView.expand();
        }
        scrollMode = MODE_HEADER;
        scroller.startScroll(0, start, 0, end - start, SCROLL_DURATION);
        invalidate();
    }

    private void scrollFooterBack()
    {
        int start = footerView.getFooterMargin();
        if (start == 0) return;             // 防止重复调用
        scrollMode = MODE_FOOTER;
        scroller.startScroll(0, start, 0, 0 - start, SCROLL_DURATION);
        invalidate();
    }

    private void pullHeader(float deltaY)
    {
        headerView.setHeaderHeight(headerView.getHeaderHeight() + (int)deltaY);
        // 当header增加到一定程度时折叠底部加载更多部分，防止滚动冲突
        if (footerView.isExpanded() && headerView.getHeaderHeight() > headerHeight * 0.4) {
            footerView.collapse();
        }

        if (refreshEnabled && !refreshing) {
			// Header state 1 past the content height, otherwise 0; the state is left alone while
			// refreshing or when refresh is disabled.
			if (headerView.getHeaderHeight() > headerHeight) {
				headerView.setHeaderState(1);
			} else {
				headerView.setHeaderState(0);
			}
		}
        // Keeps the list pinned to its first row while the header grows.
        setSelection(0);
    }

    private void pullFooter(float deltaY)
    {
        int deltaFooterMargin = footerView.getFooterMargin() + (int)deltaY;
        if (loadMoreEnabled && !loadingMore) {
			// The state is chosen from the margin before this move is applied.
			if (footerView.getFooterMargin() > FOOTER_TRIGGER_MARGIN) {
				footerView.setFooterState(3);
			} else {
				footerView.setFooterState(noMoreData ? 2 : 0);
			}
		}
        footerView.setFooterMargin(deltaFooterMargin);
    }
}
