/*
 * Holds the binding shared by forum post cards: subclasses only inflate their own layout into
 * cardView, and bind fills the common parts of it from a BoardItem. bind wires the author row to
 * the profile screen and loads the avatar through the adapter's ImageViewLoader. It then fills the
 * name, board tag, title, reply and support counts and relative time, and styles them by whether
 * the post was read. A click on the card opens the detail screen and marks the post read, and the
 * long-press unlike popup is attached last.
 */
package com.lorsalix.petlove.view.card;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.AppUtils.ThrottledViewClickListener;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.PostApi.Board;
import com.lorsalix.petlove.post.PostApi.BoardItem;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.view.BaseFragment;
import com.lorsalix.petlove.view.SwipeBackActivity;
import com.lorsalix.petlove.view.detail.DetailForumAct;
import com.lorsalix.petlove.view.profile.ProfileOtherAct;

//-----------------------------------------------------------------------------
// 论坛卡片基类


public class ForumCard extends CardBase
{
    protected ForumCard(CardType type, SwipeBackActivity activity)
    {
        super(type, activity);
    }

    protected ForumCard(CardType type, BaseFragment fragment)
    {
        super(type, fragment);
    }

    @Override
    public View createView(View convertView, ViewGroup parent)
    {
        // Returns null; each concrete forum card overrides this to inflate its layout into
        // cardView.
        return null;
    }

    @Override
    public void bind(Object data)
    {
        // The item must be a BoardItem with a non-null user, because the avatar and the profile
        // click both read item.user.
        final BoardItem item = (BoardItem)data;

        View layoutUser = cardView.findViewById(R.id.post_layout_user);
        layoutUser.setOnClickListener(new ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().trackEvent("UI.Click.CardForum.ProfileOther");
                Intent intent = new Intent(getContext(), ProfileOtherAct.class);
                // The user is passed with AppUtils.putExtra under USER_INFO_KEY; the intent built
                // here carries no extras of its own.
                AppUtils.putExtra(ProfileOtherAct.USER_INFO_KEY, item.user);
                startIntentForResult(intent, 0);
            }
        });

        ImageView iv = cardView.findViewById(R.id.post_photo);
        resolveData(ImageViewLoader.class.getName()).submit(
                item.id,
                new View[] {iv},
                item.user.icon.getUrl(),
                R.drawable.vec_default_user,
                null,
                R.drawable.shape_mask_circle);

        String username = item.user.name == null ? "" : item.user.name;
        TextView tvUsername = cardView.findViewById(R.id.post_username);
        tvUsername.setText(username);

        TextView tvTag = cardView.findViewById(R.id.post_source);
        // The board tag is shown only while the adapter reports isLoading. When a cached Board
        // exists for the item's board id and the adapter is not enabled, its full path joined with
        // "·" replaces the plain board name.
        if (getAdapter().isLoading())
        {
            String name = item.board.name;
            Board synBoard = AppUtils.getCachedItemById(item.board.id);
            if (synBoard != null && !getAdapter().isEnabled())
                name = synBoard.getPathWithSeparator(false, "·");
            tvTag.setText(name);
            tvTag.setVisibility(View.VISIBLE);
        }
        else
            tvTag.setVisibility(View.GONE);

        TextView tvTitle = cardView.findViewById(R.id.post_title);
        tvTitle.setText(item.name);

        TextView tvComment = cardView.findViewById(R.id.post_comment);
        tvComment.setText(String.valueOf(item.getReplyCount()));
        // Index 0 is the left compound drawable, and wrapping it lets DrawableCompat apply a tint.
        // Read posts get the light icon tint and unread posts the normal one.
        Drawable drawable = DrawableCompat.wrap(tvComment.getCompoundDrawables()[0]);
        if (PostApi.isPostRead(item.id))
            DrawableCompat.setTintList(drawable, ViewUtils.getThemeColorStateList(getContext(), R.attr.cr_icon_light));
        else
            DrawableCompat.setTintList(drawable, ViewUtils.getThemeColorStateList(getContext(), R.attr.cr_icon_normal));
        // setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum size
        // here; without this the icon could draw at zero size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tvComment.setCompoundDrawables(drawable, null, null, null);

        TextView tvLike = cardView.findViewById(R.id.post_like);
        tvLike.setText(String.valueOf(item.getSupportCount()));
        drawable = DrawableCompat.wrap(tvLike.getCompoundDrawables()[0]);
        if (PostApi.isPostRead(item.id))
            DrawableCompat.setTintList(drawable, ViewUtils.getThemeColorStateList(getContext(), R.attr.cr_icon_light));
        else
            DrawableCompat.setTintList(drawable, ViewUtils.getThemeColorStateList(getContext(), R.attr.cr_icon_normal));
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tvLike.setCompoundDrawables(drawable, null, null, null);

        TextView tvTime = cardView.findViewById(R.id.post_time);
        // buildTime is parsed with the pattern yyyyMMddHHmmss, so it must be a 14-digit timestamp
        // string, which is then shown as a relative time.
        tvTime.setText(AppUtils.relativeTimeFromPattern(item.buildTime, "yyyyMMddHHmmss"));

        // Applies the same read check to the text: light colors and the HasRead title style for
        // read posts, normal ones otherwise. Both branches set every styled field, so a reused
        // view never keeps the previous item's look.
        if (PostApi.isPostRead(item.id))
        {
            tvUsername.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.cr_text_light));
            tvTitle.setTextAppearance(getContext(), R.style.Card_Title_HasRead);
            tvComment.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.cr_text_light));
            tvLike.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.cr_text_light));
        }
        else
        {
            tvUsername.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.cr_text_normal));
            tvTitle.setTextAppearance(getContext(), R.style.Card_Title);
            tvComment.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.cr_text_normal));
            tvLike.setTextColor(ViewUtils.getThemeColor(getContext(), R.attr.cr_text_normal));
        }

        // item点击
        cardView.setOnClickListener(new ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                Analytics.getInstance().trackEvent("UI.Click.CardForum.Detail");

                Intent intent = new Intent(getContext(), DetailForumAct.class);
                AppUtils.putExtra(DetailForumAct.EXTRA_POST_DATA, item);
                // The post is marked read only after the detail screen is launched, so the read
                // styling appears on the next bind, not at once.
                startIntentForResult(intent, 102);

                PostApi.markPostRead(item.id);
            }
        });
        // Each bind builds a new popup and replaces the card's long-click listener with one for
        // this item's id.
        bindUnlikeButton(new int[] {item.id}, cardView);
    }

    /**
     * Set by the subclass's createView and reused for every later bind of this card.
     */
    protected View  cardView        = null;
}
