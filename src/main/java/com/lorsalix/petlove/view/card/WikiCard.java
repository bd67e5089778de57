/*
 * Binds one wiki post (a PostApi.BoardItem) into an already inflated card. It fills in the title,
 * the reply and support counts with icons always tinted cr_icon_normal, and a board-name line
 * shown only while the adapter is loading. Unlike the news card, it has no read-state styling and
 * no time view. Subclasses set rootView in createView before bind runs. A throttled click logs an
 * event, opens DetailNewsAct with type "wiki" and marks the post read.
 */
package com.lorsalix.petlove.view.card;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.view.BaseFragment;
import com.lorsalix.petlove.view.SwipeBackActivity;
import com.lorsalix.petlove.view.detail.DetailNewsAct;
import com.lorsalix.petlove.ViewUtils;

public class WikiCard extends CardBase {
    /**
     * Layout root assigned once by a subclass's createView. It remains null in this class.
     */
    protected View rootView = null;

    protected WikiCard(CardType type, SwipeBackActivity activity) {
        super(type, activity);
    }

    protected WikiCard(CardType type, BaseFragment fragment) {
        super(type, fragment);
    }

    @Override
    public View createView(final View recycled, final ViewGroup parent) {
        // No layout of its own, so it returns null and the subclasses supply the view.
        return null;
    }

    @Override
    public void bind(final Object data) {
        // Non-BoardItem data fails this cast with ClassCastException.
        final PostApi.BoardItem item = (PostApi.BoardItem)data;
        TextView titleView = rootView.findViewById(R.id.post_title);
        titleView.setText(item.name);

        final TextView commentView = rootView.findViewById(R.id.post_comment);
        commentView.setText(String.valueOf(item.getReplyCount()));
        Drawable drawableComment = DrawableCompat.wrap(commentView.getCompoundDrawables()[0]);
        // The left icon gets the normal tint whether or not the post was read.
        DrawableCompat.setTintList(drawableComment,
                ViewUtils.getThemeColorStateList(getContext(), R.attr.cr_icon_normal));
        // setCompoundDrawables needs explicit bounds, so the icon is sized to its minimum width
        // and height.
        drawableComment.setBounds(0, 0, drawableComment.getMinimumWidth(), drawableComment.getMinimumHeight());
        commentView.setCompoundDrawables(drawableComment, null, null, null);

        final TextView likeView = rootView.findViewById(R.id.post_like);
        likeView.setText(String.valueOf(item.getSupportCount()));
        // The support icon goes through the same wrap, tint, bounds and reattach steps as the
        // comment icon.
        Drawable drawableLike = DrawableCompat.wrap(likeView.getCompoundDrawables()[0]);
        DrawableCompat.setTintList(drawableLike,
                ViewUtils.getThemeColorStateList(getContext(), R.attr.cr_icon_normal));
        drawableLike.setBounds(0, 0, drawableLike.getMinimumWidth(), drawableLike.getMinimumHeight());
        likeView.setCompoundDrawables(drawableLike, null, null, null);

        TextView sourceView = rootView.findViewById(R.id.post_source);
        sourceView.setText(item.board.name);
        // The board name is visible only while the adapter is loading, and GONE otherwise.
        if(getAdapter().isLoading())
            sourceView.setVisibility(View.VISIBLE);
        else
            sourceView.setVisibility(View.GONE);


        rootView.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click.CardWiki.Detail");
                Intent intent = new Intent(getContext(), DetailNewsAct.class);
                // This passes "wiki" under "type" where NewsCard passes "news". Both open the same
                // activity.
                intent.putExtra("type", "wiki");
                AppUtils.putExtra(DetailNewsAct.POST_DATA_EXTRA, item);
                startIntentForResult(intent, 102);
                // The post is marked read even though this card's styling does not depend on the
                // read state.
                PostApi.markPostRead(item.id);
            }
        });
        // The unlike button receives a one-element array with this post's id.
        bindUnlikeButton(new int[] {item.id}, rootView);
    }
}
