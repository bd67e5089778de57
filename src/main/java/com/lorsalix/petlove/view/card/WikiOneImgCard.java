/*
 * Wiki card with one large image: it inflates card_wiki_1img, lets WikiCard bind the text, counts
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

public class WikiOneImgCard extends WikiCard {
    protected WikiOneImgCard(CardType type, BaseFragment fragment) {
        super(type, fragment);
    }

    public WikiOneImgCard(CardType type, SwipeBackActivity activity) {
        super(type, activity);
    }

    @Override
    public View createView(final View recycled, final ViewGroup parent) {
        // The layout is inflated once per card instance and the same rootView is returned
        // afterwards.
        if(rootView == null) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_wiki_1img, parent, false);
        }

        return rootView;
    }

    @Override
    public void bind(final Object data) {
        // The shared fields and click handler are bound before the image is requested.
        super.bind(data);
        PostApi.BoardItem item = (PostApi.BoardItem)data;

        ImageView imageView = rootView.findViewById(R.id.post_img1);
        // The loader comes from resolveData under its class name, and the stored object must be an
        // ImageViewLoader for the cast.
        ImageViewLoader loader = (ImageViewLoader)resolveData(ImageViewLoader.class.getName());
        // This uses the big URL with the large placeholder, and item.covers needs at least one
        // entry.
        loader.submit(item.id, new View[]{imageView}, item.covers.get(0).getBigImageUrl(),
                R.drawable.ic_default_img_big, null, R.drawable.shape_mask_rect);
    }
}
