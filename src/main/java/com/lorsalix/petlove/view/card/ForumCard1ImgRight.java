/*
 * Shows a forum card with one cover on the right, the layout typeOf picks for forum items with
 * exactly one cover; the shared fields come from ForumCard.bind.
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

public class ForumCard1ImgRight extends ForumCard
{
    protected ForumCard1ImgRight(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    public ForumCard1ImgRight(CardType type, SwipeBackActivity activity)
    {
        super(type, activity);
    }

    @Override
    public View createView(View convertView, ViewGroup parent)
    {
        // Created once per card instance and then reused; with attachToRoot false, the caller adds
        // the view to parent.
        if (cardView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            cardView = inflater.inflate(R.layout.card_forum_1img_right, parent, false);
        }
        return cardView;
    }

    @Override
    public void bind(Object data)
    {
        // Runs the shared binding first, so the text, avatar and listeners are set before the
        // cover image is requested.
        super.bind(data);
        BoardItem item = (BoardItem)data;

        ImageView iv1 = cardView.findViewById(R.id.post_img1);
        // Loads the full cover URL rather than a thumbnail, with the rectangle mask; typeOf
        // assigns this type only when there is exactly one cover.
        resolveData(ImageViewLoader.class.getName()).submit(
                item.id,
                new View[] {iv1},
                item.covers.get(0).getUrl(),
                R.drawable.ic_default_img,
                null,
                R.drawable.shape_mask_rect);
    }
}
