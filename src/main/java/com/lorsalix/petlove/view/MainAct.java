/*
 * Main screen with seven board fragments in one ViewPager, split into three groups that the bottom
 * navigation picks between, while the TabLayout shows only the current group's boards. Tab taps,
 * swipes and nav picks each keep the others in step: TabListener moves the pager,
 * PageChangeListener syncs the tabs and, when a swipe crosses a group edge, the nav item, and
 * NavItemListener jumps to the group's remembered page and rebuilds the tabs. Listeners are
 * detached around programmatic changes so they don't trigger each other. Per-page arrays set the
 * shadow and floating button, and each board loads when its page is selected.
 */
package com.lorsalix.petlove.view;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.PetLoveUtils;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.Service.CommonService;
import com.lorsalix.petlove.ViewUtils;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.util.UpdateChecker;
import com.lorsalix.petlove.view.board.BoardFragment;
import com.lorsalix.petlove.view.board.BoardForumFragment;
import com.lorsalix.petlove.view.board.BoardWikiFrag;
import com.lorsalix.petlove.view.board.DynamicFragment;
import com.lorsalix.petlove.view.board.HeadlineFragment;
import com.lorsalix.petlove.view.board.NewsFragment;
import com.lorsalix.petlove.view.board.ProfileBoardFrag;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MainAct extends ThemedActivity
{

    private BottomNavigationView    bottomNav;              ///< 底部Nav
    private MenuItem                selectedNavItem;        ///< 当前选择的板块
    private AppBarLayout            appBar;                 ///< 顶部标题栏Layout
    private View                    shadowView;             ///< 阴影
    private FloatingActionButton    fab;                    ///< 浮动按钮
    private TabLayout               tabLayout;              ///< Tab页
    private PageAdapter             pagerAdapter;           ///< ViewPager的页面适配器
    private ViewPager               viewPager;              ///< 页面

    /**
     * Used to delay hiding the floating button so its fade-out animation can play before it
     * becomes GONE.
     */
    private Handler                 fabHandler                  = new Handler();

    private int                     selectedNavId               = R.id.nav_home;    ///< 当前选择的Nav
    /**
     * Index of the current group; it also indexes the bottom nav menu items, tabGroupStarts and
     * tabGroupBounds.
     */
    private int                     navGroup                    = 0;
    /**
     * Last page selected in each group, updated by onPageSelected, so picking a group again in the
     * nav reopens that page; it starts at each group's first page.
     */
    private int[]                   tabGroupStarts              = { 0, 3, 6 };
    /**
     * First page of each group; a group runs up to the next bound, and the last group is one page,
     * giving pages 0-2, 3-5 and 6.
     */
    private int[]                   tabGroupBounds              = { 0, 3, 6 };
    /**
     * This array and the two below are indexed by page and need one entry per boardTabs entry
     * (seven); fabIcons holds 0 for pages without the button.
     */
    private boolean[]               hideShadowForTab            = { false, false, true, true, true, true, false };
    private boolean[]               showFabForTab               = { false, false, true, true, true, true, false };
    private int[]                   fabIcons                    = { 0, 0, R.drawable.vec_fab_wiki, R.drawable.vec_fab_post,
                                                                    R.drawable.vec_fab_post, R.drawable.vec_fab_post, 0 };
    private int                     currentPage                 = 0;

    /**
     * The order of adds in onCreate defines the page indices the per-page arrays and group bounds
     * refer to.
     */
    private ArrayList<BoardTab>     boardTabs                   = new ArrayList<>();

    private TabListener             tabSelectedListener         = new TabListener();
    private PageChangeListener      pageChangeListener          = new PageChangeListener();
    private NavItemListener         navItemListener             = new NavItemListener();

    public MainAct()
    {
        super( MainAct.class.getName() );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.main_act );

        // 检查更新
        UpdateChecker uc = new UpdateChecker();
        uc.check( this, false );


        // 标题
        Toolbar toolbar = findViewById( R.id.toolbar );
        toolbar.setTitle( "" );
        setSupportActionBar( toolbar );
        toolbar.setNavigationOnClickListener(
                new AppUtils.ThrottledViewClickListener()
                {
                    @Override
                    public void onThrottledClick( View view )
                    {
                        Analytics.getInstance().logEvent( "UI.Click.MainAct.Back" );
                        MainAct.this.onBackPressed();
                    }
                }
        );

        // 阴影
        shadowView = findViewById( R.id.shadow_top );

        // Tab
        tabLayout = findViewById( R.id.tabLayout );

        // 板块
        boardTabs.add( new BoardTab( new HeadlineFragment(),         R.string.board_title_headline ) );
        boardTabs.add( new BoardTab( new NewsFragment(),             R.string.board_title_news ) );
        boardTabs.add( new BoardTab( new BoardWikiFrag( ),           R.string.board_title_wiki ) );
        boardTabs.add( new BoardTab( new BoardForumFragment( 0x0040001, 0x0040001, PetLoveUtils.ContentType.ADOPT ),          R.string.board_title_adopt ) );
        boardTabs.add( new BoardTab( new BoardForumFragment( 0x0100001, 0x0100001, PetLoveUtils.ContentType.FOUNDPET ),   R.string.board_title_foundpet ) ) ;
        boardTabs.add( new BoardTab( new DynamicFragment( 0x0080001, 0x0080001, PetLoveUtils.ContentType.DYNAMIC ),  R.string.board_title_dynamic ) );
        boardTabs.add( new BoardTab( new ProfileBoardFrag(),         R.string.board_title_profile ) );

        // The first tabs are group 0's pages; since that group starts at page 0, the loop index is
        // both the tab position and the page index stored as the tag.
        for( int i = 0; i < tabGroupBounds[1] - tabGroupBounds[0]; i++ )
        {
            TabLayout.Tab tab = tabLayout.newTab().setText( boardTabs.get( i ).titleRes );
            tab.setTag( i );
            tabLayout.addTab( tab );
            if( i == tabGroupStarts[ navGroup ] ) tab.select();
        }
        // Attached only after the first tab.select(), so that selection never reaches
        // onTabSelected, which uses viewPager, still unassigned at this point.
        tabLayout.addOnTabSelectedListener( tabSelectedListener );

        appBar = findViewById( R.id.appBarLayout );


        fab = findViewById( R.id.fab );


        // 页切换
        pagerAdapter = new PageAdapter( getSupportFragmentManager() );
        viewPager = findViewById( R.id.viewPager );
        viewPager.setAdapter( pagerAdapter );
        // A limit equal to the page count keeps all seven board pages alive instead of destroying
        // distant ones.
        viewPager.setOffscreenPageLimit( boardTabs.size() );
        viewPager.addOnPageChangeListener( pageChangeListener );
        viewPager.setCurrentItem( 0 );

        // 底部导航
        bottomNav = findViewById( R.id.navigation );

        bottomNav.setOnNavigationItemSelectedListener( navItemListener );

        // The first matching state wins: unchecked items use the normal text colour and the
        // checked item the foreground colour, for both labels and icons.
        int[][] states = new int[][]{
            new int[] { -android.R.attr.state_checked },
            new int[] { android.R.attr.state_checked }
        };
        int[] colors = new int[] {
            ViewUtils.getThemeColor( context, R.attr.cr_text_normal ),
            ViewUtils.getThemeColor( context, R.attr.cr_foreground ),
        };
        ColorStateList csl = new ColorStateList( states, colors );
        bottomNav.setItemTextColor( csl );
        bottomNav.setItemIconTintList( csl );

        // 关闭BottomNavigationView的位移模式
        try
        {
            // Reflection clears the menu view's private mShiftingMode, and each item has shifting
            // turned off and its checked state reapplied; any exception is ignored and the nav
            // keeps its default look.
            BottomNavigationMenuView menuView = (BottomNavigationMenuView)bottomNav.getChildAt( 0 );
            Field shiftingMode = menuView.getClass().getDeclaredField( "mShiftingMode" );
            shiftingMode.setAccessible( true );
            shiftingMode.setBoolean( menuView, false );
            shiftingMode.setAccessible( false );
            for( int i = 0; i < menuView.getChildCount(); i++ )
            {
                BottomNavigationItemView item = ( (BottomNavigationItemView)menuView.getChildAt( i ) );
                item.setShifting( false );
                item.setChecked( item.getItemData().isChecked() );
            }
        }
        catch( Exception e )
        {
        }

        // 板块初始化完成之后加载第一个板块
        findViewById( android.R.id.content ).post( new Runnable()
        {
            @Override
            public void run()
            {
                // Runs from the view's queue after onCreate has finished its setup; page 0 is
                // loaded here because nothing in onCreate calls load for it.
                boardTabs.get( 0 ).fragment.load();
            }
        } );

    }

    @Override
    protected boolean isSwipeBackEnabled()
    {
        return false;
    }


    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // The search item appears on every page but the last (page 6); the page and nav listeners
        // call invalidateOptionsMenu so this is rebuilt on each change.
        if( currentPage < boardTabs.size() - 1 )
        {
            getMenuInflater().inflate( R.menu.menu_1, menu );

            MenuItem item = menu.findItem( R.id.menuItem1 );

            item.setTitle( R.string.cmn_menu_search );

            item.setIcon( ViewUtils.tintDrawable( context, R.drawable.vec_tbar_search, R.attr.cr_foreground ) );
        }

        return true;
    }

    /**
     * Menu clicks are throttled to one per 1000 ms; lastMenuClickTime starts at 0, so the first
     * click always passes.
     */
    long clickIntervalMs    = 1000;
    long lastMenuClickTime  = 0;

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // A click inside the window is consumed with no action, for example a second tap 400 ms
        // after the first.
        if( System.currentTimeMillis() - lastMenuClickTime < clickIntervalMs )
            return true;

        lastMenuClickTime = System.currentTimeMillis();

        switch( item.getItemId() )
        {
            case R.id.menuItem1:
            {
                Intent intent = new Intent( context, SearchAct.class );
                startActivity( intent );

                break;
            }
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * The button changes only when the page differs and either its flag flips or the new page also
     * uses it (its icon may differ): moving from page 3 to 4 sets the new icon and fades it in
     * again, while moving from page 0 to 1 leaves it alone. On a flagged page it is shown only if
     * the board's canPreload() is true; otherwise it fades out if the old page had it. The shadow
     * is set on every call.
     */
    private void updateFabForPage(int oldPage, int newPage )
    {
        if( oldPage != newPage && ( showFabForTab[oldPage] != showFabForTab[newPage] || showFabForTab[newPage] == true ) )
        {
            if( showFabForTab[newPage] == true )
            {
                fab.setImageResource( fabIcons[newPage] );
                if( boardTabs.get( newPage ).fragment.canPreload() == true )
                {
                    fab.setVisibility( View.VISIBLE );
                    fab.startAnimation( AnimationUtils.loadAnimation( context, R.anim.fade_in_bottom ) );
                }
                else if( showFabForTab[oldPage] == true )
                {
                    fab.startAnimation( AnimationUtils.loadAnimation( context, R.anim.fade_out_bottom ) );
                    // The view stays VISIBLE for 300 ms so the fade-out runs first.
                    fabHandler.postDelayed( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            fab.setVisibility( View.GONE );
                        }
                    }, 300 );
                }
            }
            else
            {
                fab.startAnimation( AnimationUtils.loadAnimation( context, R.anim.fade_out_bottom ) );
                fabHandler.postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fab.setVisibility( View.GONE );
                    }
                }, 300 );
            }
        }

        if( hideShadowForTab[newPage] == true )
        {
            shadowView.setVisibility( View.INVISIBLE );
        }
        else
        {
            shadowView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Starts at 0, so the first back press always counts as a first press.
     */
    long lastBackPressTime;

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        // A press more than 1000 ms after the last one shows a toast, records the time and returns
        // false without calling super. A press within 1000 ms sets result code 10, calls
        // initAnalytics and consumes the key. Other keys go to super.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            long now = System.currentTimeMillis();
            long diff = now - lastBackPressTime;

            if( diff > 1000 )
            {
                CommonService.showToastRes( R.string.toast_click_again_exit );
                lastBackPressTime = now;
                return false;
            }
            else
            {
                setResult( 10 );
                AppUtils.initAnalytics();
                return true;
            }
        }
        return super.onKeyUp( keyCode, event );
    }


    /**
     * Each tab's tag holds the absolute page index, not its position, because the tabs show only
     * the current group.
     */
    private class TabListener implements TabLayout.OnTabSelectedListener
    {

        @Override
        public void onTabSelected( TabLayout.Tab tab )
        {
            Integer p = (Integer)tab.getTag();
            viewPager.setCurrentItem( p );
        }

        @Override
        public void onTabUnselected( TabLayout.Tab tab )
        {

        }

        @Override
        public void onTabReselected( TabLayout.Tab tab )
        {

        }
    }

    /**
     * getItem returns the instances built in onCreate, so the pager shows the same fragments held
     * in boardTabs; a title resource of 0 gives an empty title.
     */
    private class PageAdapter extends FragmentPagerAdapter
    {
        PageAdapter( FragmentManager fm )
        {
            super( fm );
        }

        @Override
        public Fragment getItem( int position )
        {
            return boardTabs.get( position ).fragment;
        }

        @Override
        public int getCount()
        {
            return boardTabs.size();
        }

        @Override
        public CharSequence getPageTitle( int position )
        {
            int r = boardTabs.get( position ).titleRes;
            return ( r == 0 ) ? "" : context.getResources().getString( r );
        }
    }

    /**
     * Pairs a board fragment with its title string resource.
     */
    private class BoardTab
    {
        public BoardFragment fragment;
        public int titleRes;

        BoardTab( BoardFragment inst, int res )
        {
            fragment = inst;
            titleRes = res;
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
        {

        }

        /**
         * Crossing a group edge is found by comparing the new position with currentPage before it
         * is updated: with bounds[1] = 3, a swipe from page 2 to 3 increments navGroup and a swipe
         * from page 3 to 2 decrements it. After that the button and shadow are updated,
         * currentPage is set, the group remembers this page, and the board loads.
         */
        @Override
        public void onPageSelected( int position )
        {
            invalidateOptionsMenu();

            boolean setGroup = false;
            for( int i = 1; i < tabGroupBounds.length; i++ )
            {
                if( position == tabGroupBounds[i] - 1 && currentPage == tabGroupBounds[i] )
                {
                    navGroup--;
                    setGroup = true;
                    break;
                }
                if( position == tabGroupBounds[i] && currentPage == tabGroupBounds[i] - 1 )
                {
                    navGroup++;
                    setGroup = true;
                    break;
                }
            }
            updateFabForPage( currentPage, position );
            currentPage = position;
            // This runs after any navGroup change above, so the page is stored for the group it
            // now belongs to.
            tabGroupStarts[ navGroup ] = currentPage;
            BoardFragment fragment = boardTabs.get( position ).fragment;

            fragment.load();        ////< 加载纸板

            // Unchecks the old item, or item 0 if no group has been picked yet, checks the item at
            // navGroup, and calls the nav listener directly to rebuild tabs and indicator colour.
            // The pager is already at tabGroupStarts[navGroup], so the listener doesn't move the
            // page. Menu item order must match group order.
            if( setGroup == true )  ////< 在纸板组之间切换
            {
                if( null != selectedNavItem )
                {
                    selectedNavItem.setChecked( false );     // 取消原来选择的板块
                }
                else
                {
                    bottomNav.getMenu().getItem( 0 ).setChecked( false );
                }

                selectedNavItem = bottomNav.getMenu().getItem( navGroup );
                selectedNavItem.setChecked( true );                          ///< 设置新的纸板组

                navItemListener.onNavigationItemSelected( selectedNavItem );
            }
            else
            {
                // Within a group, the matching tab is selected with the listener removed so it
                // doesn't call setCurrentItem back; the tab index is the page minus the group's
                // first page, so page 4 gives tab 1.
                tabLayout.removeOnTabSelectedListener( tabSelectedListener );
                tabLayout.getTabAt( position - tabGroupBounds[navGroup] ).select();
                tabLayout.addOnTabSelectedListener( tabSelectedListener );
            }
        }

        @Override
        public void onPageScrollStateChanged( int state )
        {

        }
    }

    private class NavItemListener implements BottomNavigationView.OnNavigationItemSelectedListener
    {
        @Override
        public boolean onNavigationItemSelected( @NonNull MenuItem item )
        {
            // Acts only when the item differs from selectedNavId, which starts as home to match
            // group 0; reselecting the current item returns false and changes nothing.
            if( item.getItemId() != selectedNavId )
            {
                selectedNavId = item.getItemId();
                invalidateOptionsMenu();
                int color = 0;
                switch( item.getItemId() )
                {
                case R.id.nav_home:
                    navGroup = 0;
                    color = R.attr.cr_foreground;
                    break;
                case R.id.nav_community:
                    navGroup = 1;
                    color = R.attr.cr_foreground;
                    break;
                case R.id.nav_profile:
                    navGroup = 2;
                    color =R.attr.cr_toolbar;
                    break;
                }
                int oldPage = viewPager.getCurrentItem();
                int newPage = tabGroupStarts[navGroup];
                // The page listener is removed during the jump so onPageSelected's group checks
                // don't run; its work is done here instead: loading the board, setting currentPage
                // and updating the button and shadow.
                if( oldPage != newPage )
                {
                    viewPager.removeOnPageChangeListener( pageChangeListener );
                    viewPager.setCurrentItem( newPage );
                    BoardFragment fragment = boardTabs.get( newPage ).fragment;
                    fragment.load();
                    currentPage = newPage;
                    updateFabForPage( oldPage, newPage );
                    viewPager.addOnPageChangeListener( pageChangeListener );
                }
                tabLayout.removeOnTabSelectedListener( tabSelectedListener );
                tabLayout.removeAllTabs();
                int start = tabGroupBounds[navGroup];
                // The last group has no next bound, so it spans one page: navGroup 1 builds tabs
                // for pages 3-5 and navGroup 2 only page 6.
                int end = ( navGroup + 1 == tabGroupBounds.length ) ? start + 1 : tabGroupBounds[navGroup + 1];
                for( int i = start; i < end; i += 1 )
                {
                    TabLayout.Tab tab = tabLayout.newTab().setText( boardTabs.get( i ).titleRes );
                    tab.setTag( i );
                    tabLayout.addTab( tab );
                    // The remembered page's tab is selected while the listener is detached, so no
                    // page change follows.
                    if( i == tabGroupStarts[ navGroup ] ) tab.select();
                }
                tabLayout.addOnTabSelectedListener( tabSelectedListener );
                tabLayout.setSelectedTabIndicatorColor( ViewUtils.getThemeColor( context, color ) );
                return true;
            }
            return false;
        }
    }

}
