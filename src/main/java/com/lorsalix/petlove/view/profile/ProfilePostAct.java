/*
 * Shows one user's profile list of published posts, replies, collected posts or attention posts,
 * in a ViewPager with tabs. onCreate takes the source type and author from one-shot extras. It
 * picks a first-person or third-person title by comparing the viewer's id with the author's.
 * initPages then fills the shared pages list with preconfigured fragments, which PageAdapter
 * serves by index. Only the published case has several pages and a visible tab strip, and each
 * page selection calls that page's fragment load.
 */
package com.lorsalix.petlove.view.profile;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.view.ThemedActivity;
import com.lorsalix.petlove.view.board.BoardFragment;

import java.util.ArrayList;

public class ProfilePostAct extends ThemedActivity {

    /**
     * Pairs a prebuilt fragment with its tab title resource; a titleRes of 0 means an empty title.
     */
    private class PageInfo {
        public BoardFragment   fragment;
        public int             titleRes;

        PageInfo(BoardFragment fragment, int titleRes) {
            this.fragment = fragment;
            this.titleRes = titleRes;
        }
    }

    private class PageAdapter extends FragmentPagerAdapter {

        PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in initPages instead of creating one, so pages must be
            // filled before the adapter is attached.
            return pages.get(position).fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int titleRes = pages.get(position).titleRes;
            // Zero is never a valid resource id, and getString would throw for it, so it maps to
            // an empty title.
            if ( titleRes == 0 )
                return "";
            else
                return context.getResources().getString(titleRes);
        }
    }

    /**
     * Filled once by initPages and then read by the adapter and the page listener; list order is
     * tab order.
     */
    private ArrayList<PageInfo> pages = new ArrayList<>();

    /**
     * Each key is the full class name followed by a suffix, e.g. the name plus "USERINFO".
     */
    public static String  userInfoKey = ProfilePostAct.class.getName() + "USERINFO";
    public static String  srcTypeKey  = ProfilePostAct.class.getName() + "SRC_TYPE";

    /**
     * INVALID has no case in onCreate's switch or in initPages, so a launch with it keeps the
     * layout's title text and gets no pages.
     */
    public enum SourceType{
        INVALID,
        PUBLISH,
        REPLY,
        COLLECT,
        ATTENTION,

    }

    private SourceType      srcType;
    private PostApi.Author2 userInfo;

    public ProfilePostAct() {
        super(ProfilePostAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_post_act);

        // Both extras are removed as they are read, so they are consumed once per launch. Set both
        // before starting this activity. If either is missing, as when the activity is recreated,
        // the screen is closed.
        srcType  = (SourceType)       AppUtils.removeExtra(srcTypeKey);
        userInfo = (PostApi.Author2)  AppUtils.removeExtra(userInfoKey);
        // The return is needed because finish does not stop onCreate, and the code below
        // dereferences both fields.
        if (srcType == null || userInfo == null) {
            finish();
            return;
        }

        // 初始化toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(ViewUtils.tintDrawable(context, R.drawable.vec_tbar_back, R.attr.cr_toolbar_widget));
        // A throttled listener, so rapid taps on the back icon do not each log the event and call
        // finish.
        toolbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().trackEvent("UI.Click.ProfilePostAct.Back");
                finish();
            }
        });

        TextView textView = findViewById(R.id.title);
        switch (srcType)
        {
            case PUBLISH:
                // When the viewer's id equals the profile's userId the "my" string is used,
                // otherwise the "she" string; every case below follows the same rule.
                textView.setText(AppUtils.getUserId() == userInfo.userId ? R.string.my_publish:R.string.she_publish);break;

            case REPLY:
                textView.setText(AppUtils.getUserId() == userInfo.userId ? R.string.my_reply:R.string.she_reply);break;

            case COLLECT:
                textView.setText(AppUtils.getUserId() == userInfo.userId ? R.string.my_collect:R.string.she_collect);break;

            case ATTENTION:
                textView.setText(AppUtils.getUserId() == userInfo.userId ? R.string.my_attention_ask:R.string.she_attention_ask);break;
        }

        // Must run before the adapter is built and before setOffscreenPageLimit reads
        // pages.size().
        initPages();

        // 初始化FragmentPagerAdapter
        PageAdapter pageAdapter = new PageAdapter(getSupportFragmentManager());

        // 初始化ViewPager
        final ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pageAdapter);
        // Using the page count as the limit keeps every page alive; with the three published
        // pages, the other two are retained from any position.
        viewPager.setOffscreenPageLimit(pages.size());

        // 初始化TabLayout
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Each of these types builds exactly one page in initPages, so the strip would only show a
        // single tab.
        if (srcType == SourceType.ATTENTION || srcType == SourceType.REPLY || srcType == SourceType.COLLECT)
            tabLayout.setVisibility(View.GONE);

        // 设置当页面切换时需要进行的内容显示
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // This listener is added after setAdapter and only fires when the selection
                // changes, so the initial page 0 is not loaded from here.
                pages.get(position).fragment.load();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    /**
     * Builds pages according to srcType. The published case creates one ProfilePostFrag per
     * content type (adopt, found pet, dynamic), taking filterId from PostApi and formats from that
     * type's code; the other cases create a single fragment.
     */
    private void initPages() {
        if (srcType == SourceType.PUBLISH)
        {
            ProfilePostFrag adoptFrag = new ProfilePostFrag();
            adoptFrag.postType = srcType;
            adoptFrag.profileUser = userInfo;
            adoptFrag.filterId = PostApi.getTypeInfo(PetLoveUtils.ContentType.ADOPT);
            adoptFrag.formats = PetLoveUtils.ContentType.ADOPT.typeCode;
            adoptFrag.hasLoaded = true;
            // Only the first published page, which is the one shown at start, gets pendingLoad;
            // found pet and dynamic leave it unset.
            adoptFrag.pendingLoad = true;

            ProfilePostFrag foundPetFrag = new ProfilePostFrag();
            foundPetFrag.postType = srcType;
            foundPetFrag.profileUser = userInfo;
            foundPetFrag.filterId = PostApi.getTypeInfo(PetLoveUtils.ContentType.FOUNDPET);
            foundPetFrag.formats = PetLoveUtils.ContentType.FOUNDPET.typeCode;
            foundPetFrag.hasLoaded = true;

            ProfilePostFrag dynamicFrag = new ProfilePostFrag();
            dynamicFrag.postType = srcType;
            dynamicFrag.profileUser = userInfo;
            dynamicFrag.filterId = PostApi.getTypeInfo(PetLoveUtils.ContentType.DYNAMIC);
            dynamicFrag.formats = PetLoveUtils.ContentType.DYNAMIC.typeCode;
            dynamicFrag.hasLoaded = true;

            pages.add(new PageInfo(adoptFrag,    R.string.board_title_adopt));
            pages.add(new PageInfo(foundPetFrag, R.string.board_title_foundpet));
            pages.add(new PageInfo(dynamicFrag,  R.string.board_title_dynamic));
        }
        else if (srcType == SourceType.REPLY)
        {
            ProfileReplyFrag replyFrag = new ProfileReplyFrag();
            replyFrag.postType = srcType;
            replyFrag.profileUser = userInfo;
            // Replies are fetched from startId 1, with hasMoreData set so paging starts enabled.
            replyFrag.startId = 1;
            replyFrag.hasMoreData = true;
            replyFrag.loadPending = true;

            pages.add(new PageInfo(replyFrag,  R.string.profile_title_reply));
        }
        else if (srcType == SourceType.COLLECT) {
            ProfilePostFrag collectFrag = new ProfilePostFrag();
            collectFrag.postType = srcType;
            collectFrag.profileUser = userInfo;
            // Collected posts use filterId 0, whereas the attention page uses the dynamic type
            // filter; both use the same fixed formats value.
            collectFrag.filterId = 0;
            collectFrag.formats = 2031617;
            collectFrag.hasLoaded = true;
            collectFrag.pendingLoad = true;

            pages.add(new PageInfo(collectFrag,    R.string.post));
        }
        else if (srcType == SourceType.ATTENTION)
        {
            ProfilePostFrag attentionFrag = new ProfilePostFrag();
            attentionFrag.postType = srcType;
            attentionFrag.profileUser = userInfo;
            attentionFrag.filterId = PostApi.getTypeInfo(PetLoveUtils.ContentType.DYNAMIC);
            attentionFrag.formats = 2031617;
            attentionFrag.hasLoaded = true;
            attentionFrag.pendingLoad = true;

            // The attention page is titled with the question string resource.
            pages.add(new PageInfo(attentionFrag,    R.string.question));
        }
    }
}
