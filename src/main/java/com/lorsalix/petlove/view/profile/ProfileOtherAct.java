/*
 * Shows a user's profile page as a list with a header row, a divider and three navigation rows.
 * The user record arrives through AppUtils extras on first launch or from saved instance state as
 * JSON. Three request flows (two counts, and the follow state) fill ProfileHolder and isAttention
 * from PostApi callbacks and then post adapter refreshes to the UI thread. Each request id is kept
 * in requestIds under lock while in flight. ItemAdapter draws the rows from items, the holder and
 * isAttention, and starts ProfileFollowAct or ProfilePostAct on taps.
 */
package com.lorsalix.petlove.view.profile;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.cache.CachedHttpDispatcher.CacheRequest;
import com.lorsalix.petlove.cache.HttpDispatcher.ErrorCode;
import com.lorsalix.petlove.view.ThemedActivity;
import com.lorsalix.petlove.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ProfileOtherAct extends ThemedActivity {

    /**
     * Tells a PostCountCallback to write its result into ProfileHolder.attentionCount.
     */
    private final int TYPE_ATTENTION_COUNT = 1;

    /**
     * Tells a PostCountCallback to write its result into ProfileHolder.followerCount.
     */
    private final int TYPE_FOLLOWER_COUNT = 2;

    /**
     * Must equal the number of count requests loadCounts issues, because the UI refresh runs only
     * when this many callbacks have completed.
     */
    private final int COUNT_REQUESTS = 2;

    /**
     * The key is used twice: for the extra handed over by the caller through AppUtils, and for the
     * JSON copy in the saved-instance Bundle.
     */
    public static String USER_INFO_KEY = ProfileOtherAct.class.getName() + "USERINFO";

    /**
     * The row order is fixed in onCreate, and ItemAdapter reads rows by position from this list.
     */
    private ArrayList<ListItem> items = new ArrayList<>();

    private ProfileHolder profileHolder;

    /**
     * Holds the ids of in-flight PostApi requests. It is changed only through the AppUtils
     * locked-set helpers with lock, because callbacks add and remove ids.
     */
    private TreeSet<Long> requestIds = new TreeSet<>();

    private BaseAdapter adapter;

    private RefreshListView listView;

    /**
     * Colour strings used to tint the icons of NEXT rows. The array is obtained in onCreate and
     * must be recycled in onDestroy.
     */
    private TypedArray iconColors;

    private ReentrantLock lock = new ReentrantLock();

    private boolean isSelf;

    /**
     * Stays false until loadAttentionState or toggleAttention reports a successful response, so
     * the button first reads as "attention".
     */
    private boolean isAttention = false;

    private ImageViewLoader imageLoader = AppMain.getInstance().getImageLoader();

    /**
     * Pulling to refresh reloads only the two counts. Load-more is a no-op, and it is also
     * disabled on the list.
     */
    private RefreshListView.OnRefreshListener refreshListener = new RefreshListView.OnRefreshListener() {

        @Override
        public void onRefresh() {
            loadCounts();
        }

        @Override
        public void onLoadMore() {
        }
    };

    public ProfileOtherAct() {
        // Passes the class name to ThemedActivity.
        super(ProfileOtherAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_other_act);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        //noinspection ConstantConditions
        toolbar.setNavigationIcon(ViewUtils.tintDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        toolbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener() {

            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.Back");
                finish();
            }
        });

        // After a recreate the profile is parsed back from the JSON that onSaveInstanceState
        // wrote. Otherwise it is taken out of the AppUtils extras under the same key, so the
        // caller must put it there before starting this activity.
        PostApi.Author2 profile = savedInstanceState != null ? JSON.parseObject(savedInstanceState.getString(USER_INFO_KEY), PostApi.Author2.class) : (PostApi.Author2) AppUtils.removeExtra(USER_INFO_KEY);

        profileHolder = new ProfileHolder();
        profileHolder.profile = profile;

        // Compares the shown user with the signed-in user. This picks the "my_" or "she_" row
        // titles and hides the follow button on the user's own profile.
        isSelf = (profile.userId == AppUtils.getUserId());
        iconColors = getResources().obtainTypedArray(R.array.icon_color);

        // The -2 values fill the title and icon slots that TITLE and DIVIDER rows never read.
        items.add(new ListItem(ItemType.TITLE, -2, -2, false));
        items.add(new ListItem(ItemType.DIVIDER, -2, -2, false));
        items.add(new ListItem(ItemType.NEXT, isSelf ? R.string.my_publish : R.string.she_publish, R.drawable.vec_profile_publish, true));
        items.add(new ListItem(ItemType.NEXT, isSelf ? R.string.my_reply : R.string.she_reply, R.drawable.vec_profile_reply, true));
        // Only the last row hides its divider.
        items.add(new ListItem(ItemType.NEXT, isSelf ? R.string.my_collect : R.string.she_collect, R.drawable.vec_profile_collect, false));

        adapter = new ItemAdapter();
        listView = findViewById(R.id.list_view);
        listView.setOnRefreshListener(refreshListener);
        listView.setAdapter(adapter);
        listView.setLoadMoreEnable(false);
        // Runs the first count load directly, then turns off pull-to-refresh, so the page loads
        // its counts only once here.
        refreshListener.onRefresh();
        listView.setRefreshEnable(false);

        // The follow state is asked for only when viewing someone else while signed in. Otherwise
        // isAttention keeps its false default.
        if (!isSelf && AppUtils.isLoggedIn()) {
            loadAttentionState();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the profile as a JSON string so onCreate can rebuild it with JSON.parseObject.
        outState.putString(USER_INFO_KEY, JSON.toJSONString(profileHolder.profile));
    }

    @Override
    protected void onDestroy() {
        if (iconColors != null) {
            iconColors.recycle();
        }
        super.onDestroy();
    }

    /**
     * Fires the following and follower count requests in parallel when signed in. Both share one
     * countdown, and the list is redrawn once after the second completes. Any exception while
     * issuing them is logged, not rethrown.
     */
    private void loadCounts() {
        if (AppUtils.isLoggedIn()) {
            try {
                // Starts at COUNT_REQUESTS (2). Each onComplete decrements it, and only the call
                // that reaches 0 posts the UI refresh, whichever request finishes last.
                AtomicInteger remaining = new AtomicInteger(COUNT_REQUESTS);

                // A local class, so a single callback type can serve both requests. The type field
                // chooses the ProfileHolder field to fill, and resultId carries the id that is
                // known only after the request is issued.
                final class PostCountCallback extends PostApi.Callback {

                    private AtomicLong resultId;

                    private int type;

                    PostCountCallback(AtomicLong resultId, int type) {
                        this.resultId = resultId;
                        this.type = type;
                    }

                    @Override
                    public boolean onResponse(CacheRequest[] object, int it, ErrorCode err, PostApi.Response rsp, boolean cached) {
                        // A response counts only if err and rsp are present,
                        // PostApi.getStatusCode(err) holds and rsp.code is a success code. Failed
                        // responses leave the previous counts in place.
                        boolean valid = err != null
                                && rsp != null
                                && PostApi.getStatusCode(err)
                                && PostApi.isSuccessCode(rsp.code);
                        if (valid) {
                            switch (type) {
                                case TYPE_ATTENTION_COUNT:
                                    // rsp.data is cast to Integer, so the count endpoints are
                                    // expected to return a whole number.
                                    profileHolder.attentionCount = (Integer) rsp.data;
                                    break;
                                case TYPE_FOLLOWER_COUNT:
                                    profileHolder.followerCount = (Integer) rsp.data;
                                    break;
                            }
                        }
                        return valid;
                    }

                    @Override
                    public void onComplete(CacheRequest[] object) {
                        super.onComplete(object);
                        // Removes this request's id from requestIds. resultId is read here, after
                        // loadCounts has set it.
                        AppUtils.removeFromLockedSet(resultId.get(), lock, requestIds);
                        if (remaining.decrementAndGet() == 0) {
                            // The countdown can end on a non-UI thread, so the list update is
                            // handed to postCallback.
                            postCallback(new PetLoveUtils.Callback() {
                                @Override
                                public void execute() {
                                    listView.finishRefresh();
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }

                AtomicLong attentionCountRequestId = new AtomicLong();
                PostCountCallback attentionCountCallback = new PostCountCallback(attentionCountRequestId, TYPE_ATTENTION_COUNT);
                // The callback gets an empty AtomicLong because the id exists only once
                // getAttentionCount returns. It is set into the holder right after, and then
                // recorded in requestIds.
                long attentionCountId = PostApi.getAttentionCount(profileHolder.profile.userId, attentionCountCallback);
                attentionCountRequestId.set(attentionCountId);
                AppUtils.addToLockedSet(attentionCountId, lock, requestIds);

                AtomicLong followerCountRequestId = new AtomicLong();
                PostCountCallback followerCountCallback = new PostCountCallback(followerCountRequestId, TYPE_FOLLOWER_COUNT);
                long followerCountId = PostApi.getFollowerCount(profileHolder.profile.userId, followerCountCallback);
                followerCountRequestId.set(followerCountId);
                AppUtils.addToLockedSet(followerCountId, lock, requestIds);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
    }

    /**
     * Asks whether the signed-in user already follows the shown user, stores the answer in
     * isAttention and redraws the list. On an invalid response it shows a network-error toast and
     * keeps the old state.
     */
    private void loadAttentionState() {

        try {
            final AtomicLong requestId = new AtomicLong();
            PostApi.Callback callback = new PostApi.Callback() {

                @Override
                public boolean onResponse(CacheRequest[] object, int it, ErrorCode err, PostApi.Response rsp, boolean cached) {
                    boolean valid = err != null
                            && rsp != null
                            && PostApi.getStatusCode(err)
                            && PostApi.isSuccessCode(rsp.code);
                    if (valid) {
                        // rsp.data is cast to boolean, so this endpoint returns a true or false
                        // follow flag.
                        isAttention = (boolean) rsp.data;
                        postCallback(new PetLoveUtils.Callback() {
                            @Override
                            public void execute() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        AppUtils.showToast(ProfileOtherAct.this.getString(R.string.network_error));
                    }
                    return valid;
                }

                @Override
                public void onComplete(CacheRequest[] object) {
                    super.onComplete(object);
                    AppUtils.removeFromLockedSet(requestId.get(), lock, requestIds);
                }
            };
            // As in loadCounts, the id is stored into the AtomicLong after the call returns, and
            // onComplete reads it from there.
            requestId.set(PostApi.getAttentionState(profileHolder.profile.userId, callback));
            AppUtils.addToLockedSet(requestId.get(), lock, requestIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an unfollow request when isAttention is true and a follow request otherwise. On
     * success it adjusts the signed-in user's stored following count by one and flips isAttention.
     */
    private void toggleAttention() {

        try {
            final AtomicLong requestId = new AtomicLong();
            PostApi.Callback callback = new PostApi.Callback() {

                @Override
                public boolean onResponse(CacheRequest[] object, int it, ErrorCode err, PostApi.Response rsp, boolean cached) {
                    boolean valid = err != null
                            && rsp != null
                            && PostApi.getStatusCode(err)
                            && PostApi.isSuccessCode(rsp.code);
                    if (valid) {
                        // Uses the old value of isAttention, before the flip. For example, with
                        // isAttention true and a stored count of 5, the count becomes 4 and
                        // isAttention becomes false, so the button then reads "attention".
                        if (isAttention) {
                            AppUtils.setAttentionCount(AppUtils.getAttentionCount() - 1);
                        } else {
                            AppUtils.setAttentionCount(AppUtils.getAttentionCount() + 1);
                        }
                        isAttention = !isAttention;
                        postCallback(new PetLoveUtils.Callback() {
                            @Override
                            public void execute() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        AppUtils.showToast(R.string.network_error);
                    }
                    return valid;
                }

                @Override
                public void onComplete(CacheRequest[] object) {
                    super.onComplete(object);
                    AppUtils.removeFromLockedSet(requestId.get(), lock, requestIds);
                }
            };
            // The endpoint is chosen from isAttention at the time of the tap. The response handler
            // above then reverses that same state.
            requestId.set(isAttention ? PostApi.cancelAttention(profileHolder.profile.userId, callback) : PostApi.attentionUser(profileHolder.profile.userId, callback));
            AppUtils.addToLockedSet(requestId.get(), lock, requestIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds rows by ItemType. Views are inflated only when convertView is null; otherwise the
     * recycled view is rebound with the row's data and click listeners.
     */
    private class ItemAdapter extends BaseAdapter {

        /**
         * Hands out sequential colour indexes to newly created NEXT icon views. A recycled view
         * keeps the index stored in its tag.
         */
        private AtomicInteger iconTagCounter = new AtomicInteger(0);

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id comes from the ListItem's identity hash, since ListItem does not override
            // hashCode.
            return items.get(i).hashCode();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            final ListItem item = items.get(i);
            // Maps the stored integer back to an enum. Values 1 to 6 fall below getViewTypeCount's
            // 7, which keeps recycled views matched to their layout.
            ItemType type = ItemType.fromValue(getItemViewType(i));
            if (view == null) {
                // "layout_inflater" is the literal service name behind
                // Context.LAYOUT_INFLATER_SERVICE.
                LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService("layout_inflater");
                switch (type) {
                    case TITLE:
                        view = inflater.inflate(R.layout.profile_other_item_title, viewGroup, false);
                        break;
                    case NEXT:
                        view = inflater.inflate(R.layout.cmn_item_next_icon, viewGroup, false);
                        break;
                    case DIVIDER:
                        view = inflater.inflate(R.layout.cmn_item_divider, viewGroup, false);
                        break;
                }
            }

            // Only layouts that contain a divider view react to showDivider. The lookup returns
            // null otherwise, and the step is skipped.
            View dividerView = view.findViewById(R.id.divider);
            if (dividerView != null) {
                dividerView.setVisibility(item.showDivider ? View.VISIBLE : View.GONE);
            }

            if (type == ItemType.TITLE) {
                ImageView iconView = view.findViewById(R.id.item_icon);
                TextView nameView = view.findViewById(R.id.item_name);
                TextView attentionView = view.findViewById(R.id.item_attention);
                TextView followerView = view.findViewById(R.id.item_follower);
                ViewGroup attentionLayout = view.findViewById(R.id.lay_attention);
                ViewGroup followerLayout = view.findViewById(R.id.lay_follower);
                Button attentionBtn = view.findViewById(R.id.btn_attention);
                ViewUtils.applyButtonStyle(attentionBtn);

                // The counts shown are whatever ProfileHolder holds, so they read 0 until
                // loadCounts' callbacks fill them and the list is redrawn.
                if (profileHolder.profile != null) {
                    followerView.setText(String.valueOf(profileHolder.followerCount));
                    attentionView.setText(String.valueOf(profileHolder.attentionCount));
                    nameView.setText(profileHolder.profile.name == null ? "" : profileHolder.profile.name);
                    // With no icon or an empty URL, the loader is given a null URL, leaving the
                    // vec_default_user drawable in the circle mask. Otherwise the icon URL is
                    // loaded.
                    if (profileHolder.profile.icon == null || TextUtils.isEmpty(profileHolder.profile.icon.getUrl())) {
                        imageLoader.submit(profileHolder.profile.userId, new View[]{iconView}, null, R.drawable.vec_default_user, null, R.drawable.shape_mask_circle);
                    } else {
                        imageLoader.submit(profileHolder.profile.userId, new View[]{iconView}, profileHolder.profile.icon.getUrl(), R.drawable.vec_default_user, null, R.drawable.shape_mask_circle);
                    }
                    followerLayout.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.ProfileFollow");
                            Intent intent = new Intent(ProfileOtherAct.this, ProfileFollowAct.class);
                            // ProfileFollowAct reads its inputs from the AppUtils extras, so they
                            // are put there before the Intent is started. FOLLOWER versus
                            // ATTENTION chooses which list it shows.
                            AppUtils.putExtra(ProfileFollowAct.USER_INFO_KEY, profileHolder.profile);
                            AppUtils.putExtra(ProfileFollowAct.SRC_TYPE_KEY, ProfileFollowAct.FollowType.FOLLOWER);
                            startActivityForResult(intent, 0);
                        }
                    });
                    attentionLayout.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.ProfileAttention");
                            Intent intent = new Intent(ProfileOtherAct.this, ProfileFollowAct.class);
                            AppUtils.putExtra(ProfileFollowAct.USER_INFO_KEY, profileHolder.profile);
                            AppUtils.putExtra(ProfileFollowAct.SRC_TYPE_KEY, ProfileFollowAct.FollowType.ATTENTION);
                            startActivityForResult(intent, 0);
                        }
                    });
                    // The follow button is hidden on the user's own profile. Otherwise its label
                    // follows isAttention, so each redraw after toggleAttention changes it.
                    if (isSelf) {
                        attentionBtn.setVisibility(View.GONE);
                    } else {
                        attentionBtn.setVisibility(View.VISIBLE);
                        if (isAttention) {
                            attentionBtn.setText(R.string.cancel_attention);
                        } else {
                            attentionBtn.setText(R.string.attention);
                        }
                        attentionBtn.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                            @Override
                            public void onThrottledClick(View v) {
                                if (isAttention) {
                                    Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.unAttention");
                                } else {
                                    Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.Attention");
                                }
                                // If the user is not signed in, sign-in is started with request
                                // code 101 instead of sending a follow request.
                                if (!AppUtils.isLoggedIn()) {
                                    AppUtils.launchSignIn(ProfileOtherAct.this, 101);
                                } else {
                                    toggleAttention();
                                }
                            }
                        });
                    }
                }
            }

            if (type == ItemType.NEXT) {
                ImageView iconView = view.findViewById(R.id.item_icon);
                TextView nameView = view.findViewById(R.id.item_name);
                TextView descView = view.findViewById(R.id.item_desc);
                iconView.setImageResource(item.iconRes);
                nameView.setText(item.titleRes);
                // The colour index is stored on the view itself. For a new view, flag reads the
                // counter and getAndIncrement stores that same value, so flag equals the tag just
                // set.
                Integer flag = (Integer) iconView.getTag(R.id.tag_item_icon);
                if (flag == null) {
                    flag = iconTagCounter.get();
                    iconView.setTag(R.id.tag_item_icon, iconTagCounter.getAndIncrement());
                }
                Drawable drawable = iconView.getDrawable();
                drawable = DrawableCompat.wrap(drawable);
                // The index wraps around the colour array. With 3 colours, tag 4 picks entry 4 % 3
                // = 1. The drawable is wrapped first so the tint goes onto the compat wrapper.
                DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor(iconColors.getString(flag % iconColors.length()))));
                iconView.setImageDrawable(drawable);

                view.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Object[][] params = null;
                        boolean isValidButton = false;
                        // The row's title resource picks the ProfilePostAct source type, and each
                        // type has an analytics event. The attention-ask cases match no row added
                        // in onCreate.
                        switch (item.titleRes) {
                            case R.string.my_publish:
                            case R.string.she_publish:
                                isValidButton = true;
                                params = new Object[][]{
                                        {ProfilePostAct.userInfoKey, profileHolder.profile},
                                        {ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.PUBLISH}
                                };
                                Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.Publish");
                                break;
                            case R.string.my_collect:
                            case R.string.she_collect:
                                isValidButton = true;
                                params = new Object[][]{
                                        {ProfilePostAct.userInfoKey, profileHolder.profile},
                                        {ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.COLLECT}
                                };
                                Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.Collect");
                                break;
                            case R.string.my_reply:
                            case R.string.she_reply:
                                isValidButton = true;
                                params = new Object[][]{
                                        {ProfilePostAct.userInfoKey, profileHolder.profile},
                                        {ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.REPLY}
                                };
                                Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.Reply");
                                break;
                            case R.string.my_attention_ask:
                            case R.string.she_attention_ask:
                                isValidButton = true;
                                params = new Object[][]{
                                        {ProfilePostAct.userInfoKey, profileHolder.profile},
                                        {ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.ATTENTION}
                                };
                                Analytics.getInstance().logEvent("UI.Click.ProfileOtherAct.Attention");
                                break;
                        }
                        // The extras are put and ProfilePostAct is started when the tapped title
                        // matched a case and a profile is present, or when no case matched.
                        if (!isValidButton || profileHolder.profile != null) {
                            if (params != null) {
                                for (int i = 0; i < params.length; ++i) {
                                    AppUtils.putExtra((String) params[i][0], params[i][1]);
                                }
                            }
                            Intent intent = new Intent(context, ProfilePostAct.class);
                            startActivityForResult(intent, 0);
                        }
                    }
                });
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // COUNT (7) sets how many view types the list keeps recycled views for. The values
            // actually used are 1, 4 and 6.
            return ItemType.COUNT.getValue();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type.getValue();
        }
    }

    /**
     * Holds the profile and the two counts in one object. Count callbacks write into it and
     * getView reads from it.
     */
    private static class ProfileHolder {

        private PostApi.Author2 profile;

        private int attentionCount;

        private int followerCount;
    }

    /**
     * One list row. titleRes and iconRes are resource ids that only NEXT rows use.
     */
    private static class ListItem {

        ItemType type;

        int titleRes;

        int iconRes;

        boolean showDivider;

        public ListItem(ItemType type, int titleRes, int iconRes, boolean showDivider) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.type = type;
            this.showDivider = showDivider;
        }
    }

    /**
     * Each constant carries its own int. These ints double as adapter view types, and fromValue
     * reverses the mapping.
     */
    enum ItemType {

        DIVIDER(1), LABEL(2), TEXT(3), NEXT(4), IMAGE(5), TITLE(6), COUNT(7);

        /**
         * Each constructor sets this field, so the initial 1 is always replaced.
         */
        private int value = 1;

        ItemType(int value) {
            this.value = value;
        }

        public static ItemType fromValue(int value) {
            switch (value) {
                case 1:
                    return DIVIDER;
                case 2:
                    return LABEL;
                case 3:
                    return TEXT;
                case 4:
                    return NEXT;
                case 5:
                    return IMAGE;
                case 6:
                    return TITLE;
                case 7:
                    return COUNT;
            }
            // Any value outside 1 to 7 falls back to DIVIDER.
            return DIVIDER;
        }

        public int getValue() {
            return value;
        }
    }
}
