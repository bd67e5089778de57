/*
 * Chooses a card subclass for each feed item and gives those subclasses shared access to their
 * host screen, adapter and list position. typeOf maps a data item to a CardType, and create turns
 * that type into a concrete card bound to either a BaseFragment or a SwipeBackActivity; the
 * adapter then calls createView, followed by bind. Each constructor stores only one host, and
 * every host-facing helper checks the fragment first and falls back to the activity. The adapter
 * and position must be set before bind runs or a click reaches resolveData or the unlike action.
 */
package com.lorsalix.petlove.view.card;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorsalix.petlove.AppUtils;
import com.lorsalix.petlove.AppUtils.ThrottledViewClickListener;
import com.lorsalix.petlove.PetLoveUtils.ContentType;
import com.lorsalix.petlove.PetLoveUtils.EventBusMessage;
import com.lorsalix.petlove.R;
import com.lorsalix.petlove.post.PostApi;
import com.lorsalix.petlove.post.PostApi.BoardItem;
import com.lorsalix.petlove.post.PostApi.PostList2;
import com.lorsalix.petlove.post.ResourceCache;
import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.view.BaseFragment;
import com.lorsalix.petlove.view.SwipeBackActivity;
import com.lorsalix.petlove.view.ThemedActivity;

public abstract class CardBase
{
    /**
     * Activity-hosted card: m_Fragment stays null, so every host helper below takes its activity
     * branch.
     */
    protected CardBase(CardType type, SwipeBackActivity activity)
    {
        m_Type      = type;
        m_Activity  = activity;
    }

    /**
     * Fragment-hosted card: m_Activity stays null until getActivity resolves it from the fragment.
     */
    protected CardBase(CardType type, BaseFragment fragment)
    {
        m_Type      = type;
        m_Fragment  = fragment;
    }

    //--------------------------------------------------------------------------
    // 静态工厂方法

    public static CardBase create(CardType type, BaseFragment fragment)
    {
        // Returns null for any type without a case here: INVALID and COUNT.
        // Callers must check the result.
        CardBase cardBase = null;
        switch (type)
        {
        case NEWS_0IMG:
            cardBase = new NewsNoImgCard(type, fragment);
            break;
        case NEWS_1IMG:
            cardBase = new NewsOneImgCard(type, fragment);
            break;
        case NEWS_1IMG_RIGHT:
            cardBase = new NewsOneImgRightCard(type, fragment);
            break;
        case NEWS_2IMG:
            cardBase = new NewsTwoImgCard(type, fragment);
            break;
        case NEWS_3IMG:
            cardBase = new NewsThreeImgCard(type, fragment);
            break;
        case WIKI_0IMG:
            cardBase = new WikiNoImgCard(type, fragment);
            break;
        case WIKI_1IMG:
            cardBase = new WikiOneImgCard(type, fragment);
            break;
        case WIKI_1IMG_LEFT:
            cardBase = new WikiOneImgLeftCard(type, fragment);
            break;
        case CLINIC:
            cardBase = new ClinicCard(type, fragment);
            break;
        case FORUM_0IMG:
            cardBase = new ForumCard0Img(type, fragment);
            break;
        case FORUM_1IMG:
            cardBase = new ForumCard1Img(type, fragment);
            break;
        case FORUM_1IMG_RIGHT:
            cardBase = new ForumCard1ImgRight(type, fragment);
            break;
        case FORUM_2IMG:
            cardBase = new ForumCard2Img(type, fragment);
            break;
        case FORUM_3IMG:
            cardBase = new ForumCard3Img(type, fragment);
            break;
        case FORUM_STICK:
            cardBase = new StickForumCard(type, fragment);
            break;
        case BANNER:
            cardBase = new CardBannerHolder(type, fragment);
            break;
        default:
            break;
        }

        return cardBase;
    }

    /**
     * Same mapping as the fragment overload, case for case, but it passes the activity so the card
     * uses its activity branches. Any type without a case yields null here too.
     */
    public static CardBase create(CardType type, SwipeBackActivity activity)
    {
        CardBase cardBase = null;
        switch (type)
        {
        case NEWS_0IMG:
            cardBase = new NewsNoImgCard(type, activity);
            break;
        case NEWS_1IMG:
            cardBase = new NewsOneImgCard(type, activity);
            break;
        case NEWS_1IMG_RIGHT:
            cardBase = new NewsOneImgRightCard(type, activity);
            break;
        case NEWS_2IMG:
            cardBase = new NewsTwoImgCard(type, activity);
            break;
        case NEWS_3IMG:
            cardBase = new NewsThreeImgCard(type, activity);
            break;
        case WIKI_0IMG:
            cardBase = new WikiNoImgCard(type, activity);
            break;
        case WIKI_1IMG:
            cardBase = new WikiOneImgCard(type, activity);
            break;
        case WIKI_1IMG_LEFT:
            cardBase = new WikiOneImgLeftCard(type, activity);
            break;
        case CLINIC:
            cardBase = new ClinicCard(type, activity);
            break;
        case FORUM_0IMG:
            cardBase = new ForumCard0Img(type, activity);
            break;
        case FORUM_1IMG:
            cardBase = new ForumCard1Img(type, activity);
            break;
        case FORUM_1IMG_RIGHT:
            cardBase = new ForumCard1ImgRight(type, activity);
            break;
        case FORUM_2IMG:
            cardBase = new ForumCard2Img(type, activity);
            break;
        case FORUM_3IMG:
            cardBase = new ForumCard3Img(type, activity);
            break;
        case FORUM_STICK:
            cardBase = new StickForumCard(type, activity);
            break;
        case BANNER:
            cardBase = new CardBannerHolder(type, activity);
            break;
        default:
            break;
        }

        return cardBase;
    }

    //--------------------------------------------------------------------------
    // 获取信息

    public CardType getCardType()
    {
        return m_Type;
    }

    /**
     * Returns the card's root view. The forum subclasses inflate once and return the same view on
     * later calls, so createView must run before bind, which reads that view.
     */
    public abstract View createView(View convertView, ViewGroup parent);

    /**
     * Fills the view from createView with one item. The data is cast to the type the subclass
     * expects, such as BoardItem for forum cards, so an object of another type throws
     * ClassCastException.
     */
    public abstract void bind(Object data);


    //--------------------------------------------------------------------------
    // 获取类型信息


    public enum CardType
    {
        /**
         * Each constant carries a fixed int code; getValue exposes it and fromValue reverses the
         * mapping.
         */
        INVALID(0),

        NEWS_0IMG(1),
        NEWS_1IMG(2),
        NEWS_1IMG_RIGHT(3),
        NEWS_2IMG(4),
        NEWS_3IMG(5),

        FORUM_0IMG(6),
        FORUM_1IMG(7),
        FORUM_1IMG_RIGHT(8),
        FORUM_2IMG(9),
        FORUM_3IMG(10),
        FORUM_STICK(11),

        WIKI_0IMG(12),
        WIKI_1IMG(13),
        WIKI_1IMG_LEFT(14),

        CLINIC(15),

        BANNER(16),

        /**
         * COUNT's code 17 equals the number of constants declared before it, and fromValue never
         * returns it.
         */
        COUNT(17);

        //----------------------------------------------------------------------
        private CardType(int value)
        {
            m_Value = value;
        }

        public int getValue()
        {
            return m_Value;
        }

        /**
         * Compares the value with each constant's code in turn and falls back to INVALID. For
         * example, 8 yields FORUM_1IMG_RIGHT, while 0, 17 and any negative or larger value all
         * yield INVALID, so COUNT does not round-trip.
         */
        public static CardType fromValue(int value)
        {
            return  value == NEWS_0IMG.getValue()       ? NEWS_0IMG         :
                    value == NEWS_1IMG.getValue()       ? NEWS_1IMG         :
                    value == NEWS_2IMG.getValue()       ? NEWS_2IMG         :
                    value == NEWS_3IMG.getValue()       ? NEWS_3IMG         :
                    value == NEWS_1IMG_RIGHT.getValue() ? NEWS_1IMG_RIGHT   :

                    value == FORUM_0IMG.getValue()       ? FORUM_0IMG       :
                    value == FORUM_1IMG.getValue()       ? FORUM_1IMG       :
                    value == FORUM_2IMG.getValue()       ? FORUM_2IMG       :
                    value == FORUM_3IMG.getValue()       ? FORUM_3IMG       :
                    value == FORUM_STICK.getValue()      ? FORUM_STICK      :
                    value == FORUM_1IMG_RIGHT.getValue() ? FORUM_1IMG_RIGHT :

                    value == WIKI_0IMG.getValue()       ? WIKI_0IMG         :
                    value == WIKI_1IMG.getValue()       ? WIKI_1IMG         :
                    value == WIKI_1IMG_LEFT.getValue()  ? WIKI_1IMG_LEFT    :

                    value == CLINIC.getValue()          ? CLINIC            :
                    value == BANNER.getValue()          ? BANNER            :

                    INVALID;
        }

        private int m_Value;
    }

    /**
     * Picks the layout for a feed item from its runtime class and contents. Anything unmatched,
     * including an item of another class, stays INVALID, which create turns into null.
     */
    public static CardType typeOf(PostApi.BaseItem item)
    {
        CardType cardType = CardType.INVALID;
        if (item instanceof BoardItem)
        {
            BoardItem tmp = (BoardItem) item;
            ContentType.fromTypeCode(tmp.format);

            // Format codes are compared as plain ints, and any code not listed here keeps INVALID.
            switch (tmp.format)
            {
            case 65537:     // news
                // The cover count picks the variant: 0 covers give NEWS_0IMG, 1 gives
                // NEWS_1IMG_RIGHT, 2 give NEWS_2IMG, and 3 or more (say 5) give NEWS_3IMG, so each
                // image card gets at least as many covers as it reads.
                if (tmp.covers.size() == 0)
                    cardType = CardType.NEWS_0IMG;
                else if (tmp.covers.size() == 1)
                    cardType = CardType.NEWS_1IMG_RIGHT;
                else if (tmp.covers.size() == 2)
                    cardType = CardType.NEWS_2IMG;
                else
                    cardType = CardType.NEWS_3IMG;
                break;

            case 131073:    // wiki
                // Wiki items always get the left-image layout, whatever their cover count.
                cardType = CardType.WIKI_1IMG_LEFT;
                break;

            case 262145:    // forum-style posts
            case 524289:
            case 1048577:
                // Same cover-count ladder as news. For example, 1 cover gives FORUM_1IMG_RIGHT,
                // and 4 covers give FORUM_3IMG, whose card reads only the first three.
                if (tmp.covers.size() == 0)
                    cardType = CardType.FORUM_0IMG;
                else if (tmp.covers.size() == 1)
                    cardType = CardType.FORUM_1IMG_RIGHT;
                else if (tmp.covers.size() == 2)
                    cardType = CardType.FORUM_2IMG;
                else
                    cardType = CardType.FORUM_3IMG;
                break;

            default:
                break;
            }
        }
        else if (item instanceof PostList2)
        {
            PostList2 tmp = (PostList2) item;
            // Only the ADOPT, FOUNDPET and DYNAMIC headers become stick cards; every other header
            // value becomes BANNER.
            switch (tmp.header)
            {
            case ADOPT:
            case FOUNDPET:
            case DYNAMIC:
                cardType = CardType.FORUM_STICK;
                break;

            default:
                cardType = CardType.BANNER;
                break;
            }
        }

        return cardType;
    }

    //--------------------------------------------------------------------------


    public BaseFragment getFragment()
    {
        return m_Fragment;
    }

    public SwipeBackActivity getActivity()
    {
        // Resolves the fragment's activity on the first call and caches it. Because of the cast,
        // the fragment's activity must be a ThemedActivity or this throws ClassCastException. The
        // method returns null if neither host was set.
        if (m_Activity == null && m_Fragment != null)
            m_Activity = (ThemedActivity)m_Fragment.getActivity();
        return m_Activity;
    }

    public Context getContext()
    {
        // The fragment wins whenever it is present; otherwise the activity itself serves as the
        // Context.
        if (m_Fragment != null)
            return m_Fragment.getContext();
        else
            return m_Activity;
    }

    public void postEvent(EventBusMessage message)
    {
        // Fragment cards route the message through dispatchTask and activity cards through
        // postCallback, which requires the stored activity to be a ThemedActivity.
        if (m_Fragment != null)
            m_Fragment.dispatchTask(message);
        else
            ((ThemedActivity)m_Activity).postCallback(message);
    }

    public Resources getResources()
    {
        // Uses the same fragment-first rule as getContext, so the resources come from whichever
        // host the card was built with.
        if (m_Fragment != null)
            return m_Fragment.getResources();
        else
            return m_Activity.getResources();
    }

    public void startIntent(Intent intent)
    {
        if (m_Fragment != null)
            m_Fragment.startActivity(intent);
        else
            m_Activity.startActivity(intent);
    }

    public void startIntentForResult(Intent intent, int requestCode)
    {
        // The request code is passed through unchanged; ForumCard uses 0 for the profile screen
        // and 102 for the detail screen.
        if (m_Fragment != null)
            m_Fragment.startActivityForResult(intent, requestCode);
        else
            m_Activity.startActivityForResult(intent, requestCode);
    }

    //--------------------------------------------------------------------------
    // position

    public void setPosition(int position)
    {
        // Called by the adapter for each row. The unlike action passes this value to removeItem,
        // so it has to match the card's current row.
        m_Position = position;
    }

    public int getPosition()
    {
        return m_Position;
    }


    //--------------------------------------------------------------------------
    // ResourcePresenter

    public void setAdapter(ItemListAdapter adapter)
    {
        m_Adapter = adapter;
    }

    /**
     * Looks up a shared presenter by name through the adapter; the forum cards pass
     * ImageViewLoader's class name. setAdapter must have been called first.
     */
    public ResourceCache resolveData(String name)
    {
        return getAdapter().findPresenter(name);
    }

    public ItemListAdapter getAdapter()
    {
        return m_Adapter;
    }


    //--------------------------------------------------------------------------
    // BOTTOM PANEL

    public void bindUnlikeButton(final int[] ids, final View panel)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with a null root, so the layout has no parent until the popup shows it.
        View layout = inflater.inflate(R.layout.card_unlike_panel, null);

        // A long press on panel pops the layout up below it.
        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Returning true consumes the long press, so no regular click fires after it.
        panel.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                popup.showAsDropDown(panel);
                return true;
            }
        });

        ViewGroup vg = layout.findViewById(R.id.unlike);
        vg.setOnClickListener(new ThrottledViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                // Dismisses the popup and records the ids before the row is removed. getPosition
                // is read at click time, not at bind time, so it follows later setPosition calls.
                Analytics.getInstance().trackEvent("UI.Click.CardBase.unLike");
                popup.dismiss();
                AppUtils.markNotInterested(ids);
                m_Adapter.removeItem(getPosition());
            }
        });
    }

    /**
     * Starts as INVALID, but both constructors overwrite it.
     */
    private CardType            m_Type          = CardType.INVALID;
    private BaseFragment        m_Fragment      = null;
    private SwipeBackActivity   m_Activity      = null;
    /**
     * Holds -2 until the adapter calls setPosition.
     */
    private int                 m_Position      = -2;
    /**
     * Set through setAdapter and read by resolveData, by subclasses through getAdapter and by the
     * unlike click.
     */
    private ItemListAdapter     m_Adapter;
}
