/*
 * Shows a list of image URLs as a swipeable pager of zoomable images, opening at a given index.
 * The list and index arrive through AppUtils' extra store on first launch or through the saved
 * Bundle after recreation, and onSaveInstanceState writes both back under the same keys. The
 * adapter creates one ZoomImageView per page and submits its URL to the shared ImageViewLoader,
 * while the page-change listener redraws the dot indicator for the selected page.
 */
package com.lorsalix.petlove.view.detail;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.petlove.AppMain;
import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.post.ImageViewLoader;
import com.lorsalix.petlove.post.ResourceCache;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.view.ThemedActivity;
import com.lorsalix.petlove.widget.ZoomImageView;

import java.util.ArrayList;

public class DetailImageAct extends ThemedActivity {

    /**
     * These keys name the values both in AppUtils' store and in the saved-state Bundle.
     */
    public static String                LIST_EXTRA         = DetailImageAct.class.getName() + ".LIST";
    public static String                CURR_EXTRA         = DetailImageAct.class.getName() + ".CURR";

    /**
     * The shared loader from AppMain, fetched when the activity object is constructed.
     */
    private ImageViewLoader             imageLoader        = AppMain.getInstance().getImageLoader();
    /**
     * Backs both the adapter's page count and the number of indicator dots; it is filled once in
     * onCreate before the adapter is attached.
     */
    private ArrayList<String>           imageUrls          = new ArrayList<String>();
    private LinearLayout                indicatorLayout;

    public DetailImageAct() {
        super(DetailImageAct.class.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On first creation both values are taken from AppUtils' store before super.onCreate. The caller must put
        // both before launching: a missing CURR makes the Integer unboxing throw. A recreated
        // activity reads them back from its saved state instead.
        int curr;
        // Only a Bundle written by onSaveInstanceState holds the list, so a Bundle without it
        // falls back to the store.
        if(savedInstanceState != null && savedInstanceState.containsKey(LIST_EXTRA)) {
            imageUrls.addAll(savedInstanceState.getStringArrayList(LIST_EXTRA));
            curr = savedInstanceState.getInt(CURR_EXTRA);
        } else {
            imageUrls.addAll((ArrayList<String>)AppUtils.removeExtra(LIST_EXTRA));
            curr = (Integer)AppUtils.removeExtra(CURR_EXTRA);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.detail_image_act);

        if(Build.VERSION.SDK_INT >= 19)
            applyStatusBar(this, R.attr.cr_background_image, R.attr.cr_background_image);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.vec_tbar_back);
        toolbar.setNavigationOnClickListener(new AppUtils.ThrottledViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Analytics.getInstance().logEvent("UI.Click.DetailImageAct.Back");
                onBackPressed();
            }
        });

        TextView title = findViewById(R.id.title);
        indicatorLayout = findViewById(R.id.indicator);

        ViewPager viewPager = findViewById(R.id.viewPager);
        // The adapter is attached before setCurrentItem so the index falls within getCount, and
        // the listener is added before the move so a page change redraws the dots.
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(curr);
        pageChangeListener.onPageSelected(curr);  // Dirty work: Force update indicator item
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // init indicatorLayout
            indicatorLayout.removeAllViews();
            // Every selection rebuilds all dots. With 4 images and position 1, four 4dp dots with
            // 2dp margins each side are added; the second is white and the others are white with
            // alpha 0x7f.
            for(int index = 0; index < imageUrls.size(); index ++) {
                View pageIndicatorView = new View(context);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewUtils.dpToPx(context, 4.0f), ViewUtils.dpToPx(context, 4.0f)
                );
                lp.leftMargin  = ViewUtils.dpToPx(context, 2.0f);
                lp.rightMargin = ViewUtils.dpToPx(context, 2.0f);
                pageIndicatorView.setLayoutParams(lp);
                pageIndicatorView.setBackgroundResource(R.drawable.shape_indicator);
                // This cast requires shape_indicator to inflate as a GradientDrawable. mutate() keeps
                // each dot's colour its own instead of the resource's shared state.
                GradientDrawable drawable = (GradientDrawable) pageIndicatorView.getBackground().mutate();
                if(index == position)
                    drawable.setColor(Color.WHITE);
                else
                    drawable.setColor(Color.parseColor("#7fffffff"));
                indicatorLayout.addView(pageIndicatorView);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == (View)o;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            String imgUrl = imageUrls.get(position);

            // Each page gets a new view that fills the container; destroyItem removes it, and none
            // are reused.
            ZoomImageView imageView = new ZoomImageView(context);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView);

            // The load outcome for this page goes to an ImageLoadCallback that records the page
            // position.
            imageLoader.submit(imgUrl, new View[]{imageView}, imgUrl, R.drawable.ic_default_img, new ImageLoadCallback(position));

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView((View) obj);
        }
    };

    /**
     * Records the outcome of one page's load. loaded and success are set only in onResult.
     */
    private class ImageLoadCallback implements ResourceCache.Callback {
        public boolean loaded  = false;
        public boolean success = false;

        public int     position = 0;

        /**
         * The position is fixed at creation, one callback per submitted page.
         */
        public ImageLoadCallback(int position) {
            this.position = position;
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onResult(boolean success, Object result) {
            this.loaded  = true;
            this.success = success;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(LIST_EXTRA, imageUrls);
        // Saves the page actually on screen, so a recreated activity reopens there rather than at
        // the original CURR index.
        outState.putInt(CURR_EXTRA, ((ViewPager) findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
