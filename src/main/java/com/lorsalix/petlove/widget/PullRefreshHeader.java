/*
 * A pull-to-refresh header that wraps an inflated refresh_header layout. Its height starts at 0
 * and is set through setHeaderHeight, which clamps negative values to 0. setHeaderState changes
 * the tip text for the pull, release, refreshing and finished states. It acts only when the state
 * differs from the stored one, or on the very first call.
 */
package com.lorsalix.petlove.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.petlove.R;

public class PullRefreshHeader extends LinearLayout
{
    protected static final int STATE_FINISHED   = -1;
    protected static final int STATE_PULL       =  0;
    protected static final int STATE_RELEASE    =  1;
    protected static final int STATE_REFRESHING =  2;

    private int             state;
    /**
     * True until the first setHeaderState call, so that call takes effect even when it asks for
     * STATE_PULL, the initial state.
     */
    private boolean         firstState;
    private View            headerView;
    private RotateAnimation spinAnim;
    private TextView        tipsView;
    private ImageView       arrowView;

    public PullRefreshHeader(Context context)
    {
        super(context);
        init(context);
    }

    public PullRefreshHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public PullRefreshHeader(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        state = STATE_PULL;
        firstState = true;
        headerView = LayoutInflater.from(context).inflate(R.layout.refresh_header, null);
        // Zero height hides the header at start. addView turns these params into
        // LinearLayout.LayoutParams, as the cast in setHeaderHeight needs.
        headerView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(headerView);

        tipsView = findViewById(R.id.pull_tips);
        arrowView = findViewById(R.id.loading_dynamic);
        spinAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        spinAnim.setDuration(500);
        spinAnim.setRepeatCount(Animation.INFINITE);
        spinAnim.setInterpolator(new LinearInterpolator());
    }

    public void setHeaderState(int newState)
    {
        if (newState != state || firstState)
        {
            firstState = false;
            // STATE_REFRESHING has no case in the switch, so its text is set here.
            if (newState == STATE_REFRESHING) tipsView.setText(R.string.cmn_refresh_refreshing);
            switch (newState)
            {
            case STATE_PULL:
                tipsView.setText(R.string.cmn_refresh_refreshPull);
                break;

            case STATE_RELEASE:
                tipsView.setText(R.string.cmn_refresh_refreshRelease);
                break;

            case STATE_FINISHED:
                tipsView.setText(R.string.cmn_refresh_refreshFinish);
                break;
            }
            state = newState;
        }
    }

    public int getHeaderHeight()
    {
        // This is the laid-out height. It stays 0 before the first layout pass and trails
        // setHeaderHeight until layout runs again.
        return headerView.getHeight();
    }

    public void setHeaderHeight(int height)
    {
        // Negative heights would be read as the MATCH_PARENT or WRAP_CONTENT constants, so a drag
        // that yields -1 becomes 0 and the header stays hidden.
        if (height < 0) height = 0;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();
        lp.height = height;
        headerView.setLayoutParams(lp);
    }
}
