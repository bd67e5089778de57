/*
 * An image view that sizes itself to a ratioX:ratioY proportion read from XML. The other side
 * comes from the width, or from the height when measureByHeight is set. aspectRatio tracks the
 * current drawable's intrinsic width over height. When it already equals the configured ratio,
 * ImageView measures normally. Otherwise both sides are forced to exact sizes. The image setters
 * refresh aspectRatio and request a new layout on a mismatch.
 */
package com.lorsalix.petlove.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorsalix.petlove.R;

public class RatioImageView extends ImageView
{
    /**
     * -1 until a drawable is seen.
     */
    private float aspectRatio = -1;
    private float ratioX = 1;
    private float ratioY = 1;
    private boolean measureByHeight = false;

    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RatioImageView);
        // Indices 0, 1 and 2 are positions in the RatioImageView styleable array; missing
        // attributes keep the defaults false, 1 and 1.
        measureByHeight = ta.getBoolean(0, measureByHeight);
        ratioX = ta.getFloat(1, ratioX);
        ratioY = ta.getFloat(2, ratioY);
        ta.recycle();
        if (getDrawable() != null) {
            aspectRatio = getDrawable().getIntrinsicWidth() * 1.0f / getDrawable().getIntrinsicHeight();
        }
    }

    public RatioImageView(Context context)
    {
        this(context, null);
    }

    public RatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (getDrawable() != null) {
            aspectRatio = getDrawable().getIntrinsicWidth() * 1.0f / getDrawable().getIntrinsicHeight();
            // A layout pass is requested only when the new image's ratio differs from the
            // configured one.
            if (aspectRatio != ratioX * 1.0f / ratioY) {
                requestLayout();
            }
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (getDrawable() != null) {
            aspectRatio = getDrawable().getIntrinsicWidth() * 1.0f / getDrawable().getIntrinsicHeight();
            if (aspectRatio != ratioX * 1.0f / ratioY) {
                requestLayout();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Compares floats exactly. For example, ratioX 16, ratioY 9 and a width spec of 720 give a
        // height of 720 / 16 * 9 = 405, and both sides are fixed at exactly 720 by 405.
        if (aspectRatio != 1.0f * ratioX / ratioY)
        {
            int width;
            int height;
            if (measureByHeight) {
                // Takes the spec size whatever its mode, so a spec of size 0 gives a 0 by 0 view.
                height = MeasureSpec.getSize(heightMeasureSpec);
                width = (int)(height / ratioY * ratioX);
            } else {
                width = MeasureSpec.getSize(widthMeasureSpec);
                height = (int)(width / ratioX * ratioY);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
