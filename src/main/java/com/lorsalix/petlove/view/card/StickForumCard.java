/*
 * Shows the pinned forum posts of a PostApi.PostList2 as an inner ListView inside a card. When
 * there are more than three posts, it shows only the first three plus an expand/collapse button.
 * createView inflates once and wires the list to stickAdapter and the button to a toggle. bind
 * copies the items, picks the visible rows from the expanded flag, refreshes the adapter and sizes
 * the list to 36dp per row. Tapping a row logs an event, opens DetailForumAct with that item and
 * marks it read.
 */
package com.lorsalix.petlove.view.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.view.BaseFragment;
import com.lorsalix.petlove.view.SwipeBackActivity;
import com.lorsalix.petlove.view.detail.DetailForumAct;

import java.util.ArrayList;

public class StickForumCard extends CardBase {
    private View rootView = null;
    private ListView stickList;
    private Button expandButton;
    /**
     * Set from the activity or from fragment.getContext(). It is used for row inflation, dp
     * conversion and theme colors.
     */
    private Context context = null;

    /**
     * The last bound list is kept so the expand button can rebind it without new data.
     */
    private PostApi.PostList2 data;
    /**
     * The rows stickAdapter shows: either all of allItems or its first three.
     */
    private ArrayList<PostApi.BoardItem> visibleItems = new ArrayList<>();
    /**
     * A full copy of the bound items, refilled on every bind.
     */
    private ArrayList<PostApi.BoardItem> allItems = new ArrayList<>();

    /**
     * This flag is kept across binds, so new data keeps the current expanded or collapsed choice.
     */
    private boolean expanded = false;

    private Handler handler = new Handler();

    protected StickForumCard(CardType type, SwipeBackActivity activity) {
        super(type, activity);
        context = activity;
    }

    protected StickForumCard(CardType type, BaseFragment fragment) {
        super(type, fragment);
        context = fragment.getContext();
    }

    @Override
    public View createView(final View recycled, final ViewGroup parent) {
        if(rootView == null) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_forum_stick, parent, false);

            stickList = rootView.findViewById(R.id.list_view);
            // stickAdapter is a field initializer, so it is already set before any constructor
            // body or createView runs.
            stickList.setAdapter(stickAdapter);

            expandButton = rootView.findViewById(R.id.btn1);
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expanded = !expanded;
                    // The button toggles the flag and rebinds the stored data, which redraws the
                    // rows and resizes the list.
                    bind(data);
                }
            });
        }

        return rootView;
    }

    @Override
    public void bind(final Object data) {
        // bind uses expandButton and stickList, so createView must have run first.
        this.data = (PostApi.PostList2)data;
        allItems.clear();
        allItems.addAll(this.data.items);

        visibleItems.clear();
        // Only lists longer than three rows get the button. For example, with 5 items collapsed
        // the list shows 3 rows with the expand label, and expanded it shows all 5 with the
        // collapse label. With 3 or fewer items the flag has no effect.
        if(allItems.size() > 3) {
            expandButton.setVisibility(View.VISIBLE);
            if(expanded) {
                expandButton.setText(R.string.card_stick_widget_collapse);
                visibleItems.addAll(allItems);
            }
            else {
                expandButton.setText(R.string.card_stick_widget_expand);
                visibleItems.addAll(allItems.subList(0, 3));
            }
        }
        else {
            expandButton.setVisibility(View.GONE);
            visibleItems.addAll(allItems);
        }

        stickAdapter.notifyDataSetChanged();
        // The list is sized to fit every visible row without scrolling, at 36dp each: 3 rows give
        // 108dp converted to pixels, and an empty list gives height 0.
        int height = ViewUtils.dpToPx(context, 36) * visibleItems.size();
        // New LinearLayout params replace the old ones on each bind, which fixes the width to
        // match the parent and the height to the computed value.
        stickList.setLayoutParams(new LinearLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, height));
    }

    private BaseAdapter stickAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int i) {
            return visibleItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup viewGroup) {
            // A recycled row view is reused, and a new one is inflated only when none is given.
            if(view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.card_forum_stick_item, viewGroup, false);
            }
            ((TextView)view.findViewById(R.id.item_name)).setText(visibleItems.get(position).name);
            final TextView textView = view.findViewById(R.id.item_desc);
            // The item_desc background must be a GradientDrawable for this cast. Its 0.5dp stroke
            // in the theme's cr_foreground color is reapplied on every getView.
            GradientDrawable drawable= (GradientDrawable)(textView.getBackground());
            drawable.setStroke(ViewUtils.dpToPx(context, 0.5f), ViewUtils.getThemeColor(context, R.attr.cr_foreground));
            // A new listener is set on every getView so that it captures this row's position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.getInstance().trackEvent("UI.Click.CardForum.Detail");
                    // The item is read from visibleItems at click time, using the captured
                    // position.
                    PostApi.BoardItem item = visibleItems.get(position);
                    Intent intent = new Intent(getContext(), DetailForumAct.class);
                    AppUtils.putExtra(DetailForumAct.EXTRA_POST_DATA, item);
                    // Same request code 102 as the news and wiki cards.
                    startIntentForResult(intent, 102);
                    PostApi.markPostRead(item.id);
                }
            });
            return view;
        }
    };
}
