/*
 * Shows forum posts without cover images: it inflates the no-image forum layout once and relies
 * entirely on ForumCard.bind for content.
 */
package com.lorsalix.petlove.view.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.petlove.R;
import com.lorsalix.petlove.view.BaseFragment;
import com.lorsalix.petlove.view.SwipeBackActivity;

public class ForumCard0Img extends ForumCard
{
    protected ForumCard0Img(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    public ForumCard0Img(CardType type, SwipeBackActivity activity)
    {
        super(type, activity);
    }

    @Override
    public View createView(View convertView, ViewGroup parent)
    {
        // Inflated once per card and kept in cardView; convertView is ignored. attachToRoot is
        // false, so the caller adds the view to parent.
        if(cardView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            cardView = inflater.inflate(R.layout.card_forum_0img, parent, false);
        }
        return cardView;
    }

    @Override
    public void bind(Object data)
    {
        super.bind(data);
    }
}
