/*
 * Shows a forum card with two covers: ForumCard.bind fills the text and avatar, then both cover
 * images are loaded into post_img1 and post_img2 through one loader.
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

public class ForumCard2Img extends ForumCard
{
    protected ForumCard2Img(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    public ForumCard2Img(CardType type, SwipeBackActivity activity)
    {
        super(type, activity);
    }

    @Override
    public View createView(View convertView, ViewGroup parent)
    {
        if (cardView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            cardView = inflater.inflate(R.layout.card_forum_2img, parent, false);
        }
        return cardView;
    }

    @Override
    public void bind(Object data)
    {
        super.bind(data);
        BoardItem item = (BoardItem)data;
        // Resolved once and cast to ImageViewLoader so both requests share it; the cast requires
        // the adapter's presenter under that name to be an ImageViewLoader.
        ImageViewLoader imageLoader = (ImageViewLoader)resolveData(ImageViewLoader.class.getName());

        ImageView iv1 = cardView.findViewById(R.id.post_img1);
        // typeOf assigns FORUM_2IMG only when covers.size() is exactly 2, so indices 0 and 1 both
        // exist.
        imageLoader.submit(item.id, new View[] {iv1}, item.covers.get(0).getUrl(), R.drawable.ic_default_img, null, R.drawable.shape_mask_rect);

        ImageView iv2 = cardView.findViewById(R.id.post_img2);
        imageLoader.submit(item.id, new View[] {iv2}, item.covers.get(1).getUrl(), R.drawable.ic_default_img, null, R.drawable.shape_mask_rect);
    }
}
