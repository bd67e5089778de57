/*
 * A list footer that wraps an inflated refresh_footer layout whose height starts at 0, so it stays
 * hidden until expand gives it wrap-content height and collapse sets it back to 0. setFooterState
 * changes the tip text and its colour for the pull, release, loading, finished and no-more states,
 * and hides the state container for no-more. getFooterMargin and setFooterMargin read and write
 * the bottom margin of the inflated view.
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
import com.lorsalix.petlove.ViewUtils;

public class LoadMoreFooter extends LinearLayout
{
    /**
     * State codes for setFooterState. The view is updated only on a change from the stored state,
     * or on the first call.
     */
    protected static final int STATE_FINISHED = -1;
    protected static final int STATE_PULL     =  0;
    protected static final int STATE_LOADING  =  1;
    protected static final int STATE_NO_MORE  =  2;
    protected static final int STATE_RELEASE  =  3;

    /**
     * Last state applied. Together with firstState it decides whether setFooterState has any work
     * to do.
     */
    private int             state;
    /**
     * True until the first setFooterState call, so that call takes effect even when it asks for
     * STATE_PULL, the initial state.
     */
    private boolean         firstState;
    private View            footerView;
    private RotateAnimation spinAnim;

    private TextView        tipsView;
    private ImageView       arrowView;
    private ViewGroup       stateContainer;

    public LoadMoreFooter(Context context)
    {
        super(context);
        init(context);
    }

    public LoadMoreFooter(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public LoadMoreFooter(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        state = STATE_PULL;
        firstState = true;
        footerView = LayoutInflater.from(context).inflate(R.layout.refresh_footer, null);
        // Height 0 starts the footer collapsed. addView converts these params to
        // LinearLayout.LayoutParams, which the casts in the methods below rely on.
        footerView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(footerView);

        stateContainer = footerView.findViewById(R.id.pull_state);
        tipsView = footerView.findViewById(R.id.pull_tips);
        arrowView = findViewById(R.id.loading_dynamic);
        spinAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        spinAnim.setDuration(500);
        spinAnim.setRepeatCount(Animation.INFINITE);
        spinAnim.setInterpolator(new LinearInterpolator());
    }

    public void setFooterState(int newState)
    {
        if (state != newState || firstState)
        {
            firstState = false;
            // STATE_LOADING has no case in the switch below, so its text is set here; the other
            // known states get their text from the switch.
            if (newState == STATE_LOADING) tipsView.setText(R.string.cmn_refresh_loading);
            // Normal colour and a visible container are restored first, so the lighter text and
            // hidden container of an earlier STATE_NO_MORE do not carry over.
            tipsView.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.cr_text_normal));
            stateContainer.setVisibility(View.VISIBLE);
            switch (newState)
            {
            case STATE_PULL:
                tipsView.setText(R.string.cmn_refresh_loadPull);
                break;

            case STATE_RELEASE:
                tipsView.setText(R.string.cmn_refresh_loadRelease);
                break;

            case STATE_FINISHED:
                tipsView.setText(R.string.cmn_refresh_loadFinish);
                break;

            case STATE_NO_MORE:
                tipsView.setText(R.string.cmn_refresh_loadNoMore);
                tipsView.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.cr_text_light));
                // The container is made visible again on the next state change.
                stateContainer.setVisibility(View.GONE);
                break;
            }
            // An unrecognised code still gets the colour reset and is stored, but the text stays
            // unchanged.
            state = newState;
        }
    }
    public int getFooterMargin()
    {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerView.getLayoutParams();
        // Bottom margin in pixels of the inflated view; it is 0 until setFooterMargin changes it.
        return lp.bottomMargin;
    }

    public void setFooterMargin(int height)
    {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerView.getLayoutParams();
        lp.bottomMargin = height;
        // Setting the params again requests a new layout, so the new margin takes effect on the
        // next pass.
        footerView.setLayoutParams(lp);
    }

    public boolean isExpanded()
    {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerView.getLayoutParams();
        // Any non-zero height counts as expanded, including the negative WRAP_CONTENT constant
        // that expand sets.
        return lp.height != 0;
    }

    public void collapse()
    {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerView.getLayoutParams();
        lp.height = 0;
        footerView.setLayoutParams(lp);
    }

    public void expand()
    {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerView.getLayoutParams();
        // WRAP_CONTENT lets the layout size the footer to its content; collapse undoes this by
        // setting 0.
        lp.height = LayoutParams.WRAP_CONTENT;
        footerView.setLayoutParams(lp);
    }
}
