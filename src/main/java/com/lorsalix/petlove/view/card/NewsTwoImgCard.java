/*
 * News card with two images: after NewsCard binds the shared fields, it loads covers 0 and 1 into
 * post_img1 and post_img2 through one ImageViewLoader. item.covers must hold at least two entries.
 */
package com.lorsalix.petlove.view.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorsalix.petlove.R;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.view.BaseFragment;
import com.lorsalix.petlove.view.SwipeBackActivity;

public class NewsTwoImgCard extends NewsCard {
    protected NewsTwoImgCard(CardType type, BaseFragment fragment) {
        super(type, fragment);
    }

    public NewsTwoImgCard(CardType type, SwipeBackActivity activity) {
        super(type, activity);
    }

    @Override
    public View createView(final View recycled, final ViewGroup parent) {
        // The layout is inflated once per card, and the recycled view is not used.
        if(rootView == null) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_news_2img, parent, false);
        }

        return rootView;
    }

    @Override
    public void bind(final Object data) {
        super.bind(data);

        PostApi.BoardItem item = (PostApi.BoardItem)data;
        // A single loader, resolved through resolveData, serves both images.
        ImageViewLoader loader = (ImageViewLoader)resolveData(ImageViewLoader.class.getName());

        ImageView imageView = rootView.findViewById(R.id.post_img1);
        // The first cover goes to post_img1, using the normal-size URL and placeholder and the
        // post id as the first argument.
        loader.submit(item.id, new View[]{imageView}, item.covers.get(0).getImageUrl(),
                R.drawable.ic_default_img, null, R.drawable.shape_mask_rect);

        imageView = rootView.findViewById(R.id.post_img2);
        // The second cover goes to post_img2, so covers needs an entry at index 1.
        loader.submit(item.id, new View[]{imageView}, item.covers.get(1).getImageUrl(),
                R.drawable.ic_default_img, null, R.drawable.shape_mask_rect);
    }
}
