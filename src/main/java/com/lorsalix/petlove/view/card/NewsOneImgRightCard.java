/*
 * News card with one image at the side: it inflates card_news_1img_right, binds the shared fields
 * through NewsCard, then loads the first cover at normal size.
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

public class NewsOneImgRightCard extends NewsCard {
    protected NewsOneImgRightCard(CardType type, BaseFragment fragment) {
        super(type, fragment);
    }

    public NewsOneImgRightCard(CardType type, SwipeBackActivity activity) {
        super(type, activity);
    }

    @Override
    public View createView(final View recycled, final ViewGroup parent) {
        // The layout is inflated once per card instance and reused afterwards. The recycled view
        // is not consulted.
        if(rootView == null) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_news_1img_right, parent, false);
        }

        return rootView;
    }

    @Override
    public void bind(final Object data) {
        super.bind(data);
        PostApi.BoardItem item = (PostApi.BoardItem)data;

        // The ImageViewLoader is fetched through resolveData, and the object stored under that
        // class name must be one.
        ImageViewLoader loader = (ImageViewLoader)resolveData(ImageViewLoader.class.getName());
        ImageView imageView = rootView.findViewById(R.id.post_img1);
        // Unlike NewsOneImgCard, this uses getImageUrl with the small placeholder. item.covers
        // needs at least one entry.
        loader.submit(item.id, new View[]{imageView}, item.covers.get(0).getImageUrl(),
                R.drawable.ic_default_img, null, R.drawable.shape_mask_rect);
    }
}
