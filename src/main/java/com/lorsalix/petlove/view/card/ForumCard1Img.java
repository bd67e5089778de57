/*
 * Shows a forum card with a single cover: after ForumCard.bind fills the shared fields, it loads
 * the first cover's thumbnail into post_img1.
 */
package com.lorsalix.petlove.view.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorsalix.petlove.R;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi.BoardItem;
import com.lorsalix.petlove.view.BaseFragment;
import com.lorsalix.petlove.view.SwipeBackActivity;

public class ForumCard1Img extends ForumCard
{
    protected ForumCard1Img(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    public ForumCard1Img(CardType type, SwipeBackActivity activity)
    {
        super(type, activity);
    }

    @Override
    public View createView(View convertView, ViewGroup parent)
    {
        // Inflates the one-image layout only on the first call; later calls return the same
        // cardView.
        if (cardView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            cardView = inflater.inflate(R.layout.card_forum_1img, parent, false);
        }
        return cardView;
    }

    @Override
    public void bind(Object data)
    {
        // super.bind runs first so the shared fields and listeners are set before the cover loads.
        super.bind(data);
        BoardItem item = (BoardItem)data;

        ImageView iv1 = cardView.findViewById(R.id.post_img1);
        // Uses getThumbUrl and the big default image, unlike the right-aligned variant;
        // covers.get(0) needs at least one cover.
        resolveData(ImageViewLoader.class.getName()).submit(
                item.id,
                new View[] {iv1},
                item.covers.get(0).getThumbUrl(),
                R.drawable.ic_default_img_big,
                null,
                R.drawable.shape_mask_rect);
    }
}
