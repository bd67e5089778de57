/*
 * Builds a clinic card that shows only the clinic board title in a plain TextView and ignores its
 * bound data.
 */
package com.lorsalix.petlove.view.card;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.petlove.R;
import com.lorsalix.petlove.view.BaseFragment;
import com.lorsalix.petlove.view.SwipeBackActivity;

public class ClinicCard extends CardBase
{
    protected ClinicCard(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    public ClinicCard(CardType type, SwipeBackActivity activity)
    {
        super(type, activity);
    }

    @Override
    public View createView(View convertView, ViewGroup parent)
    {
        // Creates a new TextView on every call; convertView is ignored.
        TextView tv = new TextView(parent.getContext());
        tv.setText(R.string.board_title_clinic);
        return tv;
    }

    /**
     * Has nothing to fill, since the text is fixed when the view is created.
     */
    @Override
    public void bind(Object data)
    {

    }
}
