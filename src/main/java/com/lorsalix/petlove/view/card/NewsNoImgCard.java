/*
 * News card with no images: it inflates card_news_0img into the shared rootView and leaves all
 * binding to NewsCard.
 */
package com.lorsalix.petlove.view.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.petlove.R;
import com.lorsalix.petlove.view.BaseFragment;
import com.lorsalix.petlove.view.SwipeBackActivity;

public class NewsNoImgCard extends NewsCard {
    protected NewsNoImgCard(CardType type, BaseFragment fragment) {
        super(type, fragment);
    }

    public NewsNoImgCard(CardType type, SwipeBackActivity activity) {
        super(type, activity);
    }

    @Override
    public View createView(final View recycled, final ViewGroup parent) {
        // The layout is inflated only on the first call and the recycled argument is ignored.
        // Later calls return the same view, so each card instance owns exactly one view.
        if(rootView == null) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_news_0img, parent, false);
        }

        return rootView;
    }

    @Override
    public void bind(final Object data) {
        super.bind(data);
    }
}
