/*
 * Binds one news post (a PostApi.BoardItem) into an already inflated card. It fills in the title,
 * the reply and support counts with tinted left icons, a hidden relative time and a board-name
 * line, then greys out posts that have been read. Subclasses inflate the real layout into rootView
 * in createView, and bind here reads views from it, so createView must run before bind. A
 * throttled click logs an analytics event, opens DetailNewsAct with type "news" and marks the post
 * read, so the next bind shows it greyed.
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
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.view.BaseFragment;
import com.lorsalix.petlove.view.SwipeBackActivity;
import com.lorsalix.petlove.view.detail.DetailNewsAct;

public class NewsCard extends CardBase {
    /**
     * Layout root, set once by a subclass's createView and reused by every later bind. It stays
     * null in this class.
     */
    protected View rootView = null;

    protected NewsCard(CardType type, SwipeBackActivity activity) {
        super(type, activity);
    }

    protected NewsCard(CardType type, BaseFragment fragment) {
        super(type, fragment);
    }

    @Override
    public View createView(final View recycled, final ViewGroup parent) {
        // This class has no layout of its own, so it returns null and each subclass supplies the
        // view.
        return null;
    }

    @Override
    public void bind(final Object data) {
        // The data must be a PostApi.BoardItem, or the cast throws ClassCastException.
        final PostApi.BoardItem item = (PostApi.BoardItem)data;
        TextView titleView = rootView.findViewById(R.id.post_title);
        titleView.setText(item.name);

        final TextView commentView = rootView.findViewById(R.id.post_comment);
        commentView.setText(String.valueOf(item.getReplyCount()));
        // Index 0 of getCompoundDrawables is the left icon, and the layout must define one. It is
        // wrapped so that DrawableCompat can apply a tint list to it.
        Drawable drawableComment = DrawableCompat.wrap(commentView.getCompoundDrawables()[0]);
        if(PostApi.isPostRead(item.id)) // 如果已经阅读，则在进行灰色化处理
            DrawableCompat.setTintList(drawableComment,
                    ViewUtils.getThemeColorStateList(getContext(), R.attr.cr_icon_light));
        else
            DrawableCompat.setTintList(drawableComment,
                    ViewUtils.getThemeColorStateList(getContext(), R.attr.cr_icon_normal));
        // setCompoundDrawables uses the drawable's current bounds, so they are set to its minimum
        // size first. With zero bounds the icon would not show.
        drawableComment.setBounds(0, 0, drawableComment.getMinimumWidth(), drawableComment.getMinimumHeight());
        commentView.setCompoundDrawables(drawableComment, null, null, null);

        final TextView likeView = rootView.findViewById(R.id.post_like);
        likeView.setText(String.valueOf(item.getSupportCount()));
        // Same tint, bounds and reattach steps as the comment icon, applied to the support-count
        // icon.
        Drawable drawableLike = DrawableCompat.wrap(likeView.getCompoundDrawables()[0]);
        if(PostApi.isPostRead(item.id)) // 如果已经阅读，则在进行灰色化处理
            DrawableCompat.setTintList(drawableLike,
                    ViewUtils.getThemeColorStateList(getContext(), R.attr.cr_icon_light));
        else
            DrawableCompat.setTintList(drawableLike,
                    ViewUtils.getThemeColorStateList(getContext(), R.attr.cr_icon_normal));
        drawableLike.setBounds(0, 0, drawableLike.getMinimumWidth(), drawableLike.getMinimumHeight());
        likeView.setCompoundDrawables(drawableLike, null, null, null);

        TextView timeView = rootView.findViewById(R.id.post_time);
        // buildTime must be a fourteen-digit string running from year down to seconds. The text is
        // still filled in even though the next line hides the view.
        timeView.setText(AppUtils.relativeTimeFromPattern(item.buildTime, "yyyyMMddHHmmss"));
        timeView.setVisibility(View.GONE);

        TextView sourceView = rootView.findViewById(R.id.post_source);
        sourceView.setText(item.board.name);
        // The board name shows only while the adapter reports it is loading. Otherwise the line is
        // removed from the layout with GONE.
        if(getAdapter().isLoading())
            sourceView.setVisibility(View.VISIBLE);
        else
            sourceView.setVisibility(View.GONE);

        // 如果标题标注为已读，将字体塞为已读
        if(PostApi.isPostRead(item.id)) {
            titleView.setTextAppearance(getContext(), R.style.Card_Title_HasRead);
            // The count text uses cr_text_light here, matching the cr_icon_light tint given to the
            // icons above for read posts.
            commentView.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.cr_text_light));
            likeView.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.cr_text_light));
        }
        else {
            titleView.setTextAppearance(getContext(), R.style.Card_Title);
            commentView.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.cr_text_normal));
            likeView.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.cr_text_normal));
        }

        // The listener is replaced on every bind, so a click always acts on the item from the
        // latest bind.
        rootView.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click.CardNews.Detail");
                Intent intent = new Intent(getContext(), DetailNewsAct.class);
                intent.putExtra("type", "news");
                // The item goes through AppUtils.putExtra, which is not given the Intent. Only the
                // "type" string travels inside the Intent itself.
                AppUtils.putExtra(DetailNewsAct.POST_DATA_EXTRA, item);
                // Request code 102 is also used by the wiki and pinned-forum cards.
                startIntentForResult(intent, 102);
                // The post is marked read after launch, so the grey styling appears only when this
                // card is bound again.
                PostApi.markPostRead(item.id);
            }
        });
        // The unlike button is bound with a one-element array holding this post's id.
        bindUnlikeButton(new int[] {item.id}, rootView);
    }
}
