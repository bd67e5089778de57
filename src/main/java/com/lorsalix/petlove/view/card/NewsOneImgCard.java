/*
 * News card with one large image: it inflates card_news_1img, lets NewsCard bind the text, counts
 * and click, then loads the first cover's big image.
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

public class NewsOneImgCard extends NewsCard {
    protected NewsOneImgCard(CardType type, BaseFragment fragment) {
        super(type, fragment);
    }

    public NewsOneImgCard(CardType type, SwipeBackActivity activity) {
        super(type, activity);
    }

    @Override
    public View createView(final View recycled, final ViewGroup parent) {
        // The layout is inflated once and the same rootView is returned on every later call,
        // whatever recycled holds.
        if(rootView == null) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_news_1img, parent, false);
        }

        return rootView;
    }

    @Override
    public void bind(final Object data) {
        // The shared text, styling and click handler are bound first, then the image is loaded.
        super.bind(data);
        PostApi.BoardItem item = (PostApi.BoardItem)data;

        ImageView imageView = rootView.findViewById(R.id.post_img1);
        // The loader is looked up through resolveData by its class name, and the result is cast,
        // so the object stored under that key must be an ImageViewLoader.
        ImageViewLoader loader = (ImageViewLoader)resolveData(ImageViewLoader.class.getName());
        // This uses the big image URL with the large placeholder, and item.covers must hold at
        // least one entry.
        loader.submit(item.id, new View[]{imageView}, item.covers.get(0).getBigImageUrl(),
                R.drawable.ic_default_img_big, null, R.drawable.shape_mask_rect);
    }
}
