/*
 * A ListView with a hidden header and footer that the user drags into view at the top or bottom to
 * start a refresh or a load-more. onScroll records whether the list rests at the top or bottom,
 * filtered by the function mask. onTouchEvent uses those flags to pick header or footer, and moves
 * one shared state through DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING, showing the
 * view through its top padding. Releasing in RELEASE_TO_REFRESH calls the listener, and
 * stopRefreshing hides both views again. Each touch event is still passed to ListView, so the list
 * scrolls as usual.
 */
package com.lorsalix.petlove.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorsalix.petlove.R;

public class ScrollListView extends ListView implements AbsListView.OnScrollListener
{
    /**
     * Bits for setFunctionMask; OR them together to enable both ends.
     */
    public static final int MODE_NONE   = 0x00;
    public static final int MODE_TOP    = 0x01;
    public static final int MODE_BOTTOM = 0x02;

    private static final int DEFAULT_MODE = MODE_TOP;

    private View        headerView;
    private ImageView   headerArrow;
    private int         headerHeight;

    private View        footerView;
    private ImageView   footerArrow;
    private int         footerHeight;

    private RotateAnimation arrowUpAnim;
    private RotateAnimation arrowDownAnim;
    private RotateAnimation loadingAnim;

    /**
     * Y position where the current gesture began; drag offsets are measured from it.
     */
    private int             touchStartY;
    /**
     * Set when a drag passes the release threshold, so that dropping back to PULL_TO_REFRESH plays
     * the arrow-down animation once.
     */
    private boolean         flipped;
    private boolean         touching;
    /**
     * One state shared by header and footer; setHeaderState and setFooterState both write it.
     */
    private RefreshState    state;
    private boolean         atTop;
    private boolean         atBottom;
    /**
     * Each pull direction notifies the listener at most once per gesture; the flags are cleared on
     * up or cancel.
     */
    private boolean         pullUpNotified;
    private boolean         pullDownNotified;
    private int             functionMask = MODE_NONE | MODE_TOP | MODE_BOTTOM;
    private RefreshListener refreshListener;

    enum RefreshState
    {
        INVALID,
        RELEASE_TO_REFRESH,
        PULL_TO_REFRESH,
        REFRESHING,
        DONE,
    }

    public ScrollListView(Context context)
    {
        super(context);
        init(context);
    }

    public ScrollListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        setOverScrollMode(OVER_SCROLL_ALWAYS);
        TypedArray t = context.obtainStyledAttributes(R.styleable.palette);
        // The cache colour hint comes from the theme's palette styleable, with a fallback colour
        // if that attribute is unset.
        setCacheColorHint(t.getColor(18, 0xffff8080));
        t.recycle();

        headerView = LayoutInflater.from(context).inflate(R.layout.widget_scrolllistview_header, null);
        headerArrow = headerView.findViewById(R.id.ivRefresh);
        headerArrow.setMinimumWidth(70);
        headerArrow.setMinimumHeight(50);
        // The header is measured before layout to learn its natural height. A top padding of minus
        // that height then hides it above the first row.
        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        headerView.setPadding(0, -1*headerHeight, 0, 0);
        headerView.invalidate();
        // Added as not selectable, so the header does not act as a clickable list item.
        addHeaderView(headerView, null, false);

        // The footer reuses the header layout and is hidden the same way.
        footerView = LayoutInflater.from(context).inflate(R.layout.widget_scrolllistview_header, null);
        footerArrow = footerView.findViewById(R.id.ivRefresh);
        footerArrow.setMinimumWidth(70);
        footerArrow.setMinimumHeight(50);
        measureView(footerView);
        footerHeight = footerView.getMeasuredHeight();
        footerView.setPadding(0, -1*footerHeight, 0, 0);
        footerView.invalidate();
        addFooterView(footerView, null, false);
        setOnScrollListener(this);

        // The arrow turns to -180 degrees when the pull passes the threshold and back when it
        // drops under it. fillAfter keeps the end rotation in place.
        arrowUpAnim = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        arrowUpAnim.setInterpolator(new LinearInterpolator());
        arrowUpAnim.setDuration(250);
        arrowUpAnim.setFillAfter(true);

        arrowDownAnim = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        arrowDownAnim.setInterpolator(new LinearInterpolator());
        arrowDownAnim.setDuration(200);
        arrowDownAnim.setFillAfter(true);

        // Spins without end while refreshing, until a later state change calls clearAnimation.
        loadingAnim = new RotateAnimation(-180, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        loadingAnim.setInterpolator(new LinearInterpolator());
        loadingAnim.setDuration(500);
        loadingAnim.setRepeatCount(Animation.INFINITE);
        loadingAnim.setFillAfter(true);

        state = RefreshState.DONE;
        atTop = atBottom = false;
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // The +1 lets the bottom count as reached with one item still off screen: first 10, 9
        // visible, total 20 passes. Bottom is checked first, so a list that fits on screen counts
        // as bottom when the mask allows it, else as top. Flags are set only when the mask allows
        // and cleared only in the middle branch.
        if (firstVisibleItem + visibleItemCount + 1 >= totalItemCount && (functionMask & MODE_BOTTOM) != 0)
        {
            atBottom = true;
        }
        else if (firstVisibleItem == 0)
        {
            if ((functionMask & MODE_TOP) != 0) { atTop = true; }
        }
        else
        {
            atBottom = atTop = false;
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        // The footer branch is tried first, so when both flags are set, as for a list that fits on
        // screen, gestures drive the footer.
        if (atBottom)
        {
            switch (event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                // touching keeps a second down from moving the start point; MOVE also sets it when
                // no DOWN reached this branch.
                if (!touching) { touching = true; touchStartY = (int) event.getY(); }
                break;

            case MotionEvent.ACTION_UP:
                if (state != RefreshState.REFRESHING)
                {
                    // Releasing short of the threshold hides the footer. Releasing past it keeps
                    // the footer open with a spinner and calls onLoadMore.
                    if (state == RefreshState.PULL_TO_REFRESH) setFooterState(RefreshState.DONE);
                    if (state == RefreshState.RELEASE_TO_REFRESH)
                    {
                        setFooterState(RefreshState.REFRESHING);
                        if (refreshListener != null) refreshListener.onLoadMore();
                    }
                }
                // Per-gesture flags are reset, but state is kept, so a running refresh carries on.
                pullDownNotified = pullUpNotified = touching = flipped = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                if (state != RefreshState.REFRESHING) setFooterState(RefreshState.DONE);
                pullDownNotified = pullUpNotified = touching = flipped = false;
                break;

            case MotionEvent.ACTION_MOVE:
                int curY = (int) event.getY();
                // After the first move, a drag of more than 10 px either way fires onPullDown or
                // onPullUp once per gesture.
                if (!touching) { touching = true; touchStartY = curY; }
                else if (curY - touchStartY > 10 && !pullDownNotified) { pullDownNotified = true; if (refreshListener != null) refreshListener.onPullDown(); }
                else if (curY - touchStartY < -10 && !pullUpNotified) { pullUpNotified = true; if (refreshListener != null) refreshListener.onPullUp(); }

                if (state != RefreshState.REFRESHING)
                {
                    // The offset is negative when the finger moves up, which is the pulling
                    // direction for the footer.
                    int offset = curY - touchStartY;
                    if (state == RefreshState.RELEASE_TO_REFRESH)
                    {
                        ListAdapter adapter = getAdapter();
                        if (adapter != null)
                        {
                            // Selecting the adapter's last position keeps the list scrolled to the
                            // bottom during the drag.
                            setSelection(adapter.getCount() - 1);
                            // Dropping back under footerHeight returns to PULL_TO_REFRESH; moving
                            // back to or past the start point hides the footer.
                            if (-offset / 1 < footerHeight && offset < 0) setFooterState(RefreshState.PULL_TO_REFRESH);
                            else if (offset >= 0) setFooterState(RefreshState.DONE);
                        }
                    }
                    if (state == RefreshState.PULL_TO_REFRESH)
                    {
                        ListAdapter adapter = getAdapter();
                        if (adapter != null)
                        {
                            setSelection(adapter.getCount() - 1);
                            // With footerHeight 100, for example, an upward drag of 100 px or more
                            // arms the release.
                            if (-offset / 1 >= footerHeight) { flipped = true; setFooterState(RefreshState.RELEASE_TO_REFRESH); }
                            else if (offset >= 0) setFooterState(RefreshState.DONE);
                        }
                    }
                    // These checks run in sequence, so one move can go from DONE into
                    // PULL_TO_REFRESH and get its padding in the same event.
                    if (state == RefreshState.DONE && offset < 0) setFooterState(RefreshState.PULL_TO_REFRESH);
                    // The footer grows with the drag: footerHeight 100 and offset -40 give padding
                    // -60, leaving 40 px showing.
                    if (state == RefreshState.PULL_TO_REFRESH) footerView.setPadding(0, -1*footerHeight + -offset/1, 0, 0);
                    // In RELEASE_TO_REFRESH the drag is at least footerHeight, so the min clamps
                    // the padding to 0 and the footer shows in full.
                    if (state == RefreshState.RELEASE_TO_REFRESH) footerView.setPadding(0, Math.min(0, -offset/1 - footerHeight), 0, 0);
                }
                break;
            }
        }
        else if (atTop)
        {
            // This branch mirrors the footer one, with positive offsets pulling the header down.
            switch (event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                if (!touching) { touching = true; touchStartY = (int) event.getY(); }
                break;

            case MotionEvent.ACTION_UP:
                if (state != RefreshState.REFRESHING)
                {
                    if (state == RefreshState.PULL_TO_REFRESH) setHeaderState(RefreshState.DONE);
                    if (state == RefreshState.RELEASE_TO_REFRESH)
                    {
                        setHeaderState(RefreshState.REFRESHING);
                        // onRefresh runs only after a release past headerHeight; the header then
                        // stays open until stopRefreshing.
                        if (refreshListener != null) refreshListener.onRefresh();
                    }
                }
                pullDownNotified = pullUpNotified = touching = flipped = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                if (state != RefreshState.REFRESHING) setHeaderState(RefreshState.DONE);
                pullDownNotified = pullUpNotified = touching = flipped = false;
                break;

            case MotionEvent.ACTION_MOVE:
                int curY = (int) event.getY();
                if (!touching) { touching = true; touchStartY = curY; }
                else if (curY - touchStartY > 10 && !pullDownNotified) { pullDownNotified = true; if (refreshListener != null) refreshListener.onPullDown(); }
                else if (curY - touchStartY < -10 && !pullUpNotified) { pullUpNotified = true; if (refreshListener != null) refreshListener.onPullUp(); }

                if (state != RefreshState.REFRESHING)
                {
                    if (state == RefreshState.RELEASE_TO_REFRESH)
                    {
                        setSelection(0);
                        if ((curY - touchStartY) / 1 < headerHeight && (curY - touchStartY) > 0) setHeaderState(RefreshState.PULL_TO_REFRESH);
                        else if ((curY - touchStartY) <= 0) setHeaderState(RefreshState.DONE);
                    }
                    if (state == RefreshState.PULL_TO_REFRESH)
                    {
                        setSelection(0);
                        if ((curY - touchStartY) / 1 >= headerHeight) { flipped = true; setHeaderState(RefreshState.RELEASE_TO_REFRESH); }
                        else if (curY - touchStartY <= 0) setHeaderState(RefreshState.DONE);
                    }
                    if (state == RefreshState.DONE && (curY - touchStartY) > 0) setHeaderState(RefreshState.PULL_TO_REFRESH);
                    if (state == RefreshState.PULL_TO_REFRESH) headerView.setPadding(0, -1*headerHeight + (curY - touchStartY)/1, 0, 0);
                    if (state == RefreshState.RELEASE_TO_REFRESH) headerView.setPadding(0, Math.min(0, (curY - touchStartY)/1 - headerHeight), 0, 0);
                }
                break;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            // Away from both ends, only the per-gesture flags are cleared when a gesture finishes.
            pullDownNotified = pullUpNotified = touching = flipped = false;
        }
        // Always forwarded, so normal scrolling and flinging go on during pulls.
        return super.onTouchEvent(event);
    }

    private void setHeaderState(RefreshState newState)
    {
        // State is written before the view changes, and the footer shares it.
        state = newState;
        switch (newState)
        {
        case DONE:
            // Padding of minus the measured height hides the header again, and the icon is reset.
            headerView.setPadding(0, -1*headerHeight, 0, 0);
            headerArrow.clearAnimation();
            headerArrow.setImageResource(R.drawable.vec_refresh);
            break;

        case REFRESHING:
            headerView.setPadding(0, 0, 0, 0);
            headerArrow.clearAnimation();
            headerArrow.startAnimation(loadingAnim);
            break;

        case PULL_TO_REFRESH:
            headerArrow.clearAnimation();
            // The arrow turns back only when coming down from RELEASE_TO_REFRESH; flipped is
            // cleared so this plays once.
            if (flipped) { flipped = false; headerArrow.clearAnimation(); headerArrow.startAnimation(arrowDownAnim); }
            break;

        case RELEASE_TO_REFRESH:
            headerArrow.clearAnimation();
            headerArrow.startAnimation(arrowUpAnim);
            break;
        }
    }

    private void setFooterState(RefreshState newState)
    {
        // Same transitions as setHeaderState, applied to the footer view.
        state = newState;
        switch (newState)
        {
        case DONE:
            footerView.setPadding(0, -1*footerHeight, 0, 0);
            footerArrow.clearAnimation();
            footerArrow.setImageResource(R.drawable.vec_refresh);
            break;

        case REFRESHING:
            footerView.setPadding(0, 0, 0, 0);
            footerArrow.clearAnimation();
            footerArrow.startAnimation(loadingAnim);
            break;

        case PULL_TO_REFRESH:
            footerArrow.clearAnimation();
            if (flipped) { flipped = false; footerArrow.clearAnimation(); footerArrow.startAnimation(arrowDownAnim); }
            break;

        case RELEASE_TO_REFRESH:
            footerArrow.clearAnimation();
            footerArrow.startAnimation(arrowUpAnim);
            break;
        }
    }

    private void measureView(View child)
    {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) child.getLayoutParams();
        // Views inflated with a null parent have no params, so a full-width, wrap-height default
        // is used.
        if (lp == null) lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // A parent spec of 0 is UNSPECIFIED, so the child's width is unconstrained unless its
        // params give a fixed size. Height is exact only for a positive fixed height.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
        int height = lp.height;
        int childHeightSpec = height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (Build.VERSION.SDK_INT < 19) child.setLayoutParams(lp);
        child.measure(childWidthSpec, childHeightSpec);
    }

    public void setonRefreshListener(RefreshListener listener)
    {
        refreshListener = listener;
    }

    public void setFunctionMask(int functionMask)
    {
        // Only onScroll reads the mask, so flags that are already set stay until the list scrolls
        // away from both ends.
        this.functionMask = functionMask;
    }

    public void startBottomRefresh()
    {
        // Opens the footer with a spinner and notifies the listener without any gesture.
        setFooterState(RefreshState.REFRESHING);
        if (refreshListener != null) refreshListener.onLoadMore();
    }

    public void startTopRefresh()
    {
        setHeaderState(RefreshState.REFRESHING);
        if (refreshListener != null) refreshListener.onRefresh();
    }

    public void stopRefreshing()
    {
        // Both calls end in DONE, so the shared state is DONE whichever end was refreshing.
        setFooterState(RefreshState.DONE);
        setHeaderState(RefreshState.DONE);
    }

    /**
     * Empty default methods let callers override only the events they need.
     */
    public static class RefreshListener
    {
        public void onLoadMore() {}
        public void onRefresh()  {}
        public void onPullUp()   {}
        public void onPullDown() {}
    }
}
