/*
 * Shows a forum card with three or more covers: after ForumCard.bind, it loads the first three
 * covers into post_img1 to post_img3 through the shared ImageViewLoader.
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

public class ForumCard3Img extends ForumCard
{
    protected ForumCard3Img(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    public ForumCard3Img(CardType type, SwipeBackActivity activity)
    {
        super(type, activity);
    }

    @Override
    public View createView(View convertView, ViewGroup parent)
    {
        // Uses the same once-only inflation as the other forum cards; the view is reused on every
        // later bind.
        if (cardView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            cardView = inflater.inflate(R.layout.card_forum_3img, parent, false);
        }
        return cardView;
    }

    @Override
    public void bind(Object data)
    {
        super.bind(data);
        BoardItem item = (BoardItem)data;
        // One loader lookup serves all three images; the cast needs the presenter registered under
        // this name to be an ImageViewLoader.
        ImageViewLoader imageLoader = (ImageViewLoader)resolveData(ImageViewLoader.class.getName());

        ImageView iv1 = cardView.findViewById(R.id.post_img1);
        // typeOf picks FORUM_3IMG for any count above two, so indices 0 to 2 exist; with 5 covers,
        // the fourth and fifth are not shown.
        imageLoader.submit(item.id, new View[] {iv1}, item.covers.get(0).getUrl(), R.drawable.ic_default_img, null, R.drawable.shape_mask_rect);

        ImageView iv2 = cardView.findViewById(R.id.post_img2);
        imageLoader.submit(item.id, new View[] {iv2}, item.covers.get(1).getUrl(), R.drawable.ic_default_img, null, R.drawable.shape_mask_rect);

        ImageView iv3 = cardView.findViewById(R.id.post_img3);
        // All three requests share item.id as their first argument and differ only in target view
        // and URL.
        imageLoader.submit(item.id, new View[] {iv3}, item.covers.get(2).getUrl(), R.drawable.ic_default_img, null, R.drawable.shape_mask_rect);
    }
}
