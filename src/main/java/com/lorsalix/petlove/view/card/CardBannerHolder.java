/*
 * Shows board posts as an image carousel card with a title line and a row of dot indicators.
 * bind() copies the posts into items and redraws the pages and dots. The ViewPager's page-change
 * listener keeps currentPage, the title and the dots in step and restarts the timer. The
 * auto-scroll runnable moves forward one page every intervalMillis and wraps to the first page.
 * Tapping a page opens a detail screen chosen by the post's format. On API 18 and above,
 * auto-scroll stops while the window lacks focus and resumes when focus returns.
 */
package com.lorsalix.petlove.view.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.ResourceCache;
import com.lorsalix.petlove.view.BaseFragment;
import com.lorsalix.petlove.view.SwipeBackActivity;
import com.lorsalix.petlove.view.detail.DetailForumAct;
import com.lorsalix.petlove.view.detail.DetailNewsAct;

import java.util.ArrayList;

public class CardBannerHolder extends CardBase {
    /**
     * Inflated once; each later createView call returns this same view.
     */
    private View bannerView = null;
    private Context context = null;
    private ViewPager viewPager;
    /**
     * Backs both the pager adapter and the dot row; bind() replaces its contents.
     */
    private ArrayList<PostApi.BoardItem> items = new ArrayList<>();
    private ImageViewLoader presenter;
    /**
     * Index of the page shown. The auto-scroll task and the click handler read it, and
     * onPageSelected updates it.
     */
    private int currentPage = 0;
    /**
     * removeCallbacksAndMessages(null) on this handler clears every pending auto-scroll post.
     */
    private Handler handler = new Handler();
    private TextView titleView;
    private LinearLayout indicatorLayout;
    /**
     * While false, the auto-scroll task does nothing and nothing reschedules it.
     */
    private boolean autoScroll = true;
    private long intervalMillis = 4000L;

    protected CardBannerHolder(CardType type, SwipeBackActivity listener) {
        super(type, listener);
        context = listener.getBaseContext();
        presenter = AppMain.getInstance().getImageLoader();
    }

    protected CardBannerHolder(CardType type, BaseFragment pFragment) {
        super(type, pFragment);
        context = pFragment.getContext();
        presenter = AppMain.getInstance().getImageLoader();
    }

    @Override
    public View createView(View convertView, ViewGroup parent) {
        if (bannerView == null) {
            bannerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_banner, parent, false);
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            // The card is a quarter of the display height; for example, a 1920 px tall display
            // gives 480 px.
            int height = wm.getDefaultDisplay().getHeight();
            bannerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height / 4));
            viewPager = bannerView.findViewById(R.id.viewPager);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(pageListener);
            titleView = bannerView.findViewById(R.id.tv1);
            indicatorLayout = bannerView.findViewById(R.id.indicator);

            // 窗口失去焦点时暂停自动轮播，重新获得焦点后恢复
            if (Build.VERSION.SDK_INT >= 18) {
                bannerView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        // Each branch acts only on a change of state, so repeated focus events of
                        // the same kind queue no extra timers.
                        if (hasFocus && !autoScroll) {
                            autoScroll = true;
                            handler.postDelayed(autoScrollTask, intervalMillis);
                        }
                        if (!hasFocus && autoScroll) {
                            autoScroll = false;
                            handler.removeCallbacksAndMessages(null);
                        }
                    }
                });
            }
        }
        // Runs on every createView call, not just the first. Each pending advance is cleared when
        // onPageSelected next runs.
        handler.postDelayed(autoScrollTask, intervalMillis);
        return bannerView;
    }

    @Override
    public void bind(Object data) {
        PostApi.PostList2 post = (PostApi.PostList2) data;
        items.clear();
        items.addAll(post.items);
        pagerAdapter.notifyDataSetChanged();
        // Passing -1 redraws the dots and title for the new data, with the current page clamped to
        // the new size. For example, currentPage 5 with 3 new items selects page 2.
        pageListener.onPageSelected(-1);
    }

    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(context);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(imageView);
            BannerPageCallback userdata = null;
            // A post without pictures shows the default image. Otherwise the first picture's URL
            // is submitted to the shared image loader, with the default image given as well.
            if (items.get(position).pics.size() == 0)
                imageView.setImageResource(R.drawable.ic_default_img);
            else {
                PostApi.Image img = items.get(position).pics.get(0);
                String url = img.getUrl();
                userdata = new BannerPageCallback(position);
                presenter.submit(url, new View[]{imageView}, url, R.drawable.ic_default_img, userdata);
            }
            imageView.setOnClickListener(new AppUtils.ThrottledViewClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Reads the item at currentPage at tap time, not the position captured when
                    // the page was built.
                    PostApi.BoardItem item = items.get(currentPage);
                    // The format picks the screen. One value opens news and one opens wiki, both
                    // in DetailNewsAct with a type extra. Three values open DetailForumAct, and
                    // any other value does nothing. Each opened post is started with request code
                    // 102 and then marked read.
                    switch (item.format){
                        case 65537:
                            Analytics.getInstance().track("UI.Click.CardNews.Detail");
                            Intent intent = new Intent(getContext(), DetailNewsAct.class);
                            intent.putExtra("type","news");
                            // The post is handed over through AppUtils.putExtra, not put into the
                            // intent's extras.
                            AppUtils.putExtra(DetailNewsAct.POST_DATA_EXTRA, item);

                            startIntentForResult(intent, 102);
                            PostApi.markPostRead(item.id);
                            break;
                        case 131073:
                            Analytics.getInstance().track("UI.Click.CardWiki.Detail");
                            intent = new Intent(getContext(), DetailNewsAct.class);
                            intent.putExtra("type", "wiki");
                            AppUtils.putExtra(DetailNewsAct.POST_DATA_EXTRA, item);
                            startIntentForResult(intent, 102);
                            PostApi.markPostRead(item.id);
                            break;
                        case 262145:
                        case 524289:
                        case 1048577:
                            Analytics.getInstance().track("UI.Click.CardForum.Detail");
                            intent = new Intent(getContext(), DetailForumAct.class);
                            AppUtils.putExtra(DetailForumAct.EXTRA_POST_DATA, item);
                            startIntentForResult(intent, 102);
                            PostApi.markPostRead(item.id);
                            break;
                    }
                }
            });
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((ImageView) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page, so bind() shows the new
            // posts.
            return POSITION_NONE;
        }
    };

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // With an empty list the clamp gives -1, so the dots are cleared and the method
            // returns before indexing items.
            if (position == -1)
                position = Math.min(currentPage, items.size() - 1);
            // Rebuilds the whole dot row on every selection: one 4 dp dot with 2 dp side margins
            // per item, white for the selected page and grey for the rest.
            indicatorLayout.removeAllViews();
            for (int i = 0; i < items.size(); i++) {
                View view = new View(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewUtils.dpToPx(context, 4.0F), ViewUtils.dpToPx(context, 4.0F));
                params.leftMargin = ViewUtils.dpToPx(context, 2.0F);
                params.rightMargin = ViewUtils.dpToPx(context, 2.0F);
                view.setLayoutParams(params);
                view.setBackgroundResource(R.drawable.shape_indicator);
                // mutate() gives each dot its own state; otherwise all dots share one colour.
                GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
                if (i == position) {
                    drawable.setColor(0xFFFFFFFF);
                } else {
                    drawable.setColor(0xFF888888);
                }
                indicatorLayout.addView(view);
            }
            if (position < 0)
                return;
            PostApi.BoardItem item = items.get(position);
            titleView.setText(item.name);
            currentPage = position;
            // Clearing pending posts before rescheduling leaves one timer, which restarts the full
            // interval after a manual swipe as well.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(autoScrollTask, intervalMillis);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (autoScroll && viewPager != null) {
                // Wraps past the last page to 0; for example, with 3 items page 2 goes to 0.
                // setCurrentItem then calls onPageSelected, which queues the next step. With one
                // item the page does not change, so no further step is queued.
                ++currentPage;
                if (currentPage >= items.size())
                    currentPage = 0;
                viewPager.setCurrentItem(currentPage);
            }
        }
    };


    /**
     * Records, for one page's image request, whether the load finished and whether it succeeded;
     * onResult sets both flags.
     */
    private class BannerPageCallback implements ResourceCache.Callback {
        public boolean loaded;
        public boolean success;
        public int position;

        public BannerPageCallback(int position) {
            this.loaded = false;
            this.success = false;
            this.position = position;
        }

        @Override
        public void onDone() {

        }

        @Override
        public void onResult(boolean success, Object data) {
            loaded = true;
            this.success = success;
        }
    }
}
