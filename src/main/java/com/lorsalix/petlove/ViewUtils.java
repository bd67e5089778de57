/*
 * Android view helpers: dp/px conversion, theme attribute lookup, rounded button styling, and
 * overlay layers added to a caller's root ViewGroup. The data-state layer, slide panel and banner
 * are inflated or built here, added as children of vgRoot, and later found again by fixed view ids
 * for removal. Most view changes are posted to or delayed on the caller's Handler. showSlideView
 * records the open direction in a static field that hideSlideView reads back for the exit
 * animation. showLoading and hideLoading share the static dialog, a showing flag and the pending
 * show task, and every public method is static synchronized on the class.
 */
package com.lorsalix.petlove;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorsalix.petlove.util.Analytics;
import com.lorsalix.petlove.widget.LoadingDialog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 视图工具类
 */
public class ViewUtils
{

    /**
     * Assigned when a posted show task runs, and cancelled and cleared by the task hideLoading
     * posts.
     */
    private static LoadingDialog loadingDialog;

    // 记录当前滑动图层的方向
    private static AtomicReference<SlideDirection> slideDirection = new AtomicReference<>();

    /**
     * This flag becomes true only when the show task actually runs, not when it is posted. It
     * becomes false again when the hide task runs.
     */
    private static AtomicBoolean loadingShowing = new AtomicBoolean(false);

    /**
     * This is the last show task and the handler it was posted to. A later showLoading can remove
     * the task from that handler if it has not run yet.
     */
    private static Runnable showRunnable;
    private static Handler showHandler;

    /**
     * Convert DP to PX.
     *
     * @param context The context.
     * @param dpValue DP value want to convert.
     * @return pixel
     */
    public static int dpToPx(@NonNull Context context, float dpValue) {
        // Adding 0.5 before truncation rounds positive results to the nearest pixel. At density
        // 2.75, 10 dp gives 27.5 + 0.5 = 28 px.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * Convert PX to DP.
     *
     * @param context The context.
     * @param pxValue PX value want to convert.
     * @return dp
     */
    public static int pxToDp(@NonNull Context context, float pxValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // This rounds the same way as dpToPx. At density 2.75, 28 px gives 10.18 + 0.5, truncated
        // to 10 dp.
        return (int) (pxValue / density + 0.5f);
    }

    /**
     * Get app string.
     *
     * @param resId Resource id.
     * @return String from the App Resources.
     */
    public static String getAppString(Application context, int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * 获取上下文字符串.
     *
     * @param resId Resource id.
     * @return String from the App Resources.
     */
    public static String getContextString(Context context, int resId) {
        return context.getString(resId);
    }

    /**
     * 格式化带颜色的文字
     *
     * @param context 上下文
     * @param resId 字符串ID
     * @param textColorAttr 文字颜色对应的主题属性
     * @return 格式化字符串
     */
    public static Spanned formatColoredText(Context context, int resId, int textColorAttr) {
        int color = getThemeColor(context, textColorAttr);
        // The mask drops the alpha byte so the HTML colour has six hex digits. A resolved colour
        // 0xFF3F51B5 becomes "#3F51B5".
        return Html.fromHtml(String.format("<font color=\"#%06X\">%s</font>", (0xFFFFFF & color), context.getString(resId)));
    }

    /**
     * 从当前的主题中读取对应的颜色.
     *
     * @param context 上下文
     * @param resId 主题颜色对应的资源文件 Id.
     * @return 颜色
     */
    public static int getThemeColor(@NonNull Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, an attribute that points at a colour resource is followed to the
        // colour itself, which ends up in data.
        context.getTheme().resolveAttribute(resId, typedValue, true);
        return typedValue.data;
    }

    public static ColorStateList getThemeColorStateList(@NonNull Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(resId, typedValue, true);
        // The result holds the one resolved colour for every state.
        return ColorStateList.valueOf(typedValue.data);
    }

    /**
     * 染色Drawable
     */
    public static Drawable tintDrawable(@NonNull Context context, int drawableId, int colorId) {
        Drawable icon = context.getResources().getDrawable(drawableId);
        // colorId is a theme attribute, resolved through getThemeColor, not a colour resource. The
        // drawable is wrapped by DrawableCompat so that the tint is applied across API levels.
        icon = DrawableCompat.wrap(icon);
        DrawableCompat.setTintList(icon, ColorStateList.valueOf(getThemeColor(context, colorId)));
        return icon;
    }

    /**
     * DataState图层展示
     *
     * @param handler 主界面handler
     * @param dataState 数据状态，参照 {@link DataState} 枚举
     * @param vgRoot 根节点
     */
    public static synchronized void showDataState(Handler handler, DataState dataState, ViewGroup vgRoot) {
        showDataState(handler, dataState, vgRoot, null);
    }

    /**
     * DataState图层展示
     *
     * @param handler 主界面handler
     * @param dataState 数据状态，参照 {@link DataState} 枚举
     * @param vgRoot 根节点
     * @param listener 按钮监听器
     */
    public static synchronized void showDataState(Handler handler, DataState dataState, ViewGroup vgRoot, View.OnClickListener listener) {
        // Each of the four DataState constants has a case below, so the -1 start value is always
        // replaced before being passed on.
        int resId = -1;
        switch (dataState) {
            case EMPTY:
                resId = R.string.cmn_data_msg_empty;
                break;
            case ERROR:
                resId = R.string.cmn_data_msg_error;
                break;
            case OFFLINE:
                resId = R.string.cmn_data_msg_offline;
                break;
            case LOADING:
                resId = R.string.cmn_data_msg_loading;
                break;
        }

        showDataState(handler, dataState, vgRoot, resId, listener);
    }

    /**
     * DataState图层展示
     *
     * @param handler 主界面handler
     * @param dataState 数据状态，参照 {@link DataState} 枚举
     * @param vgRoot 根节点
     * @param msgId 提示消息id
     */
    public static synchronized void showDataState(Handler handler, DataState dataState, ViewGroup vgRoot, int msgId) {
        showDataState(handler, dataState, vgRoot, msgId, null);
    }

    /**
     * DataState图层展示
     *
     * @param handler 主界面handler
     * @param dataState 数据状态，参照 {@link DataState} 枚举
     * @param vgRoot 根节点
     * @param msgId 提示消息id
     * @param listener 按钮监听器
     */
    public static synchronized void showDataState(Handler handler, DataState dataState, ViewGroup vgRoot, int msgId, View.OnClickListener listener) {
        // A null button text leaves the button with the text it gets from the inflated layout.
        showDataState(handler, dataState, vgRoot, vgRoot.getResources().getString(msgId), null, listener);
    }

    /**
     * DataState图层展示
     *
     * @param handler 主界面handler
     * @param dataState 数据状态，参照 {@link DataState} 枚举
     * @param vgRoot 根节点
     * @param msgId 提示消息id
     * @param btnText 按钮文本
     * @param listener 监听器
     */
    public static synchronized void showDataState(final Handler handler, final DataState dataState, final ViewGroup vgRoot, int msgId, int btnText, final View.OnClickListener listener) {
        showDataState(handler, dataState, vgRoot, vgRoot.getResources().getString(msgId), vgRoot.getResources().getString(btnText), listener);
    }

    /**
     * DataState图层展示
     *
     * @param handler 主界面handler
     * @param dataState 数据状态，参照 {@link DataState} 枚举
     * @param vgRoot 根节点
     * @param message 提示消息
     * @param btnText 按钮文本
     * @param listener 按钮监听器
     */
    public static synchronized void showDataState(final Handler handler, final DataState dataState,
                                                  final ViewGroup vgRoot, String message, String btnText,
                                                  final View.OnClickListener listener) {
        // All view work happens inside this task, so it runs on the handler's thread rather than
        // the caller's.
        Runnable task = new Runnable() {

            @Override
            public void run() {
                Context context = vgRoot.getContext();
                // Any view with the layout_empty id under vgRoot is removed before the new layer
                // is added. hideDataState removes by the same id.
                View viewEmpty = vgRoot.findViewById(R.id.layout_empty);
                if (viewEmpty != null)
                    vgRoot.removeView(viewEmpty);

                // Inflating with a null parent applies no layout params from a parent, so
                // full-size params are set explicitly on the next line.
                View viewChild  = LayoutInflater.from(vgRoot.getContext()).inflate(R.layout.viewutils_data_state, null);
                viewChild.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                ImageView iconView         = viewChild.findViewById(R.id.icon);
                TextView emptyTips         = viewChild.findViewById(R.id.empty_tips);
                Button submit              = viewChild.findViewById(R.id.submit);

                // A null or empty text keeps the button's default text from the layout.
                if (!TextUtils.isEmpty(btnText)) {
                    submit.setText(btnText);
                }

                ViewUtils.applyButtonStyle(submit);

                // LOADING reuses the empty-data icon.
                switch (dataState) {
                    case EMPTY:
                        iconView.setImageResource(R.drawable.vec_default_data_empty);
                        iconView.setPadding(0, 0, 0, 0);
                        break;
                    case ERROR:
                        iconView.setImageResource(R.mipmap.ic_default_data_error);
                        iconView.setPadding(0, 0, 0, 0);
                        break;
                    case OFFLINE:
                        iconView.setImageResource(R.drawable.vec_default_data_offline);
                        iconView.setPadding(0, 0, 0, 0);
                        break;
                    case LOADING:
                        iconView.setImageResource(R.drawable.vec_default_data_empty);
                        iconView.setPadding(0, 0, 0, 0);
                        break;
                }

                emptyTips.setText(message);

                // INVISIBLE hides the button but keeps its space in the layout.
                if (listener == null) {
                    submit.setVisibility(View.INVISIBLE);
                } else {
                    submit.setOnClickListener(listener);
                }

                // The layer is added as the last child of vgRoot.
                vgRoot.addView(viewChild);
            }
        };

        handler.post(task);
    }

    /**
     * DataState图层隐藏
     *
     * @param handler 主界面handler
     * @param vgRoot 根节点
     */
    public static synchronized void hideDataState(Handler handler, final ViewGroup vgRoot) {

        Runnable task = new Runnable() {

            @Override
            public void run() {
                View viewEmpty = vgRoot.findViewById(R.id.layout_empty);
                if (viewEmpty != null)
                    vgRoot.removeView(viewEmpty);
            }
        };

        handler.post(task);
    }

    /**
     * The overload chain fills in defaults: enabled, solid, normal size, and the cr_btn_normal and
     * cr_btn_pressed theme attributes.
     */
    public static synchronized void applyButtonStyle(TextView btn) {
        applyButtonStyle(btn, true);
    }

    public static synchronized void applyButtonStyle(TextView btn, boolean isEnabled) {
        applyButtonStyle(btn, isEnabled, true, false);
    }

    public static synchronized void applyButtonStyle(TextView btn, boolean isEnabled, boolean solid, boolean smallMode) {
        applyButtonStyle(btn, isEnabled, solid, smallMode, R.attr.cr_btn_normal, R.attr.cr_btn_pressed);
    }

    public static synchronized void applyButtonStyle(TextView btn, int normalResId, int pressedResId) {
        applyButtonStyle(btn, true, true, false, normalResId, pressedResId);
    }

    /**
     * An enabled button resolves the normal colour. A disabled button shows the pressed colour and
     * gets no touch feedback.
     */
    public static synchronized void applyButtonStyle(TextView btn, boolean isEnabled, boolean solid, boolean smallMode, int normalResId, int pressedResId) {
        final Context context = btn.getContext();

        btn.setBackgroundResource(R.drawable.shape_bg_btn);
        btn.setEnabled(isEnabled);

        final TypedValue typedValue = new TypedValue();
        if (isEnabled) {
            context.getTheme().resolveAttribute(normalResId, typedValue, true);
        } else {
            context.getTheme().resolveAttribute(pressedResId, typedValue, true);
        }

        // mutate lets the radius and colour changes stay on this button instead of spreading to
        // other views that load shape_bg_btn. The cast requires that background to be a
        // GradientDrawable.
        GradientDrawable background = (GradientDrawable) btn.getBackground().mutate();


        // Corners are 2 dp in small mode and 4 dp otherwise, converted through dpToPx.
        if (smallMode) {
            background.setCornerRadius(ViewUtils.dpToPx(context, 2f));
        } else {
            background.setCornerRadius(ViewUtils.dpToPx(context, 4f));
        }

        if (solid) {
            background.setColor(typedValue.data);
            background.setStroke(0, 0);
            btn.setTextColor(0xFFFFFFFF);
        } else {
            int color = typedValue.data;
            // An outline button gets a 0x0f alpha (15/255, about 6%) tint of its colour.
            // 0xFF3F51B5 becomes "#0f3F51B5". That tint fills the background only when the button
            // is disabled; enabled buttons are transparent with a 0.5 dp stroke.
            int alphaColor = Color.parseColor(String.format("#0f%06X", (0xFFFFFF & color)));
            background.setColor((isEnabled?0:alphaColor));
            background.setStroke(ViewUtils.dpToPx(context, 0.5f), typedValue.data);
            btn.setTextColor(typedValue.data);
        }


        if (isEnabled) {
            // The listener rebuilds the background on each touch event: pressed colour while the
            // finger is down, normal colour again on UP or CANCEL. Solid buttons keep white text,
            // while outline buttons also recolour text and stroke.
            btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    final TypedValue typedValue = new TypedValue();
                    // ACTION_UP and ACTION_CANCEL restore the normal color; every other action,
                    // including DOWN and MOVE, applies the pressed color.
                    if(motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL) {
                        context.getTheme().resolveAttribute(normalResId, typedValue, true);
                    } else {
                        context.getTheme().resolveAttribute(pressedResId, typedValue, true);
                    }
                    GradientDrawable background = (GradientDrawable) view.getBackground();
                    if (background != null) {
                        if (smallMode) {
                            background.setCornerRadius(ViewUtils.dpToPx(context, 2f));
                        } else {
                            background.setCornerRadius(ViewUtils.dpToPx(context, 4f));
                        }

                        if (solid) {
                            background.setColor(typedValue.data);
                            background.setStroke(0, 0);
                        } else {
                            int color = typedValue.data;
                            int alphaColor = Color.parseColor(String.format("#0f%06X", (0xFFFFFF & color)));
                            // The fill is transparent on release and the faint tint while pressed.
                            background.setColor(((motionEvent.getAction()==MotionEvent.ACTION_UP || motionEvent.getAction()==MotionEvent.ACTION_CANCEL)?0:alphaColor));
                            background.setStroke(ViewUtils.dpToPx(context, 0.5f), typedValue.data);
                            ((TextView)view).setTextColor(typedValue.data);
                        }
                    }

                    // Returning false leaves the event unconsumed, so the button's click listener
                    // still fires.
                    return false;
                }
            });
        } else {
            // Clearing the listener stops a disabled button from showing press feedback left over
            // from an earlier enabled styling.
            btn.setOnTouchListener(null);
        }

    }

    /**
     * 显示滑动图层
     *
     * @param direction 哪个方向开始滑动
     * @param handler 主界面handler
     * @param vgRoot 根节点
     * @param child 子视图
     */
    public static synchronized void showSlideView(SlideDirection direction, Handler handler, ViewGroup vgRoot, View child) {
        showSlideView(direction, handler, vgRoot, child, null, null);
    }

    /**
     * 显示滑动图层
     *
     * @param direction 哪个方向开始滑动
     * @param handler 主界面handler
     * @param vgRoot 根节点
     * @param child 子视图
     * @param lparams 自定义布局设置
     */
    public static synchronized void showSlideView(SlideDirection direction, Handler handler, ViewGroup vgRoot, View child, ViewGroup.LayoutParams lparams) {
        showSlideView(direction, handler, vgRoot, child, lparams, null);
    }

    /**
     * 显示滑动图层
     *
     * @param direction 哪个方向开始滑动
     * @param handler 主界面handler
     * @param vgRoot 根节点
     * @param child 子视图
     * @param listener 滑动图层隐藏时的监听
     */
    public static synchronized void showSlideView(SlideDirection direction, Handler handler, ViewGroup vgRoot, View child, PopupMenu.OnDismissListener listener) {
        showSlideView(direction, handler, vgRoot, child, null, listener);
    }

    public static synchronized void showSlideView(SlideDirection direction, final Handler handler, final ViewGroup vgRoot, final View child, ViewGroup.LayoutParams lparams, PopupMenu.OnDismissListener listener) {
        // 动画ID
        int animId = 0;
        // Only one direction is kept. A second panel overwrites it, and hideSlideView uses
        // whatever value was stored last.
        slideDirection.set(direction);
        Context context = vgRoot.getContext();

        final LinearLayout slideView = new LinearLayout(vgRoot.getContext());
        // The tag carries the dismiss listener, which hideSlideView reads back and calls.
        slideView.setTag(listener);
        // The fixed id is how hideSlideView and hasSlideView find this layer again.
        slideView.setId(R.id.slide_view);
        slideView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The scrim is black at alpha 100 of 255, roughly 39% opacity. Clicks on it close the
        // panel.
        slideView.setBackgroundColor(Color.argb(100, 0, 0, 0));
        slideView.setOnClickListener(
                new AppUtils.ThrottledViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        Analytics.getInstance().logEvent("UI.Click." + AppUtils.getSimpleClassName((Object) vgRoot.getContext()) + ".showSlideView");
                        ViewUtils.hideSlideView(handler, vgRoot);
                    }
                }
        );

        // For LEFT and RIGHT the default child has weight 0.6 of a weight sum of 1, so it takes
        // 60% of the width: 648 px of a 1080 px root. RIGHT also uses right gravity to push the
        // panel to the right edge, and BOTTOM uses bottom gravity. Caller-supplied lparams replace
        // only the size; the animation still follows the direction.
        switch (direction) {
            case LEFT:
                slideView.setWeightSum(1f);
                animId = R.anim.slide_in_left;

                if (lparams == null) {
                    lparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                    ((LinearLayout.LayoutParams)lparams).weight = 0.6f;
                    animId = R.anim.slide_in_left;
                }

                break;

            case TOP:
                animId = R.anim.fade_in_top;

                if (lparams == null) {
                    lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    animId = R.anim.fade_in_top;
                }

                break;

            case RIGHT:
                slideView.setWeightSum(1f);
                slideView.setGravity(Gravity.RIGHT);
                animId = R.anim.slide_in_right;

                if (lparams == null) {
                    lparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                    ((LinearLayout.LayoutParams)lparams).weight = 0.6f;
                    animId = R.anim.slide_in_right;
                }

                break;

            case BOTTOM:
                slideView.setGravity(Gravity.BOTTOM);
                animId = R.anim.fade_in_bottom;

                if (lparams == null) {
                    lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    animId = R.anim.fade_in_bottom;
                }

                break;

            case WHOLE:
                animId = R.anim.fade_in_top;

                if (lparams == null) {
                    lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    animId = R.anim.fade_in_top;
                }
                break;
        }

        child.setLayoutParams(lparams);
        // The child is laid out but hidden until the delayed task below starts its enter
        // animation.
        child.setVisibility(View.INVISIBLE);

        TypedValue typedValue = new TypedValue();
        // The child gets the theme's cr_background colour so it sits opaque over the scrim.
        vgRoot.getContext().getTheme().resolveAttribute(R.attr.cr_background, typedValue, true);
        child.setBackgroundColor(typedValue.data);

        // A view can have only one parent, and addView throws IllegalStateException otherwise, so
        // the child is detached from any previous parent first.
        if (child.getParent() != null)
            ((ViewGroup)child.getParent()).removeView(child);

        slideView.addView(child);
        vgRoot.addView(slideView);

        final int finalAnimId = animId;
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                child.setVisibility(View.VISIBLE);
                Animation scaleAnim  = AnimationUtils.loadAnimation(vgRoot.getContext(), finalAnimId);
                child.startAnimation(scaleAnim);
            }
        }, 100);
    }

    /**
     * 隐藏滑动图层
     *
     * @param handler 主界面handler
     * @param vgRoot 根节点
     */
    public static synchronized void hideSlideView(Handler handler, final ViewGroup vgRoot) {
        // findViewById returns the first view with the slide_view id. The dismiss listener is
        // called, with a null menu, before the exit animation starts.
        final LinearLayout slideView = vgRoot.findViewById(R.id.slide_view);
        int animId = 0;

        if (slideView != null) {
            PopupMenu.OnDismissListener listener = (PopupMenu.OnDismissListener) slideView.getTag();
            if (listener != null) {
                listener.onDismiss(null);
            }

            try {
                switch (slideDirection.get()) {
                    case LEFT:
                        animId = R.anim.slide_out_left;
                        break;
                    case TOP:
                        animId = R.anim.fade_out_top;
                        break;
                    case RIGHT:
                        animId = R.anim.slide_out_right;
                        break;
                    case BOTTOM:
                        animId = R.anim.fade_out_bottom;
                        break;
                    case WHOLE:
                        animId = R.anim.fade_out_top;
                        break;
                }

                final int finalAnimId = animId;
                // Child 0 is the panel that showSlideView added to the scrim.
                slideView.getChildAt(0).startAnimation(AnimationUtils.loadAnimation(vgRoot.getContext(), finalAnimId));

                // After 300 ms the panel is removed and the scrim fades out. The scrim leaves
                // vgRoot after the platform's medium animation time.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            slideView.removeAllViews();
                            slideView.setVisibility(View.INVISIBLE);
                            slideView.startAnimation(AnimationUtils.loadAnimation(vgRoot.getContext(), android.R.anim.fade_out));

                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    vgRoot.removeView(slideView);
                                }
                            }, vgRoot.getResources().getInteger(android.R.integer.config_mediumAnimTime));
                        } catch (NullPointerException e) {
                        }
                    }
                }, 300);
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * 是否存在滑动图层
     *
     * @param vgRoot 根节点
     */
    public static synchronized boolean hasSlideView(ViewGroup vgRoot) {
        LinearLayout l = vgRoot.findViewById(R.id.slide_view);
        return (l != null);
    }

    /**
     * 显示提示条
     *
     * @param handler 主界面handler
     * @param vgRoot 根节点
     * @param delay 显示时间
     * @param msgId 提示信息
     */
    public static synchronized void showBanner(final Handler handler, final ViewGroup vgRoot, final int delay, int msgId) {
        showBanner(handler, vgRoot, delay, vgRoot.getResources().getString(msgId));
    }

    /**
     * findViewById searches all descendants, so the indexOfChild check limits removal to a banner
     * that is a direct child of vgRoot.
     */
    public static synchronized void showBanner(final Handler handler, final ViewGroup vgRoot, final int delay, String message) {
        // 先清除
        View banner = vgRoot.findViewById(R.id.tips_banner);
        if (banner != null && vgRoot.indexOfChild(banner) != -1) {
            vgRoot.removeView(banner);
        }

        final Context context = vgRoot.getContext();
        final View viewBanner  = LayoutInflater.from(vgRoot.getContext()).inflate(R.layout.viewutils_banner, null);
        // The banner is full width and 36 dp high.
        viewBanner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(context, 36)));

        TextView tipsText = viewBanner.findViewById(R.id.tips_text);
        tipsText.setText(message);

        vgRoot.addView(viewBanner);
        viewBanner.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_top));

        // After delay milliseconds the banner fades out upward, and 300 ms later it is detached.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                viewBanner.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out_top));
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        vgRoot.removeView(viewBanner);
                    }
                }, 300);
            }
        }, delay);
    }

    /**
     * 显示等待条
     *
     * @param handler 主界面handler
     * @param activity 页面
     */
    public static synchronized void showLoading(Handler handler, final Activity activity) {
        // While a dialog is showing, calls do nothing. Otherwise the previous pending show is
        // removed from its handler before a new one is posted, so at most one show task is queued.
        if (!loadingShowing.get()) {
            if (showHandler != null)
                showHandler.removeCallbacks(showRunnable);
            showHandler = handler;
            showRunnable = new Runnable() {
                @Override
                public void run() {
                    // Two lists loading at once post two shows; the later one finds the first
                    // dialog up and leaves it.
                    if (loadingShowing.get())
                        return;
                    loadingDialog = LoadingDialog.getLoadingDialog(activity, false);
                    loadingDialog.show();
                    loadingShowing.set(true);
                }
            };

            handler.post(showRunnable);
        }
    }

    /**
     * 隐藏等待条
     *
     * @param handler 主界面handler
     * @param activity 页面
     */
    public static synchronized void hideLoading(Handler handler, Activity activity) {
        // If hideLoading comes before the posted show has run, removing the callback stops the
        // show and the flag is still false. For example, showLoading immediately followed by
        // hideLoading on the same handler shows no dialog.
        handler.removeCallbacks(showRunnable);
        if (loadingShowing.get()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The flag was true, so the posted show has run; an earlier hide may have
                    // cancelled the dialog already.
                    if (!loadingShowing.get())
                        return;
                    loadingDialog.cancel();
                    loadingDialog = null;
                    loadingShowing.set(false);
                }
            });
        }
    }

    /**
     * 判断等待条是否已经显示
     *
     * @param activity 页面
     */
    public static synchronized boolean isLoadingShowing(Activity activity) {
        // The result depends only on the shared flag, so it covers a dialog opened from any
        // activity.
        return loadingShowing.get();
    }

    /**
     * 数据状态
     */
    public static enum DataState {
        // 数据为空（查询但是无数据）
        EMPTY,
        // 数据加载错误
        ERROR,
        // 离线状态
        OFFLINE,
        // 加载状态
        LOADING
    }

    /**
     * 滑动图层方向
     */
    public static enum SlideDirection {
        /**
         * Each direction picks an enter animation in showSlideView and a matching exit animation
         * in hideSlideView. WHOLE fills the root and reuses the top fade animations.
         */
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        WHOLE
    }

}
