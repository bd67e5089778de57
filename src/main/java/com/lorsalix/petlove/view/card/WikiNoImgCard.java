/*
 * Wiki card with no images: it inflates card_wiki_0img into the shared rootView and leaves all
 * binding to WikiCard.
 */
package com.lorsalix.petlove.view.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.petlove.R;
import com.lorsalix.petlove.view.BaseFragment;
import com.lorsalix.petlove.view.SwipeBackActivity;

public class WikiNoImgCard extends WikiCard {
    protected WikiNoImgCard(CardType type, BaseFragment fragment) {
        super(type, fragment);
    }

    public WikiNoImgCard(CardType type, SwipeBackActivity activity) {
        super(type, activity);
    }

    @Override
    public View createView(final View recycled, final ViewGroup parent) {
        // The layout is inflated only on the first call. Later calls return the same view and
        // ignore recycled.
        if(rootView == null) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_wiki_0img, parent, false);
        }

        return rootView;
    }

    @Override
    public void bind(final Object data) {
        super.bind(data);
    }
}
