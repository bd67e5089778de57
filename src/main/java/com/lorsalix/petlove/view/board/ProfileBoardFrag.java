/*
 * Builds the profile tab as a fixed list of rows and keeps that list in step with the signed-in
 * profile. The first row is a title showing the avatar, name and two counters; the rest are
 * navigation rows. onCreateView fills the row list once and wires ProfileAdapter, which draws each
 * row by its ItemType and sends clicks to other screens or to sign-in. onResume calls
 * reloadIfProfileChanged, which either redraws from the saved profile or cancels pending requests
 * and starts a refresh. A refresh shows the saved profile at once, then sends two or three
 * requests whose callbacks write into the shared userInfo. When the last one finishes, it updates
 * the list through a dispatched task, and the ids of pending requests sit in requestIds under lock
 * so a later reload can cancel them.
 */
package com.lorsalix.petlove.view.board;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.RichDataCache;
import com.lorsalix.petlove.post.ResourceCache;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.util.UpdateChecker;
import com.lorsalix.petlove.cache.CachedHttpDispatcher;
import com.lorsalix.petlove.cache.HttpDispatcher;
import com.lorsalix.petlove.view.editor.EditorRichDraftAct;
import com.lorsalix.petlove.view.editor.EditorTopicAct;
import com.lorsalix.petlove.view.profile.ProfileFollowAct;
import com.lorsalix.petlove.view.profile.ProfileMeAct;
import com.lorsalix.petlove.view.profile.ProfilePostAct;
import com.lorsalix.petlove.view.setting.SettingAboutAct;
import com.lorsalix.petlove.view.setting.SettingAct;
import com.lorsalix.petlove.view.setting.SettingFeedbackAct;
import com.lorsalix.petlove.widget.RefreshListView;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ProfileBoardFrag extends BoardFragment {

    /**
     * Inflated once and then reused, so a recreated fragment view gets the same list and rows
     * instead of building them a second time.
     */
    private View rootView;
    /**
     * Colour strings from R.array.icon_color, picked per icon row by tag modulo the array length;
     * held from onCreateView until onDestroy recycles it.
     */
    private TypedArray iconColors;

    private final int stepAttention = 1;
    private final int stepFollower = 2;
    private final int stepProfile = 3;
    private final int stepDetail = stepProfile;

    /**
     * Profile drawn by the title row; null selects the signed-out layout. Refresh callbacks write
     * fetched counts into it, and the detail callback may replace it outright.
     */
    private PostApi.Author2 userInfo;

    private RefreshListView listView;
    private BaseAdapter adapter;

    /**
     * Ids of requests still pending: each is added after it is sent and removed in its onComplete.
     * Both this set and the lock below are only touched through AppUtils helpers that take the
     * lock.
     */
    private TreeSet<Long> requestIds = new TreeSet<>();
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Draws the rows in items. Each row's view type is its ItemType value, so a convertView handed
     * back by the list already has the layout inflated for that type.
     */
    private class ProfileAdapter extends BaseAdapter {
        /**
         * Hands out one number per icon view the first time that view is bound; the number later
         * picks the tint colour.
         */
        private AtomicInteger tagCounter = new AtomicInteger(0);

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // ProfileItem does not override hashCode, so the id is the object's identity hash,
            // which stays stable while items holds the same objects.
            return items.get(position).hashCode();
        }

        /**
         * Inflates a fresh view by type when needed, then binds it. Title rows are bound from
         * userInfo; text and next rows are bound from the item's resource ids plus a tint and a
         * click action.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ProfileItem item = items.get(position);
            // Maps the stored int back to the enum; a value outside 1 to 7 falls back to DIVIDER.
            final ItemType itemType = ItemType.fromValue(getItemViewType(position));

            View view;
            // Only fresh views are inflated here; the rows in items use just DIVIDER, TITLE and
            // NEXT. A recycled view keeps whatever an earlier bind set on it, so the code below
            // resets visibility, text and listeners on every pass.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

                switch(itemType) {
                    case TITLE:
                        convertView = inflater.inflate(R.layout.board_profile_item_title, parent, false);
                        break;

                    case TEXT:
                        convertView = inflater.inflate(R.layout.cmn_item_text_icon, parent, false);
                        break;

                    case NEXT:
                        convertView = inflater.inflate(R.layout.cmn_item_next_icon, parent, false);
                        break;

                    case DIVIDER:
                        convertView = inflater.inflate(R.layout.cmn_item_divider, parent, false);
                        break;
                }

            }

            view = convertView;
            View divider = view.findViewById(R.id.divider);
            // Title rows set their divider below from the sign-in state. Other rows follow
            // showDivider, and layouts without a divider view are skipped.
            if(divider != null && itemType != ItemType.TITLE)
                divider.setVisibility(item.showDivider ? View.VISIBLE : View.GONE);

            if(itemType == ItemType.TITLE) {
                ImageView icon = view.findViewById(R.id.item_icon);
                TextView name = view.findViewById(R.id.item_name);
                TextView text = view.findViewById(R.id.item_text);
                TextView attCnt = view.findViewById(R.id.item_attention);
                TextView folCnt = view.findViewById(R.id.item_follower);
                ViewGroup attLay = view.findViewById(R.id.lay_attention);
                ViewGroup folLay = view.findViewById(R.id.lay_follower);
                ViewGroup userExtra = view.findViewById(R.id.userExtra);

                // Submitted with no URL, so the icon first gets the launcher placeholder and the
                // circle mask resource. When a URL is known, a second submit for the same user id
                // key loads the real avatar.
                imageLoader.submit(
                        AppUtils.getUserId(), new View[] { icon },
                        null,
                        R.mipmap.ic_launcher,
                        null,
                        R.drawable.shape_mask_circle
                );

                // Signed in: the counters, the extra block and the hint text are shown, and the
                // icon grows to 30dp. Each counter opens the follow list, and the whole row opens
                // the user's own profile screen.
                if(userInfo != null) {
                    divider.setVisibility(View.VISIBLE);
                    userExtra.setVisibility(View.VISIBLE);
                    text.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( ViewUtils.dpToPx(context, 30), ViewUtils.dpToPx(context, 30) );
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                    icon.setLayoutParams(lp);

                    // Counts travel in reused fields: points holds the follower count and level
                    // holds the attention count, as written by the refresh callbacks.
                    folCnt.setText( String.valueOf(userInfo.points) );
                    attCnt.setText( String.valueOf(userInfo.level) );
                    name.setText( userInfo.name != null ? userInfo.name : "" );
                    text.setText(R.string.profile_widget_checkUserInfo);

                    if(userInfo.icon != null && !TextUtils.isEmpty(userInfo.icon.getUrl())) {
                        imageLoader.submit(
                                AppUtils.getUserId(), new View[] { icon },
                                userInfo.icon.getUrl(),
                                R.mipmap.ic_launcher,
                                null,
                                R.drawable.shape_mask_circle
                        );
                    }

                    folLay.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.BoardProfileFrag.Follower");
                            Intent intent = new Intent( getActivity(), ProfileFollowAct.class );
                            // Extras are staged through AppUtils.putExtra rather than set on the
                            // Intent, before the activity starts. Both counters stage the saved
                            // profile and differ only in the FollowType passed.
                            AppUtils.putExtra(ProfileFollowAct.USER_INFO_KEY, AppUtils.loadProfile() );
                            AppUtils.putExtra(ProfileFollowAct.SRC_TYPE_KEY, ProfileFollowAct.FollowType.FOLLOWER );
                            startActivityForResult(intent, 0);
                        }
                    });

                    attLay.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.BoardProfileFrag.Attention");
                            Intent intent = new Intent( getActivity(), ProfileFollowAct.class );
                            AppUtils.putExtra(ProfileFollowAct.USER_INFO_KEY, AppUtils.loadProfile() );
                            AppUtils.putExtra(ProfileFollowAct.SRC_TYPE_KEY, ProfileFollowAct.FollowType.ATTENTION );
                            startActivityForResult(intent, 0);
                        }
                    });

                    // Replaces any listener a recycled title view carried, so signing in or out
                    // switches the row's action on the next redraw.
                    view.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.BoardProfileFrag.Detail");
                            Intent intent = new Intent(getActivity(), ProfileMeAct.class);
                            startActivityForResult(intent, 104);
                        }
                    });
                } else {
                    // Signed out: the extras and hint are hidden, the icon shrinks to 20dp and
                    // both counters read 0, so no earlier user's numbers remain on a recycled
                    // view.
                    divider.setVisibility(View.GONE);
                    userExtra.setVisibility(View.GONE);
                    text.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( ViewUtils.dpToPx(context, 20), ViewUtils.dpToPx(context, 20) );
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                    icon.setLayoutParams(lp);

                    folCnt.setText( String.valueOf(0) );
                    attCnt.setText( String.valueOf(0) );
                    name.setText( R.string.profile_widget_notSignIn );

                    // Clearing the counter listeners stops a recycled view from still opening the
                    // follow list while signed out.
                    folLay.setOnClickListener(null);
                    attLay.setOnClickListener(null);

                    // The whole row launches sign-in with request code 101, the same code used by
                    // navigation rows that need a profile.
                    view.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            Analytics.getInstance().logEvent("UI.Click.BoardProfileFrag.Login");
                            AppUtils.launchSignIn(getActivity(), 101);
                        }
                    });
                }

            } else if(itemType == ItemType.TEXT || itemType == ItemType.NEXT) {

                // Text and next rows share the icon, name and description views. iconRes and
                // labelRes come from the ProfileItem entries built in onCreateView.
                ImageView icon = view.findViewById(R.id.item_icon);
                TextView name = view.findViewById(R.id.item_name);
                TextView desc = view.findViewById(R.id.item_desc);

                icon.setImageResource(item.iconRes);
                name.setText(item.labelRes);

                // Only the draft box row fills its description, with the number of stored drafts
                // when a profile is loaded. Otherwise the description is set to empty so a
                // recycled view drops an old count; other labels leave it untouched.
                switch (item.labelRes) {
                    case R.string.draft_box: {
                        if(userInfo != null && userInfo != null) {
                            desc.setText(String.valueOf(RichDataCache.getDrafts().size()));
                        } else {
                            desc.setText("");
                        }
                        break;
                    }

                    default:
                }

                // The tag stays on the icon view across recycling, so a view keeps its colour
                // wherever it is reused. A new view is tagged with the current counter value,
                // which getAndIncrement then returns and advances.
                Integer tag = (Integer) icon.getTag(R.id.tag_item_icon);
                if(tag == null) {
                    icon.setTag(R.id.tag_item_icon, tagCounter.get());
                    tag = tagCounter.getAndIncrement();
                }

                // Wraps the index into the colour array. Example: with 4 colours, the fifth new
                // icon view has tag 4 and uses colour 0. Only the local copy is reduced; the
                // stored tag is left as it was.
                tag = tag % iconColors.length();
                // Wraps the drawable just set from iconRes so tinting also works on older platform
                // versions, then tints it with the parsed colour string.
                icon.setImageDrawable(DrawableCompat.wrap(icon.getDrawable()));
                DrawableCompat.setTintList(icon.getDrawable(), ColorStateList.valueOf(Color.parseColor(iconColors.getString(tag))));

                // Captures item, so the listener acts on the row it was bound for; rebinding a
                // recycled view replaces it.
                view.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {

                        // Defaults are to open ProfilePostAct with no extras and no sign-in check.
                        // Each label case overrides some of these, and labels without a case keep
                        // them.
                        Object[][] extraData = null;
                        Class cls = ProfilePostAct.class;
                        boolean needSignIn = false;
                        switch (item.labelRes) {
                            case R.string.draft_box: {
                                Analytics.getInstance().logEvent("UI.Click.BoardProfileFrag.DraftBox");
                                cls = EditorRichDraftAct.class;
                                needSignIn = true;
                                break;
                            }

                            case R.string.editor_title_topic: {
                                cls = EditorTopicAct.class;
                                needSignIn = true;
                                break;
                            }

                            case R.string.setting: {
                                Analytics.getInstance().logEvent("UI.Click.BoardProfileFrag.Setting");
                                cls = SettingAct.class;
                                break;
                            }

                            case R.string.about: {
                                Analytics.getInstance().logEvent("UI.Click.BoardProfileFrag.About");
                                cls = SettingAboutAct.class;
                                break;
                            }

                            case R.string.my_publish: {
                                Analytics.getInstance().logEvent("UI.Click.BoardProfileFrag.Publish");
                                extraData = new Object[][] {
                                        { ProfilePostAct.userInfoKey, AppUtils.loadProfile() },
                                        { ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.PUBLISH },
                                };
                                needSignIn = true;
                                break;
                            }

                            case R.string.my_reply: {
                                Analytics.getInstance().logEvent("UI.Click.BoardProfileFrag.Reply");
                                extraData = new Object[][] {
                                        { ProfilePostAct.userInfoKey, AppUtils.loadProfile() },
                                        { ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.REPLY },
                                };
                                needSignIn = true;
                                break;
                            }

                            case R.string.my_collect: {
                                Analytics.getInstance().logEvent("UI.Click.BoardProfileFrag.Collect");
                                extraData = new Object[][] {
                                        { ProfilePostAct.userInfoKey, AppUtils.loadProfile() },
                                        { ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.COLLECT },
                                };
                                needSignIn = true;
                                break;
                            }

                            case R.string.my_attention_ask: {
                                Analytics.getInstance().logEvent("UI.Click.BoardProfileFrag.Attention");
                                extraData = new Object[][] {
                                        { ProfilePostAct.userInfoKey, AppUtils.loadProfile() },
                                        { ProfilePostAct.srcTypeKey, ProfilePostAct.SourceType.ATTENTION },
                                };
                                needSignIn = true;
                                break;
                            }

                            case R.string.feedback: {
                                Analytics.getInstance().logEvent("UI.Click.BoardProfileFrag.FeedBack");
                                cls = SettingFeedbackAct.class;

                                extraData = new Object[][] {
                                        { SettingFeedbackAct.EXTRA_REPORT_TYPE, SettingFeedbackAct.FeedbackType.NORMAL },
                                        { SettingFeedbackAct.EXTRA_SRC_TYPE, SettingFeedbackAct.SubmitType.NORMAL },
                                };
                                break;
                            }

                            // Runs the update check at once and returns, so neither the sign-in
                            // check nor an activity launch follows.
                            case R.string.check_update: {
                                Analytics.getInstance().logEvent("UI.Click.BoardProfileFrag.Update");
                                new UpdateChecker().check(getActivity(), true);
                                return;
                            }
                            default:
                        }

                        // Rows marked needSignIn go to sign-in while no profile is loaded, and
                        // their target activity is not started.
                        if(needSignIn && userInfo == null) {
                            AppUtils.launchSignIn(getActivity(), 101);
                            return;
                        } else {
                            // Each pair holds a key then a value, and the key is cast to String.
                            // The four post rows pass the saved profile and a SourceType; the
                            // feedback row passes its two types.
                            for(int i=0; extraData != null && i<extraData.length; i++)
                                AppUtils.putExtra((String)extraData[i][0], extraData[i][1]);

                            Intent intent = new Intent( getActivity(), cls );
                            startActivityForResult(intent, 0);
                        }
                    }
                });

            }

            return view;
        }

        /**
         * Must exceed every value getItemViewType returns; rows use values 1 to 6, all below
         * COUNT's 7.
         */
        @Override
        public int getViewTypeCount() {
            return ItemType.COUNT.getValue();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type.getValue();
        }
    }

    /**
     * Row kinds with the ints handed to the list as view types. COUNT is not a row kind but the
     * number of view types.
     */
    enum ItemType {
        DIVIDER(1),
        LABEL(2),
        TEXT(3),
        NEXT(4),
        IMAGE(5),
        TITLE(6),

        COUNT(7),
        ;

        private int value = 1;

        ItemType(int _value) { value = _value; }

        /**
         * Reverse of getValue; any value not in 1 to 7 yields DIVIDER.
         */
        public static ItemType fromValue(int value) {
            ItemType ret = DIVIDER;
            switch (value) {
                case 1: ret = DIVIDER; break;
                case 2: ret = LABEL; break;
                case 3: ret = TEXT; break;
                case 4: ret = NEXT; break;
                case 5: ret = IMAGE; break;
                case 6: ret = TITLE; break;
                case 7: ret = COUNT; break;
            }

            return ret;
        }

        public int getValue() { return value; }
    }

    /**
     * One list row: its view type, label and icon resource ids, and whether its divider shows.
     * labelRes also serves as the row's identity in the click and description switches.
     */
    private static class ProfileItem {
        int iconRes;
        int labelRes;
        ItemType type;
        boolean showDivider;

        /**
         * Leaves iconRes at 0; onCreateView uses only the four-argument form.
         */
        public ProfileItem(ItemType _type, int _labelRes, boolean showDivider) {
            this.labelRes = _labelRes;
            this.type = _type;
            this.showDivider = showDivider;
        }

        public ProfileItem(ItemType _type, int _labelRes, int _iconRes, boolean showDivider) {
            this.iconRes = _iconRes;
            this.labelRes = _labelRes;
            this.type = _type;
            this.showDivider = showDivider;
        }
    };

    /**
     * Screen row order, filled once in onCreateView and not changed afterwards.
     */
    private ArrayList<ProfileItem> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses the first view so items is filled and the adapter set up only once. Without this,
        // each new view would append the 15 rows again.
        if(rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.board_profile_frag, container, false);
        // This TypedArray has to be recycled, which onDestroy does.
        iconColors = getActivity().getResources().obtainTypedArray(R.array.icon_color);

        // Spacer and title rows pass -2 for label and icon; getView never reads those ids for
        // these types.
        items.add( new ProfileItem(ItemType.DIVIDER, -2, -2, false) );
        items.add( new ProfileItem(ItemType.TITLE, -2, -2, false) );
        items.add( new ProfileItem(ItemType.DIVIDER, -2, -2, false) );
        // The last row of each group, draft box and about, passes false, so it draws no divider.
        items.add( new ProfileItem(ItemType.NEXT, R.string.my_publish, R.drawable.vec_profile_publish, true) );
        items.add( new ProfileItem(ItemType.NEXT, R.string.my_reply, R.drawable.vec_profile_reply, true) );
        items.add( new ProfileItem(ItemType.NEXT, R.string.my_collect, R.drawable.vec_profile_collect, true) );
        items.add( new ProfileItem(ItemType.NEXT, R.string.my_attention_ask, R.drawable.vec_profile_attention, true) );
        items.add( new ProfileItem(ItemType.NEXT, R.string.editor_title_topic, R.drawable.vec_profile_collect, true) );
        items.add( new ProfileItem(ItemType.NEXT, R.string.draft_box, R.drawable.vec_profile_draft, false) );
        items.add( new ProfileItem(ItemType.DIVIDER, -2, -2, false) );
        items.add( new ProfileItem(ItemType.NEXT, R.string.setting, R.drawable.vec_profile_setting, true) );
        items.add( new ProfileItem(ItemType.NEXT, R.string.feedback, R.drawable.vec_profile_feedback, true) );
        items.add( new ProfileItem(ItemType.NEXT, R.string.check_update, R.drawable.vec_profile_update, true) );
        items.add( new ProfileItem(ItemType.NEXT, R.string.about, R.drawable.vec_profile_about, false) );
        items.add( new ProfileItem(ItemType.DIVIDER, -2, -2, false) );

        adapter = new ProfileAdapter();
        listView = rootView.findViewById(R.id.list_view);
        // Pull-to-refresh runs loadProfileData through listener; load-more is switched off because
        // the list is fixed.
        listView.setOnRefreshListener(listener);
        listView.setAdapter(adapter);
        listView.setLoadMoreEnable(false);

        return rootView;
    }

    /**
     * Chooses between a full refresh and a plain redraw. With no profile shown yet, it refreshes.
     * Otherwise it compares against the saved profile and refreshes on a change in null-ness,
     * userId or name. Example: shown user 7 named A and saved user 7 named B leads to a refresh;
     * if both match, only a redraw.
     */
    private void reloadIfProfileChanged() {

        boolean reloadData = false;
        if(userInfo != null) {

            PostApi.Author2 nowInfo = AppUtils.loadProfile();
            if( userInfo == null && nowInfo == null ) {

                reloadData = false;

            } else if ( (userInfo == null && nowInfo != null) ||
                    (userInfo != null && nowInfo == null) ) {

                reloadData = true;

            } else if ( userInfo.userId != nowInfo.userId ||
                    !TextUtils.equals(userInfo.name, nowInfo.name) ) {

                reloadData = true;
            }
        } else {

            reloadData = true;
        }

        if(reloadData) {
            // 取消未结束的异步请求
            PostApi.cancelTasks( AppUtils.toLongArray(lock, requestIds) );

            // Goes through loadProfileData, the same path a pull gesture takes.
            listener.onRefresh();
        } else {

            // Unchanged profile: pull-to-refresh is turned off again after onResume enabled it,
            // and the list redraws from the freshly loaded saved profile.
            listView.setRefreshEnable(false);
            userInfo = AppUtils.loadProfile();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Enabled first; reloadIfProfileChanged and a successful refresh turn it off again, while
        // a failed refresh leaves it on for another pull.
        listView.setRefreshEnable(true);
        reloadIfProfileChanged();
    }

    /**
     * Releases the colour array obtained in onCreateView; it is null only if no view was ever
     * created.
     */
    @Override
    public void onDestroy() {
        if(iconColors != null) {
            iconColors.recycle();
        }
        super.onDestroy();
    }

    /**
     * Only redraws from current state; nothing is fetched.
     */
    @Override
    public void load() {
        adapter.notifyDataSetChanged();
    }

    /**
     * No resource provider is offered for any name.
     */
    @Override
    public ResourceCache findProvider(String name) {
        return null;
    }

    /**
     * Taken from the app singleton when the fragment is constructed, so AppMain must be set up by
     * then.
     */
    private ImageViewLoader imageLoader = AppMain.getInstance().getImageLoader();

    /**
     * Only refresh is handled; load-more is disabled on the list, so onLoadMore stays empty.
     */
    private RefreshListView.OnRefreshListener listener = new RefreshListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadProfileData();
        }

        @Override
        public void onLoadMore() { }
    };

    /**
     * Shows the saved profile at once. When logged in, it then fetches the attention count, the
     * follower count and, if no name is cached, the full detail. Each onComplete removes its id
     * and counts down a shared counter, and the completion that reaches zero posts the final UI
     * update through dispatchTask.
     */
    private void loadProfileData() {

        userInfo = AppUtils.loadProfile(); // 优先展示缓存
        adapter.notifyDataSetChanged();

        // Not logged in: nothing is fetched, the refresh indicator stops and pull-to-refresh is
        // disabled. The title row draws from whatever profile was just loaded.
        if(!AppUtils.isLoggedIn()) {

            adapter.notifyDataSetChanged();
            listView.finishRefresh();
            listView.setRefreshEnable(false);

        } else {

            try {

                Log.e("PetLove", "loadData");

                // One slot per request sent: the detail request is skipped when the name is
                // cached. Any failure clears isSuccess, which leaves pull-to-refresh enabled for a
                // retry.
                final AtomicInteger cntTasks = new AtomicInteger(userInfo.name == null ? 3 : 2);
                final AtomicBoolean isSuccess = new AtomicBoolean(true);
                // Separate load used only for the user id sent with each request; the callbacks
                // write into userInfo instead.
                final PostApi.Author2 proInfo = AppUtils.loadProfile();

                // 关注数量
                final AtomicLong attentionCountId = new AtomicLong();
                PostApi.Callback attentionCountCallback = new PostApi.Callback() {
                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] cache, int index, HttpDispatcher.ErrorCode code, PostApi.Response rsp, boolean isCache) {

                        // A missing error code, a missing response, a failing transport status or
                        // a failing response code each mark the whole batch failed and leave the
                        // count unchanged.
                        if(code == null || rsp == null ||
                                !PostApi.getStatusCode(code) || !PostApi.isSuccessCode(rsp.code) ) {

                            isSuccess.set(false);
                            return false;
                        }

                        // The response data is cast to Integer and stored in level, which the
                        // title row shows as the attention count; it is also saved through
                        // AppUtils.
                        userInfo.level = (Integer) rsp.data;
                        AppUtils.setAttentionCount(userInfo.level);
                        return true;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.CacheRequest[] cache) {
                        super.onComplete(cache);

                        // Removes the id before counting down, so only requests still pending
                        // remain in the set that reloadIfProfileChanged cancels.
                        AppUtils.removeFromLockedSet(attentionCountId.get(), lock, requestIds);

                        // Only the last of the two or three completions reaches zero. Example:
                        // with three requests the counter goes 3, 2, 1, 0, and only that third
                        // completion updates the list.
                        if(cntTasks.decrementAndGet() == 0) {
                            // The UI work is posted through dispatchTask. On success,
                            // pull-to-refresh is disabled; after any failure it stays enabled for
                            // a retry.
                            dispatchTask(new PetLoveUtils.Callback() {
                                @Override
                                public void execute() {
                                    if(isSuccess.get()) {
                                        listView.setRefreshEnable(false);
                                    } else {
                                        listView.setRefreshEnable(true);
                                    }
                                    listView.finishRefresh();
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                };
                // The returned id goes into the AtomicLong that onComplete reads, and into
                // requestIds so a reload can cancel the request.
                attentionCountId.set( PostApi.getAttentionCount(proInfo.userId, attentionCountCallback) );
                AppUtils.addToLockedSet(attentionCountId.get(), lock, requestIds);

                // 粉丝数量
                final AtomicLong followerCountId = new AtomicLong();
                PostApi.Callback followerCountCallback = new PostApi.Callback() {
                    @Override
                    public boolean onResponse(CachedHttpDispatcher.CacheRequest[] cache, int index, HttpDispatcher.ErrorCode code, PostApi.Response rsp, boolean isCache) {

                        if(code == null || rsp == null ||
                                !PostApi.getStatusCode(code) || !PostApi.isSuccessCode(rsp.code) ) {

                            isSuccess.set(false);
                            return false;
                        }

                        // points carries the follower count, shown by the title row's follower
                        // counter, and is saved through AppUtils.
                        userInfo.points = (Integer) rsp.data;
                        AppUtils.setFollowerCount(userInfo.points);
                        return true;
                    }

                    @Override
                    public void onComplete(CachedHttpDispatcher.CacheRequest[] cache) {
                        super.onComplete(cache);

                        AppUtils.removeFromLockedSet(followerCountId.get(), lock, requestIds);

                        if(cntTasks.decrementAndGet() == 0) {
                            dispatchTask(new PetLoveUtils.Callback() {
                                @Override
                                public void execute() {
                                    if(isSuccess.get()) {
                                        listView.setRefreshEnable(false);
                                    } else {
                                        listView.setRefreshEnable(true);
                                    }
                                    listView.finishRefresh();
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                };
                // Same registration pattern as the attention request, for the follower count.
                followerCountId.set( PostApi.getFollowerCount(proInfo.userId, followerCountCallback) );
                AppUtils.addToLockedSet(followerCountId.get(), lock, requestIds);

                // 个人信息
                if(AppUtils.isLoggedIn() && userInfo.name == null) {
                    // Sent only when no name is cached, matching the third slot counted in
                    // cntTasks.
                    final AtomicLong userInfoId = new AtomicLong();
                    PostApi.Callback userInfoCallback = new PostApi.Callback() {
                        @Override
                        public boolean onResponse(CachedHttpDispatcher.CacheRequest[] cache, int index, HttpDispatcher.ErrorCode code, PostApi.Response rsp, boolean isCache) {

                            if(code == null || rsp == null ||
                                    !PostApi.getStatusCode(code) || !PostApi.isSuccessCode(rsp.code) ) {

                                isSuccess.set(false);
                                return false;
                            }

                            // Replaces userInfo with the fetched detail and saves it, so later
                            // redraws and reloadIfProfileChanged see the name.
                            userInfo = (PostApi.Author2) rsp.data;
                            AppUtils.saveProfile(userInfo, false);
                            return true;
                        }

                        @Override
                        public void onComplete(CachedHttpDispatcher.CacheRequest[] cache) {
                            super.onComplete(cache);

                            AppUtils.removeFromLockedSet(userInfoId.get(), lock, requestIds);

                            if(cntTasks.decrementAndGet() == 0) {
                                dispatchTask(new PetLoveUtils.Callback() {
                                    @Override
                                    public void execute() {
                                        if(isSuccess.get()) {
                                            listView.setRefreshEnable(false);
                                        } else {
                                            listView.setRefreshEnable(true);
                                        }
                                        listView.finishRefresh();
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    };
                    userInfoId.set( PostApi.getUserDetailInfoById(proInfo.userId, userInfoCallback) );
                    AppUtils.addToLockedSet(userInfoId.get(), lock, requestIds);

                } else {
                    Log.e("PetLove", userInfo.name);
                }

            } catch (Exception e) {
                // Exceptions thrown while sending the requests are logged and not rethrown.
                AppUtils.logException(e);
            }
        }
    }
}
