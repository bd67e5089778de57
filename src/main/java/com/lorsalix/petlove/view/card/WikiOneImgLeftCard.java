/*
 * Wiki card with a brief text and one image on the left. After WikiCard binds the shared fields,
 * it shows item.brief and loads the first cover, or falls back to a fixed default image when the
 * post has no covers.
 */
package com.lorsalix.petlove.view.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.petlove.R;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.view.BaseFragment;
import com.lorsalix.petlove.view.SwipeBackActivity;

public class WikiOneImgLeftCard extends WikiCard {
    protected WikiOneImgLeftCard(CardType type, BaseFragment fragment) {
        super(type, fragment);
    }

    public WikiOneImgLeftCard(CardType type, SwipeBackActivity activity) {
        super(type, activity);
    }

    @Override
    public View createView(final View recycled, final ViewGroup parent) {
        // The layout is inflated once and reused, whatever recycled holds.
        if(rootView == null) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_wiki_1img_left, parent, false);
        }

        return rootView;
    }

    @Override
    public void bind(final Object data) {
        super.bind(data);
        PostApi.BoardItem item = (PostApi.BoardItem)data;

        TextView textBrief = rootView.findViewById(R.id.post_text);
        // The brief is set on every bind, so the text of a reused view is always replaced.
        textBrief.setText(item.brief);

        ImageView imageView = rootView.findViewById(R.id.post_img1);
        // This is the only image card here that checks for covers. With zero covers no loader call
        // is made and img_baike_default is shown instead.
        if(item.covers.size() > 0) {
            ImageViewLoader loader = (ImageViewLoader)resolveData(ImageViewLoader.class.getName());
            // The loader is resolved only when there is a cover to load. The normal-size URL and
            // placeholder are used.
            loader.submit(item.id, new View[]{imageView}, item.covers.get(0).getImageUrl(),
                    R.drawable.ic_default_img, null, R.drawable.shape_mask_rect);
        } else {
            imageView.setImageResource(R.drawable.img_baike_default);
        }
    }
}
